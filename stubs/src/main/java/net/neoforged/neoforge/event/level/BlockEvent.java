// Stand-in for NeoForge's BlockEvent: a block placed or broken in a level.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

/**
 * Neither event can be canceled and BreakEvent carries no player here, unlike NeoForge, where both
 * are cancellable.
 */
public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public static class EntityPlaceEvent extends BlockEvent {
        private final Object entity;

        public EntityPlaceEvent(Object entity, Level level, BlockPos pos, BlockState placedBlock) {
            super(level, pos, placedBlock);
            this.entity = entity;
        }

        public Object getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }
    }

    public static class BreakEvent extends BlockEvent {
        public BreakEvent(Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }
    }
}
