// Stand-in for Minecraft's net.minecraft.core.Registry (the host is not served here): a plain map of what is registered.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Only a repeated id is refused and registration stays open, unlike Minecraft, which also
     * refuses a repeated value and rejects registering once the registry is frozen.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key.identifier());
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public Identifier getKey(T value) { return byValue.get(value); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public T getValue(Identifier id) { return byId.get(id); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    /** The ids in registration order. */
    public Set<Identifier> keySet() { return byId.keySet(); }
}
