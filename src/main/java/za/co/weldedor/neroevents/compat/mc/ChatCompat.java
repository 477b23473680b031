package za.co.weldedor.neroevents.compat.mc;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Player messaging kept in one place so call sites do not touch the player chat API directly.
 */
public final class ChatCompat {

    /**
     * Static helpers only; never instantiated.
     */
    private ChatCompat() {
    }

    /** System (chat) message. */
    public static void system(Player player, Component message) {
        player.sendSystemMessage(message);
    }

    /** Overlay message. */
    public static void overlay(Player player, Component message) {
        // Shows above the hotbar instead of in the chat log.
        player.sendOverlayMessage(message);
    }
}
