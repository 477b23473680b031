package za.co.weldedor.neroevents.privacy;

import net.minecraft.server.MinecraftServer;

/**
 * Routes every store backup through one seam. A component may replace the sink; otherwise the
 * default is a straight pass-through that runs the backup directly.
 *
 * <p>Exactly one sink is current.
 */
public final class BackupHook {
    /** One place a store asks for a backup. */
    @FunctionalInterface
    public interface Sink {
        /** Back up the store {@code storeDir}; {@code best} performs the backup itself. */
        void backup(MinecraftServer server, String storeDir, Runnable best);
    }

    /** The pass-through, used when no other sink is registered. */
    public static final Sink DIRECT = (server, storeDir, best) -> best.run();

    /**
     * Volatile, so a sink installed on one thread is seen by stores calling current() on another
     * thread without locking.
     */
    private static volatile Sink current = DIRECT;

    private BackupHook() {}

    /** The sink a store should call. Never {@code null}. */
    public static Sink current() {
        return current;
    }

    /**
     * Install a sink.
     *
     * <p>A {@code null} sink reverts to the direct pass-through.
     */
    public static void set(Sink sink) {
        // Mapping null to DIRECT keeps current() from ever returning null.
        current = sink == null ? DIRECT : sink;
    }
}
