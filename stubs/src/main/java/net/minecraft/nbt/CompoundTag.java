// Stand-in for Minecraft's CompoundTag: typed values by name; a getter gives "", 0, false or an empty list when the key is absent or of another type.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public int getId() {
        return TAG_COMPOUND;
    }

    public void put(String key, Tag value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putUUID(String key, UUID value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public int getInt(String key) {
        // A boolean reads 0 here; Minecraft stores booleans as bytes, which its getInt reads as 0
        // or 1.
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean value && value;
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof UUID;
    }

    public UUID getUUID(String key) {
        return (UUID) values.get(key);
    }

    /** The list under the key when all its elements are of the given type, else an empty list. */
    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag list && list.stream().allMatch(element -> element.getId() == elementType)) {
            return list;
        }
        return new ListTag();
    }
}
