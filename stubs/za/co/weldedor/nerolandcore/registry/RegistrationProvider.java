// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.registry.RegistrationProvider (not served here): a deferred register per (registry, mod id) that fills Minecraft's registries when the host posts RegisterEvent.
package za.co.weldedor.nerolandcore.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.registries.RegisterEvent;

public final class RegistrationProvider<T> {
    private static final Map<String, RegistrationProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final String modId;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean attached;

    private RegistrationProvider(ResourceKey<? extends Registry<T>> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    /** The one provider of {@code modId} for {@code registry}; asking twice gives the same provider. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registry, String modId) {
        return (RegistrationProvider<T>) PROVIDERS.computeIfAbsent(registry.identifier() + "|" + modId,
                k -> new RegistrationProvider<>(registry, modId));
    }

    /** Queues an entry; the factory runs once, when its registry is filled or its value is first asked for. */
    public synchronized <I extends T> RegistryEntry<I> register(String name, Function<ResourceKey<T>, ? extends I> factory) {
        Entry<T, I> entry = new Entry<>(this, ResourceKey.create(registry, Identifier.fromNamespaceAndPath(modId, name)), factory);
        entries.add(entry);
        return entry;
    }

    /** Hooks every provider not attached yet to the mod bus: each RegisterEvent registers that registry's entries. */
    public static synchronized void attach(BusGroup modBus) {
        List<RegistrationProvider<?>> mine = PROVIDERS.values().stream().filter(p -> !p.attached).toList();
        mine.forEach(p -> p.attached = true);
        modBus.bus(RegisterEvent.class).addListener(event -> mine.forEach(p -> {
            if (p.registry.identifier().equals(event.getRegistryKey().identifier())) p.registerAll();
        }));
    }

    private void registerAll() {
        List<Entry<T, ?>> copy;
        synchronized (this) {
            copy = List.copyOf(entries);
        }
        copy.forEach(Entry::get);
    }

    @SuppressWarnings("unchecked")
    private Registry<T> target() {
        Registry<T> target = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(registry.identifier());
        if (target == null) throw new IllegalStateException("No registry " + registry.identifier());
        return target;
    }

    /** A registered (or queued) value. */
    public interface RegistryEntry<T> extends Supplier<T> {
        @Override
        T get();
    }

    private static final class Entry<T, I extends T> implements RegistryEntry<I> {
        private final RegistrationProvider<T> owner;
        private final ResourceKey<T> key;
        private final Function<ResourceKey<T>, ? extends I> factory;
        private I value;

        Entry(RegistrationProvider<T> owner, ResourceKey<T> key, Function<ResourceKey<T>, ? extends I> factory) {
            this.owner = owner;
            this.key = key;
            this.factory = factory;
        }

        @Override
        public synchronized I get() {
            if (value == null) {
                I made = factory.apply(key);
                Registry.register(owner.target(), key, made);
                value = made;
            }
            return value;
        }
    }
}
