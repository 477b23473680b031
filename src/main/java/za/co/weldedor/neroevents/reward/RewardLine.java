/*
 * Turns a raw reward spec line into a typed record for its kind and keeps the rank it applies to,
 * so valuation and payout code can match on the record type.
 */
package za.co.weldedor.neroevents.reward;

import java.util.OptionalLong;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.event.RewardSpec;

/**
 * One line of a reward pool, resolved from a {@link RewardSpec.RewardLine}.
 */
public sealed interface RewardLine {

    record Currency(long amount, int rank) implements RewardLine {}

    record Xp(long amount, int rank) implements RewardLine {}

    record Item(Identifier item, int count, OptionalLong value, int rank) implements RewardLine {}

    record Reputation(Identifier faction, int delta, int rank) implements RewardLine {}

    /** The rank this line applies to. */
    int rank();

    static RewardLine of(RewardSpec.RewardLine raw) {
        return switch (raw.kind()) {
            case CURRENCY -> new Currency(raw.amount(), raw.rank());
            case XP -> new Xp(raw.amount(), raw.rank());
            // Item and reputation lines need their identifier, and orElseThrow throws
            // NoSuchElementException if the spec lacks one instead of building a line with no
            // target.
            case ITEM -> new Item(raw.item().orElseThrow(), raw.count(), raw.value(), raw.rank());
            case REPUTATION ->
                    new Reputation(raw.faction().orElseThrow(), raw.delta(), raw.rank());
        };
    }
}
