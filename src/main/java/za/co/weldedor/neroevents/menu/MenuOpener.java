package za.co.weldedor.neroevents.menu;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;

/** Opens a menu for a player and says whether it really opened. */
public final class MenuOpener {

    private MenuOpener() {
    }

    /** The container id of the opened menu, or empty when it did not open. */
    public static OptionalInt open(ServerPlayer player, MenuProvider provider) {
        return player.openMenu(provider);
    }

    /** SUCCESS only when the menu really opened, else CONSUME. */
    public static InteractionResult openOrConsume(ServerPlayer player, MenuProvider provider) {
        return open(player, provider).isPresent() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
}
