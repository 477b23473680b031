/*
 * Runs the server half of the event console and the always-on HUD. A throttled server tick builds
 * the list of showing events once, sends each player a HUD model, and sends a panel snapshot to
 * anyone with a valid console menu open. Every console request from a client goes through one
 * gate, which checks the menu session, the rate limit and the gallery-demo lock, and catches
 * failures before the handler runs. Each request is answered with a fresh snapshot that carries a
 * message key. screenSeverity keeps a per-tick memo in static fields that the console blocks
 * share.
 */
package za.co.weldedor.neroevents.console;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.client.ClientConsoleState;
import za.co.weldedor.neroevents.client.ClientHudState;
import za.co.weldedor.neroevents.command.GalleryDemo;
import za.co.weldedor.neroevents.creatures.WavePayloadBase;
import za.co.weldedor.neroevents.event.ConsentMode;
import za.co.weldedor.neroevents.event.EventBounds;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.event.VoteTally;
import za.co.weldedor.neroevents.event.world.SinglePlayer;
import za.co.weldedor.neroevents.history.EventHistoryState;
import za.co.weldedor.neroevents.history.HistoryEntry;
import za.co.weldedor.neroevents.network.EventNetwork;
import za.co.weldedor.neroevents.platform.Services;
import za.co.weldedor.neroevents.privacy.EventsPrivacyActions;
import za.co.weldedor.neroevents.privacy.PrivacyOptOuts;
import za.co.weldedor.neroevents.reward.CrateEntry;
import za.co.weldedor.neroevents.reward.RewardConfig;
import za.co.weldedor.neroevents.reward.RewardCrateState;
import za.co.weldedor.neroevents.reward.RewardCrates;
import za.co.weldedor.neroevents.reward.RewardLedgerEntry;
import za.co.weldedor.neroevents.reward.RewardLedgerState;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;
import za.co.weldedor.neroevents.war.FactionWarPayload;

/**
 * The server side of the console and the play HUD. It pushes the derived models to
 * players, answers console requests (re-checking everything - the client's copy of a
 * button's state is never trusted), and reports the most urgent severity on screen.
 */
public final class ConsoleServer {

    /** How often the panel/HUD models are pushed while an event is showing. */
    public static final int PUSH_TICKS = 20;
    /** How often an idle (nothing showing) state is resent. */
    public static final int IDLE_PUSH_TICKS = 100;

    /**
     * Message key sent when a request handler throws, and when a privacy answer is not one of the
     * recognised keys.
     */
    private static final String MESSAGE_FAILED = "console.neroevents.deny.no_answer";

    /** Memo for {@link #screenSeverity}: one scan per server tick. */
    private static int screenTick = Integer.MIN_VALUE;
    /**
     * Part of the screenSeverity memo key, together with screenTick, so a different server
     * instance with the same tick count does not reuse the cached value.
     */
    @Nullable
    private static MinecraftServer screenServer;
    /**
     * Cached result of the last screenSeverity scan, valid only while screenTick and screenServer
     * match.
     */
    private static byte screenSeverity = EventConsoleBlockEntity.NONE;
    /**
     * Set by the first failing tick push and never cleared here, so later failures are still
     * caught but are neither logged nor sent to telemetry.
     */
    private static boolean tickFailureReported;
    /** Whether the previous completed push found nothing showing. */
    private static boolean wasIdle = true;

    /**
     * Static-only holder, so it cannot be instantiated.
     */
    private ConsoleServer() {}

