/*
 * Runs a boss event through the payload lifecycle. preflight checks that nerocreatures is loaded
 * and that the daily budget covers the expected reward, and onStart summons the boss through a
 * CreatureWorld. tick drains pending damage credit and, at most every CHECK_TICKS unless flagged,
 * resolves SUCCESS on a defeat or ESCAPED after MISSING_TICKS of absence; onCleanup discards a
 * boss whose fight was not won. Each State is kept in the static LIVE map by instance id, which
 * the static onDamage and requestCheck hooks read between ticks. saveState and loadState keep the
 * boss UUID, fight id and absence timer, and onResume registers them again.
 */
package za.co.weldedor.neroevents.creatures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.compat.creatures.CreaturesBridge;
import za.co.weldedor.neroevents.compat.creatures.CreaturesCompat;
import za.co.weldedor.neroevents.config.NeroEventsConfig;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.PayloadConfig;
import za.co.weldedor.neroevents.event.PayloadContext;
import za.co.weldedor.neroevents.event.PayloadState;
import za.co.weldedor.neroevents.event.PayloadType;
import za.co.weldedor.neroevents.event.ResumeResult;
import za.co.weldedor.neroevents.event.RewardSpec;
import za.co.weldedor.neroevents.event.SchedulerSnapshot;
import za.co.weldedor.neroevents.event.StartResult;
import za.co.weldedor.neroevents.event.TickResult;
import za.co.weldedor.neroevents.payload.EventEntityIndex;
import za.co.weldedor.neroevents.payload.PendingCredits;
import za.co.weldedor.neroevents.protect.Footprint;

/**
 * Summon a NeroCreatures boss at the anchor, end when it is dead
 * ({@link EventOutcome#SUCCESS}) or gone for too long ({@link EventOutcome#ESCAPED}).
 *
 * <p>Item reward lines on a boss event draw a warning, since NeroCreatures already
 * drops the boss's own items.
 */
