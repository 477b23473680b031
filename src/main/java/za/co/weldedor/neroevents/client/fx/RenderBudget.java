package za.co.weldedor.neroevents.client.fx;

import java.util.Locale;

/**
 * Per-frame renderer counters: how many payload entities the client drew or culled,
 * the payload renderers' CPU time, the whole frame time and the payload particles
 * spawned, averaged over a rolling window of frames.
 */
public final class RenderBudget {
    /** Rolling window in frames. */
    public static final int WINDOW = 200;

    public enum Kind { METEOR, POD, DEBRIS, WAR_BEACON }

    private static final int KINDS = Kind.values().length;
    /**
     * Ring buffers of WINDOW slots written at head; each slot holds one closed frame.
     */
    private static final long[][] DRAWN = new long[KINDS][WINDOW];
    private static final long[] CULLED = new long[WINDOW];
    private static final long[] NANOS = new long[WINDOW];
    /** Wall-clock nanos of each frame, so the renderer cost above shows as a
        fraction of the frame. */
    private static final long[] FRAME_NANOS = new long[WINDOW];
    /** Payload particles spawned per frame. */
    private static final long[] PARTICLES = new long[WINDOW];

    /**
     * head is the next slot to write. filled counts written slots and caps at WINDOW once the ring
     * wraps.
     */
    private static int head;
    private static int filled;

    private static final long[] curDrawn = new long[KINDS];
    private static long curCulled;
    private static long curNanos;
    private static long curParticles;

    /** Game time of the frame being recorded; Long.MIN_VALUE when none is known. */
    private static long frameGameTime = Long.MIN_VALUE;

    /** Partial tick of the frame being recorded; a change in it or the game time starts a new frame. */
    private static float framePartial = Float.NaN;
    /** Whether a frame is being recorded, and the nanoTime it started at. */
    private static boolean frameOpen;
    private static long frameStartedAt;

    /** Meteors drawn in the last closed frame. */
    private static int lastMeteors;

    /** Window averages. {@code rendererMillis} is only the payload renderers'
        own time; {@code frameMillis} is the whole frame. */
    public record Snapshot(int frames,
                           double meteors, double pods, double debris, double beacons,
                           double culled, double rendererMillis,
                           double frameMillis, double peakFrameMillis,
                           double particlesPerFrame) {
    }

    private RenderBudget() {
    }

    /**
     * Closes the previous frame and opens the next, unless the game time and
     * partial tick still match the open frame.
     */
    public static synchronized void frame(long gameTime, float partialTick) {
        // Every draw within one frame shares the game time and partial tick; only a change in
        // either starts a new frame. After openFrame, the Long.MIN_VALUE game time never matches.
        if (frameOpen && gameTime == frameGameTime
                && Float.compare(partialTick, framePartial) == 0) {
            return;
        }
        long now = System.nanoTime();
        // A frame's time spans from its own opening to the opening of the next frame.
        if (frameOpen) closeFrame(now - frameStartedAt);
        frameGameTime = gameTime;
        framePartial = partialTick;
        frameOpen = true;
        frameStartedAt = now;
    }

    /** Records the open frame and advances the ring. */
    public static synchronized void closeFrame(long frameNanos) {
        if (!frameOpen) return;
        for (int k = 0; k < KINDS; k++) {
            DRAWN[k][head] = curDrawn[k];
            curDrawn[k] = 0;
        }
        // Taken at close, so meteorsLastFrame always trails the frame being drawn by one.
        lastMeteors = (int) DRAWN[Kind.METEOR.ordinal()][head];
        CULLED[head] = curCulled;
        NANOS[head] = curNanos;
        // Clamped at 0 so a negative span cannot lower the average.
        FRAME_NANOS[head] = Math.max(0L, frameNanos);
        PARTICLES[head] = curParticles;
        // With WINDOW 200, head 199 wraps to 0 and overwrites the oldest frame.
        head = (head + 1) % WINDOW;
        if (filled < WINDOW) filled++;
        curCulled = 0;
        curNanos = 0;
        curParticles = 0;
        frameOpen = false;
    }