    /** Registers the play channels. */
    public static void register() {
        // The two clientbound channels carry models to the client, where the client-side state
        // holders consume them.
        EventNetwork.clientbound(ConsolePayloads.ConsoleSnapshot.TYPE,
                ConsolePayloads.ConsoleSnapshot.STREAM_CODEC, ClientConsoleState::onSnapshot);
        EventNetwork.clientbound(ConsolePayloads.HudState.TYPE,
                ConsolePayloads.HudState.STREAM_CODEC, ClientHudState::onState);
        // Each serverbound channel goes through guarded with an operation name. That name is used
        // in telemetry and logs, and the exact string "refresh" is what lets a refresh through
        // while the demo is locked.
        EventNetwork.serverbound(ConsolePayloads.ConsoleRefresh.TYPE,
                ConsolePayloads.ConsoleRefresh.STREAM_CODEC,
                (payload, player) -> guarded(player, "refresh",
                        menu -> sendSnapshot(player, menu, true, "", "")));
        EventNetwork.serverbound(ConsolePayloads.ConsoleVote.TYPE,
                ConsolePayloads.ConsoleVote.STREAM_CODEC,
                (payload, player) -> guarded(player, "vote", menu -> onVote(payload, player, menu)));
        EventNetwork.serverbound(ConsolePayloads.ConsoleClaim.TYPE,
                ConsolePayloads.ConsoleClaim.STREAM_CODEC,
                (payload, player) -> guarded(player, "claim", menu -> onClaim(player, menu)));
        EventNetwork.serverbound(ConsolePayloads.ConsolePrivacy.TYPE,
                ConsolePayloads.ConsolePrivacy.STREAM_CODEC,
                (payload, player) -> guarded(player, "privacy",
                        menu -> onPrivacy(payload, player, menu)));
        EventNetwork.serverbound(ConsolePayloads.ConsoleCancel.TYPE,
                ConsolePayloads.ConsoleCancel.STREAM_CODEC,
                (payload, player) -> guarded(player, "cancel",
                        menu -> onCancel(payload, player, menu)));
    }

