package za.co.weldedor.neroevents.storm;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Applies a variant's debuff identity to an exposed player: effects with short
 * durations (they lapse on their own once exposure ends), a throttled jolt, and a freeze
 * top-up for players that can freeze.
 */
public final class StormEffects {

	private StormEffects() {}

	/**
	 * Applies the variant/intensity identity once.
	 *
	 * @param now {@code ctx.now()} — only the jolt throttle reads it
	 */
	public static void apply(StormVariant variant, int intensity, ServerPlayer player, long now) {
		for (StormVariant.EffectSpec spec : variant.effects(intensity)) {
			// 60 ticks, refreshed on every call while exposed; once exposure stops the effects run
			// out within 60 ticks.
			add(player, spec, StormVariant.EFFECT_DURATION_TICKS);
		}
		final Optional<StormVariant.EffectSpec> jolt = variant.jolt(intensity);
		jolt.ifPresent(j -> {
			if (joltDue(now)) {
				// The 40-tick jolt matches the 40-tick due window.
				add(player, j, StormVariant.JOLT_DURATION_TICKS);
			}
		});
		if (variant.freezes() && player.canFreeze()) {
			int level = StormVariant.freezeLevel(intensity);
			// Max keeps any higher frozen count the player already has instead of lowering it.
			player.setTicksFrozen(Math.max(player.getTicksFrozen(), level));
		}
	}

	/**
	 * The jolt throttle: due exactly while {@code now % 400 < 40}, i.e. the first 40
	 * ticks of every 400-tick cycle.
	 */
	static boolean joltDue(long now) {
		// floorMod keeps negative times in 0..399. Example: now 810 gives 10, due; now 850 gives
		// 50, not due.
		return Math.floorMod(now, StormVariant.JOLT_PERIOD_TICKS) < StormVariant.JOLT_DURATION_TICKS;
	}

	private static void add(ServerPlayer player, StormVariant.EffectSpec spec, int duration) {
		holder(spec.effect()).ifPresent(effect -> player.addEffect(new MobEffectInstance(
				effect, duration, spec.amplifier(), /* ambient= */ true, /* visible= */ false, /* showIcon= */ true)));
	}

	/** The vanilla holder for a spec key; empty for an unknown key. */
	static Optional<Holder<MobEffect>> holder(String name) {
		// An unknown key yields empty, and add then skips that spec without error.
		Holder<MobEffect> effect = switch (name) {
			case "weakness" -> MobEffects.WEAKNESS;
			case "hunger" -> MobEffects.HUNGER;
			case "slowness" -> MobEffects.SLOWNESS;
			case "mining_fatigue" -> MobEffects.MINING_FATIGUE;
			case "nausea" -> MobEffects.NAUSEA;
			default -> null;
		};
		return Optional.ofNullable(effect);
	}
}
