package za.co.weldedor.neroevents.war;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.payload.PendingCredits;

/**
 * The pure war-rules core: objective capture, contest, decay, hold scoring and
 * the capture split. It holds nothing about the server or world.
 *
 * <p>Only faction sides count at an objective; {@link WarSides.Side#NEUTRAL}
 * players are ignored. One side present captures (or holds), both sides present
 * contest the point, and no side present decays the capture meter.
 *
 * <p>Threading: NOT thread-safe.
 */
public final class WarScoring {

    /** Ticks per pass. */
    public static final int PASS_TICKS = 20;

    /** Capture-meter ticks an unoccupied objective loses per pass. */
    public static final int DECAY_PER_PASS = 10;

    /** Objective rules. */
    public record Rules(int captureTicks, int capturePoints, int holdPointsPer100Ticks, int winScore) {}

    /** One capture point's mutable state. */
    public static final class Objective {
        final int index;
        final BlockPos pos;
        @Nullable WarSides.Side owner;
        /** Capture meter for whoever is currently filling it. */
        int progress;
        @Nullable WarSides.Side progressSide;
        /** Both sides were present on the last pass. */
        boolean contested;
        /** Game tick of the last capture (-1 = never). */
        long lastCaptureAt = -1L;

        /**
         * The position is stored immutable, so a caller's mutable position cannot move the
         * objective afterwards.
         */
        public Objective(int index, BlockPos pos) {
            this.index = index;
            this.pos = pos.immutable();
        }

        public int index() { return index; }
        public BlockPos pos() { return pos; }
        @Nullable public WarSides.Side owner() { return owner; }
        public int progress() { return progress; }
        @Nullable public WarSides.Side progressSide() { return progressSide; }
        public boolean contested() { return contested; }
        public long lastCaptureAt() { return lastCaptureAt; }

        /** Restore-only seeding of the saved state; a NEUTRAL owner means unowned. */
        void restore(@Nullable WarSides.Side owner, int progress, long lastCaptureAt) {
            // NEUTRAL is stored as null, so the owner == side checks in pass never match a NEUTRAL
            // owner.
            this.owner = owner == WarSides.Side.NEUTRAL ? null : owner;
            this.progress = Math.max(0, progress);
            this.lastCaptureAt = lastCaptureAt;
        }
    }

    private final Rules rules;
    private final List<Objective> objectives;
    private int scoreA;
    private int scoreB;
    /** Sub-point hold accumulators in hundredths of a point. */
    private int holdHundredthsA;
    private int holdHundredthsB;

    public WarScoring(Rules rules, List<Objective> objectives) {
        this.rules = rules;
        // The list is copied, so later adds or removes by the caller do not change the objectives.
        // The Objective instances themselves are shared.
        this.objectives = new ArrayList<>(objectives);
    }

    public Rules rules() { return rules; }
    public List<Objective> objectives() { return objectives; }
    public int score(WarSides.Side side) {
        return side == WarSides.Side.A ? scoreA : side == WarSides.Side.B ? scoreB : 0;
    }

    /** The hold accumulator as progress (0.00..0.99) toward the side's next whole point. */
    public double holdFraction(WarSides.Side side) {
        int h = side == WarSides.Side.A ? holdHundredthsA
                : side == WarSides.Side.B ? holdHundredthsB : 0;
        // For example, 37 stored hundredths reads as 0.37.
        return h / 100.0;
    }

    /** Restore-only score seeding; hold fractions are stored as hundredths. */
    void restoreScores(int a, int b, double holdA, double holdB) {
        this.scoreA = Math.max(0, a);
        this.scoreB = Math.max(0, b);
        this.holdHundredthsA = clampHundredths(holdA);
        this.holdHundredthsB = clampHundredths(holdB);
    }

    /** A 0.0..0.99 fraction to its stored hundredths (0..99). */
    private static int clampHundredths(double fraction) {
        // The negated test also maps NaN and negatives to 0.
        if (!(fraction > 0.0)) return 0;
        // The cap at 99 matters for rounding. 0.996 rounds to 100, so without it a restored
        // fraction would equal a whole point that was never folded in.
        return (int) Math.min(99, Math.round(fraction * 100.0));
    }

