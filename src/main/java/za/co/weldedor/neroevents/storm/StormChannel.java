package za.co.weldedor.neroevents.storm;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;

/**
 * The storm threshold channel: listeners bind to {@code neroevents:storm} via
 * {@code ThresholdEvents}.
 *
 * <p>The dimension rides in the crossing key; value = the clamped storm intensity.
 * Crossing up = storm start, crossing down = storm end.
 */
public final class StormChannel {

	/** The channel id; the dimension itself rides in {@code ThresholdCrossing.key}. */
	public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("neroevents", "storm");

	/** Production sink: fires the crossing through the shared threshold events. */
	private static final Consumer<ThresholdEvents.ThresholdCrossing> CORE = crossing ->
			ThresholdEvents.fire("neroevents", crossing);

	/**
	 * Volatile so a sink swapped by a test is seen by whichever thread fires next.
	 */
	private static volatile Consumer<ThresholdEvents.ThresholdCrossing> sink = CORE;

	private StormChannel() {}

	/** Fires the start edge for {@code dimension}; the value is the clamped intensity. */
	public static void start(Identifier dimension, int intensity) {
		// The key is the dimension's string form, so listeners match on that text; the value is
		// clamped and 1L is passed on both edges.
		fire(new ThresholdEvents.ThresholdCrossing(CHANNEL, dimension.toString(),
				StormVariant.clampIntensity(intensity), 1L, /* rising= */ true));
	}

	/** Fires the end edge (value 0) for {@code dimension}. */
	public static void end(Identifier dimension) {
		// End always carries value 0, whatever intensity the start edge carried.
		fire(new ThresholdEvents.ThresholdCrossing(CHANNEL, dimension.toString(), 0L, 1L, /* rising= */ false));
	}

	private static void fire(ThresholdEvents.ThresholdCrossing crossing) {
		try {
			sink.accept(crossing);
		} catch (RuntimeException | LinkageError e) {
			// A broken listener never breaks the storm hook that fired it.
			NeroEventsCommon.LOGGER.debug("[NeroEvents] storm channel listener failed", e);
			// The failure is logged only at debug level, so telemetry is where it surfaces.
			NeroEventsTelemetry.captureHandledException(e, "payload:storm", "channel");
		}
	}

	/** Tests only: record instead of dispatching; null restores the production sink. */
	public static void sinkForTests(Consumer<ThresholdEvents.ThresholdCrossing> recorder) {
		sink = recorder == null ? CORE : Objects.requireNonNull(recorder);
	}
}
