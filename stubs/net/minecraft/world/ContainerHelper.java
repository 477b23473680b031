// Stand-in for Minecraft's net.minecraft.world.ContainerHelper (the host is not served here): only the members this mod calls.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() { }

    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0 ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack s = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    /** Writes every slot, empties included, as the list "Items". */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        // Minecraft writes only non-empty stacks, each with its Slot index, but here slots are
        // stored by position and loading relies on list order.
        output.store("Items", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(items));
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        List<ItemStack> saved = input.read("Items", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        for (int i = 0; i < saved.size() && i < items.size(); i++) items.set(i, saved.get(i));
    }
}
