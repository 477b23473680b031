package za.co.weldedor.neroevents.storm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The energy-drain storm's decision, as pure functions so the economics are unit-testable
 * without a level: which storages a pass should bleed, and how much. The world-touching
 * scan/extract is {@link StormEnergyDrain}; everything about <em>amounts</em> lives here.
 *
 * <p>Limits are read from the drain {@code EngineSettings} fields at the call site.
 */
public final class DrainPlan {

	/** One candidate a server scan produced: where, how full, and whether it may be drained. */
	public record Candidate(BlockPos pos, long amount, long capacity, boolean exposed, boolean allowed) {}

	/** One planned draw. */
	public record Drain(BlockPos pos, long extract) {}

	/** The four limits, snapshot at the call site (not here). */
	public record Limits(double fractionPerPass, long maxPerPass, double floorFraction, int maxStoragesPerPass) {}

	private DrainPlan() {}

	/**
	 * The fraction a single pass drains: {@code fractionPerPass} at intensity 3, scaled
	 * linearly by intensity and the variant's multiplier, and 0 for a non-draining variant.
	 */
	public static double fraction(StormVariant variant, int intensity, Limits limits) {
		if (!variant.drains()) {
			return 0.0D;
		}
		// Intensity is clamped first. Example: fractionPerPass 0.06, intensity 5, multiplier 1.5
		// gives 0.06 * 5 / 3 * 1.5 = 0.15.
		return limits.fractionPerPass()
				* StormVariant.clampIntensity(intensity) / 3.0D
				* variant.drainMultiplier();
	}

	/**
	 * Plans one pass's draws over the scanned candidates: exposed and allowed storages
	 * with energy only, each drawn by the fraction of its amount, capped by the per-pass
	 * absolute ceiling and never below the capacity floor.
	 * Non-positive fraction or ceiling plans nothing.
	 */
	public static List<Drain> of(List<Candidate> candidates, StormVariant variant, int intensity,
			Limits limits) {
		double fraction = fraction(variant, intensity, limits);
		List<Drain> out = new ArrayList<>();
		if (fraction <= 0.0D || limits.maxPerPass() <= 0L) {
			return out;
		}
		// Clamped to [0, 1] so a bad setting can neither push the floor negative nor above
		// capacity.
		double floorFraction = Math.max(0.0D, Math.min(1.0D, limits.floorFraction()));
		for (Candidate c : candidates) {
			if (!c.exposed() || !c.allowed() || c.amount() <= 0L) {
				continue;
			}
			// Example: capacity 10000, floor 0.2, amount 2500, fraction 0.15, ceiling 300 gives
			// floor 2000, headroom 500, wanted min(375, 300) = 300, extract 300.
			long floor = Math.round(Math.max(0L, c.capacity()) * floorFraction);
			long headroom = Math.max(0L, c.amount() - floor);
			long wanted = Math.min(Math.round(c.amount() * fraction), limits.maxPerPass());
			long extract = Math.min(wanted, headroom);
			if (extract > 0L) {
				out.add(new Drain(c.pos(), extract));
			}
		}
		return out;
	}

	/**
	 * Caps a candidate list to the per-pass storage ceiling — the first N in scan order.
	 */
	public static <T> List<T> cap(List<T> candidates, int max) {
		// A negative max acts as 0, giving an empty list; when no cap applies the same list is
		// returned, not a copy.
		if (candidates.size() <= Math.max(0, max)) {
			return candidates;
		}
		return new ArrayList<>(candidates.subList(0, Math.max(0, max)));
	}
}
