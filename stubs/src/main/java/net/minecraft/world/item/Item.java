// Stand-in for Minecraft's Item: a kind of item, named by its key in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public class Item {
    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }
}
