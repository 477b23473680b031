package za.co.weldedor.neroevents.link;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.config.NeroEventsConfig;
import za.co.weldedor.neroevents.data.NeroEventsData;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventSignals;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.platform.Services;
import za.co.weldedor.neroevents.reward.RewardEvents;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.LinkModuleInfo;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;

/**
 * neroevents' nerolandcore event-link module.
 *
 * <p>Sections: {@code schedule}, {@code events}, {@code active},
 * {@code upcoming}, {@code history}, {@code me} and {@code wiki}. Actions:
 * {@code vote}, {@code claim_rewards}, {@code remind}. Engine signals and
 * reward batches are forwarded to the link event bus through
 * {@link EventsLinkEvents}.
 *
 * <p>Every entry point is guarded ({@code RuntimeException | LinkageError}):
 * if registration, a signal or a bus publish fails, a warning is logged once
 * and the mod keeps running. A failed {@link #init} rolls back its data-eraser
 * registration unless the pipeline was already handed out.
 *
 * <p>Player-keyed state lives in {@link EventsLinkReminders},
 * {@link LinkRequestDedup} and {@link LinkRateLimiter}; it is cleared on a
 * player erase and whenever a new server instance is seen.
 */
public final class EventsLinkModule {
    /** Module id carried by snapshots, actions and events. */
    public static final String MODULE_ID = "neroevents";
    /**
     * Sent in every section root via EventsLinkJson.base and in the module info.
     */
    public static final int SCHEMA_VERSION = 1;

    public static final String SECTION_SCHEDULE = "schedule";
    public static final String SECTION_EVENTS = "events";
    public static final String SECTION_ACTIVE = "active";
    public static final String SECTION_UPCOMING = "upcoming";
    public static final String SECTION_HISTORY = "history";
    public static final String SECTION_ME = "me";
    public static final String SECTION_WIKI = "wiki";

    /** Declared sections, in order. */
    public static final List<String> SECTIONS = List.of(
            SECTION_SCHEDULE, SECTION_EVENTS, SECTION_ACTIVE, SECTION_UPCOMING,
            SECTION_HISTORY, SECTION_ME, SECTION_WIKI);

    public static final String ACTION_VOTE = "vote";
    public static final String ACTION_CLAIM = "claim_rewards";
    public static final String ACTION_REMIND = "remind";

    /** Declared actions, in order. */
    public static final List<String> ACTIONS = List.of(ACTION_VOTE, ACTION_CLAIM, ACTION_REMIND);

    /** {@code 20} game ticks = once per second. */
    static final int TICK_INTERVAL = 20;

    static final EventsLinkReminders REMINDERS = new EventsLinkReminders();
    static final LinkRequestDedup DEDUP = new LinkRequestDedup();
    static final LinkRateLimiter LIMITER = LinkRateLimiter.standard();

    private static volatile EventsLinkEvents events;
    private static volatile boolean registered;

    private static volatile MinecraftServer lastServer;
    static volatile NeroEventsData.StoreEraser activeEraser;
    private static volatile boolean warned;

    private EventsLinkModule() {
    }

    /**
     * Entry point. Reads {@link NeroEventsConfig#LINK_MODULE_ENABLED}, falling
     * back to enabled if the config can't be read, and registers against the
     * real {@link NeroLinkRegistry}. Never throws.
     */
    public static void init() {
        boolean enabled;
        try {
            enabled = NeroEventsConfig.LINK_MODULE_ENABLED.get();
        } catch (RuntimeException | LinkageError e) {
            // Fail soft toward the default: enabled.
            enabled = true;
        }
        init(new Registrar() {
            @Override
            public void register(EventsLinkSnapshots snapshots, EventsLinkActions actions, LinkModuleInfo info) {
                NeroLinkRegistry.registerSnapshotProvider(snapshots, info);
                NeroLinkRegistry.registerActionHandler(actions, info);
            }

            @Override
            public Consumer<LinkEvent> bus() {
                return event -> NeroLinkRegistry.eventBus().publish(event);
            }
        }, enabled);
    }

    /** Registers through the given {@link Registrar}; idempotent once
     *  registered. Returns whether the module is registered. */
    synchronized static boolean init(Registrar registrar, boolean enabled) {
        // Kept so a failure after the eraser is added can roll it back.
        NeroEventsData.StoreEraser linkEraser = null;
        boolean handedOut = false;
        try {
            // Checked before registered, so a disabled call returns false even after an earlier
            // successful registration.
            if (!enabled) {
                NeroEventsCommon.LOGGER.info("[NeroEvents] Link module disabled by config (linkModuleEnabled=false).");
                return false;
            }
            if (registered) {
                return true;
            }

            // Scrubs the player-keyed reminder/dedup/rate-limit state on erase.
            linkEraser = eraser();
            NeroEventsData.addStore(linkEraser);
            activeEraser = linkEraser;

            LinkModuleInfo info = new LinkModuleInfo(
                    MODULE_ID, modVersion(), SCHEMA_VERSION, SECTIONS, ACTIONS);

            // Every publish from the pipeline goes through this wrapper, so a failing bus only
            // costs one warning.
            Consumer<LinkEvent> bus = guarded(registrar.bus());

            EventsLinkEvents pipeline = new EventsLinkEvents(
                    REMINDERS, bus, EventsLinkSettings::fromConfig,
                    System::currentTimeMillis);
            // Published before registration and the signal/reward subscriptions.
            handedOut = true;
            events = pipeline;

            registrar.register(
                    new EventsLinkSnapshots(REMINDERS),
                    new EventsLinkActions(REMINDERS, DEDUP, LIMITER), info);

            // Engine signals, each guarded so a failure never reaches the engine.
            EventSignals.subscribe(signal -> {
                try {
                    pipeline.onSignal(signal);
                } catch (RuntimeException | LinkageError e) {
                    warnOnce("signal", e);
                }
            });
            // Reward batches, guarded the same way.
            RewardEvents.onRewarded(batch -> {
                try {
                    pipeline.onRewarded(batch);
                } catch (RuntimeException | LinkageError e) {
                    warnOnce("rewarded", e);
                }
            });

            // Set only after both subscriptions succeed; a failure before this leaves the module
            // reported as unregistered.
            registered = true;
            NeroEventsCommon.LOGGER.info("[NeroEvents] Link module registered ({} sections, {} actions).",
                    SECTIONS.size(), ACTIONS.size());
            return true;
        } catch (RuntimeException | LinkageError e) {
            // Roll back the eraser unless the pipeline was already handed out.
            if (linkEraser != null && !handedOut) {
                NeroEventsData.removeStore(linkEraser);
                activeEraser = null;
            }
            NeroEventsCommon.LOGGER.warn("[NeroEvents] Link module not registered ({}); events are unaffected.",
                    e.getClass().getName());
            return false;
        }
    }

