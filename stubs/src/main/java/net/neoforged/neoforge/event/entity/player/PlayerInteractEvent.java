// Stand-in for NeoForge's PlayerInteractEvent: a player using a block.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.Event;

/**
 * RightClickBlock cannot be canceled here, unlike NeoForge's.
 */
public abstract class PlayerInteractEvent extends Event {
    private final Object entity;
    private final BlockPos pos;

    protected PlayerInteractEvent(Object entity, BlockPos pos) {
        this.entity = entity;
        this.pos = pos;
    }

    public Object getEntity() {
        return entity;
    }

    public BlockPos getPos() {
        return pos;
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Object entity, BlockPos pos) {
            super(entity, pos);
        }
    }
}
