package za.co.weldedor.neroevents.link;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Sliding-window rate limiter for the bridge actions.
 *
 * <p>Bounds how hard any one linked player can hammer vote / claim_rewards / remind:
 * per (player, action), at most N calls per rolling window.
 *
 * <p>Pure logic - no Minecraft types. A denied call never consumes the quota, so a player
 * who retries after the window opens isn't punished for having been told no.
 *
 * <p>Bounded: if distinct keys reach the cap, the oldest-created keys are evicted
 * (LinkedHashMap insertion order), so fresh (player, action) pairs can't grow this
 * without bound.
 */
final class LinkRateLimiter {
    static final long MINUTE = 60_000L;
    /** Hard ceiling on distinct (player, action) queues kept. */
    static final int MAX_KEYS = 4096;

    record Rule(int count, long windowMs) {}

    /** Per-action limits. Actions without rules are not limited here. */
    private final Function<String, List<Rule>> rules;

    private final LinkedHashMap<Key, Deque<Long>> calls = new LinkedHashMap<>();

    LinkRateLimiter(Function<String, List<Rule>> rules) {
        this.rules = rules;
    }

    /** The standard limits: vote 10/min, claim 6/min, remind 30/min. */
    static LinkRateLimiter standard() {
        return new LinkRateLimiter(action -> switch (action) {
            case "vote" -> List.of(new Rule(10, MINUTE));
            case "claim_rewards" -> List.of(new Rule(6, MINUTE));
            case "remind" -> List.of(new Rule(30, MINUTE));
            default -> List.of();
        });
    }

    /**
     * Try to take a slot for {@code player} performing {@code action} at {@code now}
     * (a caller-supplied clock).
     *
     * @return {@code 0} if the call is allowed (and counted), or the milliseconds to
     *         wait before this action is allowed again (call denied, not counted).
     */
    synchronized long tryAcquire(UUID player, String action, long now) {
        // A null action, or one the rules give no limits for, is never limited or recorded. A null
        // player is also let through uncounted.
        List<Rule> limits = action == null ? null : rules.apply(action);
        if (limits == null || limits.isEmpty() || player == null) {
            return 0L; // unlimited
        }

        // Prune by the longest window so the queue can't grow without bound.
        long longest = 0;
        // Pruning uses the longest window so that no rule loses a timestamp it still needs. With a
        // single rule this is just that rule's window.
        for (Rule r : limits) longest = Math.max(longest, r.windowMs());
        Key key = new Key(player, action);
        Deque<Long> seen = calls.get(key);
        if (seen != null) {
            while (!seen.isEmpty() && (now - seen.peekFirst()) >= longest) seen.pollFirst();
        }

        long deny = 0;
        if (seen != null) {
            for (Rule r : limits) {
                // Calls still inside this rule's window, oldest first.
                List<Long> inWindow = new ArrayList<>();
                for (long t : seen) if ((now - t) < r.windowMs()) inWindow.add(t);
                if (inWindow.size() >= r.count()) {
                    // The count-th most recent call must age out before we fit.
                    long freeAt = inWindow.get(inWindow.size() - r.count()) + r.windowMs();
                    // The floor of 1 keeps every denial positive, since a return of 0 means
                    // allowed.
                    deny = Math.max(deny, Math.max(1, freeAt - now));
                }
            }
        }
        if (deny > 0) return deny;

        // Eviction happens only when a new key is created. A queue emptied by pruning still counts
        // toward MAX_KEYS.
        if (seen == null) {
            // Creating a new queue: keep the map bounded by evicting the
            // oldest-created keys (LinkedHashMap insertion order).
            while (calls.size() >= MAX_KEYS) {
                // The order is insertion order, not access order. A busy key created early is
                // evicted first and loses its history.
                Iterator<Key> it = calls.keySet().iterator();
                it.next();
                it.remove();
            }
            seen = new ArrayDeque<>();
            calls.put(key, seen);
        }
        // Only allowed calls are recorded; denied ones never reach this point.
        seen.addLast(now);
        return 0L;
    }

    /** Drop a player's history. */
    synchronized void forget(UUID player) {
        calls.keySet().removeIf(k -> k.player().equals(player));
    }

    /** True if this player holds any remaining call history. */
    synchronized boolean holdsAnyFor(UUID player) {
        for (Key k : calls.keySet()) if (k.player().equals(player)) return true;
        return false;
    }

    /** Number of tracked (player, action) queues. */
    synchronized int size() {
        return calls.size();
    }

    synchronized void clear() {
        calls.clear();
    }

    private record Key(UUID player, String action) {}
}
