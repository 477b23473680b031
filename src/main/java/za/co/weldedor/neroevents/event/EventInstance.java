package za.co.weldedor.neroevents.event;

import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.persist.InstanceRecord;
import za.co.weldedor.neroevents.participation.ContributionListener;
import za.co.weldedor.neroevents.participation.ContributionPolicy;
import za.co.weldedor.neroevents.participation.WeightedContributionTable;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.reward.RewardOutcome;

/**
 * Mutable state of one executing event.
 *
 * <p>The instance owns its contribution table and vote tally. The phase changes only through
 * {@link #transition}, which checks the {@link EventPhase} transition table, or {@link #force}.
 */
public final class EventInstance {
    /** Capacity of the per-instance log of emitted {@link EventSignal}s. */
    public static final int SIGNAL_LOG = 16;

    /** Default table factory: a weighted table built from the definition's policy. */
    private static final Function<EventDefinition, ContributionTable> DEFAULT_TABLES =
            def -> new WeightedContributionTable(ContributionPolicy.fromConfig(def),
                ContributionListener.NONE);

    /** Table factory. Builds a fresh table per instance from its definition. */
    private static volatile Function<EventDefinition, ContributionTable> contributionTables =
            DEFAULT_TABLES;

    private final UUID id;
    private final EventDefinition definition;
    private final Identifier dimension;
    private final @Nullable BlockPos anchor;
    private final Footprint bounds;
    private final EventOrigin origin;
    private final long seed;
    private final long createdAt;
    /**
     * Seeded from the stored seed, so an instance rebuilt with the same seed draws the same random
     * sequence.
     */
    private final RandomGenerator random;
    private final VoteTally votes = new VoteTally();
    private final ContributionTable contributions;
    private PayloadState payloadState;
    private long startsAt;
    private long endsAt;
    private EventPhase phase;
    private long phaseSince;
    private long terminalAt;
    private @Nullable EventOutcome outcome;
    private @Nullable String reason;
    private boolean cleanedUp;

    /** Opaque payload-owned state, snapshotted with the record. Empty until a payload saves. */
    private CompoundTag savedState = new CompoundTag();

    /** Cached vote decision; null until set. */
    private @Nullable VoteTally.Decision voteDecision;

    /** Wall-clock (epoch ms) creation and start times; the start time is zero until set. */
    private long wallCreatedAt = System.currentTimeMillis();
    private long wallStartedAt;

    /** How the event was rewarded; {@link RewardOutcome#NONE} until set. */
    private RewardOutcome rewardOutcome = RewardOutcome.NONE;

    /**
     * Latest live-progress sample and the coalescing window for its signal.
     * {@link #recordProgress} only marks the value dirty; {@link #takeProgressSignal} releases
     * at most one signal per window.
     */
    private int progressDone;
    private int progressTotal;
    private boolean progressDirty;
    private long lastProgressSignalAt = Long.MIN_VALUE;

    /** Coalescing window for vote-change signals, drained via {@link #takeVoteSignal}. */
    private boolean voteDirty;
    private long lastVoteSignalAt = Long.MIN_VALUE;

    /** One pending note, queued via {@link #queueNote} and drained via {@link #takeNote}. */
    record Note(String key, Object[] args) {}

    private static final int NOTE_QUEUE_CAP = 8;
    private long lastNoteAt = Long.MIN_VALUE;
    private final java.util.Deque<Note> notes = new java.util.ArrayDeque<>();

    /** Most recent signals (ring), newest at the tail. */
    private final java.util.Deque<EventSignal> signals = new java.util.ArrayDeque<>();

    /**
     * @param bounds the event's allocated {@link Footprint}
     */
    public EventInstance(UUID id, EventDefinition definition, Identifier dimension,
            @Nullable BlockPos anchor, Footprint bounds, EventOrigin origin, long seed, long createdAt,
            EventPhase initialPhase) {
        this.id = id;
        this.definition = definition;
        this.dimension = dimension;
        // The caller's position may be a mutable block pos, so an immutable copy is stored to keep
        // later changes to it from moving the anchor.
        this.anchor = anchor == null ? null : anchor.immutable();
        this.bounds = bounds;
        this.origin = origin;
        this.seed = seed;
        this.createdAt = createdAt;
        this.random = new Random(seed);
        // The table comes from whichever factory is installed at construction time; installing
        // another factory later does not affect existing instances.
        this.contributions = contributionTables.apply(definition);
        this.phase = initialPhase;
        this.phaseSince = createdAt;
        // -1 means "not yet terminal". An instance created directly in a terminal phase counts as
        // terminal from its creation time.
        this.terminalAt = initialPhase.terminal() ? createdAt : -1;
    }

