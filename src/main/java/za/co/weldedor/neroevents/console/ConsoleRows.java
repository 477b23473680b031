package za.co.weldedor.neroevents.console;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.EventCategory;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.event.Severity;

/**
 * Pure, side-effect-free shaping of event state into Console wire rows and HUD
 * entries. Raid/invasion targets never have their location revealed.
 */
public final class ConsoleRows {

    /**
     * Ticks a resolved event lingers as a read-only "done" row before it drops
     * off.
     */
    public static final int BANNER_TICKS = 100;

    /**
     * Urgency ordering for the Console's row list: ACTIVE rows above upcoming
     * rows, then higher severity first, then the one ending soonest first.
     */
    public static final Comparator<EventView> URGENCY = Comparator
            .<EventView>comparingInt(v -> v.phase() == EventPhase.ACTIVE ? 0 : 1)
            .thenComparingInt(v -> -rank(severityFor(v.severity(), v.phase())))
            .thenComparingLong(ConsoleRows::ticksLeft);

    private ConsoleRows() {
    }

    /**
     * Deterministic 32-bit row key for an event instance, mixed from both halves
     * of its UUID.
     */
    public static int keyOf(UUID id) {
        long hi = id.getMostSignificantBits();
        long lo = id.getLeastSignificantBits();
        // Multiplying by an odd constant and rotating the low half lets every bit of both UUID
        // halves affect the result. Only the UUID and fixed constants are used, so a given
        // instance maps to the same key on every call and every run.
        long mixed = hi * 0x9E3779B97F4A7C15L ^ Long.rotateLeft(lo, 31) ^ 0x5DEECE66DL;
        // Folding the high 32 bits into the low 32 keeps both halves in the key. 128 bits shrink
        // to 32, so distinct instances can share a key.
        return (int) (mixed ^ (mixed >>> 32));
    }

    /**
     * The severity the Console shows for a row: the event's defined tier, except
     * a {@link Severity#REWARD REWARD} that is still upcoming reads as
     * {@link Severity#INFO INFO}. A missing severity falls back to {@code INFO}.
     */
    public static Severity severityFor(@Nullable Severity defined, @Nullable EventPhase phase) {
        if (defined == null) {
            return Severity.INFO;
        }
        // A null phase keeps the defined severity, even for REWARD.
        return (defined == Severity.REWARD && phase != null && phase.upcoming())
                ? Severity.INFO
                : defined;
    }

    /**
     * Severity rank: INFO 1 < REWARD 2 < HAZARD 3 < COMBAT/WAR 4. A missing
     * severity ranks lowest (0).
     */
    public static int rank(@Nullable Severity severity) {
        if (severity == null) {
            return 0;
        }
        return switch (severity) {
            case INFO -> 1;
            case REWARD -> 2;
            case HAZARD -> 3;
            case COMBAT, WAR -> 4;
        };
    }

    /** Whether an event category is a targeting event (coordinates never revealed). */
    public static boolean isTargetCategory(EventCategory category) {
        return category == EventCategory.RAID || category == EventCategory.INVASION;
    }

    /**
     * Whether a view's public anchor may be revealed: the location must be public,
     * an anchor must exist, and the category must not be a targeting category.
     */
    public static boolean locationAllowed(EventView view) {
        return view.locationPublic() && view.publicAnchor() != null && !isTargetCategory(view.category());
    }

    /**
     * Ticks until a view acts again. An active event counts down to its
     * {@code endsAt}; an upcoming one counts down to its {@code startsAt}.
     * Clamped at zero so no negative countdown is shown.
     */
    public static long ticksLeft(EventView view) {
        // The view's phase must be non-null here. URGENCY also calls this, so a null phase fails
        // while sorting as well.
        long target = view.phase().upcoming() ? view.startsAt() : view.endsAt();
        // Overdue targets show 0: startsAt 500 with now 620 gives 0, not -120.
        return Math.max(0L, target - view.now());
    }

    /** Lang key for an event type's intended outcome. */
    public static String todoKey(Identifier type) {
        return type == null ? "" : "event." + type.getNamespace() + "." + type.getPath() + ".todo";
    }

    /** Lang key for a definition's short copy, or {@code ""} when there is no definition. */
    public static String definitionTodoKey(@Nullable Identifier definition) {
        return definition == null
                ? ""
                : "event." + definition.getNamespace() + "."
                        + definition.getPath().replace('/', '.') + ".todo";
    }

    /**
     * Effective vote quorum shown on a voting row: the larger of the absolute
     * minimum and the configured fraction of the current online count.
     */
    public static int quorum(int quorumPlayers, double quorumFraction, int online) {
        // Negative online counts are treated as 0. With a minimum of 3 and a fraction of 0.25, 10
        // online gives max(3, ceil(2.5)) = 3, and 20 online gives 5.
        return Math.max(quorumPlayers, (int) Math.ceil(quorumFraction * Math.max(0, online)));
    }

