package za.co.weldedor.neroevents.storm;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.resources.Identifier;

/**
 * Server-global snapshot of the live storm on each dimension — variant, intensity,
 * instance id and whether agriculture is enabled.
 */
public final class ActiveStorms {

	public record StormStatus(StormVariant variant, int intensity, UUID instanceId, boolean agricultureEnabled) {}

	/**
	 * TreeMap keeps the dimensions in key order; every access goes through the class lock, since
	 * the map itself is not thread-safe.
	 */
	private static final Map<Identifier, StormStatus> ACTIVE = new TreeMap<>();

	private ActiveStorms() {}

	/**
	 * Whether a storm is live over {@code dimension} right now.
	 *
	 * @param dimension the dimension to query (null-safe)
	 * @return the live storm, if any
	 */
	public static synchronized Optional<StormStatus> active(Identifier dimension) {
		return dimension == null ? Optional.empty() : Optional.ofNullable(ACTIVE.get(dimension));
	}

	/**
	 * Every live storm, keyed by dimension — a defensive copy.
	 *
	 * @return the live storms
	 */
	public static synchronized Map<Identifier, StormStatus> all() {
		return Map.copyOf(ACTIVE);
	}

	/**
	 * Records {@code status} for {@code dimension}, guarding against cross-instance races:
	 * if another instance still holds the dimension, this set is ignored (returns false).
	 */
	static synchronized boolean set(Identifier dimension, StormStatus status) {
		StormStatus held = ACTIVE.get(dimension);
		// Only a different instance is refused; the holding instance may overwrite its own entry,
		// for example to update intensity.
		if (held != null && !held.instanceId().equals(status.instanceId())) {
			return false;
		}
		ACTIVE.put(dimension, status);
		return true;
	}

	/** Clears the dimension only when {@code instanceId} is the instance that set it. */
	static synchronized void clear(Identifier dimension, UUID instanceId) {
		StormStatus held = ACTIVE.get(dimension);
		// A stale instance clearing late cannot remove a successor's storm; an empty dimension is
		// left untouched.
		if (held != null && held.instanceId().equals(instanceId)) {
			ACTIVE.remove(dimension);
		}
	}

	public static synchronized void resetForTests() {
		ACTIVE.clear();
	}

	/** Test seam: seeds a live storm directly. */
	public static synchronized void putForTests(Identifier dimension, StormStatus status) {
		// Bypasses the instance guard in set, overwriting whatever is held.
		ACTIVE.put(dimension, status);
	}
}
