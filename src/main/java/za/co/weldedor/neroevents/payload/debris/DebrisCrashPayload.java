package za.co.weldedor.neroevents.payload.debris;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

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
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;
import za.co.weldedor.neroevents.protect.ProtectionQuery;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * {@code neroevents:debris_crash} — a piece of debris falls from the sky and leaves a wreck
 * with salvage crates where it lands. The wreck itself is placed in {@link #onLanded}.
 *
 * <p>The event resolves {@code SUCCESS} a grace period after every crate has been opened, or
 * when the salvage window ends with at least one crate opened; otherwise it expires.
 *
 * <p>Crash sequence:
 * <ol>
 *   <li>{@link #onStart} checks protection over the whole footprint and spawns a
 *       {@link DebrisEntity} above the anchor;</li>
 *   <li>{@link #tick} follows the fall by the entity's UUID;</li>
 *   <li>{@link #onLanded} places the wreck at the debris's final position.</li>
 * </ol>
 *
 * <p>A debris entity that disappears ends the event {@code FAILURE}, unless its last known
 * position is in an unloaded chunk, in which case the event waits.
 */
public final class DebrisCrashPayload implements PayloadType<DebrisCrashPayload.Config, DebrisCrashPayload.State> {

  public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "debris_crash");

  static final long ALL_OPENED_GRACE_TICKS = 1200L;

  public static final Identifier DEFAULT_SALVAGE =
      Identifier.fromNamespaceAndPath("neroevents", "wrecks/salvage");

  /** Every wreck variant this mod ships. A config may name any subset. */
  public static final List<String> ALL_VARIANTS = List.of(
      "wreck_pod_shell", "wreck_strut_field", "wreck_cargo_spill", "wreck_hull_rib");

  // ------------------------------------------------------------------
  //  Enumerated seams
  // ------------------------------------------------------------------

  /** The seam to the real world. */
  public interface DebrisWorld {
    /**
     * Null when the variant has no layout; onStart and land treat that as no room or failure.
     */
    @Nullable WreckLayout layout(Identifier variant);

    /** Spawns the fall entity, returning its UUID, or null when it could not spawn. */
    @Nullable UUID spawnDebris(UUID instance, double x, double y, double z,
        double vx, double vy, double vz, int fallTicks);

    /**
     * The entity's current position, or null when it is gone. A chunk that is not loaded cannot
     * tell us its entity is gone, so callers must treat null through {@link #isLoaded(BlockPos)}.
     */
    @Nullable BlockPos debrisPos(UUID uuid);

    boolean isLoaded(BlockPos pos);

    void discard(UUID uuid);

    /** Ground height at the column, or empty when its chunk is not loaded. */
    OptionalInt groundY(int x, int z);

    /** The placer's server boundary for this level, carrying the instance id and the budget. */
    WreckPlacer.WreckWorld wreckWorld(State state, Config config);

    /** The region the protection evaluation reads. */
    WorldView view();

    /** Whether the crate at this position has been opened. False when it is not loaded. */
    boolean crateOpened(BlockPos pos);

    /** Records the settled wreck for decay and restore. */
    void recordWreck(WreckDecay.WreckRecord record, int max);

    /** The landing feedback — an impact sound at the landing site plus a burst of ground particles. */
    void landingFeedback(BlockPos pos);
  }

  /** Resolves the live world for a dimension, or null when there is none. */
  @FunctionalInterface
  public interface Worlds {
    @Nullable DebrisWorld forDimension(@Nullable MinecraftServer server, Identifier dimension);
  }

  // ------------------------------------------------------------------
  //  Config & state
  // ------------------------------------------------------------------

  /**
   * @param variants which wrecks this install can meet; each names a wreck layout, so an unknown
   *     one is reported and ignored. Must name at least one known variant.
   */
  public record Config(List<String> variants, int fallHeight, double fallBlocksPerTick,
      Identifier salvageLootTable, long salvageLootBudget, int salvageWindowTicks)
      implements PayloadConfig {

    /**
     * Applied both ways, so an empty list fails to decode and also fails to encode.
     */
    private static final Codec<List<String>> VARIANTS =
        Codec.STRING.listOf().flatXmap(Config::checkVariants, Config::checkVariants);

    public static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(inst -> inst
        .group(
            VARIANTS.optionalFieldOf("variants", ALL_VARIANTS).forGetter(Config::variants),
            Codec.intRange(24, 128).optionalFieldOf("fall_height", 64)
                .forGetter(Config::fallHeight),
            Codec.doubleRange(0.8D, 3.0D).optionalFieldOf("fall_blocks_per_tick", 1.2D)
                .forGetter(Config::fallBlocksPerTick),
            Identifier.CODEC.optionalFieldOf("salvage_loot_table", DEFAULT_SALVAGE)
                .forGetter(Config::salvageLootTable),
            Codec.LONG.optionalFieldOf("salvage_loot_budget", 200L)
                .forGetter(Config::salvageLootBudget),
            Codec.intRange(1200, 72000).optionalFieldOf("salvage_window_ticks", 12000)
                .forGetter(Config::salvageWindowTicks))
        .apply(inst, Config::new));

    private static DataResult<List<String>> checkVariants(List<String> variants) {
      return variants.isEmpty()
          ? DataResult.error(() -> "variants must not be empty")
          : DataResult.success(variants);
    }

    public static final Config DEFAULT =
        new Config(ALL_VARIANTS, 64, 1.2D, DEFAULT_SALVAGE, 200L, 12000);

    public Config {
      // List.copyOf makes the list immutable and throws on a null entry.
      variants = List.copyOf(variants);
    }

    /** The variants this install can actually build. Empty means no wreck can land. */
    public List<Identifier> knownVariants() {
      List<Identifier> out = new ArrayList<>();
      for (String name : variants) {
        Identifier id = WreckLayouts.idOf(name);
        if (WreckLayouts.known(id)) out.add(id);
      }
      return out;
    }

    public long effectiveBudget() {
      // Clamps to 0..100000. For example, -5 becomes 0 and 250000 becomes 100000. The codec leaves
      // the raw value unranged; validate warns about it.
      return Math.max(0L, Math.min(100_000L, salvageLootBudget));
    }

    /** Ticks the fall lasts. */
    public int fallTicks() {
      // Rounded up so the fall never ends short. For example, 64 / 1.2 = 53.3, giving 54 ticks.
      // The codec ranges keep this between 8 (24 / 3.0) and 160 (128 / 0.8).
      return (int) Math.ceil(fallHeight / fallBlocksPerTick);
    }
  }

  public static final class State implements PayloadState {

    /** Which instance this state belongs to. */
    @Nullable UUID instanceId;

    /**
     * The landing site, copied off the instance. Placement reads its dimension and anchor from
     * here.
     */
    @Nullable Identifier dimension;
    @Nullable BlockPos anchor;
    long seed;

    @Nullable Identifier variant;
    Rotation rotation = Rotation.NONE;

    /** The fall entity to follow; null when none was spawned. */
    @Nullable UUID debrisUuid;

    /**
     * Where the entity was last seen, so a debris that is gone can be told from one whose
     * chunk is unloaded. Persisted, so this survives a restart mid-fall.
     */
    @Nullable BlockPos lastKnown;

    /** Landing tick, or 0 while falling. */
    long placedAt;

    /** When every crate was found opened, or 0 until then. */
    long allOpenedAt;

    /** Set when the fall could not place a wreck; the event ends FAILURE on its next tick. */
    boolean failed;

    final List<BlockPos> crates = new ArrayList<>();
    final Set<BlockPos> opened = new HashSet<>();
    final List<BlockPos> cells = new ArrayList<>();
    final PendingCredits pending = new PendingCredits();

    public @Nullable Identifier variant() {
      return variant;
    }

    public Rotation rotation() {
      return rotation;
    }

    public long placedAt() {
      return placedAt;
    }

    public boolean failed() {
      return failed;
    }

    public List<BlockPos> crates() {
      return List.copyOf(crates);
    }

    public List<BlockPos> cells() {
      return List.copyOf(cells);
    }

    public PendingCredits pending() {
      return pending;
    }
  }

  // ------------------------------------------------------------------
  //  Registry
  // ------------------------------------------------------------------

  /**
   * Started instances keyed by id, so {@link #onLanded} can find the live state when the entity
   * lands in a later tick. Torn down in {@link #onCleanup}.
   */
  record Live(DebrisCrashPayload type, Config config, State state) {}

  /**
   * Read by the static hooks, which run outside the engine's tick, and filled in onStart and
   * onResume; an entry exists only between a successful start or resume and onCleanup.
   */
  private static final Map<UUID, Live> LIVE = new ConcurrentHashMap<>();

  // ------------------------------------------------------------------
  //  Wiring
  // ------------------------------------------------------------------

  private final Worlds worlds;
  private final java.util.function.Supplier<EngineSettings> settings;
  private final ProtectionQuery protection;
  private final java.util.function.LongSupplier epochClock;

  public DebrisCrashPayload() {
    this(DebrisCrashPayload::serverWorld, DebrisCrashPayload::liveSettings,
        ProtectionQuery.live(), System::currentTimeMillis);
  }

  public DebrisCrashPayload(Worlds worlds, java.util.function.Supplier<EngineSettings> settings,
      ProtectionQuery protection, java.util.function.LongSupplier epochClock) {
    this.worlds = worlds;
    this.settings = settings;
    this.protection = protection;
    this.epochClock = epochClock;
  }

  /** The running engine's settings, or the defaults when no engine is running. */
  static EngineSettings liveSettings() {
    EventEngine engine = EventEngine.current();
    return engine == null ? EngineSettings.defaults() : engine.settings();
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
  public List<String> validate(Config config) {
    List<String> out = new ArrayList<>();
    for (String name : config.variants) {
      if (!WreckLayouts.known(WreckLayouts.idOf(name))) {
        out.add("variants entry " + name + " is not a known wreck layout; ignored");
      }
    }
    // Unknown entries are only warnings, but a config with none left is rejected outright, since
    // no wreck could land.
    if (config.knownVariants().isEmpty()) {
      throw new IllegalArgumentException("no known wreck variant");
    }
    if (config.salvageLootBudget < 0 || config.salvageLootBudget > 100_000) {
      out.add("salvage_loot_budget is outside 0..100000; clamped");
    }
    return out;
  }

  // ------------------------------------------------------------------
  //  Footprints
  // ------------------------------------------------------------------

  @Override
  public Footprint footprint(EventDefinition definition, Config config, Identifier dimension,
      BlockPos anchor) {
    // The widest known variant sets the box, so it bounds every wreck the pool can roll.
    // Uncached variants fall back to a 7x5x7 hull.
    int horizontal = 1;
    // Both horizontal axes take the larger of sizeX and sizeZ, so the box stays square and still
    // covers the hull whichever rotation createState rolls, since a quarter turn swaps X and Z.
    int sy = 1;
    for (Identifier id : config.knownVariants()) {
      WreckLayout layout = WreckLayouts.cached(id).orElse(null);
      int sx = layout == null ? WreckLayouts.MAX_X : layout.sizeX();
      int sz = layout == null ? WreckLayouts.MAX_Z : layout.sizeZ();
      horizontal = Math.max(horizontal, Math.max(sx, sz));
      sy = Math.max(sy, layout == null ? WreckLayouts.MAX_Y : layout.sizeY());
    }
    return box(dimension, anchor, horizontal, sy, horizontal);
  }

  /**
   * The gated box for a hull of this size: one block of margin on every horizontal side, two
   * rows below the anchor and one above the hull.
   */
  static Footprint box(Identifier dimension, BlockPos anchor, int sx, int sy, int sz) {
    // Half-extent rounded up. For example, sx = 7 gives hx = 4, so with the margin the box runs
    // from anchor x - 5 to x + 5, 11 blocks. sy = 5 spans anchor y - 2 to y + 6.
    int hx = (sx + 1) / 2;
    int hz = (sz + 1) / 2;
    return new Footprint(dimension,
        anchor.getX() - hx - 1, anchor.getY() - 2, anchor.getZ() - hz - 1,
        anchor.getX() + hx + 1, anchor.getY() + sy + 1, anchor.getZ() + hz + 1);
  }

  // ------------------------------------------------------------------
  //  Lifecycle
  // ------------------------------------------------------------------

  @Override
  public State createState(EventInstance instance, Config config) {
    State state = new State();
    // Everything placement needs, copied off the instance now.
    state.instanceId = instance.id();
    state.dimension = instance.dimension();
    state.anchor = instance.anchor();
    state.seed = instance.seed();
    List<Identifier> variants = config.knownVariants();
    // With no known variant, variant stays null and onStart skips with "no_room".
    if (!variants.isEmpty()) {
      state.variant = variants.get(instance.random().nextInt(variants.size()));
    }
    // Drawn after the variant from the same random; swapping the two draws changes which variant
    // pairs with which rotation for the same sequence.
    state.rotation = Rotation.values()[instance.random().nextInt(Rotation.values().length)];
    return state;
  }

  private @Nullable DebrisWorld world(PayloadContext ctx) {
    return worlds.forDimension(
        ctx instanceof ServerPayloadContext s ? s.server() : null, ctx.dimension());
  }

  @Override
  public StartResult onStart(PayloadContext ctx, Config config, State state) {
    DebrisWorld world = world(ctx);
    BlockPos anchor = ctx.anchor();
    Identifier variant = state.variant;
    if (world == null || anchor == null || variant == null) {
      return StartResult.skip("no_room");
    }

    if (ctx instanceof ServerPayloadContext s) {
      // The index is reset before the bind below, so a bind from another server is not kept.
      EventEntityIndex.resetForServer(s.server());
    }

    WreckLayout layout = world.layout(variant);
    if (layout == null) {
      return StartResult.skip("no_room");
    }
    // The protection box uses the rotated size, matching the one land rebuilds.
    WreckLayout rotated = layout.rotate(state.rotation);

    // Gate the whole footprint before anything falls.
    if (!ctx.protection().mayAffectAll(
        box(ctx.dimension(), anchor, rotated.sizeX(), rotated.sizeY(), rotated.sizeZ())).allowed()) {
      return StartResult.skip("protected");
    }

    // A shallow random horizontal drift for the fall.
    double theta = ctx.random().nextDouble() * Math.PI * 2.0D;
    double vx = 0.2D * Math.cos(theta);
    double vz = 0.2D * Math.sin(theta);
    double vy = -config.fallBlocksPerTick;

    // Spawn fallHeight blocks above the anchor.
    UUID instance = ctx.instance().id();
    // Centred on the anchor block, fallHeight blocks above it.
    UUID debris = world.spawnDebris(instance, anchor.getX() + 0.5D,
        anchor.getY() + config.fallHeight, anchor.getZ() + 0.5D, vx, vy, vz, config.fallTicks());
    if (debris == null) {
      return StartResult.skip("no_room");
    }
    // Bound only after a successful spawn, so a skip leaves no bind behind.
    EventEntityIndex.bind(debris, instance);

    state.instanceId = instance;
    state.dimension = ctx.dimension();
    state.anchor = anchor;
    state.debrisUuid = debris;
    // Seeded with the spawn column so a debris that vanishes before its first sighting is judged
    // by whether that column's chunk is loaded.
    state.lastKnown = anchor.above(config.fallHeight);
    // Registered last, so onLanded and onCrateOpened see only a fully started instance.
    LIVE.put(instance, new Live(this, config, state));
    return StartResult.ok();
  }

  // ------------------------------------------------------------------
  //  Landing
  // ------------------------------------------------------------------

  /**
   * Places the wreck for the fall entity's final position {@code pos}. Flags the state failed
   * when no wreck can be placed or no crate was placed, so the next tick ends the event FAILURE.
   */
  WreckPlacer.Result land(DebrisWorld world, Config config, State state, BlockPos pos, long now) {
    // Whatever happens below, the fall-entity bind goes away.
    UUID debris = state.debrisUuid;
    // Unbound first so every return below, including the failed ones, drops the bind.
    if (debris != null) {
      EventEntityIndex.unbind(debris);
    }

    Identifier variant = state.variant;
    Identifier dim = state.dimension;
    BlockPos anchor = state.anchor;
    WreckLayout layout = variant == null ? null : world.layout(variant);
    if (layout == null || dim == null || anchor == null || variant == null) {
      state.failed = true;
      return new WreckPlacer.Result(List.of(), List.of());
    }

    WreckLayout rotated = layout.rotate(state.rotation);
    // The origin is worked out from the landing position and the anchor, each with its ground
    // height where the chunk is loaded, within the box checked at start.
    Footprint prechecked = box(dim, anchor, rotated.sizeX(), rotated.sizeY(), rotated.sizeZ());
    OptionalInt landingGround = world.groundY(pos.getX(), pos.getZ());
    OptionalInt anchorGround = world.groundY(anchor.getX(), anchor.getZ());
    // Where a chunk is not loaded, the block below the given position stands in for its ground
    // height.
    BlockPos origin = WreckPlacer.origin(pos,
        landingGround.orElse(pos.getY() - 1),
        anchor, anchorGround.orElse(anchor.getY() - 1),
        rotated, prechecked);

    // Re-evaluate protection at placement time, not only at start.
    ProtectionEvaluation evaluation = protection.evaluation(world.view());

    WreckPlacer.Result result =
        WreckPlacer.place(world.wreckWorld(state, config), rotated, origin, evaluation, dim);
    // Feedback plays even when placement yields no cells or crates.
    world.landingFeedback(pos);

    // Clamp to 1 so a landing at tick 0 is not mistaken for the "not placed" value.
    state.placedAt = Math.max(1L, now);
    state.crates.clear();
    state.crates.addAll(result.crates());
    state.cells.clear();
    state.cells.addAll(result.cells());

    // Record the settled wreck for decay and restore. Only when there is something to rot.
    UUID instance = state.instanceId;
    // Needs the instance id as well as at least one cell; an empty wreck leaves nothing to decay.
    if (!result.cells().isEmpty() && instance != null) {
      world.recordWreck(
          new WreckDecay.WreckRecord(instance, dim, origin, variant, state.rotation,
              epochClock.getAsLong(), 0, result.cells()),
          settings.get().wreckRecordsMax);
    }

    // No crate placed: nothing to salvage.
    if (result.crates().isEmpty()) {
      state.failed = true;
    }
    if (NeroEventsCommon.LOGGER.isDebugEnabled()) {
      NeroEventsCommon.LOGGER.debug("[NeroEvents] wreck {} placed at {}: {} cell(s), {} crate(s)",
          variant, origin, result.cells().size(), result.crates().size());
    }
    return result;
  }

  // ------------------------------------------------------------------
  //  Ticking
  // ------------------------------------------------------------------

  @Override
  public TickResult tick(PayloadContext ctx, Config config, State state) {
    // Credits queued by crate openings are drained here, on the server thread.
    if (ctx instanceof ServerPayloadContext s) {
      // Draining comes before the failed check so credits queued by openings still pay out on the
      // tick that ends the event.
      state.pending.drainInto(s);
    }
    if (state.failed) {
      return TickResult.resolved(EventOutcome.FAILURE);
    }

    DebrisWorld world = world(ctx);
    long now = ctx.now();

    // A placedAt of 0 is the "still falling" value; land never stores 0.
    if (state.placedAt == 0L) {
      // Still falling: follow the entity's own position.
      UUID debris = state.debrisUuid;
      if (world == null || debris == null) {
        return TickResult.resolved(EventOutcome.FAILURE);
      }
      BlockPos pos = world.debrisPos(debris);
      if (pos == null) {
        // Gone. An unloaded chunk tells us nothing about its entity, so wait; anywhere loaded,
        // the fall is lost.
        BlockPos last = state.lastKnown;
        // A null lastKnown cannot be checked for loading, so it fails rather than waits.
        return last != null && !world.isLoaded(last)
            ? TickResult.proceed()
            : TickResult.resolved(EventOutcome.FAILURE);
      }
      // Updated every tick seen, so a later vanish is judged by the freshest position.
      state.lastKnown = pos;
      return TickResult.proceed();
    }

    // Watching the crates sees an opening from any source. Progress is reported once a second.
    if (world != null) {
      for (BlockPos crate : state.crates) {
        if (!state.opened.contains(crate) && world.crateOpened(crate)) {
          state.opened.add(crate);
        }
      }
    }
    int opened = state.opened.size();
    // Counted from the landing tick. For example, with placedAt 1000, progress is reported at
    // 1020, 1040 and so on.
    if ((now - state.placedAt) % 20L == 0L) {
      ctx.progress(opened, state.crates.size());
    }
    // Zero crates would match here, since 0 == 0, but land flags that case failed, so the tick
    // ends FAILURE before reaching this line.
    if (opened == state.crates.size() && state.allOpenedAt == 0L) {
      // Clamped to 1 for the same reason as placedAt, since 0 means "not all opened yet".
      state.allOpenedAt = Math.max(1L, now);
    }
    // Leave a grace window after the last crate opens.
    if (state.allOpenedAt > 0L && now >= state.allOpenedAt + ALL_OPENED_GRACE_TICKS) {
      return TickResult.resolved(EventOutcome.SUCCESS);
    }
    // A salvage window bounds the world edit as well as the participation.
    if (now >= state.placedAt + config.salvageWindowTicks) {
      return TickResult.resolved(opened > 0 ? EventOutcome.SUCCESS : EventOutcome.EXPIRED);
    }
    return TickResult.proceed();
  }

  @Override
  public EventOutcome onTimeout(PayloadContext ctx, Config config, State state) {
    // A wreck someone salvaged from counts as a success.
    DebrisWorld world = world(ctx);
    // One last sweep, so an opening since the previous tick still counts toward SUCCESS.
    if (world != null) {
      for (BlockPos crate : state.crates) {
        if (world.crateOpened(crate)) {
          state.opened.add(crate);
        }
      }
    }
    return state.opened.isEmpty() ? EventOutcome.EXPIRED : EventOutcome.SUCCESS;
  }

  @Override
  public void onCleanup(PayloadContext ctx, Config config, State state) {
    // A fall still in flight when the engine stops it must not leave the entity behind.
    UUID debris = state.debrisUuid;
    if (debris != null) {
      DebrisWorld world = world(ctx);
      // Only a fall still in flight is discarded; after landing the entity is left alone, but its
      // bind goes either way.
      if (world != null && state.placedAt == 0L) {
        world.discard(debris);
      }
      EventEntityIndex.unbind(debris);
    }
    UUID instance = state.instanceId;
    if (instance != null) {
      // Removing the entry makes later onLanded, onLost and onCrateOpened calls for this instance
      // do nothing.
      LIVE.remove(instance);
      EventEntityIndex.clearInstance(instance);
    }
    state.pending.clear();
  }

  // ------------------------------------------------------------------
  //  Persistence
  // ------------------------------------------------------------------

  @Override
  public CompoundTag saveState(State state) {
    // Instance id, dimension, anchor and seed are not written here; loadState gets them back from
    // the instance through createState.
    CompoundTag tag = new CompoundTag();
    UUID debris = state.debrisUuid;
    if (debris != null) {
      tag.putString("debris", debris.toString());
    }
    Identifier variant = state.variant;
    if (variant != null) {
      tag.putString("variant", variant.toString());
    }
    tag.putString("rotation", state.rotation.name());
    tag.putLong("placed_at", state.placedAt);
    tag.putLong("all_opened_at", state.allOpenedAt);
    tag.putBoolean("failed", state.failed);
    tag.putLongArray("crates", state.crates.stream().mapToLong(BlockPos::asLong).toArray());
    tag.putLongArray("cells", state.cells.stream().mapToLong(BlockPos::asLong).toArray());
    tag.putLongArray("opened", state.opened.stream().mapToLong(BlockPos::asLong).toArray());
    BlockPos last = state.lastKnown;
    if (last != null) {
      tag.putLong("last_known", last.asLong());
    }
    return tag;
  }

  @Override
  public State loadState(EventInstance instance, Config config, CompoundTag tag) {
    // Starting from createState restores the instance-derived fields; the saved variant and
    // rotation below then overwrite the freshly rolled ones.
    State state = createState(instance, config);

    String debris = tag.getStringOr("debris", "");
    // An empty string means no fall entity was saved.
    state.debrisUuid = debris.isEmpty() ? null : UUID.fromString(debris);
    String variant = tag.getStringOr("variant", "");
    if (!variant.isEmpty()) {
      state.variant = Identifier.parse(variant);
    }
    // An unrecognised rotation name throws.
    state.rotation = Rotation.valueOf(tag.getStringOr("rotation", Rotation.NONE.name()));
    state.placedAt = tag.getLongOr("placed_at", 0L);
    state.allOpenedAt = tag.getLongOr("all_opened_at", 0L);
    state.failed = tag.getBooleanOr("failed", false);
    for (long pos : tag.getLongArray("crates").orElse(new long[0])) {
      state.crates.add(BlockPos.of(pos));
    }
    for (long pos : tag.getLongArray("cells").orElse(new long[0])) {
      state.cells.add(BlockPos.of(pos));
    }
    for (long pos : tag.getLongArray("opened").orElse(new long[0])) {
      state.opened.add(BlockPos.of(pos));
    }
    if (tag.contains("last_known")) {
      // Checked with contains first because a packed value of 0 is itself a real position, so the
      // default alone could not tell "never seen" from a real last sighting.
      state.lastKnown = BlockPos.of(tag.getLongOr("last_known", 0L));
    }
    return state;
  }

  @Override
  public ResumeResult onResume(PayloadContext ctx, Config config, State state) {
    // After a restart the static registry and index start empty, so both are rebuilt here.
    if (ctx instanceof ServerPayloadContext s) {
      // Reset the entity index for this server before re-binding the fall entity.
      EventEntityIndex.resetForServer(s.server());
    }
    // Rebuild the instance link.
    UUID instance = ctx.instance().id();
    state.instanceId = instance;
    UUID debris = state.debrisUuid;
    // Rebound only while falling; a landed wreck has no fall entity to track.
    if (debris != null && state.placedAt == 0L) {
      EventEntityIndex.bind(debris, instance);
    }
    LIVE.put(instance, new Live(this, config, state));
    return ResumeResult.ok();
  }

  // ------------------------------------------------------------------
  //  Static hooks
  // ------------------------------------------------------------------

  /**
   * A fall entity hit the ground: place the wreck at the crash site. Runs only while the state
   * is not yet placed.
   */
  public static void onLanded(MinecraftServer server, UUID instanceId, BlockPos pos) {
    Live live = LIVE.get(instanceId);
    Identifier dim = live == null ? null : live.state().dimension;
    if (live == null || dim == null) {
      return;
    }
    // Place once: the state, not the entity, decides.
    if (live.state().placedAt != 0L) {
      return;
    }
    try {
      DebrisWorld world = live.type().worlds.forDimension(server, dim);
      if (world == null) {
        return;
      }
      live.type().land(world, live.config(), live.state(), pos,
          server.overworld().getGameTime());
    } catch (RuntimeException | LinkageError e) {
      // Flag the state so the event cannot hang waiting for a wreck that will never appear.
      live.state().failed = true;
      NeroEventsTelemetry.captureHandledException(e, "payload:debris_crash", "place");
      NeroEventsCommon.LOGGER.warn(
          "[NeroEvents] wreck placement failed ({})", e.getClass().getName());
    }
  }

  /** The fall entity was lost before landing; the event fails. */
  public static void onLost(UUID instanceId) {
    Live live = LIVE.get(instanceId);
    // A loss after landing is ignored, since the wreck is already placed.
    if (live != null && live.state().placedAt == 0L) {
      live.state().failed = true;
    }
  }

  /** A player opened a crate of this instance. Ignored without a live instance. */
  public static void onCrateOpened(MinecraftServer server, UUID instanceId, BlockPos pos,
      ServerPlayer player) {
    onCrateOpened(instanceId, pos, player.getUUID());
  }

  /**
   * The id-only form of {@link #onCrateOpened}. Only queues the credit; the tick drains the queue
   * on the server thread.
   */
  public static void onCrateOpened(UUID instanceId, BlockPos pos, UUID player) {
    Live live = LIVE.get(instanceId);
    if (live == null) {
      return;
    }
    // The credit is queued for any opening reported with this instance; the keys are "crate:" plus
    // the packed position.
    live.state().pending.loot(player, "crate:" + pos.asLong());
    // Only positions placed as crates count toward opened, which keeps opened a subset of crates.
    if (live.state().crates.contains(pos)) {
      // Stored immutable, since the caller's position may be mutable.
      live.state().opened.add(pos.immutable());
    }
  }

  /** Tests only. */
  static void resetForTests() {
    LIVE.clear();
  }

  // ------------------------------------------------------------------
  //  Server world
  // ------------------------------------------------------------------

  private static @Nullable DebrisWorld serverWorld(@Nullable MinecraftServer server,
      Identifier dimension) {
    if (server == null) {
      // Non-server contexts reach here with a null server and get no world.
      return null;
    }
    ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
    return level == null ? null : new ServerDebrisWorld(server, level);
  }

  /** The {@link DebrisWorld} backed by a live server level. */
  static final class ServerDebrisWorld implements DebrisWorld {

    private final MinecraftServer server;
    private final ServerLevel level;

    ServerDebrisWorld(MinecraftServer server, ServerLevel level) {
      this.server = server;
      this.level = level;
    }

    @Override
    public @Nullable WreckLayout layout(Identifier variant) {
      return WreckLayouts.get(server, variant).orElse(null);
    }

    @Override
    public @Nullable UUID spawnDebris(UUID instance, double x, double y, double z,
        double vx, double vy, double vz, int fallTicks) {
      DebrisEntity debris = DebrisEntity.create(level, instance, x, y, z, vx, vy, vz, fallTicks);
      // A refused spawn returns null, which onStart turns into a "no_room" skip.
      return level.addFreshEntity(debris) ? debris.getUUID() : null;
    }

    @Override
    public @Nullable BlockPos debrisPos(UUID uuid) {
      Entity entity = level.getEntity(uuid);
      // An entity under this UUID counts only while it is a DebrisEntity that has not been
      // removed.
      return entity instanceof DebrisEntity && !entity.isRemoved()
          ? entity.blockPosition() : null;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
      // Shifting by 4 gives chunk coordinates; getChunkNow does not load the chunk.
      return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    @Override
    public void discard(UUID uuid) {
      Entity entity = level.getEntity(uuid);
      if (entity instanceof DebrisEntity debris) {
        debris.discard();
      }
    }

    @Override
    public OptionalInt groundY(int x, int z) {
      // getChunkNow, never getChunk: this must not load or generate a chunk.
      LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
      if (chunk == null) {
        return OptionalInt.empty();
      }
      // The column's top solid block, ignoring leaves.
      return OptionalInt.of(chunk.getHeight(
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15));
    }

    @Override
    public WreckPlacer.WreckWorld wreckWorld(State state, Config config) {
      return new WreckPlacer.ServerWreckWorld(level, state.instanceId,
          config.salvageLootTable(), config.effectiveBudget(), state.seed);
    }

    @Override
    public WorldView view() {
      return new ServerWorldView(server);
    }

    @Override
    public boolean crateOpened(BlockPos pos) {
      // An unloaded crate counts as unopened, and checking never loads its chunk.
      if (!isLoaded(pos)) {
        return false;
      }
      return level.getBlockEntity(pos) instanceof SalvageCrateBlockEntity crate
          && crate.lootRolled();
    }

    @Override
    public void recordWreck(WreckDecay.WreckRecord record, int max) {
      WreckState.get(server).add(record, max);
    }

    @Override
    public void landingFeedback(BlockPos pos) {
      PayloadSounds.playLayered(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
          "entity.debris.impact", 96.0F);
      try {
        BlockState ground = level.getBlockState(pos.below());
        if (!ground.isAir()) {
          level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
              pos.getX() + 0.5D, pos.getY() + 0.2D, pos.getZ() + 0.5D, 8, 0.6D, 0.2D, 0.6D, 0.15D);
        }
      } catch (RuntimeException | LinkageError ignored) {
        // The particles are cosmetic.
      }
    }
  }
}
