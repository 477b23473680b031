// Stand-in for Forge's net.minecraftforge.network channel (the host is not served here): in-process delivery between the
// integrated server and its one local client. Every payload is encoded through its registered StreamCodec into a fresh
// buffer, decoded again, and the decoded copy is handed to the other side's handler.
//
// Usage (forge/ForgeEventNetwork):
//   Channel ch = ChannelBuilder.named(Identifier.fromNamespaceAndPath("neroevents", "main"))
//           .clientbound(TYPE, STREAM_CODEC, (msg, ctx) -> ctx.enqueueWork(() -> handler.accept(msg)))
//           .serverbound(TYPE, STREAM_CODEC, (msg, ctx) -> ctx.enqueueWork(() -> handler.accept(msg, ctx.getSender())))
//           .build();
//   ch.sendToPlayer(serverPlayer, payload); // server -> the client playing as serverPlayer (dropped when none is connected)
//   ch.sendToServer(payload);               // client -> server, ctx.getSender() is the connected player (dropped when none)
// The client start calls Channel.connect(player) when its player joins and Channel.connect(null) when it leaves.
package net.minecraftforge.network;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class Channel {
    private static volatile ServerPlayer connected;

    private final Identifier name;
    private final Map<CustomPacketPayload.Type<?>, Registration<?>> clientbound;
    private final Map<CustomPacketPayload.Type<?>, Registration<?>> serverbound;

    Channel(Identifier name, Map<CustomPacketPayload.Type<?>, Registration<?>> clientbound,
            Map<CustomPacketPayload.Type<?>, Registration<?>> serverbound) {
        this.name = name;
        this.clientbound = clientbound;
        this.serverbound = serverbound;
    }

    /** The server-side player of the local client, or null when no client is connected. */
    public static void connect(ServerPlayer player) {
        connected = player;
    }

    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> reg = lookup(clientbound, payload, "clientbound");
        RegistryFriendlyByteBuf buf = reg.encode(payload);
        if (player != null && player == connected) reg.deliver(buf, null);
    }

    public void sendToServer(CustomPacketPayload payload) {
        Registration<?> reg = lookup(serverbound, payload, "serverbound");
        RegistryFriendlyByteBuf buf = reg.encode(payload);
        ServerPlayer sender = connected;
        if (sender != null) reg.deliver(buf, sender);
    }

    private Registration<?> lookup(Map<CustomPacketPayload.Type<?>, Registration<?>> regs, CustomPacketPayload payload, String dir) {
        Registration<?> reg = regs.get(payload.type());
        if (reg == null) throw new IllegalArgumentException("No " + dir + " payload " + payload.type() + " on channel " + name);
        return reg;
    }

    /** What the receiving side's handler is given. */
    public static final class Context {
        private final ServerPlayer sender;

        Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** Delivery already happens on the host's main thread, so the work runs at once. */
        public void enqueueWork(Runnable work) {
            work.run();
        }

        /** The sending player for a serverbound payload; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }
    }

    record Registration<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, Context> handler) {
        @SuppressWarnings("unchecked")
        RegistryFriendlyByteBuf encode(CustomPacketPayload payload) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            codec.encode(buf, (T) payload);
            return buf;
        }

        void deliver(RegistryFriendlyByteBuf buf, ServerPlayer sender) {
            handler.accept(codec.decode(buf), new Context(sender));
        }
    }
}
