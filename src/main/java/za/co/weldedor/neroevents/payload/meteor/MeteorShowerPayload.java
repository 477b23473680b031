/*
 * Runs a meteor-shower event whose meteors land in a spread around an anchor and carve small ore
 * craters. onStart fixes a spawn tick for every meteor, one shared fall bearing and the usable ore
 * list. tick then spawns due meteors through a per-dimension MeteorWorld adapter and counts
 * vanished ones as skipped. Each meteor entity reports back through the static onImpact, onLost
 * and onPocketMined hooks, which reach the instance's Config and State through the LIVE map;
 * onImpact decides between a carved crater and a soft landing. The event resolves once every
 * scheduled slot has either impacted or been skipped, and State survives reloads through
 * saveState, loadState and onResume.
 */
package za.co.weldedor.neroevents.payload.meteor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventEngine;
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
import za.co.weldedor.neroevents.event.world.ServerWorldView;
import za.co.weldedor.neroevents.event.world.WorldView;
import za.co.weldedor.neroevents.payload.EventEntityIndex;
import za.co.weldedor.neroevents.payload.PayloadSounds;
import za.co.weldedor.neroevents.payload.PendingCredits;
import za.co.weldedor.neroevents.platform.Services;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;
import za.co.weldedor.neroevents.protect.ProtectionQuery;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Meteor shower: {@code tick()} spawns meteors on a precomputed schedule, and each impact is
 * reported through {@link #onImpact}, which resolves protection and limits and then hands a
 * {@link CraterPlan} to {@link CraterBuilder#apply}.
 *
 * <p>Per-instance runtime lives in the {@link #LIVE} map. {@link MeteorWorld} is the adapter to
 * the Minecraft world.
 */
public final class MeteorShowerPayload implements PayloadType<MeteorShowerPayload.Config, MeteorShowerPayload.State> {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "meteor_shower");

    // -- envelope constants --------------------------------------------------------------------

    public static final Identifier DEFAULT_POCKET_LOOT = Identifier.fromNamespaceAndPath("neroevents", "craters/pocket");

    /** Default ore placed in craters. */
    public static final Identifier DEFAULT_ORE = Identifier.fromNamespaceAndPath("nerolandcore", "embedded_meteor_ore");

    /**
     * Caps how many overdue slots tick spawns at once, so a late or resumed shower catches up over
     * several ticks instead of spawning its whole backlog in one.
     */
    static final int MAX_SPAWNS_PER_TICK = 3;
    static final int FLASH_RANGE = 128;

    /** Per-instance runtime. */
    record Live(MeteorShowerPayload type, Config config, State state) {
    }

    /**
     * Keyed by event instance id so the static entity hooks, which carry only that id, can find
     * the payload, its config and its mutable state. onStart and onResume put an entry in and
     * onCleanup removes it; a concurrent map is used because the hooks reach it from outside the
     * tick path.
     */
    private static final Map<UUID, Live> LIVE = new ConcurrentHashMap<>();

    // -- config --------------------------------------------------------------------------------

    public record Config(int meteorCount, double cadenceJitter, int spawnHeight, double fallBlocksPerTick,
                         int craterRadiusMin, int craterRadiusMax, int maxCratersPerChunk, int maxCratersPerEvent,
                         int orePerCrater, List<Identifier> oreBlocks, Identifier pocketLootTable, long pocketLootBudget,
                         boolean softLandingOnly) implements PayloadConfig {
        /**
         * Every field is optional with the default shown, and the ranges reject out-of-range
         * values at decode time; pocket_loot_budget alone has no range here and is clamped later
         * by effectiveBudget.
         */
        public static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
                Codec.intRange(1, 120).optionalFieldOf("meteor_count", 24).forGetter(Config::meteorCount),
                Codec.doubleRange(0.0, 0.5).optionalFieldOf("cadence_jitter", 0.25).forGetter(Config::cadenceJitter),
                Codec.intRange(32, 160).optionalFieldOf("spawn_height", 96).forGetter(Config::spawnHeight),
                Codec.doubleRange(0.8, 3.0).optionalFieldOf("fall_blocks_per_tick", 1.6).forGetter(Config::fallBlocksPerTick),
                Codec.intRange(1, 4).optionalFieldOf("crater_radius_min", 2).forGetter(Config::craterRadiusMin),
                Codec.intRange(2, 4).optionalFieldOf("crater_radius_max", 4).forGetter(Config::craterRadiusMax),
                Codec.intRange(1, 8).optionalFieldOf("max_craters_per_chunk", 2).forGetter(Config::maxCratersPerChunk),
                Codec.intRange(1, 64).optionalFieldOf("max_craters_per_event", 16).forGetter(Config::maxCratersPerEvent),
                Codec.intRange(0, 6).optionalFieldOf("ore_per_crater", 2).forGetter(Config::orePerCrater),
                Identifier.CODEC.listOf().optionalFieldOf("ore_blocks", List.of(DEFAULT_ORE)).forGetter(Config::oreBlocks),
                Identifier.CODEC.optionalFieldOf("pocket_loot_table", DEFAULT_POCKET_LOOT).forGetter(Config::pocketLootTable),
                Codec.LONG.optionalFieldOf("pocket_loot_budget", 120L).forGetter(Config::pocketLootBudget),
                Codec.BOOL.optionalFieldOf("soft_landing_only", false).forGetter(Config::softLandingOnly)
        ).apply(inst, Config::new));

        /**
         * Holds the same values as the codec defaults, so a missing config and an empty config
         * object behave the same.
         */
        public static final Config DEFAULT = new Config(24, 0.25, 96, 1.6, 2, 4, 2, 16, 2,
                List.of(DEFAULT_ORE), DEFAULT_POCKET_LOOT, 120, false);

        /**
         * List.copyOf freezes the ore list, so later changes to the caller's list cannot reach the
         * config; it throws on a null list or a null entry.
         */
        public Config {
            oreBlocks = List.copyOf(oreBlocks);
        }

        /** Effective crater radius bounds; an inverted pair falls back to 2 and 4. */
        public int radiusMin() {
            // The two codec ranges overlap, so min 4 with max 3 decodes fine; both accessors then
            // give 2 and 4 together, never a mix of the configured and fallback values.
            return craterRadiusMin <= craterRadiusMax ? craterRadiusMin : 2;
        }

        public int radiusMax() {
            return craterRadiusMin <= craterRadiusMax ? craterRadiusMax : 4;
        }

        /** The pocket budget clamped to 0..100000. */
        public long effectiveBudget() {
            // Example: -5 becomes 0 and 250000 becomes 100000, while 120 passes through unchanged.
            return Math.max(0L, Math.min(100000L, pocketLootBudget));
        }

        /** Ticks a meteor spends falling - shared by spawn and schedule. */
        public int fallTicks() {
            // The division is done in double and rounded up, so the meteor covers at least
            // spawnHeight blocks; the defaults give 96 / 1.6 = 60 ticks, and 100 / 1.6 = 62.5
            // becomes 63.
            return (int) Math.ceil(spawnHeight / fallBlocksPerTick);
        }
    }

    // -- state ---------------------------------------------------------------------------------

    public static final class State implements PayloadState {
        @Nullable
        UUID instanceId;
        @Nullable
        Identifier dimension;
        long seed;
        /** The deterministic plan: absolute spawn tick per expected meteor (index = stagger slot). */
        long[] spawnAt = new long[0];
        /**
         * Index of the next slot in spawnAt that has not been spawned yet; it only moves forward,
         * and the event cannot resolve before it reaches spawnAt.length.
         */
        int nextIndex;
        /**
         * Counts impacts handled, soft or carved. Together with skipped it must reach the slot
         * count before tick resolves the event.
         */
        int impactsDone;
        /**
         * Slots that will never impact: refused or impossible spawns, meteors that vanished, and
         * meteors reported lost.
         */
        int skipped;
        /** Craters actually carved (soft landings never count against the cap). */
        int craters;
        /**
         * Carved craters per chunk, keyed by chunkKey; impact checks it against
         * maxCratersPerChunk.
         */
        final Map<Long, Integer> perChunk = new HashMap<>();
        /** Unresolved index -> entity bindings (deterministic order for save). */
        final Map<Integer, UUID> inFlight = new LinkedHashMap<>();
        /** The shower's common fall bearing, shared by every meteor. */
        double bearing;
        /** Effective ore list (config ∩ registered ∩ plain-solid); derived, re-filtered on restore. */
        List<Identifier> ores = List.of();
        /** Pocket loot credits awaiting drain at tick. */
        final PendingCredits pending = new PendingCredits();

        public int impactsDone() {
            return impactsDone;
        }

        public int skipped() {
            return skipped;
        }

        public int craters() {
            return craters;
        }

        public int nextIndex() {
            return nextIndex;
        }

        /** Defensive copy of the deterministic impact plan. */
        public long[] spawnAt() {
            return spawnAt.clone();
        }

        public Map<Integer, UUID> inFlight() {
            return Map.copyOf(inFlight);
        }

        public PendingCredits pending() {
            return pending;
        }

        /**
         * Returns 0 for a chunk with no recorded crater, so a fresh chunk never forces a soft
         * landing on its own.
         */
        int cratersInChunk(BlockPos pos) {
            return perChunk.getOrDefault(chunkKey(pos), 0);
        }
    }

    // -- seams ---------------------------------------------------------------------------------

    /** The outcome of probing a footprint's block-entities. */
    public enum BlockEntityScan {NONE, HIT, UNLOADED}

    /** What one impact did. */
    public record ImpactOutcome(boolean soft, CraterBuilder.Result placed) {
    }

    /** Per-dimension world adapter. */
    public interface MeteorWorld {
        /** Spawn a meteor; the UUID, or null when the spawn was refused. */
        @Nullable
        UUID spawnMeteor(UUID instance, int index, double x, double y, double z, double vx, double vy, double vz, int fallTicks);

        /** Is the meteor entity currently present. */
        boolean meteorLoaded(UUID meteor);

        /** Despawn a meteor. */
        void discard(UUID meteor);

        /** Any block-entity inside the footprint box; unloaded chunks report {@link BlockEntityScan#UNLOADED}. */
        BlockEntityScan scanBlockEntities(Footprint box);

        CraterBuilder.CraterWorld craterWorld(State state, Config config, long seed);

        WorldView view();

        /** Fire the server-side feedback (impact sound + flash packet). */
        void impactFeedback(BlockPos pos, boolean soft, int severityOrdinal);
    }

    @FunctionalInterface
    public interface Worlds {
        @Nullable
        MeteorWorld forDimension(@Nullable MinecraftServer server, Identifier dimension);
    }

    // -- wiring --------------------------------------------------------------------------------

    public MeteorShowerPayload() {
        // Production wiring: the live server level, the running engine's settings, live
        // protection, a block-registry lookup for ore validation, and the plain-solid check from
        // CraterBuilder.
        this(MeteorShowerPayload::serverWorld, MeteorShowerPayload::liveSettings, ProtectionQuery.live(),
                id -> BuiltInRegistries.BLOCK.containsKey(id),
                CraterBuilder::plainSolidBlock);
    }

    public MeteorShowerPayload(Worlds worlds, Supplier<EngineSettings> settings, ProtectionQuery protection,
                               Predicate<Identifier> blockKnown) {
        // Accepts every ore block as plain solid, so only blockKnown filters the ore list when
        // this constructor is used.
        this(worlds, settings, protection, blockKnown, id -> true);
    }

    public MeteorShowerPayload(Worlds worlds, Supplier<EngineSettings> settings, ProtectionQuery protection,
                               Predicate<Identifier> blockKnown, Predicate<Identifier> blockPlainSolid) {
        this.worlds = worlds;
        this.settings = settings;
        this.protection = protection;
        this.blockKnown = blockKnown;
        this.blockPlainSolid = blockPlainSolid;
    }

    /** Live service settings; defaults outside a running engine. */
    static EngineSettings liveSettings() {
        EventEngine engine = EventEngine.current();
        return engine == null ? EngineSettings.defaults() : engine.settings();
    }

    private final Worlds worlds;
    private final Supplier<EngineSettings> settings;
    private final ProtectionQuery protection;
    private final Predicate<Identifier> blockKnown;
    private final Predicate<Identifier> blockPlainSolid;

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public MapCodec<Config> configCodec() {
        return Config.CODEC;
    }

    @Override
    public List<String> validate(Config config) {
        // Produces warnings only and never rejects a config; each message describes the fallback
        // that radiusMin/radiusMax, usableOre and effectiveBudget apply at runtime.
        List<String> out = new ArrayList<>();
        if (config.craterRadiusMin() > config.craterRadiusMax()) {
            out.add("crater_radius_min > crater_radius_max; using 2 and 4");
        }
        for (Identifier ore : config.oreBlocks()) {
            if (!safeKnown(ore)) {
                out.add("ore_blocks entry " + ore + " is not a registered block; ignored");
            } else if (!safePlainSolid(ore)) {
                out.add("ore_blocks entry " + ore + " is not a plain solid block; ignored");
            }
        }
        if (config.pocketLootBudget() < 0L || config.pocketLootBudget() > 100000L) {
            out.add("pocket_loot_budget is outside 0..100000; clamped");
        }
        return out;
    }

    /** Fail open on a probe error. */
    private boolean safeKnown(Identifier id) {
        try {
            // An exception from the probe counts as a known block, so validate issues no warning
            // and usableOre keeps the entry.
            return blockKnown.test(id);
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    private boolean safePlainSolid(Identifier id) {
        try {
            return blockPlainSolid.test(id);
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /** The ore rule: registered AND plain solid. */
    private boolean usableOre(Identifier id) {
        // Both probes fail open, so an ore is dropped only when a probe actually returns false.
        return safeKnown(id) && safePlainSolid(id);
    }

    /** Cylinder around the anchor, spanning the fall path above it. */
    @Override
    public Footprint footprint(EventDefinition definition, Config config, Identifier dimension, BlockPos anchor) {
        // A radius-8 cylinder from 8 blocks below the anchor up to spawnHeight above it, covering
        // the crater depth and the fall column over the anchor.
        return Footprint.cylinder(dimension, anchor, 8,
                anchor.getY() - 8, anchor.getY() + config.spawnHeight());
    }

    // -- lifecycle -----------------------------------------------------------------------------

    @Override
    public State createState(EventInstance instance, Config config) {
        // Only the identity fields are set here; onStart sets them again from the context and
        // fills in the schedule, bearing and ores, while loadState fills in the saved progress.
        State state = new State();
        state.instanceId = instance.id();
        state.dimension = instance.dimension();
        state.seed = instance.seed();
        return state;
    }

    @Nullable
    private MeteorWorld world(PayloadContext ctx) {
        // Only a server context supplies a server; otherwise the adapter receives null, and the
        // production serverWorld then returns no world.
        return worlds.forDimension(ctx instanceof ServerPayloadContext s ? s.server() : null, ctx.dimension());
    }

    @Override
    public StartResult onStart(PayloadContext ctx, Config config, State state) {
        MeteorWorld world = world(ctx);
        // Without a world adapter or an anchor the event is skipped before any state is registered
        // in LIVE, so entity hooks for this instance do nothing.
        if (world == null || ctx.anchor() == null) {
            return StartResult.skip("no_room");
        }
        if (ctx instanceof ServerPayloadContext s) {
            // Called before any meteor of this start is bound to the instance in EventEntityIndex.
            EventEntityIndex.resetForServer(s.server());
        }
        UUID instance = ctx.instance().id();
        state.instanceId = instance;
        state.dimension = ctx.dimension();
        state.seed = ctx.instance().seed();
        // The ore list is filtered once here and again in loadState, so a crater only ever
        // receives ores that passed usableOre.
        state.ores = config.oreBlocks().stream().filter(this::usableOre).toList();
        // The schedule consumes draws from the context random stream before the bearing does;
        // swapping these two lines would change both the schedule and the bearing for the same
        // seed.
        state.spawnAt = schedule(ctx.now(), ctx.instance().definition().durationTicks(), config, ctx.random());
        state.bearing = ctx.random().nextDouble() * Math.PI * 2.0; // ONE bearing for the whole shower
        // Registering in LIVE last means onImpact can only see a fully set-up state.
        LIVE.put(instance, new Live(this, config, state));
        return StartResult.ok();
    }

    /** Deterministic impact schedule: duration spread with cadence jitter drawn from the stream. */
    static long[] schedule(long start, int durationTicks, Config config, RandomGenerator random) {
        // meteorCount is at least 1 by the codec range, so step is finite and out[0] exists.
        int count = config.meteorCount();
        // Shortens the window by the fall time plus 40 ticks so the last meteor can land before
        // the event runs out. Example: 2400 ticks with the defaults gives 2400 - 60 - 40 = 2300,
        // and every spawn lies between start + 20 and start + 2320; the floor of 20 keeps very
        // short events from getting an empty or negative window.
        long span = Math.max(20L, durationTicks - config.fallTicks() - 40L); // land before expiry
        double step = (double) span / count;
        long[] out = new long[count];
        for (int i = 0; i < count; i++) {
            // One value is drawn per slot whenever jitter is above 0, slot 0 included even though
            // slot 0 ignores it, so the number of draws always equals meteorCount.
            double jitter = config.cadenceJitter() <= 0.0
                    ? 0.0 : (random.nextDouble() * 2.0 - 1.0) * config.cadenceJitter();
            // Jitter scales the slot's nominal offset rather than adding a fixed amount. Example:
            // with step 2300 / 24 ≈ 95.83, slot 1 with jitter 0.1 gives round(95.83 × 1.1) = 105,
            // and slot 10 with jitter -0.2 gives round(958.3 × 0.8) = 767.
            long offset = Math.round(i * step * (1.0 + (i == 0 ? 0.0 : jitter)));
            // Clamping to 0..span keeps every spawn inside the window, so a large positive jitter
            // on a late slot still cannot push its landing past the margin.
            out[i] = start + 20L + Math.max(0L, Math.min(span, offset));
        }
        // Pins the first meteor 20 ticks after start, which is also the base the progress cadence
        // in tick is measured from.
        out[0] = start + 20L;
        // After sorting, the indexes are spawn-order slots and no longer match the loop's i, which
        // is why index only means a stagger slot.
        Arrays.sort(out); // jitter can reorder slots
        return out;
    }

    @Override
    public TickResult tick(PayloadContext ctx, Config config, State state) {
        if (ctx instanceof ServerPayloadContext s) {
            // Pocket loot credits queued by onPocketMined are paid out at the start of each server
            // tick.
            state.pending.drainInto(s);
        }
        MeteorWorld world = world(ctx);
        long now = ctx.now();
        int count = state.spawnAt.length;
        if (world != null) {
            // The loop stops at the first slot that is not yet due, and because spawnAt is sorted
            // no later slot can be due either.
            for (int spawned = 0; state.nextIndex < count && now >= state.spawnAt[state.nextIndex]
                    && spawned < MAX_SPAWNS_PER_TICK; spawned++) {
                spawnMeteor(ctx, world, config, state, state.nextIndex);
                state.nextIndex++;
            }
            // safety net: a vanished entity is a counted loss
            Iterator<Map.Entry<Integer, UUID>> it = state.inFlight.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                // This sweep also covers meteors spawned in this same tick; a meteor that is
                // unloaded or removed without reporting through onImpact or onLost ends up here as
                // a skipped slot.
                if (!world.meteorLoaded(entry.getValue())) {
                    EventEntityIndex.unbind(entry.getValue());
                    it.remove();
                    state.skipped++;
                }
            }
        }
        // Reports progress every 20 ticks, counted from the first spawn tick; the done count is
        // capped at the slot count so the bar never passes 100%.
        if ((now - (count > 0 ? state.spawnAt[0] : 0L)) % 20L == 0L) {
            ctx.progress(Math.min(count, state.impactsDone + state.skipped), count);
        }
        // Resolution needs all three: every slot has been spawned or skipped, every slot is
        // accounted for, and no meteor is still in the air.
        if (state.nextIndex >= count && state.impactsDone + state.skipped >= count
                && state.inFlight.isEmpty()) {
            return TickResult.resolved(EventOutcome.SUCCESS);
        }
        return TickResult.proceed();
    }

    private void spawnMeteor(PayloadContext ctx, MeteorWorld world, Config config, State state, int index) {
        BlockPos anchor = ctx.anchor();
        if (anchor == null) {
            // Without an anchor the slot is skipped at once, so the index still advances and the
            // shower can finish.
            state.skipped++;
            return;
        }
        int bound = ctx.instance().definition().bounds().radius();
        Identifier dim = ctx.dimension();
        RandomGenerator random = ctx.random();
        for (int attempt = 0; attempt < 5; attempt++) {
            int x = anchor.getX(), z = anchor.getZ();
            // Slot 0's first attempt lands exactly on the anchor; every other attempt picks a
            // random point in the event's radius.
            if (index > 0 || attempt > 0) {
                // Taking the square root of the uniform draw spreads points evenly over the disc's
                // area instead of bunching them near the center.
                double r = bound * Math.sqrt(random.nextDouble());
                double phi = random.nextDouble() * Math.PI * 2.0;
                x += (int) Math.round(r * Math.cos(phi));
                z += (int) Math.round(r * Math.sin(phi));
            }
            // x >> 4 and z >> 4 turn block coordinates into chunk coordinates; an unloaded chunk
            // uses up one of the five attempts.
            if (!ctx.world().isChunkLoaded(dim, x >> 4, z >> 4)) {
                continue; // loaded land only
            }
            OptionalInt surface = ctx.world().surfaceY(dim, x, z);
            if (surface.isEmpty()) {
                continue;
            }
            int fallTicks = config.fallTicks();
            double fall = config.fallBlocksPerTick();
            // Every meteor drifts along the same bearing at 0.35 of the fall speed; with the
            // default 1.6 that is 0.56 blocks per tick horizontally.
            double dx = 0.35 * fall * Math.cos(state.bearing);
            double dz = 0.35 * fall * Math.sin(state.bearing);
            // The start point is moved back along the bearing by the full drift, so after
            // fallTicks ticks the meteor sits over the target block's center. Example: 0.56 × 60 =
            // 33.6 blocks upwind.
            double startX = (x + 0.5) - dx * fallTicks, startZ = (z + 0.5) - dz * fallTicks;
            UUID instance = ctx.instance().id();
            // It starts spawnHeight above the surface and falls at fall blocks per tick, so over
            // fallTicks it covers at least spawnHeight.
            UUID meteor = world.spawnMeteor(instance, index, startX,
                    surface.getAsInt() + config.spawnHeight(), startZ, dx, -fall, dz, fallTicks);
            if (meteor == null) {
                // A refused spawn ends the retries at once and is counted as one skipped slot
                // below, without trying other points.
                break; // refused - count the loss, keep the shower going
            }
            // The binding lets later lookups map the entity back to this instance, and the
            // inFlight entry lets the sweep and onLost find it by slot.
            EventEntityIndex.bind(meteor, instance);
            state.inFlight.put(index, meteor);
            return;
        }
        state.skipped++; // refused, or no loaded land found in 5 probes
    }

    // -- impact --------------------------------------------------------------------------------

    /**
     * Resolve one impact: protection + fail-closed scans + limits => plan => builder, then the
     * feedback call. The crater counters update only when a crater was actually carved.
     */
    ImpactOutcome impact(MeteorWorld world, Config config, State state, int index, BlockPos pos) {
        // Removing the slot first means a later sweep or onLost report for this meteor finds
        // nothing and cannot count it as skipped too.
        UUID meteor = state.inFlight.remove(index);
        if (meteor != null) {
            EventEntityIndex.unbind(meteor);
        }
        Identifier dim = state.dimension == null ? Identifier.withDefaultNamespace("overworld") : state.dimension;
        EngineSettings s = settings.get();
        // A generator seeded per event seed and slot, so the same instance and slot always give
        // the same radius and crater plan, independent of the context random stream.
        Random random = new Random(state.seed * 31L + index * 0x9E3779B97F4A7C15L);
        int min = config.radiusMin(), max = config.radiusMax();
        // Picks a radius within min..max inclusive; with the defaults, nextInt(3) gives 2, 3 or 4.
        int r = min + random.nextInt(max - min + 1);
        // The box reaches one block past the radius sideways, r blocks down and 2 blocks up, and
        // the protection check and the block-entity scan both use it.
        Footprint craterBox = new Footprint(dim, pos.getX() - r - 1, pos.getY() - r, pos.getZ() - r - 1,
                pos.getX() + r + 1, pos.getY() + 2, pos.getZ() + r + 1);
        ProtectionEvaluation evaluation = protection.evaluation(world.view());
        // Any one condition forces a soft landing, and they short-circuit, so the block-entity
        // scan only runs when nothing earlier already forced soft. Both HIT and UNLOADED count as
        // reasons, so an unscanned chunk never gets carved.
        boolean soft = config.softLandingOnly()
                || !s.meteorBlockDamage || !s.destructiveEventsEnabled
                || state.craters >= config.maxCratersPerEvent()
                || state.cratersInChunk(pos) >= config.maxCratersPerChunk()
                || !evaluation.mayAffectAll(craterBox).allowed()
                || (s.craterAvoidsBlockEntities
                && world.scanBlockEntities(craterBox.grow(s.craterBlockEntityMarginBlocks)) != BlockEntityScan.NONE);
        // The plan is built even for soft landings; the builder receives the soft flag with the
        // same deterministic random.
        CraterPlan plan = CraterPlan.of(pos, r, soft, config.orePerCrater(), state.ores.size(), random);
        CraterBuilder.Result placed = CraterBuilder.apply(
                world.craterWorld(state, config, state.seed ^ index), plan, evaluation, dim);
        // Feedback fires for every impact, soft or carved, always with severity 2.
        world.impactFeedback(pos, soft, 2);
        // Counts every handled impact, soft or carved, toward resolution.
        state.impactsDone++;
        // A hard impact whose builder placed no blocks does not count toward either cap.
        if (!soft && placed.craterBlocks() > 0) {
            state.craters++;
            state.perChunk.merge(chunkKey(pos), 1, Integer::sum);
        }
        if (NeroEventsCommon.LOGGER.isDebugEnabled()) {
            NeroEventsCommon.LOGGER.debug("[NeroEvents] meteor impact {} at {} soft={} cells={}",
                    index, pos, soft, placed.craterBlocks());
        }
        return new ImpactOutcome(soft, placed);
    }

    static long chunkKey(BlockPos pos) {
        // Shift binds tighter than & and & tighter than ^, so this puts the chunk X in the high 32
        // bits and the chunk Z, masked to 32 bits, in the low bits. Example: block (35, y, -5) is
        // chunk (2, -1) and gives 0x2_FFFFFFFF.
        return (long) (pos.getX() >> 4) << 32 ^ (pos.getZ() >> 4) & 0xFFFFFFFFL;
    }

    @Override
    public EventOutcome onTimeout(PayloadContext ctx, Config config, State state) {
        // A timed-out shower still succeeds once at least one meteor has landed, soft or carved.
        return state.impactsDone > 0 ? EventOutcome.SUCCESS : EventOutcome.EXPIRED;
    }

    @Override
    public void onCleanup(PayloadContext ctx, Config config, State state) {
        MeteorWorld world = world(ctx);
        // Meteors still in the air are discarded when a world is available, but their index
        // bindings are removed in every case.
        for (UUID meteor : state.inFlight.values()) {
            if (world != null) {
                world.discard(meteor);
            }
            EventEntityIndex.unbind(meteor);
        }
        state.inFlight.clear();
        // instanceId is null only if neither createState nor onStart has run; otherwise LIVE loses
        // its entry here, after which onImpact and onLost for this instance do nothing.
        UUID instance = state.instanceId;
        if (instance != null) {
            LIVE.remove(instance);
            EventEntityIndex.clearInstance(instance);
        }
        // Credits not yet paid out are dropped rather than granted.
        state.pending.clear();
    }

    // -- persistence ---------------------------------------------------------------------------

    @Override
    public CompoundTag saveState(State state) {
        CompoundTag tag = new CompoundTag();
        // Seed, instance id and dimension are not written because loadState gets them back from
        // the EventInstance through createState; the ore list is not written either because it is
        // filtered again on load.
        tag.putLongArray("spawn_at", state.spawnAt.clone());
        tag.putInt("next_index", state.nextIndex);
        tag.putInt("impacts_done", state.impactsDone);
        tag.putInt("skipped", state.skipped);
        tag.putInt("craters", state.craters);
        // The per-chunk map is stored as two parallel arrays in the map's iteration order, one key
        // per count at the same position.
        long[] keys = new long[state.perChunk.size()];
        int[] counts = new int[state.perChunk.size()];
        int i = 0;
        for (var e : state.perChunk.entrySet()) {
            keys[i] = e.getKey();
            counts[i] = e.getValue();
            i++;
        }
        tag.putLongArray("per_chunk_keys", keys);
        tag.putIntArray("per_chunk_counts", counts);
        // In-flight slots are stored as text such as "3=<uuid>,7=<uuid>", in the LinkedHashMap's
        // insertion order.
        StringBuilder flight = new StringBuilder();
        for (var e : state.inFlight.entrySet()) { // deterministic insertion order
            if (flight.length() > 0) {
                flight.append(',');
            }
            flight.append(e.getKey()).append('=').append(e.getValue());
        }
        tag.putString("in_flight", flight.toString());
        tag.putDouble("bearing", state.bearing);
        return tag;
    }

    @Override
    public State loadState(EventInstance instance, Config config, CompoundTag tag) {
        // Fields absent from the tag keep the createState or State defaults, so an empty tag gives
        // a state with no schedule.
        State state = createState(instance, config);
        state.spawnAt = tag.getLongArray("spawn_at").orElse(new long[0]).clone();
        // Negative saved counters are raised to 0.
        state.nextIndex = Math.max(0, tag.getIntOr("next_index", 0));
        state.impactsDone = Math.max(0, tag.getIntOr("impacts_done", 0));
        state.skipped = Math.max(0, tag.getIntOr("skipped", 0));
        state.craters = Math.max(0, tag.getIntOr("craters", 0));
        long[] keys = tag.getLongArray("per_chunk_keys").orElse(new long[0]);
        int[] counts = tag.getIntArray("per_chunk_counts").orElse(new int[0]);
        // If the two arrays differ in length, only the pairs up to the shorter length are
        // restored.
        for (int i = 0; i < Math.min(keys.length, counts.length); i++) {
            state.perChunk.put(keys[i], counts[i]);
        }
        String flight = tag.getStringOr("in_flight", "");
        if (!flight.isEmpty()) {
            // Each part is split at its first '=' into the slot number and the meteor UUID.
            for (String part : flight.split(",")) {
                int eq = part.indexOf('=');
                state.inFlight.put(Integer.parseInt(part.substring(0, eq)),
                        UUID.fromString(part.substring(eq + 1)));
            }
        }
        state.bearing = tag.getDoubleOr("bearing", 0.0);
        // Filtered against the current registry, so an ore that is no longer usable drops out on
        // reload.
        state.ores = config.oreBlocks().stream().filter(this::usableOre).toList();
        return state;
    }

    @Override
    public ResumeResult onResume(PayloadContext ctx, Config config, State state) {
        if (ctx instanceof ServerPayloadContext s) {
            EventEntityIndex.resetForServer(s.server());
        }
        UUID instance = ctx.instance().id();
        state.instanceId = instance;
        MeteorWorld world = world(ctx);
        // saved in-flight meteors that are no longer loaded are dropped and counted once
        Iterator<Map.Entry<Integer, UUID>> it = state.inFlight.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // With no world every saved in-flight meteor is treated as lost; each one is counted
            // once, and its entry is removed so the tick sweep cannot count it again.
            if (world == null || !world.meteorLoaded(entry.getValue())) {
                it.remove();
                state.skipped++;
            } else {
                EventEntityIndex.bind(entry.getValue(), instance); // same instance id => rebind
            }
        }
        // Registers the restored state so entity hooks reach it again.
        LIVE.put(instance, new Live(this, config, state));
        return ResumeResult.ok();
    }

    // -- entity-hook entrypoints ----------------------------------------------------------------

    /** A meteor entity reports its impact here. */
    public static void onImpact(MinecraftServer server, UUID instanceId, int index, BlockPos pos) {
        // An impact for an instance with no LIVE entry, such as one already cleaned up, is
        // ignored.
        Live live = LIVE.get(instanceId);
        if (live == null) {
            return;
        }
        Identifier dim = live.state().dimension;
        // Without a dimension no world adapter can be looked up, so the impact is dropped.
        if (dim == null) {
            return;
        }
        try {
            // The adapter comes from the payload instance stored in Live, so a payload built with
            // other Worlds wiring receives its own impacts.
            MeteorWorld world = live.type().worlds.forDimension(server, dim);
            if (world != null) {
                live.type().impact(world, live.config(), live.state(), index, pos);
            }
        } catch (RuntimeException | LinkageError e) {
            // only the exception class is logged, not the coordinates
            NeroEventsTelemetry.captureHandledException(e, "payload:meteor_shower", "impact");
            NeroEventsCommon.LOGGER.warn("[NeroEvents] meteor impact failed ({})", e.getClass().getName());
        }
    }

    /** A meteor was lost before impact => counted loss. */
    public static void onLost(UUID instanceId, int index, UUID meteor) {
        Live live = LIVE.get(instanceId);
        // Counts a loss only if the slot was still in flight, so a report arriving after an impact
        // or a sweep changes nothing.
        if (live != null && live.state().inFlight.remove(index) != null) {
            live.state().skipped++;
        }
        EventEntityIndex.unbind(meteor);
    }

    /** A pocket was mined: queue its loot credit. */
    public static void onPocketMined(MinecraftServer server, UUID instanceId, BlockPos pos, ServerPlayer player) {
        // Only the player's UUID is passed on; the server argument is not used here.
        onPocketMined(instanceId, pos, player.getUUID());
    }

    /** Seam-level pocket-loot credit (the test door + {@link #onPocketMined}). */
    public static void onPocketMined(UUID instanceId, BlockPos pos, UUID player) {
        Live live = LIVE.get(instanceId);
        if (live != null) {
            // Queues a credit keyed by the pocket's packed block position; tick pays it out on the
            // next server tick.
            live.state().pending.loot(player, "pocket:" + pos.asLong());
        }
    }

    /** Drop the live map. */
    static void resetForTests() {
        LIVE.clear();
    }

    // -- server wiring ---------------------------------------------------------------------------

    @Nullable
    private static MeteorWorld serverWorld(@Nullable MinecraftServer server, Identifier dimension) {
        // A context without a server gets no world, which makes onStart skip and tick spawn
        // nothing.
        if (server == null) {
            return null;
        }
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        return level == null ? null : new ServerMeteorWorld(server, level);
    }

    /** The live adapter over a {@link ServerLevel}. */
    static final class ServerMeteorWorld implements MeteorWorld {
        private final MinecraftServer server;
        private final ServerLevel level;

        ServerMeteorWorld(MinecraftServer server, ServerLevel level) {
            this.server = server;
            this.level = level;
        }

        @Override
        @Nullable
        public UUID spawnMeteor(UUID instance, int index, double x, double y, double z, double vx, double vy,
                                double vz, int fallTicks) {
            MeteorEntity meteor = MeteorEntity.create(level, instance, index, x, y, z, vx, vy, vz, fallTicks);
            // A UUID is returned only if the level accepted the entity; a refusal returns null,
            // which spawnMeteor counts as a skipped slot.
            return level.addFreshEntity(meteor) ? meteor.getUUID() : null;
        }

        @Override
        public boolean meteorLoaded(UUID uuid) {
            Entity entity = level.getEntity(uuid);
            // A missing entity, an entity of another type under that UUID, or a removed meteor all
            // count as not loaded.
            return entity instanceof MeteorEntity && !entity.isRemoved();
        }

        @Override
        public void discard(UUID uuid) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof MeteorEntity meteor) {
                meteor.discard();
            }
        }

        @Override
        public BlockEntityScan scanBlockEntities(Footprint box) {
            for (Footprint.ChunkXZ c : box.chunkCoords()) {
                // getChunkNow only returns chunks already in memory and never loads one, so an
                // unloaded chunk is reported instead of being loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(c.x(), c.z());
                if (chunk == null) {
                    return BlockEntityScan.UNLOADED; // fail closed => soft landing
                }
                for (BlockPos pos : chunk.getBlockEntities().keySet()) {
                    // Bounds are inclusive on every axis, matching the Footprint's min and max
                    // corners.
                    if (pos.getX() >= box.minX() && pos.getX() <= box.maxX()
                            && pos.getY() >= box.minY() && pos.getY() <= box.maxY()
                            && pos.getZ() >= box.minZ() && pos.getZ() <= box.maxZ()) {
                        return BlockEntityScan.HIT;
                    }
                }
            }
            return BlockEntityScan.NONE;
        }

        @Override
        public CraterBuilder.CraterWorld craterWorld(State state, Config config, long seed) {
            // The crater world gets the filtered ore list, the clamped loot budget and the
            // per-slot seed passed in by impact.
            return new CraterBuilder.ServerCraterWorld(level, state.instanceId, config.pocketLootTable(),
                    config.effectiveBudget(), seed, state.ores);
        }

        @Override
        public WorldView view() {
            return new ServerWorldView(server);
        }

        @Override
        public void impactFeedback(BlockPos pos, boolean soft, int severityOrdinal) {
            // The sound plays at the center of the block above the impact and is not undone if the
            // flash packet below fails.
            PayloadSounds.playLayered(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                    "entity.meteor.impact", 128.0F);
            ImpactFlashPayload packet = new ImpactFlashPayload(pos.immutable(), (byte) severityOrdinal, soft);
            try {
                ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
                // Only players the chunk map lists for the impact chunk receive the flash; a send
                // failure is logged at debug level and the impact goes on.
                for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunk, false)) {
                    Services.NETWORK.sendToPlayer(player, packet);
                }
            } catch (RuntimeException | LinkageError e) {
                NeroEventsCommon.LOGGER.debug("[NeroEvents] impact flash not sent ({})", e.getClass().getName());
            }
        }
    }
}
