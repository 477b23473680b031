package za.co.weldedor.neroevents.participation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.progression.Milestones;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Participation wiring: records first participation through {@link Milestones}, keeps the
 * session set of paid (instance, player) pairs, and runs the presence sweep of every ACTIVE
 * instance's contribution table on its own cadence ({@code sweepIntervalTicks}).
 */
public final class ParticipationService {
    private final Supplier<Milestones> milestones;
    private final IntSupplier sweepIntervalTicks;
    private final Set<String> paidThisSession = new HashSet<>();
    /**
     * MIN_VALUE means "never swept", so the first tick that has a presence view always sweeps.
     */
    private long lastSweepAt = Long.MIN_VALUE;

    /** A listener recording {@code player}'s first participation; faults go to telemetry. */
    public ContributionListener listenerFor(EventInstance instance) {
        return player -> {
            try {
                // A failing milestone store is reported rather than thrown back into the credit
                // that fired this listener.
                milestones.get().recordFirstParticipation(player);
            } catch (RuntimeException | LinkageError failure) {
                NeroEventsTelemetry.captureHandledException(failure, "participation", "first_participation");
            }
        };
    }

    /**
     * Both suppliers are read on every use, so later changes to milestones or the interval take
     * effect without rebuilding the service.
     */
    public ParticipationService(Supplier<Milestones> milestones, IntSupplier sweepIntervalTicks) {
        this.milestones = milestones;
        this.sweepIntervalTicks = sweepIntervalTicks;
    }

    /**
     * Sweep every ACTIVE instance's contribution table against live presence, at most once
     * per {@code sweepIntervalTicks}. A fault in one instance's sweep is reported and the
     * remaining instances still sweep.
     *
     * @param presence which players are online/where — null skips the sweep
     */
    public void tick(List<EventInstance> live, long now, @Nullable PresenceView presence) {
        // An interval below 1 is treated as 1. With interval 20 and a sweep at 100, calls at
        // 101–119 skip and 120 sweeps.
        int interval = Math.max(1, sweepIntervalTicks.getAsInt());
        // A null presence returns before the stamp is updated, so it does not push back the next
        // sweep.
        if (presence == null || (lastSweepAt != Long.MIN_VALUE && now - lastSweepAt < interval)) {
            return;
        }
        // The stamp is set before the loop, so a faulting instance waits a full interval like the
        // rest.
        lastSweepAt = now;
        for (EventInstance instance : live) {
            if (instance.phase() == EventPhase.ACTIVE) {
                try {
                    instance.contributions().sweep(now, presence, instance.bounds());
                } catch (RuntimeException | LinkageError failure) {
                    NeroEventsTelemetry.captureHandledException(
                        failure, "participation", "sweep");
                }
            }
        }
    }

    private static String key(UUID instanceId, UUID player) {
        // UUID strings contain no "|", so the prefix and suffix matches below cannot confuse the
        // instance part with the player part.
        return instanceId + "|" + player;
    }

    /** True when any paid pair in this session belongs to {@code player}. */
    public boolean holds(UUID player) {
        String suffix = "|" + player;
        // This is a linear scan over every paid pair in the session.
        return paidThisSession.stream().anyMatch(k -> k.endsWith(suffix));
    }

    /** True once the pair has been marked paid this session. */
    public boolean paidThisSession(UUID instanceId, UUID player) {
        return paidThisSession.contains(key(instanceId, player));
    }

    /**
     * The set makes repeat marks a no-op.
     */
    public void markPaid(UUID instanceId, UUID player) {
        paidThisSession.add(key(instanceId, player));
    }

    /** Evict every pair for an instance. */
    public void forgetInstance(UUID instanceId) {
        String prefix = instanceId + "|";
        paidThisSession.removeIf(k -> k.startsWith(prefix));
    }

    /** Evict every pair for a player. */
    public void forget(UUID player) {
        String suffix = "|" + player;
        paidThisSession.removeIf(k -> k.endsWith(suffix));
    }
}
