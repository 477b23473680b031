/*
 * Records one problem in an event definition: its id, the offending key, a message, and whether
 * the problem was dropped or ignored. describe renders it as "[DROPPED]" or "[IGNORED]" followed
 * by the id, the key, a dash and the message.
 */
package za.co.weldedor.neroevents.event;

import net.minecraft.resources.Identifier;

public record ValidationIssue(Identifier id, String key, String message, boolean dropped) {
    public static ValidationIssue dropped(Identifier id, String key, String message) {
        return new ValidationIssue(id, key, message, true);
    }

    public static ValidationIssue ignored(Identifier id, String key, String message) {
        return new ValidationIssue(id, key, message, false);
    }

    public String describe() {
        return "[" + (dropped ? "DROPPED" : "IGNORED") + "] " + id + " " + key + " - " + message;
    }
}
