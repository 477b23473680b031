package za.co.weldedor.neroevents.storm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.PayloadConfig;
import za.co.weldedor.neroevents.event.PayloadContext;
import za.co.weldedor.neroevents.event.PayloadState;
import za.co.weldedor.neroevents.event.PayloadType;
import za.co.weldedor.neroevents.event.ResumeResult;
import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.event.StartResult;
import za.co.weldedor.neroevents.event.TickResult;
import za.co.weldedor.neroevents.progression.Milestones;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Shared engine for the two storm payloads, {@code solar_storm} and {@code planetary_storm}.
 * A storm is three things that must stay in lockstep:
 *
 * <ul>
 *   <li><b>Visuals</b> - a {@link StormSyncPayload} to the dimension's players (on first sighting
 *       and as a periodic refresh heartbeat) plus a {@link StormExposurePayload} only when a
 *       player's exposure flips;</li>
 *   <li><b>Gameplay</b> - storage drain, exposure tracking and the variant's status effects, the
 *       sweep and the drain pass each on their own seed-staggered lane;</li>
 *   <li><b>Mirrors</b> - {@link ActiveStorms} readers and the presence {@link StormChannel}.</li>
 * </ul>
 *
 * <p>Variant resolution is the only difference between the payloads and is left to
 * {@link #resolveVariant}. A kind that can't be resolved is a skip, never a silent default.
 */
public abstract class StormPayloadBase implements PayloadType<StormPayloadBase.Config, StormPayloadBase.State> {

    public static final Identifier SPACE_DIMENSIONS = Identifier.fromNamespaceAndPath("weldedor", "space/dimensions");
    /**
     * Sweep lane period, equal to StormVariant.EFFECT_INTERVAL_TICKS, so each 60-tick effect dose
     * overlaps the next sweep by 20 ticks.
     */
    public static final int SWEEP_TICKS = 40;
    public static final int DRAIN_TICKS = 200;
    /**
     * Only checked on sweep ticks, so real heartbeat gaps round up to the lane. For example, begin
     * at tick 13 with phase 5 gives a refresh at 245, 232 ticks later.
     */
    public static final int REFRESH_TICKS = 200;
    /**
     * One progress step. A 6000-tick definition reports 30 steps.
     */
    public static final int PROGRESS_TICKS = 200;

    // ---------------------------------------------------------------------------------------
    // Config
    // ---------------------------------------------------------------------------------------

    /** The shared config surface of both storm payloads. */
    public record Config(int intensity, int rampTicks, String variant,
                         boolean effectsEnabled, boolean drainEnabled, boolean agricultureEnabled,
                         Optional<Integer> windYaw) implements PayloadConfig {
        /** The sentinel variant token: derive the variant from the dimension's planet. */
        public static final String AUTO = "auto";

        /** A variant name is one of the storm kinds or the {@code auto} sentinel - nothing else. */
        private static final Codec<String> VARIANT =
                Codec.STRING.comapFlatMap(Config::checkVariant, s -> s);

        /**
         * Missing keys fall back to the same values as defaults(). Out-of-range numbers fail
         * decoding rather than being clamped.
         */
        public static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
                Codec.intRange(1, 3).optionalFieldOf("intensity", 2).forGetter(Config::intensity),
                Codec.intRange(100, 2400).optionalFieldOf("ramp_ticks", 600).forGetter(Config::rampTicks),
                VARIANT.optionalFieldOf("variant", AUTO).forGetter(Config::variant),
                Codec.BOOL.optionalFieldOf("effects_enabled", true).forGetter(Config::effectsEnabled),
                Codec.BOOL.optionalFieldOf("drain_enabled", true).forGetter(Config::drainEnabled),
                Codec.BOOL.optionalFieldOf("agriculture_enabled", true).forGetter(Config::agricultureEnabled),
                Codec.intRange(0, 359).optionalFieldOf("wind_yaw").forGetter(Config::windYaw)
        ).apply(inst, Config::new));

        /**
         * Must match the codec's optionalFieldOf defaults.
         */
        public static Config defaults() {
            return new Config(2, 600, AUTO, true, true, true, Optional.empty());
        }

        private static DataResult<String> checkVariant(String raw) {
            // A null token becomes an empty string, which matches neither check and errors. The
            // trimmed, lower-cased token is what gets stored, so " Dust " decodes as "dust".
            String lower = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (AUTO.equals(lower) || StormVariant.byName(lower).isPresent()) {
                return DataResult.success(lower);
            }
            // The listed names are hand-written and need updating when a StormVariant is added.
            return DataResult.error(() -> "unknown storm variant " + raw
                    + " (auto, solar, dust, ion, cryo)");
        }
    }

    // ---------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------

    /** Mutable per-instance storm state. */
    public static final class State implements PayloadState {
        /** The resolved kind. {@code null} until a variant has been resolved. */
        @Nullable StormVariant variant;
        /** Clamped 1..3. */
        int intensity;
        /**
         * Game time at start. It is the base for progress steps and is saved, unlike lastProgress
         * and lastRefresh.
         */
        long startedAt;
        /** Wind yaw 0..359, derived from the seed unless the config pins it. */
        int windYaw;
        /** {@code floorMod(seed, 40)} - the sweep offset. */
        int phase40;
        /** {@code floorMod(seed, 200)} - the storage-drain offset. */
        int phase200;
        /** Last tick a progress beat was emitted. */
        long lastProgress;
        /** Last tick the full sync heartbeat went out. */
        long lastRefresh;
        /** Whether the storm was actually shown (registered and synced). */
        boolean begun;
        /** UUID -&gt; last exposure flag. The keys are the tracked set; membership and value both matter. */
        final Map<UUID, Boolean> exposure = new HashMap<>();

        @Nullable
        public StormVariant variant() {
            return variant;
        }

        public int intensity() {
            return intensity;
        }

        public int windYaw() {
            return windYaw;
        }

        /** Was {@code player} tracked by the last sweep (test/introspection seam). */
        boolean holdsExposure(UUID player) {
            return player != null && exposure.containsKey(player);
        }

        /** How many players the live storm is currently tracking. */
        public int trackedPlayers() {
            return exposure.size();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Variant resolution - the one per-payload seam
    // ---------------------------------------------------------------------------------------

    /** The outcome of resolving the storm kind: exactly one of {@code variant} / {@code skipReason}. */
    protected record Resolution(@Nullable StormVariant variant, @Nullable String skipReason) {
        /**
         * Use these factories so exactly one of the two fields is set.
         */
        static Resolution of(StormVariant variant) {
            return new Resolution(variant, null);
        }

        static Resolution skip(String reason) {
            return new Resolution(null, reason);
        }
    }

    /** Resolve the storm kind for this instance, or the reason it can't be resolved. */
    protected abstract Resolution resolveVariant(PayloadContext ctx, Config config);

    /** Dimensions already warned about having no storm variant (process-lifetime set). */
    private static final Set<Identifier> WARNED_NO_VARIANT = ConcurrentHashMap.newKeySet();

    /** Live instances for the current process: instance id -&gt; state (test/introspection seam). */
    static final Map<UUID, State> LIVE = new ConcurrentHashMap<>();

    protected final StormOps ops;

    protected StormPayloadBase(StormOps ops) {
        this.ops = ops;
    }

    // ---------------------------------------------------------------------------------------
    // PayloadType
    // ---------------------------------------------------------------------------------------

    @Override
    public MapCodec<Config> configCodec() {
        return Config.CODEC;
    }

    @Override
    public Footprint footprint(EventDefinition definition, Config config, Identifier dimension, BlockPos anchor) {
        return anchor == null ? Footprint.dimension(dimension) : Footprint.point(dimension, anchor);
    }

    @Override
    public State createState(EventInstance instance, Config config) {
        State state = new State();
        // Clamped again because Config is a public record and can be built without the codec's
        // range check.
        state.intensity = StormVariant.clampIntensity(config.intensity());
        // Every stagger derives from the launch seed, so different instances spread out.
        long seed = instance.seed();
        // floorMod keeps negative seeds in range. Seed -7 gives phase40 33 and phase200 193.
        state.phase40 = (int) Math.floorMod(seed, (long) SWEEP_TICKS);
        state.phase200 = (int) Math.floorMod(seed, (long) DRAIN_TICKS);
        // Uses the seed bits above 16 so yaw doesn't track the phases. seed >>> 16 == 370 gives
        // yaw 10. A pinned config yaw wins.
        state.windYaw = config.windYaw().orElse((int) Math.floorMod(seed >>> 16, 360L));
        return state;
    }

    @Override
    public StartResult onStart(PayloadContext ctx, Config config, State state) {
        Resolution resolution = resolveVariant(ctx, config);
        if (resolution.variant() == null) {
            // A resolution without a reason is reported as "no_storm_variant".
            String reason = resolution.skipReason() == null ? "no_storm_variant" : resolution.skipReason();
            // The set's add() is true only the first time, so each dimension is warned about once
            // per process. Other skip reasons stay silent.
            if ("no_storm_variant".equals(reason) && WARNED_NO_VARIANT.add(ctx.dimension())) {
                NeroEventsCommon.LOGGER.warn("[NeroEvents] {} has no storm variant for dimension {}"
                        + "; a planetary storm can only run on Greenxertz, Cindara or Glacira",
                        ctx.instance().definition().id(), ctx.dimension());
            }
            return StartResult.skip(reason);
        }
        // One active storm per dimension: another instance's storm blocks this one.
        var held = ActiveStorms.active(ctx.dimension());
        // An entry held by this same instance doesn't block it.
        if (held.isPresent() && !held.get().instanceId().equals(ctx.instance().id())) {
            return StartResult.skip("storm_active");
        }
        // begin reads state.variant, so it must be set first.
        state.variant = resolution.variant();
        state.startedAt = ctx.now();
        state.lastProgress = ctx.now();
        // On refusal begun stays false: tick does nothing and cleanup skips the teardown.
        if (!begin(ctx, config, state)) {
            // Another instance registered its storm between the check and the set.
            return StartResult.skip("storm_active");
        }
        NeroEventsCommon.LOGGER.info("[NeroEvents] {} storm started in {} ({} intensity {})",
                state.variant.serializedName(), ctx.dimension(), ctx.instance().shortId(),
                state.intensity);
        return StartResult.ok();
    }

    /**
     * Start showing the storm: register it, open the presence channel and push the opening sync
     * to everyone in the dimension. If the storm register refuses (another instance holds the
     * dimension), nothing is shown or tracked.
     *
     * @return whether the storm was actually shown
     */
    private boolean begin(PayloadContext ctx, Config config, State state) {
        StormVariant variant = state.variant;
        if (variant == null || !ActiveStorms.set(ctx.dimension(), new ActiveStorms.StormStatus(
                variant, state.intensity, ctx.instance().id(), config.agricultureEnabled()))) {
            return false;
        }
        // Exposure is cleared so the next sweep treats every present player as a first sighting.
        state.begun = true;
        state.exposure.clear();
        LIVE.put(ctx.instance().id(), state);
        StormChannel.start(ctx.dimension(), state.intensity);
        StormSyncPayload sync = sync(ctx, config, state);
        for (UUID player : ops.players(ctx)) {
            ops.send(ctx, player, sync);
        }
        // The heartbeat clock counts from this opening sync.
        state.lastRefresh = ctx.now();
        return true;
    }

    private static StormSyncPayload sync(PayloadContext ctx, Config config, State state) {
        return StormSyncPayload.active(ctx.dimension(), state.variant, state.intensity,
                config.rampTicks(), state.windYaw);
    }

    @Override
    public TickResult tick(PayloadContext ctx, Config config, State state) {
        StormVariant variant = state.variant;
        // Not shown means no sweep, drain or progress, but the instance keeps running.
        if (variant == null || !state.begun) {
            return TickResult.proceed();
        }
        long now = ctx.now();

        // The player sweep - refresh, exposure, effects - on its own staggered 40-tick lane.
        if (Math.floorMod(now, (long) SWEEP_TICKS) == state.phase40) {
            sweep(ctx, config, state, variant, now);
        }

        // Storage drain, on its own staggered 200-tick lane. A failure must never break the
        // tick: the pass is one try.
        if (variant.drains() && config.drainEnabled() && Math.floorMod(now, (long) DRAIN_TICKS) == state.phase200) {
            try {
                int drained = ops.drain(ctx, variant, state.intensity);
                if (drained > 0) {
                    NeroEventsCommon.LOGGER.debug("[NeroEvents] storm {} drained {} storage(s)",
                            ctx.instance().shortId(), drained);
                }
            } catch (RuntimeException | LinkageError e) {
                NeroEventsCommon.LOGGER.debug("[NeroEvents] storm drain pass failed", e);
                NeroEventsTelemetry.captureHandledException(e, "payload:storm", "drain");
            }
        }

        // Progress beat every PROGRESS_TICKS: elapsed steps out of the definition's duration.
        if (now - state.lastProgress >= PROGRESS_TICKS) {
            state.lastProgress = now;
            // Durations under 200 ticks still count as one step, which avoids a zero total.
            // Example: 6000-tick duration, 1000 ticks elapsed, reported as 5 of 30. done never
            // exceeds total.
            int total = Math.max(1, ctx.instance().definition().durationTicks() / PROGRESS_TICKS);
            int done = (int) Math.min(total, Math.max(0L, (now - state.startedAt) / PROGRESS_TICKS));
            ctx.progress(done, total);
        }
        return TickResult.proceed();
    }

    /**
     * One sweep over the dimension's players: refresh or first-sync the HUD, send exposure
     * transitions, and apply the variant's effects to exposed players when effects are enabled.
     */
    private void sweep(PayloadContext ctx, Config config, State state, StormVariant variant, long now) {
        EngineSettings settings = ops.settings();
        // Both the payload config and the engine setting must allow effects.
        boolean effects = config.effectsEnabled() && settings.stormEffectsEnabled;
        // Decided once per pass, so every player gets the heartbeat on the same sweep.
        boolean refresh = now - state.lastRefresh >= REFRESH_TICKS;
        if (refresh) {
            state.lastRefresh = now;
        }
        // Built lazily and shared, so a pass with nothing to send builds no payload.
        StormSyncPayload sync = null;
        List<UUID> players = ops.players(ctx);
        // Players who left since the last pass: the map is the tracked set and nothing else.
        Set<UUID> present = new HashSet<>(players);
        // A player who leaves and returns becomes a first sighting again and gets the opening
        // sync.
        state.exposure.keySet().retainAll(present);
        for (UUID player : players) {
            Boolean last = state.exposure.get(player);
            // Refresh beats retransmit even an up-to-date HUD; a first sighting always gets the
            // opening sync.
            if (last == null || refresh) {
                if (sync == null) {
                    sync = sync(ctx, config, state);
                }
                ops.send(ctx, player, sync);
            }
            boolean exposed = ops.exposed(ctx, player);
            // last is non-null by the time it is unboxed. The exposure packet goes out only on
            // first sighting or a flip.
            if (last == null || last != exposed) {
                ops.send(ctx, player, new StormExposurePayload(exposed));
            }
            // Recorded after the comparisons so the next pass compares against this value.
            state.exposure.put(player, exposed);
            // Reapplied every sweep. Each 60-tick dose outlasts the 40-tick gap.
            if (exposed && effects) {
                ops.applyEffects(ctx, player, variant, state.intensity);
            }
        }
    }

    @Override
    public EventOutcome onTimeout(PayloadContext ctx, Config config, State state) {
        // A timeout counts as ENDED, which ranItsCourse accepts, so survivors get credited.
        return EventOutcome.ENDED;
    }

    /** Did the storm run its course (ENDED, SUCCESS or EXPIRED) rather than stop some other way? */
    static boolean ranItsCourse(@Nullable EventOutcome outcome) {
        return outcome == EventOutcome.ENDED || outcome == EventOutcome.SUCCESS
                || outcome == EventOutcome.EXPIRED;
    }

    /** Credit every player in the dimension when the storm ends with the storm-survived milestone. */
    private static void creditSurvivors(PayloadContext ctx, List<UUID> present) {
        // The server is null when the context is not server-backed.
        Milestones milestones = Milestones.forServer(ctx instanceof ServerPayloadContext s ? s.server() : null);
        for (UUID player : present) {
            // Per-player try, so one failing record doesn't stop the rest.
            try {
                milestones.recordStormSurvived(player);
            } catch (RuntimeException | LinkageError failure) {
                NeroEventsTelemetry.captureHandledException(failure, "storm", "milestones");
            }
        }
    }

    @Override
    public void onCleanup(PayloadContext ctx, Config config, State state) {
        // Removed first so forget() no longer reaches this state.
        LIVE.remove(ctx.instance().id());
        if (!state.begun) {
            // Never shown: nothing to close.
            state.exposure.clear();
            return;
        }
        // Cleared before teardown so a repeated cleanup takes the early return.
        state.begun = false;
        ActiveStorms.clear(ctx.dimension(), ctx.instance().id());
        StormChannel.end(ctx.dimension());
        // The milestone credit only fires when the storm ran its course.
        if (ranItsCourse(ctx.instance().outcome())) {
            // Credits whoever is in the dimension at cleanup, not who stayed the whole storm.
            creditSurvivors(ctx, ops.players(ctx));
        }
        StormSyncPayload none = StormSyncPayload.none(ctx.dimension());
        // A player listed twice still gets one ending-sync.
        Set<UUID> told = new HashSet<>();
        for (UUID player : ops.players(ctx)) {
            if (told.add(player)) {
                ops.send(ctx, player, none);
            }
        }
        state.exposure.clear();
        NeroEventsCommon.LOGGER.info("[NeroEvents] storm ended in {} ({})",
                ctx.dimension(), ctx.instance().shortId());
    }

    @Override
    public CompoundTag saveState(State state) {
        // lastProgress, lastRefresh, begun and exposure aren't saved. Resume rebuilds them.
        CompoundTag tag = new CompoundTag();
        // No variant means no key. Load then reads an empty name and leaves the kind for onResume.
        if (state.variant != null) {
            tag.putString("variant", state.variant.serializedName()); // the variant token
        }
        tag.putInt("intensity", state.intensity);
        tag.putLong("startedAt", state.startedAt);
        tag.putInt("windYaw", state.windYaw);
        tag.putInt("phase40", state.phase40);
        tag.putInt("phase200", state.phase200);
        return tag;
    }

    @Override
    public State loadState(EventInstance instance, Config config, CompoundTag tag) {
        // Seed-derived values are the fallbacks for missing keys.
        State state = createState(instance, config);
        String name = tag.getStringOr("variant", "");
        if (!name.isEmpty()) {
            // A kind this build doesn't know is corrupt data, not a silent default.
            state.variant = StormVariant.byName(name).orElseThrow(
                    () -> new IllegalArgumentException("unknown saved storm variant " + name));
        }
        // Saved values are normalised. phase40 45 becomes 5, and windYaw -10 becomes 350.
        state.intensity = StormVariant.clampIntensity(tag.getIntOr("intensity", state.intensity));
        state.startedAt = tag.getLongOr("startedAt", 0L);
        state.windYaw = Math.floorMod(tag.getIntOr("windYaw", state.windYaw), 360);
        state.phase40 = Math.floorMod(tag.getIntOr("phase40", state.phase40), SWEEP_TICKS);
        state.phase200 = Math.floorMod(tag.getIntOr("phase200", state.phase200), DRAIN_TICKS);
        state.lastProgress = state.startedAt;
        return state;
    }

    /**
     * Reattach after a reload: the variant is resolved only if none was saved, and the
     * HUD/presence re-open for the players now in the dimension.
     */
    @Override
    public ResumeResult onResume(PayloadContext ctx, Config config, State state) {
        // Resolved only when nothing was saved, so a reload never changes the kind.
        if (state.variant == null) {
            // No saved variant: resolve now, or refuse.
            Resolution resolution = resolveVariant(ctx, config);
            if (resolution.variant() == null) {
                return ResumeResult.refuse(resolution.skipReason() == null
                        ? "no_storm_variant" : resolution.skipReason());
            }
            state.variant = resolution.variant();
        }
        // The first progress beat after resume waits a full 200 ticks.
        state.lastProgress = ctx.now();
        // Re-registers, clears exposure and resends the opening sync to players now present.
        if (!begin(ctx, config, state)) {
            // Another instance holds this dimension's storm.
            return ResumeResult.refuse("storm_active");
        }
        return ResumeResult.ok();
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle-of-the-player hook
    // ---------------------------------------------------------------------------------------

    /**
     * Forget a player's tracked exposure in every live storm, so the next sweep treats the player
     * as a first sighting. Only the tracked set is touched; nothing is sent.
     */
    public static void forget(UUID player) {
        if (player == null) {
            return;
        }
        // Walks a snapshot of the live states.
        for (State state : new ArrayList<>(LIVE.values())) {
            state.exposure.remove(player);
        }
    }

    /** Test seam: a fresh process. */
    static void resetForTests() {
        LIVE.clear();
        WARNED_NO_VARIANT.clear();
    }

    /** Test seam: live instances in this process. */
    static int liveCount() {
        return LIVE.size();
    }
}
