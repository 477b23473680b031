// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.reputation.ReputationApi (not served here): a per-player, per-faction
// reputation ledger; it counts as real once a mod that owns reputation (the nerofactions stand-in) has registered as its provider.
package za.co.weldedor.nerolandcore.reputation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class ReputationApi {
    private static final Map<UUID, Map<Identifier, Integer>> LEDGER = new ConcurrentHashMap<>();
    private static volatile String provider;

    private ReputationApi() {}

    public static boolean hasRealProvider() {
        return provider != null;
    }

    public static void registerProvider(String modId) {
        provider = modId;
    }

    public static void adjust(UUID player, Identifier faction, int delta) {
        LEDGER.computeIfAbsent(player, p -> new ConcurrentHashMap<>()).merge(faction, delta, Integer::sum);
    }

    public static int get(UUID player, Identifier faction) {
        return LEDGER.getOrDefault(player, Map.of()).getOrDefault(faction, 0);
    }

    public static Map<Identifier, Integer> all(UUID player) {
        return Map.copyOf(LEDGER.getOrDefault(player, Map.of()));
    }

    /** Drops the player's rows (the core's own erase step). */
    public static void erase(UUID player) {
        LEDGER.remove(player);
    }
}
