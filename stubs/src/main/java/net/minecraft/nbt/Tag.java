// Stand-in for Minecraft's Tag: a stored value, with the type ids of lists and compounds.
package net.minecraft.nbt;

public interface Tag {
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;

    int getId();
}
