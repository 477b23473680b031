/*
 * Backs the payout interface with live server state. Currency goes through the events economy
 * under the caller's request key. Experience and messages need the player to be online, and
 * reputation needs a real provider. One lookup helper is shared, so an absent or null player makes
 * giveXp return false and tell send nothing. Run notes go to the announcer given at construction.
 */
package za.co.weldedor.neroevents.reward;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroevents.economy.EconomyOutcome;
import za.co.weldedor.neroevents.economy.EventsEconomy;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.event.announce.Announcer;
import za.co.weldedor.neroevents.event.world.SinglePlayer;
import za.co.weldedor.nerolandcore.reputation.ReputationApi;

/**
 * The server implementation of {@link RewardSinks}: pays currency through the events economy, gives
 * experience to online players, adjusts reputation when a provider is present, and messages players.
 */
public final class ServerRewardSinks implements RewardSinks {

    private final MinecraftServer server;
    private final Announcer announcer;

    public ServerRewardSinks(MinecraftServer server, Announcer announcer) {
        this.server = server;
        this.announcer = announcer;
    }

    /**
     * A null UUID returns null without asking the player list, and every caller treats null as
     * offline.
     */
    private ServerPlayer online(UUID player) {
        return player == null ? null : server.getPlayerList().getPlayer(player);
    }

    @Override
    public boolean economyActive() {
        return EventsEconomy.isActive();
    }

    @Override
    public EconomyOutcome payCurrency(UUID player, long amount, String requestKey) {
        return EventsEconomy.payReward(server, player, amount, requestKey);
    }

    @Override
    public boolean isOnline(UUID player) {
        return online(player) != null;
    }

    @Override
    public boolean giveXp(UUID player, long xp) {
        ServerPlayer target = online(player);
        if (target == null) {
            return false;
        }
        // Clamps the value to the int range before the cast, so 3_000_000_000 points become
        // 2_147_483_647 instead of wrapping.
        target.giveExperiencePoints((int) Math.min(Integer.MAX_VALUE, xp));
        return true;
    }

    @Override
    public boolean reputationAvailable() {
        return ReputationApi.hasRealProvider();
    }

    @Override
    public boolean adjustReputation(UUID player, Identifier faction, int delta) {
        // With no real provider the adjustment is never attempted, and false tells the caller it
        // did not happen.
        if (!ReputationApi.hasRealProvider()) {
            return false;
        }
        ReputationApi.adjust(player, faction, delta);
        return true;
    }

    @Override
    public void tell(UUID player, String key, Object... args) {
        ServerPlayer target = online(player);
        if (target == null) {
            return;
        }
        // Translatable tokens become translated components; other arguments pass through.
        Object[] given = args == null ? new Object[0] : args;
        // A null varargs array counts as no arguments, so the message still sends, and rendered is
        // a fresh array of the same length that leaves the caller's array untouched.
        Object[] rendered = new Object[given.length];
        for (int i = 0; i < rendered.length; i++) {
            Object o = given[i];
            // Only the key of a Translatable is used; any other value, null included, is passed
            // through as given.
            rendered[i] = o instanceof BudgetedRewardResolver.Translatable t
                    ? Component.translatable(t.key())
                    : given[i];
        }
        // In single player the crate-session-only notice uses its ".solo" variant.
        String shown = "reward.neroevents.crate_session_only".equals(key)
                && SinglePlayer.is(server) ? key + ".solo" : key;
        target.sendSystemMessage(Component.translatable(shown, rendered));
    }

    @Override
    public void broadcast(EventView view, String key) {
        announcer.note(view, key);
    }
}