    /**
     * Runs one pass.
     *
     * @param presence     per-objective players present
     * @param sides        the war's side assignment
     * @param membership   faction membership lookup
     * @param pending      receives each capturer's share of a capture
     * @param now          current game tick, stamped onto captured objectives
     * @return captures that completed this pass
     */
    public List<Capture> pass(List<? extends Collection<UUID>> presence,
                              WarSides sides,
                              Function<UUID, Set<Identifier>> membership,
                              PendingCredits pending,
                              long now) {
        List<Capture> captures = new ArrayList<>();
        for (int i = 0; i < objectives.size(); i++) {
            Objective o = objectives.get(i);
            // A short presence list or a null entry counts as nobody present, so that objective
            // decays.
            Collection<UUID> here = i < presence.size() && presence.get(i) != null ? presence.get(i) : List.of();
            List<UUID> onA = new ArrayList<>();
            List<UUID> onB = new ArrayList<>();
            for (UUID player : here) {
                // The first sighting at any objective freezes the player's side for the whole war.
                WarSides.Side s = sides.sideOf(player, membership);
                if (s == WarSides.Side.A) onA.add(player);
                else if (s == WarSides.Side.B) onB.add(player);
                // NEUTRAL players do not count
            }
            boolean a = !onA.isEmpty();
            boolean b = !onB.isEmpty();
            if (a && b) {
                // contested: nothing moves
                o.contested = true;
                continue;
            }
            o.contested = false;
            if (!a && !b) {
                // nobody from either side present: the capture meter decays
                o.progress = Math.max(0, o.progress - DECAY_PER_PASS);
                if (o.progress == 0) o.progressSide = null;
                continue;
            }
            WarSides.Side s = a ? WarSides.Side.A : WarSides.Side.B;
            List<UUID> present = a ? onA : onB;
            // An owner holding its own point earns only hold points and leaves the meter alone.
            if (o.owner == s) {
                hold(s);
                continue;
            }
            // The meter restarts from zero if the other side last filled it, then gains 20 per
            // pass. With captureTicks 100, a capture completes on the fifth uncontested pass.
            if (o.progressSide != null && o.progressSide != s) o.progress = 0;
            o.progress += PASS_TICKS;
            o.progressSide = s;
            if (o.progress >= rules.captureTicks()) {
                o.owner = s;
                o.progress = 0;
                o.progressSide = null;
                o.lastCaptureAt = now;
                add(s, rules.capturePoints());
                // each capturer present at completion is credited an equal share
                double share = 1.0 / present.size();
                for (UUID player : present) pending.objective(player, share);
                captures.add(new Capture(o.index, s, List.copyOf(present)));
            }
        }
        return captures;
    }

    private void hold(WarSides.Side side) {
        // hundredths of a point gained per pass, folded into whole points
        int perPass = rules.holdPointsPer100Ticks() * PASS_TICKS;
        if (side == WarSides.Side.A) {
            holdHundredthsA += perPass;
            // Whole points move to the score and the remainder stays below 100.
            add(WarSides.Side.A, holdHundredthsA / 100);
            holdHundredthsA %= 100;
        } else {
            holdHundredthsB += perPass;
            add(WarSides.Side.B, holdHundredthsB / 100);
            holdHundredthsB %= 100;
        }
    }

    private void add(WarSides.Side side, int points) {
        // Zero or negative amounts are ignored, so scores never decrease here.
        if (points <= 0) return;
        // The sum is computed in long and saturates at Integer.MAX_VALUE instead of wrapping
        // negative.
        if (side == WarSides.Side.A) scoreA = (int) Math.min((long) Integer.MAX_VALUE, (long) scoreA + points);
        else if (side == WarSides.Side.B) scoreB = (int) Math.min((long) Integer.MAX_VALUE, (long) scoreB + points);
    }

    /** True when the leading side has reached the win target (0 disables the rule). */
    public boolean winReached() {
        // A winScore of 0 or below never ends the war by score.
        return rules.winScore() > 0 && Math.max(scoreA, scoreB) >= rules.winScore();
    }

    /** The current leader, or empty on a tie. */
    public Optional<WarSides.Side> victor() {
        if (scoreA == scoreB) return Optional.empty();
        return Optional.of(scoreA > scoreB ? WarSides.Side.A : WarSides.Side.B);
    }

    /** Objectives the leader currently owns (0 on a tie). */
    public int ownedByLeader() {
        Optional<WarSides.Side> leader = victor();
        if (leader.isEmpty()) return 0;
        int owned = 0;
        for (Objective o : objectives) if (o.owner == leader.get()) owned++;
        return owned;
    }

    /** Participants whose frozen side is the victor; empty for a NEUTRAL victor. */
    public static List<UUID> victors(Collection<UUID> participants, WarSides sides, WarSides.Side victor) {
        List<UUID> out = new ArrayList<>();
        if (victor == WarSides.Side.NEUTRAL) return out;
        for (UUID player : participants) {
            // A participant who was never classified counts as NEUTRAL and so is never a victor.
            if (sides.frozenSide(player).orElse(WarSides.Side.NEUTRAL) == victor) out.add(player);
        }
        return out;
    }

    /**
     * The per-participant reputation lines, by frozen side: the victor's side
     * gains, the other side loses, each capped. Neutral participants get none.
     */
    public static List<ReputationLine> reputationLines(Collection<UUID> participants, WarSides sides,
                                                       WarSides.Side victor, int reputationWin,
                                                       int reputationLoss, int cap) {
        List<ReputationLine> out = new ArrayList<>();
        if (victor == WarSides.Side.NEUTRAL) return out;
        // A negative cap becomes 0, which zeroes both amounts, so no lines are produced.
        int ceiling = Math.max(0, cap);
        // For example, reputationWin 50 with cap 30 gives 30.
        int win = Math.min(Math.max(0, reputationWin), ceiling);
        int loss = Math.min(Math.max(0, reputationLoss), ceiling);
        for (UUID player : participants) {
            WarSides.Side s = sides.frozenSide(player).orElse(WarSides.Side.NEUTRAL);
            if (s == WarSides.Side.NEUTRAL) continue;
            Identifier faction = sides.faction(s).orElse(null);
            if (faction == null) continue;
            // Losses are applied as negative deltas.
            int delta = s == victor ? win : -loss;
            // Zero deltas are left out of the list.
            if (delta != 0) out.add(new ReputationLine(player, faction, delta));
        }
        return out;
    }

    /** One participant's reputation settlement line. */
    public record ReputationLine(UUID player, Identifier faction, int delta) {}

    /** One completed capture. */
    public record Capture(int index, WarSides.Side side, List<UUID> capturers) {}
}
