package za.co.weldedor.neroevents.economy;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.EconomyCaller;
import za.co.weldedor.neroeconomy.api.EconomyResult;
import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.neroevents.NeroEventsCommon;

/**
 * Calls into NeroEconomy's API and maps its results to {@link EconomyOutcome}.
 */
final class NeroEconomyBridge {

    /**
     * The caller stays null until claim() runs. charge and pay then report the economy as absent.
     */
    private static volatile EconomyCaller caller;

    private NeroEconomyBridge() {
    }

    static void claim() {
        caller = SiblingEconomy.claim("neroevents", java.util.Set.of("event_entry", "event_reward"));
    }

    static EconomyOutcome charge(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
        // Reading into a local makes the null check and the call use the same caller.
        final EconomyCaller held = caller;
        if (held == null) {
            return EconomyOutcome.absentOutcome();
        }
        return outcome(held.charge(server, player, amount, reason, requestKey));
    }

    static EconomyOutcome pay(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
        final EconomyCaller held = caller;
        if (held == null) {
            return EconomyOutcome.absentOutcome();
        }
        return outcome(held.pay(server, player, amount, reason, requestKey));
    }

    /**
     * Whether NeroEconomy reports a shock active on {@code key}; {@code false} for a blank key or
     * when the read fails.
     */
    static boolean shockActive(final String key) {
        // A blank key returns false without calling NeroEconomy.
        if (key == null || key.isBlank()) {
            return false;
        }
        try {
            return MarketShocks.active(key);
        } catch (RuntimeException | LinkageError e) {
            NeroEventsCommon.LOGGER.debug("[NeroEvents] Could not read NeroEconomy's market shocks ({}).", e.getClass().getName());
            return false;
        }
    }

    // A null result is invalid; otherwise ok() decides applied versus refused, keeping the translation key.
    private static EconomyOutcome outcome(EconomyResult result) {
        if (result == null) {
            return EconomyOutcome.invalid();
        }
        return result.ok()
            ? EconomyOutcome.applied(result.translationKey())
            : EconomyOutcome.refused(result.translationKey());
    }
}
