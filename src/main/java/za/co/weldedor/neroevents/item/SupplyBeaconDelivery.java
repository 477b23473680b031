package za.co.weldedor.neroevents.item;

import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroevents.progression.QuestHooks;

/**
 * The {@link QuestHooks.Delivery} that hands a player one Supply Beacon.
 *
 * <p>The behaviour (stash the beacon, tell the player if their inventory is full so they know to
 * make room) is a static {@link #handOver} over injected actions, so it can be checked without a
 * live {@link ServerPlayer}.
 */
public final class SupplyBeaconDelivery implements QuestHooks.Delivery {

    /** Stateless, so a shared instance is safe. */
    public static final SupplyBeaconDelivery INSTANCE = new SupplyBeaconDelivery();

    /**
     * Private so INSTANCE stays the only instance.
     */
    private SupplyBeaconDelivery() {
    }

    @Override
    public boolean deliver(ServerPlayer player) {
        // The beacon stack is built inside the supplier, so SUPPLY_BEACON.get() runs only when
        // handOver asks for the add.
        return handOver(
                () -> player.getInventory().add(new ItemStack(EventItems.SUPPLY_BEACON.get())),
                () -> player.sendSystemMessage(Component.translatable("message.neroevents.supply_beacon_no_room")));
    }

    /**
     * The delivery decision, over injected player actions. {@code addToInventory} stashes one beacon
     * and reports whether it fit; on {@code true} nothing else is done. When it did NOT fit, only
     * {@code tellNoRoom} runs and {@code false} is returned.
     */
    public static boolean handOver(BooleanSupplier addToInventory, Runnable tellNoRoom) {
        // The add is attempted exactly once, and its result alone decides the outcome.
        if (addToInventory.getAsBoolean()) {
            return true; // stashed
        }
        tellNoRoom.run(); // full: a friendly prompt to make room
        // false means no beacon was handed over; the player has only been told to make room.
        return false;
    }
}
