package za.co.weldedor.neroevents.payload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.ContributionTable;
import za.co.weldedor.neroevents.event.PayloadContext;
import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.participation.Contributions;

/**
 * Bounded credit queue. Buffers contribution credits, caps retained
 * candidates, and lets the owning event flush them later.
 *
 * <p>The queue is a plain data structure plus an explicit {@link #drainInto}
 * step. The live sink bridges to {@link Contributions}; tests can inject a
 * recording sink via {@link #drainInto(Function, Sink)}.
 */
public final class PendingCredits {

    /** Hard cap on retained pending candidates. */
    public static final int CAP = 1024;

    /**
     * Attribution seam over the concrete credit targets, parameterized on the
     * player type {@code P} so tests can substitute a lightweight recorder
     * for {@link net.minecraft.server.level.ServerPlayer}. Production code uses
     * {@link #contributions(PayloadContext)}.
     */
    public interface Sink<P> {
        /** Credit a once-per-key loot claim; returns whether credit landed. */
        boolean loot(P player, String onceKey);

        /** Credit a supply-pod claim; returns whether credit landed. */
        boolean supplyClaim(P player, UUID podUuid);

        /** Credit objective progress. */
        boolean objective(P player, double fraction);

        /** Credit one survived wave; returns whether credit landed. */
        boolean survival(P player, int waveIndex);

        /** Credit damage from a damage source; returns whether credit landed. */
        boolean damage(DamageSource source, float amount);
    }

    /**
     * One buffered credit candidate. Player-bound candidates are applied only if
     * the player resolves at drain time.
     */
    public record Pending(@Nullable UUID player, ContributionTable.Kind kind, @Nullable String onceKey,
                          double amount, @Nullable Object attribution) {
        @Nullable
        public UUID player() {
            return player;
        }

        @Nullable
        public String onceKey() {
            return onceKey;
        }

        @Nullable
        public Object attribution() {
            return attribution;
        }
    }

    /**
     * Every access to the queue holds this object's monitor.
     */
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    /**
     * This flag is never reset, so the overflow is logged at most once per queue, even after later
     * drains or clears.
     */
    private boolean overflowLogged;

    /** Buffer a loot credit. Dropped once the queue is full. */
    public void loot(UUID player, String onceKey) {
        if (player == null || onceKey == null) return;
        add(new Pending(player, ContributionTable.Kind.LOOT, onceKey, 1.0D, null));
    }

    /** Buffer a supply-pod claim credit. */
    public void supplyClaim(UUID player, UUID podUuid) {
        if (player == null || podUuid == null) return;
        // Supply claims share the LOOT kind. The UUID attribution is what routes them to
        // supplyClaim when applied, and the "pod:" key is only used otherwise.
        add(new Pending(player, ContributionTable.Kind.LOOT, "pod:" + podUuid, 1.0D, podUuid));
    }

    /** Buffer objective progress. */
    public void objective(UUID player, double fraction) {
        if (player == null) return;
        add(new Pending(player, ContributionTable.Kind.OBJECTIVE, null, fraction, null));
    }

    /** Buffer one survived wave. */
    public void survival(UUID player, int waveIndex) {
        if (player == null) return;
        // The boxed wave index is what apply reads. The "wave:" key is not used for survival
        // credit.
        add(new Pending(player, ContributionTable.Kind.SURVIVAL, "wave:" + waveIndex, 1.0D, waveIndex));
    }

    /** Buffer damage credit. */
    public void damage(DamageSource source, float amount) {
        if (source == null || amount <= 0.0F) return;
        // Damage is not player-bound. The source itself is carried as attribution, and the amount
        // is widened to double, then narrowed back on apply.
        add(new Pending(null, ContributionTable.Kind.DAMAGE, null, amount, source));
    }

    /**
     * Drain every queued credit into the live contribution sink. Clears the
     * queue and returns the number of credits that landed. Empty queue is a
     * no-op.
     */
    public int drainInto(ServerPayloadContext ctx) {
        return drainInto(uuid -> ctx.server().getPlayerList().getPlayer(uuid), contributions(ctx));
    }

