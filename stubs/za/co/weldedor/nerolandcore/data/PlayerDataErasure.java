// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.data.PlayerDataErasure (not served here): the erasers behind /weldedor data eraseme.
package za.co.weldedor.nerolandcore.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public final class PlayerDataErasure {
    private static final List<PlayerDataEraser> ERASERS = new CopyOnWriteArrayList<>();

    private PlayerDataErasure() {}

    public static void register(PlayerDataEraser eraser) {
        ERASERS.add(eraser);
    }

    /** Runs every eraser for the player, each even when an earlier one failed; returns the failures. */
    public static List<RuntimeException> eraseAll(MinecraftServer server, UUID player) {
        List<RuntimeException> failures = new ArrayList<>();
        for (PlayerDataEraser eraser : ERASERS) {
            try {
                eraser.erase(server, player);
            } catch (RuntimeException e) {
                failures.add(e);
            }
        }
        return failures;
    }

    public static int count() {
        return ERASERS.size();
    }
}
