package za.co.weldedor.neroevents.console;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

/**
 * What an event console opens. The menu has no slots; it holds the console's
 * {@link ContainerLevelAccess} for {@link #stillValid} and a per-screen rate
 * limit for console intents.
 */
public class EventConsoleMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    /**
     * Each menu builds its own RateLimit, so the limit lasts only while this screen is open.
     */
    private final ConsoleIntents.RateLimit rateLimit = new ConsoleIntents.RateLimit();
    /** True once a request claim was made from this screen. */
    private boolean claimedHere;

    /** Client-side constructor; there is no level access here. */
    public EventConsoleMenu(final int containerId, final Inventory playerInventory) {
        // With the NULL access there is no console position, so stillValid has no block to check
        // against on this side.
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public EventConsoleMenu(final int containerId, final Inventory playerInventory, final ContainerLevelAccess access) {
        super(ConsoleBlocks.EVENT_CONSOLE_MENU.get(), containerId);
        this.access = access;
    }

    /** Whether a request may be sent now; rate limited per screen. */
    public boolean tryRequest(final long gameTime) {
        return rateLimit.tryRequest(gameTime);
    }

    public boolean tryDeny(final long gameTime) {
        return rateLimit.tryDeny(gameTime);
    }

    public boolean claimedHere() {
        return claimedHere;
    }

    /**
     * Once set, this is never cleared while the menu lives.
     */
    void markClaimed() {
        claimedHere = true;
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // With no slots, a shift-click moves nothing.
        return ItemStack.EMPTY; // the console has no slots
    }

    @Override
    public boolean stillValid(final Player player) {
        return stillValid(access, player, ConsoleBlocks.EVENT_CONSOLE.get());
    }
}
