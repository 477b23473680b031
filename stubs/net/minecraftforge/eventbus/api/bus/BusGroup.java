// Stand-in for Forge's net.minecraftforge.eventbus.api.bus.BusGroup (the host is not served here): one bus per event class of a mod.
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BusGroup {
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> EventBus<E> bus(Class<E> type) {
        return (EventBus<E>) buses.computeIfAbsent(type, t -> new EventBus<>());
    }
}
