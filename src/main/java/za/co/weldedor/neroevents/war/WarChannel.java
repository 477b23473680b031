package za.co.weldedor.neroevents.war;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;

/**
 * Fires the {@code war_resolved} channel through the core
 * {@link ThresholdEvents} bus under the {@code "neroevents"} admin id.
 */
public final class WarChannel {

    /** Channel id of the resolved-war crossing. */
    public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("neroevents", "war_resolved");

    private static final Consumer<ThresholdEvents.ThresholdCrossing> CORE = c -> ThresholdEvents.fire("neroevents", c);
    /**
     * volatile so a recorder swapped in by useForTests is seen by the thread that fires; the
     * default routes to the core bus.
     */
    private static volatile Consumer<ThresholdEvents.ThresholdCrossing> sink = CORE;

    private WarChannel() {}

    /**
     * Fires {@code war_resolved} for the given faction. A negative score is
     * clamped to 0; a failure to fire is only logged at debug level.
     */
    public static void resolved(Identifier faction, long score, boolean victor) {
        // A null faction fires nothing, because the crossing key is built from faction.toString().
        if (faction == null) return;
        try {
            sink.accept(new ThresholdEvents.ThresholdCrossing(
                    CHANNEL, faction.toString(), Math.max(0L, score), 1L, victor));
        } catch (RuntimeException | LinkageError t) {
            NeroEventsCommon.LOGGER.debug(
                    "[NeroEvents] war_resolved could not be fired ({}).", t.getClass().getName());
        }
    }

    /** Tests only - route firings to a recorder instead of the core bus. */
    static void useForTests(Consumer<ThresholdEvents.ThresholdCrossing> recorder) {
        // Passing null restores the core bus.
        sink = recorder == null ? CORE : recorder;
    }
}
