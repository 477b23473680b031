package za.co.weldedor.neroevents.creatures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.creatures.CreaturesCompat;
import za.co.weldedor.neroevents.event.DefinitionFields;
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
import za.co.weldedor.neroevents.participation.Contributions;
import za.co.weldedor.neroevents.payload.EventEntityIndex;
import za.co.weldedor.neroevents.payload.PendingCredits;
import za.co.weldedor.neroevents.protect.Footprint;

/**
 * Machine shared by the raid payloads: the wave cycle, targeting, containment, saving, resuming, the cleanup, the
 * entity index bindings, and the crediting of player kills.
 *
 * <p>The payload is a state machine over {@link WaveState}. Each server tick it does one bounded piece of work:
 * spawn a few mobs of the current wave in the ring around the anchor, sweep the living between intervals, and when
 * the wave has cleared — or the per-wave timeout lapses — close the handle, grant survival credit, advance, and
 * pause for the next wave's delay. Finishing the last wave resolves the event to SUCCESS when the kill fraction was
 * met; running out of time resolves FAILURE.</p>
 *
 * <p>On resume the surviving members of the current wave are re-found by its id; when none survived, the wave is
 * closed on the next tick.</p>
 */
public abstract class WavePayloadBase implements PayloadType<WavePayloadBase.Config, WavePayloadBase.State> {

    /** Source tag of the waves payload. */
    static final String SOURCE = "payload:waves";

    /** Ticks between sweeps of a wave's living count. */
    static final int SWEEP_TICKS = 20;

    /** Multiplier on spawn_per_tick for the placement attempts made at start. */
    static final int START_ATTEMPT_FACTOR = 10;

    /** Live states by instance id; the damage hook attributes raw events through this. */
    private static final Map<UUID, State> LIVE = new ConcurrentHashMap<>();

    /** Set once the entity registry could not be reached; every type then counts as known. */
    private static volatile boolean registryUnavailable;

    private final Identifier id;
    private final Function<PayloadContext, CreatureWorld> worlds;
    private final BooleanSupplier available;
    private final Predicate<Identifier> knownTypes;

    protected WavePayloadBase(Identifier id, Function<PayloadContext, CreatureWorld> worlds) {
        // The usual path checks availability through CreaturesCompat and type names against the
        // built-in entity registry.
        this(id, worlds, CreaturesCompat::available, WavePayloadBase::registeredEntityType);
    }

    /** Seam for tests: availability and type checks are injected. */
    protected WavePayloadBase(Identifier id, Function<PayloadContext, CreatureWorld> worlds,
                              BooleanSupplier available, Predicate<Identifier> knownTypes) {
        this.id = id;
        this.worlds = worlds;
        this.available = available;
        this.knownTypes = knownTypes;
    }

