package za.co.weldedor.neroevents.participation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.ContributionTable;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.reward.RewardShare;
import za.co.weldedor.neroevents.reward.RewardSplit;

/**
 * A {@link ContributionTable} weighting each {@link ContributionTable.Kind} by its
 * {@link ContributionPolicy} weight ({@link ContributionPolicy#weightOf}). Unsynchronised.
 *
 * <p>The first {@link #sweep} that finds someone absent only starts the clock. Decay is
 * applied once per elapsed inactivity window — repeated sweeps inside one window apply no
 * further factor — and returning inside the bounds or any new credit clears the window.
 */
public final class WeightedContributionTable implements ContributionTable {

    /**
     * Per-player cap on distinct once-keys. At the cap the next distinct key is ignored
     * (no weight, no key recorded).
     */
    public static final int ONCE_KEY_CAP = 256;

    /** Raw-share scale (parts per million) used by {@link #ranked()}. */
    private static final long SCALE = 1_000_000L;

    /** One player's earned weight, split by kind. */
    static final class Entry {
        double weight;
        final EnumMap<Kind, Double> perKind = new EnumMap<>(Kind.class);
        /**
         * -1 means "not currently outside". Any value of 0 or more is the tick the current absence
         * began.
         */
        long outsideSince = -1L;
        /**
         * This counts the inactivity windows already applied in the current absence, so a window
         * never decays twice.
         */
        long decayWindowsApplied;
        // Once-per-player credit keys, prefixed with the kind name.
        final Set<String> onceKeys = new LinkedHashSet<>();

        /** True if this entry earned damage, loot or objective weight. */
        boolean hasActionWeight() {
            // SURVIVAL is left out, so survival credit alone never qualifies an entry for more
            // survival.
            return perKind.containsKey(Kind.DAMAGE)
                || perKind.containsKey(Kind.LOOT)
                || perKind.containsKey(Kind.OBJECTIVE);
        }
    }

    private final ContributionPolicy policy;
    /** Invoked once per participant on their first credit. */
    private ContributionListener listener;

    private final Map<UUID, Entry> entries = new HashMap<>();
    /** Players ever credited — keeps the first-credit notification from firing twice. */
    private final Set<UUID> firstCredited = new HashSet<>();
    /** Keeps the once-key cap diagnostic to a single log line per table. */
    private boolean onceCapLogged;

    public WeightedContributionTable(ContributionPolicy policy, ContributionListener listener) {
        // A null policy falls back to DEFAULT, not to the config-backed policy.
        this.policy = policy == null ? ContributionPolicy.DEFAULT : policy;
        this.listener = listener == null ? ContributionListener.NONE : listener;
    }

    public ContributionPolicy policy() {
        return policy;
    }

    public void listener(ContributionListener listener) {
        this.listener = listener == null ? ContributionListener.NONE : listener;
    }

    /** A credit needs a player, a kind and a positive, finite amount. */
    private static boolean valid(UUID player, Kind kind, double amount) {
        return player != null && kind != null && amount > 0.0
            && !Double.isInfinite(amount) && !Double.isNaN(amount);
    }

    @Override
    public void credit(UUID player, Kind kind, double amount) {
        if (!valid(player, kind, amount)) {
            return;
        }
        // a survival credit only counts for an entry that already earned action weight.
        if (kind == Kind.SURVIVAL) {
            // Survival for a player with no action weight is dropped without creating an entry.
            Entry existing = entries.get(player);
            if (existing == null || !existing.hasActionWeight()) {
                return;
            }
        }
        apply(player, kind, amount);
    }

    @Override
    public boolean creditOnce(UUID player, Kind kind, String onceKey, double amount) {
        if (!valid(player, kind, amount) || onceKey == null) {
            return false;
        }
        Entry existing = entries.get(player);
        // survival can never create an entry or credit one without action weight.
        if (kind == Kind.SURVIVAL && (existing == null || !existing.hasActionWeight())) {
            return false;
        }
        // The kind prefix keeps the same onceKey under LOOT and SURVIVAL as separate keys.
        String key = kind.name() + ":" + onceKey;
        if (existing != null) {
            if (existing.onceKeys.contains(key)) {
                return false;
            }
            // The cap counts keys of every kind together. A player without an entry has no keys,
            // so the cap cannot stop the first credit.
            if (existing.onceKeys.size() >= ONCE_KEY_CAP) {
                // valid, new-but-capped key: ignore, log once per table.
                if (!onceCapLogged) {
                    onceCapLogged = true;
                    NeroEventsCommon.LOGGER.debug(
                        "[NeroEvents] A contribution entry reached {} once-keys; further once-credits are ignored for it.",
                        ONCE_KEY_CAP);
                }
                return false;
            }
        }
        Entry entry = apply(player, kind, amount);
        entry.onceKeys.add(key);
        return true;
    }

    private Entry apply(UUID player, Kind kind, double amount) {
        Entry entry = entries.computeIfAbsent(player, p -> new Entry());
        // Weight is kind-weighted while perKind holds raw amounts. Under DEFAULT, LOOT 1.0 adds
        // 25.0 to weight and 1.0 to perKind.
        entry.weight += policy.weightOf(kind, amount);
        entry.perKind.merge(kind, amount, Double::sum);
        // Any credit clears the inactivity window.
        entry.outsideSince = -1L;
        entry.decayWindowsApplied = 0L;
        // firstCredited outlives sweep removal, so a forfeited player who earns again is not
        // re-notified. Only forget and clear reset it.
        if (firstCredited.add(player)) {
            listener.onFirstCredit(player);
        }
        return entry;
    }

