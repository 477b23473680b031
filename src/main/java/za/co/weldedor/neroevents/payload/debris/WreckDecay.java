package za.co.weldedor.neroevents.payload.debris;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.payload.registry.CorePayloadBlocks;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Day-scale decay of crash wreckage. After the configured linger window a wreck
 * is stripped (plating scorched, struts and empty crates removed); after twice
 * the window it is reduced to rubble. A crate that still holds loot keeps its
 * wreck at the stripped stage, and cells that are no longer ours are left alone.
 *
 * <p>Each pass visits a bounded number of wrecks, walking round-robin from a
 * stored cursor.
 */
public final class WreckDecay {

    /** Wrecks visited per pass. */
    public static final int MAX_PER_PASS = 32;

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    public static final long DAY_MS = 86_400_000L;

    /**
     * One crash wreck. {@code stage} 0 = intact, 1 = stripped, 2 = rubble.
     * {@code cells} are the blocks we placed.
     */
    public record WreckRecord(
            UUID instanceId,
            Identifier dimension,
            BlockPos origin,
            Identifier variant,
            Rotation rotation,
            long placedAtEpochMs,
            int stage,
            List<BlockPos> cells
    ) {

        public WreckRecord {
            // Immutable copy, so later changes to the caller's list cannot alter a stored wreck.
            // List.copyOf rejects null cells.
            cells = List.copyOf(cells);
        }

        WreckRecord withStage(int next) {
            return new WreckRecord(instanceId, dimension, origin, variant, rotation,
                    placedAtEpochMs, next, cells);
        }
    }

    /** What a cell currently holds, as far as decay cares. */
    public enum CellKind {
        /** Intact hull plating. */
        HULL_PLATING,
        /** Plating already stripped to a scorched panel. */
        SCORCHED_PANEL,
        /** A bent strut. */
        BENT_STRUT,
        /** The crate, with no loot left. */
        CRATE_EMPTY,
        /** The crate, still holding loot. */
        CRATE_WITH_LOOT,
        /** Anything else — not ours. */
        NOT_OURS
    }

    /** The block a decay stage writes into a cell. */
    public enum Replacement {
        SCORCHED_PANEL,
        RUBBLE,
        AIR
    }

    /** The world the sweep acts through ({@link ServerDecayWorld} on a server). */
    public interface DecayWorld {

        /** The cell's kind, or {@code null} for an unloaded dimension/chunk. */
        @Nullable
        CellKind kind(Identifier dimension, BlockPos cell);

        /** Writes the replacement block into the cell. */
        void replace(Identifier dimension, BlockPos cell, Replacement replacement);
    }

    /** The persistence the sweep walks ({@link WreckState} on a server). */
    public interface Store {

        List<WreckRecord> records();

        /** Commits the surviving records in their given order. */
        void replaceAll(List<WreckRecord> survivors);

        /** The round-robin cursor — an index into the current record list. */
        int cursor();

        void cursor(int value);
    }

    private WreckDecay() {}

    /** Runs one decay pass on the server; failures are logged, never thrown. */
    public static void tick(MinecraftServer server) {
        try {
            EventEngine engine = EventEngine.current();
            EngineSettings settings = engine == null ? EngineSettings.defaults() : engine.settings();
            WreckState state = WreckState.get(server);
            // With no wrecks, no world adapter is built.
            if (state.records().isEmpty()) return;
            // The state is marked dirty only when some record changed or was removed.
            if (WreckDecay.pass(state, new ServerDecayWorld(server),
                    System.currentTimeMillis(), settings.wreckLingerDays) > 0) state.setDirty();
        } catch (RuntimeException | LinkageError e) {
            // A failed cleanup pass must not take the server tick down.
            NeroEventsTelemetry.captureHandledException(e, "payload:debris_crash", "cleanup");
            NeroEventsCommon.LOGGER.warn(
                    "[NeroEvents] wreck decay pass failed ({})", e.getClass().getName());
        }
    }

