/*
 * Carries the services a payload may use for one live event. Identity, bounds, randomness,
 * contributions, progress and notes all forward to the bound EventInstance. Time comes from the
 * injected EngineClock. The protection evaluation is fetched once, for the given world, when the
 * context is built.
 */
package za.co.weldedor.neroevents.event;

import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.world.WorldView;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;
import za.co.weldedor.neroevents.protect.ProtectionQuery;

/**
 * The engine's concrete {@link PayloadContext}: binds a live
 * {@link EventInstance} to the {@link WorldView}, a {@link ProtectionEvaluation}
 * taken from the protection query for that world, and the engine clock.
 */
public class EnginePayloadContext implements PayloadContext {

	private final EventInstance instance;
	private final WorldView world;
	private final ProtectionEvaluation protection;
	private final EngineClock clock;

	public EnginePayloadContext(EventInstance instance, WorldView world, ProtectionQuery protection, EngineClock clock) {
		this.instance = instance;
		this.world = world;
		// Evaluated once here, so protection() returns this same evaluation for as long as the
		// context lives, not a fresh query per call.
		this.protection = protection.evaluation(world);
		this.clock = clock;
	}

	@Override public EventInstance instance() { return instance; }

	@Override public WorldView world() { return world; }

	@Override public Identifier dimension() { return instance.dimension(); }

	@Nullable @Override public BlockPos anchor() { return instance.anchor(); }

	@Override public Footprint bounds() { return instance.bounds(); }

	/**
	 * Reads the injected clock rather than the system clock, so tests can drive the time a payload
	 * sees.
	 */
	@Override public long now() { return clock.now(); }

	@Override public RandomGenerator random() { return instance.random(); }

	@Override public ProtectionEvaluation protection() { return protection; }

	@Override public ContributionTable contributions() { return instance.contributions(); }

	/**
	 * Progress is recorded on the instance itself, so it is not held in this context.
	 */
	@Override public void progress(int current, int target) { instance.recordProgress(current, target); }

	/**
	 * The key and arguments are queued on the instance and are not handled here.
	 */
	@Override public void note(String key, Object... args) { instance.queueNote(key, args); }
}