    private boolean isCredited(Entry entry) {
        // weight > 0 also matters when creditFloor is 0 or below. With floor 1.0, an entry at 0.9
        // is kept but not counted.
        return entry.weight >= policy.creditFloor() && entry.weight > 0.0;
    }

    @Override
    public int participantCount() {
        int count = 0;
        for (Entry entry : entries.values()) {
            if (isCredited(entry)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public double share(UUID player) {
        Entry own = player == null ? null : entries.get(player);
        if (own == null || !isCredited(own)) {
            return 0.0;
        }
        // Only credited weight enters the total, so below-floor entries do not dilute anyone's
        // share.
        double total = 0.0;
        for (Entry entry : entries.values()) {
            if (isCredited(entry)) {
                total += entry.weight;
            }
        }
        return total <= 0.0 ? 0.0 : own.weight / total;
    }

    @Override
    public Set<UUID> participants() {
        Set<UUID> out = new HashSet<>();
        for (Map.Entry<UUID, Entry> entry : entries.entrySet()) {
            if (isCredited(entry.getValue())) {
                out.add(entry.getKey());
            }
        }
        return Set.copyOf(out);
    }

    @Override
    public void forget(UUID player) {
        entries.remove(player);
        // Clear the first-credit dedupe too — a later credit notifies again.
        firstCredited.remove(player);
    }

    @Override
    public void clear() {
        entries.clear();
        firstCredited.clear();
    }

    @Override
    public void sweep(long now, PresenceView presence, Footprint zone) {
        if (presence == null || zone == null) {
            return;
        }
        Iterator<Map.Entry<UUID, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Entry> row = it.next();
            UUID id = row.getKey();
            Entry entry = row.getValue();
            // A whole-dimension zone counts the player as inside anywhere in its dimension.
            boolean inside = presence.isOnline(id) && (zone.wholeDimension()
                ? presence.inDimension(id, zone.dimension())
                : presence.isWithin(id, zone));
            if (inside) {
                entry.outsideSince = -1L;
                entry.decayWindowsApplied = 0L;
                continue;
            }
            // The first absent sweep only records the start, so there is no decay yet.
            if (entry.outsideSince < 0L) {
                entry.outsideSince = now; // grace starts
                continue;
            }
            // With decay off or a non-positive window, the absence clock still runs but the weight
            // never shrinks.
            if (!policy.decay() || policy.inactivityTicks() <= 0) {
                continue;
            }
            // Example: inactivityTicks 6000, outside since 1000, now 13500 gives 2 windows. With
            // none applied yet, a 0.5 factor leaves 0.25 of the weight.
            long windows = (now - entry.outsideSince) / policy.inactivityTicks();
            if (windows < 1L || windows <= entry.decayWindowsApplied) {
                continue; // nothing new this window: no double-decay within a window
            }
            // Only the windows not yet applied are multiplied in, catching up after a long gap
            // between sweeps.
            for (long w = entry.decayWindowsApplied; w < windows; w++) {
                entry.weight *= policy.decayFactor();
            }
            entry.decayWindowsApplied = windows;
            // Removal also drops perKind and the once-keys, so a returning player can earn the
            // same once-keys again. firstCredited keeps them.
            if (entry.weight < policy.minWeight()) {
                it.remove(); // fully forfeited
            }
        }
    }

    @Override
    public long weightMilli(UUID player) {
        Entry entry = player == null ? null : entries.get(player);
        // Weights are rounded to thousandths, so anything below 0.0005 reports as 0.
        return entry == null ? 0L : Math.round(entry.weight * 1000.0);
    }

    @Override
    public List<RewardShare> ranked() {
        // Credited entries ranked (weight desc, uuid asc tie-break), weights scaled to
        // thousandths, raw shares in parts per million; eligible = raw share at or above
        // the configured floor.
        List<RankRow> rows = new ArrayList<>();
        for (Map.Entry<UUID, Entry> entry : entries.entrySet()) {
            if (isCredited(entry.getValue())) {
                rows.add(new RankRow(entry.getKey(), Math.round(entry.getValue().weight * 1000.0)));
            }
        }
        // The UUID tie-break makes the order deterministic for equal weights.
        rows.sort(Comparator.comparingLong(RankRow::weightMilli).reversed()
            .thenComparing(RankRow::player));
        long total = 0L;
        for (RankRow row : rows) {
            total += row.weightMilli();
        }
        // With DEFAULT, 0.01 becomes 10,000 parts per million.
        long floorPpm = Math.round(policy.floorEligibleRawShare() * SCALE);
        List<RewardShare> out = new ArrayList<>(rows.size());
        int rank = 1;
        for (RankRow row : rows) {
            // Weights of 3000 and 1000 milli give raw shares of 3/4 and 1/4 of SCALE. A total of
            // 0, where every credited weight rounds to 0 milli, yields 0 rather than dividing.
            long raw = total <= 0L ? 0L
                : RewardSplit.mulDiv(row.weightMilli(), SCALE, total);
            out.add(new RewardShare(row.player(), rank++, row.weightMilli(), raw, raw >= floorPpm));
        }
        return List.copyOf(out);
    }

    @Override
    public Map<Kind, Double> breakdown(UUID player) {
        Entry entry = player == null ? null : entries.get(player);
        return entry == null ? Map.of() : Map.copyOf(entry.perKind);
    }

    @Override
    public boolean holds(UUID player) {
        // This stays true for a player whose entry decayed away, through firstCredited, until
        // forget or clear.
        return player != null
            && (entries.containsKey(player) || firstCredited.contains(player));
    }
}
