package za.co.weldedor.neroevents.compat.colonies;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.CompatHealth;
import za.co.weldedor.neroevents.compat.CompatServer;
import za.co.weldedor.neroevents.compat.ModPresence;
import za.co.weldedor.neroevents.protect.ProtectionSources;

/**
 * Stops a run from writing into territory a colony has claimed, by registering a {@link ColonyProtectionSource} backed by NeroColonies.
 */
public final class ColoniesCompat {

    public static final String MOD_ID = "nerocolonies";

    private static final CompatHealth HEALTH = new CompatHealth(MOD_ID);

    /**
     * Non-null once installed; read without the lock by available() and isClaimed.
     */
    @Nullable
    private static volatile ColoniesBridge bridge;
    private static boolean initialised;

    private ColoniesCompat() {}

    /**
     * Looks the NeroColonies bridge up and, when the mod and a registered bridge are both present, registers the protection source.
     */
    public static synchronized void init(ModPresence presence) {
        if (initialised) {
            return;
        }
        initialised = true;
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("colony protection");
            return;
        }
        install(presence, HEALTH.loadBridge(ColoniesBridge.class), true);
    }

    private static void install(ModPresence presence, @Nullable ColoniesBridge found, boolean fromServices) {
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("colony protection");
            return;
        }
        if (found == null) {
            if (fromServices && !HEALTH.failing()) {
                HEALTH.logNoBridge();
            }
            return;
        }
        ColoniesBridge guarded = new Guarded(found);
        // Stored before the source is registered, so if registration throws, the health flag, not
        // this field, is what makes available() false.
        bridge = guarded;
        registerSources(guarded);
    }

    private static void registerSources(ColoniesBridge guarded) {
        try {
            ProtectionSources.register(400, new ColonyProtectionSource((dimension, pos) -> {
                // require() throws when no server is bound, so a lookup before start or after
                // shutdown fails rather than reading as unloaded.
                ServerLevel level = CompatServer.require()
                        .getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
                // An unknown or unloaded level yields null, which ColonyProtectionSource treats as
                // a deny.
                return level == null ? null : guarded.isClaimed(level, pos);
            }));
            HEALTH.logHooked("colony protection");
        } catch (RuntimeException | LinkageError failure) {
            HEALTH.fail(failure);
        }
    }

    /** Whether NeroColonies is hooked and the integration has not failed. */
    public static boolean available() {
        return bridge != null && !HEALTH.failing();
    }

    /**
     * Whether NeroColonies claims {@code pos}.
     *
     * @return {@code false} when the mod is absent, the integration has failed, or the bridge threw
     */
    public static boolean isClaimed(ServerLevel level, BlockPos pos) {
        // The field is read again after available(), so a concurrent reset can still leave b null;
        // the null check covers that.
        ColoniesBridge b = available() ? bridge : null;
        if (b == null) {
            return false;
        }
        try {
            return b.isClaimed(level, pos);
        } catch (RuntimeException | LinkageError failure) {
            // The guarded bridge has already recorded the failure; this caller just gets "not claimed".
            return false;
        }
    }

    // ---------- Test support ----------

    /** Clears the registered bridge. For tests only. */
    public static synchronized void resetForTests() {
        bridge = null;
        initialised = false;
        HEALTH.reset();
    }

    /** Runs against the presence probe with the bridge supplied directly. For tests only. */
    public static synchronized void initForTests(ModPresence presence, @Nullable ColoniesBridge fake) {
        resetForTests();
        initialised = true;
        install(presence, fake, false);
    }

    /**
     * Wraps the bridge so a {@link RuntimeException} or {@link LinkageError} from NeroColonies marks the integration as failing before being
     * rethrown.
     */
    private static final class Guarded implements ColoniesBridge {

        private final ColoniesBridge delegate;

        Guarded(ColoniesBridge delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean isClaimed(ServerLevel level, BlockPos pos) {
            try {
                return delegate.isClaimed(level, pos);
            } catch (RuntimeException | LinkageError failure) {
                HEALTH.fail(failure);
                // Rethrown so the protection chain sees the failure instead of a made-up "not
                // claimed".
                throw failure;
            }
        }
    }
}
