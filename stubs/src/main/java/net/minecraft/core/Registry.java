// Stand-in for Minecraft's Registry: entries by id, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public T register(ResourceLocation id, T value) {
        entries.put(id, value);
        return value;
    }

    public T get(ResourceLocation id) {
        // Null for an unknown id; Minecraft's block and item registries give air.
        return entries.get(id);
    }

    /** The id of a registered value, or null. */
    public ResourceLocation getKey(T value) {
        return entries.entrySet().stream().filter(entry -> entry.getValue() == value).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Set<ResourceLocation> keySet() {
        return entries.keySet();
    }
}
