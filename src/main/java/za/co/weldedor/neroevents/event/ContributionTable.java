package za.co.weldedor.neroevents.event;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import za.co.weldedor.neroevents.participation.PresenceView;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.reward.RewardShare;

/**
 * The engine's per-event contribution ledger: what each participant did, as
 * weight per {@link Kind}, from which each player's reward share is derived.
 */
public interface ContributionTable {

	/** The kinds of contribution. */
	enum Kind { DAMAGE, LOOT, OBJECTIVE, SURVIVAL }

	/** Credit {@code amount} (in weight units) of {@code kind} to a player. */
	void credit(UUID playerId, Kind kind, double amount);

	/** How many players hold a row. */
	int participantCount();

	/** A player's fraction of the total weight. */
	double share(UUID playerId);

	/** The players currently holding a row. */
	Set<UUID> participants();

	/** Drop a player's row. */
	void forget(UUID playerId);

	/** Drop every row. */
	void clear();

	/** One-shot contribution credit for {@code key}: credits {@code amount}
	 *  weight of {@code kind} only the first time {@code key} appears. Returns
	 *  true iff credited. */
	boolean creditOnce(UUID playerId, Kind kind, String key, double amount);

	/** Presence sweep: drops rows of players no longer present, judged by the
	 *  presence view and the event's area. */
	void sweep(long gameTick, PresenceView presence, Footprint areaProbe);

	/** The player's current weight in milli-units; 0 for a non-participant. */
	long weightMilli(UUID playerId);

	/** The ledger ranked, highest weight first, each with their share. */
	List<RewardShare> ranked();

	/** A player's weight broken down by kind. */
	Map<Kind, Double> breakdown(UUID playerId);

	/** Whether this player holds a ledger row at all — a participant with or
	 *  without weight. */
	boolean holds(UUID playerId);
}
