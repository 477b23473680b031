package za.co.weldedor.neroevents.storm;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -&gt; client storm state for one dimension: the full variant/intensity/ramp/wind
 * parameters while a storm is active, the zero value when it ends.
 *
 * <p>Three roles, one wire shape: the opening sync when the storm starts, the periodic heartbeat
 * that re-announces it, and the ending-sync that drops everyone's HUD. Parameters ride absolute,
 * never as deltas: every beat fully describes the storm.
 *
 * @param variant {@link StormVariant#wireId()}, or {@link StormVariant#NONE_WIRE_ID} = no storm
 * @param intensity clamped 1..3 while active, 0 on the ending-sync
 * @param rampTicks the configured ramp duration
 * @param windYaw wind direction, 0..359
 */
public record StormSyncPayload(
        Identifier dimension,
        byte variant,
        byte intensity,
        int rampTicks,
        short windYaw
) implements CustomPacketPayload {
    public static final Type<StormSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroevents", "storm_sync"));

    /**
     * Field order here is the wire order, and client and server must agree on it. Yaw goes as a
     * short because 0..359 overflows a byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StormSyncPayload> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, StormSyncPayload::dimension,
            ByteBufCodecs.BYTE, StormSyncPayload::variant,
            ByteBufCodecs.BYTE, StormSyncPayload::intensity,
            ByteBufCodecs.VAR_INT, StormSyncPayload::rampTicks,
            ByteBufCodecs.SHORT, StormSyncPayload::windYaw,
            StormSyncPayload::new
    );

    public static StormSyncPayload active(Identifier dimension, StormVariant variant, int intensity,
                                          int rampTicks, int windYaw) {
        // Keeps the wire in range: intensity 5 is sent as 3, yaw 370 as 10 and -90 as 270.
        return new StormSyncPayload(dimension, variant.wireId(),
                (byte) StormVariant.clampIntensity(intensity), rampTicks, (short) Math.floorMod(windYaw, 360));
    }

    public static StormSyncPayload none(Identifier dimension) {
        // The ending-sync always carries intensity 0, yaw 0 and the fixed ramp value shown.
        return new StormSyncPayload(dimension, StormVariant.NONE_WIRE_ID, (byte) 0, 200, (short) 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
