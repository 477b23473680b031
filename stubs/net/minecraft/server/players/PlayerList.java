// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (the host is not served here): the players online.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The player joins the server and its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().players().add(player);
        player.level().addFreshEntity(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().players().remove(player);
        player.discard();
    }

    /** Printed once to the console, and delivered to every player. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored here, whereas in Minecraft it shows the message above the
        // hotbar instead of in chat.
        System.out.println(message.getString());
        for (ServerPlayer p : players) p.messages.add(message);
    }
}
