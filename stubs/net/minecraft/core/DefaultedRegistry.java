// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry (the host is not served here): an unknown id gives the default entry.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedRegistry<T> extends Registry<T> {
    private final Identifier defaultId;

    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        super(key);
        this.defaultId = Identifier.withDefaultNamespace(defaultPath);
    }

    @Override public T getValue(Identifier id) {
        T value = id == null ? null : super.getValue(id);
        return value != null ? value : super.getValue(defaultId);
    }
}
