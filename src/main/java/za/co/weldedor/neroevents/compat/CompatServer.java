package za.co.weldedor.neroevents.compat;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the running server for integration protection sources that need to resolve a level from a dimension id.
 */
public final class CompatServer {

    /**
     * Volatile because it is bound on one thread and read by protection lookups on others.
     */
    @Nullable
    private static volatile MinecraftServer server;

    private CompatServer() {}

    /** Binds the running server, or clears it with {@code null}. */
    public static void set(@Nullable MinecraftServer running) {
        server = running;
    }

    @Nullable
    public static MinecraftServer current() {
        return server;
    }

    /**
     * The bound server.
     *
     * @throws IllegalStateException when no server is bound
     */
    public static MinecraftServer require() {
        // Read once into a local so a concurrent set(null) cannot clear the field between the
        // check and the return.
        MinecraftServer bound = server;
        if (bound == null) {
            throw new IllegalStateException("No server bound for the compat protection sources");
        }
        return bound;
    }
}
