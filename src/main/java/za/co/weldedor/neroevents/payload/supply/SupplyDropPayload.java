/*
 * Runs a supply-drop event. onStart spawns a descending pod above the anchor, and tick polls it
 * through a PodWorld. tick resolves SUCCESS once the pod was opened and then lingered or sat empty
 * past a grace period, and EXPIRED if it landed but stayed unopened too long. If the pod vanishes
 * from a loaded chunk, the outcome is SUCCESS or FAILURE depending on whether it was opened.
 * Static onPodOpened/onPodBroken callbacks find the State in the static LIVE map and queue credits
 * that tick drains. Only onStart or onResume add a State to LIVE, and onCleanup removes it.
 */
package za.co.weldedor.neroevents.payload.supply;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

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
import za.co.weldedor.neroevents.payload.EventEntityIndex;
import za.co.weldedor.neroevents.payload.LootBudget;
import za.co.weldedor.neroevents.payload.PendingCredits;
import za.co.weldedor.neroevents.protect.Footprint;

/**
 * SUPPLY_DROP — drop a supply pod above the anchor site and resolve when it
 * has been opened and emptied, expired unopened, or disappeared.
 *
 * <p>This class owns config parsing and the per-instance runtime {@link State};
 * the pod itself is a {@link SupplyPodEntity}. The payload talks to the entity
 * through two seams: {@link PodWorld} for "go place / inspect this pod",
 * and the static {@code onPodOpened} / {@code onPodBroken} for the entity-to-payload
 * callbacks the pod fires when a player opens or breaks it.</p>
 */
