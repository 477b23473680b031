/*
 * Counts ticks and resolves SUCCESS once the count reaches a target, taken from the config or else
 * from the event definition's duration. The footprint is a single point at the anchor, start,
 * resume and cleanup do nothing, and the whole state is one tick counter stored under "ticks".
 */
package za.co.weldedor.neroevents.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.protect.Footprint;

/**
 * A deliberately minimal payload type: it does nothing but count ticks up to
 * {@code ticksToResolve} and resolve {@link EventOutcome#SUCCESS}. It exercises
 * the payload contract, lifecycle, registry, and save/resume machinery without
 * any domain-specific behavior.
 */
public final class DebugMarkerPayload implements PayloadType<DebugMarkerPayload.Config, DebugMarkerPayload.State> {

	public static final Identifier ID =
			Identifier.fromNamespaceAndPath("neroevents", "debug_marker");

	/** {@code ticksToResolve} absent => resolve at the event's own
	 * {@code durationTicks}. */
	public record Config(Optional<Integer> ticksToResolve) implements PayloadConfig {
		/**
		 * The optional field is bounded to 1..1,728,000 ticks (24·60·60·20), and an absent key
		 * decodes to Optional.empty.
		 */
		static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(inst ->
				inst.group(
						Codec.intRange(1, 24 * 60 * 60 * 20).optionalFieldOf("ticks_to_resolve").forGetter(Config::ticksToResolve)
				).apply(inst, Config::new));
	}

	/** Counts ticks only. */
	public static final class State implements PayloadState {
		int ticks;

		public int ticks() { return ticks; }
	}

	@Override public Identifier id() { return ID; }

	@Override public MapCodec<Config> configCodec() { return Config.CODEC; }

	@Override
	public Footprint footprint(EventDefinition definition, Config config, Identifier dimension, BlockPos anchor) {
		// Nothing is placed in the world, so the area is only the anchor block in the given
		// dimension.
		return Footprint.point(dimension, anchor);
	}

	@Override
	public State createState(EventInstance instance, Config config) {
		return new State();
	}

	@Override
	public StartResult onStart(PayloadContext ctx, Config config, State state) {
		return StartResult.ok();
	}

	@Override
	public TickResult tick(PayloadContext ctx, Config config, State state) {
		state.ticks++;
		// The target is re-read every tick. For example, with no ticks_to_resolve and
		// durationTicks 1200, the call that raises ticks to 1200 resolves.
		int target = config.ticksToResolve().orElse(ctx.instance().definition().durationTicks());
		// Using >= rather than == means a counter already past the target still resolves on its
		// next tick. For example, a counter loaded at 50 with a target of 40 reaches 51 and
		// resolves.
		if (state.ticks >= target) {
			return TickResult.resolved(EventOutcome.SUCCESS);
		}
		return TickResult.progress(state.ticks, target);
	}

	@Override public void onCleanup(PayloadContext ctx, Config config, State state) {
		// nothing placed, nothing to revert
	}

	@Override
	public CompoundTag saveState(State state) {
		CompoundTag tag = new CompoundTag();
		tag.putInt("ticks", state.ticks);
		return tag;
	}

	@Override
	public State loadState(EventInstance instance, Config config, CompoundTag tag) {
		State state = new State();
		// A missing key restarts the count at 0, and a negative saved value is clamped to 0.
		state.ticks = Math.max(0, tag.getIntOr("ticks", 0));
		return state;
	}

	@Override
	public ResumeResult onResume(PayloadContext ctx, Config config, State state) {
		return ResumeResult.ok();
	}
}
