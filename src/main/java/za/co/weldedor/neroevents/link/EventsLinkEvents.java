package za.co.weldedor.neroevents.link;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.EventSignal;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.reward.RewardEvents;
import za.co.weldedor.neroevents.reward.RewardSummary;
import za.co.weldedor.nerolandcore.link.LinkEvent;

/**
 * Feeds neroevents' {@code EventSignal} stream onto the core's event bus and owns the reminder
 * loop. Broadcast deltas are built from {@link EventView} data; personal pushes go through
 * {@link LinkEvent#forPlayer} and carry their notify copy in a {@code _notify} field.
 *
 * <p>Reminder state machine:
 * <ul>
 *   <li>Tick sweep: a reminded upcoming event within {@code remindLeadTicks} of its
 *       {@code startsAt} → {@code REMINDER_SOON}.</li>
 *   <li>{@code STARTED} → {@code REMINDER_STARTED}.</li>
 *   <li>{@code CANCELLED} / {@code SKIPPED} → {@code REMINDER_CALLED_OFF}.</li>
 *   <li>{@code RESOLVED} / {@code CLEANED} / {@code DONE} → forget silently.</li>
 *   <li>{@link #onRewarded}: players in the batch who earned something get {@code REWARDED}.</li>
 *   <li>Other stream-worthy signals become broadcast deltas (see {@link #deltaKind}) but push
 *       no notifications.</li>
 * </ul>
 * Settings are read fresh from the supplier on each call.
 */
final class EventsLinkEvents {

    /** Broadcast Delta topic for event-state lifecycle. */
    static final String TOPIC = "events";
    /** The field that carries notify copy. */
    static final String FIELD_NOTIFY = "_notify";
    /** The {@code {server}} placeholder in the nerolink deep link. */
    static final String SERVER_PLACEHOLDER = "{server}";
    /** The deep link's path segment. */
    static final String APP_SEGMENT = "events";

    static final String REMINDER_SOON = "REMINDER_SOON";
    static final String REMINDER_STARTED = "REMINDER_STARTED";
    static final String REMINDER_CALLED_OFF = "REMINDER_CALLED_OFF";
    static final String REWARDED = "REWARDED";

    private final EventsLinkReminders reminders;
    private final Consumer<LinkEvent> bus;
    private final Supplier<EventsLinkSettings> settings;
    private final LongSupplier wallClock;

    EventsLinkEvents(EventsLinkReminders reminders, Consumer<LinkEvent> bus,
            Supplier<EventsLinkSettings> settings, LongSupplier wallClock) {
        this.reminders = reminders;
        this.bus = bus;
        this.settings = settings;
        this.wallClock = wallClock;
    }

    /** Listener for the neroevents signal stream (broadcast delta + reminders). */
    void onSignal(EventSignal signal) {
        // A null signal or a signal without a view is ignored entirely.
        if (signal == null || signal.view() == null) {
            return;
        }
        EventView view = signal.view();
        // every stream-worthy signal becomes a broadcast delta on the topic
        String kind = deltaKind(signal.kind());
        // The broadcast delta goes out before any personal push for the same signal.
        if (kind != null) {
            EventsLinkJson.Clock clock =
                    new EventsLinkJson.Clock(view.now(), wallClock.getAsLong());
            bus.accept(LinkEvent.broadcast("neroevents", TOPIC,
                    EventsLinkJson.delta(kind, view, clock)));
        }
        switch (signal.kind()) {
            case STARTED -> {
                // Notify before forgetting: notifyReminded reads the player list from reminders,
                // so the reverse order would notify no one.
                notifyReminded(view, REMINDER_STARTED, EventsLinkText.pushStarted());
                reminders.forgetInstance(view.instanceId());
            }
            case CANCELLED, SKIPPED -> {
                // a skip gets the same phone copy as a cancel
                notifyReminded(view, REMINDER_CALLED_OFF, EventsLinkText.pushCalledOff());
                reminders.forgetInstance(view.instanceId());
            }
            // Finished events drop their reminders without any push.
            case RESOLVED, CLEANED, DONE -> reminders.forgetInstance(view.instanceId());
            default -> {
                // other signals push no notifications
            }
        }
    }

    @Nullable
    static String deltaKind(EventSignal.Kind kind) {
        return switch (kind) {
            case ANNOUNCED, VOTING_OPENED, VOTE_CHANGED, VOTE_CLOSED, PROGRESS,
                    STARTED, CANCELLED, SKIPPED, RESOLVED, DONE -> kind.name();
            // CLEANED sends no delta but still forgets reminders in onSignal.
            default -> null; // e.g. CLEANED: no delta
        };
    }

