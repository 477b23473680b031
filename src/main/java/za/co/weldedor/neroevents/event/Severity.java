package za.co.weldedor.neroevents.event;

import java.util.Locale;
import java.util.Optional;

/**
 * An event's urgency tier. It drives colours, glyphs, sound cues, console sorting and the
 * console block's glow. The order is part of the wire format: ordinals travel in console rows.
 */
public enum Severity {
    INFO, REWARD, HAZARD, COMBAT, WAR;

    /**
     * The definition-file spelling. A null name gives empty; the input is trimmed and
     * lowercased, so " Hazard " matches HAZARD.
     */
    public static Optional<Severity> byName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        for (Severity s : values()) {
            if (s.name().toLowerCase(Locale.ROOT).equals(wanted)) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }
}
