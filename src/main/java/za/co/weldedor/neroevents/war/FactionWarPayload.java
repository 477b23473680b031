package za.co.weldedor.neroevents.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.compat.factions.FactionsBridge;
import za.co.weldedor.neroevents.compat.factions.FactionsCompat;
import za.co.weldedor.neroevents.config.NeroEventsConfig;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.PayloadConfig;
import za.co.weldedor.neroevents.event.PayloadContext;
import za.co.weldedor.neroevents.event.PayloadState;
import za.co.weldedor.neroevents.event.PayloadType;
import za.co.weldedor.neroevents.event.ResumeResult;
import za.co.weldedor.neroevents.event.SchedulerSnapshot;
import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.event.StartResult;
import za.co.weldedor.neroevents.event.TickResult;
import za.co.weldedor.neroevents.payload.PendingCredits;
import za.co.weldedor.neroevents.progression.Milestones;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;
import za.co.weldedor.nerolandcore.reputation.ReputationApi;

/**
 * Faction war: the two factions with the most members online contest a ring of beacon objectives
 * around the anchor. Captures and held objectives score points; the leader at the score target or at
 * timeout wins. Victors receive reputation through the {@link WarWorld} seam, negative reputation lines
 * go through the core reputation API, and credits are drained from the shared pending pot.
 *
 * <p>If the factions integration is unavailable, or fewer than two factions meet the online minimum,
 * the event skips with {@code no_factions}.
 */
public final class FactionWarPayload implements PayloadType<FactionWarPayload.Config, FactionWarPayload.State> {

