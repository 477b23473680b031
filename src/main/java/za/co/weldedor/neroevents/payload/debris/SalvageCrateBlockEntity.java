package za.co.weldedor.neroevents.payload.debris;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.menu.MenuOpener;
import za.co.weldedor.neroevents.payload.LootRolls;
import za.co.weldedor.neroevents.payload.registry.CorePayloadBlockEntities;

/**
 * A sealed salvage crate. It holds no items until it is first opened or removed:
 * then it rolls its stamped loot table for its position
 * ({@link LootRolls#rollWithin}), capped at the stamped {@code lootBudget},
 * into its nine slots.
 */
public class SalvageCrateBlockEntity extends BlockEntity implements Container, MenuProvider {

    public static final int SIZE = 9;
    private static final Component TITLE = Component.translatable("block.neroevents.salvage_crate");

    private static final String KEY_INSTANCE = "NeroEventsInstance";
    private static final String KEY_TABLE = "LootTable";
    private static final String KEY_BUDGET = "LootBudget";
    private static final String KEY_SEED = "Seed";
    private static final String KEY_ROLLED = "LootRolled";
    /** Update-tag key carrying whether the crate still holds loot. */
    private static final String KEY_HOLDS = "HoldsLoot";

    /**
     * Nine slots, matching the single-row GENERIC_9x1 menu built in createMenu.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    @Nullable
    private UUID instanceId;
    @Nullable
    private Identifier lootTable;
    private long lootBudget;
    private long seed;
    private boolean lootRolled;
    /** The server's loot flag as last synced to the client. */
    private boolean clientHoldsLoot = true;

    private int viewers;

    public SalvageCrateBlockEntity(BlockPos pos, BlockState state) {
        super(CorePayloadBlockEntities.SALVAGE_CRATE.get(), pos, state);
    }

    /* -------------------------------------------------------------- wiring */

    /**
     * Stamps the instance record this crate belongs to.
     *
     * @param instance    owning instance id (opens report to it; may be {@code null})
     * @param table       loot table to roll on first open; {@code null} → no draw
     * @param budget      loot budget the roll is capped at
     * @param rollSeed    seed for the loot roll
     */
    public void configure(@Nullable UUID instance, @Nullable Identifier table, long budget, long rollSeed) {
        this.instanceId = instance;
        this.lootTable = table;
        this.lootBudget = budget;
        this.seed = rollSeed;
        // A null table means "nothing to roll" — treat the roll as already done,
        // so the crate opens empty instead of waiting on phantom loot.
        this.lootRolled = (table == null);
        setChanged();
    }

    @Nullable
    public UUID instanceId() {
        return instanceId;
    }

    /** Whether the crate's draw has happened. */
    public boolean lootRolled() {
        return lootRolled;
    }

    /**
     * Whether this crate still holds loot: an unrolled draw or any items.
     * The server checks live state; the client trusts the flag the server synced.
     */
    public boolean holdsLoot() {
        // The client has no loot state of its own; it only holds the HoldsLoot flag from the
        // update tag.
        if (level != null && level.isClientSide()) return clientHoldsLoot;
        // An unrolled crate counts as holding loot even though its slots are still empty.
        return !lootRolled || !isEmpty();
    }

    /* ------------------------------------------------------------ opening */

