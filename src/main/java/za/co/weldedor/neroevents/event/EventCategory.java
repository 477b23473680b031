/*
 * Fixes the event categories, each tied to a default severity, and resolves text from config or
 * data to a constant through byName. isCombat groups the fighting categories, including WAR even
 * though its default severity differs.
 */
package za.co.weldedor.neroevents.event;

import java.util.Locale;
import java.util.Optional;

/** The event category set, each with its default severity. */
public enum EventCategory {
    REWARD(Severity.REWARD), HAZARD(Severity.HAZARD), COMBAT(Severity.COMBAT),
    RAID(Severity.COMBAT), INVASION(Severity.COMBAT), BOSS(Severity.COMBAT),
    ECONOMY(Severity.INFO), WAR(Severity.WAR);

    private final Severity defaultSeverity;

    EventCategory(Severity defaultSeverity) {
        this.defaultSeverity = defaultSeverity;
    }

    public Severity defaultSeverity() {
        return this.defaultSeverity;
    }

    public String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /** Combat-class categories. */
    public boolean isCombat() {
        // REWARD, HAZARD and ECONOMY are the only categories for which this is false.
        return this == COMBAT || this == RAID || this == INVASION || this == BOSS || this == WAR;
    }

    public static Optional<EventCategory> byName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        for (EventCategory c : values()) {
            // The input is trimmed and lowercased before comparison, so " Boss " matches BOSS; a
            // null name returned empty above.
            if (c.serializedName().equals(name.trim().toLowerCase(Locale.ROOT))) {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }
}
