package za.co.weldedor.neroevents.event;

/**
 * One row of {@code schedulerBands}: a population range, the multiplier applied to the base
 * interval between automatic events, and the most events that may run at once.
 *
 * @param maxOnline the inclusive ceiling, or {@code -1} for the open top band ({@code "10+"})
 */
public record PopulationBand(String name, int minOnline, int maxOnline, double multiplier, int cap) {

    public boolean contains(int online) {
        return online >= minOnline && (maxOnline < 0 || online <= maxOnline);
    }
}
