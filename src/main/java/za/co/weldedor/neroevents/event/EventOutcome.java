package za.co.weldedor.neroevents.event;

import java.util.Locale;

/**
 * How a terminal instance resolved. Finer-grained than {@link EventPhase}.
 */
public enum EventOutcome {
    SUCCESS,

    FAILURE,

    EXPIRED,

    ESCAPED,

    ENDED,

    ENDED_EARLY,

    INTERRUPTED;

    /** Stable lowercase key derived from the constant name. */
    public String key() {
        // Locale.ROOT keeps the key identical whatever the server's default locale is.
        return name().toLowerCase(Locale.ROOT);
    }
}
