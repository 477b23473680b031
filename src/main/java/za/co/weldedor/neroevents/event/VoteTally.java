package za.co.weldedor.neroevents.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Who voted what, and whether that was enough.
 */
public class VoteTally {
    public enum CastResult {
        /** A first vote from this voter. */
        RECORDED,
        /** The voter had already voted; the new answer replaces the old one. */
        CHANGED,
        /** Voting is not open. */
        CLOSED
    }

    public enum Decision {
        PASSED,
        FAILED_QUORUM,
        FAILED_MAJORITY
    }

    private final Map<UUID, Boolean> votes = new HashMap<>();
    private boolean open;

    /** Opens voting; answers already recorded are kept. */
    public void openVoting() {
        // Reopening keeps earlier votes; clear() is the only call that discards them all.
        open = true;
    }

    /**
     * Records {@code voter}'s answer. The last answer counts.
     */
    public CastResult cast(UUID voter, boolean yes) {
        // A null voter gets CLOSED, the same result as voting while closed.
        if (!open || voter == null) return CastResult.CLOSED;
        Boolean previous = votes.put(voter, yes);
        return previous == null ? CastResult.RECORDED : CastResult.CHANGED;
    }

    public void close() {
        // Closing keeps the votes, and decide() does not check whether voting is open.
        open = false;
    }

    public boolean open() {
        return open;
    }

    public int yes() {
        int count = 0;
        for (boolean vote : votes.values()) {
            if (vote) count++;
        }
        return count;
    }

    public int no() {
        return votes.size() - yes();
    }

    /**
     * Quorum first, then the yes votes must exceed {@code majorityFraction}
     * of the votes cast.
     */
    public Decision decide(int online, int quorumPlayers, double quorumFraction, double majorityFraction) {
        // With quorumPlayers 2, quorumFraction 0.25 and 10 online, ceil(2.5) = 3, so 3 votes are
        // needed. Votes from players who left still count until retain() drops them.
        int quorum = Math.max(quorumPlayers, (int) Math.ceil(quorumFraction * online));
        int yes = yes();
        int cast = yes + no();
        if (cast < quorum) return Decision.FAILED_QUORUM;
        // Strictly greater: at 0.5 with 4 votes cast, a 2-2 split fails and 3 yes passes. Zero
        // votes with a zero quorum gives FAILED_MAJORITY.
        return yes > majorityFraction * cast ? Decision.PASSED : Decision.FAILED_MAJORITY;
    }

    public boolean hasVoted(UUID voter) {
        return voter != null && votes.containsKey(voter);
    }

    /** The player's current choice, if any. */
    public Optional<Boolean> choiceOf(UUID voter) {
        return voter == null ? Optional.empty() : Optional.ofNullable(votes.get(voter));
    }

    /** Keeps only the votes of the given players. */
    public void retain(Set<UUID> online) {
        // An empty set removes every vote.
        votes.keySet().retainAll(online);
    }

    public void forget(UUID voter) {
        votes.remove(voter);
    }

    public void clear() {
        votes.clear();
    }
}
