// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (the host is not served here): only the members this mod calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

/**
 * Keys are interned by registry and id, so equal keys are one instance and compare by identity,
 * with no equals defined.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registry.identifier + " / " + id, k -> new ResourceKey<>(registry.identifier, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return (ResourceKey<Registry<T>>) INTERNED.computeIfAbsent("minecraft:root / " + id,
                k -> new ResourceKey<>(Identifier.withDefaultNamespace("root"), id));
    }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
