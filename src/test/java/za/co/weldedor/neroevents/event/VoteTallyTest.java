/*
 * Walks one VoteTally through a fixed sequence of casts and decisions. Casts are refused until
 * openVoting is called, and a voter who votes again replaces their earlier vote. Each decide call
 * with 10 online and a 0.25 quorum fraction first needs three votes, then more than half of them
 * to be yes.
 */
package za.co.weldedor.neroevents.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The consent vote: the quorum and majority rules the engine applies to a tally. */
class VoteTallyTest {
    @Test
    void quorumThenStrictMajorityDecide() {
        VoteTally tally = new VoteTally();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID(), d = UUID.randomUUID();
        assertEquals(VoteTally.CastResult.CLOSED, tally.cast(a, true));
        tally.openVoting();
        assertEquals(VoteTally.CastResult.RECORDED, tally.cast(a, true));
        // A second cast by the same voter answers CHANGED even when the choice is the same.
        assertEquals(VoteTally.CastResult.CHANGED, tally.cast(a, true));
        tally.cast(b, false);
        // 10 online at 25% needs ceil(2.5) = 3 votes.
        assertEquals(VoteTally.Decision.FAILED_QUORUM, tally.decide(10, 2, 0.25, 0.5));
        tally.cast(c, true);
        tally.cast(d, false);
        // Four votes meet the quorum of three, but 2 yes against 2 no is not more than half.
        assertEquals(VoteTally.Decision.FAILED_MAJORITY, tally.decide(10, 2, 0.25, 0.5));
        tally.cast(d, true);
        // Switching d to yes makes it 3 yes against 1 no, which passes.
        assertEquals(VoteTally.Decision.PASSED, tally.decide(10, 2, 0.25, 0.5));
        // Keeping only a's vote leaves one vote, below the quorum of three again.
        tally.retain(Set.of(a));
        assertEquals(VoteTally.Decision.FAILED_QUORUM, tally.decide(10, 2, 0.25, 0.5));
    }
}
