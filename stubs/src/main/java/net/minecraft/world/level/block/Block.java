// Stand-in for Minecraft's Block: a kind of block, named by its key in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

public class Block {
}
