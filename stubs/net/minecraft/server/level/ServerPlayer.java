// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (the host is not served here): a player on the server, with
// a name, a permission level and a connection; system messages are kept and printed as "[to NAME] text".
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    /** Every system message this player received, oldest first. */
    public final List<Component> messages = new CopyOnWriteArrayList<>();
    private final String name;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name, int permissionLevel) {
        super(level);
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
        setUUID(id);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public String getScoreboardName() { return name; }

    @Override public void sendSystemMessage(Component message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), this, new Vec3(getX(), getY(), getZ()), permissionLevel, name, this::sendSystemMessage);
    }
}
