// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (the host is not served here): handed to the @Mod constructor.
package net.minecraftforge.fml.javafmlmod;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup = new BusGroup();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }

    public <T> void registerExtensionPoint(Class<T> type, Supplier<? extends T> supplier) {
        extensionPoints.put(type, supplier);
    }

    /** For the host: what the mod registered under {@code type}, e.g. its config screen factory. */
    public <T> Optional<T> getExtensionPoint(Class<T> type) {
        return Optional.ofNullable(extensionPoints.get(type)).map(s -> type.cast(s.get()));
    }
}