    /**
     * Opens the crate's menu for {@code player}, rolling the loot table on the
     * first open, and reports the opening to the owning instance if the menu opened.
     */
    public void tryOpen(ServerPlayer player) {
        if (!(level instanceof ServerLevel server) || isRemoved()) return;
        if (!lootRolled) {
            // Set before rolling so the draw happens at most once, even if the roll yields
            // nothing.
            lootRolled = true;
            Identifier table = lootTable;
            if (table != null) {
                List<ItemStack> loot = LootRolls.rollWithin(server, table, 1, seed, worldPosition, lootBudget);
                // Stacks past the ninth are not kept.
                for (int i = 0; i < loot.size() && i < SIZE; i++) items.set(i, loot.get(i));
            }
            setChanged();
            // The roll may leave the crate empty, so the client flag must be refreshed now.
            syncLootFlag(server);
        }
        // The instance is told only when the menu actually opened.
        if (MenuOpener.open(player, this).isPresent()) {
            UUID instance = this.instanceId;
            if (instance != null) {
                DebrisCrashPayload.onCrateOpened(server.getServer(), instance, worldPosition, player);
            }
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel server)) return;
        // A crate removed before anyone opened it still rolls its draw, so the loot drops.
        if (!lootRolled) {
            lootRolled = true;
            Identifier table = lootTable;
            if (table != null) {
                List<ItemStack> loot = LootRolls.rollWithin(server, table, 1, seed, pos, lootBudget);
                for (int i = 0; i < loot.size() && i < SIZE; i++) items.set(i, loot.get(i));
            }
        }
        // Runs whether or not the draw happened here, so items already in the crate also drop.
        Containers.dropContents(server, pos, this);
    }

    private void syncLootFlag(ServerLevel server) {
        BlockState state = getBlockState();
        // Resending the same state triggers getUpdatePacket, which carries getUpdateTag's
        // HoldsLoot flag.
        server.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    /* ---------------------------------------------------------- Container   */

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public boolean stillValid(Player player) {
        return !isRemoved() && Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void startOpen(ContainerUser user) {
        // Only server players count as viewers.
        if (isRemoved() || !(level instanceof ServerLevel server) || !(user instanceof ServerPlayer)) return;
        viewers++;
        updateOpenState(server);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        // A removed crate (broken or decayed while open) is left alone, or its block would be set back.
        if (isRemoved() || !(level instanceof ServerLevel server) || !(user instanceof ServerPlayer)) return;
        // Clamped so an unmatched stop cannot push the count below zero.
        viewers = Math.max(0, viewers - 1);
        updateOpenState(server);
        // Items may have been taken; refresh the client's loot flag.
        syncLootFlag(server);
    }

    private void updateOpenState(ServerLevel server) {
        BlockState state = getBlockState();
        // Writes only when OPEN disagrees with the viewer count, avoiding a block update on every
        // open or close. hasProperty guards against a state without OPEN.
        if (state.hasProperty(SalvageCrateBlock.OPEN)
                && state.getValue(SalvageCrateBlock.OPEN) != viewers > 0) {
            server.setBlock(worldPosition, state.setValue(SalvageCrateBlock.OPEN, viewers > 0),
                    Block.UPDATE_ALL);
        }
    }

    /* ------------------------------------------------------------- MenuProvider */

    @Override
    public Component getDisplayName() {
        return TITLE;
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        return new ChestMenu(MenuType.GENERIC_9x1, syncId, inventory, this, 1);
    }

    /* -------------------------------------------------------- persistence */

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        if (instanceId != null) output.putString(KEY_INSTANCE, instanceId.toString());
        if (lootTable != null) output.putString(KEY_TABLE, lootTable.toString());
        output.putLong(KEY_BUDGET, lootBudget);
        output.putLong(KEY_SEED, seed);
        output.putBoolean(KEY_ROLLED, lootRolled);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A fresh list, so slots absent from the saved data come back empty instead of keeping
        // stale stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        String inst = input.getStringOr(KEY_INSTANCE, "");
        this.instanceId = inst.isEmpty() ? null : parseUuid(inst);
        String table = input.getStringOr(KEY_TABLE, "");
        // An unparsable table loads as null and rolls nothing.
        this.lootTable = table.isEmpty() ? null : Identifier.tryParse(table);
        this.lootBudget = input.getLongOr(KEY_BUDGET, 0L);
        this.seed = input.getLongOr(KEY_SEED, 0L);
        // Absent means not rolled. A crate with no table still rolls nothing when opened.
        this.lootRolled = input.getBooleanOr(KEY_ROLLED, false);
        // HoldsLoot is written only to the update tag, never to disk. A world load therefore
        // defaults to true, and the client reads the real value from sync.
        this.clientHoldsLoot = input.getBooleanOr(KEY_HOLDS, true);
    }

    /** Sends the loot flag to clients. */
    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Same rule as holdsLoot on the server, so the client flag mirrors it.
        tag.putBoolean(KEY_HOLDS, !lootRolled || !isEmpty());
        return tag;
    }

    @Nullable
    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