    /** Installs the table factory. Null restores the default. */
    public static void setContributionTables(
            Function<EventDefinition, ContributionTable> factory) {
        contributionTables = factory == null ? DEFAULT_TABLES : factory;
    }

    public UUID id() {
        return id;
    }

    public String shortId() {
        // The first eight characters of the canonical UUID text, which is its first
        // hyphen-delimited group. It is not guaranteed to be unique across instances.
        return id.toString().substring(0, 8);
    }

    public EventDefinition definition() {
        return definition;
    }

    public Identifier dimension() {
        return dimension;
    }

    public @Nullable BlockPos anchor() {
        return anchor;
    }

    /** The event's allocated footprint. */
    public Footprint bounds() {
        return bounds;
    }

    public EventOrigin origin() {
        return origin;
    }

    public long seed() {
        return seed;
    }

    public long createdAt() {
        return createdAt;
    }

    /** The random source, seeded from {@link #seed()}. */
    public RandomGenerator random() {
        return random;
    }

    public VoteTally votes() {
        return votes;
    }

    public ContributionTable contributions() {
        return contributions;
    }

    public PayloadState payloadState() {
        return payloadState;
    }

    void payloadState(PayloadState state) {
        this.payloadState = state;
    }

    public long startsAt() {
        return startsAt;
    }

    public long endsAt() {
        return endsAt;
    }

    void timers(long startsAt, long endsAt) {
        this.startsAt = startsAt;
        this.endsAt = endsAt;
    }

    public EventPhase phase() {
        return phase;
    }

    public long phaseSince() {
        return phaseSince;
    }

    public long terminalAt() {
        return terminalAt;
    }

    public @Nullable EventOutcome outcome() {
        return outcome;
    }

    void outcome(@Nullable EventOutcome outcome) {
        this.outcome = outcome;
    }

    public @Nullable String reason() {
        return reason;
    }

    void reason(@Nullable String reason) {
        this.reason = reason;
    }

    /** The cached vote decision; null until set. */
    public @Nullable VoteTally.Decision voteDecision() {
        return voteDecision;
    }

    void voteDecision(@Nullable VoteTally.Decision decision) {
        this.voteDecision = decision;
    }

    /** Wall-clock ms the instance was created. */
    public long wallCreatedAt() {
        return wallCreatedAt;
    }

    /** Wall-clock ms the event started, or 0 if never set. */
    public long wallStartedAt() {
        return wallStartedAt;
    }

    void wallStartedAt(long wallMillis) {
        this.wallStartedAt = wallMillis;
    }

    void wallCreatedAt(long wallMillis) {
        this.wallCreatedAt = wallMillis;
    }

    /** The reward outcome, or {@link RewardOutcome#NONE} if none was set. */
    public RewardOutcome rewardOutcome() {
        return rewardOutcome;
    }

    /** Null is stored as {@link RewardOutcome#NONE}. */
    void rewardOutcome(RewardOutcome outcome) {
        this.rewardOutcome = outcome == null ? RewardOutcome.NONE : outcome;
    }

    /** Whether cleanup has already run for this instance. */
    boolean cleanedUp() {
        return cleanedUp;
    }

    void markCleanedUp() {
        this.cleanedUp = true;
    }

    /** Advances the lifecycle; the transition table rejects illegal moves. */
    public void transition(EventPhase to, long now) {
        // The check runs before any state changes, so a rejected move leaves the phase, phaseSince
        // and terminalAt untouched.
        if (!EventPhase.canTransition(phase, to))
            throw new IllegalStateException("illegal event phase transition " + phase + " → " + to);
        set(to, now);
    }

    /** Moves to {@code to} without checking the transition table. */
    void force(EventPhase to, long now) {
        set(to, now);
    }

    /**
     * phaseSince changes on every move. terminalAt is only ever written when entering a terminal
     * phase and is never reset, including after a forced move out of one.
     */
    private void set(EventPhase to, long now) {
        this.phase = to;
        this.phaseSince = now;
        if (to.terminal())
            this.terminalAt = now;
    }

    /**
     * Records the latest progress sample. Marks dirty only on an actual change; the coalesced
     * signal is drained via {@link #takeProgressSignal}.
     */
    void recordProgress(int done, int total) {
        // The sample is compared with the last recorded one, which starts at 0/0. A first sample
        // of (0, 0) therefore marks nothing dirty.
        if (done != progressDone || total != progressTotal) {
            this.progressDone = done;
            this.progressTotal = total;
            this.progressDirty = true;
        }
    }

