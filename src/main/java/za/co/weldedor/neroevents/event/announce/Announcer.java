package za.co.weldedor.neroevents.event.announce;

import za.co.weldedor.neroevents.event.EventView;

/**
 * Broadcast destination for engine lifecycle milestones.
 *
 * {@link ChatAnnouncer} is the chat-broadcast implementation; {@link #SILENT}
 * discards everything.
 */
public interface Announcer {
    /** The event was announced ahead of its start. */
    void announced(EventView view);

    /** The event started. */
    void started(EventView view);

    /** The event resolved. */
    void resolved(EventView view);

    /** The event was cancelled. */
    void cancelled(EventView view, String reasonKey);

    /** The event was skipped. */
    void skipped(EventView view, String reasonKey);

    /** A free-form note as a translation key with arguments. */
    void note(EventView view, String key, Object... args);

    /** The no-op announcer. */
    Announcer SILENT = new Announcer() {
        // Every callback ignores its arguments. Callers can hold SILENT and invoke lifecycle
        // methods unconditionally, with nothing reaching players and no null checks needed.
        @Override
        public void announced(EventView view) {
        }

        @Override
        public void started(EventView view) {
        }

        @Override
        public void resolved(EventView view) {
        }

        @Override
        public void cancelled(EventView view, String reasonKey) {
        }

        @Override
        public void skipped(EventView view, String reasonKey) {
        }

        @Override
        public void note(EventView view, String key, Object... args) {
        }
    };
}