    /**
     * Generic drain used by {@link #drainInto(ServerPayloadContext)}. Player-bound
     * candidates whose player does not resolve are dropped.
     */
    public <P> int drainInto(Function<UUID, ? extends P> resolver, Sink<P> sink) {
        List<Pending> batch;
        synchronized (this) {
            // An empty queue returns 0 without calling the resolver or the sink.
            if (queue.isEmpty()) return 0;
            // The batch is copied and the queue cleared under the lock, and the batch is applied
            // after the lock is released. Credits added while the sink runs go into the emptied
            // queue for the next drain.
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        int credited = 0;
        for (Pending pending : batch) {
            if (apply(pending, resolver, sink)) {
                credited++;
            }
        }
        return credited;
    }

    private static <P> boolean apply(Pending pending, Function<UUID, ? extends P> resolver, Sink<P> sink) {
        if (pending.kind() == ContributionTable.Kind.DAMAGE) {
            // If the attribution is not a DamageSource, the credit counts as not landed.
            return pending.attribution() instanceof DamageSource source
                    && sink.damage(source, (float) pending.amount());
        }
        UUID id = pending.player();
        // Drained credits are never requeued. A player who does not resolve, e.g. an offline one
        // for the live resolver, loses those credits.
        P player = id == null ? null : resolver.apply(id);
        if (player == null) return false;

        if (pending.kind() == ContributionTable.Kind.LOOT) {
            // Routing depends on the attribution type, not on the once-key text.
            return pending.attribution() instanceof UUID pod
                    ? sink.supplyClaim(player, pod)
                    : sink.loot(player, pending.onceKey());
        }
        if (pending.kind() == ContributionTable.Kind.OBJECTIVE) {
            return sink.objective(player, pending.amount());
        }
        // Any kind other than DAMAGE, LOOT or OBJECTIVE ends here and only lands if it carries an
        // Integer wave.
        return pending.attribution() instanceof Integer wave && sink.survival(player, wave);
    }

    public synchronized int size() {
        return queue.size();
    }

    /** View of pending credits without draining them. */
    public synchronized List<Pending> snapshot() {
        return List.copyOf(queue);
    }

    /** Discard buffered credits without applying them. */
    public synchronized void clear() {
        queue.clear();
    }

    private synchronized void add(Pending pending) {
        // At the cap, the newest candidate is dropped and older ones are kept.
        if (queue.size() >= CAP) {
            if (!overflowLogged) {
                overflowLogged = true;
                NeroEventsCommon.LOGGER.debug("[NeroEvents] Pending credit queue full ({}); further credits dropped.", CAP);
            }
            return;
        }
        queue.addLast(pending);
    }

    /** Live sink routing every credit to {@link Contributions}. */
    public static Sink<ServerPlayer> contributions(PayloadContext ctx) {
        return new Sink<ServerPlayer>() {
            @Override
            public boolean loot(ServerPlayer player, String onceKey) {
                return Contributions.creditLoot(ctx, player, onceKey);
            }

            @Override
            public boolean supplyClaim(ServerPlayer player, UUID podUuid) {
                return Contributions.creditSupplyClaim(ctx, player, podUuid);
            }

            @Override
            public boolean objective(ServerPlayer player, double fraction) {
                Contributions.creditObjective(ctx, player, fraction);
                // creditObjective reports nothing back, so objective credit always counts as
                // landed.
                return true;
            }

            @Override
            public boolean survival(ServerPlayer player, int waveIndex) {
                return Contributions.creditSurvival(ctx, player, waveIndex);
            }

            @Override
            public boolean damage(DamageSource source, float amount) {
                // Damage counts as landed only when a positive amount was credited.
                return Contributions.creditDamage(ctx, source, amount) > 0.0D;
            }
        };
    }

}
