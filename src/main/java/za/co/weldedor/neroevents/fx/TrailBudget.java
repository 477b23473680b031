package za.co.weldedor.neroevents.fx;

/**
 * Particle budgets and cadences for event effects.
 *
 * <p>Holds only primitive constants and pure helpers that size particle counts by distance, view pressure
 * and tick cadence.
 */
public final class TrailBudget {

    /** Meteors in view above which half-rate trails engage. */
    public static final int IN_VIEW_CAP = 20;
    /** Trail radius (compared squared). */
    public static final double TRAIL_DISTANCE = 96.0;
    /** Pod particle radius (compared squared). */
    public static final double POD_PARTICLE_DISTANCE = 48.0;

    // --- Meteor trail budgets ---
    /** Full-rate smoke particles per tick. */
    public static final int SMOKE_PER_TICK = 2;
    /** Full-rate ember particles per tick. */
    public static final int EMBERS_PER_TICK = 3;
    /** Debris smoke particles per tick. */
    public static final int DEBRIS_SMOKE_PER_TICK = 1;

    // --- Impact flash (one-shot cluster) ---
    public static final int IMPACT_EMBERS = 24;
    public static final int IMPACT_DUST = 12;

    // --- Pod landing dust ---
    public static final int LANDING_DUST = 12;
    // --- Debris dust ---
    public static final int DEBRIS_DUST = 8;

    // --- Reward beacon ---
    /** Ticks between beacon rings. */
    public static final int BEACON_RING_TICKS = 20;
    /** Ticks between reward sparks. */
    public static final int SPARK_TICKS = 10;
    /** Beacon ring starts this many ticks after the reward pod lands. */
    public static final int BEACON_RING_DELAY = 8;

    private TrailBudget() {
    }

    // --- half-rate split (pure helpers) -----------------------------------------------------------------

    /**
     * Even/odd split keyed on the entity id: odd ids run at half rate, but only once more than
     * {@link #IN_VIEW_CAP} meteors are in view.
     */
    public static boolean halfRate(int meteorsInView, int entityId) {
        // The mask also works for negative ids: -3 & 1 is 1. With 20 or fewer meteors in view,
        // none run at half rate.
        return meteorsInView > IN_VIEW_CAP && (entityId & 1) == 1;
    }

    /** Smoke for one meteor this tick: 0 beyond the trail radius, 1 at half rate, else {@link #SMOKE_PER_TICK}. */
    public static int smoke(boolean halfRate, double distanceSq) {
        // Compared squared to avoid a square root: 96 * 96 = 9216, so a meteor at exactly
        // distanceSq 9216 still gets smoke.
        if (distanceSq > TRAIL_DISTANCE * TRAIL_DISTANCE) {
            return 0;
        }
        // Half rate gives 1, the value of DEBRIS_SMOKE_PER_TICK, against 2 at full rate.
        return halfRate ? DEBRIS_SMOKE_PER_TICK : SMOKE_PER_TICK;
    }

    /**
     * Embers for one meteor this tick: 0 beyond the trail radius; full rate gives {@link #EMBERS_PER_TICK},
     * half rate alternates 2/1 by tick parity.
     */
    public static int embers(boolean halfRate, double distanceSq, long tick) {
        if (distanceSq > TRAIL_DISTANCE * TRAIL_DISTANCE) {
            return 0;
        }
        if (!halfRate) {
            return EMBERS_PER_TICK;
        }
        // Alternating 2 and 1 averages 1.5 per tick, which is half of the full-rate 3.
        return (tick & 1) == 0 ? 2 : 1;
    }

    /** Debris smoke: {@link #DEBRIS_SMOKE_PER_TICK} puff, 0 beyond the trail radius. */
    public static int debrisSmoke(double distanceSq) {
        return distanceSq > TRAIL_DISTANCE * TRAIL_DISTANCE ? 0 : DEBRIS_SMOKE_PER_TICK;
    }

    /** Impact ember cluster: reduced to {@link #IMPACT_DUST} when soft. */
    public static int impactEmbers(boolean soft) {
        // A soft impact halves the cluster to 12 instead of 24.
        return soft ? IMPACT_DUST : IMPACT_EMBERS;
    }

    /** The impact flash only shows when the switch is on and the impact isn't soft. */
    public static boolean impactFlash(boolean soft, boolean flashSwitchOn) {
        return !soft && flashSwitchOn;
    }

    /** Beacon ring due on this tick (first at {@link #BEACON_RING_DELAY}, then every {@link #BEACON_RING_TICKS}). */
    public static boolean beaconRingDue(int ticksSinceLanded) {
        // With delay 8 and period 20, rings fire on ticks 8, 28, 48 and so on. The >= check keeps
        // ticks 0 to 7, and negative values, false.
        return ticksSinceLanded >= BEACON_RING_DELAY && (ticksSinceLanded - BEACON_RING_DELAY) % BEACON_RING_TICKS == 0;
    }

    /** Reward spark gate: only while open, every {@link #SPARK_TICKS} ticks. */
    public static boolean sparkDue(boolean open, int tickCount) {
        // Fires on tick counts 0, 10, 20 and so on. When open is false the result is always false.
        return open && tickCount % SPARK_TICKS == 0;
    }

    /** Pod particles only within {@link #POD_PARTICLE_DISTANCE} (squared check). */
    public static boolean podInRange(double distanceSq) {
        // The check is inclusive: a distanceSq up to 48 * 48 = 2304 counts as in range.
        return distanceSq <= POD_PARTICLE_DISTANCE * POD_PARTICLE_DISTANCE;
    }
}
