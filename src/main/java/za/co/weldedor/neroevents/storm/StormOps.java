package za.co.weldedor.neroevents.storm;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.event.PayloadContext;

/**
 * The seam between the storm logic and the real world: everything the two storm payloads
 * need from the server (NeroSpace's bridge, the server config, player enumeration,
 * the exposure reading, packet delivery, effect application, the drain pass),
 * behind one interface so {@link SolarStormPayload} and {@link PlanetaryStormPayload} can
 * be exercised against a fake instead of needing a running server.
 */
public interface StormOps {

	/**
	 * The dimension's planet id per NeroSpace's own mapping. Absent means "not a known
	 * planet (or NeroSpace absent)".
	 */
	Optional<Identifier> planetOf(Identifier dimension);

	/** The current engine settings. */
	EngineSettings settings();

	/** The players currently in the run's world. Empty when there is no level. */
	List<UUID> players(PayloadContext ctx);

	/**
	 * Whether the player, right now, counts as exposed: in the run's dimension, not
	 * spectator/creative, under the open sky and not in a sealed atmosphere
	 * (see {@link StormExposure}).
	 */
	boolean exposed(PayloadContext ctx, UUID player);

	/** Sends a packet to one player. */
	void send(PayloadContext ctx, UUID player, CustomPacketPayload payload);

	/**
	 * Applies the variant's debuff identity to one exposed player: effects, the
	 * throttled jolt, and freeze for capable players.
	 *
	 * @param ctx step context — the jolt throttle derives from {@code ctx.now()}
	 */
	void applyEffects(PayloadContext ctx, UUID player, StormVariant variant, int intensity);

	/**
	 * Runs one drain pass (no-op for a non-draining variant). Returns the number of
	 * storages drained.
	 */
	int drain(PayloadContext ctx, StormVariant variant, int intensity);
}
