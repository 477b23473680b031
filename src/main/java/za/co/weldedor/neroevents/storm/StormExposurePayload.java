/*
 * Carries the server's exposure verdict to one client as a single boolean packet under the
 * storm_exposure id.
 */
package za.co.weldedor.neroevents.storm;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client exposure frame: the client cannot compute exposure itself, so it
 * receives the server's verdict.
 */
public record StormExposurePayload(boolean exposed) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<StormExposurePayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("neroevents", "storm_exposure"));

	/**
	 * The codec writes and reads just the one boolean, pairing the record accessor with its
	 * canonical constructor; any new field needs a matching entry here.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, StormExposurePayload> STREAM_CODEC =
			StreamCodec.composite(ByteBufCodecs.BOOL, StormExposurePayload::exposed, StormExposurePayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
