package za.co.weldedor.neroevents.event;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The lifecycle of one event instance.
 *
 * <pre>
 * SCHEDULED → ANNOUNCED → VOTING → ACTIVE → RESOLVING → REWARDED → CLEANUP → DONE
 * </pre>
 *
 * <p>{@code ANNOUNCED} may skip {@code VOTING}, and {@code RESOLVING} may skip {@code REWARDED}.
 * {@code SKIPPED} is reachable from the upcoming phases, {@code CANCELLED} from the upcoming phases
 * and {@code ACTIVE}. {@code DONE}, {@code SKIPPED} and {@code CANCELLED} are terminal.
 */
public enum EventPhase {
    SCHEDULED,
    ANNOUNCED,
    VOTING,
    ACTIVE,
    RESOLVING,
    REWARDED,
    CLEANUP,
    DONE,
    SKIPPED,
    CANCELLED;

    /** Whether this phase is terminal. */
    public boolean terminal() {
        return this == DONE || this == SKIPPED || this == CANCELLED;
    }

    /** Whether this phase is not terminal. */
    public boolean live() {
        return !terminal();
    }

    /** The phases before {@code ACTIVE}. */
    public boolean upcoming() {
        return this == SCHEDULED || this == ANNOUNCED || this == VOTING;
    }

    // --- the forward-only transition table ---------------------------------------------------

    private static final Map<EventPhase, Set<EventPhase>> LEGAL =
        new EnumMap<>(EventPhase.class);

    static {
        // Every phase has an entry, including empty sets for terminal phases, so the lookup in
        // canTransition never yields null for a non-null phase.
        LEGAL.put(SCHEDULED, EnumSet.of(ANNOUNCED, SKIPPED, CANCELLED));
        LEGAL.put(ANNOUNCED, EnumSet.of(VOTING, ACTIVE, SKIPPED, CANCELLED));
        LEGAL.put(VOTING, EnumSet.of(ACTIVE, SKIPPED, CANCELLED));
        LEGAL.put(ACTIVE, EnumSet.of(RESOLVING, CANCELLED));
        // After ACTIVE there is no way to cancel; RESOLVING may go straight to CLEANUP without
        // rewarding.
        LEGAL.put(RESOLVING, EnumSet.of(REWARDED, CLEANUP));
        LEGAL.put(REWARDED, EnumSet.of(CLEANUP));
        LEGAL.put(CLEANUP, EnumSet.of(DONE));
        LEGAL.put(DONE, EnumSet.noneOf(EventPhase.class));
        LEGAL.put(SKIPPED, EnumSet.noneOf(EventPhase.class));
        LEGAL.put(CANCELLED, EnumSet.noneOf(EventPhase.class));
    }

    /**
     * The single source of legal movement. {@code from == to} is always illegal.
     */
    public static boolean canTransition(EventPhase from, EventPhase to) {
        // No set contains its own key, so from == to is always false. A null from throws
        // NullPointerException.
        return LEGAL.get(from).contains(to);
    }
}
