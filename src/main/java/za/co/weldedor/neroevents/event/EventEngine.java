package za.co.weldedor.neroevents.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.compat.CompatServer;
import za.co.weldedor.neroevents.data.NeroEventsData;
import za.co.weldedor.neroevents.economy.MarketShockPayload;
import za.co.weldedor.neroevents.event.anchor.AnchorPicker;
import za.co.weldedor.neroevents.event.announce.Announcer;
import za.co.weldedor.neroevents.event.announce.ChatAnnouncer;
import za.co.weldedor.neroevents.event.persist.EventEngineState;
import za.co.weldedor.neroevents.event.persist.InstanceRecord;
import za.co.weldedor.neroevents.event.reward.EventHistorySink;
import za.co.weldedor.neroevents.event.reward.RewardResolver;
import za.co.weldedor.neroevents.event.world.ServerWorldView;
import za.co.weldedor.neroevents.event.world.SinglePlayer;
import za.co.weldedor.neroevents.event.world.WorldView;
import za.co.weldedor.neroevents.fx.EventSounds;
import za.co.weldedor.neroevents.history.EventHistoryState;
import za.co.weldedor.neroevents.history.PersistentHistorySink;
import za.co.weldedor.neroevents.link.EventsLinkModule;
import za.co.weldedor.neroevents.participation.ContributionPolicy;
import za.co.weldedor.neroevents.participation.ParticipationService;
import za.co.weldedor.neroevents.participation.PresenceView;
import za.co.weldedor.neroevents.participation.ServerPresenceView;
import za.co.weldedor.neroevents.participation.WeightedContributionTable;
import za.co.weldedor.neroevents.privacy.EventsPrivacy;
import za.co.weldedor.neroevents.privacy.EventsPrivacyActions;
import za.co.weldedor.neroevents.privacy.PrivacyExport;
import za.co.weldedor.neroevents.privacy.PrivacyOptOuts;
import za.co.weldedor.neroevents.progression.Milestones;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionQuery;
import za.co.weldedor.neroevents.protect.ProtectionResult;
import za.co.weldedor.neroevents.protect.ProtectionSources;
import za.co.weldedor.neroevents.reward.BudgetedRewardResolver;
import za.co.weldedor.neroevents.reward.RewardConfig;
import za.co.weldedor.neroevents.reward.RewardCrateState;
import za.co.weldedor.neroevents.reward.RewardCrates;
import za.co.weldedor.neroevents.reward.RewardLedgerState;
import za.co.weldedor.neroevents.reward.RewardOutcome;
import za.co.weldedor.neroevents.reward.ServerRewardSinks;
import za.co.weldedor.neroevents.storm.StormPayloadBase;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;
import za.co.weldedor.neroevents.vote.VotePolicy;
import za.co.weldedor.neroevents.war.FactionWarPayload;

/**
 * The server runtime that drives live event instances through their lifecycle.
 *
 * <p>The engine owns the live-instance list and the single transition method ({@link #change}).
 * Everything that decides <em>whether</em> an event happens lives in {@link EventScheduler};
 * this class executes those decisions and calls into the payload and the reward resolver.
 * One instance exists per server.
 */
public final class EventEngine {

    /** Minimum spacing between two coalesced progress or vote signals. */
    public static final int SIGNAL_COALESCE_TICKS = 20;

    /** Minimum spacing between two chat notes. */
    public static final int NOTE_GAP_TICKS = 100;

    // ------------------------------------------------------------------------- singleton

    private static volatile @Nullable EventEngine current;
    /**
     * Guarded by the synchronized registerEraser; it stays set across engines.
     */
    private static boolean eraserRegistered;

    /**
     * Hooks run at the end of every scheduler pass, on the server thread. Copy-on-write because
     * hooks may register from elsewhere while a pass iterates them.
     */
    private static final List<Consumer<MinecraftServer>> PASS_HOOKS = new CopyOnWriteArrayList<>();

    private @Nullable MinecraftServer server;
    private final WorldView world;
    private final EngineClock clock;
    private final RandomGenerator random;
    private final EventEngineState state;
    private final Announcer announcer;
    private RewardResolver rewards;
    private EventHistorySink history;
    private final ProtectionQuery protection;
    private final Function<EventInstance, PayloadContext> contexts;
    private final ParticipationService participation;
    /** Live values come from {@link #get}; the default has no server behind it. */
    private Milestones milestones = Milestones.forServer(null);
    /**
     * When null, the early vote close and presence-based participation are both skipped.
     */
    private @Nullable PresenceView presence;
    private LongSupplier wallClock = System::currentTimeMillis;
    private Supplier<RewardConfig> rewardConfig = RewardConfig::defaults;
    private @Nullable RewardCrates crates;
    /** Unknown band names already warned about, per definitions generation. */
    private int warnedGeneration = -1;
    private final Set<String> warnedBands = new HashSet<>();

    private Supplier<EngineSettings> settingsSource = EngineSettings::defaults;
    private EngineSettings settings = EngineSettings.defaults();
    private Supplier<Map<Identifier, EventDefinition>> definitionsSource = Map::of;
    private BooleanSupplier onServerThread = () -> true;

    private final List<EventInstance> live = new ArrayList<>();
    /** Terminal instances kept until their retention window ends, newest last. */
    private final List<EventInstance> recent = new ArrayList<>();
    private final EngineMetrics metrics = new EngineMetrics();
    /** World population bands; replaced when the configured spec changes. */
    private BandTable bands = BandTable.DEFAULT;
    private @Nullable String bandsSpec;
    private boolean passWarned;
    private boolean consentLogged;

    EventEngine(WorldView world, EngineClock clock, RandomGenerator random, EventEngineState state,
            Announcer announcer, RewardResolver rewards, EventHistorySink history,
            ProtectionQuery protection,
            @Nullable Function<EventInstance, PayloadContext> contexts) {
        this.world = world;
        this.clock = clock;
        this.random = random;
        this.state = state;
        this.announcer = announcer;
        this.rewards = rewards;
        this.history = history;
        this.protection = protection;
        // Without an explicit factory, contexts come from the engine's own world, protection and
        // clock.
        this.contexts = contexts != null ? contexts : instance ->
                new EnginePayloadContext(instance, world, protection, clock);
        // The suppliers read the fields on each call, so later overrides apply to the
        // participation pool.
        this.participation = new ParticipationService(() -> milestones,
                () -> rewardConfig.get().contributionSweepIntervalTicks);
    }

    /** The engine for this server, created lazily on first use. */
    public static synchronized EventEngine get(MinecraftServer server) {
        EventEngine engine = current;
        // A different server object, such as a reopened world, gets a new engine. CompatServer and
        // the market session are reset first, because create reads them. Settings are refreshed
        // before the definitions cap and restore, which read them.
        if (engine == null || engine.server != server) {
            // The compat layer learns the new server and the market session is cleared
            // before the engine is built.
            CompatServer.set(server);
            MarketShockPayload.resetSession();
            engine = create(server);
            current = engine;
            ProtectionSources.resetHealth();
            engine.refreshSettings();
            EventDefinitions.cap(engine.settings.schedulerDefinitionsCap);
            engine.restore();
        }
        return engine;
    }

