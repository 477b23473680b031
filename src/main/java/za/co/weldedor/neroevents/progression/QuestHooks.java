package za.co.weldedor.neroevents.progression;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.event.CoreEvents;
import za.co.weldedor.nerolandcore.progression.GateScope;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * NeroEvents' gate-reaction quest hooks, reacting to progression changes
 * published through {@link CoreEvents}.
 *
 * <p>Ships one hook: {@link #SUPPLY_BEACON}. Every {@link #JOIN_SWEEP_INTERVAL}
 * ticks a sweep detects newly joined players; a player whose gate is already
 * open gets the beat via {@link #onJoin}. The progression listener additionally
 * delivers the instant the gate opens for an online player.
 *
 * <p>The actual drop is delegated to one functional seam —
 * {@link #setSupplyBeaconDelivery}. With nothing wired, the gate stays open
 * and the player is told once that the beat is pending (the
 * {@code message.neroevents.supply_beacon_pending} chat line).
 */
public final class QuestHooks {

	/** Gate whose opening triggers the supply-beacon beat. */
	public static final Identifier SUPPLY_BEACON =
			Identifier.fromNamespaceAndPath("neroevents", "hook/supply_beacon");

	/** Tick cadence of the join sweep in {@link #tick}. */
	private static final int JOIN_SWEEP_INTERVAL = 20;

	/**
	 * This is read by the progression listener and set on every tick. It stays null until the
	 * first tick, so gate openings before then are ignored by the listener.
	 */
	private static volatile @Nullable MinecraftServer server;
	private static final Set<UUID> ONLINE = new HashSet<>();
	/** Players already told the beat is pending; cleared when they leave. */
	private static final Set<UUID> NOTIFIED = new HashSet<>();
	/**
	 * This is compared by reference to notice a different server instance, so that rosters from an
	 * earlier server do not carry over.
	 */
	private static @Nullable MinecraftServer sweptServer;

	/** Beacon-beat delivery; see {@link #setSupplyBeaconDelivery}. Never null:
	 *  with nothing wired the beat is simply pending. */
	private static volatile Delivery supplyBeaconDelivery = QuestHooks::pendingNotice;
	private static boolean registered;

	private QuestHooks() {
	}

	/**
	 * Registers the progression listener: an OPEN flip on {@link #SUPPLY_BEACON}
	 * for an online player delivers the beat immediately. Idempotent.
	 */
	public static synchronized void init() {
		// The guard runs under the class lock, so repeated or concurrent init calls register only
		// one listener.
		if (registered) {
			return;
		}
		registered = true;
		CoreEvents.onProgression(change -> {
			if (!change.open()
					|| change.scope() != GateScope.PLAYER
					|| !SUPPLY_BEACON.equals(change.gate())) {
				return;
			}
			// The field is read once so the null check and the later use see the same server.
			final MinecraftServer running = server;
			if (running == null) {
				return;
			}
			UUID id;
			try {
				// A gate target that is not a UUID is ignored.
				id = UUID.fromString(change.target());
			} catch (IllegalArgumentException notAPlayerScope) {
				return;
			}
			ServerPlayer player = running.getPlayerList().getPlayer(id);
			if (player == null) {
				// Offline: the gate stays open until the join path delivers it.
				return;
			}
			// The gate is only closed when delivery reports success. The default pendingNotice
			// always reports false, so the gate stays open and is retried on the player's next
			// join.
			if (supplyBeaconDelivery.deliver(player)) {
				// At-most-once delivery.
				ProgressionGates.close(running, id, SUPPLY_BEACON);
			}
		});
	}

	/**
	 * Wires the beacon delivery: {@code delivery} returns whether the beat
	 * landed ({@code false} keeps the gate open). Pass {@code null} to unwire —
	 * the beat then stays pending with a one-shot chat line.
	 */
	public static void setSupplyBeaconDelivery(@Nullable Delivery delivery) {
		// Passing null restores the default, so the field is never null.
		supplyBeaconDelivery = delivery != null ? delivery : QuestHooks::pendingNotice;
	}

	/** Per server tick; remembers the server and runs the join sweep on its cadence. */
	public static void tick(MinecraftServer running) {
		server = running;
		// With an interval of 20, sweeps run on ticks 0, 20, 40, and so on.
		if (running.getTickCount() % JOIN_SWEEP_INTERVAL != 0) {
			return;
		}
		if (sweptServer != running) {
			// New server: drop the previous server's roster.
			ONLINE.clear();
			NOTIFIED.clear();
			sweptServer = running;
		}
		Set<UUID> now = new HashSet<UUID>();
		for (ServerPlayer player : running.getPlayerList().getPlayers()) {
			now.add(player.getUUID());
			// add is true only for a player missing from the previous sweep, so onJoin runs once
			// per stay online.
			if (ONLINE.add(player.getUUID())) {
				onJoin(player);
			}
		}
		// Departed players are dropped from both sets. A rejoin therefore counts as a new join and
		// can receive the pending line again.
		ONLINE.retainAll(now);
		NOTIFIED.retainAll(now);
	}

	/**
	 * If the beacon gate is already open when {@code player} joins, tries the
	 * delivery now and closes the gate if it landed.
	 */
	public static void onJoin(ServerPlayer player) {
		// The gate is checked before delivery, so players whose gate is closed never reach the
		// delivery.
		if (ProgressionGates.isOpen(player, SUPPLY_BEACON) && supplyBeaconDelivery.deliver(player)) {
			ProgressionGates.close(player, SUPPLY_BEACON);
		}
	}

	/**
	 * Default beacon-beat delivery: sends one pending line per player and
	 * reports the delivery as not landed, so the gate stays open.
	 */
	static boolean pendingNotice(ServerPlayer player) {
		// At most one pending line is sent per player per stay, because tick clears the entry when
		// the player leaves.
		if (NOTIFIED.add(player.getUUID())) {
			player.sendSystemMessage(Component.translatable("message.neroevents.supply_beacon_pending"));
		}
		return false;
	}

	/** The beacon-beat delivery seam. */
	@FunctionalInterface
	public interface Delivery {
		/** Delivers the beat; {@code true} closes the gate. */
		boolean deliver(ServerPlayer player);
	}
}
