package za.co.weldedor.neroevents.event;

/**
 * The engine's injectable clock, so tests can drive time instead of sleeping
 * through durations.
 */
@FunctionalInterface
public interface EngineClock {
	/** The current time. */
	long now();
}