    /**
     * One sweep pass: visits up to {@link #MAX_PER_PASS} wrecks from the cursor,
     * steps each and drops the ones with nothing of ours left. Returns the number
     * of records changed or removed. A {@code lingerDays} of zero or less disables decay.
     */
    public static int pass(Store store, DecayWorld world, long nowEpochMs, int lingerDays) {
        if (lingerDays <= 0) return 0; // day-scale decay disabled
        // Works on a copy; the store sees changes only through replaceAll.
        List<WreckRecord> records = new ArrayList<>(store.records());
        if (records.isEmpty()) return 0;

        // The long DAY_MS makes this a long product. For example, 3 days is 259,200,000 ms.
        final long lingerMs = lingerDays * DAY_MS;
        final int n = records.size();
        // floorMod keeps a stale or negative cursor in range. For example, cursor 40 with 25
        // records starts at 15.
        final int start = Math.floorMod(store.cursor(), n);
        // Never more than n, so no record is stepped twice in one pass.
        final int visits = Math.min(MAX_PER_PASS, n);

        boolean[] remove = new boolean[n];
        int changed = 0;
        for (int k = 0; k < visits; k++) {
            int i = (start + k) % n;
            WreckRecord r = records.get(i);
            WreckRecord next = step(r, world, nowEpochMs, lingerMs);
            if (next == null) {
                remove[i] = true;
                changed++;
            } else if (next != r) {
                records.set(i, next);
                changed++;
            }
        }

        // Compact in order, counting removed records before the cursor so it
        // keeps pointing at the same next record.
        List<WreckRecord> kept = new ArrayList<>(n);
        int removedBeforeCursor = 0;
        // Example: n = 50, start = 40, visits = 32 gives 22. If records 10 and 45 were removed,
        // one lies before 22. The cursor becomes 21, which is the same record in the compacted
        // list.
        int newCursor = (start + visits) % n;
        for (int i = 0; i < n; i++) {
            if (remove[i]) {
                if (i < newCursor) removedBeforeCursor++;
            } else {
                kept.add(records.get(i));
            }
        }
        store.replaceAll(kept);
        // An empty store resets the cursor to 0.
        store.cursor(kept.isEmpty() ? 0
                : Math.floorMod(newCursor - removedBeforeCursor, kept.size()));
        return changed;
    }

    /**
     * One wreck's step: performs the decay that is due and returns its next record
     * (advanced, unchanged, or {@code null} when nothing of ours remains).
     * Time is checked first so wrecks that aren't due cost no world access.
     */
    @Nullable
    static WreckRecord step(WreckRecord r, DecayWorld world, long now, long lingerMs) {
        // Both deadlines count from placement, not from the previous stage. Stage 1 is due after
        // one window and stage 2 after two.
        if (r.stage() == 0 && now < r.placedAtEpochMs() + lingerMs) return r; // not due yet
        if (r.stage() >= 1 && now < r.placedAtEpochMs() + 2L * lingerMs) return r; // not due yet

        // Cells in an unloaded chunk can't be judged; loaded cells still decay,
        // but the stage only advances once every cell was seen.
        boolean allLoaded = true;
        boolean anyOurs = false;
        boolean lootLeft = false;
        // Only one stage per step. A stage-0 wreck already past twice the window is stripped now
        // and reduced to rubble on a later visit.
        final int target = r.stage() == 0 ? 1 : 2;
        // A crate still holding loot anywhere in the wreck holds it at the stripped stage.
        boolean lootHeld = false;
        if (target == 2) {
            for (BlockPos cell : r.cells()) {
                if (world.kind(r.dimension(), cell) == CellKind.CRATE_WITH_LOOT) lootHeld = true;
            }
        }
        for (BlockPos cell : r.cells()) {
            CellKind kind = world.kind(r.dimension(), cell);
            if (kind == null) {
                allLoaded = false;
                // Counted as ours so the record is not dropped while any cell is unseen.
                anyOurs = true; // can't prove this cell is gone
                continue;
            }
            if (target == 1) {
                switch (kind) {
                    case HULL_PLATING -> world.replace(r.dimension(), cell, Replacement.SCORCHED_PANEL);
                    case BENT_STRUT, CRATE_EMPTY -> world.replace(r.dimension(), cell, Replacement.AIR);
                    default -> { /* already stripped, holding loot, or not ours */ }
                }
            } else if (!lootHeld) {
                switch (kind) {
                    case HULL_PLATING, SCORCHED_PANEL -> world.replace(r.dimension(), cell, Replacement.RUBBLE);
                    case BENT_STRUT, CRATE_EMPTY -> world.replace(r.dimension(), cell, Replacement.AIR);
                    default -> { /* holding loot, or not ours */ }
                }
            }
            // Re-read after the write, because a crate still holding loot is left in place and
            // keeps the wreck alive.
            CellKind after = world.kind(r.dimension(), cell);
            if (after == CellKind.CRATE_WITH_LOOT) lootLeft = true;
            // Rubble reads as NOT_OURS, so a fully rubbled wreck with no loot is dropped on a
            // later step.
            if (after != null && after != CellKind.NOT_OURS) anyOurs = true;
        }
        if (!anyOurs) return null; // nothing of ours remains here
        if (!allLoaded) return r; // an unloaded cell holds the stage
        if (target == 2) {
            // Untaken loot holds the wreck at the stripped stage.
            return lootLeft ? (r.stage() == 1 ? r : r.withStage(1)) : r.withStage(2);
        }
        return r.withStage(1);
    }

