package za.co.weldedor.neroevents.console;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.ConsentMode;
import za.co.weldedor.neroevents.event.EventPhase;

public final class ConsoleIntents {

    public static final int MIN_INTERVAL_TICKS = 10;

    private ConsoleIntents() {
    }

    /**
     * Each constant's wire code is its ordinal plus one. Reordering or inserting constants changes
     * every later code, so both sides must share this exact order.
     */
    public enum Deny {
        VOTE_CLOSED("console.neroevents.deny.vote_closed"),
        ONLINE_ONLY("console.neroevents.deny.online_only"),
        VOTING_OFF("console.neroevents.deny.voting_off"),
        ALREADY_CLAIMED("console.neroevents.deny.already_claimed"),
        NOTHING_TO_CLAIM("console.neroevents.deny.nothing_to_claim"),
        MAKE_ROOM("console.neroevents.deny.make_room"),
        CANCELLED_BY_ADMIN("console.neroevents.deny.cancelled"),
        NEEDS_OPERATOR("console.neroevents.deny.needs_op"),
        EVENT_OVER("console.neroevents.deny.event_over"),
        TOO_FAST("console.neroevents.deny.too_fast"),
        NOT_AT_CONSOLE("console.neroevents.deny.not_at_console");

        private final String key;

        Deny(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * Code 0 is never produced. For example, VOTE_CLOSED is 1 and NOT_AT_CONSOLE is 11.
         */
        public byte wire() {
            return (byte) (ordinal() + 1);
        }

        /**
         * Returns null for 0, for negative bytes and for any code past the last constant.
         */
        public static @Nullable Deny fromWire(byte wire) {
            int i = wire - 1;
            return i >= 0 && i < values().length ? values()[i] : null;
        }
    }

    /**
     * Unlike Deny, these wire codes start at 0 (EXPORT is 0, OPT_IN is 2), so reordering changes
     * the meaning of bytes already in use.
     */
    public enum PrivacyAction {
        EXPORT,
        OPT_OUT,
        OPT_IN;

        public static Optional<PrivacyAction> fromWire(byte wire) {
            // Out-of-range bytes, including negatives, give empty rather than throwing.
            return wire >= 0 && wire < values().length ? Optional.of(values()[wire]) : Optional.empty();
        }

        public byte wire() {
            return (byte) ordinal();
        }
    }

    /**
     * Gates a vote intent. A missing or cancelled event is checked first, then whether voting
     * is enabled at all, then whether the event is in its voting phase with the tally open.
     *
     * <p>A <em>cancelled</em> event is reported as {@code CANCELLED_BY_ADMIN}, distinct from one
     * whose voting has simply closed.
     */
    public static Optional<Deny> checkVote(
            boolean found, @Nullable EventPhase phase, boolean tallyOpen, boolean cancelled, ConsentMode consent) {
        if (!found) {
            return Optional.of(cancelled ? Deny.CANCELLED_BY_ADMIN : Deny.VOTE_CLOSED);
        }
        // The cancelled phase is checked before consent, so a cancelled event reports
        // CANCELLED_BY_ADMIN even when voting is switched off.
        if (phase == EventPhase.CANCELLED) {
            return Optional.of(Deny.CANCELLED_BY_ADMIN);
        }
        if (consent != ConsentMode.VOTE) {
            return Optional.of(Deny.VOTING_OFF);
        }
        // Voting needs both the VOTING phase and an open tally. A null phase also ends here as
        // VOTE_CLOSED.
        return phase == EventPhase.VOTING && tallyOpen ? Optional.empty() : Optional.of(Deny.VOTE_CLOSED);
    }

    /** Gates a claim. Waiting stacks without room in the inventory are refused, unless XP is also waiting. */
    public static Optional<Deny> checkClaim(int waitingStacks, long waitingXp, boolean hasRoom, boolean claimedHere) {
        // Zero and negative counts both mean nothing is waiting.
        if (waitingStacks <= 0 && waitingXp <= 0) {
            return Optional.of(claimedHere ? Deny.ALREADY_CLAIMED : Deny.NOTHING_TO_CLAIM);
        }
        // Room is only required when stacks are the whole claim. If any XP is waiting, the claim
        // passes even with a full inventory.
        if (waitingStacks > 0 && !hasRoom && waitingXp <= 0) {
            return Optional.of(Deny.MAKE_ROOM);
        }
        return Optional.empty();
    }

    public static Optional<Deny> checkOperator(boolean operator) {
        return operator ? Optional.empty() : Optional.of(Deny.NEEDS_OPERATOR);
    }

    /** Minimum spacing between accepted intents. */
    public static boolean allowed(long last, long now) {
        // Long.MIN_VALUE means "never". It is tested first because now - Long.MIN_VALUE would
        // overflow. A clock that moved backwards (now < last) is allowed rather than blocking.
        // Example: last 100 refuses now 109 and allows now 110.
        return last == Long.MIN_VALUE || now < last || now - last >= MIN_INTERVAL_TICKS;
    }

    /** Allows one request and one denial per {@link #MIN_INTERVAL_TICKS}. */
    public static final class RateLimit {
        private long lastRequestAt = Long.MIN_VALUE;
        private long lastDeniedAt = Long.MIN_VALUE;

        public boolean tryRequest(long gameTime) {
            if (!allowed(lastRequestAt, gameTime)) {
                return false;
            }
            lastRequestAt = gameTime;
            return true;
        }

        public boolean tryDeny(long gameTime) {
            if (!allowed(lastDeniedAt, gameTime)) {
                return false;
            }
            lastDeniedAt = gameTime;
            return true;
        }
    }
}