    /** Authored settings. Unspecified values take the codec defaults. */
    public record Config(
            List<WaveTable.Wave> waves, double scalePerOnline, double soloScale,
            int maxPerWave, int spawnRadiusMin, int spawnRadiusMax, int spawnPerTick,
            double successKillFraction, boolean survivalCredit, boolean blockDamage) implements PayloadConfig {

        public Config {
            // Copies the wave list, so a later change to the caller's list cannot alter the
            // config. List.copyOf also rejects null elements.
            waves = List.copyOf(waves);
        }

        /** Waves arrive unscaled; the per-online multiplier is applied when their wave begins. */
        public static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WaveTable.sized(WaveTable.Wave.CODEC.listOf(), 1, 8, "waves").fieldOf("waves").forGetter(Config::waves),
                DefinitionFields.optional(Codec.doubleRange(0, 1), "scale_per_online", 0.25).forGetter(Config::scalePerOnline),
                DefinitionFields.optional(Codec.doubleRange(0.25, 1), "solo_scale", 0.6).forGetter(Config::soloScale),
                DefinitionFields.optional(Codec.intRange(1, 64), "max_per_wave", 24).forGetter(Config::maxPerWave),
                DefinitionFields.optional(Codec.intRange(8, 64), "spawn_radius_min", 16).forGetter(Config::spawnRadiusMin),
                DefinitionFields.optional(Codec.intRange(8, 64), "spawn_radius_max", 28).forGetter(Config::spawnRadiusMax),
                DefinitionFields.optional(Codec.intRange(1, 8), "spawn_per_tick", 2).forGetter(Config::spawnPerTick),
                DefinitionFields.optional(Codec.doubleRange(0, 1), "success_kill_fraction", 0.5).forGetter(Config::successKillFraction),
                DefinitionFields.optional(Codec.BOOL, "survival_credit", true).forGetter(Config::survivalCredit),
                DefinitionFields.optional(Codec.BOOL, "block_damage", false).forGetter(Config::blockDamage)
        ).apply(i, Config::new));

        /** Inner edge of the placement ring. */
        int ringMin() {
            // Bounds authored in the wrong order are swapped rather than rejected, and validate
            // only warns. For example, min 30 and max 20 give a ring of 20..30.
            return Math.min(spawnRadiusMin, spawnRadiusMax);
        }

        /** Outer edge of the placement ring. */
        int ringMax() {
            return Math.max(spawnRadiusMin, spawnRadiusMax);
        }
    }

    /** Where the cycle is: {@link #WAITING} pauses between waves. */
    public enum WaveState { SPAWNING, FIGHTING, WAITING }

    /** Live state; also the persisted form. */
    public static final class State implements PayloadState {

        final UUID instanceId;
        final Identifier dimension;
        int waveIndex;
        WaveState waveState = WaveState.SPAWNING;
        long waveStartedAt;
        long waveEndedAt;
        /** Every wave's handle id, so a cleanup sweeps all of them. */
        final List<UUID> waveIds = new ArrayList<>();
        int totalPlaced;
        int killedByPlayers;
        int escaped;
        /** Current wave's live handle; not persisted. Null between waves. */
        @Nullable Object handle;
        /** Current wave's planned spawns not yet made. */
        final Deque<Identifier> toPlace = new ArrayDeque<>();
        /** Current wave's spawns so far. */
        int placedThisWave;
        /** Current wave's living, as far as the last sweep knows. */
        final Set<UUID> alive = new LinkedHashSet<>();
        /**
         * Credits here are handed to the world on every tick and after survival credit. They are
         * not saved.
         */
        final PendingCredits pending = new PendingCredits();
        /** Deaths already counted this run, so a double-reported kill cannot move the fraction. */
        final Set<UUID> counted = new HashSet<>();
        /**
         * Game time of the last living sweep. It is reset on entering FIGHTING, so the first sweep
         * comes SWEEP_TICKS later.
         */
        long lastSweepAt;
        /** Set on resume when no member of the wave survived; closes the wave on the next tick. */
        boolean endOnNextTick;

        State(UUID instanceId, Identifier dimension) {
            this.instanceId = instanceId;
            this.dimension = dimension;
        }

        public int waveIndex() {
            return waveIndex;
        }

        public WaveState waveState() {
            return waveState;
        }

        public int totalPlaced() {
            return totalPlaced;
        }

        /**
         * recordKill increments this under the state's monitor, so the read takes the same lock.
         */
        public synchronized int killedByPlayers() {
            return killedByPlayers;
        }

        public int escaped() {
            return escaped;
        }

        /**
         * Returns a copy, so callers cannot change the living set.
         */
        public Set<UUID> alive() {
            return Set.copyOf(alive);
        }

        public List<UUID> waveIds() {
            return List.copyOf(waveIds);
        }

        public PendingCredits pending() {
            return pending;
        }
    }

    @Override
    public Identifier id() {
        return id;
    }

    @Override
    public MapCodec<Config> configCodec() {
        return Config.CODEC;
    }

    @Override
    public List<String> validate(Config config) {
        List<String> warnings = new ArrayList<>();
        // These are warnings only; the config is still accepted.
        if (config.blockDamage()) {
            warnings.add("block_damage is reserved: raids never break blocks in 0.5.0");
        }
        if (config.spawnRadiusMin() > config.spawnRadiusMax()) {
            warnings.add("spawn_radius_min is above spawn_radius_max; the two are swapped");
        }
        Set<Identifier> reported = new HashSet<>();
        for (WaveTable.Wave wave : config.waves()) {
            for (WaveTable.MobEntry mob : wave.mobs()) {
                // The type test runs first and add() second, so each unknown type is warned about
                // once however many waves use it.
                if (!knownTypes.test(mob.type()) && reported.add(mob.type())) {
                    warnings.add("mob type " + mob.type() + " is not registered; its entries are ignored");
                }
            }
        }
        return warnings;
    }

    @Override
    public Optional<BlockPos> pickTarget(PayloadContext ctx, Config config) {
        // A target is only picked for a server context; anything else yields no target.
        return ctx instanceof ServerPayloadContext s
                ? RaidTargets.pick(s, config.ringMax())
                : Optional.empty();
    }

    @Override
    public Footprint footprint(EventDefinition definition, Config config, Identifier dimension, BlockPos anchor) {
        // The protected area covers the whole placement ring. With an anchor at y 64 it spans y
        // 56..80.
        return Footprint.cylinder(dimension, anchor, config.ringMax(), anchor.getY() - 8, anchor.getY() + 16);
    }

    @Override
    public State createState(EventInstance instance, Config config) {
        return new State(instance.id(), instance.dimension());
    }

    @Override
    public StartResult onStart(PayloadContext ctx, Config config, State state) {
        CreatureWorld world = worlds.apply(ctx);
        if (world == null || ctx.anchor() == null) {
            return StartResult.skip("no_room");
        }
        if (!available.getAsBoolean()) {
            return StartResult.skip("no_creatures");
        }
        world.resetIndex();
        // The state is registered before the first spawn, so damage to the earliest mobs already
        // routes to it.
        LIVE.put(state.instanceId, state);
        state.waveIndex = 0;
        beginWave(ctx, world, config, state);
        // The first tick gets extra attempts. With the default spawn_per_tick of 2 that is 20.
        placeSome(ctx, world, config, state, config.spawnPerTick() * START_ATTEMPT_FACTOR);
        // The start is abandoned unless at least one mob stood. The reserved handle is closed and
        // the registration dropped.
        if (state.placedThisWave == 0) {
            if (state.handle != null) {
                world.closeWave(state.handle);
                state.handle = null;
            }
            forget(state);
            return StartResult.skip("no_room");
        }
        return StartResult.ok();
    }

    @Override
    public TickResult tick(PayloadContext ctx, Config config, State state) {
        CreatureWorld world = worlds.apply(ctx);
        if (world == null) {
            return TickResult.proceed();
        }
        // This keeps the damage hook able to find the state even when neither start nor resume
        // registered it in this runtime.
        LIVE.putIfAbsent(state.instanceId, state);
        // Credits queued since the last tick are handed over before any state change.
        world.drain(state.pending);
        long now = ctx.now();
        int waves = config.waves().size();
        // This flag takes priority over the current state. It only comes from a resume that found
        // no survivors.
        if (state.endOnNextTick) {
            state.endOnNextTick = false;
            return endWave(ctx, world, config, state);
        }
        switch (state.waveState) {
            case SPAWNING -> {
                placeSome(ctx, world, config, state, config.spawnPerTick());
                if (state.toPlace.isEmpty()) {
                    // nothing was placed: close the wave at once
                    if (state.placedThisWave == 0) {
                        return endWave(ctx, world, config, state);
                    }
                    state.waveState = WaveState.FIGHTING;
                    state.lastSweepAt = now;
                    ctx.note("event.neroevents.wave.started", state.waveIndex + 1, waves);
                }
                return TickResult.progress(state.waveIndex, waves);
            }
            case FIGHTING -> {
                // Living mobs are checked every SWEEP_TICKS ticks rather than every tick.
                if (now - state.lastSweepAt >= SWEEP_TICKS) {
                    state.lastSweepAt = now;
                    state.alive.removeIf(world::isGone);
                    if (state.alive.isEmpty()) {
                        return endWave(ctx, world, config, state);
                    }
                }
                // Clamping keeps an index past the last wave from throwing.
                WaveTable.Wave wave = config.waves().get(Math.min(state.waveIndex, waves - 1));
                // The timeout counts from beginWave, so spawning time is included. A wave started
                // at tick 1000 with a timeout of 1200 ends at 2200.
                if (now >= state.waveStartedAt + wave.timeoutTicks()) {
                    // the wave timed out: whoever still lives counts as escaped
                    state.alive.removeIf(world::isGone);
                    return endWave(ctx, world, config, state);
                }
                return TickResult.progress(state.waveIndex, waves);
            }
            case WAITING -> {
                // endWave has already advanced the index, so this is the upcoming wave, and its
                // delay sets the pause.
                WaveTable.Wave next = config.waves().get(Math.min(state.waveIndex, waves - 1));
                if (now >= state.waveEndedAt + next.delayTicks()) {
                    beginWave(ctx, world, config, state);
                }
                return TickResult.progress(state.waveIndex, waves);
            }
        }
        return TickResult.proceed();
    }

    @Override
    public EventOutcome onTimeout(PayloadContext ctx, Config config, State state) {
        // the raid ran out of time before its last wave ended
        return EventOutcome.FAILURE;
    }

    @Override
    public void onCleanup(PayloadContext ctx, Config config, State state) {
        CreatureWorld world = worlds.apply(ctx);
        if (world != null) {
            if (state.handle != null) {
                world.closeWave(state.handle);
            }
            // every wave this run created, living or dead: nothing outlives its run
            for (UUID waveId : state.waveIds) {
                world.sweepWave(waveId);
            }
        }
        state.handle = null;
        state.toPlace.clear();
        state.alive.clear();
        state.pending.clear();
        forget(state);
    }

    @Override
    public CompoundTag saveState(State state) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("waveIndex", state.waveIndex);
        tag.putString("waveState", state.waveState.name());
        tag.putLong("waveStartedAt", state.waveStartedAt);
        tag.putLong("waveEndedAt", state.waveEndedAt);
        tag.putString("waveIds", joinIds(state.waveIds));
        tag.putInt("totalPlaced", state.totalPlaced);
        // Read through the synchronized accessor.
        tag.putInt("killedByPlayers", state.killedByPlayers());
        tag.putInt("escaped", state.escaped);
        return tag;
    }

    @Override
    public State loadState(EventInstance instance, Config config, CompoundTag tag) {
        State state = new State(instance.id(), instance.dimension());
        // Negative saved values are clamped to zero.
        state.waveIndex = Math.max(0, tag.getIntOr("waveIndex", 0));
        String phase = tag.getStringOr("waveState", WaveState.SPAWNING.name());
        // The saved form is the enum name, matched without regard to case.
        state.waveState = WaveState.valueOf(phase.toUpperCase(Locale.ROOT));
        state.waveStartedAt = tag.getLongOr("waveStartedAt", 0L);
        state.waveEndedAt = tag.getLongOr("waveEndedAt", 0L);
        // An empty or absent string yields no ids.
        state.waveIds.addAll(splitIds(tag.getStringOr("waveIds", "")));
        state.totalPlaced = Math.max(0, tag.getIntOr("totalPlaced", 0));
        state.killedByPlayers = Math.max(0, tag.getIntOr("killedByPlayers", 0));
        state.escaped = Math.max(0, tag.getIntOr("escaped", 0));
        return state;
    }

    @Override
    public ResumeResult onResume(PayloadContext ctx, Config config, State state) {
        // Registered before the world check, so damage events route even while no world is
        // available.
        LIVE.put(state.instanceId, state);
        CreatureWorld world = worlds.apply(ctx);
        if (world == null) {
            return ResumeResult.ok();
        }
        world.resetIndex();
        // A WAITING state has no live wave to rebuild and keeps its timing. SPAWNING becomes
        // FIGHTING, so spawns that were planned but not yet made are not restored.
        if (state.waveState == WaveState.SPAWNING || state.waveState == WaveState.FIGHTING) {
            // The current wave's id was recorded only when the list is longer than the index. A
            // wave opened without an id is skipped here.
            if (state.waveIds.size() > state.waveIndex) {
                // Wave ids are appended in order, so the last one belongs to the current wave.
                UUID current = state.waveIds.get(state.waveIds.size() - 1);
                for (UUID mob : world.findWave(current)) {
                    EventEntityIndex.bind(mob, state.instanceId);
                    state.alive.add(mob);
                }
            }
            // resume the fight with what survived, and close at once if nothing did
            state.waveState = WaveState.FIGHTING;
            state.lastSweepAt = ctx.now();
            state.endOnNextTick = state.alive.isEmpty();
        }
        return ResumeResult.ok();
    }

    // ----- the cycle --------------------------------------------------------------------------------------------

    /** Opens the handle for the current wave and plans its mobs, scaled to who is here now. */
    private void beginWave(PayloadContext ctx, CreatureWorld world, Config config, State state) {
        WaveTable.Wave wave = config.waves().get(state.waveIndex);
        // A dimension missing from the map counts as nobody online.
        int online = ctx.world().onlinePlayersPerDimension().getOrDefault(ctx.dimension(), 0);
        List<WaveTable.Planned> plan = WaveTable.scaled(wave, online, config.scalePerOnline(),
                config.soloScale(), config.maxPerWave(), knownTypes);
        int budget = WaveTable.total(plan);
        // A plan of zero mobs reserves no handle.
        state.handle = budget > 0 ? world.reserveWave(budget) : null;
        state.toPlace.clear();
        if (state.handle != null) {
            UUID waveId = world.waveId(state.handle);
            // A wave without an id is not recorded, so cleanup cannot sweep it and resume cannot
            // re-find it.
            if (waveId != null) {
                state.waveIds.add(waveId);
            }
            state.toPlace.addAll(WaveTable.flatten(plan, ctx.random()));
        }
        // a budget that never opened (or plans nothing) leaves nothing to place, so the
        // wave ends as empty on the next spawning tick
        state.placedThisWave = 0;
        state.waveStartedAt = ctx.now();
        state.waveState = WaveState.SPAWNING;
    }

    /** Spawns up to {@code maxAttempts} planned mobs somewhere in the placement ring. */
    private static void placeSome(PayloadContext ctx, CreatureWorld world, Config config, State state, int maxAttempts) {
        BlockPos anchor = ctx.anchor();
        int attempts = 0;
        while (attempts < maxAttempts && !state.toPlace.isEmpty()) {
            // The mob is taken off the queue before any check. A failed placement drops that mob
            // instead of retrying it, and still costs an attempt.
            Identifier type = state.toPlace.removeFirst();
            attempts++;
            // With no anchor or handle, the queue just drains. This lets the wave reach its
            // empty-close path.
            if (anchor == null || state.handle == null) {
                continue;
            }
            BlockPos pos = WaveSpawner.ringPosition(ctx.world(), ctx.dimension(), anchor,
                    config.ringMin(), config.ringMax(), ctx.random());
            // Positions the protection layer forbids are skipped like an exhausted ring.
            if (pos == null || !ctx.protection().mayAffect(ctx.dimension(), pos).allowed()) {
                continue;
            }
            UUID mob = world.spawnWithin(state.handle, type, pos);
            if (mob != null) {
                EventEntityIndex.bind(mob, state.instanceId);
                state.alive.add(mob);
                state.placedThisWave++;
                state.totalPlaced++;
            }
        }
    }

    /** Closes the current wave, grants its credit, advances, and resolves when it was the last. */
    private static TickResult endWave(PayloadContext ctx, CreatureWorld world,
                                      Config config, State state) {
        // The living are counted as escaped before the set is cleared. On a timeout, the sweep
        // just before has already removed the gone.
        state.escaped += state.alive.size();
        if (state.handle != null) {
            world.closeWave(state.handle);
            state.handle = null;
        }
        // the wave's living are released: drop their index entries
        for (UUID mob : state.alive) {
            EventEntityIndex.unbind(mob);
        }
        state.alive.clear();
        state.toPlace.clear();
        // Every player inside the bounds when the wave closes gets survival credit for this wave
        // index. Their credits are handed over at once.
        if (config.survivalCredit()) {
            for (UUID player : world.playersInBounds(ctx.bounds())) {
                state.pending.survival(player, state.waveIndex);
            }
            world.drain(state.pending);
        }
        state.waveIndex++;
        int waves = config.waves().size();
        if (state.waveIndex >= waves) {
            // The last wave resolves here and leaves waveState as it was. The outcome is weighed
            // over all waves' placements.
            return TickResult.resolved(succeeded(state.killedByPlayers(), state.totalPlaced,
                    config.successKillFraction()) ? EventOutcome.SUCCESS : EventOutcome.FAILURE);
        }
        state.waveState = WaveState.WAITING;
        state.waveEndedAt = ctx.now();
        return TickResult.progress(state.waveIndex, waves);
    }

    /** Player kills required: the declared share of what was placed, rounded up. */
    static boolean succeeded(int kills, int placed, double fraction) {
        // With fraction 0.5 and 7 placed, ceil(3.5) means 4 kills are needed. With nothing placed,
        // or a fraction of 0, zero kills suffice.
        return kills >= (int) Math.ceil(fraction * placed);
    }

    // ----- crediting --------------------------------------------------------------------------------------------

    /**
     * Routes a damage event to the live instance it names, and counts the kill when the victim is dead or dying.
     */
    public static void onDamage(UUID instanceId, LivingEntity victim, DamageSource source, float amount) {
        // A missing id, an instance not live in this runtime, or a null victim is ignored.
        State state = instanceId == null ? null : LIVE.get(instanceId);
        if (state == null || victim == null) {
            return;
        }
        state.pending.damage(source, amount);
        if (victim.isDeadOrDying()) {
            // The server is null when the victim is not in a ServerLevel, and the entity is null
            // for a null source. Both are passed on as null.
            MinecraftServer server = victim.level() instanceof ServerLevel level ? level.getServer() : null;
            recordKill(state, victim.getUUID(), Contributions.attributable(server, source == null ? null : source.getEntity()));
        }
    }

    /**
     * Counts an attributable kill toward the fraction. Idempotent per victim: a death seen twice must not move the
     * outcome.
     */
    static boolean recordKill(State state, UUID victim, boolean attributable) {
        if (!attributable || victim == null) {
            return false;
        }
        synchronized (state) {
            // The first sighting of a victim counts. Any repeat returns false without changing the
            // tally.
            if (!state.counted.add(victim)) {
                return false;
            }
            state.killedByPlayers++;
            return true;
        }
    }

    // ----- helpers ----------------------------------------------------------------------------------------------

    /** The live state for an instance, if this runtime is the one running it. */
    static Optional<State> live(UUID instanceId) {
        return Optional.ofNullable(instanceId == null ? null : LIVE.get(instanceId));
    }

    private static void forget(State state) {
        // This drops both the damage routing and every index entry bound to this instance.
        LIVE.remove(state.instanceId);
        EventEntityIndex.clearInstance(state.instanceId);
    }

    /**
     * Whether an id names a registered entity type. When the registry cannot be reached, every type counts as
     * known from then on.
     */
    static boolean registeredEntityType(Identifier type) {
        // The flag is sticky: after one failed lookup the registry is never queried again. It is
        // volatile so every thread sees it.
        if (registryUnavailable) {
            return true;
        }
        try {
            return BuiltInRegistries.ENTITY_TYPE.containsKey(type);
        } catch (RuntimeException | LinkageError unavailable) {
            registryUnavailable = true;
            return true;
        }
    }

    /**
     * Comma-separated UUID strings. An empty list gives an empty string, which splitIds reads back
     * as an empty list.
     */
    static String joinIds(List<UUID> ids) {
        StringBuilder sb = new StringBuilder();
        for (UUID id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    static List<UUID> splitIds(String raw) {
        List<UUID> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        // Blank parts such as the middle of "a,,b" are skipped, and parts are trimmed.
        for (String part : raw.split(",")) {
            if (!part.isBlank()) {
                out.add(UUID.fromString(part.trim()));
            }
        }
        return out;
    }

    static void resetForTests() {
        LIVE.clear();
    }
}
