/*
 * Registers the market shock payload once when neroeconomy is loaded and records success in
 * registered; available() also needs HEALTH not to be failing. No bridge is involved:
 * MarketShockPayload.register is the one call into the optional mod, and a failure there is passed
 * to HEALTH instead of propagating.
 */
package za.co.weldedor.neroevents.compat.economy;

import za.co.weldedor.neroevents.compat.CompatHealth;
import za.co.weldedor.neroevents.compat.ModPresence;
import za.co.weldedor.neroevents.economy.MarketShockPayload;

/**
 * Registers NeroEvents' market shocks when {@code neroeconomy} is present.
 */
public final class EconomyCompat {
    public static final String MOD_ID = "neroeconomy";

    private static final CompatHealth HEALTH = new CompatHealth(MOD_ID);

    /** Whether the market shock payload was registered. */
    private static volatile boolean registered;
    /**
     * Read and written only under the class lock, so unlike registered it needs no volatile.
     */
    private static boolean initialised;

    private EconomyCompat() {}

    public static synchronized void init(ModPresence presence) {
        if (initialised) {
            return;
        }
        initialised = true;
        install(presence);
    }

    private static void install(ModPresence presence) {
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("market shocks");
            return;
        }
        try {
            MarketShockPayload.register();
            // This is set only after register returns, so a register that throws leaves
            // available() false.
            registered = true;
            HEALTH.logHooked("market shocks");
        } catch (RuntimeException | LinkageError failure) {
            HEALTH.fail(failure);
        }
    }

    public static boolean available() {
        return registered && !HEALTH.failing();
    }

    public static synchronized void resetForTests() {
        registered = false;
        initialised = false;
        HEALTH.reset();
    }

    /**
     * initialised is set first, so a later init call cannot run install a second time.
     */
    public static synchronized void initForTests(ModPresence presence) {
        resetForTests();
        initialised = true;
        install(presence);
    }
}
