package za.co.weldedor.neroevents.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Abstraction for sending network packets on the current platform. */
public interface NetworkPlatform {
    /** Send a packet from the server to a specific player. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** Send a packet from the client to the server. */
    void sendToServer(CustomPacketPayload payload);
}
