/*
 * Carries a meteor impact flash over the network: STREAM_CODEC writes the struck position, the
 * severity ordinal as one byte and the soft flag, then rebuilds the record from them, and type()
 * returns TYPE so the packet is matched by its neroevents:impact_flash id.
 */
package za.co.weldedor.neroevents.payload.meteor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Packet describing a meteor impact's flash: the block struck, the severity
 * ordinal, and whether the landing was soft.
 */
public record ImpactFlashPayload(BlockPos pos, byte severityOrdinal, boolean soft)
        implements CustomPacketPayload {

    public static final Type<ImpactFlashPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neroevents", "impact_flash"));

    /**
     * The composite's field order is the wire order; both sides must use this same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImpactFlashPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ImpactFlashPayload::pos,
                    ByteBufCodecs.BYTE, ImpactFlashPayload::severityOrdinal,
                    ByteBufCodecs.BOOL, ImpactFlashPayload::soft,
                    ImpactFlashPayload::new);

    @Override
    public Type<ImpactFlashPayload> type() {
        return TYPE;
    }
}
