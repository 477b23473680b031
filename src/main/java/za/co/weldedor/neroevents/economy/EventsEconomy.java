package za.co.weldedor.neroevents.economy;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.platform.Services;

/**
 * The events-side economy facade over the NeroEconomy bridge. NeroEconomy is an optional
 * dependency, so every effect routes through a switch that is {@code false} until {@code init}
 * hooks the bridge. While it is off, {@link #chargeEntry} and {@link #payReward} return the
 * absent-economy outcome and nothing changes.
 */
public final class EventsEconomy {
    /** Ledger reason stamped on the entry charge. */
    public static final String REASON_ENTRY = "event_entry";
    /** Ledger reason stamped on a credit reward payout. */
    public static final String REASON_REWARD = "event_reward";

    /**
     * volatile so a switch set by init on one thread is seen by callers on other threads.
     */
    private static volatile boolean active;

    private EventsEconomy() {
    }

    /** Hooks the bridge once when NeroEconomy is loaded. Logs the hook state. */
    public static void init() {
        // The bridge is not touched unless the neroeconomy mod is loaded. LinkageError is caught
        // below for bridge classes that fail to link.
        if (active || !Services.PLATFORM.isModLoaded("neroeconomy")) {
            return;
        }
        try {
            NeroEconomyBridge.claim();
            // Set only after claim returns, so a throwing claim leaves the economy off and a later
            // init call tries again.
            active = true;
            NeroEventsCommon.LOGGER.info(
                    "[NeroEvents] NeroEconomy found; paid events and credit rewards are available.");
        } catch (RuntimeException | LinkageError failure) {
            // A failed hook is logged once and the economy stays off.
            NeroEventsCommon.LOGGER.warn("[NeroEvents] Could not hook NeroEconomy ({}); paid events "
                    + "and credit rewards stay off.", failure.getClass().getSimpleName());
        }
    }

    /** Whether the economy bridge is live. */
    public static boolean isActive() {
        return active;
    }

    /**
     * Charges the player's wallet for event entry. An absent economy returns the absent outcome; a
     * {@code null} player, a fee of zero or less, or an invalid request key returns the invalid
     * outcome.
     *
     * @param leader     the paying player
     * @param fee        the entry price
     * @param requestKey the request key passed to the economy
     * @return the outcome; only {@link EconomyOutcome#ok()} means the charge carried
     */
    public static EconomyOutcome chargeEntry(ServerPlayer leader, long fee, String requestKey) {
        // Absence is checked before the arguments, so any call with no economy reports absent,
        // never invalid.
        if (!active) {
            return EconomyOutcome.absentOutcome();
        }
        // The fee must be strictly positive, and a bad request key is rejected before the economy
        // is reached.
        if (leader == null || fee <= 0L || !RequestKeys.isValidOrNull(requestKey)) {
            return EconomyOutcome.invalid();
        }
        // The server is taken from the leader's own level.
        return NeroEconomyBridge.charge(leader.level().getServer(), leader.getUUID(), fee,
                REASON_ENTRY, requestKey);
    }

    /**
     * Pays a credit reward to a player.
     *
     * @param player     the winner taking the reward
     * @param amount     the payout; an amount of zero or less returns the invalid outcome
     * @param requestKey the request key passed to the economy
     * @return the outcome
     */
    public static EconomyOutcome payReward(ServerPlayer player, long amount, String requestKey) {
        // Follows the same order as the id overload: absence first, then invalid input.
        if (player == null) {
            // No player: a live economy gets the invalid outcome, an absent one the absent outcome.
            return active ? EconomyOutcome.invalid() : EconomyOutcome.absentOutcome();
        }
        return payReward(player.level().getServer(), player.getUUID(), amount, requestKey);
    }

    /**
     * Id-keyed reward payout for callers without a live player handle. Same contract as
     * {@link #payReward(ServerPlayer, long, String)}.
     */
    public static EconomyOutcome payReward(MinecraftServer server, java.util.UUID winnerId, long amount,
                                           String requestKey) {
        if (!active) {
            return EconomyOutcome.absentOutcome();
        }
        // The amount must be strictly positive, so a zero reward is reported as invalid, not paid.
        if (server == null || winnerId == null || amount <= 0L || !RequestKeys.isValidOrNull(requestKey)) {
            return EconomyOutcome.invalid();
        }
        return NeroEconomyBridge.pay(server, winnerId, amount, REASON_REWARD, requestKey);
    }
}
