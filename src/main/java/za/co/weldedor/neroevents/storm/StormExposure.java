package za.co.weldedor.neroevents.storm;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroevents.compat.nerospace.NerospaceBridge;

/**
 * Is a player exposed to an active storm?
 *
 * <p>Exposed means: not spectator/creative, open to the sky, and an atmosphere reading
 * that is present and not {@link #PRESSURIZED}.
 *
 * <p>The pure overload reduces to its arguments, so the rule is unit-testable without a
 * level. The world overload reads live state on every call.
 */
public final class StormExposure {

	/** The atmosphere reading that shelters a player. */
	public static final String PRESSURIZED = "PRESSURIZED";

	private StormExposure() {}

	/**
	 * @param canSeeSky            open to the sky right now
	 * @param reading              NeroSpace atmosphere reading at the player; an absent
	 *                             reading counts as {@link #PRESSURIZED} (not exposed)
	 * @param spectatorOrCreative  immune either way
	 */
	public static boolean exposed(boolean canSeeSky, Optional<String> reading, boolean spectatorOrCreative) {
		if (spectatorOrCreative || !canSeeSky) {
			return false;
		}
		// An absent reading defaults to PRESSURIZED, so it shelters; any other string, including
		// an unknown one, exposes.
		return !PRESSURIZED.equals(reading.orElse(PRESSURIZED));
	}

	/** World reading: the live check for one player. */
	public static boolean exposed(ServerLevel level, ServerPlayer player, NerospaceBridge bridge) {
		// Immunity is checked first so immune players cause no world or bridge reads.
		boolean immune = player.isSpectator() || player.isCreative();
		if (immune) {
			return false; // skip the reads entirely
		}
		// The root vehicle's position is used, so a rider is judged where the vehicle stands.
		BlockPos pos = player.getRootVehicle().blockPosition();
		boolean sky = level.canSeeSky(pos.above());
		if (!sky) {
			return false; // no sky → no storm
		}
		return exposed(true, atmosphere(bridge, level, pos), false);
	}

	/** Empty when there is no bridge, the bridge returns null, or the read fails. */
	private static Optional<String> atmosphere(NerospaceBridge bridge, ServerLevel level, BlockPos pos) {
		if (bridge == null) {
			return Optional.empty();
		}
		try {
			Optional<String> reading = bridge.atmosphereAt(level, pos);
			// A null from the bridge is treated like no reading.
			return reading == null ? Optional.empty() : reading;
		} catch (RuntimeException | LinkageError e) {
			// A failed read must not kill the tick; empty falls through to the
			// pressurized default, which reads as "not exposed".
			return Optional.empty();
		}
	}
}