    /** The server-backed world: real levels, never force-loads a chunk. */
    static final class ServerDecayWorld implements DecayWorld {

        private final MinecraftServer server;

        ServerDecayWorld(MinecraftServer server) {
            this.server = server;
        }

        @Nullable
        private ServerLevel level(Identifier dimension) {
            return server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        }

        @Override
        @Nullable
        public CellKind kind(Identifier dimension, BlockPos cell) {
            ServerLevel level = level(dimension);
            if (level == null) return null;
            // Arithmetic shift gives floor division by 16. For example, x = -1 gives chunk -1 and
            // x = 37 gives chunk 2.
            int cx = cell.getX() >> 4;
            int cz = cell.getZ() >> 4;
            // getChunkNow returns only chunks already loaded, so a decay pass never loads terrain.
            if (level.getChunkSource().getChunkNow(cx, cz) == null) return null; // never force-load
            BlockState state = level.getBlockState(cell);
            Block block = state.getBlock();
            if (block == CorePayloadBlocks.HULL_PLATING.get()) return CellKind.HULL_PLATING;
            if (block == CorePayloadBlocks.SCORCHED_PANEL.get()) return CellKind.SCORCHED_PANEL;
            if (block == CorePayloadBlocks.BENT_STRUT.get()) return CellKind.BENT_STRUT;
            if (block == CorePayloadBlocks.SALVAGE_CRATE.get()) {
                // A crate block without its block entity reads as empty.
                return level.getBlockEntity(cell) instanceof SalvageCrateBlockEntity crate && crate.holdsLoot()
                        ? CellKind.CRATE_WITH_LOOT : CellKind.CRATE_EMPTY;
            }
            return CellKind.NOT_OURS;
        }

        @Override
        public void replace(Identifier dimension, BlockPos cell, Replacement replacement) {
            ServerLevel level = level(dimension);
            // No chunk check here. step only calls replace on a cell kind just reported as loaded.
            if (level == null) return;
            BlockState state = switch (replacement) {
                case SCORCHED_PANEL -> CorePayloadBlocks.SCORCHED_PANEL.get().defaultBlockState();
                // A vanilla block, so later kind() reads rubble as NOT_OURS.
                case RUBBLE -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                case AIR -> Blocks.AIR.defaultBlockState();
            };
            level.setBlock(cell, state, Block.UPDATE_ALL);
        }
    }
}
