// Stand-in for Minecraft's SignBlock: a block that holds a sign block entity.
package net.minecraft.world.level.block;

public class SignBlock extends Block {
}
