// Stand-in for neroeconomy's za.co.weldedor.neroeconomy.api.MarketShocks (not served here): applies the shocks other mods request on
// neroevents:market_shock_request, confirms and ends them on neroeconomy:market_shock, and lets them run out on the wall clock.
package za.co.weldedor.neroeconomy.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerolandcore.event.ThresholdEvents;

public final class MarketShocks {
    static final Identifier REQUEST = Identifier.fromNamespaceAndPath("neroevents", "market_shock_request");
    static final Identifier SHOCK = Identifier.fromNamespaceAndPath("neroeconomy", "market_shock");
    /** Key to shock; multiplier in thousandths. */
    private static final Map<String, Shock> ACTIVE = new ConcurrentHashMap<>();
    private static boolean started;

    private MarketShocks() {}

    public record Shock(String key, long multiplierMillis, long untilEpochMs) {}

    public static boolean active(String key) {
        expire();
        return ACTIVE.containsKey(normalise(key));
    }

    public static Map<String, Shock> all() {
        expire();
        return Map.copyOf(ACTIVE);
    }

    /** Listens for requests once; called when the economy loads or is first claimed. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        ThresholdEvents.onCrossing(c -> {
            if (!REQUEST.equals(c.channel()) || c.scope() == null) return;
            String key = normalise(c.scope());
            if (c.rising()) {
                ACTIVE.put(key, new Shock(key, c.value(), System.currentTimeMillis() + c.threshold() * 60_000L));
                ThresholdEvents.fire("neroeconomy", new ThresholdEvents.ThresholdCrossing(SHOCK, key, c.value(), c.threshold(), true));
            } else if (ACTIVE.remove(key) != null) {
                ThresholdEvents.fire("neroeconomy", new ThresholdEvents.ThresholdCrossing(SHOCK, key, 1000L, 1L, false));
            }
        });
    }

    /** Ends the shocks whose time ran out, announcing each. */
    public static void expire() {
        long now = System.currentTimeMillis();
        ACTIVE.values().removeIf(s -> {
            if (s.untilEpochMs() > now) return false;
            ThresholdEvents.fire("neroeconomy", new ThresholdEvents.ThresholdCrossing(SHOCK, s.key(), 1000L, 1L, false));
            return true;
        });
    }

    private static String normalise(String key) {
        return key.trim().toLowerCase(Locale.ROOT);
    }
}
