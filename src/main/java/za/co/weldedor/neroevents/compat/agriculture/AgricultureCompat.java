package za.co.weldedor.neroevents.compat.agriculture;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.CompatHealth;
import za.co.weldedor.neroevents.compat.ModPresence;
import za.co.weldedor.neroevents.storm.ActiveStorms;

/**
 * Supplies NeroAgriculture with the crop modifiers of an active storm.
 */
public final class AgricultureCompat {

    public static final String MOD_ID = "neroagriculture";

    private static final CompatHealth HEALTH = new CompatHealth(MOD_ID);

    /**
     * Volatile because available() reads it without the class lock; initialised is only touched
     * under that lock.
     */
    private static volatile boolean hooked;
    private static boolean initialised;

    private AgricultureCompat() {}

    /**
     * Registers the NeroAgriculture cycle-provider hook, when the mod is present and a bridge is registered.
     */
    public static synchronized void init(ModPresence presence) {
        if (initialised) {
            return;
        }
        // Set before the presence check, so the absent-mod message is logged once and a failed
        // load is not retried.
        initialised = true;
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("storm crop modifiers");
            return;
        }
        install(presence, HEALTH.loadBridge(AgricultureBridge.class), true);
    }

    private static void install(ModPresence presence, @Nullable AgricultureBridge found, boolean fromServices) {
        // Checked again here because initForTests reaches install without going through init.
        if (!presence.isLoaded(MOD_ID)) {
            HEALTH.logAbsent("storm crop modifiers");
            return;
        }
        if (found == null) {
            // A test fake is not a service lookup, so a null fake logs nothing; a failed load has
            // already warned, so no second message follows it.
            if (fromServices && !HEALTH.failing()) {
                HEALTH.logNoBridge();
            }
            return;
        }
        try {
            found.registerCycleProvider(AgricultureCompat::stormModifier);
            // Set only after registration returned, so a throwing bridge never counts as hooked.
            hooked = true;
            HEALTH.logHooked("storm crop modifiers");
        } catch (RuntimeException | LinkageError failure) {
            HEALTH.fail(failure);
        }
    }

    /** Whether NeroAgriculture is hooked and the integration has not failed. */
    public static boolean available() {
        return hooked && !HEALTH.failing();
    }

    /**
     * A copy of the agriculture triple of the storm active in {@code dimension}, or {@code null} when no storm with agriculture enabled is
     * active there, the triple is missing or too short, or the lookup failed.
     *
     * <p>The {@code time} argument is unused.
     */
    @Nullable
    public static float[] stormModifier(Identifier dimension, Long time) {
        // A null dimension returns null without marking the integration failing.
        if (dimension == null) {
            return null;
        }
        try {
            Optional<ActiveStorms.StormStatus> storm = ActiveStorms.active(dimension);
            if (storm.isEmpty() || !storm.get().agricultureEnabled()) {
                return null;
            }
            float[] triple = storm.get().variant().agriculture();
            // The copy keeps NeroAgriculture from altering the variant's own array; a longer array
            // is copied whole, not cut to three.
            return triple != null && triple.length >= 3 ? triple.clone() : null;
        } catch (RuntimeException failure) {
            // A failed lookup turns the integration off and contributes nothing.
            HEALTH.fail(failure);
            return null;
        }
    }

    // ---------- Test support ----------

    /** Clears the hook state. For tests only. */
    public static synchronized void resetForTests() {
        hooked = false;
        initialised = false;
        HEALTH.reset();
    }

    /** Runs against the presence probe with the bridge supplied directly. For tests only. */
    public static synchronized void initForTests(ModPresence presence, @Nullable AgricultureBridge fake) {
        resetForTests();
        // Marked initialised so a later init() does not load the real bridge over the fake.
        initialised = true;
        install(presence, fake, false);
    }
}
