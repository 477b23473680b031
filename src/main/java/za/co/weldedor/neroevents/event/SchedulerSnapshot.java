package za.co.weldedor.neroevents.event;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * The facts the scheduler decides from, captured at one moment.
 */
public record SchedulerSnapshot(
        long now,
        int online,
        PopulationBand band,
        boolean calmWindow,
        ConsentMode effectiveConsent,
        boolean dedicated,
        boolean singlePlayer,
        boolean firstEventHold,
        Map<Identifier, Integer> onlinePerDimension,
        List<Identifier> loadedDimensions,
        Map<Identifier, Long> dayTimePerDimension,
        Map<Identifier, Integer> gateHolders,
        Map<Identifier, Set<Identifier>> dimensionTags,
        Set<String> loadedMods,
        Map<EventCategory, Integer> activeByCategory,
        Map<Identifier, Integer> activeBossPerDimension,
        int activeTotal,
        long lastFiredAt,
        Map<Identifier, Long> cooldownUntil,
        Map<Identifier, Integer> reweights,
        long remainingDailyBudget
) {
    /**
     * The head count to estimate with: for an open band, the online count but
     * at least the band's minimum; for a bounded band, its ceiling.
     */
    public int expectedParticipants() {
        // A negative maxOnline marks an open band. An open band with minimum 3 and 1 online gives
        // 3; a bounded band with ceiling 10 and 4 online gives 10.
        if (band.maxOnline() < 0) return Math.max(online, band.minOnline());
        return band.maxOnline();
    }

    public int activeIn(EventCategory category) {
        // A category with no entry counts as zero active.
        return activeByCategory.getOrDefault(category, 0);
    }
}