    /** Opens a fresh frame starting now, without recording the previous one. */
    public static synchronized void openFrame() {
        // Pending counters are kept and land in this frame when it closes.
        frameOpen = true;
        frameGameTime = Long.MIN_VALUE;
        framePartial = Float.NaN;
        frameStartedAt = System.nanoTime();
    }

    public static synchronized void drawn(Kind kind) {
        curDrawn[kind.ordinal()]++;
    }

    /** Counts one culled payload entity. */
    public static synchronized void culled() {
        curCulled++;
    }

    /** Payload particles that reached the engine this frame; zeroes are dropped. */
    public static synchronized void particles(int count) {
        if (count > 0) curParticles += count;
    }

    /** Start of a timed section; pass the result to {@link #stop}. */
    public static long start() {
        return System.nanoTime();
    }

    public static synchronized void stop(long startNanos) {
        long d = System.nanoTime() - startNanos;
        // Non-positive spans are dropped.
        if (d > 0) curNanos += d;
    }

    /** Adds a precomputed cost in nanos. */
    public static synchronized void nanos(long nanos) {
        if (nanos > 0) curNanos += nanos;
    }

    public static synchronized int meteorsLastFrame() {
        return lastMeteors;
    }

    public static synchronized Snapshot average() {
        int n = filled;
        if (n == 0) {
            return new Snapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        double[] drawn = new double[KINDS];
        long culled = 0;
        long nanos = 0;
        long frame = 0;
        long peak = 0;
        long particles = 0;
        // Summing slots 0..filled-1 covers exactly the written ones, because the ring fills from
        // slot 0 after start or reset.
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < KINDS; k++) {
                drawn[k] += DRAWN[k][i];
            }
            culled += CULLED[i];
            nanos += NANOS[i];
            frame += FRAME_NANOS[i];
            peak = Math.max(peak, FRAME_NANOS[i]);
            particles += PARTICLES[i];
        }
        return new Snapshot(n,
                drawn[0] / n, drawn[1] / n, drawn[2] / n, drawn[3] / n,
                (double) culled / n,
                nanos / 1_000_000.0 / n,
                frame / 1_000_000.0 / n,
                peak / 1_000_000.0,
                (double) particles / n);
    }

    /** Multi-line summary for /nsevrender: drawn counts, renderer ms/frame, frame times and particles. */
    public static String record() {
        // average() takes one consistent snapshot under the lock; formatting needs no lock.
        Snapshot a = average();
        return String.format(Locale.ROOT,
                "NeroEvents renderer stats over %d frames%n"
                        + "  drawn/frame: meteors %.1f, pods %.1f, debris %.1f, war beacons %.1f (culled %.1f)%n"
                        + "  payload renderer ms/frame: %.3f%n"
                        + "  frame ms: %.2f avg, %.2f peak (%.0f fps)%n"
                        + "  payload particles spawned/frame: %.1f",
                a.frames(), a.meteors(), a.pods(), a.debris(), a.beacons(),
                a.culled(), a.rendererMillis(),
                a.frameMillis(), a.peakFrameMillis(),
                a.frameMillis() <= 0 ? 0 : 1000.0 / a.frameMillis(),
                a.particlesPerFrame());
    }

    /** Drops the window (the /nsevrender reset). */
    public static synchronized void reset() {
        for (int i = 0; i < WINDOW; i++) {
            for (int k = 0; k < KINDS; k++) DRAWN[k][i] = 0;
            CULLED[i] = 0;
            NANOS[i] = 0;
            FRAME_NANOS[i] = 0;
            PARTICLES[i] = 0;
        }
        for (int k = 0; k < KINDS; k++) curDrawn[k] = 0;
        head = 0;
        filled = 0;
        curCulled = 0;
        curNanos = 0;
        curParticles = 0;
        frameGameTime = Long.MIN_VALUE;
        framePartial = Float.NaN;
        // No frame is open after a reset, so the next frame() opens one without closing a stale
        // frame.
        frameOpen = false;
        lastMeteors = 0;
    }
}
