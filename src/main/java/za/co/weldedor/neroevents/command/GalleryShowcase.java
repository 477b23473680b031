package za.co.weldedor.neroevents.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.CompatRegistry;
import za.co.weldedor.neroevents.console.ConsoleBlocks;
import za.co.weldedor.neroevents.console.ConsolePayloads;
import za.co.weldedor.neroevents.console.ConsoleServer;
import za.co.weldedor.neroevents.console.EventConsoleBlock;
import za.co.weldedor.neroevents.console.EventConsoleMenu;
import za.co.weldedor.neroevents.event.Severity;
import za.co.weldedor.neroevents.menu.MenuOpener;
import za.co.weldedor.neroevents.payload.PayloadSounds;
import za.co.weldedor.neroevents.payload.debris.DebrisEntity;
import za.co.weldedor.neroevents.payload.debris.WreckLayout;
import za.co.weldedor.neroevents.payload.debris.WreckLayouts;
import za.co.weldedor.neroevents.payload.debris.WreckPlacer;
import za.co.weldedor.neroevents.payload.meteor.CraterBuilder;
import za.co.weldedor.neroevents.payload.meteor.CraterPlan;
import za.co.weldedor.neroevents.payload.meteor.CraterPocketBlockEntity;
import za.co.weldedor.neroevents.payload.meteor.ImpactFlashPayload;
import za.co.weldedor.neroevents.payload.meteor.MeteorEntity;
import za.co.weldedor.neroevents.payload.registry.CorePayloadBlocks;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;
import za.co.weldedor.neroevents.platform.Services;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;
import za.co.weldedor.neroevents.storm.ActiveStorms;
import za.co.weldedor.neroevents.storm.StormExposurePayload;
import za.co.weldedor.neroevents.storm.StormSyncPayload;
import za.co.weldedor.neroevents.storm.StormVariant;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;
import za.co.weldedor.neroevents.war.WarBeaconBlockEntity;
import za.co.weldedor.neroevents.war.WarBlocks;
import za.co.weldedor.neroevents.war.WarColours;

/** Owns the live gallery session: stations, loops, and stop cleanup. */
public final class GalleryShowcase {

    /** The active demo, or null. At most one at a time. */
    @Nullable
    private static volatile Session session;

    /** Supply pods re-drop on this cadence while the demo runs. */
    static final int POD_PERIOD = 400;

    /** How far above the origin a loop-dropped pod starts falling. */
    static final int POD_DROP_DY = 14;

    /** Where the supply-drop cue puts the pod, lower than the loop's start height. */
    static final int POD_CUE_DY = 9;

    /** After a meteor lands, the crater stands inert this long before the next shot. */
    static final int METEOR_REST = 70;

    /** Rest after a debris impact before the next drop. */
    static final int DEBRIS_REST = 90;

    /** A falling projectile still alive after this many ticks is discarded. */
    static final int FALL_TIMEOUT = 80;

    /** Dwell on each storm preset. */
    static final int STORM_SWITCH_TICKS = 300;

    /** Re-send cadence for an unchanged storm preview. */
    static final int STORM_RESEND_TICKS = 100;

    /** Intensity sent with every preset preview. */
    static final int STORM_INTENSITY = 3;

    /**
     * Ramp sent with every preset preview.
     */
    static final int STORM_RAMP = 40;

    /** Wind yaw sent with every preset preview. */
    static final int STORM_WIND_YAW = 300;

    /** Solar, dust, ion and cryo, in cycling order. */
    static final StormVariant[] STORM_CYCLE = {
            StormVariant.SOLAR, StormVariant.DUST, StormVariant.ION, StormVariant.CRYO
    };

    record BuildReport(int stations, List<String> missingMods, List<UUID> mobs) {}

    /**
     * Mutable loop state for one demo. Each UUID field names the single entity that loop is
     * currently tracking.
     */
    static final class Session {
        /** Set only when started with a live server; tests build one without. */
        @Nullable final MinecraftServer server;
        final UUID owner;
        final Identifier dimension;
        final BlockPos origin;
        final GalleryCommands.Mode mode;
        /** Monotonic tick counter. */
        long tick;
        @Nullable UUID pod;
        int podTier = 1;
        long podNextAt;
        @Nullable UUID meteor;
        long meteorNextAt;
        long meteorSpawnedAt;
        final BlockPos meteorImpact;
        @Nullable UUID debris;
        long debrisNextAt;
        long debrisSpawnedAt;
        final BlockPos debrisImpact;
        long warT;
        /** A pinned storm preset; null means the cycle drives it. */
        @Nullable StormVariant stormPinned;
        /** On by default so the storm post cycles unprompted. */
        boolean stormCycling = true;
        int stormIndex;
        long stormChangedAt;
        /**
         * Starting at half of Long.MIN_VALUE makes tick - stormSentAt a huge positive number, so
         * the first preview is always sent. Long.MIN_VALUE itself would overflow: 0 -
         * Long.MIN_VALUE wraps back to Long.MIN_VALUE, which is below STORM_RESEND_TICKS and would
         * hold the send back.
         */
        long stormSentAt = Long.MIN_VALUE / 2;
        @Nullable StormVariant stormSent;
        int hudScene;
        long hudSceneStartedAt;
        /** True once the overlap notice is sent, so it goes out at most once. */
        boolean yieldedNoticeSent;
        /** A faulted loop is reported once; the session then ends. */
        boolean failureReported;
        final List<UUID> mobs = new ArrayList<>();