    /**
     * Returns true — clearing the dirty flag — when the latest progress sample should be emitted:
     * it changed and at least {@code coalesceTicks} have passed since the last emitted signal.
     * The very first sample always passes. Otherwise the sample stays dirty for a later drain.
     */
    boolean takeProgressSignal(long now, int coalesceTicks) {
        if (!progressDirty) return false;
        // Long.MIN_VALUE means "never emitted" and is tested before subtracting, because now -
        // Long.MIN_VALUE would overflow. With coalesceTicks 20 and a last emit at 100, a drain at
        // 115 holds and one at 120 emits.
        if (lastProgressSignalAt != Long.MIN_VALUE && now - lastProgressSignalAt < coalesceTicks) {
            return false;
        }
        // The flag is cleared and the time stamped only when the signal is actually released.
        progressDirty = false;
        lastProgressSignalAt = now;
        return true;
    }

    /** Marks the vote state dirty; the signal is drained via {@link #takeVoteSignal}. */
    void markVoteChanged() {
        this.voteDirty = true;
    }

    /**
     * Returns true — clearing the dirty flag — when a coalesced vote signal should be emitted.
     * Same shape as {@link #takeProgressSignal}: the first change always passes immediately.
     */
    boolean takeVoteSignal(long now, int coalesceTicks) {
        if (!voteDirty) return false;
        // This uses the same sentinel and overflow guard as the progress signal.
        if (lastVoteSignalAt != Long.MIN_VALUE && now - lastVoteSignalAt < coalesceTicks) {
            return false;
        }
        voteDirty = false;
        lastVoteSignalAt = now;
        return true;
    }

    /**
     * Queues a note. Bounded; notes beyond the cap are dropped. A null key is ignored.
     */
    void queueNote(String key, Object... args) {
        // Once eight notes are queued, further notes are dropped silently.
        if (key == null || notes.size() >= NOTE_QUEUE_CAP) return;
        // The args array is cloned so a caller reusing it cannot change a queued note. Null args
        // become an empty array.
        notes.add(new Note(key, args == null ? new Object[0] : args.clone()));
    }

    /**
     * Drains at most one queued note per cool-down window; the rest of the queue is discarded,
     * including everything queued while the window has not yet passed.
     */
    java.util.Optional<Note> takeNote(long now, int coolDownTicks) {
        if (notes.isEmpty()) return java.util.Optional.empty();
        // Inside the cool-down the whole queue is cleared, not held back, so those notes are never
        // delivered.
        if (lastNoteAt != Long.MIN_VALUE && now - lastNoteAt < coolDownTicks) {
            notes.clear();
            return java.util.Optional.empty();
        }
        lastNoteAt = now;
        // The oldest queued note wins; everything queued after it is thrown away.
        Note note = notes.poll();
        notes.clear();
        return java.util.Optional.of(note);
    }

    /**
     * Records an emitted signal. Bounded: once full the oldest entry rolls off.
     */
    void logSignal(EventSignal signal) {
        // The log keeps at most 16 entries; adding a 17th drops the oldest.
        if (signals.size() >= SIGNAL_LOG) {
            signals.removeFirst();
        }
        signals.addLast(signal);
    }

    /** Snapshot of the recent signal log, oldest first. */
    public java.util.List<EventSignal> signals() {
        // A copy is returned, so callers cannot alter the log.
        return new java.util.ArrayList<>(signals);
    }

    /**
     * A read-only snapshot for UI and network. The anchor is included only when the
     * definition's location is public.
     */
    public EventView view(long now) {
        // One flag is both reported in the view and used to hide the anchor.
        boolean pub = definition.locationPublic();
        return new EventView(
            id,
            shortId(),
            definition.id(),
            definition.type(),
            definition.category(),
            definition.severity(),
            definition.display().title(),
            definition.display().whatToDo(),
            dimension,
            phase,
            origin,
            startsAt,
            endsAt,
            now,
            contributions.participantCount(),
            votes.open(),
            votes.yes(),
            votes.no(),
            pub,
            pub ? anchor : null,
            progressDone,
            progressTotal,
            outcome,
            reason);
    }

    // opaque payload state + persistence ---

    /** Null is stored as an empty tag. */
    void savedState(CompoundTag tag) {
        // This keeps savedState non-null, so toRecord can always copy it.
        this.savedState = tag == null ? new CompoundTag() : tag;
    }

    CompoundTag savedState() {
        return savedState;
    }

    /** Snapshot of this instance, by value. */
    public InstanceRecord toRecord() {
        // The payload tag is copied, so later payload writes do not alter a record already taken.
        // The participant count is captured rather than the table itself.
        return new InstanceRecord(
            id,
            definition.id(),
            definition.type(),
            dimension,
            Optional.ofNullable(anchor),
            origin,
            seed,
            createdAt,
            startsAt,
            endsAt,
            phase,
            phaseSince,
            contributions.participantCount(),
            savedState.copy());
    }
}
