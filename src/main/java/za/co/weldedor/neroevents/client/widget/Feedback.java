package za.co.weldedor.neroevents.client.widget;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * One-shot feedback for the footer band, set after an action. The kind tells the footer
 * how to show it.
 */
public record Feedback(Kind kind, Component text) {

    public enum Kind { OK, DENY, HINT }

    /**
     * Both fields are required. A Feedback's text is never null, so the footer can show and
     * explain it without checks.
     */
    public Feedback {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(text, "text");
    }

    public static Feedback ok(Component text) {
        return new Feedback(Kind.OK, text);
    }

    public static Feedback deny(Component text) {
        return new Feedback(Kind.DENY, text);
    }

    public static Feedback hint(Component text) {
        return new Feedback(Kind.HINT, text);
    }
}