    /**
     * Pushes the HUD state to every player and a fresh panel model to whoever has the
     * console open. The shown list is built once per push and shared across every
     * recipient.
     */
    public static void tick(MinecraftServer server) {
        // The tick count drives both throttles. For example, tick 40 pushes (40 % 20 == 0) and
        // tick 45 returns at once.
        int tick = server.getTickCount();
        if (tick % PUSH_TICKS != 0) {
            return;
        }
        // Defensive outbound boundary: a failing push is reported once, logged, and the
        // ticker stays alive.
        try {
            // With no engine there is nothing to show, so no HUD or snapshot goes out at all, not
            // even the idle one.
            EventEngine engine = EventEngine.current();
            if (engine == null) {
                return;
            }
            // Built once and shared by every recipient's HUD; hudFor sorts a copy so one player's
            // sort never reorders it for the next.
            List<EventInstance> shown = shownInstances(engine);
            boolean idle = shown.isEmpty();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // The gallery demo sits in front of the genuinely-empty idle push.
                Optional<ConsolePayloads.HudState> demo = idle ? GalleryDemo.hudFor(player) : Optional.empty();
                // Worked idle case: at tick 120 with wasIdle already true, nothing is sent (120 %
                // 100 != 0), while at tick 200 an empty HUD goes out. On the first idle push after
                // something was showing, wasIdle is still false, so the empty HUD is sent at once
                // and clears the client.
                if (demo.isPresent()) {
                    Services.NETWORK.sendToPlayer(player, demo.get());
                } else if (!idle || !wasIdle || tick % IDLE_PUSH_TICKS == 0) {
                    // An idle push only needs to happen occasionally to recover a lost packet.
                    Services.NETWORK.sendToPlayer(player, hudFor(engine, shown, player, server));
                }
                // The demo is told about every push, busy or idle, including those that sent
                // nothing.
                if (idle) {
                    GalleryDemo.noteIdle(player);
                } else {
                    GalleryDemo.noteBusy(player);
                }
                // A player whose open container is a valid console also gets a full snapshot every
                // push, with no message key.
                if (player.containerMenu instanceof EventConsoleMenu menu && menu.stillValid(player)) {
                    sendSnapshot(player, menu, true, "", "");
                }
            }
            // Only written after the loop finishes. If a send throws part way, the previous value
            // stays and the next push repeats the transition.
            wasIdle = idle;
        } catch (RuntimeException | LinkageError e) {
            // Error and LinkageError subclasses other than LinkageError still propagate;
            // RuntimeException and LinkageError are absorbed so the server tick keeps running.
            if (!tickFailureReported) {
                tickFailureReported = true;
                NeroEventsTelemetry.captureHandledException(e, "console", "tick");
                NeroEventsCommon.LOGGER.warn("[NeroEvents] The console/HUD refresh failed ({}).", e.getClass().getName());
            }
        }
    }

    /**
     * The severity of the most urgent event currently showing, or -1 when none is. The
     * scan is memoised per server tick.
     */
    static byte screenSeverity(MinecraftServer server) {
        // Several callers in the same tick share one scan of the live list.
        int tick = server.getTickCount();
        if (tick == screenTick && server == screenServer) {
            return screenSeverity;
        }
        // The memo is updated before the scan, so the key is stored even when the engine is
        // missing and the result is NONE.
        screenTick = tick;
        screenServer = server;
        byte result = EventConsoleBlockEntity.NONE;
        EventEngine engine = EventEngine.current();
        if (engine != null) {
            long now = engine.now();
            // Picks the single most urgent showing event by taking the minimum under
            // ConsoleRows.URGENCY, on views taken at one shared engine time.
            Optional<EventView> top = engine.live().stream()
                    .filter(i -> ConsoleRows.shown(i.phase()))
                    .map(i -> i.view(now))
                    .min(ConsoleRows.URGENCY);
            if (top.isPresent()) {
                // The ordinal of the severity level derived from the event's severity and phase,
                // cast to a byte; NONE stays when nothing is showing.
                result = (byte) ConsoleRows.severityFor(top.get().severity(), top.get().phase()).ordinal();
            }
        }
        screenSeverity = result;
        return result;
    }

    /** The live instances the screen can show. */
    private static List<EventInstance> shownInstances(EventEngine engine) {
        // Keeps engine.live() order; callers sort copies of this list when they need urgency
        // order.
        List<EventInstance> out = new ArrayList<>();
        for (EventInstance instance : engine.live()) {
            if (ConsoleRows.shown(instance.phase())) {
                out.add(instance);
            }
        }
        return out;
    }

    /** The HUD model for this player, built from the shared shown list and live clocks. */
    private static ConsolePayloads.HudState hudFor(EventEngine engine, List<EventInstance> shown,
            ServerPlayer player, MinecraftServer server) {
        // Returns the shared EMPTY state with no per-player work.
        if (shown.isEmpty()) {
            return ConsolePayloads.HudState.EMPTY;
        }
        long now = engine.now();
        BlockPos pos = player.blockPosition();
        Identifier dimension = player.level().dimension().identifier();
        List<EventInstance> sorted = new ArrayList<>(shown);
        // Sorts a private copy by urgency. Each comparison builds two fresh views at the same now,
        // so the order is consistent within one push.
        sorted.sort((a, b) -> ConsoleRows.URGENCY.compare(a.view(now), b.view(now)));
        List<ConsolePayloads.HudEntry> entries = new ArrayList<>();
        for (EventInstance instance : sorted) {
            // Only the MAX_HUD most urgent events reach the HUD, and the rest are dropped.
            if (entries.size() >= ConsolePayloads.MAX_HUD) {
                break;
            }
            EventView view = instance.view(now);
            EventBounds bounds = instance.definition().bounds();
            // A dimension-wide event reports radius 0, and other bound kinds pass their configured
            // radius with the player's position and dimension.
            int radius = bounds.kind() == EventBounds.Kind.DIMENSION ? 0 : bounds.radius();
            // Elapsed time in the current phase is clamped at 0, so a phaseSince later than now
            // shows 0 instead of a negative duration. The objective text is empty when
            // FactionWarPayload has none for this id.
            entries.add(ConsoleRows.hud(view, Math.max(0L, now - instance.phaseSince()),
                    remaining(instance),
                    FactionWarPayload.objectiveText(instance.id()).orElse(""),
                    pos, dimension, radius));
        }
        return new ConsolePayloads.HudState(entries);
    }

    /** The alive count of a wave event; -1 otherwise. */
    private static int remaining(EventInstance instance) {
        // Counts the wave payload's alive list, so a wave event with everything killed reports 0,
        // unlike the -1 for non-wave events.
        return instance.payloadState() instanceof WavePayloadBase.State waves
                ? waves.alive().size() : -1;
    }

    /**
     * Votes needed: the quorum from the configured player count and fraction, applied to the
     * current online count.
     */
    private static int needed(EventEngine engine, MinecraftServer server) {
        return ConsoleRows.quorum(engine.settings().voteQuorumPlayers,
                engine.settings().voteQuorumFraction, server.getPlayerCount());
    }

    /**
     * Sends the player a snapshot of what they can see, carrying an optional
     * translation key and argument. While the gallery demo is showing for this player,
     * the demo's snapshot goes instead when it has one.
     */
    public static void sendSnapshot(ServerPlayer player, EventConsoleMenu menu, boolean ok, String key, String arg) {
        // A player without a server gets no reply.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // While the demo is on screen its snapshot replaces the real one. If the demo has none,
        // the real, and at that moment empty, snapshot goes out instead.
        if (demoShowing(player)) {
            Optional<ConsolePayloads.ConsoleSnapshot> demo = GalleryDemo.snapshotFor(player, ok, key, arg);
            if (demo.isPresent()) {
                Services.NETWORK.sendToPlayer(player, demo.get());
                return;
            }
        }
        // Normal path: a full model built fresh for this viewer.
        Services.NETWORK.sendToPlayer(player, snapshot(server, player, menu, ok, key, arg));
    }

    /**
     * Builds the console model for this viewer from the engine's live lists, the event
     * history and the viewer's own crate and ledger.
     */
    private static ConsolePayloads.ConsoleSnapshot snapshot(MinecraftServer server, ServerPlayer player,
            EventConsoleMenu menu, boolean ok, String key, String arg) {
        // Uses EventEngine.get here, unlike the tick, which uses EventEngine.current and bails out
        // on null.
        EventEngine engine = EventEngine.get(server);
        UUID viewer = player.getUUID();
        long now = engine.now();
        // Consent and the vote quorum are read once, so every row in this snapshot uses the same
        // values.
        ConsentMode consent = engine.effectiveConsent();
        int needed = needed(engine, server);

        Map<Identifier, EventDefinition> defs = engine.definitions();
        List<EventInstance> live = new ArrayList<>();
        List<EventInstance> soon = new ArrayList<>();
        // ACTIVE events fill the live list, and ANNOUNCED or VOTING events fill the upcoming list.
        // Every other shown phase appears in neither list.
        for (EventInstance instance : engine.live()) {
            if (instance.phase() == EventPhase.ACTIVE) {
                live.add(instance);
            } else if (instance.phase() == EventPhase.ANNOUNCED
                    || instance.phase() == EventPhase.VOTING) {
                soon.add(instance);
            }
        }
        List<ConsolePayloads.EventRow> liveRows = rows(live, now, needed, viewer, consent);
        List<ConsolePayloads.EventRow> soonRows = rows(soon, now, needed, viewer, consent);

        // Ages use wall-clock milliseconds, since history and ledger timestamps are compared with
        // System.currentTimeMillis. For example, an entry that ended 90,500 ms ago shows 90
        // seconds, and a future timestamp clamps to 0.
        List<ConsolePayloads.HistoryRow> past = new ArrayList<>();
        long nowMs = System.currentTimeMillis();
        // A definition no longer loaded gives an empty title. An absent outcome is sent as byte
        // -1, and the terminal phase is sent as its ordinal.
        for (HistoryEntry entry : EventHistoryState.get(server).latest(ConsolePayloads.MAX_HISTORY)) {
            EventDefinition def = defs.get(entry.definitionId());
            past.add(new ConsolePayloads.HistoryRow(
                    entry.type().getPath(),
                    def == null ? "" : def.display().title(),
                    entry.dimension(),
                    (byte) entry.terminal().ordinal(),
                    (byte) (int) entry.outcome().map(Enum::ordinal).orElse(-1),
                    Math.max(0L, (nowMs - entry.endedAt()) / 1000L),
                    entry.participantCount()));
        }

        // The totals cover the persisted crate plus this engine session's entries, when the engine
        // has crates. Negative xp is clamped to 0 per entry, and item counts are summed as they
        // are.
        int items = 0;
        long xp = 0L;
        // Copied into a new list so the session entries can be appended without touching the list
        // the crate state returned.
        List<CrateEntry> crate = new ArrayList<>(RewardCrateState.get(server).entriesFor(viewer));
        engine.crates().ifPresent(c -> crate.addAll(c.sessionEntries(viewer)));
        for (CrateEntry entry : crate) {
            items += entry.itemCount();
            xp += Math.max(0L, entry.xp());
        }
        RewardConfig cfg = RewardConfig.fromConfig();
        boolean optedOut = PrivacyOptOuts.get(server).isOptedOut(viewer);
        List<ConsolePayloads.LedgerRow> ledger = new ArrayList<>();
        // A disabled ledger or an opted-out viewer gets an empty ledger list, although the enabled
        // and opted-out flags are still sent.
        if (cfg.rewardLedgerEnabled && !optedOut) {
            List<RewardLedgerEntry> rows = RewardLedgerState.get(server).rowsFor(viewer);
            // Walks the viewer's rows from the last index backwards until MAX_LEDGER rows are
            // taken. For example, with 30 rows and a cap of 10, indices 29 down to 20 are sent.
            for (int i = rows.size() - 1; i >= 0 && ledger.size() < ConsolePayloads.MAX_LEDGER; i--) {
                RewardLedgerEntry row = rows.get(i);
                EventDefinition def = defs.get(row.definitionId());
                ledger.add(new ConsolePayloads.LedgerRow(
                        def == null ? "" : def.display().title(),
                        row.summary().itemCount(), row.summary().currencyPaid(),
                        row.summary().xpGranted(), Math.max(0L, (nowMs - row.at()) / 1000L)));
            }
        }

        // The free-slot test passes true when getFreeSlot finds an empty inventory slot (index >=
        // 0). claimedHere reports whether this menu session already claimed.
        boolean single = SinglePlayer.is(server);
        return new ConsolePayloads.ConsoleSnapshot(liveRows, soonRows, past,
                isOperator(player), (byte) consent.ordinal(), single,
                items, xp, player.getInventory().getFreeSlot() >= 0, menu.claimedHere(),
                cfg.rewardLedgerEnabled, optedOut, cfg.ledgerDays(), cfg.crateDays(),
                ledger, ok, key, arg);
    }

    /**
     * Builds event rows for one list, sorted by urgency and capped at MAX_ROWS.
     */
    private static List<ConsolePayloads.EventRow> rows(List<EventInstance> instances, long now,
            int needed, UUID viewer, ConsentMode consent) {
        List<EventInstance> sorted = new ArrayList<>(instances);
        sorted.sort((a, b) -> ConsoleRows.URGENCY.compare(a.view(now), b.view(now)));
        List<ConsolePayloads.EventRow> out = new ArrayList<>();
        for (EventInstance instance : sorted) {
            if (out.size() >= ConsolePayloads.MAX_ROWS) {
                break;
            }
            VoteTally votes = instance.votes();
            // The viewer's own ballot is sent as 1 for yes, 0 for no, or NO_VOTE when they have
            // not voted.
            byte mine = votes.choiceOf(viewer)
                    .map(yes -> (byte) (yes ? 1 : 0))
                    .orElse(ConsolePayloads.NO_VOTE);
            // Runs the same vote check as a real request, with exists true and cancelled false
            // because these instances are live. This lets the panel show why voting is blocked
            // before anyone clicks.
            Optional<ConsoleIntents.Deny> block = ConsoleIntents.checkVote(
                    true, instance.phase(), votes.open(), false, consent);
            out.add(ConsoleRows.row(instance.view(now), needed, mine, block));
        }
        return out;
    }

    // --- requests -----------------------------------------------------------------

    /** The operation behind a request, run against the player's open console menu. */
    private interface MenuAction {
        /**
         * The request body, run only after guarded has accepted the session, the rate limit and
         * the demo lock.
         */
        void run(EventConsoleMenu menu);
    }

    /**
     * Validates the menu session and runs the action against the player's own server
     * menu. Requests arriving too fast are dropped; when the menu allows it, the player
     * is told once with the TOO_FAST message.
     */
    private static void guarded(ServerPlayer player, String operation, MenuAction action) {
        // Requests are dropped silently unless the sender has a console menu open that is still
        // valid. The client cannot act on a menu it does not hold.
        if (!(player.containerMenu instanceof EventConsoleMenu menu) || !menu.stillValid(player)) {
            return;
        }
        // Rate limiting is counted in level game time, so it follows the world clock, not the wall
        // clock.
        long now = player.level().getGameTime();
        // A request over the rate is dropped. tryDeny limits how often the TOO_FAST reply itself
        // is sent, so a flood of requests does not become a flood of answers.
        if (!menu.tryRequest(now)) {
            if (menu.tryDeny(now)) {
                sendSnapshot(player, menu, false, ConsoleIntents.Deny.TOO_FAST.key(), "");
            }
            return;
        }
        // While the demo is on display, only refreshes are answered.
        if (!"refresh".equals(operation) && demoShowing(player)) {
            sendSnapshot(player, menu, false, "console.neroevents.gallery.demo_locked", "");
            return;
        }
        // Defensive inbound boundary: a failure is reported, logged, and answered with
        // the failure message instead of propagating.
        try {
            // Checks run in this order: session, then rate limit, then demo lock, and only then
            // the handler.
            action.run(menu);
        } catch (RuntimeException | LinkageError e) {
            NeroEventsTelemetry.captureHandledException(e, "console", operation);
            NeroEventsCommon.LOGGER.warn("[NeroEvents] A console {} request failed ({}).",
                    operation, e.getClass().getName());
            sendSnapshot(player, menu, false, MESSAGE_FAILED, "");
        }
    }

    /**
     * Whether the demo is currently on this player's panel: the demo is active for the
     * player and nothing real is showing.
     */
    private static boolean demoShowing(ServerPlayer player) {
        // The demo counts as showing only when it is active for the player and the engine
        // currently has no shown instances. A real event therefore takes the panel back from the
        // demo.
        MinecraftServer server = player.level().getServer();
        return server != null && GalleryDemo.active(player)
                && shownInstances(EventEngine.get(server)).isEmpty();
    }

    @Nullable
    private static EventInstance find(List<EventInstance> instances, int key) {
        for (EventInstance instance : instances) {
            if (ConsoleRows.keyOf(instance.id()) == key) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Re-checks everything on the server from the current engine state, and acts on nothing but
     * the row key and the yes or no choice from the client.
     */
    private static void onVote(ConsolePayloads.ConsoleVote payload, ServerPlayer player, EventConsoleMenu menu) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        EventEngine engine = EventEngine.get(server);
        EventInstance target = find(engine.live(), payload.key());
        // The recent list is searched only when the key is not live, to tell a cancelled event
        // apart from one that simply closed, so the denial names the right reason.
        EventInstance recent = target == null ? find(engine.recent(), payload.key()) : null;
        boolean cancelled = recent != null && recent.phase() == EventPhase.CANCELLED;
        // Phase is null and votes are treated as closed when the event is not live, and checkVote
        // picks the denial from these facts and the current consent mode.
        Optional<ConsoleIntents.Deny> deny = ConsoleIntents.checkVote(
                target != null,
                target == null ? null : target.phase(),
                target != null && target.votes().open(),
                cancelled, engine.effectiveConsent());
        // A clean check with a live target casts the ballot. The vote is recorded through the
        // engine, not the tally, so the engine keeps its own bookkeeping.
        if (deny.isEmpty() && target != null) {
            VoteTally.CastResult result = engine.vote(target, player.getUUID(), payload.yes());
            switch (result) {
                // RECORDED and CHANGED are answered with a confirmation.
                case RECORDED -> sendSnapshot(player, menu, true, payload.yes()
                        ? "console.neroevents.vote.recorded_yes" : "console.neroevents.vote.recorded_no", "");
                case CHANGED -> sendSnapshot(player, menu, true, payload.yes()
                        ? "console.neroevents.vote.changed_yes" : "console.neroevents.vote.changed_no", "");
                case CLOSED -> sendSnapshot(player, menu, false,
                        ConsoleIntents.Deny.VOTE_CLOSED.key(), "");
                // Any other cast result sends no reply, so the panel waits for the next periodic
                // snapshot.
                default -> { }
            }
            return;
        }
        // A missing target with no specific denial falls back to VOTE_CLOSED.
        sendSnapshot(player, menu, false, deny.orElse(ConsoleIntents.Deny.VOTE_CLOSED).key(), "");
    }

    /**
     * Totals are recomputed on the server instead of using the panel's numbers.
     */
    private static void onClaim(ServerPlayer player, EventConsoleMenu menu) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        EventEngine engine = EventEngine.get(server);
        RewardCrates crates = engine.crates().orElse(null);
        UUID viewer = player.getUUID();
        // Waiting stacks come only from the session crates and are 0 when the engine has none. XP
        // adds the persisted and session entries, each clamped at 0.
        int stacks = crates == null ? 0 : crates.waitingStacks(viewer);
        long xp = 0L;
        for (CrateEntry entry : RewardCrateState.get(server).entriesFor(viewer)) {
            xp += Math.max(0L, entry.xp());
        }
        if (crates != null) {
            for (CrateEntry entry : crates.sessionEntries(viewer)) {
                xp += Math.max(0L, entry.xp());
            }
        }
        // checkClaim combines stacks, xp, free inventory space and the per-menu claimed flag into
        // one optional denial.
        Optional<ConsoleIntents.Deny> deny = ConsoleIntents.checkClaim(
                stacks, xp, player.getInventory().getFreeSlot() >= 0, menu.claimedHere());
        if (deny.isEmpty() && crates != null) {
            RewardCrates.ClaimResult result = crates.claim(player);
            // CLAIMED marks the menu, so a second claim from this same menu session fails the
            // claimedHere check. PARTIAL does not mark it, and the player may claim again after
            // making room.
            switch (result.status()) {
                case CLAIMED -> {
                    menu.markClaimed();
                    sendSnapshot(player, menu, true, "console.neroevents.claim.done",
                            Integer.toString(result.stacksGiven()));
                }
                case PARTIAL -> {
                    // A partial result that gave neither stacks nor xp is reported as needing
                    // room. Otherwise the message argument is the number of stacks still waiting.
                    if (result.stacksGiven() <= 0 && result.xpGiven() <= 0) {
                        sendSnapshot(player, menu, false, ConsoleIntents.Deny.MAKE_ROOM.key(), "");
                    } else {
                        sendSnapshot(player, menu, true, "console.neroevents.claim.partial",
                                Integer.toString(result.stacksRemaining()));
                    }
                }
                // Any other claim status is answered as nothing to claim.
                default -> sendSnapshot(player, menu, false,
                        ConsoleIntents.Deny.NOTHING_TO_CLAIM.key(), "");
            }
            return;
        }
        // With no crates on the engine, a request that passed the check still fails here as
        // nothing to claim.
        sendSnapshot(player, menu, false, deny.orElse(ConsoleIntents.Deny.NOTHING_TO_CLAIM).key(), "");
    }

    /**
     * A console-panel privacy request, served by {@code EventsPrivacyActions}. The
     * answer arrives as a component; its base translation key and first argument decide
     * the snapshot's message.
     */
    private static void onPrivacy(ConsolePayloads.ConsolePrivacy payload, ServerPlayer player,
            EventConsoleMenu menu) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // An unknown wire id maps to an empty result, and then no snapshot is sent back.
        Optional<ConsoleIntents.PrivacyAction> action = ConsoleIntents.PrivacyAction
                .fromWire(payload.action());
        if (action.isEmpty()) {
            return; // an unknown action id is ignored
        }
        UUID viewer = player.getUUID();
        // The switch covers every PrivacyAction constant, so each known action produces exactly
        // one answer component.
        Component answer = switch (action.get()) {
            case EXPORT -> EventsPrivacyActions.export(server, viewer);
            case OPT_OUT -> EventsPrivacyActions.optOut(server, viewer);
            case OPT_IN -> EventsPrivacyActions.optIn(server, viewer);
        };
        // A non-translatable answer gets the failure message.
        String key = answer.getContents() instanceof TranslatableContents t
                ? EventsPrivacyActions.baseKey(t.getKey()) : "";
        // Matching uses the base key from EventsPrivacyActions.baseKey, not the raw translation
        // key. Anything unrecognised, including the empty key of a non-translatable answer, falls
        // to the failure message.
        switch (key) {
            case "privacy.neroevents.export.done" ->
                    sendSnapshot(player, menu, true,
                            EventsPrivacyActions.solo(server, "console.neroevents.privacy.export_done"), "");
            case "privacy.neroevents.export.cooldown" ->
                    sendSnapshot(player, menu, false, "console.neroevents.privacy.export_wait", firstArg(answer));
            case "privacy.neroevents.export.failed" ->
                    sendSnapshot(player, menu, false, "console.neroevents.privacy.export_failed", "");
            case "privacy.neroevents.optout.done" ->
                    sendSnapshot(player, menu, true, "console.neroevents.privacy.optout_done", "");
            case "privacy.neroevents.optout.already" ->
                    sendSnapshot(player, menu, true, "console.neroevents.privacy.optout_already", "");
            case "privacy.neroevents.optin.done" ->
                    sendSnapshot(player, menu, true, "console.neroevents.privacy.optin_done", "");
            case "privacy.neroevents.optin.already" ->
                    sendSnapshot(player, menu, true, "console.neroevents.privacy.optin_already", "");
            default ->
                    sendSnapshot(player, menu, false, MESSAGE_FAILED, "");
        }
    }

    /** First translation argument, rendered only when it is a number or a string. */
    private static String firstArg(Component answer) {
        // Arrays shorter than one and non-translatable answers both give an empty string.
        if (answer.getContents() instanceof TranslatableContents t && t.getArgs().length > 0) {
            Object first = t.getArgs()[0];
            // Only numbers and strings are rendered. For example, args [42] give "42", and a
            // nested Component argument gives "".
            return first instanceof Number || first instanceof String ? String.valueOf(first) : "";
        }
        return "";
    }

    /**
     * Operator-only. The client may show the button, but the server decides.
     */
    private static void onCancel(ConsolePayloads.ConsoleCancel payload, ServerPlayer player, EventConsoleMenu menu) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // The operator check happens here, on the server.
        Optional<ConsoleIntents.Deny> deny = ConsoleIntents.checkOperator(isOperator(player));
        if (deny.isPresent()) {
            sendSnapshot(player, menu, false, deny.get().key(), "");
            return;
        }
        EventEngine engine = EventEngine.get(server);
        EventInstance target = find(engine.live(), payload.key());
        // Every failure reads as EVENT_OVER: key not live, phase no longer live, or the engine
        // refusing the cancel. The checks short-circuit, so engine.cancel runs only for a live
        // target, with reason "admin".
        if (target == null || !target.phase().live() || !engine.cancel(target.id(), "admin")) {
            sendSnapshot(player, menu, false, ConsoleIntents.Deny.EVENT_OVER.key(), "");
            return;
        }
        sendSnapshot(player, menu, true, "console.neroevents.cancel.done", "");
    }

    private static boolean isOperator(ServerPlayer player) {
        // Operator means passing the game-master permission level on a command source built from
        // the player.
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack());
    }
}
