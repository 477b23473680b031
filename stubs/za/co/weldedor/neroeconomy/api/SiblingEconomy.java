// Stand-in for neroeconomy's za.co.weldedor.neroeconomy.api.SiblingEconomy (not served here): player wallets in memory. A caller may
// only use the reasons it claimed; a request key already seen returns the first result without moving money again.
package za.co.weldedor.neroeconomy.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public final class SiblingEconomy {
    private static final Map<UUID, Long> WALLETS = new ConcurrentHashMap<>();
    private static final Map<String, EconomyResult> DONE = new ConcurrentHashMap<>();

    private SiblingEconomy() {}

    record Result(boolean ok, String translationKey) implements EconomyResult {}

    public static EconomyCaller claim(String modId, Set<String> reasons) {
        MarketShocks.start();
        Set<String> claimed = Set.copyOf(reasons);
        return new EconomyCaller() {
            @Override
            public EconomyResult charge(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
                return move(modId, claimed, player, -amount, reason, requestKey);
            }

            @Override
            public EconomyResult pay(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
                return move(modId, claimed, player, amount, reason, requestKey);
            }
        };
    }

    private static synchronized EconomyResult move(String modId, Set<String> claimed, UUID player, long delta, String reason, String requestKey) {
        String key = requestKey == null ? null : modId + "|" + player + "|" + requestKey;
        if (key != null && DONE.containsKey(key)) return DONE.get(key);
        EconomyResult result;
        if (!claimed.contains(reason)) {
            result = new Result(false, "neroeconomy.result.reason_not_claimed");
        } else if (delta == 0 || delta == Long.MIN_VALUE) {
            result = new Result(false, "neroeconomy.result.invalid_amount");
        } else if (balance(player) + delta < 0) {
            result = new Result(false, "neroeconomy.result.insufficient_funds");
        } else {
            WALLETS.merge(player, delta, Long::sum);
            result = new Result(true, delta < 0 ? "neroeconomy.result.charged" : "neroeconomy.result.paid");
        }
        if (key != null) DONE.put(key, result);
        return result;
    }

    public static long balance(UUID player) {
        return WALLETS.getOrDefault(player, 0L);
    }

    /** The wallet admin's deposit (/neroeconomy give). */
    public static synchronized void give(UUID player, long amount) {
        WALLETS.merge(player, amount, Long::sum);
    }
}
