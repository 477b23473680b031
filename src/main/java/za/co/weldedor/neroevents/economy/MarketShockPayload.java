package za.co.weldedor.neroevents.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.PayloadConfig;
import za.co.weldedor.neroevents.event.PayloadContext;
import za.co.weldedor.neroevents.event.PayloadState;
import za.co.weldedor.neroevents.event.PayloadType;
import za.co.weldedor.neroevents.event.PayloadTypes;
import za.co.weldedor.neroevents.event.ResumeResult;
import za.co.weldedor.neroevents.event.SchedulerSnapshot;
import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.event.StartResult;
import za.co.weldedor.neroevents.event.TickResult;
import za.co.weldedor.neroevents.protect.Footprint;

/**
 * Forecasts a NeroEconomy market shock over the {@code neroevents:market_shock_request} channel:
 * picks a usable shock, asks the economy to apply it, waits for the economy's confirmation signal,
 * and pauses the source for the session after {@link #PAUSE_AFTER} unconfirmed requests in a row.
 */
public final class MarketShockPayload implements PayloadType<MarketShockPayload.Config, MarketShockPayload.State> {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "market_shock");
    /** How long, in ticks, a request may go unconfirmed. */
    public static final int CONFIRM_TICKS = 20;
    /** Grace after the wall-clock end before a confirmed shock is closed. */
    public static final long END_GRACE_MS = 60000L;
    /** Unconfirmed requests in a row before the session pause. */
    public static final int PAUSE_AFTER = 2;
    static final String TELEMETRY_SOURCE = "payload:market_shock";

    /**
     * Decoding keeps multiplier in [0.25, 4.0] and minutes in [1, 1440]. The narrative is later
     * used as a translation key, not as literal text.
     */
    public record Shock(String key, double multiplier, int minutes, String narrative) {
        static final Codec<Shock> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.fieldOf("key").forGetter(Shock::key),
                Codec.doubleRange(0.25, 4.0).fieldOf("multiplier")
                    .forGetter(Shock::multiplier),
                Codec.intRange(1, 24 * 60).fieldOf("minutes").forGetter(Shock::minutes),
                Codec.STRING.fieldOf("narrative").forGetter(Shock::narrative))
            .apply(inst, Shock::new));

        /** Whether {@code key} is a scope {@link MarketShockRequests} accepts. */
        public boolean usable() {
            return MarketShockRequests.validScope(key);
        }
    }

    public record Config(java.util.List<Shock> shocks) implements PayloadConfig {
        static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
                Shock.CODEC.listOf().flatXmap(Config::checkSize, Config::checkSize)
                    .fieldOf("shocks").forGetter(Config::shocks))
            .apply(inst, Config::new));

        public Config {
            // The copy makes the list immutable, so shocks cannot change after decoding.
            shocks = java.util.List.copyOf(shocks);
        }

        // The list must hold 1 to 16 entries, checked when the definition loads.
        private static com.mojang.serialization.DataResult<java.util.List<Shock>> checkSize(java.util.List<Shock> list) {
            return (list.isEmpty() || list.size() > 16)
                ? com.mojang.serialization.DataResult.error(() -> "shocks must hold 1 to 16 entries")
                : com.mojang.serialization.DataResult.success(list);
        }
    }

    /** Per-instance state; key, multiplier, minutes, confirmation and the wall-clock end are persisted. */
    public static final class State implements PayloadState {
        @Nullable String key;
        double multiplier;
        int minutes;
        @Nullable String narrative;
        /**
         * onSignal sets these and tick reads them. volatile makes each write visible to the next
         * read.
         */
        volatile boolean confirmed;
        volatile boolean ended;
        /**
         * After this is set, later confirmations of the same instance no longer touch
         * unconfirmedStreak. onResume also sets it so a re-request never clears the streak.
         */
        boolean streakCleared;
        long requestedAt;
        long endEpochMs;

        /** {@code true} when the pending request was a resume re-request, not a fresh start. */
        boolean reRequest;
        /** Set by onResume when the saved wall-clock end had already passed. */
        boolean expiredOnResume;
        /** Why this instance failed ({@code unconfirmed}). */
        @Nullable String reason;

        public @Nullable String key() {
            return key;
        }

        /** {@code true} once the economy confirmed the request. */
        public boolean confirmed() {
            return confirmed;
        }

        public boolean ended() {
            return ended;
        }

        public long endEpochMs() {
            return endEpochMs;
        }

        public @Nullable String reason() {
            return reason;
        }
    }

    /** The market operations this payload uses. */
    public interface Market {
        boolean shockActive(String key);

        void apply(String key, double multiplier, long minutes);

        void end(String key);
    }

    static final Market CORE_MARKET = new Market() {
        @Override
        public boolean shockActive(String key) {
            // No economy -> no active shock to report.
            return EventsEconomy.isActive() && NeroEconomyBridge.shockActive(key);
        }

        @Override
        public void apply(String key, double multiplier, long minutes) {
            MarketShockRequests.apply(key, multiplier, minutes);
        }

        @Override
        public void end(String key) {
            MarketShockRequests.end(key);
        }
    };

    /**
     * These are volatile so that a swap through the test seam is seen by every later call.
     */
    private static volatile Market market = CORE_MARKET;

    private static volatile LongSupplier wallClock = System::currentTimeMillis;

    private static volatile BooleanSupplier economyActive = EventsEconomy::isActive;

    /** Live instances of this source, by instance id, so two forecasts on the same key are tracked separately. */
    static final Map<java.util.UUID, State> LIVE = new ConcurrentHashMap<>();

    private static volatile boolean paused;

    private static volatile int unconfirmedStreak;

    /** The server the streak and pause belong to; a different server resets them. */
    private static volatile java.lang.ref.WeakReference<Object> sessionOwner =
        new java.lang.ref.WeakReference<>(null);

    /**
     * Read and written only inside synchronized methods, so addHook runs at most once.
     */
    private static boolean hookRegistered;

    // --- lifecycle ---

    public static synchronized void register() {
        // Registering again does nothing, so register() can be called more than once.
        if (PayloadTypes.get(ID).isEmpty()) {
            PayloadTypes.register(new MarketShockPayload());
        }
        registerHook();
    }

    static synchronized void registerHook() {
        if (!hookRegistered) {
            hookRegistered = true;
            EconomySignals.addHook(MarketShockPayload::onSignal);
        }
    }

    /** {@code true} once this session paused the source after repeated unconfirmed requests. */
    public static boolean isPaused() {
        return paused;
    }

    /** Clears the pause and the unconfirmed streak. */
    public static synchronized void resetSession() {
        paused = false;
        unconfirmedStreak = 0;
    }

    /**
     * Re-attribute the session to {@code owner} (the running server), resetting it only when a
     * non-null owner differs from the current one.
     */
    static synchronized void resetForOwner(@Nullable Object owner) {
        // A null owner keeps the current session. The weak reference does not hold a stopped
        // server. Once it is collected, get() returns null, so the next non-null owner always
        // resets the session.
        if (owner != null && sessionOwner.get() != owner) {
            sessionOwner = new java.lang.ref.WeakReference<>(owner);
            resetSession();
        }
    }

    /** EconomySignals listener: marks matching live instances confirmed on a rising signal, ended otherwise. */
    static void onSignal(EconomySignals.EconomySignal signal) {
        // Null signals, other kinds and null scopes are ignored. An empty LIVE map ends the call
        // before any work.
        if (signal == null || signal.kind() != EconomySignals.Kind.MARKET_SHOCK || signal.scope() == null
            || LIVE.isEmpty()) {
            return;
        }
        // Stored keys are normalised at start and load, so the scope is normalised the same way
        // before comparing.
        final String scope = normalise(signal.scope());
        for (State s : LIVE.values()) {
            // Every live instance on this scope is marked, not only the first one.
            if (scope.equals(s.key)) {
                if (signal.rising()) {
                    s.confirmed = true;
                } else {
                    s.ended = true;
                }
            }
        }
    }

    static String normalise(String key) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale.
        return key.trim().toLowerCase(java.util.Locale.ROOT);
    }

    // --- test seam ---

    /** Swap in a fake {@link Market}, a clock and the economy gate. {@code null} restores the core defaults. */
    static void useForTests(@Nullable Market fake, @Nullable LongSupplier clock, boolean economy) {
        market = fake == null ? CORE_MARKET : fake;
        wallClock = clock == null ? System::currentTimeMillis : clock;
        // The gate becomes a fixed value. Only resetForTests restores the live EventsEconomy
        // check.
        economyActive = () -> economy;
    }

    static synchronized void resetForTests() {
        market = CORE_MARKET;
        wallClock = System::currentTimeMillis;
        economyActive = EventsEconomy::isActive;
        LIVE.clear();
        resetSession();
        sessionOwner = new java.lang.ref.WeakReference<>(null);
    }

    // --- PayloadType ---

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public MapCodec<Config> configCodec() {
        return Config.CODEC;
    }

    @Override
    public java.util.List<String> validate(Config config) {
        java.util.List<String> errors = new java.util.ArrayList<>();
        for (Shock s : config.shocks()) {
            if (!s.usable()) {
                errors.add("shock key '" + s.key() + "' is not an item id or #tag; entry ignored");
            }
        }
        // Unusable entries produce warnings only. An instance skips at start only when no entry is
        // usable.
        if (config.shocks().stream().noneMatch(Shock::usable)) {
            errors.add("no usable shock entry; every instance will be skipped");
        }
        return errors;
    }

    @Override
    public Optional<String> preflight(SchedulerSnapshot snapshot, EventDefinition definition) {
        // Without NeroEconomy there is nothing to shock.
        if (!snapshot.loadedMods().contains("neroeconomy")) {
            return Optional.of("no_economy");
        }
        if (paused) {
            return Optional.of("shock_paused");
        }
        return Optional.empty();
    }

    @Override
    public Footprint footprint(EventDefinition definition, Config config, Identifier dimension, BlockPos anchor) {
        // Market-wide: an economy has no location.
        return Footprint.dimension(dimension);
    }

    @Override
    public State createState(EventInstance instance, Config config) {
        return new State();
    }

    @Override
    public StartResult onStart(PayloadContext ctx, Config config, State state) {
        if (ctx instanceof ServerPayloadContext server) {
            // The owner check runs before the pause check, so a new server starts unpaused.
            resetForOwner(server.server());
        }
        if (!economyActive.getAsBoolean()) {
            return StartResult.skip("no_economy");
        }
        if (paused) {
            return StartResult.skip("shock_paused");
        }
        java.util.List<Shock> usable = new java.util.ArrayList<>();
        for (Shock c : config.shocks()) {
            if (c.usable()) {
                usable.add(c);
            }
        }
        if (usable.isEmpty()) {
            return StartResult.skip("payload");
        }
        // Shuffle, then take the first shock whose scope is not already active.
        for (int i = usable.size() - 1; i > 0; i--) {
            int j = ctx.random().nextInt(i + 1);
            Shock t = usable.get(i);
            usable.set(i, usable.get(j));
            usable.set(j, t);
        }
        Shock shock = null;
        for (Shock c : usable) {
            // A failed read is reported and counts as not active.
            boolean active = false;
            try {
                active = market.shockActive(c.key());
            } catch (RuntimeException | LinkageError e) {
                za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry.captureHandledException(e, TELEMETRY_SOURCE, "start");
            }
            if (!active) {
                shock = c;
                break;
            }
        }
        if (shock == null) {
            return StartResult.skip("shock_active");
        }
        state.key = normalise(shock.key());
        state.multiplier = shock.multiplier();
        state.minutes = shock.minutes();
        state.narrative = shock.narrative();
        // requestedAt is in ctx ticks. The CONFIRM_TICKS window is measured from this value.
        state.requestedAt = ctx.now();
        // Fields are reset before the state goes into LIVE, so a signal cannot set them and then
        // be overwritten.
        state.confirmed = false;
        state.ended = false;
        state.reRequest = false;
        // The state is added to LIVE and the hook registered before request(). A confirmation
        // signalled during apply therefore finds this state.
        LIVE.put(ctx.instance().id(), state);
        registerHook();
        request(state, shock.minutes(), "start");
        // Long arithmetic, so there is no int overflow. For example, 30 minutes gives now +
        // 1,800,000 ms.
        state.endEpochMs = wallClock.getAsLong() + shock.minutes() * 60_000L;
        ctx.note("event.neroevents.market_shock.forecast", Component.translatable(shock.narrative()), shock.minutes());
        return StartResult.ok();
    }

    /** Asks the market to apply the state's shock; failures are reported to telemetry. */
    private static void request(State state, long minutes, String operation) {
        try {
            market.apply(state.key, state.multiplier, minutes);
        } catch (RuntimeException | LinkageError e) {
            za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry.captureHandledException(e, TELEMETRY_SOURCE, operation);
        }
    }

    @Override
    public TickResult tick(PayloadContext ctx, Config config, State state) {
        if (state.expiredOnResume) {
            // Already past its end when resumed: no strike, no wait.
            return TickResult.resolved(EventOutcome.ENDED);
        }
        if (!state.confirmed) {
            // Strictly greater. For a request at tick 100, the first failing tick is 121.
            if (ctx.now() - state.requestedAt > CONFIRM_TICKS) {
                if (state.reRequest) {
                    // An unconfirmed resume re-request ends early without counting a strike.
                    state.reason = "unconfirmed";
                    return TickResult.resolved(EventOutcome.ENDED_EARLY);
                }
                // Only a fresh start that stays unconfirmed counts toward the pause.
                missed(ctx);
                state.reason = "unconfirmed";
                return TickResult.resolved(EventOutcome.FAILURE);
            }
            return TickResult.proceed();
        }
        if (!state.streakCleared) {
            // The first confirmation clears the streak once per instance.
            state.streakCleared = true;
            unconfirmedStreak = 0;
        }
        if (state.ended) {
            // The economy signalled the shock's end.
            return TickResult.resolved(EventOutcome.ENDED);
        }
        // For example, an end at 1,000,000 ms closes at 1,060,000 ms.
        if (wallClock.getAsLong() >= state.endEpochMs + END_GRACE_MS) {
            // Past the wall-clock end plus the grace: close the instance.
            return TickResult.resolved(EventOutcome.ENDED);
        }
        return TickResult.proceed();
    }

    /** One missed confirmation: pause the source at {@link #PAUSE_AFTER} in a row. */
    private static synchronized void missed(PayloadContext ctx) {
        unconfirmedStreak++;
        // The !paused check logs the pause only once per session.
        if (unconfirmedStreak >= PAUSE_AFTER && !paused) {
            paused = true;
            NeroEventsCommon.LOGGER.info(
                    "[NeroEvents] Market shocks paused for this session: NeroEconomy did not confirm {} requests in a row"
                        + " (is neroevents in its shockSources?). Last definition {}.",
                    PAUSE_AFTER, ctx.instance().definition().id());
        }
    }

    @Override
    public EventOutcome onTimeout(PayloadContext ctx, Config config, State state) {
        return EventOutcome.ENDED;
    }

    @Override
    public void onCleanup(PayloadContext ctx, Config config, State state) {
        // The instance leaves LIVE first, so later signals no longer modify this state.
        LIVE.remove(ctx.instance().id());
        // A confirmed shock that has not ended yet is ended explicitly.
        final @Nullable String endKey = state.key;
        // Only a confirmed shock that is still running is ended. ended is set before the call, so
        // a second cleanup sends nothing.
        if (state.confirmed && !state.ended && endKey != null) {
            state.ended = true;
            try {
                market.end(endKey);
            } catch (RuntimeException | LinkageError e) {
                za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry.captureHandledException(e, TELEMETRY_SOURCE, "cleanup");
            }
        }
    }

    @Override
    public CompoundTag saveState(State state) {
        CompoundTag tag = new CompoundTag();
        if (state.key != null) {
            tag.putString("key", state.key);
        }
        tag.putDouble("multiplier", state.multiplier);
        tag.putInt("minutes", state.minutes);
        tag.putBoolean("confirmed", state.confirmed);
        tag.putLong("endEpochMs", state.endEpochMs);
        return tag;
    }

    @Override
    public State loadState(EventInstance instance, Config config, CompoundTag tag) {
        State state = new State();
        // A missing key reads as "" and is refused with the invalid ones.
        final String savedKey = tag.getStringOr("key", "");
        if (savedKey.isEmpty() || !MarketShockRequests.validScope(savedKey)) {
            // A saved state without a valid key cannot be resumed.
            throw new IllegalStateException("market_shock state has no valid key");
        }
        state.key = normalise(savedKey);
        // Defaults are multiplier 1.0 and minutes of at least 1. An endEpochMs of 0 makes the
        // instance expired on resume.
        state.multiplier = tag.getDoubleOr("multiplier", 1.0);
        state.minutes = Math.max(1, tag.getIntOr("minutes", 1));
        state.confirmed = tag.getBooleanOr("confirmed", false);
        state.endEpochMs = tag.getLongOr("endEpochMs", 0L);
        return state;
    }

    @Override
    public ResumeResult onResume(PayloadContext ctx, Config config, State state) {
        if (ctx instanceof ServerPayloadContext server) {
            resetForOwner(server.server());
        }
        long nowEpochMs = wallClock.getAsLong();
        // The instance is tracked even when already expired, so cleanup removes it as usual.
        LIVE.put(ctx.instance().id(), state);
        registerHook();
        if (nowEpochMs >= state.endEpochMs) {
            // Already past its end: the next tick ends it.
            state.expiredOnResume = true;
            // With confirmed false, cleanup sends no end for an expired shock.
            state.confirmed = false;
            return ResumeResult.ok();
        }
        // Remaining minutes, rounded up, at least one.
        long remainingMinutes = Math.max(1L, (state.endEpochMs - nowEpochMs + 59_999L) / 60_000L);
        state.confirmed = false;
        state.ended = false;
        state.reRequest = true;
        // A re-request never clears the streak.
        state.streakCleared = true;
        state.requestedAt = ctx.now();
        // The re-request asks for the remaining minutes, not the original duration.
        request(state, remainingMinutes, "resume");
        return ResumeResult.ok();
    }

}
