package za.co.weldedor.neroevents.progression;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Role-named view of NeroEvents' progression milestones ({@link EventMilestones}),
 * so each caller states <em>what happened</em> while {@code EventMilestones}
 * owns the gate/crossing ids and the derivation.
 *
 * <p>Record methods return {@code true} on the closed → open flip of a gate,
 * {@code false} when already achieved or no server is available. The fire
 * methods return whether a crossing actually fired.
 */
public interface Milestones {

	/** First participation in a live event. */
	boolean recordFirstParticipation(UUID player);

	/** First supply claimed. */
	boolean recordSupplyClaimed(UUID player);

	/** Won a raid. */
	boolean recordRaidRepelled(UUID player);

	/** Contributed to a boss fight. */
	boolean recordBossContributor(UUID player);

	/** Survived a storm event. Default no-op. */
	default boolean recordStormSurvived(UUID player) {
		// Implementations that do not override this report no flip and open no gate.
		return false;
	}

	/** Won a war. Default no-op. */
	default boolean recordWarVictor(UUID player) {
		return false;
	}

	/** Records a boss defeat; {@code true} if the threshold crossing fired. */
	boolean fireBossDefeated(Identifier bossDefinitionId);

	/** Records a resolved event; {@code true} if a crossing fired. */
	boolean fireEventResolved(Identifier definitionId, long worldResolvedCount);

	/**
	 * The live-server instance: delegates every role to {@link EventMilestones}.
	 * With a {@code null} server the gate records are no-ops.
	 */
	static Milestones forServer(@Nullable MinecraftServer server) {
		// The server is captured once. When it is null, every record method returns false without
		// calling EventMilestones.
		return new Milestones() {
			@Override
			public boolean recordFirstParticipation(UUID player) {
				// The short-circuit keeps a null server from reaching EventMilestones.
				return server != null && EventMilestones.recordFirstParticipation(server, player);
			}

			@Override
			public boolean recordSupplyClaimed(UUID player) {
				return server != null && EventMilestones.recordSupplyClaimed(server, player);
			}

			@Override
			public boolean recordRaidRepelled(UUID player) {
				return server != null && EventMilestones.recordRaidRepelled(server, player);
			}

			@Override
			public boolean recordBossContributor(UUID player) {
				return server != null && EventMilestones.recordBossContributor(server, player);
			}

			@Override
			public boolean recordStormSurvived(UUID player) {
				return server != null && EventMilestones.recordStormSurvived(server, player);
			}

			@Override
			public boolean recordWarVictor(UUID player) {
				return server != null && EventMilestones.recordWarVictor(server, player);
			}

			@Override
			public boolean fireBossDefeated(Identifier bossDefinitionId) {
				// Fire methods need no server, so they still fire when the captured server is
				// null.
				return EventMilestones.fireBossDefeated(bossDefinitionId);
			}

			@Override
			public boolean fireEventResolved(Identifier definitionId, long worldResolvedCount) {
				return EventMilestones.fireEventResolved(definitionId, worldResolvedCount);
			}
		};
	}
}