    /**
     * Server tick hook; a no-op until {@link #init} set up the pipeline.
     * Seeing a different {@link MinecraftServer} instance clears all
     * player-keyed link state, so nothing carries over between servers.
     * Every {@link #TICK_INTERVAL} ticks the engine's live views are passed
     * to the pipeline.
     */
    public static void tick(MinecraftServer server) {
        // The volatile field is read once, so the whole tick uses one pipeline.
        EventsLinkEvents pipeline = events;
        if (pipeline == null || server == null) {
            return;
        }
        try {
            // Compared before the interval check, so state is cleared on the first tick of a new
            // server rather than up to 19 ticks later.
            if (server != lastServer) {
                // New server instance — clear before anything else runs.
                lastServer = server;
                clearAll();
            }
            // Runs on ticks 0, 20, 40, and so on of the server's counter.
            if (server.getTickCount() % TICK_INTERVAL != 0) {
                return;
            }
            EventEngine engine = EventEngine.current();
            // No engine means no views this round; the pipeline is not ticked.
            if (engine == null) {
                return;
            }
            // One engine time is used for every view, so all views in a batch agree on "now".
            long now = engine.now();
            List<EventView> views = new ArrayList<>();
            for (EventInstance instance : engine.live()) {
                views.add(instance.view(now));
            }
            pipeline.tick(views);
        } catch (RuntimeException | LinkageError e) {
            warnOnce("tick", e);
        }
    }

    /** Active reminder count for one player; 0 for {@code null}. */
    public static int reminderCount(UUID player) {
        // A null player counts as zero.
        return player == null ? 0 : REMINDERS.count(player);
    }

    /** The data eraser for the link module's three player-keyed stores
     *  (reminders / dedup / rate limiter). */
    static NeroEventsData.StoreEraser eraser() {
        return new NeroEventsData.StoreEraser() {
            @Override
            public String name() {
                return "link";
            }

            @Override
            public void erase(MinecraftServer server, UUID player) {
                // A null player erases nothing; clearing everyone is left to clearAll().
                if (player == null) {
                    return;
                }
                REMINDERS.forget(player);
                DEDUP.forget(player);
                LIMITER.forget(player);
            }

            @Override
            public void backupNow(MinecraftServer server) {
                // Nothing to back up.
            }
        };
    }

    /** True if this player holds any state in any of the three stores. */
    public static boolean holdsAnyFor(UUID player) {
        return REMINDERS.holdsAnyFor(player) || DEDUP.holdsAnyFor(player) || LIMITER.holdsAnyFor(player);
    }

    public static boolean isRegistered() {
        return registered;
    }

    /** Clears all three player-keyed stores. */
    static void clearAll() {
        REMINDERS.clear();
        DEDUP.clear();
        LIMITER.clear();
    }

    private static String modVersion() {
        try {
            return Services.PLATFORM.getModVersion();
        } catch (RuntimeException | LinkageError e) {
            // Falls back to "unknown" so a version lookup failure cannot block registration.
            return "unknown";
        }
    }

    /** Wraps the bus publish so a failure inside it never escapes into
     *  NeroEvents' own code; it is warned about once. */
    private static Consumer<LinkEvent> guarded(Consumer<LinkEvent> bus) {
        return event -> {
            try {
                bus.accept(event);
            } catch (RuntimeException | LinkageError e) {
                warnOnce("publish", e);
            }
        };
    }

    private static void warnOnce(String where, Throwable e) {
        // One flag covers every site (signal, rewarded, publish, tick). Only the very first
        // failure of any kind is logged.
        if (!warned) {
            warned = true;
            NeroEventsCommon.LOGGER.warn("[NeroEvents] Link module {} failed ({}); further failures are not logged.",
                    where, e.getClass().getName());
        }
    }

    /** Abstraction over the nerolandcore registration calls. Production uses
     *  the anonymous implementation inside {@link #init()}. */
    interface Registrar {
        void register(EventsLinkSnapshots snapshots, EventsLinkActions actions, LinkModuleInfo info);

        Consumer<LinkEvent> bus();
    }
}