public final class BossPayload implements PayloadType<BossPayload.Config, BossPayload.State> {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "boss");

    /** Default boss when a definition names none. */
    public static final Identifier CINDER_TYRANT = Identifier.fromNamespaceAndPath(
            "nerocreatures", "cinder_tyrant");

    /** SUCCESS at once on death; ESCAPED after a minute of nothing to fight. */
    public static final int MISSING_TICKS = 1200;

    /**
     * Minimum ticks between defeat checks in tick, unless checkNow forces one sooner.
     */
    static final int CHECK_TICKS = 20;

    /** Source tag for bosses this payload summons. */
    static final String SOURCE = "payload:boss";

    /**
     * Live states by instance id. onStart, tick and onResume write to it, onCleanup removes from
     * it, and the static hooks read it from outside the tick, hence a concurrent map.
     */
    private static final Map<UUID, State> LIVE = new ConcurrentHashMap<>();
    /**
     * Definition ids already warned about, so the item-line warning is logged at most once per
     * definition id until resetForTests clears the set.
     */
    private static final Set<Identifier> WARNED = ConcurrentHashMap.newKeySet();

    private final Function<PayloadContext, CreatureWorld> worlds;
    private final BooleanSupplier available;
    /**
     * Reward value per participant, read only by preflight's budget check.
     */
    private final LongSupplier valuePerParticipant;

    public BossPayload(final CreaturesBridge bridge) {
        this(ServerCreatureWorld.factory(bridge, SOURCE), CreaturesCompat::available,
                NeroEventsConfig.BOSS_CREATURES_REWARD_VALUE_PER_PARTICIPANT::get);
    }

    /** Test constructor: the creature world, availability and reward value are supplied. */
    public BossPayload(final Function<PayloadContext, CreatureWorld> worlds,
            final BooleanSupplier available, final LongSupplier valuePerParticipant) {
        this.worlds = worlds;
        this.available = available;
        this.valuePerParticipant = valuePerParticipant;
    }

    public record Config(Identifier bossId, int arenaRadius) implements PayloadConfig {
        /**
         * boss_id defaults to CINDER_TYRANT and arena_radius to 24; a radius outside 8..48 fails
         * decoding.
         */
        public static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
                Identifier.CODEC.optionalFieldOf("boss_id", CINDER_TYRANT).forGetter(Config::bossId),
                Codec.intRange(8, 48).optionalFieldOf("arena_radius", 24).forGetter(Config::arenaRadius)
        ).apply(inst, Config::new));
    }

    /** Per-instance runtime state. */
    public static final class State implements PayloadState {
        final UUID instanceId;
        final Identifier dimension;
        /**
         * Set by onStart or loadState. While null there is no boss to check, so tick only drains
         * credit and proceeds.
         */
        @Nullable UUID bossUuid;
        @Nullable UUID fightId;
        /**
         * Game time at which the boss was first found gone, or -1 while it is present or has not
         * been missed.
         */
        long missingSince = -1L;
        final PendingCredits pending = new PendingCredits();
        /**
         * Set by requestCheck, possibly off the tick, hence volatile. It makes the next tick's
         * check due whatever the interval.
         */
        volatile boolean checkNow;
        /**
         * MIN_VALUE means never checked, which makes the next check due at once; onStart and
         * onResume overwrite it with the current time.
         */
        long lastCheckAt = Long.MIN_VALUE;

        State(final UUID instanceId, final Identifier dimension) {
            this.instanceId = instanceId;
            this.dimension = dimension;
        }

        @Nullable public UUID bossUuid() {
            return bossUuid;
        }

        @Nullable public UUID fightId() {
            return fightId;
        }

        public long missingSince() {
            return missingSince;
        }

        public PendingCredits pending() {
            return pending;
        }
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
    public Optional<String> preflight(final SchedulerSnapshot snapshot, final EventDefinition definition) {
        if (!snapshot.loadedMods().contains("nerocreatures")) {
            return Optional.of("no_creatures");
        }
        // Negative config values count as zero and expected participants as at least one, and the
        // product saturates at Long.MAX_VALUE. For example, 100 per participant with 5 expected
        // needs 500, and the event is refused with budget when less than that remains.
        final long perParticipant = Math.max(0L, valuePerParticipant.getAsLong());
        final long expected = Math.max(1, snapshot.expectedParticipants());
        final long needed = perParticipant > Long.MAX_VALUE / expected
                ? Long.MAX_VALUE
                : perParticipant * expected;
        return snapshot.remainingDailyBudget() < needed
                ? Optional.of("budget")
                : Optional.empty();
    }

    @Override
    public Footprint footprint(final EventDefinition definition, final Config config,
            final Identifier dimension, final BlockPos anchor) {
        // A radius-16 cylinder from 4 blocks below to 24 above the anchor; the config's arena
        // radius plays no part in it.
        return Footprint.cylinder(dimension, anchor, 16, anchor.getY() - 4, anchor.getY() + 24);
    }

    @Override
    public State createState(final EventInstance instance, final Config config) {
        final EventDefinition def = instance.definition();
        // WARNED.add is true only the first time a definition id is seen, so the warnings are
        // logged once even though createState runs for every instance.
        if (WARNED.add(def.id())) {
            for (final String warning : itemLineWarnings(def)) {
                NeroEventsCommon.LOGGER.warn("[NeroEvents] {}: {}", def.id(), warning);
            }
        }
        return new State(instance.id(), instance.dimension());
    }

    /**
     * Authors sometimes read "boss" as "boss loot" and add item lines. NeroCreatures
     * already drops the boss's own loot, so a line here doubles it - not a crash, just
     * surprising enough to be worth one warning per event definition.
     *
     * @return one message per problem found; empty for a clean definition
     */
    public static List<String> itemLineWarnings(final EventDefinition definition) {
        final List<String> out = new ArrayList<>();
        // Both the main reward lines and the top-bonus lines are scanned; a single ITEM line in
        // either gives the one warning.
        final boolean items = definition.rewards().lines().stream()
                .anyMatch(l -> l.kind() == RewardSpec.RewardLine.Kind.ITEM)
                || definition.rewards().topBonus().stream()
                .anyMatch(l -> l.kind() == RewardSpec.RewardLine.Kind.ITEM);
        if (items) {
            out.add("item lines on a boss payload are paid twice - NeroCreatures already drops boss items");
        }
        return out;
    }

    @Override
    public StartResult onStart(final PayloadContext ctx, final Config config, final State state) {
        final CreatureWorld world = worlds.apply(ctx);
        final BlockPos anchor = ctx.anchor();
        // Checks run in order: no world or anchor gives no_room, then a missing addon gives
        // no_creatures, then an id outside bossIds gives boss_unknown.
        if (world == null || anchor == null) {
            return StartResult.skip("no_room");
        }
        if (!available.getAsBoolean()) {
            return StartResult.skip("no_creatures");
        }
        if (!world.bossIds().contains(config.bossId())) {
            // An absent addon and a typoed id get different skip reasons.
            return StartResult.skip("boss_unknown");
        }
        world.resetIndex(); // rebuild-on-adopt
        final Optional<CreaturesBridge.SummonedBoss> summoned = world.summon(anchor,
                config.bossId());
        // A summon without an entity UUID counts as a refusal, since tick needs that UUID to
        // follow the boss.
        if (summoned.isEmpty() || summoned.get().entityUuid() == null) {
            return StartResult.skip("boss_refused");
        }
        state.bossUuid = summoned.get().entityUuid();
        state.fightId = summoned.get().fightId();
        // Fresh timers: no absence yet, and the first check falls due CHECK_TICKS after the start.
        state.missingSince = -1L;
        state.lastCheckAt = ctx.now();
        // Binding the UUID lets EventDamageHooks route damage on the boss to onDamage, and the
        // LIVE entry lets that hook find this state.
        EventEntityIndex.bind(state.bossUuid, state.instanceId);
        LIVE.put(state.instanceId, state);
        ctx.progress(0, 1);
        return StartResult.ok();
    }

    @Override
    public TickResult tick(final PayloadContext ctx, final Config config, final State state) {
        final CreatureWorld world = worlds.apply(ctx);
        if (world == null) {
            // No world to check this tick; wait.
            return TickResult.proceed();
        }
        // Adds the state back if it is absent, so the hooks and requestCheck can find it.
        LIVE.putIfAbsent(state.instanceId, state);

        // Credit is drained on every tick, before the check throttle, so damage is settled even
        // between checks.
        world.drain(state.pending);

        final long now = ctx.now();
        // A check is due when flagged, when none has run, or when at least CHECK_TICKS have
        // passed. With the last check at 100, tick 119 waits and tick 120 checks.
        final boolean due = state.checkNow
                || state.lastCheckAt == Long.MIN_VALUE
                || now - state.lastCheckAt >= CHECK_TICKS;
        if (!due || state.bossUuid == null) {
            return TickResult.proceed();
        }
        state.checkNow = false;
        state.lastCheckAt = now;

        final Optional<Boolean> defeated = world.isDefeated(state.bossUuid);
        if (defeated.isPresent() && defeated.get()) {
            return TickResult.resolved(EventOutcome.SUCCESS);
        }
        // Gone means the body's state is unknown and there is either no fight id or no active
        // fight; a boss known to be alive counts as present.
        final boolean gone = defeated.isEmpty() && (state.fightId == null
                || !world.isFightActive(state.fightId));
        if (gone) {
            // The timer starts at the first gone check. With MISSING_TICKS 1200 and a first miss
            // at 5000, ESCAPED resolves at the first check at or after 6200, and any present check
            // before then resets it.
            if (state.missingSince < 0) {
                state.missingSince = now;
            }
            if (now - state.missingSince >= MISSING_TICKS) {
                return TickResult.resolved(EventOutcome.ESCAPED);
            }
        } else {
            state.missingSince = -1L;
            // Re-bind in case the index was reset since the last check.
            EventEntityIndex.bind(state.bossUuid, state.instanceId);
        }
        // Checks that don't resolve report progress 0 of 1.
        return TickResult.progress(0, 1);
    }

    @Override
    public EventOutcome onTimeout(final PayloadContext ctx, final Config config, final State state) {
        // Never SUCCESS by timeout: the fight ended unresolved.
        return EventOutcome.ESCAPED;
    }

    @Override
    public void onCleanup(final PayloadContext ctx, final Config config, final State state) {
        // Only ever discards the boss this run summoned, and only when the fight was not won.
        if (state.bossUuid != null && ctx.instance().outcome() != EventOutcome.SUCCESS) {
            final CreatureWorld world = worlds.apply(ctx);
            if (world != null) {
                world.discard(state.bossUuid);
            }
        }
        // The unbind and instance clear run for every outcome, so the index stops routing a
        // surviving or won boss's damage to this instance.
        if (state.bossUuid != null) {
            EventEntityIndex.unbind(state.bossUuid);
        }
        EventEntityIndex.clearInstance(state.instanceId);
        state.pending.clear();
        // Removing the state from LIVE last keeps onDamage and requestCheck off it once cleanup is
        // done.
        LIVE.remove(state.instanceId);
    }

    @Override
    public CompoundTag saveState(final State state) {
        final CompoundTag tag = new CompoundTag();
        if (state.bossUuid != null) {
            tag.putString("bossUuid", state.bossUuid.toString());
        }
        if (state.fightId != null) {
            tag.putString("fightId", state.fightId.toString());
        }
        // missingSince is saved so an absence in progress keeps counting across a reload;
        // lastCheckAt and checkNow are not saved.
        tag.putLong("missingSince", state.missingSince);
        return tag;
    }

    @Override
    public State loadState(final EventInstance instance, final Config config, final CompoundTag tag) {
        final State state = new State(instance.id(), instance.dimension());
        // Absent keys read as empty strings, which uuid turns into null.
        state.bossUuid = uuid(tag.getStringOr("bossUuid", ""));
        state.fightId = uuid(tag.getStringOr("fightId", ""));
        state.missingSince = tag.getLongOr("missingSince", -1L);
        return state;
    }

    @Override
    public ResumeResult onResume(final PayloadContext ctx, final Config config, final State state) {
        // Puts the loaded state in LIVE, resets the creature index and rebinds the boss, the same
        // set-up onStart makes.
        LIVE.put(state.instanceId, state);
        final CreatureWorld world = worlds.apply(ctx);
        if (world != null) {
            world.resetIndex(); // rebuild-on-adopt
        }
        if (state.bossUuid != null) {
            EventEntityIndex.bind(state.bossUuid, state.instanceId);
        }
        // Restart the check interval from the resume time.
        state.lastCheckAt = ctx.now();
        return ResumeResult.ok();
    }

    @Nullable
    private static UUID uuid(final String raw) {
        // Null or blank input gives null. Other text is trimmed and parsed, and a malformed string
        // makes UUID.fromString throw IllegalArgumentException.
        return raw == null || raw.isBlank() ? null : UUID.fromString(raw.trim());
    }

    // ---------------------------------------------------------------- hooks

    /**
     * Routed from the central damage tap, same as the wave payloads. Records the
     * damage as pending credit for the boss's event.
     */
    public static void onDamage(final UUID instanceId, final LivingEntity victim,
            final DamageSource source, final float amount) {
        // EventDamageHooks calls this for every indexed entity, so an instance id with no live
        // boss state, such as a wave event's, returns quietly.
        final State state = instanceId == null ? null : LIVE.get(instanceId);
        if (state == null) {
            return;
        }
        state.pending.damage(source, amount);
    }

    /**
     * Flag every live boss event in a dimension for a check on its next tick.
     */
    public static void requestCheck(final Identifier dimension) {
        if (dimension == null) {
            return;
        }
        // This only sets flags; the checks run on each state's next tick.
        for (final State state : LIVE.values()) {
            if (dimension.equals(state.dimension)) {
                state.checkNow = true;
            }
        }
    }

    static Optional<State> live(final UUID instanceId) {
        return Optional.ofNullable(instanceId == null ? null : LIVE.get(instanceId));
    }

    /**
     * Clears both static collections so tests don't see states or warnings left from earlier runs.
     */
    static void resetForTests() {
        LIVE.clear();
        WARNED.clear();
    }
}
