package za.co.weldedor.neroevents.event;

/**
 * Per-engine tick instrumentation: nanosecond stopwatches around the engine's
 * tick and participant passes, plus the last protection anchor time, reported
 * in microseconds. Plain longs, not thread-safe.
 */
public final class EngineMetrics {

	/**
	 * Plain fields with no synchronisation: begin/end pairs must run on one thread, and each end
	 * must follow its begin.
	 */
	private long tickStart;
	private long passStart;

	private long lastTickNanos;
	private long maxTickNanos;
	private double ewmaTickNanos;
	private long lastPassNanos;
	private long maxPassNanos;
	private long passes;
	private long lastAnchorNanos;

	/** The EWMA weight of the newest tick (~20-tick horizon). */
	private static final double ALPHA = 0.05;

	void beginTick() { tickStart = System.nanoTime(); }

	void endTick() {
		lastTickNanos = System.nanoTime() - tickStart;
		maxTickNanos = Math.max(maxTickNanos, lastTickNanos);
		// The first sample seeds the average directly instead of decaying from zero. After that,
		// an average of 1000 ns and a tick of 2000 ns give 1000 + 0.05 × 1000 = 1050.
		ewmaTickNanos = ewmaTickNanos == 0.0
				? lastTickNanos
				: ewmaTickNanos + ALPHA * (lastTickNanos - ewmaTickNanos);
	}

	void beginPass() { passStart = System.nanoTime(); }

	/**
	 * Returns the pass time in nanoseconds, so the caller can use it without reading the counters.
	 */
	long endPass() {
		lastPassNanos = System.nanoTime() - passStart;
		maxPassNanos = Math.max(maxPassNanos, lastPassNanos);
		passes++;
		return lastPassNanos;
	}

	void anchorNanos(long nanos) { lastAnchorNanos = nanos; }

	/** The last tick's wall time, microseconds. */
	public long lastTickMicros() { return lastTickNanos / 1000L; }

	/** The largest tick this engine has ever taken, microseconds. */
	public long maxTickMicros() { return maxTickNanos / 1000L; }

	/** The EWMA of the tick's wall time, microseconds (0 before any tick). */
	public long ewmaTickMicros() { return Math.round(ewmaTickNanos / 1000.0); }

	/** The last participant pass's wall time, microseconds. */
	public long lastPassMicros() { return lastPassNanos / 1000L; }

	/** The largest participant pass this engine has taken, microseconds. */
	public long maxPassMicros() { return maxPassNanos / 1000L; }

	/** How many participant passes have run — so a sampler can tell a fresh
	 *  reading from one it has seen before. */
	public long passes() { return passes; }

	/** The last protection anchor's wall time, microseconds (0 until the
	 *  first one is recorded). */
	public long lastAnchorMicros() { return lastAnchorNanos / 1000L; }
}
