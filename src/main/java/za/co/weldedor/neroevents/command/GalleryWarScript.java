package za.co.weldedor.neroevents.command;

/**
 * Scripted capture cycle of the gallery's Faction War beacon. Pure: the same {@code t} always
 * gives the same frame. Side B captures from A over the first CAPTURE_TICKS ticks and holds
 * until t=800, then side A captures it back until t=1400 and holds to the end of the period.
 */
public final class GalleryWarScript {

    private GalleryWarScript() {}

    /** Length of one cycle in ticks. */
    public static final int PERIOD = 1600;

    /** Ticks a side needs to capture the beacon. */
    public static final int CAPTURE_TICKS = 600;

    public static final int CUE_T = 420;

    public static final byte SIDE_A = 0;

    public static final byte SIDE_B = 1;

    public static final byte NONE = -1;

    /** State of the beacon at one tick. */
    public record Frame(
            byte owner,
            byte progressSide,
            int progress,
            boolean contested,
            boolean capturedNow,
            /** True on every 20th tick of capture progress. */
            boolean tickSound) {}

    /** The frame for time {@code t}; the cycle repeats every PERIOD ticks. */
    public static Frame at(long t) {
        // floorMod keeps negative t in 0..1599, so t = -1 gives 1599. The int cast cannot
        // overflow.
        int s = (int) Math.floorMod(t, (long) PERIOD);
        // For s = 0..599, side B's progress equals s. The tick sound plays at 0, 20, 40 and so on.
        if (s < CAPTURE_TICKS) return new Frame(SIDE_A, SIDE_B, s, true, false, s % 20 == 0);
        // Only s = 600 reports the capture by B.
        if (s == CAPTURE_TICKS) return new Frame(SIDE_B, NONE, 0, false, true, false);
        // CUE_T + 380 = 800, so B holds from s = 601 to 799.
        if (s < CUE_T + 380) return new Frame(SIDE_B, NONE, 0, false, false, false);
        // 2 × 600 + 200 = 1400, so A's progress runs from 0 to 599 over s = 800..1399.
        if (s < CAPTURE_TICKS * 2 + 200) {
            int progress = s - (CUE_T + 380);
            return new Frame(SIDE_B, SIDE_A, progress, true, false, progress % 20 == 0);
        }
        if (s == CAPTURE_TICKS * 2 + 200) return new Frame(SIDE_A, NONE, 0, false, true, false);
        // From s = 1401 to 1599 A holds. It still owns the beacon at the next s = 0, where B
        // starts again.
        return new Frame(SIDE_A, NONE, 0, false, false, false);
    }
}
