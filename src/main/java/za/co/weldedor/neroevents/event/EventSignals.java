package za.co.weldedor.neroevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * The engine's lifecycle signal stream, open to other mods. Listeners run on the server thread,
 * inside engine transitions.
 */
public final class EventSignals {

    /** Copy-on-write, so publishing iterates without a lock. */
    private static final List<Consumer<EventSignal>> LISTENERS = new CopyOnWriteArrayList<>();

    private EventSignals() {
    }

    /** Adds a listener; a null listener is ignored. */
    public static void subscribe(Consumer<EventSignal> listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    /**
     * Hands a signal to every listener. A throwing listener is trapped and logged, so it neither
     * aborts the engine transition nor starves the listeners after it.
     */
    static void publish(EventSignal signal) {
        for (Consumer<EventSignal> listener : LISTENERS) {
            try {
                listener.accept(signal);
            } catch (RuntimeException | LinkageError failure) {
                NeroEventsTelemetry.captureHandledException(failure, "engine", "signal_listener");
                NeroEventsCommon.LOGGER.warn("[NeroEvents] An event signal listener failed ({}).",
                        failure.getClass().getName());
            }
        }
    }
}
