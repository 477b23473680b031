// Stand-in for nerofactions' za.co.weldedor.nerofactions.api.NeroFactionsApi (not served here): the factions made with /nerofactions,
// their members, and event awards booked as reputation on nerolandcore's ledger (members only).
package za.co.weldedor.nerofactions.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.reputation.ReputationApi;

public final class NeroFactionsApi {
    private static final Map<Identifier, Faction> FACTIONS = new ConcurrentHashMap<>();

    private NeroFactionsApi() {}

    /** A faction and its members. */
    public record Faction(Identifier id, String displayName, Set<UUID> members) implements FactionView {}

    public static Map<Identifier, FactionView> factions(MinecraftServer server) {
        return new LinkedHashMap<>(FACTIONS);
    }

    public static Set<Identifier> membershipOf(MinecraftServer server, UUID player) {
        return FACTIONS.values().stream().filter(f -> f.members().contains(player)).map(Faction::id).collect(Collectors.toUnmodifiableSet());
    }

    /** Adds {@code amount} reputation with the faction for a member; returns what was applied (0 for a non-member). */
    public static int awardEvent(MinecraftServer server, UUID player, Identifier faction, int amount, Identifier reason) {
        Faction f = FACTIONS.get(faction);
        if (f == null || !f.members().contains(player) || amount <= 0) return 0;
        ReputationApi.adjust(player, faction, amount);
        return amount;
    }

    public static void create(Identifier id, String displayName) {
        FACTIONS.putIfAbsent(id, new Faction(id, displayName, ConcurrentHashMap.newKeySet()));
    }

    /** Puts the player in this faction, out of every other; false for an unknown faction. */
    public static boolean join(UUID player, Identifier faction) {
        Faction f = FACTIONS.get(faction);
        if (f == null) return false;
        FACTIONS.values().forEach(o -> o.members().remove(player));
        f.members().add(player);
        return true;
    }
}