	/** The payload id the definition references. */
	public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "faction_war");

	/** Telemetry attribution for war payload operations. */
	static final String TELEMETRY_SOURCE = "payload:faction_war";

	/** Radius of the protected cylinder around each objective. */
	public static final int OBJECTIVE_FOOTPRINT_RADIUS = 8;

	/** Retries per objective to find a placeable ring spot. */
	public static final int PLACEMENT_RETRIES = 6;

	/** Ticks between refreshes of the live objective text. */
	public static final int TEXT_TICKS = 100;

	/** Reputation reason id for a war victory. */
	public static final Identifier REASON_WAR_VICTORY = Identifier.fromNamespaceAndPath("neroevents", "war_victory");

	/** Per-player victor text once the reputation lands. */
	public static final String MSG_REPUTATION_GAINED = "message.neroevents.faction_war.reputation_gained";
	/** Per-player victor text when the award applied no reputation. */
	public static final String MSG_REPUTATION_NONE = "message.neroevents.faction_war.reputation_none";

	/**
	 * Reputation write seam. Production delegates to WeldeDorCore's static API; tests substitute a fake.
	 */
	public interface Reputation {
		/** True when a faction-reputation provider is registered. */
		boolean hasRealProvider();

		/** Adjusts one player's standing with one faction. */
		void adjust(UUID player, Identifier faction, int deltaSum);
	}

	/** The real path: delegates to {@link ReputationApi}. */
	static final Reputation CORE_REPUTATION = new Reputation() {
		@Override
		public boolean hasRealProvider() {
			return ReputationApi.hasRealProvider();
		}

		@Override
		public void adjust(UUID player, Identifier faction, int deltaSum) {
			ReputationApi.adjust(player, faction, deltaSum);
		}
	};

	/** The Nero Factions bridge, installed through {@link #bridge(FactionsBridge)}; null until then. */
	private static volatile @Nullable FactionsBridge bridge;
	/**
	 * The seams are volatile so a swap made by a test is seen by the thread that runs ticks.
	 */
	private static volatile Function<PayloadContext, WarWorld> worlds = FactionWarPayload::serverWorld;
	private static volatile BooleanSupplier available = FactionsCompat::available;
	private static volatile IntSupplier minMembers = NeroEventsConfig.WAR_MIN_MEMBERS_ONLINE::get;
	private static volatile IntSupplier reputationCap = NeroEventsConfig.REWARD_REPUTATION_MAX_DELTA_PER_EVENT::get;
	private static volatile Reputation reputation = CORE_REPUTATION;

	/** The credit drain: server ctx in production; tests swap in a recording fake. */
	private static volatile BiConsumer<PayloadContext, PendingCredits> drainer = FactionWarPayload::serverDrain;

	/** Live war state per event instance id. */
	static final Map<UUID, State> LIVE = new ConcurrentHashMap<>();

	@Nullable
	private static WarWorld serverWorld(PayloadContext ctx) {
		FactionsBridge b = bridge;
		// The result is null for a non-server context or before the bridge is installed; start and
		// resume treat null as no_factions.
		return ctx instanceof ServerPayloadContext server && b != null ? new ServerWarWorld(server, b) : null;
	}

	private static void serverDrain(PayloadContext ctx, PendingCredits pending) {
		if (ctx instanceof ServerPayloadContext s) {
			pending.drainInto(s);
		}
	}

	private static void drain(PayloadContext ctx, State state) {
		drainer.accept(ctx, state.pending);
	}

	/** Test seam: route credit drains to a capturing fake ({@code null} = real drain). */
	static void useDrainForTests(@Nullable BiConsumer<PayloadContext, PendingCredits> drain) {
		drainer = drain == null ? FactionWarPayload::serverDrain : drain;
	}

	/** Installs the factions bridge used by the server world. */
	static void bridge(FactionsBridge factions) {
		bridge = factions;
	}

	/** Test seam: hand-driven world, availability, member minimum, reputation cap and reputation. */
	static void useForTests(@Nullable Function<PayloadContext, WarWorld> world, boolean isAvailable,
			int members, int cap, @Nullable Reputation rep) {
		worlds = world == null ? FactionWarPayload::serverWorld : world;
		available = () -> isAvailable;
		minMembers = () -> members;
		reputationCap = () -> cap;
		reputation = rep == null ? CORE_REPUTATION : rep;
	}

	static void resetForTests() {
		worlds = FactionWarPayload::serverWorld;
		available = FactionsCompat::available;
		minMembers = NeroEventsConfig.WAR_MIN_MEMBERS_ONLINE::get;
		reputationCap = NeroEventsConfig.REWARD_REPUTATION_MAX_DELTA_PER_EVENT::get;
		reputation = CORE_REPUTATION;
		drainer = FactionWarPayload::serverDrain;
		// Reset leaves the installed bridge in place and empties the live registry.
		LIVE.clear();
	}

	/** Drops a player from every live war's sides and clears pending credits that name them. */
	public static void forget(UUID player) {
		if (player == null || LIVE.isEmpty()) {
			return;
		}
		for (State state : LIVE.values()) {
			WarSides sides = state.sides;
			if (sides != null) {
				sides.forget(player);
			}
			// Any pending entry that names the player clears the whole pot for that war, including
			// credits queued for other players, not only the departing player's share.
			if (state.pending.snapshot().stream().anyMatch(p -> player.equals(p.player()))) {
				state.pending.clear();
			}
		}
	}

	/** Live objective text for an event instance, if any. */
	public static Optional<String> objectiveText(UUID instanceId) {
		State state = instanceId == null ? null : LIVE.get(instanceId);
		return state == null || state.objectiveText.isEmpty() ? Optional.empty() : Optional.of(state.objectiveText);
	}

	/**
	 * Online member count per known faction; factions with nobody online stay at zero. A player in two
	 * factions counts for both.
	 */
	static Map<Identifier, Integer> onlineCounts(WarWorld world) {
		Set<Identifier> factions = world.factionIds();
		Map<Identifier, Integer> counts = new HashMap<>();
		for (Identifier faction : factions) {
			counts.put(faction, 0);
		}
		if (factions.isEmpty()) {
			return counts;
		}
		for (UUID player : world.onlinePlayers()) {
			for (Identifier faction : world.membershipOf(player)) {
				// computeIfPresent ignores memberships in factions missing from factionIds(), so
				// only known factions are counted.
				counts.computeIfPresent(faction, (f, n) -> n + 1);
			}
		}
		return counts;
	}

	/**
	 * Picks the two combatants: the top two factions by online member count (ties broken by id),
	 * eligible only with at least {@code max(1, min)} online. Empty when fewer than two qualify.
	 */
	static Optional<List<Identifier>> pickSides(Map<Identifier, Integer> counts, int min) {
		List<Map.Entry<Identifier, Integer>> eligible = new ArrayList<>();
		for (Map.Entry<Identifier, Integer> entry : counts.entrySet()) {
			// A minimum of zero or below is treated as 1, so a faction with nobody online is never
			// eligible.
			if (entry.getValue() >= Math.max(1, min)) {
				eligible.add(entry);
			}
		}
		if (eligible.size() < 2) {
			return Optional.empty();
		}
		// The sort is descending by count, with ties broken by the id string, so the pick does not
		// depend on HashMap order. For example, counts {f:a=5, f:b=5, f:c=3} give [f:a, f:b].
		eligible.sort(Comparator.<Map.Entry<Identifier, Integer>>comparingInt(Map.Entry::getValue).reversed()
				.thenComparing(e -> e.getKey().toString()));
		return Optional.of(List.of(eligible.get(0).getKey(), eligible.get(1).getKey()));
	}

	/** Protected ground around one objective. */
	static Footprint objectiveFootprint(Identifier dimension, BlockPos pos) {
		int ground = pos.getY() - 1;
		// The ground is one below the objective, so the span is y-3 to y+2, the same vertical
		// range as the anchor footprint. For y=64 that is 61 to 66.
		return Footprint.cylinder(dimension, pos, OBJECTIVE_FOOTPRINT_RADIUS, ground - 2, ground + 3);
	}

	private static boolean placeable(PayloadContext ctx, WarWorld world, BlockPos pos) {
		// Protection is checked over the whole footprint first, and only then must the objective
		// block itself be air.
		return ctx.protection().mayAffectAll(objectiveFootprint(ctx.dimension(), pos)).allowed()
				&& world.isAir(pos);
	}

	@Override
	public Identifier id() {
		return ID;
	}

	@Override
	public MapCodec<Config> configCodec() {
		return Config.CODEC;
	}

	@Override
	public Optional<String> preflight(SchedulerSnapshot snapshot, EventDefinition definition) {
		// Requires Nero Factions loaded and a multiplayer server; side eligibility is checked at start.
		if (!snapshot.loadedMods().contains("nerofactions")) {
			return Optional.of("no_factions");
		}
		if (snapshot.singlePlayer()) {
			return Optional.of("single_player");
		}
		return Optional.empty();
	}

	@Override
	public Footprint footprint(EventDefinition definition, Config config, Identifier dimension, BlockPos anchor) {
		return Footprint.cylinder(dimension, anchor, OBJECTIVE_FOOTPRINT_RADIUS, anchor.getY() - 3, anchor.getY() + 2);
	}

	@Override
	public State createState(EventInstance instance, Config config) {
		return new State();
	}

	@Override
	public StartResult onStart(PayloadContext ctx, Config config, State state) {
		if (!available.getAsBoolean()) {
			return StartResult.skip("no_factions");
		}
		// No world available is the same skip.
		WarWorld world = worlds.apply(ctx);
		if (world == null) {
			return StartResult.skip("no_factions");
		}
		Optional<List<Identifier>> picked = pickSides(onlineCounts(world), minMembers.getAsInt());
		if (picked.isEmpty()) {
			return StartResult.skip("no_factions");
		}
		BlockPos anchor = ctx.anchor();
		if (anchor == null) {
			// The anchor is checked after side selection, so no_factions takes precedence over
			// no_anchor.
			return StartResult.skip("no_anchor");
		}
		Identifier a = picked.get().get(0);
		Identifier b = picked.get().get(1);
		int colourA = WarColours.of(a);
		int colourB = WarColours.of(b);

		// The ring: objective i sits at an evenly spaced angle (randomly offset) and a fixed radius from
		// the anchor; a blocked spot retries angles 15 degrees further on, then that objective is skipped.
		// If nothing fits, the event skips (protected).
		int count = config.objectiveCount();
		double offset = ctx.random().nextDouble() * Math.PI * 2.0;
		List<WarScoring.Objective> placed = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Objectives are evenly spaced around the ring. With a count of 3 the base angles are
			// 0, 120 and 240 degrees plus the shared random offset. The codec keeps the count at 1
			// or more, so the division is never by zero.
			double base = Math.PI * 2.0 * i / count + offset;
			// The loop runs PLACEMENT_RETRIES + 1 attempts, 7 in all, stepping 15 degrees each, so
			// the last try sits 90 degrees past the base angle.
			for (int attempt = 0; attempt <= PLACEMENT_RETRIES; attempt++) {
				double angle = base + Math.toRadians(15.0 * attempt);
				// With a spread of 48 at angle 0 the spot is anchor.x + 48, anchor.z + 0; the
				// height comes from the surface lookup.
				int x = anchor.getX() + (int) Math.round(config.objectiveSpread() * Math.cos(angle));
				int z = anchor.getZ() + (int) Math.round(config.objectiveSpread() * Math.sin(angle));
				OptionalInt surface = world.surfaceY(x, z);
				if (surface.isEmpty()) {
					continue;
				}
				BlockPos pos = new BlockPos(x, surface.getAsInt(), z);
				// Both checks must pass. A placeBeacon failure also moves on to the next angle
				// rather than giving up on this objective.
				if (placeable(ctx, world, pos) && world.placeBeacon(pos, ctx.instance().id(), i,
						colourA, colourB, config.captureTicks(), config.captureRadius())) {
					// The original ring index is kept even when earlier objectives were skipped,
					// so indices can have gaps and must be matched by index, not list position.
					placed.add(new WarScoring.Objective(i, pos));
					break;
				}
			}
		}
		// This skip reports "protected" even when every failed spot simply had no surface.
		if (placed.isEmpty()) {
			return StartResult.skip("protected");
		}

		// State is filled only after at least one objective is placed. Every skip above leaves it
		// empty, so a later timeout resolves as ENDED.
		state.sideA = a;
		state.sideB = b;
		state.nameA = sideName(world.displayName(a), a);
		state.nameB = sideName(world.displayName(b), b);
		state.scoring = new WarScoring(config.rules(), placed);
		state.sides = new WarSides(a, b);
		state.objectiveText = text(state);
		// Registration makes the war visible to forget and objectiveText until cleanup.
		LIVE.put(ctx.instance().id(), state);
		NeroEventsCommon.LOGGER.info("[NeroEvents] Faction war {} started: {} of {} objectives placed.",
				ctx.instance().shortId(), placed.size(), count);
		ctx.note("event.neroevents.faction_war.started", state.nameA, state.nameB);
		return StartResult.ok();
	}

	@Override
	public TickResult tick(PayloadContext ctx, Config config, State state) {
		// Drain pending credits before the resolved fast path returns.
		drain(ctx, state);
		if (state.resolved) {
			return TickResult.resolved(state.outcome == null ? EventOutcome.ENDED : state.outcome);
		}
		WarScoring scoring = state.scoring;
		WarSides sides = state.sides;
		// Scoring and sides are both null when start skipped. Sides are also null after load until
		// onResume runs, so nothing scores in that window.
		if (scoring == null || sides == null) {
			return TickResult.proceed();
		}
		state.ticks++;
		// Scoring, sync and the text refresh below run only on every 20th tick. The refresh at
		// TEXT_TICKS is checked inside that branch, so it fires only because 100 is a multiple of
		// 20. A value that is not a multiple only refreshes at the least common multiple with 20.
		// The tick counter is not persisted, so this cadence restarts from zero after a resume.
		if (state.ticks % WarScoring.PASS_TICKS != 0) { // scoring runs once every 20 ticks
			return TickResult.proceed();
		}
		WarWorld world = worlds.apply(ctx);
		if (world == null) {
			return TickResult.proceed();
		}

		// One presence read per objective, then one scoring pass: progress, captures, contest.
		List<List<UUID>> presence = new ArrayList<>();
		for (WarScoring.Objective o : scoring.objectives()) {
			presence.add(world.playersNear(o.pos(), config.captureRadius()));
		}
		List<WarScoring.Capture> captures = scoring.pass(presence, sides, world::membershipOf,
				state.pending, ctx.now());
		drain(ctx, state); // land credits earned in this pass

		for (WarScoring.Capture capture : captures) {
			// Capture effect at the captured objective.
			for (WarScoring.Objective o : scoring.objectives()) {
				// Matched by ring index because list position and index can differ after skipped
				// placements.
				if (o.index() == capture.index()) {
					world.playCaptured(o.pos());
				}
			}
			ctx.note("event.neroevents.faction_war.captured", capture.index() + 1,
					capture.side() == WarSides.Side.A ? state.nameA : state.nameB);
		}

		// Push each objective's public state to its beacon.
		for (WarScoring.Objective o : scoring.objectives()) {
			world.syncBeacon(o.pos(), sideByte(o.owner()), o.progress(), o.contested(),
					sideByte(o.progressSide()));
		}

		if (state.ticks % TEXT_TICKS == 0) {
			state.objectiveText = text(state);
		}
		// The win check comes after the beacon sync, so beacons show the final state before
		// resolution.
		if (scoring.winReached()) {
			return TickResult.resolved(resolveWar(ctx, config, state));
		}
		return TickResult.progress(scoring.ownedByLeader(), scoring.objectives().size());
	}

	/** Side byte for {@link WarWorld#syncBeacon} and persistence: 0 = A, 1 = B, -1 = none. */
	private static int sideByte(@Nullable WarSides.Side side) {
		// This encoding is shared by beacon sync and saved owner bytes. Load maps 0 to A, 1 to B
		// and anything else to no owner.
		return side == WarSides.Side.A ? WarBeaconBlockEntity.SIDE_A
				: side == WarSides.Side.B ? WarBeaconBlockEntity.SIDE_B : WarBeaconBlockEntity.NONE;
	}

	private static String text(State state) {
		WarScoring scoring = state.scoring;
		int a = scoring == null ? 0 : scoring.score(WarSides.Side.A);
		int b = scoring == null ? 0 : scoring.score(WarSides.Side.B);
		return objectiveLine(state.nameA, a, state.nameB, b);
	}

	/** Formats the live score line. */
	public static String objectiveLine(String nameA, int scoreA, String nameB, int scoreB) {
		// For example, "Red 12 · Blue 7".
		return nameA + " " + scoreA + " · " + nameB + " " + scoreB;
	}

	/** Display name, or a title-cased fallback from the last path segment of the faction id. */
	public static String sideName(Optional<String> displayName, Identifier faction) {
		if (displayName != null && displayName.isPresent() && !displayName.get().isBlank()) {
			return displayName.get();
		}
		if (faction == null) {
			return "?";
		}
		String path = faction.getPath();
		// For example, "realm/iron_guard" becomes "Iron Guard". A path with no letters left, such
		// as "x/--", falls through to "?".
		String last = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ').replace('-', ' ');
		StringBuilder out = new StringBuilder();
		for (String word : last.split(" ")) {
			if (!word.isEmpty()) {
				if (!out.isEmpty()) {
					out.append(' ');
				}
				out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return out.isEmpty() ? "?" : out.toString();
	}

	@Override
	public EventOutcome onTimeout(PayloadContext ctx, Config config, State state) {
		return resolveWar(ctx, config, state);
	}

	/**
	 * Resolves the war once per instance: rewards the victors, applies negative reputation lines,
	 * records victor milestones and reports the result to the war channel.
	 */
	static EventOutcome resolveWar(PayloadContext ctx, Config config, State state) {
		drain(ctx, state);
		if (state.resolved) { // a repeated resolution replays the stored outcome
			return state.outcome == null ? EventOutcome.ENDED : state.outcome;
		}
		// The flag is set before any award is made, so a throw partway through cannot lead to a
		// second payout on a later call; repeats only replay the stored outcome.
		state.resolved = true;
		WarScoring scoring = state.scoring;
		WarSides sides = state.sides;
		Identifier a = state.sideA;
		Identifier b = state.sideB;
		// The early-exit case covers a start that skipped before setting up, and a loaded state
		// whose resume never ran. Both end as ENDED with no rewards or channel report.
		if (scoring == null || sides == null || a == null || b == null) {
			state.outcome = EventOutcome.ENDED; // war never set up: no rewards
			return state.outcome;
		}
		Optional<WarSides.Side> victor = scoring.victor();
		// On a tie both factions are reported as not winning and the outcome is ENDED.
		if (victor.isEmpty()) {
			// A tie: neither side wins.
			WarChannel.resolved(a, scoring.score(WarSides.Side.A), false);
			WarChannel.resolved(b, scoring.score(WarSides.Side.B), false);
			state.outcome = EventOutcome.ENDED;
			return state.outcome;
		}
		WarSides.Side win = victor.get();
		WarSides.Side lose = win.opponent();
		List<WarScoring.ReputationLine> lines = WarScoring.reputationLines(
				ctx.contributions().participants(), sides, win,
				config.reputationWin(), config.reputationLoss(), reputationCap.getAsInt());
		// Victor awards are best-effort: a world failure is reported and skips only the awards.
		WarWorld world;
		// LinkageError is caught as well as RuntimeException, so missing integration classes skip
		// only the awards.
		try {
			world = worlds.apply(ctx);
		} catch (RuntimeException | LinkageError failure) {
			NeroEventsTelemetry.captureHandledException(failure, TELEMETRY_SOURCE, "reputation");
			world = null;
		}
		awardVictors(world, lines, win == WarSides.Side.A ? state.nameA : state.nameB);
		// Negative lines go through the core reputation API, only when a real provider exists; a provider
		// failure is local to its record.
		Reputation rep = reputation;
		boolean real;
		try {
			// A throwing provider check counts as no provider, so negative lines are dropped
			// without telemetry.
			real = rep.hasRealProvider();
		} catch (RuntimeException | LinkageError failure) {
			real = false;
		}
		if (real) {
			for (WarScoring.ReputationLine line : lines) {
				if (line.delta() >= 0) {
					// Positive lines are never sent through the core API, only through
					// awardVictors.
					continue; // positive lines were handled by awardVictors
				}
				try {
					rep.adjust(line.player(), line.faction(), line.delta());
				} catch (RuntimeException | LinkageError failure) {
					NeroEventsTelemetry.captureHandledException(failure, TELEMETRY_SOURCE, "reputation");
				}
			}
		}
		// One war-victor milestone per victor.
		Milestones milestones = Milestones.forServer(ctx instanceof ServerPayloadContext s ? s.server() : null);
		for (UUID player : WarScoring.victors(ctx.contributions().participants(), sides, win)) {
			try {
				milestones.recordWarVictor(player);
			} catch (RuntimeException | LinkageError failure) {
				NeroEventsTelemetry.captureHandledException(failure, TELEMETRY_SOURCE, "milestones");
			}
		}
		// `win` is Side.A/Side.B by construction here, so the mapping below is total.
		Identifier winner = win == WarSides.Side.A ? a : b;
		Identifier loser = lose == WarSides.Side.A ? a : b;
		WarChannel.resolved(winner, scoring.score(win), true);
		WarChannel.resolved(loser, scoring.score(lose), false);
		// The outcome is SUCCESS even when awards, reputation writes or milestones failed.
		state.outcome = EventOutcome.SUCCESS;
		return state.outcome;
	}

	/**
	 * Best-effort victor awards: each player with a positive line for a known faction is awarded once and
	 * told the result. One failing record does not stop the others. Returns how many awards applied.
	 */
	static int awardVictors(@Nullable WarWorld world, List<WarScoring.ReputationLine> lines, String factionName) {
		if (world == null || lines.isEmpty()) {
			return 0;
		}
		Set<Identifier> known;
		try {
			known = world.factionIds();
		} catch (RuntimeException | LinkageError failure) {
			NeroEventsTelemetry.captureHandledException(failure, TELEMETRY_SOURCE, "reputation");
			return 0;
		}
		Set<UUID> paid = new HashSet<>();
		int gained = 0;
		for (WarScoring.ReputationLine line : lines) {
			// paid.add is the last test, so a player is marked paid only by a line that passes the
			// other checks. It also counts as paid even if the award then throws. Later lines for
			// the same player are ignored.
			if (line.delta() <= 0 || line.faction() == null || !known.contains(line.faction())
					|| !paid.add(line.player())) {
				continue; // nothing to award, unknown faction, or already awarded
			}
			int applied;
			try {
				applied = world.awardVictory(line.player(), line.faction(), line.delta());
			} catch (RuntimeException | LinkageError failure) {
				NeroEventsTelemetry.captureHandledException(failure, TELEMETRY_SOURCE, "reputation");
				// A failed award is marked -1 so no message is sent. Only an exact 0 sends the
				// "none" text; any negative result stays silent and is not counted.
				applied = -1;
			}
			try {
				if (applied > 0) {
					gained++;
					world.tell(line.player(), MSG_REPUTATION_GAINED, applied, factionName);
				} else if (applied == 0) {
					world.tell(line.player(), MSG_REPUTATION_NONE, factionName);
				}
			} catch (RuntimeException | LinkageError failure) {
				NeroEventsTelemetry.captureHandledException(failure, TELEMETRY_SOURCE, "feedback");
			}
		}
		return gained;
	}

	@Override
	public void onCleanup(PayloadContext ctx, Config config, State state) {
		// Registry removal and the pot clear come before the world lookup, so they still happen if
		// the adapter throws. Credits not yet drained are discarded.
		LIVE.remove(ctx.instance().id());
		state.pending.clear();
		WarWorld world;
		try {
			world = worlds.apply(ctx);
		} catch (RuntimeException | LinkageError failure) {
			// Cleanup must survive faction-adapter faults; beacons are left in place.
			NeroEventsTelemetry.captureHandledException(failure, TELEMETRY_SOURCE, "cleanup");
			return;
		}
		if (world == null) { // no world: nothing to remove
			return;
		}
		for (WarScoring.Objective o : state.objectives()) {
			world.removeBeacon(o.pos());
		}
	}

	// region Persistence

	@Override
	public CompoundTag saveState(State state) {
		CompoundTag tag = new CompoundTag();
		if (state.sideA != null) {
			tag.putString("sideA", state.sideA.toString());
		}
		if (state.sideB != null) {
			tag.putString("sideB", state.sideB.toString());
		}
		ListTag list = new ListTag();
		for (WarScoring.Objective o : state.objectives()) {
			CompoundTag entry = new CompoundTag();
			entry.putInt("index", o.index());
			entry.putInt("x", o.pos().getX());
			entry.putInt("y", o.pos().getY());
			entry.putInt("z", o.pos().getZ());
			entry.putByte("owner", (byte) sideByte(o.owner()));
			entry.putInt("progress", o.progress());
			entry.putLong("lastCaptureAt", o.lastCaptureAt());
			list.add(entry);
		}
		tag.put("objectives", list);
		WarScoring scoring = state.scoring;
		if (scoring != null) {
			tag.putInt("scoreA", scoring.score(WarSides.Side.A));
			tag.putInt("scoreB", scoring.score(WarSides.Side.B));
			// Hold fractions are saved so partial hold progress survives a restart alongside the
			// whole scores.
			tag.putDouble("holdFractionA", scoring.holdFraction(WarSides.Side.A));
			tag.putDouble("holdFractionB", scoring.holdFraction(WarSides.Side.B));
		}
		if (state.resolved) {
			tag.putBoolean("resolved", true);
			tag.putString("outcome", (state.outcome == null ? EventOutcome.ENDED : state.outcome).name());
		}
		return tag;
	}

	@Override
	public State loadState(EventInstance instance, Config config, CompoundTag tag) {
		State state = new State();
		Identifier a = Identifier.tryParse(tag.getStringOr("sideA", ""));
		Identifier b = Identifier.tryParse(tag.getStringOr("sideB", ""));
		// A missing or unparseable side throws, so this instance cannot be loaded. An absent key
		// reads as empty and is rejected explicitly as well.
		if (a == null || b == null || tag.getStringOr("sideA", "").isEmpty() || tag.getStringOr("sideB", "").isEmpty()) {
			// A state without both sides cannot be resumed.
			throw new IllegalStateException("faction_war state has no sides");
		}
		state.sideA = a;
		state.sideB = b;
		ListTag list = tag.getListOrEmpty("objectives");
		for (int i = 0; i < list.size(); i++) {
			CompoundTag entry = list.getCompoundOrEmpty(i);
			// A missing index falls back to the list position, coordinates fall back to 0, and
			// lastCaptureAt falls back to -1.
			WarScoring.Objective o = new WarScoring.Objective(entry.getIntOr("index", i),
					new BlockPos(entry.getIntOr("x", 0), entry.getIntOr("y", 0), entry.getIntOr("z", 0)));
			byte owner = entry.getByteOr("owner", WarBeaconBlockEntity.NONE);
			o.restore(owner == WarBeaconBlockEntity.SIDE_A ? WarSides.Side.A
					: owner == WarBeaconBlockEntity.SIDE_B ? WarSides.Side.B : null,
					entry.getIntOr("progress", 0), entry.getLongOr("lastCaptureAt", -1L));
			state.restored.add(o);
		}
		WarScoring scoring = new WarScoring(config.rules(), state.restored);
		scoring.restoreScores(tag.getIntOr("scoreA", 0), tag.getIntOr("scoreB", 0),
				tag.getDoubleOr("holdFractionA", 0.0D), tag.getDoubleOr("holdFractionB", 0.0D));
		state.scoring = scoring;
		if (tag.getBooleanOr("resolved", false)) {
			state.resolved = true;
			state.outcome = outcomeOf(tag.getStringOr("outcome", ""));
		}
		return state;
	}

	/**
	 * An unknown or missing outcome name loads as ENDED.
	 */
	private static EventOutcome outcomeOf(String name) {
		for (EventOutcome outcome : EventOutcome.values()) {
			if (outcome.name().equals(name)) {
				return outcome;
			}
		}
		return EventOutcome.ENDED;
	}

	@Override
	public ResumeResult onResume(PayloadContext ctx, Config config, State state) {
		// A resolved war only needs its sides back; a live war re-checks its beacons and refreshes names.
		WarWorld world = available.getAsBoolean() ? worlds.apply(ctx) : null;
		WarScoring loaded = state.scoring;
		Identifier a = state.sideA;
		Identifier b = state.sideB;
		// The war is refused when the integration is unavailable, no world is produced, or load
		// left scoring or sides unset.
		if (world == null || loaded == null || a == null || b == null) {
			return ResumeResult.refuse("no_factions");
		}
		// A resolved war skips beacon checks and name refresh. It is re-registered only so forget
		// can find its sides and tick replays the stored outcome. Its names and live text stay
		// empty.
		if (state.resolved) {
			state.sides = new WarSides(a, b);
			LIVE.put(ctx.instance().id(), state);
			return ResumeResult.ok();
		}
		int colourA = WarColours.of(a);
		int colourB = WarColours.of(b);

		// Keep objectives whose beacon still stands; re-place missing ones where placement is allowed.
		List<WarScoring.Objective> kept = new ArrayList<>();
		for (WarScoring.Objective o : loaded.objectives()) {
			// A beacon still held by this instance keeps its saved progress. A re-placed beacon is
			// kept with its saved progress too.
			if (world.holdsBeacon(o.pos(), ctx.instance().id())) {
				kept.add(o);
			} else if (placeable(ctx, world, o.pos()) && world.placeBeacon(o.pos(), ctx.instance().id(), o.index(),
					colourA, colourB, config.captureTicks(), config.captureRadius())) {
				kept.add(o);
			}
		}
		if (kept.isEmpty()) {
			return ResumeResult.refuse("objectives_lost");
		}
		// Scoring is rebuilt from the kept objectives only. Objectives that could not be kept or
		// re-placed drop out, while both scores and hold fractions carry over.
		WarScoring scoring = new WarScoring(config.rules(), kept);
		scoring.restoreScores(loaded.score(WarSides.Side.A), loaded.score(WarSides.Side.B),
				loaded.holdFraction(WarSides.Side.A), loaded.holdFraction(WarSides.Side.B));
		state.scoring = scoring;
		// The restored list is only needed between load and resume.
		state.restored.clear();
		state.sides = new WarSides(a, b);
		state.nameA = sideName(world.displayName(a), a); // names refresh on resume
		state.nameB = sideName(world.displayName(b), b);
		state.objectiveText = text(state);
		LIVE.put(ctx.instance().id(), state);
		return ResumeResult.ok();
	}

	// endregion Persistence

	/**
	 * Mutable runtime state: the sides, scoring, pending credits, restored objectives and live-only
	 * display caches ({@code objectiveText}, side names). Sides persist by id.
	 */
	public static final class State implements PayloadState {

		@Nullable
		Identifier sideA;
		@Nullable
		Identifier sideB;
		/** Display-name caches, set at start and on resume; never a scoring input. */
		String nameA = "";
		String nameB = "";
		@Nullable
		WarScoring scoring;
		@Nullable
		WarSides sides;
		final PendingCredits pending = new PendingCredits();
		int ticks;
		boolean resolved;
		@Nullable
		EventOutcome outcome;
		/** The live score line, cached for readers. */
		String objectiveText = "";
		/** Persisted objectives between load and the first resume. */
		final List<WarScoring.Objective> restored = new ArrayList<>();

		public @Nullable Identifier sideA() {
			return sideA;
		}

		public @Nullable Identifier sideB() {
			return sideB;
		}

		public @Nullable WarScoring scoring() {
			return scoring;
		}

		public @Nullable WarSides sides() {
			return sides;
		}

		public PendingCredits pending() {
			return pending;
		}

		public List<WarScoring.Objective> objectives() {
			WarScoring s = scoring;
			return s == null ? List.copyOf(restored) : s.objectives();
		}

		public String objectiveText() {
			return objectiveText;
		}
	}

	/**
	 * Validated config: objective layout, capture timing, scoring and the reputation deltas for winners
	 * and losers.
	 */
	public record Config(
			int objectiveCount,
			int objectiveSpread,
			int captureRadius,
			int captureTicks,
			int capturePoints,
			int holdPointsPer100Ticks,
			int winScore,
			int reputationWin,
			int reputationLoss) implements PayloadConfig {

		/**
		 * These values match the codec defaults field for field; keep the two in step.
		 */
		public static final Config DEFAULTS = new Config(3, 48, 6, 600, 10, 1, 0, 10, 5);

		/**
		 * Out-of-range values fail decoding rather than being clamped.
		 */
		static final MapCodec<Config> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
				Codec.intRange(1, 5).optionalFieldOf("objective_count", 3).forGetter(Config::objectiveCount),
				Codec.intRange(16, 96).optionalFieldOf("objective_spread", 48).forGetter(Config::objectiveSpread),
				Codec.intRange(3, 12).optionalFieldOf("capture_radius", 6).forGetter(Config::captureRadius),
				Codec.intRange(200, 6000).optionalFieldOf("capture_ticks", 600).forGetter(Config::captureTicks),
				Codec.intRange(1, 100).optionalFieldOf("capture_points", 10).forGetter(Config::capturePoints),
				Codec.intRange(0, 20).optionalFieldOf("hold_points_per_100_ticks", 1)
						.forGetter(Config::holdPointsPer100Ticks),
				Codec.intRange(0, 10_000).optionalFieldOf("win_score", 0).forGetter(Config::winScore),
				Codec.intRange(0, 100).optionalFieldOf("reputation_win", 10).forGetter(Config::reputationWin),
				Codec.intRange(0, 100).optionalFieldOf("reputation_loss", 5).forGetter(Config::reputationLoss)
		).apply(inst, Config::new));

		WarScoring.Rules rules() {
			return new WarScoring.Rules(captureTicks, capturePoints, holdPointsPer100Ticks, winScore);
		}
	}
}
