package za.co.weldedor.neroevents.compat;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.agriculture.AgricultureBridge;
import za.co.weldedor.neroevents.compat.agriculture.AgricultureCompat;
import za.co.weldedor.neroevents.compat.colonies.ColoniesBridge;
import za.co.weldedor.neroevents.compat.colonies.ColoniesCompat;
import za.co.weldedor.neroevents.compat.creatures.CreaturesBridge;
import za.co.weldedor.neroevents.compat.creatures.CreaturesCompat;
import za.co.weldedor.neroevents.compat.economy.EconomyCompat;
import za.co.weldedor.neroevents.compat.factions.FactionsBridge;
import za.co.weldedor.neroevents.compat.factions.FactionsCompat;
import za.co.weldedor.neroevents.compat.nerospace.NerospaceBridge;
import za.co.weldedor.neroevents.compat.nerospace.NerospaceCompat;
import za.co.weldedor.neroevents.compat.opac.OpacBridge;
import za.co.weldedor.neroevents.compat.opac.OpacCompat;

/**
 * Initialises every integration against a {@link ModPresence}.
 *
 * <p>Each integration decides for itself whether its host is present and, if so, whether a bridge is registered.
 */
public final class CompatRegistry {

    /** The bridge of every integration at once; {@code null} for an absent one. */
    public record Fakes(@Nullable NerospaceBridge nerospace, @Nullable AgricultureBridge agriculture,
                        @Nullable ColoniesBridge colonies, @Nullable OpacBridge opac,
                        @Nullable CreaturesBridge creatures, @Nullable FactionsBridge factions) {

        /**
         * Every bridge is null, so each integration that takes a bridge installs nothing under
         * this set.
         */
        public static Fakes none() {
            return new Fakes(null, null, null, null, null, null);
        }
    }

    /**
     * Read and written only inside the synchronized methods below.
     */
    private static boolean initialised;

    private CompatRegistry() {}

    /** Initialises every integration once; later calls do nothing. */
    public static synchronized void init(ModPresence presence) {
        if (initialised) {
            return;
        }
        // Set before any integration runs, so if one throws, later calls still return early and
        // nothing is retried.
        initialised = true;
        NerospaceCompat.init(presence);
        AgricultureCompat.init(presence);
        ColoniesCompat.init(presence);
        OpacCompat.init(presence);
        CreaturesCompat.init(presence);
        FactionsCompat.init(presence);
        EconomyCompat.init(presence);
    }

    /** Whether each integration is hooked, keyed by mod id. */
    public static Map<String, Boolean> availability() {
        // LinkedHashMap keeps entries in insertion order, which is the same order init() runs them
        // in.
        Map<String, Boolean> out = new LinkedHashMap<>();
        out.put("nerospace", NerospaceCompat.available());
        out.put(AgricultureCompat.MOD_ID, AgricultureCompat.available());
        out.put(ColoniesCompat.MOD_ID, ColoniesCompat.available());
        out.put("openpartiesandclaims", OpacCompat.available());
        out.put("nerocreatures", CreaturesCompat.available());
        out.put("nerofactions", FactionsCompat.available());
        out.put("neroeconomy", EconomyCompat.available());
        return out;
    }

    // ---------- Test support ----------

    /** Clears everything a previous initialisation may have installed. For tests only. */
    public static synchronized void resetForTests() {
        // Each integration keeps its own initialised flag, so clearing only this one would leave
        // every later init call a no-op.
        initialised = false;
        NerospaceCompat.resetForTests();
        AgricultureCompat.resetForTests();
        ColoniesCompat.resetForTests();
        OpacCompat.resetForTests();
        CreaturesCompat.resetForTests();
        FactionsCompat.resetForTests();
        EconomyCompat.resetForTests();
    }

    /**
     * Installs against the presence probe with the bridges supplied directly, no {@link java.util.ServiceLoader} in the picture. For tests
     * only.
     */
    public static synchronized void initForTests(ModPresence presence, Fakes fakes) {
        // Resetting first lets a test replace whatever an earlier init installed.
        resetForTests();
        // Marked initialised so a later init() cannot load real services over the fakes.
        initialised = true;
        NerospaceCompat.initForTests(presence, fakes.nerospace());
        AgricultureCompat.initForTests(presence, fakes.agriculture());
        ColoniesCompat.initForTests(presence, fakes.colonies());
        OpacCompat.initForTests(presence, fakes.opac());
        CreaturesCompat.initForTests(presence, fakes.creatures());
        FactionsCompat.initForTests(presence, fakes.factions());
        // The economy integration takes no bridge, so Fakes has no entry for it.
        EconomyCompat.initForTests(presence);
    }
}
