package za.co.weldedor.neroevents.progression;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * NeroEvents' progression milestones. Two flavours:
 *
 * <ul>
 *   <li><strong>Gates ({@link ProgressionGates}, at-most-once)</strong> — one
 *       per-player achievement each. Opening is idempotent, so re-recording is
 *       a no-op.</li>
 *   <li><strong>Threshold events ({@link ThresholdEvents})</strong> — resolved
 *       events and defeated bosses. The event-resolved rung is derived from the
 *       world's resolved count itself rather than from an accumulator.</li>
 * </ul>
 */
public final class EventMilestones {

	// ---- Gate ids ------------------------------------------------------------

	/** First live event joined. */
	public static final Identifier FIRST_PARTICIPATION = gate("first_participation");
	/** First supply claimed. */
	public static final Identifier SUPPLY_CLAIMED = gate("supply_claimed");
	/** Won a raid. */
	public static final Identifier RAID_REPELLED = gate("raid_repelled");
	/** Contributed to a boss fight. */
	public static final Identifier BOSS_CONTRIBUTOR = gate("boss_contributor");
	/** Survived a storm event. */
	public static final Identifier STORM_SURVIVED = gate("storm_survived");
	/** Won a war. */
	public static final Identifier WAR_VICTOR = gate("war_victor");

	// ---- Threshold channels --------------------------------------------------

	/** World-total resolved events; rungs at 1/5/10/25/50/100/250/500/1000. */
	public static final Identifier EVENT_RESOLVED = channel("event_resolved");
	/** Records the defeat itself; target = the boss event id. */
	public static final Identifier BOSS_DEFEATED = channel("boss_defeated");

	/**
	 * Resolution rungs for {@link #EVENT_RESOLVED}. Past the top rung the
	 * count keeps climbing but the rung stays at the top, as {@link #rungFor}
	 * specifies.
	 */
	static final long[] EVENT_RUNGS = {1, 5, 10, 25, 50, 100, 250, 500, 1000};

	/**
	 * Static holder; never instantiated.
	 */
	private EventMilestones() {
	}

	private static Identifier gate(String path) {
		return Identifier.fromNamespaceAndPath("neroevents", path);
	}

	/**
	 * This uses the same namespace as gate(), so a gate and a channel with the same path would
	 * produce equal identifiers.
	 */
	private static Identifier channel(String path) {
		return Identifier.fromNamespaceAndPath("neroevents", path);
	}

	// ---- Gates -----------------------------------------------------------------

	/** Records {@code participant}'s first live event. True on the closed → open flip. */
	public static boolean recordFirstParticipation(MinecraftServer server, UUID participant) {
		return record(server, participant, FIRST_PARTICIPATION);
	}

	public static boolean recordSupplyClaimed(MinecraftServer server, UUID participant) {
		return record(server, participant, SUPPLY_CLAIMED);
	}

	public static boolean recordRaidRepelled(MinecraftServer server, UUID participant) {
		return record(server, participant, RAID_REPELLED);
	}

	public static boolean recordBossContributor(MinecraftServer server, UUID participant) {
		return record(server, participant, BOSS_CONTRIBUTOR);
	}

	public static boolean recordStormSurvived(MinecraftServer server, UUID participant) {
		return record(server, participant, STORM_SURVIVED);
	}

	public static boolean recordWarVictor(MinecraftServer server, UUID participant) {
		return record(server, participant, WAR_VICTOR);
	}

	/**
	 * A null server or participant returns false without touching the gates. Otherwise the result
	 * is whatever ProgressionGates.open reports.
	 */
	static boolean record(MinecraftServer server, UUID participant, Identifier gate) {
		if (server == null || participant == null) {
			return false;
		}
		return ProgressionGates.open(server, participant, gate);
	}

	// ---- Threshold events ----------------------------------------------------

	/**
	 * Fires the event-resolved crossing. The rung is derived from
	 * {@code worldResolvedCount} (highest rung at-or-below it).
	 *
	 * @param eventTypeId        the resolved event's type id (the crossing target)
	 * @param worldResolvedCount the world's total resolved count INCLUDING this
	 *                           resolution; non-positive counts no-op
	 */
	public static boolean fireEventResolved(Identifier eventTypeId, long worldResolvedCount) {
		// A count below 1 never reaches rungFor, so zero or negative totals never fire a crossing
		// at the first rung.
		if (eventTypeId == null || worldResolvedCount < 1) {
			return false;
		}
		// The raw total travels alongside its derived rung. For example, a count of 37 fires with
		// rung 25, and a count of 1200 fires with rung 1000.
		fire(new ThresholdEvents.ThresholdCrossing(EVENT_RESOLVED, eventTypeId.toString(),
				worldResolvedCount, rungFor(worldResolvedCount), true));
		return true;
	}

	/** Fires the boss-defeated crossing. Every defeat fires (rung 1). */
	public static boolean fireBossDefeated(Identifier bossEventId) {
		if (bossEventId == null) {
			return false;
		}
		// Boss defeats carry no count and always use rung 1, so each defeat fires an identical
		// crossing for its boss id.
		fire(new ThresholdEvents.ThresholdCrossing(BOSS_DEFEATED, bossEventId.toString(),
				0, 1, false));
		return true;
	}

	/** Highest {@link #EVENT_RUNGS rung} at-or-below {@code count} (the first rung if none is). */
	static long rungFor(long count) {
		// The loop starts at the first rung, which makes counts below 1 map to 1. It assumes
		// EVENT_RUNGS is in ascending order, since the last match wins. For example, a count of 7
		// gives 5 and a count of 10 gives 10.
		long rung = EVENT_RUNGS[0];
		for (long candidate : EVENT_RUNGS) {
			if (candidate <= count) {
				rung = candidate;
			}
		}
		return rung;
	}

	private static void fire(ThresholdEvents.ThresholdCrossing crossing) {
		ThresholdEvents.fire("neroevents", crossing);
	}
}
