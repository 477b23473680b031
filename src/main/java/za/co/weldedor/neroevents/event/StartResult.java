/*
 * Result of starting an event payload: a shared success instance, or a skip whose null or blank
 * reason becomes "payload".
 */
package za.co.weldedor.neroevents.event;

import org.jetbrains.annotations.Nullable;

public record StartResult(boolean started, @Nullable String skipReason) {
    private static final StartResult OK = new StartResult(true, null);

    public static StartResult ok() { return OK; }

    public static StartResult skip(String reason) {
        return new StartResult(false, reason == null || reason.isBlank() ? "payload" : reason);
    }
}
