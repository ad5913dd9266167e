// Stand-in for Minecraft's DimensionDataStorage: saved data by name, loaded from stored tags or created new.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, CompoundTag> tags;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Map<String, CompoundTag> tags) {
        this.tags = new HashMap<>(tags);
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        // Passes null registries; Minecraft passes the server's lookup.
        return (T) cache.computeIfAbsent(name, key -> tags.containsKey(key)
                ? factory.deserializer().apply(tags.get(key), null)
                : factory.constructor().get());
    }

    /** Writes each dirty data under its name and gives every tag stored. */
    public Map<String, CompoundTag> save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                tags.put(name, data.save(new CompoundTag(), null));
                data.setDirty(false);
            }
        });
        return Map.copyOf(tags);
    }
}
