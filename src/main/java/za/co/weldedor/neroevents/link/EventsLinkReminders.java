package za.co.weldedor.neroevents.link;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The players who are waiting on a call, and the calls each of them is waiting on.
 *
 * <p>Held in memory only. Each player's calls are kept by instance id, with a flag recording whether
 * the "starts soon" reminder has already been sent.
 */
final class EventsLinkReminders {

    /** The hard roof on one player's list, whatever the config says. */
    static final int HARD_CAP = 16;

    /** The most players this will hold reminders for at once. Beyond it the least recently used is evicted. */
    static final int MAX_PLAYERS = 4096;

    /**
     * Access order (the third argument true): every get moves a player to the end, so the first
     * entry is the least recently used, which eviction below relies on. Reads through
     * instancesFor, count and holdsAnyFor refresh a player too.
     */
    private final LinkedHashMap<UUID, LinkedHashMap<UUID, Boolean>> byPlayer =
            new LinkedHashMap<>(16, 0.75f, true);

    enum Result {
        ADDED, REMOVED, UNCHANGED, FULL
    }

    /**
     * Remember, or forget, a call for a player.
     *
     * <p>Remembering is capped twice: per player at {@code min(HARD_CAP, max)} (at least one), and overall
     * at {@link #MAX_PLAYERS} by evicting the least-recently-used player. {@code enabled=false} forgets the
     * call.
     */
    synchronized Result set(UUID player, UUID instance, boolean enabled, int max) {
        // A null player or call is ignored rather than stored.
        if (player == null || instance == null) return Result.UNCHANGED;
        LinkedHashMap<UUID, Boolean> mine = byPlayer.get(player);
        if (!enabled) {
            if (mine == null || mine.remove(instance) == null) return Result.UNCHANGED;
            if (mine.isEmpty()) byPlayer.remove(player);
            return Result.REMOVED;
        }
        // Checked before the cap, so re-adding a call already held on a full list reports
        // UNCHANGED, not FULL.
        if (mine != null && mine.containsKey(instance)) return Result.UNCHANGED;
        // For example max 40 gives 16, max 5 gives 5, and max 0 or below gives 1.
        int cap = Math.max(1, Math.min(HARD_CAP, max));
        // The cap applies only to an existing list; a new player's first call always fits.
        if (mine != null && mine.size() >= cap) return Result.FULL;
        if (mine == null) {
            // Eviction runs only when a new player is added, and before the put, so the newcomer
            // is never the one evicted.
            while (byPlayer.size() >= MAX_PLAYERS) {
                // An LRU LinkedHashMap's first entry is the one no one has read for longest.
                Iterator<UUID> oldest = byPlayer.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
            mine = new LinkedHashMap<>();
            byPlayer.put(player, mine);
        }
        // FALSE means the "starts soon" reminder has not been sent yet.
        mine.put(instance, Boolean.FALSE);
        return Result.ADDED;
    }

    /**
     * The calls a player is waiting on, oldest first.
     *
     * @return instance ids, never {@code null}.
     */
    synchronized List<UUID> instancesFor(UUID player) {
        LinkedHashMap<UUID, Boolean> mine = byPlayer.get(player);
        if (mine == null) return List.of();
        // Inner maps keep insertion order, so the copy lists calls oldest first, and later changes
        // do not reach the caller.
        return List.copyOf(mine.keySet());
    }

    /** How many calls this player is waiting on. */
    synchronized int count(UUID player) {
        LinkedHashMap<UUID, Boolean> mine = byPlayer.get(player);
        return mine == null ? 0 : mine.size();
    }

    /** Every player waiting on one call. */
    synchronized List<UUID> playersFor(UUID instance) {
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<UUID, LinkedHashMap<UUID, Boolean>> e : byPlayer.entrySet()) {
            if (e.getValue().containsKey(instance)) out.add(e.getKey());
        }
        return out;
    }

    /**
     * The "starts soon" roll call for one call.
     *
     * <p>Returns the players who have not yet been told, and marks them as told.
     */
    synchronized List<UUID> takeSoonFor(UUID instance) {
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<UUID, LinkedHashMap<UUID, Boolean>> e : byPlayer.entrySet()) {
            Boolean sent = e.getValue().get(instance);
            // Each player is taken once per call; a second roll call returns only players added
            // since, or re-added after being forgotten.
            if (sent != null && !sent) {
                e.getValue().put(instance, Boolean.TRUE);
                out.add(e.getKey());
            }
        }
        return out;
    }

    /** Drop one call from every player's list, and any player left with none. */
    synchronized void forgetInstance(UUID instance) {
        for (Iterator<Map.Entry<UUID, LinkedHashMap<UUID, Boolean>>> it = byPlayer.entrySet().iterator();
                it.hasNext(); ) {
            LinkedHashMap<UUID, Boolean> mine = it.next().getValue();
            mine.remove(instance);
            if (mine.isEmpty()) it.remove();
        }
    }

    /** Keep only these calls, dropping any player left with none. */
    synchronized void retain(Set<UUID> live) {
        for (Iterator<Map.Entry<UUID, LinkedHashMap<UUID, Boolean>>> it = byPlayer.entrySet().iterator();
                it.hasNext(); ) {
            LinkedHashMap<UUID, Boolean> mine = it.next().getValue();
            // Removing from the key set removes from the map; an empty live set drops every
            // player.
            mine.keySet().retainAll(live);
            if (mine.isEmpty()) it.remove();
        }
    }

    /** Whether anyone holds any reminder. */
    synchronized boolean isEmpty() {
        return byPlayer.isEmpty();
    }

    /** Forget all of one player's reminders. */
    synchronized void forget(UUID player) {
        byPlayer.remove(player);
    }

    synchronized boolean holdsAnyFor(UUID player) {
        LinkedHashMap<UUID, Boolean> mine = byPlayer.get(player);
        return mine != null && !mine.isEmpty();
    }

    synchronized void clear() {
        byPlayer.clear();
    }
}
