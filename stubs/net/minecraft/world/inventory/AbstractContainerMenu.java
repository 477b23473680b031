// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (the host is not served here): a menu's type, id and slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    /** The menu closed for this player. */
    public void removed(Player player) { }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The block at the access position is still the given block and the player within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    /** Moves as much of the stack as fits into slots [start, end), filling matching stacks first; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = start; i < end && !stack.isEmpty(); i++) {
                Slot slot = slots.get(i);
                ItemStack have = slot.getItem();
                int max = slot.container.getMaxStackSize(stack);
                if (pass == 0 && !have.isEmpty() && ItemStack.isSameItem(have, stack) && have.getCount() < max) {
                    int move = Math.min(stack.getCount(), max - have.getCount());
                    have.grow(move);
                    stack.shrink(move);
                    slot.setChanged();
                } else if (pass == 1 && have.isEmpty()) {
                    slot.set(stack.split(Math.min(stack.getCount(), max)));
                }
            }
        }
        return stack.getCount() != before;
    }
}