    /**
     * Horizontal distance-squared test of {@code player} against a radius around
     * {@code anchor}. {@code false} for a missing anchor, a missing player
     * position, or a non-positive radius.
     */
    public static boolean withinBounds(@Nullable BlockPos anchor, @Nullable BlockPos player, int radius) {
        if (anchor == null || player == null || radius <= 0) {
            return false;
        }
        // The subtraction and squares use long because int squares overflow. A dx of 50,000
        // already squares past Integer.MAX_VALUE.
        long dx = (long) anchor.getX() - player.getX();
        long dz = (long) anchor.getZ() - player.getZ();
        // The boundary is inclusive: dx 3 and dz 4 with radius 5 gives 25 <= 25, which counts as
        // within.
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    private static int clampInt(long v) {
        // Values are limited to 0..Integer.MAX_VALUE, so negative ages read as 0 and huge ones
        // saturate.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, v));
    }

    /** Shapes one active-Console row; {@code voteBlock} maps to its denial wire value (0 = none). */
    public static ConsolePayloads.EventRow row(
            EventView view,
            int needed,
            byte myVote,
            Optional<ConsoleIntents.Deny> voteBlock) {
        boolean located = locationAllowed(view);
        // Hidden locations send BlockPos.ZERO rather than the real anchor, so raid and invasion
        // targets never reach the client.
        BlockPos anchor = located ? view.publicAnchor() : BlockPos.ZERO;
        // Severity and phase travel as enum ordinals, so reordering Severity or EventPhase changes
        // the wire values. Argument order must match the EventRow constructor.
        return new ConsolePayloads.EventRow(
                keyOf(view.instanceId()),
                (byte) severityFor(view.severity(), view.phase()).ordinal(),
                safe(view.titleKey()),
                safe(definitionTodoKey(view.definitionId())),
                safe(todoKey(view.type())),
                safe(view.whatToDoKey()),
                view.dimension(),
                (byte) view.phase().ordinal(),
                clampInt(ticksLeft(view)),
                view.participantCount(),
                located,
                anchor == null ? BlockPos.ZERO : anchor.immutable(),
                view.votingOpen(),
                view.yes(),
                view.no(),
                needed,
                myVote,
                voteBlock.map(ConsoleIntents.Deny::wire).orElseGet(() -> (byte) 0));
    }

    /**
     * Shapes one HUD entry. A marker is only set for an ACTIVE event whose
     * location may be revealed, that has an anchor in the player's dimension, and
     * whose anchor is within {@code boundsRadius} of {@code playerPos}.
     */
    public static ConsolePayloads.HudEntry hud(
            EventView view,
            long phaseAge,
            int remaining,
            String objective,
            @Nullable BlockPos playerPos,
            @Nullable Identifier playerDimension,
            int boundsRadius) {
        BlockPos anchor = view.publicAnchor();
        // A null playerDimension never equals the view's dimension, so no marker is set when the
        // player's dimension is unknown.
        boolean marker = view.phase() == EventPhase.ACTIVE
                && locationAllowed(view)
                && anchor != null
                && view.dimension().equals(playerDimension)
                && withinBounds(anchor, playerPos, boundsRadius);
        return new ConsolePayloads.HudEntry(
                keyOf(view.instanceId()),
                (byte) severityFor(view.severity(), view.phase()).ordinal(),
                safe(view.titleKey()),
                safe(definitionTodoKey(view.definitionId())),
                safe(todoKey(view.type())),
                view.dimension(),
                (byte) view.phase().ordinal(),
                clampInt(ticksLeft(view)),
                clampInt(phaseAge),
                view.votingOpen(),
                view.yes(),
                view.no(),
                Math.max(0, view.progressDone()),
                Math.max(0, view.progressTotal()),
                remaining,
                objective == null ? "" : truncate(objective),
                marker,
                marker ? anchor.immutable() : BlockPos.ZERO);
    }

    /** Whether a row in {@code phase} belongs on the active Console. */
    public static boolean shown(EventPhase phase) {
        return phase == EventPhase.ANNOUNCED || phase == EventPhase.VOTING || phase == EventPhase.ACTIVE;
    }

    private static String safe(String key) {
        return key == null ? "" : truncate(key);
    }

    private static String truncate(String text) {
        // The cap counts UTF-16 chars, not code points.
        return text.length() <= ConsolePayloads.MAX_STRING ? text : text.substring(0, ConsolePayloads.MAX_STRING);
    }
}
