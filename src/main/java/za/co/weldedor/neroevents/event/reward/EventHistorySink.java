package za.co.weldedor.neroevents.event.reward;

import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventView;

/**
 * Where completed events are recorded.
 *
 * <p>The default is {@link #NONE}, a no-op that records nothing.
 */
public interface EventHistorySink {
    /** Record one completed event. */
    void record(EventView event);

    /** Convenience: build the view from the live instance and record it. */
    default void record(EventInstance instance, long now) {
        // The view is built for the given time, so pass the completion time to record the event as
        // it stood then.
        record(instance.view(now));
    }

    /** The inert default. */
    EventHistorySink NONE = event -> { };
}
