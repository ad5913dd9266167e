// Stand-in for NeoForge's DeferredHolder: a registry entry named now and bound when its registry's RegisterEvent arrives.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** Throws until the entry is registered. */
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Registry entry " + key.location() + " is not bound yet");
        }
        return value;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @SuppressWarnings("unchecked")
    void bind(Object value) {
        this.value = (T) value;
    }
}