    /** The engine if one exists, without creating it. */
    public static @Nullable EventEngine current() {
        return current;
    }

    /**
     * Runs {@code hook} at the end of every scheduler pass, on the server thread. Hooks run only
     * once the engine has a server.
     */
    public static void onSchedulerPass(Consumer<MinecraftServer> hook) {
        if (hook != null) {
            PASS_HOOKS.add(hook);
        }
    }

    /**
     * Runs on server stop: refreshes every live instance's payload snapshot and persists the
     * instance list. Only the engine of the <em>stopping</em> server is touched.
     */
    public static void onServerStopping(MinecraftServer server) {
        EventEngine engine = current;
        if (engine == null || engine.server != server) {
            return;
        }
        try {
            engine.refreshPayloadStates();
            engine.persist();
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "server_stopping");
            NeroEventsCommon.LOGGER.warn(
                    "[NeroEvents] Saving running events on shutdown failed ({}).",
                    e.getClass().getName());
        }
    }

    /** Called once per server tick. */
    public static void tick(MinecraftServer server) {
        // Runs before the engine tick on every server tick.
        PayloadTypes.freeze();
        get(server).tickOnce();
        EventSounds.tick(server);
        EventsLinkModule.tick(server);
    }

    // ------------------------------------------------------------------------- erasure seam

    /**
     * Registers the engine's live-instance eraser with the shared erasure dispatcher: it forgets
     * the player from every live and recent instance, from the engine's session state, and from
     * the faction-war and storm payloads. Idempotent; the registration survives server lifecycles.
     */
    public static synchronized void registerEraser() {
        if (eraserRegistered) {
            return;
        }
        eraserRegistered = true;
        // Binds through a supplier, so the eraser always reaches whichever engine is current, even
        // across server restarts.
        NeroEventsData.addStore(liveEraser(() -> current()));
    }

    /** The live-instance eraser bound to a current-engine source. */
    public static NeroEventsData.StoreEraser liveEraser(Supplier<EventEngine> engine) {
        return new NeroEventsData.StoreEraser() {
            @Override public String name() {
                return "live_instances";
            }

            @Override public void erase(MinecraftServer server, UUID player) {
                EventEngine running = engine.get();
                if (running != null) {
                    running.forget(player);
                }
                FactionWarPayload.forget(player);
                StormPayloadBase.forget(player);
            }

            // Nothing to back up: erasure here only touches in-memory state.
            @Override public void backupNow(MinecraftServer server) {}
        };
    }

    // ------------------------------------------------------------------------- wiring

    private static EventEngine create(MinecraftServer server) {
        ServerWorldView view = new ServerWorldView(server);
        // Engine time is overworld game time in ticks.
        EngineClock clock = () -> server.overworld().getGameTime();
        ProtectionQuery protection = ProtectionQuery.live();
        ChatAnnouncer announcer = new ChatAnnouncer(server);
        // Unseeded; every instance seed and scheduler pick draws from this generator.
        EventEngine engine = new EventEngine(view, clock, new Random(),
                EventEngineState.get(server), announcer,
                // Replaced below, once the engine instance can feed its participation pool.
                RewardResolver.NONE, EventHistorySink.NONE, protection,
                instance -> new ServerPayloadContext(server, instance, view, protection, clock));
        engine.server = server;
        engine.settingsSource = EngineSettings::fromConfig;
        engine.definitionsSource = () -> EventDefinitions.definitionsForServer(server);
        // MinecraftServer is a BlockableEventLoop, so isSameThread checks for the server thread.
        engine.onServerThread = server::isSameThread;
        // Participation pool: weights, milestones and presence all resolve from this server.
        ContributionPolicy.useConfig();
        engine.rewardConfig = RewardConfig::fromConfig;
        engine.milestones = Milestones.forServer(server);
        engine.presence = new ServerPresenceView(server);
        RewardCrates crates = new RewardCrates(() -> RewardCrateState.get(server));
        engine.crates = crates;
        // The milestones lambda reads the field at call time, so a later milestones(...) override
        // reaches the resolver.
        engine.rewards = new BudgetedRewardResolver(RewardConfig::fromConfig,
                new ServerRewardSinks(server, announcer),
                () -> RewardLedgerState.get(server), crates,
                () -> EventHistoryState.get(server),
                () -> PrivacyOptOuts.get(server), () -> engine.milestones, engine.participation,
                System::currentTimeMillis);
        // The history cap is read from config on each call.
        engine.history = new PersistentHistorySink(() -> EventHistoryState.get(server),
                System::currentTimeMillis, () -> RewardConfig.fromConfig().historyMaxEntries);
        return engine;
    }

    // ------------------------------------------------------------------------- overrides

    void settings(EngineSettings fixed) {
        // Both the value and the source are pinned, so refreshSettings keeps returning the fixed
        // settings.
        this.settings = fixed;
        this.settingsSource = () -> fixed;
    }

    void definitions(Supplier<Map<Identifier, EventDefinition>> source) {
        this.definitionsSource = source;
    }

    /** Replaces the milestone source. */
    void milestones(Milestones value) {
        this.milestones = value;
    }

    /** Replaces the connected-player source (absent — no presence-based sweep or early close). */
    void presence(@Nullable PresenceView value) {
        this.presence = value;
    }

    /** Replaces the wall-clock source used for budget day boundaries and timestamps. */
    void wallClock(LongSupplier value) {
        this.wallClock = value;
    }

    /** Replaces the reward-config source. */
    void rewardConfig(Supplier<RewardConfig> value) {
        this.rewardConfig = value;
    }

    /** Replaces the reward resolver, optionally with crate logic. */
    void rewards(RewardResolver value, @Nullable RewardCrates crateLogic) {
        this.rewards = value;
        this.crates = crateLogic;
    }

    /** Replaces the history sink. */
    void history(EventHistorySink value) {
        this.history = value;
    }

    /** The live participation pool. */
    public ParticipationService participation() {
        return participation;
    }

    /** The crate logic, if any. */
    public Optional<RewardCrates> crates() {
        return Optional.ofNullable(crates);
    }

    /** The resolver's remaining daily reward budget. */
    public long remainingDailyBudget() {
        return rewards.remainingDailyBudget(wallClock.getAsLong());
    }

    /** Live references a privacy export must name: contributions, open votes and reminders. */
    public PrivacyExport.LiveCounts liveCountsFor(UUID player) {
        int contributing = 0;
        int votes = 0;
        for (EventInstance instance : live) {
            if (instance.contributions().holds(player)) {
                contributing++;
            }
            // Only open votes count here; holdsLiveVotes counts closed ones too.
            if (instance.votes().open() && instance.votes().hasVoted(player)) {
                votes++;
            }
        }
        return new PrivacyExport.LiveCounts(
                contributing, votes, EventsLinkModule.reminderCount(player));
    }

    /** Whether a live or recently terminated instance lists {@code player} as a contributor. */
    public boolean holdsLiveContributions(UUID player) {
        for (EventInstance instance : live) {
            if (instance.contributions().holds(player)) {
                return true;
            }
        }
        for (EventInstance instance : recent) {
            if (instance.contributions().holds(player)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a live or recently terminated instance holds a vote by {@code player}. */
    public boolean holdsLiveVotes(UUID player) {
        for (EventInstance instance : live) {
            if (instance.votes().hasVoted(player)) {
                return true;
            }
        }
        for (EventInstance instance : recent) {
            if (instance.votes().hasVoted(player)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the participation pool holds session state for {@code player}. */
    public boolean holdsSessionPaid(UUID player) {
        return participation.holds(player);
    }

    /** Whether the reward resolver or the crate session holds state for {@code player}. */
    public boolean holdsSessionCrate(UUID player) {
        // && binds first: the crates check runs only when the resolver holds nothing and crates
        // exist.
        return rewards.holds(player) || crates != null && crates.holdsSession(player);
    }

    /** The settings the engine is running. */
    public EngineSettings settings() {
        return settings;
    }

    /** Timing counters. */
    public EngineMetrics metrics() {
        return metrics;
    }

    public EventEngineState state() {
        return state;
    }

    public WorldView world() {
        return world;
    }

    /** The active band table. */
    public BandTable bands() {
        return bands;
    }

    /** The protection facade payloads consult. */
    public ProtectionQuery protection() {
        return protection;
    }

    public long now() {
        return clock.now();
    }

    public Map<Identifier, EventDefinition> definitions() {
        return definitionsSource.get();
    }

    public List<EventInstance> live() {
        // Copies, so callers neither mutate nor see later changes to the engine's list.
        return List.copyOf(live);
    }

    /** Terminal instances still inside the retention window. */
    public List<EventInstance> recent() {
        return List.copyOf(recent);
    }

    /** Live and recent instances whose short id starts with {@code prefix} (lowercased). */
    public List<EventInstance> matching(String prefix) {
        List<EventInstance> out = new ArrayList<>();
        // A null prefix becomes an empty one and matches every instance. Live instances are listed
        // before recent ones.
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        for (EventInstance instance : live) {
            if (instance.shortId().startsWith(p)) {
                out.add(instance);
            }
        }
        for (EventInstance instance : recent) {
            if (instance.shortId().startsWith(p)) {
                out.add(instance);
            }
        }
        return out;
    }

    /** Resolves a string id to exactly one instance, or empty when absent or ambiguous. */
    public Optional<EventInstance> byShortId(String prefix) {
        List<EventInstance> found = matching(prefix);
        // An empty prefix yields a result only when exactly one instance exists at all.
        return found.size() == 1 ? Optional.of(found.get(0)) : Optional.empty();
    }

    /** The consent mode vote-tagged events run under right now. */
    public ConsentMode effectiveConsent() {
        return ConsentMode.effective(settings.consentMode, settings.consentVotingEnabled,
                world.isDedicatedServer(), world.onlinePlayers());
    }

    public SchedulerSnapshot snapshot() {
        return snapshot(clock.now(), definitionsSource.get());
    }

    private SchedulerSnapshot snapshot(long now, Map<Identifier, EventDefinition> defs) {
        long budget;
        try {
            budget = rewards.remainingDailyBudget(wallClock.getAsLong());
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "rewards", "history");
            // A failing resolver is treated as an unlimited budget for the snapshot.
            budget = Long.MAX_VALUE;
        }
        return EventScheduler.snapshot(world, now, settings, bands, defs.values(), live, state, budget);
    }

    // ------------------------------------------------------------------------- tick

    void tickOnce() {
        assertServerThread();
        metrics.beginTick();
        long now = clock.now();
        // Iterates a copy, so cancellations or requests made during an instance tick cannot break
        // the loop.
        for (EventInstance instance : new ArrayList<>(live)) {
            try {
                tickInstance(instance, now);
            } catch (RuntimeException | LinkageError e) {
                NeroEventsTelemetry.captureHandledException(e, "engine", "transition");
                NeroEventsCommon.LOGGER.warn("[NeroEvents] {} {}: engine error ({}); cancelling.",
                        instance.definition().id(), instance.shortId(), e.getClass().getName());
                cancel(instance, "engine_error", now);
            }
        }
        // Moves this tick's terminal instances out of live before the retention sweep. Their
        // retention is counted from their terminalAt.
        moveTerminal();

        recent.removeIf(i -> {
            // Example: terminalAt 1000 with instanceRetainTicks 6000 drops the instance at tick
            // 7000.
            boolean gone = now >= i.terminalAt() + settings.instanceRetainTicks;
            if (gone) {
                // Participation ledgers for a leaving instance go with it.
                participation.forgetInstance(i.id());
            }
            return gone;
        });

        participation.tick(live, now, presence);

        // Math.max guards against a modulo by zero when the interval is 0 or negative. An interval
        // of 200 runs a pass at ticks 0, 200, 400 and so on.
        if (now % Math.max(1, settings.schedulerIntervalTicks) == 0L) {
            schedulerPass(now);
            // The same beat drives the privacy cadence.
            if (server != null) {
                EventsPrivacy.tick(server, now);
            }
        }

        // Periodically persist payload resume state so a crash restart can resume running events.
        if (!live.isEmpty() && now % Math.max(1, settings.resumableSaveIntervalTicks) == 0L) {
            refreshPayloadStates();
            persist();
        }
        metrics.endTick();
    }

    /**
     * One scheduler pass: refresh settings, then maybe roll. A scheduler failure must never stop
     * tick processing, so the pass is guarded and reschedules the roll on an error.
     */
    private void schedulerPass(long now) {
        metrics.beginPass();
        try {
            refreshSettings();
            if (server != null) {
                EventDefinitions.cap(settings.schedulerDefinitionsCap);
                EventDefinitions.refreshIfReloaded(server);
            }
            Map<Identifier, EventDefinition> defs = definitionsSource.get();
            warnUnknownBands(defs);
            if (settings.schedulerEnabled && now >= state.nextRollAt()) {
                roll(now, defs);
            }
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "scheduler_pass");
            NeroEventsCommon.LOGGER.warn(
                    "[NeroEvents] Scheduler pass failed ({}).", e.getClass().getName());
            // On failure the next roll is pushed back by the retry interval, so a failing roll is
            // not retried on every pass.
            state.setNextRollAt(now + settings.schedulerRetryTicks);
        }
        long nanos = metrics.endPass();
        // Warns only once per engine. Example: 2,500,000 ns is 2500 µs, which is compared with the
        // threshold.
        if (!passWarned && nanos / 1_000L > settings.schedulerPassWarnMicros) {
            passWarned = true;
            NeroEventsCommon.LOGGER.debug(
                    "[NeroEvents] A scheduler pass took {} µs (threshold {} µs).",
                    nanos / 1_000L, settings.schedulerPassWarnMicros);
        }
        // Hooks run even after a failed pass.
        runPassHooks();
    }

    /** Runs every registered post-pass hook, each isolated. */
    private void runPassHooks() {
        MinecraftServer running = server;
        if (running == null) {
            return;
        }
        for (var hook : PASS_HOOKS) {
            try {
                hook.accept(running);
            } catch (RuntimeException | LinkageError e) {
                NeroEventsTelemetry.captureHandledException(e, "engine", "scheduler_hook");
                NeroEventsCommon.LOGGER.warn(
                        "[NeroEvents] A scheduler-pass hook failed ({}).", e.getClass().getName());
            }
        }
    }

    /** Re-reads the settings source; rebuilds the band table only when its spec changed. */
    private void refreshSettings() {
        settings = settingsSource.get();
        // The table is rebuilt only when the spec text changes. A change to maxConcurrentEvents
        // alone keeps the old table, although parse takes it as an argument.
        if (!settings.schedulerBands.equals(bandsSpec)) {
            bandsSpec = settings.schedulerBands;
            bands = BandTable.parse(bandsSpec, settings.maxConcurrentEvents);
            for (String issue : bands.issues()) {
                NeroEventsCommon.LOGGER.warn("[NeroEvents] schedulerBands: {}; using the default table.", issue);
            }
        }
        // Logged once per engine, from the first settings read onward.
        if (!consentLogged) {
            consentLogged = true;
            if (settings.consentModeInvalid) {
                NeroEventsCommon.LOGGER.warn(
                        "[NeroEvents] consentMode is not off, vote or admin; using off.");
            } else if (settings.consentMode == ConsentMode.VOTE && !settings.consentVotingEnabled) {
                NeroEventsCommon.LOGGER.info(
                        "[NeroEvents] consentMode=vote but consentVotingEnabled=false; events run without a vote.");
            }
        }
    }

    /** Warns once per definitions generation per unknown band name. */
    private void warnUnknownBands(Map<Identifier, EventDefinition> defs) {
        int generation = EventDefinitions.generation();
        // The initial -1 makes the first call always start a fresh generation.
        if (generation != warnedGeneration) {
            warnedGeneration = generation;
            warnedBands.clear();
        }
        for (EventDefinition def : defs.values()) {
            for (String name : def.conditions().bands().orElse(List.of())) {
                // The key pairs the definition with the band. Set.add returns false on a repeat,
                // so each pair warns once per generation.
                if (!bands.hasBand(name) && warnedBands.add(def.id() + "|" + name)) {
                    NeroEventsCommon.LOGGER.warn(
                            "[NeroEvents] Event definition {}: conditions.bands — unknown band '{}'; using ignored", def.id(), name);
                }
            }
        }
    }

    /**
     * A scheduled roll. At most one instance comes into being here; when nothing is eligible
     * the next roll is scheduled at the retry interval.
     */
    private void roll(long now, Map<Identifier, EventDefinition> defs) {
        SchedulerSnapshot snap = snapshot(now, defs);
        if (snap.firstEventHold()) {
            // The first event for a lone player is held back.
            state.setNextRollAt(settings.singlePlayerFirstEventTicks());
            return;
        }
        // TreeMaps fix the iteration order by id. The weighted pick therefore depends only on the
        // random state and not on the order of the definitions map.
        Map<Identifier, EventScheduler.Eligibility> eligible = new TreeMap<>();
        Map<Identifier, Integer> weights = new TreeMap<>();
        for (EventDefinition def : new TreeMap<>(defs).values()) {
            EventScheduler.Eligibility e = EventScheduler.eligibility(def, snap, settings);
            // An eligible definition with zero or negative effective weight is left out entirely.
            // When nothing remains, pick returns empty.
            if (e.eligible() && e.effectiveWeight() > 0) {
                eligible.put(def.id(), e);
                weights.put(def.id(), e.effectiveWeight());
            }
        }
        Optional<Identifier> chosen = EventScheduler.pick(weights, random);
        if (chosen.isEmpty()) {
            state.setNextRollAt(now + settings.schedulerRetryTicks);
            return;
        }
        // Never null: the chosen id came from weights, which was filled only from defs.
        EventDefinition def = defs.get(chosen.get());
        Identifier dimension = EventScheduler.pickDimension(
                eligible.get(def.id()).candidateDimensions(), snap.onlinePerDimension(), random);
        // The result is ignored on purpose. A failed scheduler creation leaves a SKIPPED instance
        // in recent, and the next roll is still timed normally, not at the retry interval.
        createInstance(def, dimension, EventOrigin.SCHEDULER, null, now);
        state.setNextRollAt(EventScheduler.nextRollAt(
                now, settings, snap.band(), snap.singlePlayer(), random));
    }

    // ------------------------------------------------------------------------- requests

    /** The result of creating an instance (admin or scheduler). */
    private record Creation(@Nullable EventInstance instance, @Nullable String code, @Nullable String detail) {}

    /** Validates a request and creates an instance for it. See {@link RequestResult}. */
    public RequestResult request(EventRequest request) {
        assertServerThread();
        long now = clock.now();
        Map<Identifier, EventDefinition> defs = definitionsSource.get();
        EventDefinition def = defs.get(request.definitionId());
        if (def == null) {
            return new RequestResult.Refused("unknown_definition", null);
        }

        // Payload exists.
        if (def.payloadType() == null || PayloadTypes.get(def.type()).isEmpty()) {
            return new RequestResult.Refused("payload_missing", def.type().toString());
        }

        // Kill switches.
        Optional<String> kill = EventScheduler.killSwitch(def, settings);
        if (kill.isPresent()) {
            return new RequestResult.Refused("kill_switch", kill.get());
        }

        // Dimension loaded.
        if (!world.loadedDimensions().contains(request.dimension())) {
            return new RequestResult.Refused("unknown_dimension", request.dimension().toString());
        }

        // Requested events also pass the enable, calm-window and cap checks.
        if (request.origin() == EventOrigin.REQUEST) {
            if (!def.enabled() || settings.eventsDisabled.contains(def.id())) {
                return new RequestResult.Refused("disabled", null);
            }
            SchedulerSnapshot snap = snapshot(now, defs);
            if (snap.calmWindow() && !def.calmExempt()) {
                return new RequestResult.Refused("calm_window", null);
            }
            if (EventScheduler.bandCapReached(snap, settings)) {
                return new RequestResult.Refused("band_cap", null);
            }
            if (EventScheduler.typeCapReached(def.category(), snap, settings)
                    || EventScheduler.bossFreeDimensions(def, snap, List.of(request.dimension())).isEmpty()) {
                return new RequestResult.Refused("type_cap", null);
            }
        }

        // Anchor acquisition and protection check, then the instance itself.
        Creation created = createInstance(def, request.dimension(), request.origin(),
                request.requestedAnchor(), now);
        if (created.instance() == null) {
            return new RequestResult.Refused(created.code(), created.detail());
        }
        return new RequestResult.Queued(created.instance());
    }

    /**
     * Acquires an anchor per the definition's strategy, checks protection and creates the
     * instance. Used by {@link #request} and by the scheduler roll.
     *
     * <p>On failure a scheduler roll yields a {@link EventPhase#SKIPPED SKIPPED} instance with
     * the reason recorded; any other origin gets the reason code back and no instance.
     */
    private Creation createInstance(EventDefinition def, Identifier dimension, EventOrigin origin,
            @Nullable BlockPos requestedAnchor, long now) {
        PayloadType<PayloadConfig, PayloadState> type = def.payload();
        PayloadConfig config = def.payloadConfig();
        // Drawn once, so target picking, density picking and the instance itself share one seed.
        long seed = random.nextLong();

        BlockPos anchor = null;
        String failure = null;
        String detail = null;
        if (requestedAnchor != null) {
            ProtectionResult result = protection.evaluation(world)
                    .mayAffectAll(type.footprint(def, config, dimension, requestedAnchor));
            if (result.allowed()) {
                anchor = requestedAnchor;
            } else {
                failure = "protected";
                detail = result.deniedBy();
            }
        } else {
            switch (def.bounds().kind().strategy()) {
                case TARGET -> {
                    Optional<BlockPos> target = pickTarget(def, type, config, dimension, origin, seed, now);
                    if (target.isPresent()) {
                        ProtectionResult verdict = protection.evaluation(world).mayAffectAll(
                                type.footprint(def, config, dimension, target.get()));
                        if (verdict.allowed()) {
                            anchor = target.get();
                        } else {
                            detail = verdict.deniedBy();
                        }
                    }
                    // Density fallback covers both a missing target and a protected one. When
                    // density also finds nothing and reports no denial, the target's denial stays
                    // as the detail.
                    if (anchor == null && def.bounds().fallbackToDensity()) {
                        var picked = pickDensity(def, type, config, dimension, seed);
                        if (picked instanceof AnchorPicker.Found found) {
                            anchor = found.anchor();
                            detail = null;
                        } else {
                            failure = "no_anchor";
                            String denied = ((AnchorPicker.Empty) picked).deniedBy();
                            detail = denied != null ? denied : detail;
                        }
                    } else if (anchor == null) {
                        failure = "no_target";
                    }
                }
                case DENSITY -> {
                    var picked = pickDensity(def, type, config, dimension, seed);
                    if (picked instanceof AnchorPicker.Found found) {
                        anchor = found.anchor();
                    } else {
                        failure = "no_anchor";
                        detail = ((AnchorPicker.Empty) picked).deniedBy();
                    }
                }
                default -> { /* other strategies need no anchor acquisition */ }
            }
        }

        // Non-scheduler origins return here before any instance exists, so a refused request
        // changes no engine state.
        if (failure != null && origin != EventOrigin.SCHEDULER) {
            return new Creation(null, failure, detail);
        }

        EventInstance instance = new EventInstance(UUID.randomUUID(), def, dimension, anchor,
                boundsFor(def, dimension, anchor), origin, seed, now,
                failure != null ? EventPhase.SKIPPED : EventPhase.SCHEDULED);
        // Example: now 1000, announceTicks 600 and durationTicks 2400 give startsAt 1600 and
        // endsAt 4000. maybeStart recomputes endsAt from the real start.
        instance.timers(now + def.announceTicks(), now + def.announceTicks() + def.durationTicks());
        // Runs before createState, so the wall-clock stamp and the contribution listener are in
        // place while the payload builds its state.
        attach(instance);

        try {
            PayloadState payloadState = type.createState(instance, config);
            instance.payloadState(payloadState);
            if (failure == null) {
                instance.savedState(type.saveState(payloadState));
            }
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "payload_start");
            if (origin != EventOrigin.SCHEDULER) {
                return new Creation(null, "payload_error", null);
            }
            // A failure that is already recorded, such as no_anchor, keeps its reason. The
            // instance is already SKIPPED in that case.
            if (failure == null) {
                instance.force(EventPhase.SKIPPED, now);
                failure = "payload_error";
            }
        }

        if (failure != null) {
            instance.reason(failure);
            // A failed instance goes straight to recent and never enters live. It gets half the
            // cooldown and leaves lastFiredAt untouched.
            halveCooldown(def, now);
            recent.add(instance);
            logPhase(instance, "(new)", EventPhase.SKIPPED, failure);
            publish(instance, EventSignal.Kind.SKIPPED, now);
            recordHistory(instance, now);
            return new Creation(instance, failure, detail);
        }

        // Only a successful creation stamps lastFiredAt and the full cooldown.
        state.setLastFiredAt(now);
        state.setCooldownUntil(def.id(), now + cooldownTicks(def));
        live.add(instance);
        logPhase(instance, "(new)", EventPhase.SCHEDULED, null);
        publish(instance, EventSignal.Kind.SCHEDULED, now);
        persist();
        return new Creation(instance, null, null);
    }

    /** Asks the payload for a target, guarding the call like every other payload entry point. */
    private Optional<BlockPos> pickTarget(EventDefinition def,
            PayloadType<PayloadConfig, PayloadState> type, PayloadConfig config,
            Identifier dimension, EventOrigin origin, long seed, long now) {
        // The probe is never attached, stored or persisted. Its footprint covers the whole
        // dimension because no anchor exists yet.
        EventInstance probe = new EventInstance(UUID.randomUUID(), def, dimension, null,
                Footprint.dimension(dimension), origin, seed, now, EventPhase.SCHEDULED);
        try {
            return type.pickTarget(contexts.apply(probe), config);
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "payload_start");
            return Optional.empty();
        }
    }

    /**
     * A read-only evaluation of a definition's target choice at {@code seed}. {@code verdict} is
     * the protection check of the chosen target; it is absent when the payload found no target.
     */
    public record TargetPreview(Optional<BlockPos> target,
            @Nullable ProtectionResult verdict) {}

    public TargetPreview previewTarget(EventDefinition def, Identifier dimension, long seed) {
        PayloadType<PayloadConfig, PayloadState> type = def.payload();
        PayloadConfig config = def.payloadConfig();
        // Uses the caller's seed and draws nothing from the engine's random, so a preview does not
        // shift later rolls.
        Optional<BlockPos> target = pickTarget(def, type, config, dimension, EventOrigin.ADMIN, seed, clock.now());
        if (target.isEmpty()) {
            return new TargetPreview(target, null);
        }
        return new TargetPreview(target, protection.evaluation(world).mayAffectAll(
                type.footprint(def, config, dimension, target.get())));
    }

    private AnchorPicker.Result pickDensity(EventDefinition def,
            PayloadType<PayloadConfig, PayloadState> type, PayloadConfig config,
            Identifier dimension, long seed) {
        long start = System.nanoTime();
        var result = AnchorPicker.pick(world, protection, dimension,
                anchor -> type.footprint(def, config, dimension, anchor), seed,
                settings.anchorDensityCellBlocks, settings.anchorAttemptsPerCell,
                settings.anchorMaxCellRolls, settings.anchorMinPlayerDistanceBlocks);
        metrics.anchorNanos(System.nanoTime() - start);
        return result;
    }

    private Footprint boundsFor(EventDefinition def, Identifier dimension,
            @Nullable BlockPos anchor) {
        if (anchor == null || def.bounds().kind() == EventBounds.Kind.DIMENSION) {
            return Footprint.dimension(dimension);
        }
        return Footprint.cylinder(dimension, anchor,
                def.bounds().radius(), world.minBuildHeight(dimension), world.maxBuildHeight(dimension));
    }

    // ------------------------------------------------------------------------- lifecycle

    private void tickInstance(EventInstance instance, long now) {
        switch (instance.phase()) {
            // The announcement, the optional vote and a start attempt all happen on the same tick.
            // With announceTicks 0 an instance starts at once.
            case SCHEDULED -> {
                change(instance, EventPhase.ANNOUNCED, now, null);
                announcer.announced(instance.view(now));
                publish(instance, EventSignal.Kind.ANNOUNCED, now);
                if (wouldVote(instance)) {
                    openVote(instance, now);
                }
                maybeStart(instance, now);
            }
            case ANNOUNCED, VOTING -> {
                // Vote changes are published at most once per coalescing window.
                if (instance.phase() == EventPhase.VOTING
                        && instance.takeVoteSignal(now, SIGNAL_COALESCE_TICKS)) {
                    publish(instance, EventSignal.Kind.VOTE_CHANGED, now);
                }
                if (instance.phase() == EventPhase.VOTING) {
                    // Runs before maybeStart, so a decision reached early here is the one
                    // voteDecision returns.
                    maybeCloseEarly(instance, now);
                }
                maybeStart(instance, now);
            }
            case ACTIVE -> tickActive(instance, now);
            case REWARDED -> finish(instance, now);
            default -> { /* nothing to do in the remaining phases */ }
        }
    }

    private void openVote(EventInstance instance, long now) {
        change(instance, EventPhase.VOTING, now, null);
        instance.votes().openVoting();
        publish(instance, EventSignal.Kind.VOTING_OPENED, now);
    }

    /** Closes an open vote early once the online players have settled it. */
    private void maybeCloseEarly(EventInstance instance, long now) {
        // Returns early when no presence view exists, when a decision is already stored, or when
        // the vote is closed.
        if (presence == null || instance.voteDecision() != null || !instance.votes().open()) {
            return;
        }
        VotePolicy policy = VotePolicy.fromSettings(settings);
        Set<UUID> online = presence.onlineIds();
        if (policy.shouldCloseEarly(instance.votes(), online)) {
            instance.votes().close();
            instance.voteDecision(policy.decide(instance.votes(), online));
            publish(instance, EventSignal.Kind.VOTE_CLOSED, now);
        }
    }

    /** Closes the vote (idempotently) and decides it by the population at close time. */
    private VoteTally.Decision voteDecision(EventInstance instance) {
        if (instance.voteDecision() != null) {
            return instance.voteDecision();
        }
        instance.votes().close();
        if (presence != null) {
            return VotePolicy.fromSettings(settings).decide(instance.votes(), presence.onlineIds());
        }
        // Without a presence view the tally decides by the online player count and the quorum and
        // majority settings.
        return instance.votes().decide(world.onlinePlayers(), settings.voteQuorumPlayers,
                settings.voteQuorumFraction, settings.voteMajorityFraction);
    }

    /** Whether this instance consults players at all. */
    private boolean wouldVote(EventInstance instance) {
        return instance.origin() == EventOrigin.SCHEDULER
                && !instance.definition().consentExempt()
                && effectiveConsent() == ConsentMode.VOTE;
    }

    private void maybeStart(EventInstance instance, long now) {
        if (now < instance.startsAt()) {
            return;
        }
        // Only VOTING instances need a passed vote. ANNOUNCED ones start unconditionally.
        if (instance.phase() == EventPhase.VOTING
                && voteDecision(instance) != VoteTally.Decision.PASSED) {
            skip(instance, "vote_failed", now);
            return;
        }
        EventDefinition def = instance.definition();
        StartResult result;
        try {
            result = def.payload().onStart(contexts.apply(instance),
                    def.payloadConfig(), instance.payloadState());
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "payload_start");
            skip(instance, "payload_error", now);
            return;
        }
        if (!result.started()) {
            skip(instance, result.skipReason(), now);
            return;
        }
        change(instance, EventPhase.ACTIVE, now, null);
        instance.wallStartedAt(wallClock.getAsLong());
        // endsAt restarts from the actual start tick. Example: started at 1700 with duration 2400
        // gives 4100.
        instance.timers(instance.startsAt(), now + def.durationTicks());
        announcer.started(instance.view(now));
        publish(instance, EventSignal.Kind.STARTED, now);
    }

    private void tickActive(EventInstance instance, long now) {
        EventDefinition def = instance.definition();
        PayloadContext ctx = contexts.apply(instance);
        TickResult result;
        try {
            result = def.payload().tick(ctx, def.payloadConfig(), instance.payloadState());
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "payload_tick");
            NeroEventsCommon.LOGGER.warn("[NeroEvents] {} {}: payload tick failed ({}).",
                    def.id(), instance.shortId(), e.getClass().getName());
            cancel(instance, "payload_error", now);
            return;
        }

        // Progress is stored before afterPayload, so a progress signal carries the new numbers.
        if (result instanceof TickResult.Progress p) {
            instance.recordProgress(p.done(), p.total());
        }
        afterPayload(instance, now);

        if (result instanceof TickResult.Resolved resolved) {
            // A Resolved result wins over a timeout on the same tick. A null outcome counts as
            // SUCCESS here and as EXPIRED on timeout.
            resolve(instance, resolved.outcome() == null ? EventOutcome.SUCCESS : resolved.outcome(), now);
        } else if (now >= instance.endsAt()) {
            EventOutcome outcome;
            try {
                outcome = def.payload().onTimeout(ctx, def.payloadConfig(), instance.payloadState());
            } catch (RuntimeException | LinkageError e) {
                NeroEventsTelemetry.captureHandledException(e, "engine", "payload_tick");
                outcome = EventOutcome.EXPIRED;
            }
            resolve(instance, outcome == null ? EventOutcome.EXPIRED : outcome, now);
        }
    }

    /** Progress signals and chat notes for an active instance tick. */
    private void afterPayload(EventInstance instance, long now) {
        // Progress signals are coalesced to at most one per SIGNAL_COALESCE_TICKS, and notes are
        // spaced NOTE_GAP_TICKS apart.
        if (instance.takeProgressSignal(now, SIGNAL_COALESCE_TICKS)) {
            publish(instance, EventSignal.Kind.PROGRESS, now);
        }
        instance.takeNote(now, NOTE_GAP_TICKS)
                .ifPresent(note -> announcer.note(instance.view(now), note.key(), note.args()));
    }

    private void resolve(EventInstance instance, EventOutcome outcome, long now) {
        EventDefinition def = instance.definition();
        instance.outcome(outcome);
        // This transition is persisted before rewards are paid. A restart from this point takes
        // the interrupted path in restoreOne and never pays twice.
        change(instance, EventPhase.RESOLVING, now, outcome.key());

        // Rewards first, so the resolution line can show them.
        RewardOutcome paid = RewardOutcome.NONE;
        try {
            // A throwing resolver leaves paid as NONE, and resolution still goes on to REWARDED.
            paid = rewards.resolve(instance);
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "transition");
        }
        instance.rewardOutcome(paid);
        // A reward outcome that reports an escape overrides the payload's outcome.
        if (paid != null && paid.escaped()) {
            instance.outcome(EventOutcome.ESCAPED);
        }
        publish(instance, EventSignal.Kind.RESOLVED, now);
        announcer.resolved(instance.view(now));

        // Milestones: count this resolution once, then fire whatever the count trips.
        long worldTotal = state.recordResolved(def.id());
        try {
            milestones.fireEventResolved(def.id(), worldTotal);
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "transition");
        }

        // REWARDED is finished by tickInstance on the next tick, which runs CLEANUP and DONE.
        // moveTerminal then moves the instance to recent.
        change(instance, EventPhase.REWARDED, now, null);
        publish(instance, EventSignal.Kind.REWARDED, now);
        recordHistory(instance, now);
    }

    private void recordHistory(EventInstance instance, long now) {
        try {
            history.record(instance, now);
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "rewards", "history");
        }
    }

    /** REWARDED → CLEANUP → DONE, the cleanup running between them. */
    private void finish(EventInstance instance, long now) {
        change(instance, EventPhase.CLEANUP, now, null);
        runCleanup(instance);
        publish(instance, EventSignal.Kind.CLEANED, now);
        change(instance, EventPhase.DONE, now, null);
        publish(instance, EventSignal.Kind.DONE, now);
    }

    private void runCleanup(EventInstance instance) {
        if (instance.cleanedUp()) {
            return;
        }
        // Marked before the payload call, so a cleanup that throws is never retried by a later
        // cancel or finish.
        instance.markCleanedUp(); // at most once, whatever the caller sequence
        EventDefinition def = instance.definition();
        try {
            def.payload().onCleanup(contexts.apply(instance), def.payloadConfig(), instance.payloadState());
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "engine", "payload_cleanup");
            NeroEventsCommon.LOGGER.warn("[NeroEvents] {} {}: cleanup failed ({}).",
                    def.id(), instance.shortId(), e.getClass().getName());
        }
    }

    /** Skips a not-yet-active instance: cooldown halved, reason recorded, skip announced if it was announced. */
    private void skip(EventInstance instance, String reason, long now) {
        // Any phase after SCHEDULED has been announced in chat, so only those phases get a skip
        // line.
        boolean announced = instance.phase() != EventPhase.SCHEDULED;
        change(instance, EventPhase.SKIPPED, now, reason);
        instance.votes().close();
        halveCooldown(instance.definition(), now);
        if (announced) {
            announcer.skipped(instance.view(now), reason);
        }
        publish(instance, EventSignal.Kind.SKIPPED, now);
        recordHistory(instance, now);
    }

    /**
     * Cancels any live instance: payload cleanup runs, the cooldown is halved, and the
     * cancellation is announced if the instance was announced. Returns whether something was
     * cancelled.
     */
    private boolean cancel(EventInstance instance, String reason, long now) {
        // Terminal phases return false, so repeated cancels are no-ops.
        if (!instance.phase().live()) {
            return false;
        }
        // Phases without a legal edge to CANCELLED are forced there.
        EventPhase from = instance.phase();
        instance.reason(reason);
        if (EventPhase.canTransition(from, EventPhase.CANCELLED)) {
            instance.transition(EventPhase.CANCELLED, now);
        } else {
            instance.force(EventPhase.CANCELLED, now);
        }
        logPhase(instance, from.name(), EventPhase.CANCELLED, reason);
        instance.votes().close();
        runCleanup(instance);
        halveCooldown(instance.definition(), now);
        // A SCHEDULED instance was never announced, so it gets no cancellation line.
        if (from != EventPhase.SCHEDULED) {
            announcer.cancelled(instance.view(now), reason);
        }
        publish(instance, EventSignal.Kind.CANCELLED, now);
        recordHistory(instance, now);
        // cancel bypasses change, so it persists here itself.
        persist();
        return true;
    }

    /** Cancels by instance id. Returns whether an instance was cancelled. */
    public boolean cancel(UUID instanceId, String reason) {
        assertServerThread();
        long now = clock.now();
        for (EventInstance instance : new ArrayList<>(live)) {
            if (instance.id().equals(instanceId)) {
                boolean done = cancel(instance, reason, now);
                // Moves the cancelled instance to recent right away instead of waiting for the
                // next tick.
                moveTerminal();
                return done;
            }
        }
        return false;
    }

    /** Cancels every upcoming live instance; returns how many were cancelled. */
    public int skipUpcoming(String reason) {
        assertServerThread();
        long now = clock.now();
        int count = 0;
        for (EventInstance instance : new ArrayList<>(live)) {
            // Counts only instances in an upcoming phase that were actually cancelled.
            if (instance.phase().upcoming() && cancel(instance, reason, now)) {
                count++;
            }
        }
        moveTerminal();
        return count;
    }

    /** Casts a live consent vote. */
    public VoteTally.CastResult vote(EventInstance instance, UUID voter, boolean yes) {
        assertServerThread();
        // Votes are accepted only in VOTING; other phases report CLOSED.
        if (instance.phase() != EventPhase.VOTING) {
            return VoteTally.CastResult.CLOSED;
        }
        VoteTally.CastResult result = instance.votes().cast(voter, yes);
        if (result != VoteTally.CastResult.CLOSED) {
            // The signal is sent by the next tickInstance once the coalescing window allows it.
            instance.markVoteChanged(); // published on a later tick, coalesced
        }
        return result;
    }

    // ------------------------------------------------------------------------- shared helpers

    private void halveCooldown(EventDefinition def, long now) {
        // Integer division: a 24000-tick cooldown becomes 12000 ticks from now, and an odd tick is
        // dropped.
        state.setCooldownUntil(def.id(), now + cooldownTicks(def) / 2L);
    }

    private long cooldownTicks(EventDefinition def) {
        boolean solo = settings.soloPacing(SinglePlayer.is(world));
        // Example: 24000 ticks with a 0.5 multiplier gives 12000; Math.round returns a long.
        return solo ? Math.round(def.cooldownTicks() * settings.singlePlayerCooldownMultiplier)
                : def.cooldownTicks();
    }

    /** The single transition method: transitions, records a terminal reason, logs, persists. */
    private void change(EventInstance instance, EventPhase to, long now, @Nullable String reason) {
        EventPhase from = instance.phase();
        instance.transition(to, now);
        // Non-terminal transitions log the reason but do not store it on the instance.
        if (reason != null && to.terminal()) {
            instance.reason(reason);
        }
        logPhase(instance, from.name(), to, reason);
        // Every transition persists the live list.
        persist();
    }

    private static void logPhase(EventInstance instance, String from, EventPhase to, @Nullable String reason) {
        NeroEventsCommon.LOGGER.info("[NeroEvents] {} {}: {} → {}{}",
                instance.definition().id(), instance.shortId(), from, to,
                reason == null ? "" : " (" + reason + ")");
    }

    /** Publishes a signal on the bus and logs it on the instance. */
    private void publish(EventInstance instance, EventSignal.Kind kind, long now) {
        EventSignal signal = new EventSignal(kind, instance.view(now), now);
        // The signal is recorded on the instance before it reaches the bus.
        instance.logSignal(signal);
        EventSignals.publish(signal);
    }

    /** Moves terminal instances from the live list to the recent list, persisting if any moved. */
    private void moveTerminal() {
        boolean moved = false;
        for (EventInstance instance : new ArrayList<>(live)) {
            if (instance.phase().terminal()) {
                live.remove(instance);
                recent.add(instance);
                moved = true;
            }
        }
        if (moved) {
            persist();
        }
    }

    /**
     * Snapshots every live instance's payload resume state into its saved state. A payload whose
     * state cannot be serialised keeps its previous saved state.
     */
    private void refreshPayloadStates() {
        for (EventInstance instance : live) {
            // Instances without a payload state keep their previous saved state.
            if (instance.payloadState() == null) {
                continue;
            }
            try {
                instance.savedState(instance.definition().payload().saveState(instance.payloadState()));
            } catch (RuntimeException | LinkageError e) {
                NeroEventsTelemetry.captureHandledException(e, "engine", "payload_tick");
            }
        }
    }

    private void persist() {
        List<InstanceRecord> records = new ArrayList<>();
        // Only instances in a live phase are saved. Terminal ones still waiting in live are left
        // out.
        for (EventInstance instance : live) {
            if (instance.phase().live()) {
                records.add(instance.toRecord());
            }
        }
        state.setInstances(records);
    }

    /**
     * Enrolls a fresh or restored instance in participation tracking: the wall-clock stamp and,
     * on weighted contribution tables, the participation listener.
     */
    private void attach(EventInstance instance) {
        instance.wallCreatedAt(wallClock.getAsLong());
        if (instance.contributions() instanceof WeightedContributionTable table) {
            table.listener(participation.listenerFor(instance));
        }
    }

    /** Erasure seam: forgets {@code player} from every instance's vote and contribution ledgers. */
    void forget(UUID player) {
        // Clears both live and recent instances, so retained history holds no trace of the player.
        for (EventInstance instance : live) {
            instance.votes().forget(player);
            instance.contributions().forget(player);
        }
        for (EventInstance instance : recent) {
            instance.votes().forget(player);
            instance.contributions().forget(player);
        }
        // Session ledgers and pending reward state go too.
        participation.forget(player);
        rewards.forget(player);
        if (crates != null) {
            crates.forgetSession(player);
        }
        // The privacy action cooldowns key by uuid as well.
        EventsPrivacyActions.cooldown().forget(player);
    }

    /**
     * Engine state is unsynchronised, so entry points throw off the server thread rather than risk
     * races.
     */
    private void assertServerThread() {
        if (!onServerThread.getAsBoolean()) {
            throw new IllegalStateException("The NeroEvents engine must be used on the server thread");
        }
    }

    // ------------------------------------------------------------------------- restart

    /**
     * Restores persisted instances: pre-active ones are re-announced (a consent vote re-opens,
     * or the instance is skipped when too little time is left), an interrupted ACTIVE one resumes
     * through {@code onResume} or is cancelled, and one caught mid-outcome is cleaned up and
     * recorded as interrupted.
     */
    void restore() {
        long now = clock.now();
        Map<Identifier, EventDefinition> defs = definitionsSource.get();
        for (InstanceRecord record : state.instances()) {
            EventDefinition def = defs.get(record.definitionId());
            // Records whose definition or payload type is gone are dropped, and the final persist
            // removes them from storage.
            if (def == null || def.payloadType() == null || PayloadTypes.get(def.type()).isEmpty()) {
                NeroEventsCommon.LOGGER.info(
                        "[NeroEvents] Dropped a saved {} instance: definition no longer exists", record.payloadType());
                continue;
            }
            try {
                restoreOne(def, record, now);
            } catch (RuntimeException | LinkageError e) {
                NeroEventsTelemetry.captureHandledException(e, "engine", "payload_resume");
                NeroEventsCommon.LOGGER.warn("[NeroEvents] Could not restore a saved {} instance ({}).",
                        def.id(), e.getClass().getName());
            }
        }
        moveTerminal();
        // Persists even when nothing moved, so dropped or failed records leave the saved list.
        persist();
    }

    /** One restoration — split out so an exception skips the record instead of the boot. */
    private void restoreOne(EventDefinition def, InstanceRecord record, long now) {
        PayloadType<PayloadConfig, PayloadState> type = def.payload();
        EventInstance instance = new EventInstance(record.id(), def, record.dimension(),
                record.anchor().orElse(null),
                boundsFor(def, record.dimension(), record.anchor().orElse(null)),
                record.origin(), record.seed(), record.createdAt(), record.phase());
        attach(instance);
        instance.timers(record.startsAt(), record.endsAt());
        // Sets the saved phase and its phaseSince without a transition check. The branches below
        // may then force it again at now.
        instance.force(record.phase(), record.phaseSince());
        instance.savedState(record.payloadState());

        switch (record.phase()) {
            case SCHEDULED, ANNOUNCED, VOTING -> {
                // Pre-active: the payload state is created afresh.
                instance.payloadState(type.createState(instance, def.payloadConfig()));
                // Every pre-active record resumes as ANNOUNCED at now, so a restored SCHEDULED
                // instance never passes through the SCHEDULED branch of tickInstance. startsAt
                // keeps the saved value, so the remaining announce time carries over. A startsAt
                // already in the past starts on the next tick.
                instance.force(EventPhase.ANNOUNCED, now);
                live.add(instance);
                // Too little time left for a vote skips the instance; otherwise it is
                // re-announced and the vote re-opens.
                if (wouldVote(instance) && instance.startsAt() - now < settings.voteMinTicks) {
                    skip(instance, "restart", now);
                    break;
                }
                announcer.announced(instance.view(now));
                publish(instance, EventSignal.Kind.ANNOUNCED, now);
                if (wouldVote(instance)) {
                    openVote(instance, now);
                }
            }
            case ACTIVE -> {
                live.add(instance);
                try {
                    instance.payloadState(type.loadState(instance, def.payloadConfig(), record.payloadState()));
                } catch (RuntimeException | LinkageError e) {
                    NeroEventsTelemetry.captureHandledException(e, "engine", "payload_resume");
                    // A fresh state stands in for the unreadable one, so the cleanup run by cancel
                    // has a state to work on.
                    instance.payloadState(type.createState(instance, def.payloadConfig()));
                    cancel(instance, "resume_failed", now);
                    break;
                }
                ResumeResult resumed;
                try {
                    resumed = type.onResume(contexts.apply(instance),
                            def.payloadConfig(), instance.payloadState());
                } catch (RuntimeException | LinkageError e) {
                    NeroEventsTelemetry.captureHandledException(e, "engine", "payload_resume");
                    resumed = ResumeResult.refuse("resume_failed");
                }
                if (!resumed.resumed()) {
                    cancel(instance, resumed.cancelReason() == null ? "resume_failed" : resumed.cancelReason(), now);
                } else {
                    logPhase(instance, "(restart)", EventPhase.ACTIVE, null);
                }
            }
            // These instances are never added to live; they go straight to recent as DONE. Rewards
            // are never paid a second time after a restart.
            case REWARDED, RESOLVING, CLEANUP -> {
                // Interrupted mid-outcome: rewards are not replayed; cleanup runs and the
                // instance is recorded as INTERRUPTED.
                try {
                    instance.payloadState(type.loadState(instance, def.payloadConfig(), record.payloadState()));
                } catch (RuntimeException | LinkageError e) {
                    // A failed load still gets a fresh state, so onCleanup always receives a
                    // non-null payload state.
                    instance.payloadState(type.createState(instance, def.payloadConfig()));
                }
                runCleanup(instance);
                instance.outcome(EventOutcome.INTERRUPTED);
                instance.force(EventPhase.DONE, now);
                logPhase(instance, record.phase().name(), EventPhase.DONE, "interrupted");
                recordHistory(instance, now);
                recent.add(instance);
            }
            default -> { /* other phases are not restored */ }
        }
    }
}
