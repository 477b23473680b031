package za.co.weldedor.neroevents.payload.meteor;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.payload.registry.CorePayloadBlocks;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;

/**
 * Applies a {@link CraterPlan} to the world. The logic works against the small
 * {@link CraterWorld} interface: the plan owns the shape, this class owns the rules.
 *
 * <ul>
 *   <li>a cell the {@link ProtectionEvaluation} refuses, or one the world reports
 *       as not replaceable, is never touched;</li>
 *   <li>slag is only placed where a solid block already stands;</li>
 *   <li>an ore cell whose configured block is missing or not a plain solid
 *       becomes embedded meteor ore instead.</li>
 * </ul>
 */
public final class CraterBuilder {

    private CraterBuilder() {
    }

    /**
     * Whether a block is a plain solid an ore cell may use: not air, solid-rendered,
     * no block entity, no fluid.
     */
    public static boolean plainSolid(BlockState state) {
        // Ore cells must be plain blocks: anything with a block entity or fluid would carry state
        // or behaviour a crater never sets up.
        return !state.isAir() && state.isSolidRender() && !state.hasBlockEntity() && state.getFluidState().isEmpty();
    }

    /** plainSolid by registry id; false for an unknown id. */
    public static boolean plainSolidBlock(Identifier id) {
        // Checked first so an unknown id is never judged by whatever the registry returns for a
        // missing key.
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            return false;
        }
        return plainSolid(BuiltInRegistries.BLOCK.getValue(id).defaultBlockState());
    }

    /** What a crater actually did to the world. */
    public record Result(int craterBlocks, boolean pocketPlaced) {

        public static final Result NOTHING = new Result(0, false);

        public boolean placedAnything() {
            return craterBlocks > 0 || pocketPlaced;
        }
    }

    /** The world access a crater needs. */
    public interface CraterWorld {

        /** true if this block may be replaced by a crater cell. */
        boolean replaceable(BlockPos pos);

        /** true if this block currently exists to rest slag on. */
        boolean solid(BlockPos pos);

        void set(CraterPlan.Cell cell);
    }

    /**
     * Cells are applied in plan order, and every cell, pocket included, must first pass
     * protection. craterBlocks counts AIR, CRUST, SLAG and ORE cells actually set; the pocket only
     * flips pocketPlaced.
     */
    public static Result apply(CraterWorld world, CraterPlan plan, ProtectionEvaluation evaluation,
            Identifier dimension) {
        int crater = 0;
        boolean pocket = false;
        for (CraterPlan.Cell cell : plan.cells()) {
            if (!evaluation.mayAffect(dimension, cell.pos()).allowed()) {
                continue;
            }
            // The pocket needs only protection and a replaceable spot; the solid-ground rule is
            // for slag alone.
            if (cell.kind() == CraterPlan.Kind.POCKET) {
                if (world.replaceable(cell.pos())) {
                    world.set(cell);
                    pocket = true;
                }
                continue;
            }
            if (!world.replaceable(cell.pos())) {
                continue;
            }
            // Checked after replaceable, so slag needs both a replaceable cell and solid ground
            // there.
            if (cell.kind() == CraterPlan.Kind.SLAG && !world.solid(cell.pos())) {
                continue; // slag only lands on existing solid ground
            }
            world.set(cell);
            crater++;
        }
        return new Result(crater, pocket);
    }

    /** The live-world backing: placed blocks, pocket block entity setup. */
    public static final class ServerCraterWorld implements CraterWorld {

        private final ServerLevel level;
        @Nullable
        private final UUID instanceId;
        private final Identifier pocketTable;
        private final long pocketBudget;
        private final long seed;
        private final List<Identifier> oreBlocks;

        public ServerCraterWorld(ServerLevel level, @Nullable UUID instanceId, Identifier pocketTable,
                long pocketBudget, long seed, List<Identifier> oreBlocks) {
            this.level = level;
            this.instanceId = instanceId;
            this.pocketTable = pocketTable;
            this.pocketBudget = pocketBudget;
            this.seed = seed;
            // Copied so a later change to the caller's list cannot shift the ore indices held by
            // planned cells.
            this.oreBlocks = List.copyOf(oreBlocks);
        }

        @Override
        public boolean replaceable(BlockPos pos) {
            // Block to chunk coordinates (x >> 4). getChunkNow answers null for a chunk that is
            // not loaded, so asking never loads or generates one.
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                return false; // never touch unloaded chunks
            }
            BlockState state = level.getBlockState(pos);
            if (state.getDestroySpeed(level, pos) < 0) {
                return false; // unbreakable blocks such as bedrock and barriers
            }
            if (state.hasBlockEntity()) {
                return false; // chests, spawners and the like
            }
            if (!state.getFluidState().isEmpty() && state.getFluidState().isSource()) {
                return false; // fluid sources stay
            }
            // This also keeps an earlier crater's pocket from being overwritten by a later,
            // overlapping crater.
            return !isCraterBlock(state); // already placed by a crater; leave it be
        }

        @Override
        public boolean solid(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            return !state.isAir() && state.isSolidRender();
        }

        @Override
        public void set(CraterPlan.Cell cell) {
            // The switch covers every Kind, so adding a Kind fails to compile until it gets a
            // block here.
            BlockState state = switch (cell.kind()) {
                case AIR -> Blocks.AIR.defaultBlockState();
                case CRUST -> CorePayloadBlocks.COOLED_CRUST.get().defaultBlockState();
                case SLAG -> CorePayloadBlocks.METEOR_SLAG.get().defaultBlockState();
                case ORE -> oreState(cell.ore());
                case POCKET -> CorePayloadBlocks.CRATER_POCKET.get().defaultBlockState();
            };
            level.setBlock(cell.pos(), state, Block.UPDATE_ALL);
            // The block entity exists only once setBlock has run, so configure must come after it.
            // The seed is XORed with the packed position so pockets sharing one seed still roll
            // apart.
            if (cell.kind() == CraterPlan.Kind.POCKET
                    && level.getBlockEntity(cell.pos()) instanceof CraterPocketBlockEntity pocket) {
                pocket.configure(instanceId, pocketTable, pocketBudget, seed ^ cell.pos().asLong());
            }
        }

        /**
         * Falls back to embedded meteor ore for an index out of range (-1 included), an id that
         * resolves to air, or a block that is not plainSolid.
         */
        private BlockState oreState(int index) {
            if (index < 0 || index >= oreBlocks.size()) {
                return CorePayloadBlocks.EMBEDDED_METEOR_ORE.get().defaultBlockState();
            }
            Block block = BuiltInRegistries.BLOCK.getValue(oreBlocks.get(index));
            if (block == Blocks.AIR) {
                return CorePayloadBlocks.EMBEDDED_METEOR_ORE.get().defaultBlockState();
            }
            BlockState state = block.defaultBlockState();
            return plainSolid(state) ? state : CorePayloadBlocks.EMBEDDED_METEOR_ORE.get().defaultBlockState();
        }

        private static boolean isCraterBlock(BlockState state) {
            Block block = state.getBlock();
            return block == CorePayloadBlocks.METEOR_SLAG.get()
                    || block == CorePayloadBlocks.COOLED_CRUST.get()
                    || block == CorePayloadBlocks.EMBEDDED_METEOR_ORE.get()
                    || block == CorePayloadBlocks.CRATER_POCKET.get();
        }
    }
}
