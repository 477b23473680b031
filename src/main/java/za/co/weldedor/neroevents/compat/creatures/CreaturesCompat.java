/*
 * Decides once whether the creatures integration can be used, wraps the bridge from
 * HEALTH.loadBridge in Guarded, publishes it and passes that same wrapper to CreaturePayloads, so
 * payload calls also report failures to HEALTH. Public lookups such as bossIds run only while
 * available() holds, which needs a published bridge and a HEALTH that is not failing, and they
 * turn any exception into an empty answer. Falling boss-pressure threshold crossings become
 * BossPayload check requests for the dimension named by the crossing's scope. init must run before
 * anything reports as available; the test methods rebuild this state around a fake bridge.
 */
package za.co.weldedor.neroevents.compat.creatures;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.CompatHealth;
import za.co.weldedor.neroevents.compat.ModPresence;
import za.co.weldedor.neroevents.creatures.BossPayload;
import za.co.weldedor.neroevents.creatures.CreaturePayloads;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;

/**
 * Hooks NeroEvents' pirate raids, alien invasions and bosses into
 * {@code nerocreatures} through a guarded {@link CreaturesBridge}.
 */
public final class CreaturesCompat {
    /**
     * MOD_ID also namespaces BOSS_PRESSURE and keys the HEALTH instance.
     */
    public static final String MOD_ID = "nerocreatures";

    /** The threshold channel whose crossings request a boss check. */
    public static final Identifier BOSS_PRESSURE = Identifier.fromNamespaceAndPath(MOD_ID, "boss_pressure");

    /**
     * Shared by install, onCrossing, available and every Guarded method, so a failure reported
     * from any of them makes available() false for all of them.
     */
    private static final CompatHealth HEALTH = new CompatHealth(MOD_ID);

    /**
     * Volatile because available(), bossIds and onCrossing read it without the class lock, while
     * init, resetForTests and initForTests write it under that lock.
     */
    @Nullable private static volatile CreaturesBridge bridge;

    /**
     * Once set, a second init call changes nothing, even with a different ModPresence; only
     * resetForTests clears it.
     */
    private static boolean initialised;
    /**
     * Nothing here clears this flag, resetForTests included, so the threshold listener is
     * registered at most once per class load and only for a services-loaded bridge.
     */
    private static boolean listening;

    private CreaturesCompat() {}

