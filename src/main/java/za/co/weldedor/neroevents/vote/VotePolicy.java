package za.co.weldedor.neroevents.vote;

import java.util.Set;
import java.util.UUID;

import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.event.VoteTally;

/**
 * The {@link EngineSettings}-shaped seam over {@link VoteTally#decide}: quorum, majority and
 * early-close settings in one place.
 */
public record VotePolicy(int quorumPlayers, double quorumFraction, double majorityFraction,
                         boolean earlyClose) {

    /** Builds the policy field for field from {@code settings}. */
    public static VotePolicy fromSettings(EngineSettings settings) {
        return new VotePolicy(settings.voteQuorumPlayers, settings.voteQuorumFraction,
                settings.voteMajorityFraction, settings.voteEarlyCloseEnabled);
    }

    /** The policy from the current config. */
    public static VotePolicy fromConfig() {
        return fromSettings(EngineSettings.fromConfig());
    }

    /**
     * Decides {@code tally} against {@code online}. Mutates the tally to drop voters who are
     * no longer online first.
     */
    public VoteTally.Decision decide(VoteTally tally, Set<UUID> online) {
        // Retain runs first so that online.size() and the counted votes cover the same players. A
        // voter who left counts toward neither quorum nor majority.
        tally.retain(online);
        return tally.decide(online.size(), quorumPlayers, quorumFraction, majorityFraction);
    }

    /**
     * Whether the vote may close now: early close is enabled, the tally is open, and every
     * online player (at least one) has voted.
     */
    public boolean shouldCloseEarly(VoteTally tally, Set<UUID> online) {
        // The emptiness check is needed because allMatch on an empty stream is true. Without it,
        // an empty server would always close early.
        return earlyClose && tally.open() && !online.isEmpty()
                && online.stream().allMatch(tally::hasVoted);
    }
}