        /**
         * This is for tests: there is no server, and the mode is ALL.
         */
        Session(UUID owner, Identifier dimension, BlockPos origin) {
            this(null, owner, dimension, origin, GalleryCommands.Mode.ALL);
        }

        Session(@Nullable MinecraftServer server, UUID owner, Identifier dimension, BlockPos origin,
                GalleryCommands.Mode mode) {
            this.server = server;
            this.owner = owner;
            this.dimension = dimension;
            // The origin is copied as immutable so that a caller's mutable position can't move the
            // bay.
            this.origin = origin.immutable();
            this.mode = mode;
            this.meteorImpact = GalleryStations.METEOR_SHOWER.centre().at(this.origin);
            this.debrisImpact = GalleryStations.DEBRIS_IMPACT.at(this.origin);
        }

        boolean matches(UUID player, Identifier playerDimension) {
            return owner.equals(player) && dimension.equals(playerDimension);
        }

        /** True only when the block sits inside this session's own bay, in its dimension. */
        boolean covers(Identifier levelDimension, BlockPos pos) {
            if (!dimension.equals(levelDimension)) return false;
            // The block is tested as an offset from this session's origin.
            return GalleryLayout.CLEAR_BOX.contains(new GalleryLayout.Offset(
                    pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ()));
        }

        /** Ticks spent on the current HUD scene. */
        long sceneAge() {
            // The age is never negative.
            return Math.max(0L, tick - hudSceneStartedAt);
        }
    }

    private GalleryShowcase() {}

    @Nullable
    static Session session() {
        return session;
    }

    static void setSessionForTests(@Nullable Session value) {
        session = value;
    }

    // ----- Bay build ----------------------------------------------------------------------

    /**
     * Builds every station and reports what wasn't available, so a partial bay says what is
     * missing.
     */
    static BuildReport buildStations(ServerLevel level, BlockPos origin, ProtectionEvaluation evaluation) {
        Identifier dimension = level.dimension().identifier();
        // The floor is painted first so that the stations built afterwards sit on top of it.
        paintFloor(level, origin);

        // The set drops repeated mod names and keeps the order they were first seen.
        Set<String> missing = new LinkedHashSet<>();
        for (GalleryStations.Station station : GalleryStations.ALL) {
            // Name every area above its own centre.
            BlockPos labelAt = station.centre().plus(0, 5, 0).at(origin);
            String text = station.label();

            // Crash layouts can be missing; say so on the label.
            if (station == GalleryStations.DEBRIS_CRASH
                    && !placeWreck(level, origin, GalleryStations.DEBRIS_WRECK, evaluation, dimension)) {
                text = text + " \u2014 layout missing";
            }
            GalleryCommands.label(level, labelAt, text);

            // Stations for absent mods get a "needs" label and are reported as missing.
            String needs = station.needsMod();
            // An absent availability entry counts as missing, as does false.
            if (needs != null && !Boolean.TRUE.equals(CompatRegistry.availability().get(needs))) {
                String name = GalleryStations.modName(needs);
                missing.add(name);
                GalleryCommands.label(level, station.centre().plus(0, 4, 0).at(origin),
                        "needs " + name);
            }
        }

        buildMeteorCrater(level, origin, evaluation, dimension);
        buildWreckYard(level, origin, evaluation, dimension);
        buildWar(level, origin);
        List<UUID> mobs = buildCreatures(level, origin);
        buildStorms(level, origin);
        buildMarket(level, origin);
        // Both lists are copied into immutable lists for the report.
        return new BuildReport(GalleryStations.ALL.size(), List.copyOf(missing), List.copyOf(mobs));
    }

    private static void set(ServerLevel level, BlockPos origin, int dx, int dy, int dz, BlockState state) {
        level.setBlockAndUpdate(origin.offset(dx, dy, dz), state);
    }

