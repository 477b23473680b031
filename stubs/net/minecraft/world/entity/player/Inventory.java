// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (the host is not served here): 36 slots with a selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /**
     * Only the 36 main slots exist in this stub, whereas Minecraft's inventory also has armour and
     * offhand slots and counts them in its container size.
     */
    public static final int SIZE = 36;
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) { this.player = player; }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }

    /** The first empty slot, or -1 when the inventory is full. */
    public int getFreeSlot() {
        for (int i = 0; i < SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Merges into matching stacks, then fills empty slots; the stack shrinks by what was taken. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            ItemStack have = items.get(i);
            if (!have.isEmpty() && ItemStack.isSameItem(have, stack)) {
                int move = Math.min(stack.getCount(), getMaxStackSize(have) - have.getCount());
                if (move > 0) { have.grow(move); stack.shrink(move); }
            }
        }
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), getMaxStackSize(stack));
                items.set(i, stack.split(move));
            }
        }
        return stack.isEmpty();
    }

    @Override public int getContainerSize() { return SIZE; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override public ItemStack removeItem(int slot, int amount) { return items.get(slot).isEmpty() ? ItemStack.EMPTY : items.get(slot).split(amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = items.get(slot); items.set(slot, ItemStack.EMPTY); return s; }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return player == this.player; }
    @Override public void clearContent() { items.clear(); }
}
