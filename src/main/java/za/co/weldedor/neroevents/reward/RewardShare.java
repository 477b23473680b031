package za.co.weldedor.neroevents.reward;

import java.util.UUID;

/**
 * A player's cut of the pool.
 *
 * @param weightMilli the player's weight, in milli-units, used when shares are not equal
 * @param sharePpm the cut in parts per million of {@link RewardSplit#SCALE}
 * @param floorEligible whether the player is owed the minimum share
 */
public record RewardShare(UUID player, int rank, long weightMilli, long sharePpm, boolean floorEligible) {}
