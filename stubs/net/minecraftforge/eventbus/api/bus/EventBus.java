// Stand-in for Forge's net.minecraftforge.eventbus.api.bus.EventBus (the host is not served here): listeners run in the order they were added.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<E> {
    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<E> listener) {
        listeners.add(listener);
    }

    /** Called by the host where the game would fire the event. */
    public E post(E event) {
        for (Consumer<E> l : listeners) l.accept(event);
        return event;
    }
}
