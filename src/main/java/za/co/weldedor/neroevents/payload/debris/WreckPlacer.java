package za.co.weldedor.neroevents.payload.debris;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.payload.registry.CorePayloadBlocks;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;

/**
 * Stages a wreck. The placer writes through a tiny {@link WreckWorld} seam so the footprint rules live in
 * one place that a test can drive without a live world.
 *
 * <p>Each cell is checked against the protection evaluation on its own; protected or occupied cells are
 * skipped. The floor plane ({@code y: -1}) may also replace ground blocks
 * ({@link WreckWorld#groundReplaceable}).
 */
public final class WreckPlacer {

    private WreckPlacer() {
    }

    /** What landed: every cell written, and the crates among them. */
    public record Result(List<BlockPos> cells, List<BlockPos> crates) {
        public Result {
            cells = List.copyOf(cells);
            crates = List.copyOf(crates);
        }
    }

    /** The world seam the placer writes through; production implements it, a test fakes it. */
    public interface WreckWorld {
        /** Whether the cell is loaded and holds air. */
        boolean isAir(BlockPos pos);

        /**
         * Whether the ground-plane cell may be taken: a loaded, non-air block with no block entity
         * that is not a fluid and is not indestructible.
         */
        boolean groundReplaceable(BlockPos pos);

        /** Writes the block for one placement. */
        void place(BlockPos pos, WreckLayout.Placement placement);
    }

    /**
     * Stages the wreck cell by cell: cells the evaluation protects, or that are not free, are
     * skipped and the rest are placed.
     */
    public static Result place(WreckWorld world, WreckLayout rotated, BlockPos origin,
                               ProtectionEvaluation evaluation, Identifier dimension) {
        // Every cell is judged on its own, so a wreck can land partially. The crates returned can
        // number fewer than lootBlocks.
        List<BlockPos> cells = new ArrayList<>();
        List<BlockPos> crates = new ArrayList<>();
        for (WreckLayout.Placement p : rotated.placements()) {
            BlockPos cell = origin.offset(p.x(), p.y(), p.z());
            // Protection is checked before occupancy, so a protected cell is never read.
            if (!evaluation.mayAffect(dimension, cell).allowed()) {
                continue;
            }
            // Only the ground plane may replace existing blocks; every higher plane needs air.
            boolean free = p.y() == -1
                    ? world.groundReplaceable(cell) || world.isAir(cell)
                    : world.isAir(cell);
            if (!free) {
                continue;
            }
            world.place(cell, p);
            cells.add(cell.immutable());
            if (p.kind() == WreckLayout.Kind.SALVAGE_CRATE) {
                crates.add(cell.immutable());
            }
        }
        return new Result(cells, crates);
    }

    /**
     * The wreck's origin: around the landing point when its footprint fits within the
     * pre-checked footprint grown by 2, otherwise around the anchor. The origin sits one
     * above the respective ground level.
     */
    public static BlockPos origin(BlockPos landing, int landingGroundY, BlockPos anchor, int anchorGroundY,
                                  WreckLayout rotated, Footprint prechecked) {
        // Half the size, rounded up. Example: sizeX 7 gives hx 4, so the wreck spans landing x-4
        // to landing x+2.
        int hx = (rotated.sizeX() + 1) / 2;
        int hz = (rotated.sizeZ() + 1) / 2;
        int minX = landing.getX() - hx;
        int minZ = landing.getZ() - hz;
        int maxX = minX + rotated.sizeX() - 1;
        int maxZ = minZ + rotated.sizeZ() - 1;
        Footprint allowed = prechecked.grow(2);
        boolean inside = minX >= allowed.minX() && maxX <= allowed.maxX()
                && minZ >= allowed.minZ() && maxZ <= allowed.maxZ();
        // Origin y is one above ground, so the -1 plane lands on the ground level itself and layer
        // 0 sits on top of it.
        if (inside) {
            return new BlockPos(minX, landingGroundY + 1, minZ);
        }
        // The anchor fallback is not checked against the footprint.
        return new BlockPos(anchor.getX() - hx, anchorGroundY + 1, anchor.getZ() - hz);
    }

    /**
     * The production {@link WreckWorld}. Cells in chunks that are not loaded are never treated
     * as free.
     */
    public static final class ServerWreckWorld implements WreckWorld {
        private final ServerLevel level;
        @Nullable
        private final UUID instanceId;
        @Nullable
        private final Identifier lootTable;
        private final long lootBudget;
        private final long seed;

        public ServerWreckWorld(ServerLevel level, @Nullable UUID instanceId, @Nullable Identifier lootTable,
                                long lootBudget, long seed) {
            this.level = level;
            this.instanceId = instanceId;
            this.lootTable = lootTable;
            this.lootBudget = lootBudget;
            this.seed = seed;
        }

        private boolean loaded(BlockPos pos) {
            // getChunkNow returns null for a chunk that is not loaded and does not load it. The
            // shift by 4 floors negative coordinates, so x -1 falls in chunk -1.
            return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
        }

        @Override
        public boolean isAir(BlockPos pos) {
            return loaded(pos) && level.getBlockState(pos).isAir();
        }

        @Override
        public boolean groundReplaceable(BlockPos pos) {
            if (!loaded(pos)) {
                return false;
            }
            // Blocks with block entities, fluids and indestructible blocks are never replaced.
            BlockState state = level.getBlockState(pos);
            return !state.isAir()
                    && !state.hasBlockEntity()
                    && state.getDestroySpeed(level, pos) >= 0
                    && state.getFluidState().isEmpty();
        }

        @Override
        public void place(BlockPos pos, WreckLayout.Placement p) {
            BlockState state = switch (p.kind()) {
                case HULL_PLATING -> CorePayloadBlocks.HULL_PLATING.get().defaultBlockState();
                case SCORCHED_PANEL -> CorePayloadBlocks.SCORCHED_PANEL.get().defaultBlockState();
                case BENT_STRUT -> CorePayloadBlocks.BENT_STRUT.get().defaultBlockState()
                        .setValue(WreckPaletteBlocks.BentStrutBlock.FACING, p.facing());
                case SALVAGE_CRATE -> CorePayloadBlocks.SALVAGE_CRATE.get().defaultBlockState()
                        .setValue(SalvageCrateBlock.FACING, p.facing());
            };
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(pos, state, Block.UPDATE_ALL);
            // If the block entity is missing or of another type, the crate is placed but left
            // unconfigured.
            if (p.kind() == WreckLayout.Kind.SALVAGE_CRATE
                    && level.getBlockEntity(pos) instanceof SalvageCrateBlockEntity crate) {
                // Each crate gets its own seed, derived from the wreck seed and its position.
                crate.configure(instanceId, lootTable, lootBudget, seed ^ pos.asLong());
            }
        }
    }
}
