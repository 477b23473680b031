package za.co.weldedor.neroevents.compat.factions;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * The compile boundary for calls into {@code nerofactions}. The interface
 * exposes only JDK and Minecraft types, so the real implementation
 * ({@link NeroFactionsBridge}) can be loaded lazily once the optional mod is
 * known to be present.
 */
public interface FactionsBridge {
    /** Every registered faction's id. */
    Set<Identifier> factionIds(MinecraftServer server);

    /** The factions a player belongs to. */
    Set<Identifier> membershipOf(MinecraftServer server, UUID player);

    /** The faction's display name (empty when unknown). */
    Optional<String> displayName(MinecraftServer server, Identifier faction);

    /**
     * Awards a faction-progression contribution for a player through
     * nerofactions. Returns the amount nerofactions reports as applied.
     */
    int awardEvent(MinecraftServer server, UUID player, Identifier faction, int amount, Identifier reason);
}
