/*
 * Answers each FactionsBridge call straight from NeroFactionsApi: factionIds and displayName read
 * the map that factions returns, keyed by faction id, and membershipOf and awardEvent pass their
 * arguments through unchanged.
 */
package za.co.weldedor.neroevents.compat.factions;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerofactions.api.FactionView;
import za.co.weldedor.nerofactions.api.NeroFactionsApi;

/**
 * The implementation of {@link FactionsBridge} that calls the
 * {@code nerofactions} API directly.
 */
public final class NeroFactionsBridge implements FactionsBridge {
    @Override
    public Set<Identifier> factionIds(MinecraftServer server) {
        return NeroFactionsApi.factions(server).keySet();
    }

    @Override
    public Set<Identifier> membershipOf(MinecraftServer server, UUID player) {
        return NeroFactionsApi.membershipOf(server, player);
    }

    @Override
    public Optional<String> displayName(MinecraftServer server, Identifier faction) {
        // A null faction is answered before the lookup, so no null key reaches the map returned by
        // factions.
        if (faction == null) {
            return Optional.empty();
        }
        FactionView view = NeroFactionsApi.factions(server).get(faction);
        // There are two empty cases: an id with no faction, and a faction whose displayName is
        // null, which Optional.ofNullable handles.
        return view == null ? Optional.empty() : Optional.ofNullable(view.displayName());
    }

    @Override
    public int awardEvent(MinecraftServer server, UUID player, Identifier faction, int amount, Identifier reason) {
        return NeroFactionsApi.awardEvent(server, player, faction, amount, reason);
    }
}
