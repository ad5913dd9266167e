// Stand-in for Minecraft's ServerLevel: a dimension's block states, block entities and stored data.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private static final BlockState AIR = new BlockState(new Block());
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final DimensionDataStorage dataStorage;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, Object> blockEntities = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        this.server = server;
        this.dimension = dimension;
        this.dataStorage = dataStorage;
    }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, AIR);
    }

    public Object getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** A sign gets a new, blank sign block entity; any other block none. */
    public void setBlock(BlockPos pos, BlockState state) {
        states.put(pos, state);
        if (state.getBlock() instanceof SignBlock) {
            // Any sign state gets a blank entity, even over a sign, where Minecraft keeps the
            // existing entity and its text; other blocks that have entities get none.
            blockEntities.put(pos, new SignBlockEntity());
        } else {
            blockEntities.remove(pos);
        }
    }

    public void removeBlock(BlockPos pos) {
        states.remove(pos);
        blockEntities.remove(pos);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
