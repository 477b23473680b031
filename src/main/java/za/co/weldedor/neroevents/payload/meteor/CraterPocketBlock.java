/*
 * Turns a broken crater pocket into a one-time loot drop and a report to the meteor shower. On the
 * server, playerWillDestroy hands the pocket's block entity to payOut, which claims the entity's
 * rolled flag, rolls the stored loot table with the stored seed and budget, pops each stack at the
 * block, then calls MeteorShowerPayload.onPocketMined if an instance id is stored. The block
 * entity only carries these values after configure has been called on it by whatever placed the
 * pocket.
 */
package za.co.weldedor.neroevents.payload.meteor;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.payload.LootRolls;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;
import za.co.weldedor.nerolandcore.registry.BlockCodecs;

/**
 * The pocket left in a crater. When a player breaks it, its loot table is rolled
 * once with the stored seed and budget and dropped into the world, and the mining
 * is reported to the meteor shower instance that placed it.
 */
public class CraterPocketBlock extends BaseEntityBlock {

    public static final MapCodec<CraterPocketBlock> CODEC =
            BlockCodecs.simple(CraterPocketBlock::new);

    @Override
    protected MapCodec<CraterPocketBlock> codec() {
        return CODEC;
    }

    public CraterPocketBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Overridden so the pocket renders as its block model.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A fresh entity has no table and no instance until configure runs, so breaking an
        // unconfigured pocket drops nothing and reports nothing.
        return new CraterPocketBlockEntity(pos, state);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The payout runs here, before the block is removed, so the block entity can still be
        // read; the client side and non-server players skip it.
        if (level instanceof ServerLevel serverLevel
                && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof CraterPocketBlockEntity pocket) {
            try {
                payOut(serverLevel, pos, serverPlayer, pocket);
            } catch (RuntimeException | LinkageError e) {
                // The reward must never cost the player their block: destruction
                // proceeds regardless, and the failure is telemetry, not a crash.
                NeroEventsTelemetry.captureHandledException(e, "payload:meteor_shower", "pocket");
                NeroEventsCommon.LOGGER.warn("[NeroEvents] crater pocket payout failed ({})",
                        e.getClass().getName());
            }
        }
        // Reached on every path, including after a caught payout failure, so the block is always
        // destroyed.
        return super.playerWillDestroy(level, pos, state, player);
    }

    private static void payOut(ServerLevel level, BlockPos pos, ServerPlayer player,
            CraterPocketBlockEntity pocket) {
        // The flag is claimed before rolling, so a repeated break on the same entity returns here;
        // if the roll then throws, the flag stays set and nothing is paid later.
        if (!pocket.markRolled()) {
            return; // already paid out
        }
        Identifier table = pocket.lootTable();
        if (table != null) {
            // Every stack from the roll is dropped as an item at the pocket's own position.
            for (ItemStack stack : LootRolls.rollWithin(level, table, 1,
                    pocket.seed(), pos, pocket.lootBudget())) {
                Block.popResource(level, pos, stack);
            }
        }
        UUID instance = pocket.instanceId();
        // A pocket with no instance still pays its loot but reports to no shower.
        if (instance != null) {
            MeteorShowerPayload.onPocketMined(level.getServer(), instance, pos, player);
        }
    }
}
