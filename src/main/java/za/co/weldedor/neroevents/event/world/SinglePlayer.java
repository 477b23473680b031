package za.co.weldedor.neroevents.event.world;

import net.minecraft.server.MinecraftServer;

/**
 * Detects the single-player deployment: a non-dedicated server with at most one player online.
 */
public final class SinglePlayer {

    private SinglePlayer() {
        // utility
    }

    /** Whether this server is a non-dedicated host with at most one player. */
    public static boolean is(MinecraftServer server) {
        // Zero players counts as well, so a host with nobody online yet still qualifies.
        return !server.isDedicatedServer() && server.getPlayerCount() <= 1;
    }

    /** The same question, asked of a {@link WorldView}. */
    public static boolean is(WorldView world) {
        return !world.isDedicatedServer() && world.onlinePlayers() <= 1;
    }
}
