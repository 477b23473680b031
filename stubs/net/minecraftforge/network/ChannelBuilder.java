// Stand-in for Forge's net.minecraftforge.network.ChannelBuilder (the host is not served here): collects payload registrations for a Channel.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ChannelBuilder {
    private final Identifier name;
    private final Map<CustomPacketPayload.Type<?>, Channel.Registration<?>> clientbound = new LinkedHashMap<>();
    private final Map<CustomPacketPayload.Type<?>, Channel.Registration<?>> serverbound = new LinkedHashMap<>();

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /** A server-to-client payload: the handler runs on the client with {@code ctx.getSender() == null}. */
    public <T extends CustomPacketPayload> ChannelBuilder clientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, Channel.Context> handler) {
        clientbound.put(type, new Channel.Registration<>(codec, handler));
        return this;
    }

    /** A client-to-server payload: the handler runs on the server with the sending player as {@code ctx.getSender()}. */
    public <T extends CustomPacketPayload> ChannelBuilder serverbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, Channel.Context> handler) {
        serverbound.put(type, new Channel.Registration<>(codec, handler));
        return this;
    }

    public Channel build() {
        return new Channel(name, Map.copyOf(clientbound), Map.copyOf(serverbound));
    }
}
