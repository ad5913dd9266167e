// Stand-in for Minecraft's ItemStack: an item as held or shown.
package net.minecraft.world.item;

/**
 * Record equality compares items; Minecraft's ItemStack compares by identity.
 */
public record ItemStack(Item item) {
    public Item getItem() {
        return item;
    }
}
