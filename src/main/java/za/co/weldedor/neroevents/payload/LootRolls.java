package za.co.weldedor.neroevents.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.reward.RewardConfig;
import za.co.weldedor.neroevents.reward.ValueTable;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Deterministic loot rolls for event pods. Resolves a loot table and rolls it
 * with a fixed RNG seed and an explicit origin. No block, container or
 * generation-time context is involved, so the same seed yields the same roll.
 */
public final class LootRolls {
    private LootRolls() {
    }

    /**
     * Roll {@code table} {@code rolls} times at {@code origin}, seeding with
     * {@code seed} so a fixed seed always yields the same stack set. A missing or
     * empty table resolves to {@link LootTable#EMPTY} and yields no stacks — a
     * soft miss that never throws.
     */
    public static List<ItemStack> roll(ServerLevel level, Identifier table, int rolls, long seed,
                                       BlockPos origin) {
        List<ItemStack> out = new ArrayList<>();
        // Returns a fresh mutable list, never null, even when there is nothing to roll.
        if (level == null || table == null) return out;
        try {
            LootTable loot = level.getServer().reloadableRegistries()
                    .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, table));
            // An unknown table id resolves to the shared EMPTY instance, so an identity check is
            // enough to detect it.
            if (loot == LootTable.EMPTY) {
                NeroEventsCommon.LOGGER.debug("[NeroEvents] loot table {} is missing or empty", table);
                return out;
            }
            // The origin is centred in the block, so position-based conditions see the middle of
            // the pod's block rather than its corner.
            Vec3 at = new Vec3(origin.getX() + 0.5D, origin.getY() + 0.5D, origin.getZ() + 0.5D);
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, at)
                    .create(LootContextParamSets.CHEST);
            // A roll count of zero or less still rolls once.
            int n = Math.max(1, rolls);
            // Distinct roll seeds keep multi-roll pods varied while every value
            // stays a pure function of {@code seed}.
            for (int i = 0; i < n; i++) {
                // Roll i uses seed + i. For example, seed 100 with 3 rolls uses seeds 100, 101 and
                // 102.
                for (ItemStack stack : loot.getRandomItems(params, seed + i)) {
                    // Empty stacks are skipped so they never reach budgeting or reward value.
                    if (!stack.isEmpty()) out.add(stack);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // A broken table or context must not crash the event; it surfaces as
            // an empty roll and is reported as a handled exception.
            NeroEventsTelemetry.captureHandledException(e, "payload:loot", "roll");
            NeroEventsCommon.LOGGER.debug("[NeroEvents] loot roll failed ({})", e.getClass().getName());
        }
        return out;
    }

    /**
     * Estimated reward value of one stack: count × the configured default item
     * value (falling back to the value-table default).
     */
    public static long valueOf(ItemStack stack) {
        return valueOf(stack, itemValue());
    }

    private static long valueOf(ItemStack stack, long perItem) {
        if (stack == null || stack.isEmpty()) return 0L;
        // Value is count times the per-item value, e.g. a stack of 64 at 5 per item is worth 320.
        return stack.getCount() * perItem;
    }

    private static long itemValue() {
        try {
            return RewardConfig.fromConfig().rewardItemDefaultValue;
        } catch (RuntimeException | LinkageError e) {
            return ValueTable.DEFAULT.itemDefaultValue();
        }
    }

    /**
     * {@link #roll roll} clamped to {@code budget} via {@link LootBudget}.
     */
    public static List<ItemStack> rollWithin(ServerLevel level, Identifier table, int rolls, long seed,
                                             BlockPos origin, long budget) {
        // The per-item value is read once, so every stack in one clamp is valued consistently.
        long perItem = itemValue();
        return LootBudget.clamp(roll(level, table, rolls, seed, origin), budget,
                stack -> valueOf(stack, perItem));
    }
}