public final class SupplyDropPayload implements PayloadType<SupplyDropPayload.Config, SupplyDropPayload.State> {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "supply_drop");
    public static final Identifier DEFAULT_LOOT =
        Identifier.fromNamespaceAndPath("neroevents", "pods/supply_tier1");
    /**
     * Minimum ticks between the first open and discarding a landed, empty pod; with firstOpenedAt
     * 1000, an emptied pod is removed from tick 1600 on.
     */
    static final long EMPTY_GRACE_TICKS = 600L;

    /** Live instances only — for the static entity → payload callbacks. */
    private static final Map<UUID, State> LIVE = new ConcurrentHashMap<>();

    /** Loot-table seam — lets tests bypass Minecraft's loot context. */
    @FunctionalInterface
    public interface LootRoller<T> {
        /**
         * Called only by rollPod, which passes the returned list on to LootBudget.clamp.
         */
        List<T> roll(Identifier table, int rolls, long seed);
    }

    /**
     * Decoded by CODEC, where each absent field takes its default. tier and pod_loot_budget are
     * decoded without a range, so onStart reads them through effectiveTier() and
     * effectiveBudget().
     */
    public record Config(
        /** Loot tier 1..3; out-of-range values fall back to 1. */
        int tier,
        /** Altitude above the anchor where the pod spawns before descending. */
        int podDropHeight,
        /** Free-fall speed, blocks/tick. */
        double descentBlocksPerTick,
        /** Linear drift magnitude, blocks/tick — a single random horizontal vector. */
        double driftBlocksPerTick,
        /** Loot table rolled into the pod. */
        Identifier lootTable,
        /** How many times the loot table is rolled into the pod's contents. */
        int lootRolls,
        /** Loot value budget per pod, clamped to 0..100000. */
        long podLootBudget,
        /** Ticks the pod lingers after opening before self-popping (≈ 5 min default). */
        int podLingerTicks,
        /** Ticks the landed pod waits for first open before expiring (≈ 10 min default). */
        int unopenedLingerTicks) implements PayloadConfig {

        /**
         * Range-checked fields fail decoding when out of bounds, for example pod_drop_height 200
         * against 32..160. tier and pod_loot_budget only draw warnings from validate.
         */
        public static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.INT.optionalFieldOf("tier", 1).forGetter(Config::tier),
            Codec.intRange(32, 160).optionalFieldOf("pod_drop_height", 80).forGetter(Config::podDropHeight),
            Codec.doubleRange(0.15, 0.60).optionalFieldOf("descent_blocks_per_tick", 0.35)
                .forGetter(Config::descentBlocksPerTick),
            Codec.doubleRange(0.0, 0.05).optionalFieldOf("drift_blocks_per_tick", 0.02)
                .forGetter(Config::driftBlocksPerTick),
            Identifier.CODEC.optionalFieldOf("loot_table", DEFAULT_LOOT).forGetter(Config::lootTable),
            Codec.intRange(1, 6).optionalFieldOf("loot_rolls", 3).forGetter(Config::lootRolls),
            Codec.LONG.optionalFieldOf("pod_loot_budget", 300L).forGetter(Config::podLootBudget),
            Codec.intRange(600, 72000).optionalFieldOf("pod_linger_ticks", 6000).forGetter(Config::podLingerTicks),
            Codec.intRange(600, 72000).optionalFieldOf("unopened_linger_ticks", 12000).forGetter(Config::unopenedLingerTicks)
        ).apply(inst, Config::new));

        /**
         * Same values as the codec defaults, which is what an empty config object decodes to.
         */
        public static final Config DEFAULT = new Config(1, 80, 0.35, 0.02, DEFAULT_LOOT, 3, 300L, 6000, 12000);

        public int effectiveTier() {
            // Tier 0 or 4 falls back to 1, while 1, 2 and 3 pass through unchanged.
            return tier >= 1 && tier <= 3 ? tier : 1;
        }

        public long effectiveBudget() {
            // Clamps into 0..100000: -50 becomes 0 and 250000 becomes 100000.
            return Math.max(0L, Math.min(100000L, podLootBudget));
        }
    }

    /** Per-event-instance runtime tracking. NBT-persisted via {@code saveState}. */
    public static final class State implements PayloadState {
        /**
         * Set from the event instance in createState, loadState and onResume; it is the LIVE key
         * that onCleanup removes.
         */
        @Nullable UUID instanceId;
        /**
         * Null until onStart spawns a pod; tick treats null as nothing left to watch and resolves.
         */
        @Nullable UUID podUuid;
        long spawnedAt;
        /**
         * 0 means not landed yet, which is why tick stores at least 1.
         */
        long landedAt;
        /**
         * Game time of the first open, only meaningful while openCount is above 0.
         */
        long firstOpenedAt;
        int openCount;
        /**
         * Drift chosen in onStart; it reaches the pod only through the PodSpec at spawn, and is
         * otherwise only saved and loaded.
         */
        double driftX;
        double driftZ;
        /**
         * Last observed block position, used by tick to tell an unloaded chunk from a removed pod.
         */
        @Nullable BlockPos lastKnown;
        /** Credits queued for players, delivered on tick. */
        final PendingCredits pending = new PendingCredits();

        @Nullable
        public UUID podUuid() {
            return podUuid;
        }

        public int openCount() {
            return openCount;
        }

        public long landedAt() {
            return landedAt;
        }

        /** Live reference to the credit queue (drained every tick). */
        public PendingCredits pending() {
            return pending;
        }
    }

    /** Minimal snapshot of a pod entity, returned by {@link PodWorld}. */
    public record PodStatus(boolean landed, boolean empty, BlockPos pos) {}

    /** Spec for pod placement (world-resolved at runtime). */
    public record PodSpec(
        UUID instanceId,
        double x, double y, double z,
        int tier,
        double descent, double driftX, double driftZ,
        Identifier lootTable, int lootRolls, long lootBudget,
        long seedBase) {}

    /**
     * Pod-world abstraction. The payload never holds an entity reference directly;
     * it spawns pods, reads their status, checks whether a position is loaded, or
     * discards them by UUID. A null return means "the pod is not currently available".
     */
    public interface PodWorld {
        /**
         * Used once at start, on the block above the anchor.
         */
        boolean canSeeSky(BlockPos pos);

        @Nullable
        UUID spawnPod(PodSpec spec);

        @Nullable
        PodStatus pod(UUID uuid);

        /**
         * Lets tick keep waiting while the pod's last chunk is unloaded, instead of counting the
         * pod as gone.
         */
        boolean isLoaded(BlockPos pos);

        void discard(UUID uuid);
    }

    /**
     * Resolves a PodWorld from the context on each call; a null result is treated by every caller
     * as no world.
     */
    private final Function<PayloadContext, PodWorld> worlds;

    public SupplyDropPayload() {
        // Default wiring: only a ServerPayloadContext with a non-null level gets a ServerPodWorld.
        // Every other context maps to null, so onStart skips and tick resolves at once.
        this(ctx -> {
            if (ctx instanceof ServerPayloadContext s) {
                final ServerLevel level = s.level();
                return level == null ? null : new ServerPodWorld(level);
            }
            return null;
        });
    }

    public SupplyDropPayload(final Function<PayloadContext, PodWorld> worlds) {
        // Accepts any function from context to PodWorld, so the payload can run without a
        // Minecraft level.
        this.worlds = worlds;
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public MapCodec<Config> configCodec() {
        return Config.CODEC;
    }

    @Override
    public List<String> validate(final Config config) {
        // Collects human-readable warnings. Each one reports a value the payload still accepts,
        // with tier and budget handled by the effective clamps.
        final List<String> out = new ArrayList<>();
        if (config.tier() < 1 || config.tier() > 3) {
            out.add("tier " + config.tier() + " is outside 1..3; using 1");
        }
        if (config.podLootBudget() < 0L || config.podLootBudget() > 100000L) {
            out.add("pod_loot_budget is outside 0..100000; clamped");
        }
        // Tables in other namespaces draw a warning instead of being checked at load.
        if (!"neroevents".equals(config.lootTable().getNamespace())) {
            out.add("loot table outside the neroevents namespace is not validated at load");
        }
        return out;
    }

    /**
     * With anchor y 64 and pod_drop_height 80, the cylinder spans y 0 to 160: 64 blocks below the
     * anchor and 16 above the spawn height.
     */
    @Override
    public Footprint footprint(
            final EventDefinition definition,
            final Config config,
            final Identifier dimension,
            final BlockPos anchor) {
        // An 8-block-radius vertical corridor around the landing site that
        // encloses the whole descent path.
        return Footprint.cylinder(dimension, anchor, 8,
            anchor.getY() - 64, anchor.getY() + config.podDropHeight() + 16);
    }

    @Override
    public State createState(final EventInstance instance, final Config config) {
        // The pod fields stay empty until onStart; only the instance id is known here.
        final State state = new State();
        state.instanceId = instance.id();
        return state;
    }

    @Override
    public StartResult onStart(final PayloadContext ctx, final Config config, final State state) {
        final PodWorld world = worlds.apply(ctx);
        final BlockPos anchor = ctx.anchor();
        // A missing world or anchor is reported as no_room, the same reason as a failed spawn.
        if (world == null || anchor == null) return StartResult.skip("no_room");
        if (ctx instanceof ServerPayloadContext s) {
            // Runs before the sky check, so it happens even when the start is then skipped for
            // no_sky.
            EventEntityIndex.resetForServer(s.server());
        }
        // Tested one block above the anchor; in ServerPodWorld an unloaded position also reads as
        // no sky.
        if (!world.canSeeSky(anchor.above())) return StartResult.skip("no_sky");
        // A random angle gives a drift vector whose length is exactly drift_blocks_per_tick. At
        // 0.02 and theta = pi/2, driftX is about 0 and driftZ is 0.02.
        final double theta = ctx.random().nextDouble() * Math.PI * 2.0;
        state.driftX = Math.cos(theta) * config.driftBlocksPerTick();
        state.driftZ = Math.sin(theta) * config.driftBlocksPerTick();
        final UUID instance = ctx.instance().id();
        // Spawns at the anchor block's centre raised by pod_drop_height, so anchor (10, 64, -3)
        // with height 80 gives (10.5, 144, -2.5). Tier and budget go through the clamping
        // accessors, and the instance seed becomes seedBase.
        final UUID pod = world.spawnPod(new PodSpec(
            instance,
            anchor.getX() + 0.5,
            anchor.getY() + config.podDropHeight(),
            anchor.getZ() + 0.5,
            config.effectiveTier(),
            config.descentBlocksPerTick(),
            state.driftX, state.driftZ,
            config.lootTable(),
            config.lootRolls(),
            config.effectiveBudget(),
            ctx.instance().seed()));
        if (pod == null) return StartResult.skip("no_room");
        // The pod is bound and LIVE filled only after a pod exists, so callbacks never reach an
        // instance whose start was skipped.
        EventEntityIndex.bind(pod, instance);
        state.instanceId = instance;
        state.podUuid = pod;
        state.spawnedAt = ctx.now();
        // Seeded with the spawn height so tick can check for an unloaded chunk before the first
        // status read.
        state.lastKnown = anchor.above(config.podDropHeight());
        LIVE.put(instance, state);
        return StartResult.ok();
    }

    @Override
    public TickResult tick(final PayloadContext ctx, final Config config, final State state) {
        // Deliver any queued supply credits every tick.
        if (ctx instanceof ServerPayloadContext s) {
            // Drained before any return below, so credits queued since the last tick are delivered
            // even when the event resolves on this tick.
            state.pending.drainInto(s);
        }
        final long now = ctx.now();
        final PodWorld world = worlds.apply(ctx);
        final UUID podId = state.podUuid;
        // Without a world or pod there is nothing to poll: the outcome is SUCCESS if anyone opened
        // the pod, otherwise FAILURE.
        if (world == null || podId == null) {
            return TickResult.resolved(state.openCount > 0 ? EventOutcome.SUCCESS : EventOutcome.FAILURE);
        }

        final PodStatus status = world.pod(podId);
        // If lastKnown is null there is no position to check, so a missing pod resolves at once.
        if (status == null) {
            // Distinguish "chunk unloaded" (keep ticking) from "genuinely gone".
            if (state.lastKnown != null && !world.isLoaded(state.lastKnown)) return TickResult.proceed();
            return TickResult.resolved(state.openCount > 0 ? EventOutcome.SUCCESS : EventOutcome.FAILURE);
        }

        state.lastKnown = status.pos();
        // landedAt is stamped once, on the first tick that sees the pod landed. Math.max keeps a
        // landing at time 0 from reading as unlanded, and progress moves to 1 of 2.
        if (status.landed() && state.landedAt == 0L) {
            state.landedAt = Math.max(1L, now);
            ctx.progress(1, 2);
        }
        // The checks run in this order: opened and lingered, unopened expiry, emptied grace. With
        // firstOpenedAt 1000 and pod_linger_ticks 6000, the pod is discarded at 7000 whatever its
        // contents.
        if (state.openCount > 0 && now >= state.firstOpenedAt + config.podLingerTicks()) {
            world.discard(podId);
            return TickResult.resolved(EventOutcome.SUCCESS);
        }
        // Counts from landing, not spawning: landedAt 500 with unopened_linger_ticks 12000 expires
        // at 12500. A pod still falling never expires here.
        if (state.openCount == 0 && state.landedAt > 0L && now >= state.landedAt + config.unopenedLingerTicks()) {
            world.discard(podId);
            return TickResult.resolved(EventOutcome.EXPIRED);
        }
        // A landed, opened, empty pod is removed once EMPTY_GRACE_TICKS have passed since the
        // first open. This can end the event before pod_linger_ticks when that setting is above
        // 600.
        if (status.landed() && status.empty() && state.openCount > 0
                && now >= state.firstOpenedAt + EMPTY_GRACE_TICKS) {
            world.discard(podId);
            return TickResult.resolved(EventOutcome.SUCCESS);
        }
        // Re-reports progress every 20 ticks counted from spawn: 0 of 2 while falling, 1 of 2 once
        // landed.
        if (((now - state.spawnedAt) % 20L) == 0L) {
            ctx.progress(status.landed() ? 1 : 0, 2);
        }
        return TickResult.proceed();
    }

    @Override
    public EventOutcome onTimeout(final PayloadContext ctx, final Config config, final State state) {
        // On timeout, a never-opened pod gives EXPIRED rather than FAILURE.
        return state.openCount > 0 ? EventOutcome.SUCCESS : EventOutcome.EXPIRED;
    }

    @Override
    public void onCleanup(final PayloadContext ctx, final Config config, final State state) {
        final UUID podId = state.podUuid;
        // Discards the pod when a world is available, and unbinds it from the index either way.
        if (podId != null) {
            final PodWorld world = worlds.apply(ctx);
            if (world != null) world.discard(podId);
            EventEntityIndex.unbind(podId);
        }
        final UUID instance = state.instanceId;
        // Removing the LIVE entry turns later open or break callbacks for this instance into
        // no-ops.
        if (instance != null) {
            LIVE.remove(instance);
            EventEntityIndex.clearInstance(instance);
        }
        // Queued credits not yet drained are dropped here.
        state.pending.clear();
    }

    @Override
    public CompoundTag saveState(final State state) {
        final CompoundTag tag = new CompoundTag();
        // The tag holds neither instanceId nor the credit queue; loadState takes the id from the
        // EventInstance and starts with an empty queue.
        final UUID pod = state.podUuid;
        if (pod != null) tag.putString("pod", pod.toString());
        tag.putLong("spawned_at", state.spawnedAt);
        tag.putLong("landed_at", state.landedAt);
        tag.putLong("first_opened_at", state.firstOpenedAt);
        tag.putInt("open_count", state.openCount);
        tag.putDouble("drift_x", state.driftX);
        tag.putDouble("drift_z", state.driftZ);
        final BlockPos last = state.lastKnown;
        // Stored packed with BlockPos.asLong and read back with BlockPos.of in loadState.
        if (last != null) tag.putLong("last_known", last.asLong());
        return tag;
    }

    @Override
    public State loadState(final EventInstance instance, final Config config, final CompoundTag tag) {
        final State state = new State();
        state.instanceId = instance.id();
        // An absent "pod" key yields the empty default and leaves podUuid null, which makes
        // onResume refuse.
        final String pod = tag.getStringOr("pod", "");
        if (!pod.isEmpty()) state.podUuid = UUID.fromString(pod);
        state.spawnedAt = tag.getLongOr("spawned_at", 0L);
        state.landedAt = tag.getLongOr("landed_at", 0L);
        state.firstOpenedAt = tag.getLongOr("first_opened_at", 0L);
        // Negative counts in the tag are raised to 0.
        state.openCount = Math.max(0, tag.getIntOr("open_count", 0));
        state.driftX = tag.getDoubleOr("drift_x", 0.0);
        state.driftZ = tag.getDoubleOr("drift_z", 0.0);
        // Only set when the key exists, so a missing position stays null instead of decoding the
        // 0L fallback.
        if (tag.contains("last_known")) state.lastKnown = BlockPos.of(tag.getLongOr("last_known", 0L));
        return state;
    }

    @Override
    public ResumeResult onResume(final PayloadContext ctx, final Config config, final State state) {
        if (ctx instanceof ServerPayloadContext s) {
            // Reset before the bind below, matching the order in onStart.
            EventEntityIndex.resetForServer(s.server());
        }
        final UUID instance = ctx.instance().id();
        state.instanceId = instance;
        final UUID pod = state.podUuid;
        // A state saved before a pod spawned has nothing to watch, so resume is refused.
        if (pod == null) return ResumeResult.refuse("resume_failed");
        EventEntityIndex.bind(pod, instance);
        // LIVE lives only in memory, so after loading it must be refilled here before open or
        // break callbacks count.
        LIVE.put(instance, state);
        return ResumeResult.ok();
    }

    /* ------------------------------------------------------------------------
     * Entity → payload callbacks
     * ------------------------------------------------------------------------ */

    /**
     * Server-side open seam: takes the opening player's UUID and the overworld
     * game time, then delegates to the UUID-based overload.
     */
    public static void onPodOpened(final MinecraftServer server,
                                    final UUID instanceId, final UUID podUuid,
                                    final ServerPlayer player) {
        // Converts the player to a UUID and uses the overworld game time as the clock for
        // firstOpenedAt.
        onPodOpened(instanceId, podUuid, player.getUUID(),
            server.overworld().getGameTime());
    }

    /**
     * The first open queues the supply claim and starts the linger timer;
     * later opens only queue extra loot credit.
     */
    public static void onPodOpened(final UUID instanceId, final UUID podUuid,
                                   @Nullable final UUID player, final long now) {
        // Each mismatch returns silently: no live instance, no player, or a pod UUID other than
        // the one the state tracks.
        final State state = LIVE.get(instanceId);
        if (state == null) return;
        if (player == null) return;
        if (!podUuid.equals(state.podUuid)) return;
        // Only the first open sets firstOpenedAt, and the linger and grace timers in tick count
        // from it.
        if (state.openCount == 0) {
            state.pending.supplyClaim(player, podUuid);
            state.firstOpenedAt = now;
        } else {
            // Extra opens grant a little loot but no process or instance credit.
            state.pending.loot(player, "pod:" + podUuid);
        }
        // Incremented for every accepted open, the first and each later one.
        state.openCount++;
    }

    /** Server-side break seam — mirrors {@link #onPodOpened(MinecraftServer,
     * UUID, UUID, ServerPlayer)}. */
    public static void onPodBroken(final MinecraftServer server,
                                    final UUID instanceId, final UUID podUuid,
                                    final ServerPlayer player) {
        onPodBroken(instanceId, podUuid, player.getUUID(),
            server.overworld().getGameTime());
    }

    /** Breaking the pod counts the same as opening it. */
    public static void onPodBroken(final UUID instanceId, final UUID podUuid,
                                   @Nullable final UUID player, final long now) {
        // Shares every check and counter of onPodOpened, so a break before any open counts as the
        // first open, and a later one only adds loot.
        onPodOpened(instanceId, podUuid, player, now);
    }

    public static boolean isLive(final UUID instanceId) {
        // Checks for null first, because ConcurrentHashMap.containsKey throws on a null key.
        return instanceId != null && LIVE.containsKey(instanceId);
    }

    /* ------------------------------------------------------------------------
     * Loot rolling (test-friendly seam)
     * ------------------------------------------------------------------------ */

    public static <T> List<T> rollPod(final LootRoller<T> roller,
                                      final ToLongFunction<T> value,
                                      final Identifier table, final int rolls, final long seed, final long budget) {
        // Rolls the table, then passes the list, the budget and the per-item value function to
        // LootBudget.clamp.
        return LootBudget.clamp(roller.roll(table, rolls, seed), budget, value);
    }

    static void resetForTests() {
        // Clears only the static LIVE map and leaves EventEntityIndex untouched.
        LIVE.clear();
    }

    /* ------------------------------------------------------------------------
     * Production PodWorld — a Minecraft-backed impl
     * ------------------------------------------------------------------------ */

    static final class ServerPodWorld implements PodWorld {
        private final ServerLevel level;

        ServerPodWorld(final ServerLevel level) {
            this.level = level;
        }

        @Override
        public boolean canSeeSky(final BlockPos pos) {
            // Returns false for an unloaded position before asking the level about the sky.
            return isLoaded(pos) && level.canSeeSky(pos);
        }

        @Override
        @Nullable
        public UUID spawnPod(final PodSpec spec) {
            // A null from create or a rejected addFreshEntity both become a null UUID, which
            // onStart reports as no_room.
            final SupplyPodEntity pod = SupplyPodEntity.create(level, spec);
            if (pod == null) return null;
            if (!level.addFreshEntity(pod)) return null;
            return pod.getUUID();
        }

        @Override
        @Nullable
        public PodStatus pod(final UUID uuid) {
            final Entity entity = level.getEntity(uuid);
            // A removed pod or an entity of another type reads as missing.
            if (!(entity instanceof SupplyPodEntity pod) || pod.isRemoved()) return null;
            return new PodStatus(pod.isLanded(), pod.contentsEmpty(), pod.blockPosition());
        }

        @Override
        public boolean isLoaded(final BlockPos pos) {
            // Converts block to chunk coordinates by arithmetic shift, so x = -17 gives chunk -2.
            // getChunkNow returns null for a chunk that is not loaded instead of loading it.
            return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
        }

        @Override
        public void discard(final UUID uuid) {
            final Entity entity = level.getEntity(uuid);
            // Does nothing when the UUID does not resolve to a SupplyPodEntity, so discarding a
            // pod that is already gone has no effect.
            if (entity instanceof SupplyPodEntity pod) pod.discard();
        }
    }
}
