package za.co.weldedor.neroevents.reward;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.economy.EconomyOutcome;
import za.co.weldedor.neroevents.event.EventView;

/**
 * The world-touching side of paying out, extracted so the budgeting can be driven
 * without a server.
 */
public interface RewardSinks {

    /** Whether currency can be paid at all. */
    boolean economyActive();

    /** Pay currency under a request key. */
    EconomyOutcome payCurrency(UUID player, long amount, String requestKey);

    boolean isOnline(UUID player);

    /** {@code false} where the experience could not be given. */
    boolean giveXp(UUID player, long xp);

    boolean reputationAvailable();

    /** {@code false} where the reputation could not be adjusted. */
    boolean adjustReputation(UUID player, Identifier faction, int delta);

    /** Tell one player why something did or did not happen. */
    void tell(UUID player, String key, Object... args);

    /** Broadcast a note on a run. */
    void broadcast(EventView view, String key);

    /**
     * The stacks to hand out for {@code count} of {@code item}; by default a single stack.
     */
    default List<CrateEntry.Stack> stacks(Identifier item, int count) {
        // Count is passed through as one stack and is not divided by any stack size limit.
        return List.of(new CrateEntry.Stack(item, count));
    }
}
