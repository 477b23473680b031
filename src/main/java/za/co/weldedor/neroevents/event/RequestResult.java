package za.co.weldedor.neroevents.event;

import org.jetbrains.annotations.Nullable;

/** The engine's answer to {@link EventEngine#request}: the instance was queued, or the request was refused. */
public sealed interface RequestResult {

    /** The new instance, now SCHEDULED. */
    record Queued(EventInstance instance) implements RequestResult {
    }

    /**
     * Refused with a reason code ({@code unknown_definition}, {@code kill_switch}, {@code protected}, …)
     * and an optional detail such as the denying protection source or the kill switch.
     */
    record Refused(String code, @Nullable String detail) implements RequestResult {
    }
}
