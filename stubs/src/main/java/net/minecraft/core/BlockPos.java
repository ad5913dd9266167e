// Stand-in for Minecraft's BlockPos: a block position, equal by coordinates.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos below() {
        return new BlockPos(x, y - 1, z);
    }
}
