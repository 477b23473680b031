// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (the host is not served here):
// a player's connection; what is sent goes to the receiver a client installs (nowhere on a dedicated server).
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public Consumer<Packet<?>> receiver = packet -> {};

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) { receiver.accept(packet); }
}