    private static void paintFloor(ServerLevel level, BlockPos origin) {
        BlockState tuff = Blocks.TUFF.defaultBlockState();
        // Tuff floor across the debris bay edge to edge.
        GalleryStations.Station debris = GalleryStations.DEBRIS_CRASH;
        // Spare the wreck's own 5x5 footprint.
        GalleryLayout.Offset wreck = GalleryStations.DEBRIS_WRECK.origin();
        for (int dx = debris.bay().minDx(); dx <= debris.bay().maxDx(); dx++) {
            for (int dz = debris.bay().minDz(); dz <= debris.bay().maxDz(); dz++) {
                // The wreck footprint covers dx from wreck.dx() to wreck.dx()+4 and the same range
                // in dz, five cells each way.
                boolean underWreck = dx >= wreck.dx() && dx < wreck.dx() + 5
                        && dz >= wreck.dz() && dz < wreck.dz() + 5;
                if (underWreck) continue;
                set(level, origin, dx, 0, dz, tuff);
            }
        }

        // A small 3×3 landing pad with a lit centre marks where the pod comes down.
        GalleryLayout.Offset pad = GalleryStations.SUPPLY_DROP.centre();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockState marker = dx == 0 && dz == 0
                        ? Blocks.SEA_LANTERN.defaultBlockState()
                        : Blocks.POLISHED_DEEPSLATE.defaultBlockState();
                set(level, origin, pad.dx() + dx, 0, pad.dz() + dz, marker);
            }
        }

        // Each combat area gets its own floor.
        fillFloor(level, origin, GalleryStations.FACTION_WAR, Blocks.DEEPSLATE_TILES.defaultBlockState());
        fillFloor(level, origin, GalleryStations.CREATURES, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        GalleryStations.Station boss = GalleryStations.BOSS;
        GalleryLayout.Offset c = boss.centre();
        for (int dx = boss.bay().minDx(); dx <= boss.bay().maxDx(); dx++) {
            for (int dz = boss.bay().minDz(); dz <= boss.bay().maxDz(); dz++) {
                // Chebyshev distance from the arena centre, so ring 4 is a square outline nine
                // blocks across.
                int ring = Math.max(Math.abs(dx - c.dx()), Math.abs(dz - c.dz()));
                // A crying-obsidian ring four blocks out from the arena centre.
                set(level, origin, dx, 0, dz, ring == 4
                        ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                        : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
            }
        }

        // Lights under the storm posts and a brick floor under the market counter.
        for (int dx : GalleryStations.STORM_POST_DX) {
            set(level, origin, dx, 0, GalleryStations.STORM_POST_DZ, Blocks.SEA_LANTERN.defaultBlockState());
        }
        for (int dx = GalleryStations.MARKET_WALL_MIN_DX; dx <= GalleryStations.MARKET_WALL_MAX_DX; dx++) {
            set(level, origin, dx, 0, GalleryStations.MARKET_WALL_DZ, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        }
    }

    private static void fillFloor(ServerLevel level, BlockPos origin, GalleryStations.Station station,
            BlockState state) {
        for (int dx = station.bay().minDx(); dx <= station.bay().maxDx(); dx++) {
            for (int dz = station.bay().minDz(); dz <= station.bay().maxDz(); dz++) {
                set(level, origin, dx, 0, dz, state);
            }
        }
    }

    private static void buildMeteorCrater(ServerLevel level, BlockPos origin,
            ProtectionEvaluation evaluation, Identifier dimension) {
        GalleryStations.Station station = GalleryStations.METEOR_SHOWER;
        // Four layers of tuff for the crater to be dug into.
        BlockState tuff = Blocks.TUFF.defaultBlockState();
        for (int dx = station.bay().minDx(); dx <= station.bay().maxDx(); dx++) {
            for (int dz = station.bay().minDz(); dz <= station.bay().maxDz(); dz++) {
                for (int dy = 1; dy <= 4; dy++) {
                    set(level, origin, dx, dy, dz, tuff);
                }
            }
        }

        // The impact sits three blocks above the floor, inside the four tuff layers laid above.
        BlockPos impact = station.centre().plus(0, 3, 0).at(origin);
        // A fixed seed makes the crater come out the same on every build.
        CraterPlan plan = CraterPlan.of(impact, 3, false, 3, 1, new Random(28229L));
        CraterBuilder.apply(new GalleryCraterWorld(level, origin), plan, evaluation, dimension);
    }

    /**
     * Lays one yard wreck down and weathers it, using the live placer. Returns false when the
     * layout is absent, which the caller reports.
     */
    private static boolean placeWreck(ServerLevel level, BlockPos origin, GalleryStations.YardWreck wreck,
            ProtectionEvaluation evaluation, Identifier dimension) {
        MinecraftServer server = level.getServer();
        Optional<WreckLayout> layout =
                WreckLayouts.get(server, WreckLayouts.idOf(wreck.variant()));
        // Without a layout nothing is placed or weathered.
        if (layout.isEmpty()) return false;

        BlockPos at = wreck.origin().at(origin);
        WreckPlacer.place(new WreckPlacer.ServerWreckWorld(level, null, null, 0L, 0L), layout.get(), at, evaluation, dimension);

        // Weather after placing, cell by cell for the wreck's decay stage.
        for (GalleryStations.DecayCell cell : GalleryStations.decay(layout.get(), wreck.stage())) {
            BlockState state = switch (cell.kind()) {
                case SCORCHED_PANEL -> CorePayloadBlocks.SCORCHED_PANEL.get().defaultBlockState();
                case RUBBLE -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                case AIR -> Blocks.AIR.defaultBlockState();
            };
            level.setBlockAndUpdate(at.offset(cell.x(), cell.y(), cell.z()), state);
        }
        return true;
    }

    private static void buildWreckYard(ServerLevel level, BlockPos origin,
            ProtectionEvaluation evaluation, Identifier dimension) {
        for (GalleryStations.YardWreck wreck : GalleryStations.YARD) {
            String label = wreck.label();
            if (!placeWreck(level, origin, wreck, evaluation, dimension)) {
                label = label + " \u2014 layout missing";
            }
            GalleryCommands.label(level, wreck.centre().plus(0, 5, 0).at(origin), label);
        }
    }

    private static int colourA() { return WarColours.of(Identifier.fromNamespaceAndPath("neroevents", "gallery/side_a")); }
    private static int colourB() { return WarColours.of(Identifier.fromNamespaceAndPath("neroevents", "gallery/side_b")); }

    private static void buildWar(ServerLevel level, BlockPos origin) {
        int a = colourA();
        int b = colourB();
        List<GalleryLayout.Offset> beacons = GalleryStations.WAR_BEACONS;
        for (int i = 0; i < beacons.size(); i++) {
            BlockPos pos = beacons.get(i).at(origin);
            level.setBlockAndUpdate(pos, WarBlocks.WAR_BEACON.get().defaultBlockState());
            // Beacons are configured only if their block entity is present after placement.
            if (level.getBlockEntity(pos) instanceof WarBeaconBlockEntity be) {
                // No owner: these beacons belong to the gallery, not to a player.
                be.bind(null, i, a, b, GalleryWarScript.CAPTURE_TICKS, i == 1 ? 4 : 3);
                // Starting states for the outer beacons; the loop animates the middle one.
                if (i == 0) be.sync(GalleryWarScript.SIDE_A, 0, false, GalleryWarScript.NONE);
                else if (i == 2) be.sync(GalleryWarScript.SIDE_B, 0, false, GalleryWarScript.NONE);
            }
        }
    }

    private static List<UUID> buildCreatures(ServerLevel level, BlockPos origin) {
        GalleryCommands.label(level, origin.offset(-3, 4, -60),
                "Pirate Raid \u2014 raiders arrive in waves through NeroCreatures");
        GalleryCommands.label(level, origin.offset(3, 4, -60),
                "Alien Invasion \u2014 aliens arrive in waves through NeroCreatures");
        GalleryCommands.label(level, origin.offset(14, 4, -58),
                "Boss arena \u2014 a real boss is summoned through NeroCreatures");
        // Labels only: no creatures are spawned here.
        return List.of();
    }

    private static void invulnerable(Entity entity) {
        entity.setPermanentlyInvulnerable(true);
    }

    /** Four glass posts, one per storm preset, each labelled. */
    private static void buildStorms(ServerLevel level, BlockPos origin) {
        // Glass index i pairs with STORM_POST_DX[i] and STORM_POST_LABELS.get(i), so those arrays
        // must have no more than four entries.
        BlockState[] glass = {
                vanilla("orange_stained_glass"),
                vanilla("brown_stained_glass"),
                vanilla("light_blue_stained_glass"),
                vanilla("white_stained_glass")
        };
        for (int i = 0; i < GalleryStations.STORM_POST_DX.length; i++) {
            int dx = GalleryStations.STORM_POST_DX[i];
            for (int dy = 1; dy <= 4; dy++) set(level, origin, dx, dy, GalleryStations.STORM_POST_DZ, glass[i]);
            GalleryCommands.label(level, origin.offset(dx, 6, GalleryStations.STORM_POST_DZ), GalleryStations.STORM_POST_LABELS.get(i));
        }
    }

    private static BlockState vanilla(String path) {
        return BuiltInRegistries.BLOCK
                .getValue(Identifier.withDefaultNamespace(path))
                .defaultBlockState();
    }

    /**
     * A polished-deepslate wall with item frames for the market items, their labels, and a real
     * event console facing south.
     */
    private static void buildMarket(ServerLevel level, BlockPos origin) {
        BlockState wall = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        for (int dx = GalleryStations.MARKET_WALL_MIN_DX; dx <= GalleryStations.MARKET_WALL_MAX_DX; dx++) {
            for (int dy = 1; dy <= 3; dy++) set(level, origin, dx, dy, GalleryStations.MARKET_WALL_DZ, wall);
        }
        for (int i = 0; i < GalleryStations.MARKET_ITEMS.size(); i++) {
            // Items start at dx 7 on the wall, which runs from dx 7 to 13.
            int dx = GalleryStations.MARKET_WALL_MIN_DX + i;
            BlockPos at = origin.offset(dx, 2, GalleryStations.MARKET_FRAME_DZ);
            Identifier itemId = Identifier.tryParse(GalleryStations.MARKET_ITEMS.get(i));
            // An id that fails to parse or is not registered shows a barrier instead.
            Item item = itemId == null ? Items.BARRIER
                    : BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.BARRIER);
            frame(level, at, new ItemStack(item));
            GalleryCommands.label(level, origin.offset(dx, 4, GalleryStations.MARKET_FRAME_DZ), GalleryStations.MARKET_LABELS.get(i));
        }
        BlockState console = ConsoleBlocks.EVENT_CONSOLE.get().defaultBlockState();
        // Facing is set only if the console block has a horizontal facing property.
        if (console.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            console = console.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        }
        level.setBlockAndUpdate(GalleryStations.MARKET_CONSOLE.at(origin), console);
    }

    private static void frame(ServerLevel level, BlockPos at, ItemStack stack) {
        GlowItemFrame frame = new GlowItemFrame(level, at, Direction.SOUTH);
        CompoundTag tag = new CompoundTag();
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(frame.getX()));
        pos.add(DoubleTag.valueOf(frame.getY()));
        pos.add(DoubleTag.valueOf(frame.getZ()));
        tag.put("Pos", pos);
        // The hanging entity's block position is written explicitly.
        tag.putIntArray("block_pos", new int[] {at.getX(), at.getY(), at.getZ()});
        tag.putByte("Facing", (byte) Direction.SOUTH.get3DDataValue());
        tag.putBoolean("Fixed", true);
        tag.putBoolean("Invisible", false);
        tag.putBoolean("Invulnerable", true);
        frame.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        frame.setItem(stack, false);
        invulnerable(frame);
        GalleryCommands.spawn(level, frame);
    }

    // ----- Stress field --------------------------------------------------------------------

    /** Spawns display meteors and pods at the stress offsets; returns the meteor count. */
    static int buildStress(ServerLevel level, BlockPos origin) {
        int meteors = 0;
        for (GalleryLayout.Offset o : GalleryLayout.stressMeteors()) {
            BlockPos pos = o.at(origin);
            GalleryCommands.spawn(level, MeteorEntity.display(
                    level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
            meteors++;
        }
        List<GalleryLayout.Offset> pods = GalleryLayout.stressPods();
        for (int i = 0; i < pods.size(); i++) {
            BlockPos pos = pods.get(i).at(origin);
            GalleryCommands.spawn(level, SupplyPodEntity.display(
                    level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 1 + i % 3, true));
        }
        return meteors;
    }

    // ----- Lifecycle ----------------------------------------------------------------------

    static void startSession(MinecraftServer server, ServerPlayer owner, BlockPos origin,
            GalleryCommands.Mode mode, List<UUID> mobs) {
        Session previous = session;
        // The old session is ended and its owner notified before the new one is installed, so the
        // singleton never holds two at once.
        if (previous != null) end(previous, true);
        Session next = new Session(server, owner.getUUID(),
                owner.level().dimension().identifier(), origin, mode);
        next.mobs.addAll(mobs);
        session = next;
        Services.NETWORK.sendToPlayer(owner,
                GalleryDemoData.hud(next.hudScene, 0L, next.dimension, next.origin));
    }

    /** Ownership requires the same server, the same player and the same dimension. */
    static boolean ownsSession(ServerPlayer player) {
        // Reading the volatile field once means every check below sees the same session.
        Session s = session;
        return s != null
                && s.server == player.level().getServer()
                && s.matches(player.getUUID(), player.level().dimension().identifier());
    }

    static void endOwnedBy(ServerPlayer player) {
        Session s = session;
        // Unlike ownsSession, this matches only the player id, not the server or dimension.
        if (s != null && s.owner.equals(player.getUUID())) end(s, true);
    }

    static void endIfAt(ServerLevel level, BlockPos origin) {
        Session s = session;
        // Ending from the level side needs the same dimension and exactly the same origin block.
        if (s != null && s.dimension.equals(level.dimension().identifier()) && s.origin.equals(origin)) {
            end(s, true);
        }
    }

    /** Drops the session when its server (or a server-less test session) stops. */
    public static void onServerStopping(MinecraftServer server) {
        Session s = session;
        // A server-less session belongs to no server, so any stopping server clears it.
        if (s != null && (s.server == server || s.server == null)) session = null;
    }

    /**
     * Clears the slot first, then discards what the session spawned by id, and optionally resets
     * the owner's client state.
     */
    static void end(Session s, boolean notifyOwner) {
        // Only clear the slot if it still holds this session, so ending an older session never
        // drops a newer one that has replaced it.
        if (session == s) session = null;
        MinecraftServer server = s.server;
        // A server-less session has nothing spawned and no owner to notify.
        if (server == null) return;
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, s.dimension));
        if (level != null) {
            discard(level, s.pod);
            discard(level, s.meteor);
            discard(level, s.debris);
        }
        // The ids are cleared even when the level can't be found, so a later end or loop never
        // acts on stale ids.
        s.pod = s.meteor = s.debris = null;
        if (!notifyOwner) return;

        ServerPlayer owner = server.getPlayerList().getPlayer(s.owner);
        if (owner == null) return;
        // Never blank a real storm: only the preview is retracted here.
        if (!realStormIn(s.dimension)) {
            Services.NETWORK.sendToPlayer(owner, StormSyncPayload.none(s.dimension));
            Services.NETWORK.sendToPlayer(owner, new StormExposurePayload(false));
        }
        // The HUD is reset even while a real storm keeps the storm state on the client.
        Services.NETWORK.sendToPlayer(owner, ConsolePayloads.HudState.EMPTY);
    }

    private static void discard(ServerLevel level, @Nullable UUID id) {
        // A null id is a no-op.
        if (id == null) return;
        Entity entity = level.getEntity(id);
        if (entity != null && !entity.isRemoved()) entity.discard();
    }

    // ----- Storm cycle --------------------------------------------------------------------

    /** Whether a real storm is active in the dimension. */
    static boolean realStormIn(Identifier dimension) {
        return ActiveStorms.active(dimension).isPresent();
    }

    /** Pin one preset and stop cycling. */
    static void pinStorm(StormVariant variant) {
        Session s = session;
        if (s == null) return;
        s.stormPinned = variant;
        s.stormCycling = false;
        // Force the next tick to re-send rather than wait out the window.
        s.stormSentAt = Long.MIN_VALUE / 2;
    }

    /** Turn the preview off entirely: no pin, no cycle, clear sky. */
    static void stormOff() {
        Session s = session;
        if (s == null) return;
        s.stormPinned = null;
        s.stormCycling = false;
        s.stormSent = null;
        MinecraftServer server = s.server;
        ServerPlayer owner = server == null ? null : server.getPlayerList().getPlayer(s.owner);
        // A real storm's state on the client is left untouched. Only the preview is cleared, and
        // only while no real storm runs.
        if (owner != null && !realStormIn(s.dimension)) {
            // Clear both the storm sync and the exposure overlay.
            Services.NETWORK.sendToPlayer(owner, StormSyncPayload.none(s.dimension));
            Services.NETWORK.sendToPlayer(owner, new StormExposurePayload(false));
        }
    }

    // ----- Server tick --------------------------------------------------------------------

    /** Advances every station loop once per server tick. */
    public static void tick(MinecraftServer server) {
        Session s = session;
        if (s == null) return;
        // A session whose server does not match this tick's server is dropped without cleanup,
        // since its level is not reachable from here.
        if (s.server != server) {
            // A session from another server must never own the singleton.
            session = null;
            return;
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(s.owner);
        // If the owner logs out or changes dimension, the demo ends and spawned entities are
        // discarded.
        if (owner == null || !owner.level().dimension().identifier().equals(s.dimension)) {
            end(s, true);
            return;
        }
        try {
            // Loops compare against their next-trigger tick with >=, so they catch up rather
            // than wait for an exact match.
            s.tick += 1;
            ServerLevel level = owner.level();
            supplyLoop(s, level, false);
            meteorLoop(s, level, owner, false);
            debrisLoop(s, level, owner, false);
            warLoop(s, level);
            stormPreview(s, owner);
            // The HUD moves to the next scene every 400 ticks of the current scene's age.
            if (s.sceneAge() >= GalleryDemoData.SCENE_TICKS) {
                s.hudScene = GalleryDemoData.next(s.hudScene);
                s.hudSceneStartedAt = s.tick;
            }
        } catch (RuntimeException | LinkageError e) {
            if (!s.failureReported) {
                s.failureReported = true;
                NeroEventsTelemetry.captureHandledException(e, "command", "gallery");
            }
            end(s, true);
        }
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // Chunk coordinates are block coordinates shifted right by 4. getChunkNow only reports a
        // chunk already in memory and never loads one.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /** Fresh lookup by id; null when the entity is gone or removed. */
    @Nullable
    private static Entity live(ServerLevel level, @Nullable UUID id) {
        if (id == null) return null;
        Entity entity = level.getEntity(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Drops a supply pod on the pad, cycling through three tiers. */
    private static void supplyLoop(Session s, ServerLevel level, boolean cue) {
        BlockPos pad = GalleryStations.SUPPLY_DROP.centre().at(s.origin);
        // With the pad unloaded the loop waits, but s.tick keeps rising. Because the check below
        // uses >=, a pod overdue by any amount drops as soon as the chunk is back.
        if (!loaded(level, pad)) return;
        if (!cue && s.tick < s.podNextAt) return;

        // The previous pod is removed first, so at most one loop pod exists and s.pod always names
        // the newest one.
        discard(level, s.pod);
        // A cued pod starts lower than a loop-dropped one.
        int dy = cue ? POD_CUE_DY : POD_DROP_DY;
        SupplyPodEntity pod = SupplyPodEntity.display(
                level, pad.getX() + 0.5, s.origin.getY() + dy, pad.getZ() + 0.5, s.podTier, false);
        GalleryCommands.spawn(level, pod);
        s.pod = pod.getUUID();
        // After a cue the next loop drop comes STORM_SWITCH_TICKS (300) later instead of
        // POD_PERIOD (400).
        s.podNextAt = s.tick + (cue ? STORM_SWITCH_TICKS : POD_PERIOD);
        // This cycles the tier 1 → 2 → 3 → 1.
        s.podTier = s.podTier % 3 + 1;
    }

    /** Drops a display meteor onto the crater, then plays the impact and rests. */
    private static void meteorLoop(Session s, ServerLevel level, ServerPlayer owner, boolean cue) {
        BlockPos impact = s.meteorImpact;
        // With the impact chunk unloaded, landing detection and the timeout both pause.
        if (!loaded(level, impact)) return;

        if (cue) {
            discard(level, s.meteor);
            s.meteor = null;
            // Setting the next-trigger tick to now lets the spawn check below pass on this same
            // call.
            s.meteorNextAt = s.tick;   // a cue fires immediately instead of waiting out the rest
        }
        // While a meteor is tracked the loop only watches it. When it disappears, that counts as a
        // landing and plays the impact.
        if (s.meteor != null) {
            Entity meteor = live(level, s.meteor);
            if (meteor == null) {
                // Reached the floor: the impact sound and flash, then a rest.
                PayloadSounds.playLayered(level, impact.getX() + 0.5, impact.getY() + 1.0,
                        impact.getZ() + 0.5, "entity.meteor.impact", 48.0F);
                Services.NETWORK.sendToPlayer(owner,
                        new ImpactFlashPayload(impact.above(), (byte) Severity.HAZARD.ordinal(), false));
                s.meteor = null;
                s.meteorNextAt = s.tick + METEOR_REST;
            } else if (s.tick - s.meteorSpawnedAt > FALL_TIMEOUT) {
                meteor.discard();   // took too long to land
                s.meteor = null;
                s.meteorNextAt = s.tick + METEOR_REST;
            }
            return;
        }

        if (s.tick < s.meteorNextAt) return;
        MeteorEntity meteor = MeteorEntity.displayFalling(
                level, impact.getX() + 0.5, s.origin.getY() + 2 + 10.5, impact.getZ() + 0.5, -0.35);
        GalleryCommands.spawn(level, meteor);
        s.meteor = meteor.getUUID();
        s.meteorSpawnedAt = s.tick;
    }

    /** Drops a display debris piece into the crash bay, then plays the impact and rests. */
    private static void debrisLoop(Session s, ServerLevel level, ServerPlayer owner, boolean cue) {
        BlockPos impact = s.debrisImpact;
        if (!loaded(level, impact)) return;

        if (cue) {
            discard(level, s.debris);
            s.debris = null;
            // This uses the same shape and rest handling as meteorLoop, with DEBRIS_REST instead
            // of METEOR_REST.
            s.debrisNextAt = s.tick;   // see meteorLoop — the cue restarts, it must not wait out the rest
        }
        if (s.debris != null) {
            Entity debris = live(level, s.debris);
            if (debris == null) {
                PayloadSounds.playLayered(level, impact.getX() + 0.5, impact.getY() + 1.0,
                        impact.getZ() + 0.5, "entity.debris.impact", 48.0F);
                Services.NETWORK.sendToPlayer(owner,
                        new ImpactFlashPayload(impact.above(), (byte) Severity.HAZARD.ordinal(), true));
                s.debris = null;
                s.debrisNextAt = s.tick + DEBRIS_REST;
            } else if (s.tick - s.debrisSpawnedAt > FALL_TIMEOUT) {
                debris.discard();   // took too long to land
                s.debris = null;
                s.debrisNextAt = s.tick + DEBRIS_REST;
            }
            return;
        }

        if (s.tick < s.debrisNextAt) return;
        DebrisEntity debris = DebrisEntity.displayFalling(
                level, s.origin.getX() + 14.5, s.origin.getY() + 2 + 9.0, s.origin.getZ() - 31.5, -0.3);
        GalleryCommands.spawn(level, debris);
        s.debris = debris.getUUID();
        s.debrisSpawnedAt = s.tick;
    }

    /** Plays the scripted capture sweep on the middle war beacon, with its sounds. */
    private static void warLoop(Session s, ServerLevel level) {
        BlockPos pos = GalleryStations.WAR_BEACONS.get(1).at(s.origin);
        if (!loaded(level, pos)) return;
        // The frame is read before warT advances, so frame 0 plays first. The counter wraps after
        // 1600 ticks and the sweep repeats.
        GalleryWarScript.Frame f = GalleryWarScript.at(s.warT);
        s.warT = (s.warT + 1L) % GalleryWarScript.PERIOD;

        if (level.getBlockEntity(pos) instanceof WarBeaconBlockEntity be) {
            be.sync(f.owner(), f.progress(), f.contested(), f.progressSide());
            double x = pos.getX() + 0.5, y = pos.getY() + 1.0, z = pos.getZ() + 0.5;
            if (f.tickSound()) {
                PayloadSounds.play(level, x, y, z, "block.war_beacon.capture_tick", 24.0F,
                        PayloadSounds.captureTickPitch(f.progress(), GalleryWarScript.CAPTURE_TICKS));
            }
            if (f.capturedNow()) {
                PayloadSounds.playLayered(level, x, y, z, "block.war_beacon.captured", 48.0F);
            }
        }
    }

    /**
     * Sends the pinned or cycling storm preview to the owner, re-sent only when stale. While a
     * real storm is active this steps aside entirely.
     */
    private static void stormPreview(Session s, ServerPlayer owner) {
        // With no pin and cycling off, nothing is sent. stormOff has already cleared the client.
        if (s.stormPinned == null && !s.stormCycling) return;
        if (realStormIn(s.dimension)) {
            // Forgetting the last sent variant makes it differ from the current one, so the
            // preview goes out on the first tick after the real storm ends.
            s.stormSent = null;
            return;
        }
        // While cycling, the preset moves on every 300 ticks and wraps over the four entries of
        // STORM_CYCLE.
        if (s.stormCycling && s.tick - s.stormChangedAt >= STORM_SWITCH_TICKS) {
            s.stormIndex = (s.stormIndex + 1) % STORM_CYCLE.length;
            s.stormChangedAt = s.tick;
        }
        StormVariant variant = s.stormPinned != null ? s.stormPinned
                : STORM_CYCLE[s.stormIndex];
        // Re-send only when the variant changed or 100 ticks have passed. At tick 250 with the
        // last send at 180, an unchanged preset is held back until tick 280.
        if (variant == s.stormSent && s.tick - s.stormSentAt < STORM_RESEND_TICKS) return;
        Services.NETWORK.sendToPlayer(owner, StormSyncPayload.active(
                s.dimension, variant, STORM_INTENSITY, STORM_RAMP, STORM_WIND_YAW));
        Services.NETWORK.sendToPlayer(owner, new StormExposurePayload(true));
        s.stormSent = variant;
        s.stormSentAt = s.tick;
    }

    // ----- Intercom cues ------------------------------------------------------------------

    /** Runs a cue's action. Returns false when there is no session or no console to open. */
    static boolean cue(ServerPlayer owner, String id) {
        Session s = session;
        if (s == null) return false;
        ServerLevel level = owner.level();

        switch (id) {
            case "supply_drop" -> supplyLoop(s, level, true);
            case "meteor_shower" -> meteorLoop(s, level, owner, true);
            case "debris_crash" -> debrisLoop(s, level, owner, true);
            case "faction_war" -> {
                // Jump the sweep to a later point in the script.
                s.warT = GalleryWarScript.CUE_T;
            }
            case "console" -> {
                return openConsole(s, owner);
            }
            default -> {
                // HUD cues follow "hud_info" in the cue list; their offset is the scene index.
                int scene = GalleryStations.CUE_IDS.indexOf(id)
                        - GalleryStations.CUE_IDS.indexOf("hud_info");
                // Only scenes 0 to 4 exist. Any other id returns true without changing anything.
                if (scene < 0 || scene >= GalleryDemoData.SCENES) return true;   // stage-only binding
                s.hudScene = scene;
                s.hudSceneStartedAt = s.tick;
                Services.NETWORK.sendToPlayer(owner,
                        GalleryDemoData.hud(s.hudScene, 0L, s.dimension, s.origin));
            }
        }
        return true;
    }

    /**
     * Opens the nearest event console within six blocks of the player. Only a console inside this
     * session's bay counts.
     */
    private static boolean openConsole(Session s, ServerPlayer owner) {
        ServerLevel level = owner.level();
        BlockPos at = owner.blockPosition();
        Identifier dimension = level.dimension().identifier();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // This scans a 13x13x13 cube (2197 positions). The squared-distance check below trims it
        // to a six-block sphere.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-6, -6, -6), at.offset(6, 6, 6))) {
            if (!s.covers(dimension, pos)) continue;

            if (level.getBlockState(pos).getBlock() instanceof EventConsoleBlock) {
                double distance = pos.distSqr(at);
                // A strict less-than keeps the first console found when two are equally close.
                if (distance <= 6 * 6 && distance < bestDistance) {
                    bestDistance = distance;
                    // betweenClosed hands out one reused mutable position, so the winner must be
                    // copied before the loop moves it on.
                    best = pos.immutable();
                }
            }
        }
        if (best == null) return false;
        BlockPos console = best;
        SimpleMenuProvider provider = new SimpleMenuProvider(
                (id, inventory, who) -> new EventConsoleMenu(
                        id, inventory, ContainerLevelAccess.create(level, console)),
                Component.translatable("block.neroevents.event_console"));
        MenuOpener.openOrConsume(owner, provider);
        // The snapshot is sent only when the console menu actually opened.
        if (owner.containerMenu instanceof EventConsoleMenu menu) {
            ConsoleServer.sendSnapshot(owner, menu, true, "", "");
        }
        return true;
    }

    /** Crater world for the gallery: only blocks inside the bay's clear box may be replaced. */
    private static final class GalleryCraterWorld implements CraterBuilder.CraterWorld {
        private final ServerLevel level;
        private final BlockPos origin;

        GalleryCraterWorld(ServerLevel level, BlockPos origin) {
            this.level = level;
            this.origin = origin;
        }

        @Override
        public boolean replaceable(BlockPos pos) {
            GalleryLayout.Offset o = new GalleryLayout.Offset(
                    pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
            // Crater cells may replace only blocks inside the bay's clear box, and never blocks
            // that carry a block entity.
            return GalleryLayout.CLEAR_BOX.contains(o) && !level.getBlockState(pos).hasBlockEntity();
        }

        @Override
        public boolean solid(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            return !state.isAir() && state.isSolidRender();
        }

        @Override
        public void set(CraterPlan.Cell cell) {
            BlockState state = switch (cell.kind()) {
                case AIR -> Blocks.AIR.defaultBlockState();
                case CRUST -> CorePayloadBlocks.COOLED_CRUST.get().defaultBlockState();
                case SLAG -> CorePayloadBlocks.METEOR_SLAG.get().defaultBlockState();
                case ORE -> CorePayloadBlocks.EMBEDDED_METEOR_ORE.get().defaultBlockState();
                case POCKET -> CorePayloadBlocks.CRATER_POCKET.get().defaultBlockState();
            };
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(cell.pos(), state, Block.UPDATE_ALL);
            // The pocket is configured only when its block entity really exists after the set.
            if (cell.kind() == CraterPlan.Kind.POCKET
                    && level.getBlockEntity(cell.pos()) instanceof CraterPocketBlockEntity pocket) {
                pocket.configure(null, null, 0L, 0L);
            }
        }
    }

}
