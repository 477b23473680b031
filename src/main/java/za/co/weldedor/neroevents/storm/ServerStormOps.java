/*
 * Implements StormOps against a live server: planet ids and atmosphere readings come through the
 * NerospaceBridge given at construction, settings come from the running EventEngine, and players,
 * packets, effects and drain passes go through the server level and player list. Level and player
 * lookups succeed only for a ServerPayloadContext. For any other context they yield null, so
 * players() is empty, exposed() is false, drain() returns 0, and send and applyEffects do nothing.
 */
package za.co.weldedor.neroevents.storm;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.nerospace.NerospaceBridge;
import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.PayloadContext;
import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.platform.Services;

/**
 * The real-world {@link StormOps}: NeroSpace's bridge, the server config, live player
 * enumeration, the exposure reading, packets, the effect applier and the drain pass.
 */
final class ServerStormOps implements StormOps {

	private final NerospaceBridge bridge;

	ServerStormOps(NerospaceBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public Optional<Identifier> planetOf(Identifier dimension) {
		// A null result, a RuntimeException or a LinkageError from the bridge all read as no known
		// planet, so an auto variant resolves to a skip rather than failing the step.
		try {
			Optional<Identifier> planet = bridge.planetId(dimension);
			return planet == null ? Optional.empty() : planet;
		} catch (RuntimeException | LinkageError e) {
			return Optional.empty();
		}
	}

	@Override
	public EngineSettings settings() {
		// Before an engine exists, or after it is gone, the defaults stand in, so callers always
		// get settings.
		EventEngine engine = EventEngine.current();
		return engine == null ? EngineSettings.defaults() : engine.settings();
	}

	@Override
	public List<UUID> players(PayloadContext ctx) {
		ServerLevel level = level(ctx);
		if (level == null) {
			return List.of();
		}
		List<UUID> out = new ArrayList<>();
		for (ServerPlayer player : level.players()) {
			out.add(player.getUUID());
		}
		return out;
	}

	@Override
	public boolean exposed(PayloadContext ctx, UUID player) {
		ServerLevel level = level(ctx);
		ServerPlayer p = player(ctx, player);
		// The level check counts an online player in another dimension as not exposed, and the
		// short-circuit means StormExposure never sees a null level or player.
		return level != null && p != null && p.level() == level && StormExposure.exposed(level, p, bridge);
	}

	@Override
	public void send(PayloadContext ctx, UUID player, CustomPacketPayload payload) {
		ServerPlayer p = player(ctx, player);
		if (p != null) {
			Services.NETWORK.sendToPlayer(p, payload);
		}
	}

	@Override
	public void applyEffects(PayloadContext ctx, UUID player, StormVariant variant, int intensity) {
		ServerPlayer p = player(ctx, player);
		if (p != null) {
			StormEffects.apply(variant, intensity, p, ctx.now());
		}
	}

	@Override
	public int drain(PayloadContext ctx, StormVariant variant, int intensity) {
		ServerLevel level = level(ctx);
		if (level == null) {
			return 0;
		}
		return StormEnergyDrain.pass(level, ctx.dimension(), ctx.protection(), variant, intensity, settings());
	}

	private static @Nullable ServerLevel level(PayloadContext ctx) {
		return ctx instanceof ServerPayloadContext s ? s.level() : null;
	}

	private static @Nullable ServerPlayer player(PayloadContext ctx, UUID player) {
		// The lookup is server-wide by UUID, so a player who has logged off yields null and is
		// skipped.
		return ctx instanceof ServerPayloadContext s ? s.server().getPlayerList().getPlayer(player) : null;
	}
}
