/*
 * Holds a crater pocket's loot parameters and one-shot payout flag, and keeps them across saves.
 * configure writes every field and clears the flag; markRolled flips the flag once; saveAdditional
 * and loadAdditional round-trip the fields through string, long and boolean keys. A null instance
 * or table is left out on save and comes back null on load.
 */
package za.co.weldedor.neroevents.payload.meteor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.payload.registry.CorePayloadBlockEntities;

/**
 * The pocket's stored state (no ticker): which event instance placed it, the loot
 * roll's parameters, and whether it has already paid out.
 */
public class CraterPocketBlockEntity extends BlockEntity {

    /**
     * Save keys shared by save and load; renaming one makes existing saves load its default, and
     * MeteorEntity writes its instance under the same literal string.
     */
    private static final String KEY_INSTANCE = "NeroEventsInstance";
    private static final String KEY_TABLE = "LootTable";
    private static final String KEY_BUDGET = "LootBudget";
    private static final String KEY_SEED = "Seed";
    private static final String KEY_ROLLED = "Rolled";

    private @Nullable UUID instanceId;
    private @Nullable Identifier lootTable;
    private long lootBudget;
    private long seed;
    private boolean rolled;

    public CraterPocketBlockEntity(BlockPos pos, BlockState state) {
        super(CorePayloadBlockEntities.CRATER_POCKET.get(), pos, state);
    }

    /** Sets the owning instance and loot parameters, and resets the payout flag. */
    public void configure(@Nullable UUID instance, @Nullable Identifier table, long budget, long lootSeed) {
        // CraterBuilder passes its seed XORed with the position's long value, so pockets in one
        // shower roll differently.
        this.instanceId = instance;
        this.lootTable = table;
        this.lootBudget = budget;
        this.seed = lootSeed;
        // Clearing the flag means a reconfigured pocket can pay out again.
        this.rolled = false;
        setChanged();
    }

    public @Nullable UUID instanceId() {
        return instanceId;
    }

    public @Nullable Identifier lootTable() {
        return lootTable;
    }

    public long lootBudget() {
        return lootBudget;
    }

    public long seed() {
        return seed;
    }

    /** Claims the one-time payout; false if already rolled. */
    public boolean markRolled() {
        // The first call returns true and marks the entity changed so the flag is saved; every
        // later call returns false until configure.
        if (rolled) {
            return false;
        }
        rolled = true;
        setChanged();
        return true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        UUID instance = instanceId;
        if (instance != null) {
            output.putString(KEY_INSTANCE, instance.toString());
        }
        Identifier table = lootTable;
        if (table != null) {
            output.putString(KEY_TABLE, table.toString());
        }
        // Budget, seed and flag are always written; when missing on load they become 0, 0 and
        // false.
        output.putLong(KEY_BUDGET, lootBudget);
        output.putLong(KEY_SEED, seed);
        output.putBoolean(KEY_ROLLED, rolled);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key gives the empty default, which parseUuid turns into null, as it does
        // malformed text.
        instanceId = parseUuid(input.getStringOr(KEY_INSTANCE, ""));
        String table = input.getStringOr(KEY_TABLE, "");
        // tryParse yields null for text that is not a valid identifier, so such a table loads as
        // no table and payOut drops nothing.
        lootTable = table.isEmpty() ? null : Identifier.tryParse(table);
        lootBudget = input.getLongOr(KEY_BUDGET, 0L);
        seed = input.getLongOr(KEY_SEED, 0L);
        rolled = input.getBooleanOr(KEY_ROLLED, false);
    }

    /**
     * Also used by MeteorEntity; returns null for null, empty, or any text UUID.fromString
     * rejects.
     */
    static @Nullable UUID parseUuid(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