    /** Loads the bridge when nerocreatures is present. */
    public static synchronized void init(ModPresence presence) {
        if (initialised) {
            return;
        }
        initialised = true;
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("pirate raids, alien invasions and bosses");
            return;
        }
        install(presence, HEALTH.loadBridge(CreaturesBridge.class), true);
    }

    /**
     * The presence check repeats here because initForTests calls install directly and skips the
     * check in init. fromServices is false for test fakes, so they skip the missing-bridge log and
     * never register the threshold listener.
     */
    private static void install(ModPresence presence, @Nullable CreaturesBridge found, boolean fromServices) {
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("pirate raids, alien invasions and bosses");
            return;
        }
        if (found == null) {
            // Once HEALTH is already failing, no missing-bridge message is added on top.
            if (fromServices && !HEALTH.failing()) {
                HEALTH.logNoBridge();
            }
            return;
        }

        // Wrap before registering, so failures during registration are guarded too.
        CreaturesBridge guarded = new Guarded(found);
        // The field is set before registration, so if register throws, the field stays set and
        // only HEALTH.fail takes the bridge out of available().
        bridge = guarded;
        try {
            CreaturePayloads.register(guarded);
            if (fromServices && !listening) {
                listening = true;
                ThresholdEvents.onCrossing(CreaturesCompat::onCrossing);
            }
            HEALTH.logHooked("pirate raids, alien invasions and bosses");
        } catch (RuntimeException | LinkageError failure) {
            HEALTH.fail(failure);
        }
    }

    /** Requests a boss check for the crossing's dimension when boss pressure falls. */
    static void onCrossing(ThresholdEvents.ThresholdCrossing crossing) {
        if (crossing == null || crossing.rising() || !BOSS_PRESSURE.equals(crossing.channel())) {
            return;
        }
        if (!available()) {
            return;
        }
        // A null or unparseable scope carries no dimension to check.
        Identifier dimension = crossing.scope() == null ? null : Identifier.tryParse(crossing.scope());
        if (dimension == null) {
            return;
        }
        // Reporting the failure to HEALTH means later crossings stop at the available() check
        // above.
        try {
            BossPayload.requestCheck(dimension);
        } catch (RuntimeException failure) {
            HEALTH.fail(failure);
        }
    }

    public static boolean available() {
        return bridge != null && !HEALTH.failing();
    }

    /** Every boss id nerocreatures provides (empty when unavailable). */
    public static Set<Identifier> bossIds() {
        // The volatile field is read a second time here. If resetForTests clears it between the
        // available() check and this read, b is null and the method returns an empty set instead
        // of throwing.
        CreaturesBridge b = available() ? bridge : null;
        if (b == null) {
            return Set.of();
        }
        try {
            // When this call throws, Guarded has already reported the failure to HEALTH before
            // rethrowing, so the catch below only turns it into an empty set, and later calls find
            // available() false.
            return b.bossIds();
        } catch (RuntimeException | LinkageError failure) {
            return Set.of();   // a failing bridge reads as "none", not a crash
        }
    }

    /**
     * Clears the bridge, the init guard and the HEALTH state but keeps the listener flag, so a
     * later install never adds a second threshold listener.
     */
    public static synchronized void resetForTests() {
        bridge = null;
        initialised = false;
        HEALTH.reset();
    }

    /**
     * initialised is set first, so a later init call cannot replace the fake with a
     * services-loaded bridge.
     */
    public static synchronized void initForTests(ModPresence presence, @Nullable CreaturesBridge fake) {
        resetForTests();
        initialised = true;
        install(presence, fake, false);
    }

    /**
     * Wraps every entry point so that any failure marks the compat as failing
     * before it is rethrown.
     */
    private static final class Guarded implements CreaturesBridge {
        private final CreaturesBridge delegate;

        Guarded(CreaturesBridge delegate) {
            this.delegate = delegate;
        }

        /**
         * Returns the same exception so a caller can write throw failed(...) and the compiler sees
         * the path end in a throw. A multi-catch variable would have static type Throwable and fit
         * neither overload, so each method below catches the two kinds separately.
         */
        private static RuntimeException failed(RuntimeException failure) {
            HEALTH.fail(failure);
            return failure;
        }

        private static LinkageError failed(LinkageError failure) {
            HEALTH.fail(failure);
            return failure;
        }

        /**
         * Each override returns the delegate's result unchanged, nulls and empty values included;
         * only the exception path is changed.
         */
        @Override
        public Set<Identifier> bossIds() {
            try {
                return delegate.bossIds();
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public Optional<SummonedBoss> summon(ServerLevel level, BlockPos pos, Identifier bossId) {
            try {
                return delegate.summon(level, pos, bossId);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public boolean isFightActive(UUID fightId) {
            try {
                return delegate.isFightActive(fightId);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public Optional<Boolean> isDefeated(ServerLevel level, UUID entityUuid) {
            try {
                return delegate.isDefeated(level, entityUuid);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public Object reserveWave(ServerLevel level, int budget) {
            try {
                return delegate.reserveWave(level, budget);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public UUID waveId(Object handle) {
            try {
                return delegate.waveId(handle);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public int placed(Object handle) {
            try {
                return delegate.placed(handle);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        @Nullable
        public UUID spawnWithin(Object handle, Identifier entityType, BlockPos pos) {
            try {
                return delegate.spawnWithin(handle, entityType, pos);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public int closeWave(Object handle) {
            try {
                return delegate.closeWave(handle);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public int sweepWave(ServerLevel level, UUID waveId) {
            try {
                return delegate.sweepWave(level, waveId);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }

        @Override
        public List<UUID> findWave(ServerLevel level, UUID waveId) {
            try {
                return delegate.findWave(level, waveId);
            } catch (RuntimeException failure) {
                throw failed(failure);
            } catch (LinkageError failure) {
                throw failed(failure);
            }
        }
    }
}
