/*
 * Answers presence queries from the server's player list: each per-player check first resolves the
 * id to an online ServerPlayer through one lookup helper, so a null or offline id always answers
 * false, and the whole set of online ids is rebuilt on each call.
 */
package za.co.weldedor.neroevents.participation;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroevents.protect.Footprint;

/** {@link PresenceView} backed by the live server player list. */
public final class ServerPresenceView implements PresenceView {

    private final MinecraftServer server;

    public ServerPresenceView(MinecraftServer server) {
        this.server = server;
    }

    /**
     * A null id returns null without querying the player list.
     */
    private ServerPlayer player(UUID player) {
        return player == null ? null : server.getPlayerList().getPlayer(player);
    }

    @Override
    public boolean isOnline(UUID player) {
        return player(player) != null;
    }

    @Override
    public boolean inDimension(UUID player, Identifier dimension) {
        ServerPlayer online = player(player);
        return online != null && online.level().dimension().identifier().equals(dimension);
    }

    @Override
    public boolean isWithin(UUID player, Footprint footprint) {
        ServerPlayer online = player(player);
        // The footprint test compares dimensions first, then checks only block X and Z, so height
        // never matters.
        return online != null
            && online.level().dimension().identifier().equals(footprint.dimension())
            && footprint.contains(online.getBlockX(), online.getBlockZ());
    }

    @Override
    public Set<UUID> onlineIds() {
        // A new set per call, so callers never see later joins or leaves.
        Set<UUID> ids = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ids.add(player.getUUID());
        }
        return ids;
    }
}
