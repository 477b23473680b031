package za.co.weldedor.neroevents.economy;

import net.minecraft.network.chat.Component;

/**
 * What one server-economy hand-off came back with: a status and a translation key,
 * {@code economy_result.neroevents.*} for NeroEvents' own states (no economy present) and
 * {@code economy_result.neroeconomy.*} for NeroEconomy's wording.
 */
public record EconomyOutcome(Status status, String translationKey) {
    /** How the hand-off came back. */
    public enum Status {
        /** The hand-off carried the debit/credit; the caller may proceed. */
        APPLIED,
        /** The hand-off was refused or its arguments were invalid; nothing moved. */
        REFUSED,
        /** No economy present. */
        ABSENT
    }

    /** NeroEvents' own absent-economy key. */
    public static final String ABSENT_KEY = "economy_result.neroevents.absent";

    /** NeroEconomy's invalid-input key. */
    public static final String INVALID_KEY = "economy_result.neroeconomy.invalid";

    /**
     * Shared instances for the fixed outcomes. As records, outcomes compare by status and key, not
     * by identity.
     */
    private static final EconomyOutcome ABSENT =
            new EconomyOutcome(Status.ABSENT, ABSENT_KEY);
    private static final EconomyOutcome INVALID =
            new EconomyOutcome(Status.REFUSED, INVALID_KEY);

    /** Whether the hand-off carried. */
    public boolean ok() {
        // Both REFUSED and ABSENT are not ok; use absent() to tell a missing economy from a
        // refusal.
        return status == Status.APPLIED;
    }

    /** Whether the economy was absent. */
    public boolean absent() {
        return status == Status.ABSENT;
    }

    /** The translatable component for a chat message. */
    public Component message() {
        return Component.translatable(translationKey);
    }

    /** The shared absent-economy outcome. */
    static EconomyOutcome absentOutcome() {
        return ABSENT;
    }

    /** The invalid-input outcome for arguments rejected before any backend is reached. */
    static EconomyOutcome invalid() {
        return INVALID;
    }

    /** The economy carried the hand-off, surfacing its own message under {@code tKey}. */
    static EconomyOutcome applied(String tKey) {
        // applied and refused carry the economy's own key, so the chat text follows the economy's
        // wording.
        return new EconomyOutcome(Status.APPLIED, tKey);
    }

    /** The economy refused, surfacing its own message under {@code tKey}. */
    static EconomyOutcome refused(String tKey) {
        return new EconomyOutcome(Status.REFUSED, tKey);
    }
}