    private void notifyReminded(EventView view, String type, String body) {
        EventsLinkSettings s = settings.get();
        List<UUID> players = reminders.playersFor(view.instanceId());
        // With pushes off nothing is sent, but the caller still forgets the instance.
        if (!s.pushEnabled() || players.isEmpty()) {
            return;
        }
        for (UUID player : players) {
            publish(player, type, view, body);
        }
    }

    /**
     * The reminder sweep: drops reminders for instances no longer live, then sends
     * {@code REMINDER_SOON} for upcoming events within the lead window.
     */
    void tick(List<EventView> live) {
        // With no reminders stored the sweep does no work at all.
        if (reminders.isEmpty()) {
            return;
        }
        Set<UUID> ids = new HashSet<>();
        for (EventView view : live) {
            ids.add(view.instanceId());
        }
        // Only ids in the live list keep their reminders.
        reminders.retain(ids); // dead ids free cap headroom
        EventsLinkSettings s = settings.get();
        for (EventView view : live) {
            if (!view.phase().upcoming()) {
                continue; // starts fire on their own signal, not the countdown
            }
            long left = view.startsAt() - view.now();
            // Sends only when 0 < left <= max(1, remindLeadTicks). For example, with a lead of
            // 1200 and startsAt 5000, now 4000 gives left 1000 and sends; now 3700 gives 1300 and
            // waits. A lead of 0 or less acts as 1.
            if (left <= 0 || left > Math.max(1, s.remindLeadTicks())) {
                continue;
            }
            // Runs whether or not pushes are on; only the publishing below depends on pushEnabled.
            List<UUID> due = reminders.takeSoonFor(view.instanceId());
            if (!s.pushEnabled()) {
                continue; // taken, but nothing pushed
            }
            for (UUID player : due) {
                publish(player, REMINDER_SOON, view, EventsLinkText.pushSoon(left));
            }
        }
    }

    /** The {@code REWARDED} seam: players in the batch who earned something. */
    void onRewarded(RewardEvents.RewardedBatch batch) {
        EventsLinkSettings s = settings.get();
        // Both pushEnabled and pushResolved must be on.
        if (batch == null || !s.pushEnabled() || !s.pushResolved()) {
            return;
        }
        for (Map.Entry<UUID, RewardSummary> entry : batch.perPlayer().entrySet()) {
            if (earned(entry.getValue())) {
                publish(entry.getKey(), REWARDED, batch.view(),
                        EventsLinkText.pushRewarded());
            }
        }
    }

    /** A participant "earned" when any reward line is positive. */
    static boolean earned(@Nullable RewardSummary summary) {
        // A null summary or one with no positive line sends no push. Zero and negative values do
        // not count as earned.
        return summary != null
                && (summary.currencyPaid() > 0 || summary.xpGranted() > 0
                        || summary.itemCount() > 0 || summary.reputationLines() > 0);
    }

    /**
     * One publish to one player: the personal {@link LinkEvent#forPlayer} event with the
     * {@code _notify} block (title/body copy + the nerolink deep link).
     */
    private void publish(UUID player, String type, EventView view, String body) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("instanceId", view.instanceId().toString());
        // "at" is the wall-clock time of this publish, not of the event.
        payload.addProperty("at", wallClock.getAsLong());
        payload.add(FIELD_NOTIFY, notifyCopy(view, body));
        bus.accept(LinkEvent.forPlayer("neroevents", TOPIC, player, payload));
    }

    /** Notify copy: clipped title and body plus the deep link. */
    static JsonObject notifyCopy(EventView view, String body) {
        JsonObject n = new JsonObject();
        // The title is clipped to 120 characters and the body to 240.
        n.addProperty("title", EventsLinkText.clip(EventsLinkText.title(
                view.titleKey(), view.definitionId(), view.dimension()), 120));
        n.addProperty("body", EventsLinkText.clip(body, EventsLinkText.MAX_TEXT));
        n.addProperty("deepLink", deepLink(view.instanceId()));
        return n;
    }

    /** {@code nerolink://server/{server}/events/<instanceId>}. */
    static String deepLink(UUID instance) {
        // {server} stays literal; this class never substitutes it.
        return "nerolink://server/" + SERVER_PLACEHOLDER + "/" + APP_SEGMENT + "/" + instance;
    }

    /** Reminders only make sense for events that have not started yet. */
    static boolean remindable(EventPhase phase) {
        // Only these three phases are true; every other phase is false.
        return phase == EventPhase.SCHEDULED
                || phase == EventPhase.ANNOUNCED
                || phase == EventPhase.VOTING;
    }
}
