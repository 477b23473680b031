package za.co.weldedor.neroevents.participation;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.protect.Footprint;

/**
 * The live-presence facts the sweep reads — a narrow view rather than
 * {@code MinecraftServer}, so participation logic can run without a server.
 */
public interface PresenceView {

    /** {@code player} is online on this server. */
    boolean isOnline(UUID player);

    /** {@code player} is online in {@code dimension}. */
    boolean inDimension(UUID player, Identifier dimension);

    /** {@code player} is online and inside {@code footprint}'s horizontal extent. */
    boolean isWithin(UUID player, Footprint footprint);

    /** Every online player's id. */
    Set<UUID> onlineIds();
}
