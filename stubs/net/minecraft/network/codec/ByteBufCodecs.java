// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs (the host is not served here): the primitive codecs this mod names.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    StreamCodec<FriendlyByteBuf, Byte> BYTE = StreamCodec.of((buf, b) -> buf.writeByte(b), FriendlyByteBuf::readByte);
    StreamCodec<FriendlyByteBuf, Short> SHORT = StreamCodec.of((buf, s) -> buf.writeShort(s), FriendlyByteBuf::readShort);
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
}
