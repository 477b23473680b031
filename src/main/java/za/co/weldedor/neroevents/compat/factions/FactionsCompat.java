/*
 * Once nerofactions is known to be loaded, loads a FactionsBridge through HEALTH.loadBridge, wraps
 * it in Guarded and passes that wrapper to WarPayloads, so calls from war payloads and from this
 * class both report failures to HEALTH. The public queries use the bridge only while available()
 * holds and catch anything the call throws, answering Set.of(), Optional.empty() or 0 instead.
 * Guarded rethrows after reporting, so the first failure reaches HEALTH and is then swallowed by
 * the public method that made the call. The test methods reset state and install a fake without
 * logging a missing bridge.
 */
package za.co.weldedor.neroevents.compat.factions;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.CompatHealth;
import za.co.weldedor.neroevents.compat.ModPresence;
import za.co.weldedor.neroevents.war.WarPayloads;

/**
 * Hooks NeroEvents' faction wars into {@code nerofactions} through a guarded
 * {@link FactionsBridge}. Every query degrades to an empty or zero answer when
 * the bridge is missing or failing.
 */
public final class FactionsCompat {
    public static final String MOD_ID = "nerofactions";

    private static final CompatHealth HEALTH = new CompatHealth(MOD_ID);

    /**
     * Volatile because the query methods read it without the class lock, while init and the test
     * methods write it under that lock.
     */
    @Nullable private static volatile FactionsBridge bridge;

    private static boolean initialised;

    private FactionsCompat() {}

    public static synchronized void init(ModPresence presence) {
        if (initialised) {
            return;
        }
        initialised = true;
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("faction wars");
            return;
        }
        install(presence, HEALTH.loadBridge(FactionsBridge.class), true);
    }

    /**
     * The presence check repeats because initForTests skips the one in init. fromServices only
     * decides whether a null bridge is logged.
     */
    private static void install(ModPresence presence, @Nullable FactionsBridge found, boolean fromServices) {
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("faction wars");
            return;
        }
        if (found == null) {
            if (fromServices && !HEALTH.failing()) {
                HEALTH.logNoBridge();
            }
            return;
        }
        // The field is set before WarPayloads.register, so a registration failure leaves it set
        // and removes the bridge from use only through HEALTH.failing().
        FactionsBridge guarded = new Guarded(found);
        bridge = guarded;
        try {
            WarPayloads.register(guarded);
            HEALTH.logHooked("faction wars");
        } catch (RuntimeException | LinkageError failure) {
            HEALTH.fail(failure);
        }
    }

    public static boolean available() {
        return bridge != null && !HEALTH.failing();
    }

    /** Every registered faction id (empty when nerofactions is unavailable). */
    public static Set<Identifier> factionIds(MinecraftServer server) {
        // If a reset clears the field between the available() check and this second read, b is
        // null and the method answers empty instead of throwing.
        FactionsBridge b = available() ? bridge : null;
        if (b == null) {
            return Set.of();
        }
        try {
            return b.factionIds(server);
        } catch (RuntimeException | LinkageError failure) {
            return Set.of();
        }
    }

    public static Optional<String> displayName(MinecraftServer server, Identifier faction) {
        FactionsBridge b = available() ? bridge : null;
        if (b == null) {
            return Optional.empty();
        }
        try {
            return b.displayName(server, faction);
        } catch (RuntimeException | LinkageError failure) {
            return Optional.empty();
        }
    }

    /**
     * Banks a progression contribution through nerofactions. Returns the
     * applied amount, never negative, or {@code 0} for a non-positive amount,
     * a null argument, a missing bridge, or a call that threw.
     */
    public static int awardEvent(MinecraftServer server, UUID player, Identifier faction, int amount, Identifier reason) {
        FactionsBridge b = available() ? bridge : null;
        // These checks run before the bridge is called, so an amount of 0 or -5 returns 0 without
        // touching nerofactions; server is passed on unchecked.
        if (b == null || player == null || faction == null || reason == null || amount <= 0) {
            return 0;
        }
        try {
            // The clamp covers a bridge that reports a negative applied amount: -3 becomes 0,
            // while 7 stays 7.
            return Math.max(0, b.awardEvent(server, player, faction, amount, reason));
        } catch (RuntimeException | LinkageError failure) {
            return 0;
        }
    }

    public static synchronized void resetForTests() {
        bridge = null;
        initialised = false;
        HEALTH.reset();
    }

    /**
     * initialised is set first, so a later init call cannot replace the fake.
     */
    public static synchronized void initForTests(ModPresence presence, @Nullable FactionsBridge fake) {
        resetForTests();
        initialised = true;
        install(presence, fake, false);
    }

    /**
     * A multi-catch works here because each failure is rethrown directly, and Java's precise
     * rethrow keeps the thrown types unchecked.
     */
    private static final class Guarded implements FactionsBridge {
        private final FactionsBridge delegate;

        Guarded(FactionsBridge delegate) {
            this.delegate = delegate;
        }

        @Override
        public Set<Identifier> factionIds(MinecraftServer server) {
            try {
                return delegate.factionIds(server);
            } catch (RuntimeException | LinkageError failure) {
                HEALTH.fail(failure);
                throw failure;
            }
        }

        /**
         * This class never calls membershipOf itself; here it is reachable only through the
         * wrapper passed to WarPayloads.
         */
        @Override
        public Set<Identifier> membershipOf(MinecraftServer server, UUID player) {
            try {
                return delegate.membershipOf(server, player);
            } catch (RuntimeException | LinkageError failure) {
                HEALTH.fail(failure);
                throw failure;
            }
        }

        @Override
        public Optional<String> displayName(MinecraftServer server, Identifier faction) {
            try {
                return delegate.displayName(server, faction);
            } catch (RuntimeException | LinkageError failure) {
                HEALTH.fail(failure);
                throw failure;
            }
        }

        @Override
        public int awardEvent(MinecraftServer server, UUID player, Identifier faction, int amount, Identifier reason) {
            try {
                return delegate.awardEvent(server, player, faction, amount, reason);
            } catch (RuntimeException | LinkageError failure) {
                HEALTH.fail(failure);
                throw failure;
            }
        }
    }
}
