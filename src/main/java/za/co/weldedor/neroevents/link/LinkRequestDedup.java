package za.co.weldedor.neroevents.link;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkActionResult;

/**
 * Request-id idempotency for the bridge actions.
 *
 * <p>A client can retry (flaky network, a double-tapped button). The client passes
 * {@code requestId}; a repeat of the same {@code (actionType, requestId)} for the same
 * player returns the original result instead of mutating again.
 *
 * <p>PER-PLAYER STORE, not global: each player gets an independent bounded store, so one
 * player can evict only their own oldest entries:
 *
 * <ul>
 *   <li>{@value #PER_PLAYER} entries per player;</li>
 *   <li>a {@value #TTL_MS} ms staleness cutoff (entries live their retry window, not forever);</li>
 *   <li>a {@value #MAX_PLAYERS}-player ceiling bounding overall memory, evicting the
 *       least-recently-touched player.</li>
 * </ul>
 *
 * <p>A pruned or evicted entry degrades a late retry to the live mutation.
 *
 * <p>Pure logic — no Minecraft types. Member methods are synchronized.
 */
final class LinkRequestDedup {
    /** Idempotency entries kept per player — independent of every other player. */
    static final int PER_PLAYER = 64;

    /** Staleness cutoff: an entry older than this no longer dedups. */
    static final long TTL_MS = 10L * 60_000L;

    /** Tracked-player ceiling. A player flood flushes the oldest store. */
    static final int MAX_PLAYERS = 4096;

    /** Longest accepted request id. */
    static final int MAX_REQUEST_ID = 64;

    private record Remembered(LinkActionResult result, long at) {}

    /** Per-player entry store, access-ordered (least-recently-touched first). */
    private final LinkedHashMap<java.util.UUID, LinkedHashMap<String, Remembered>> byPlayer =
            new LinkedHashMap<>(16, 0.75f, true);

    /** Previously-returned result for this exact {@code (action, requestId)}, or {@code null}. */
    @Nullable
    synchronized LinkActionResult lookup(UUID player, String action, @Nullable String requestId, long now) {
        // A missing, blank or over-long request id gives no key, so the call is not deduplicated
        // and runs live.
        String key = key(action, requestId);
        if (key == null || player == null) return null;
        // `byPlayer` is access-ordered, so a lookup also counts as a touch and delays this
        // player's eviction.
        LinkedHashMap<String, Remembered> mine = byPlayer.get(player);
        if (mine == null) return null;
        // Prune before reading so that an entry at or past TTL_MS never answers a retry.
        prune(mine, now);
        Remembered hit = mine.get(key);
        return hit == null ? null : hit.result();
    }

    /** Remember the result of an executed action so an exact retry does not mutate again. */
    synchronized void remember(UUID player, String action, @Nullable String requestId, LinkActionResult result, long now) {
        String key = key(action, requestId);
        if (key == null || player == null || result == null) return;
        LinkedHashMap<String, Remembered> mine = byPlayer.get(player);
        if (mine == null) {
            // Bound overall memory by flushing the least-recently-touched player's store.
            while (byPlayer.size() >= MAX_PLAYERS) {
                Iterator<UUID> it = byPlayer.keySet().iterator();
                it.next();
                it.remove();
            }
            mine = new LinkedHashMap<>();
            byPlayer.put(player, mine);
        }
        prune(mine, now);
        // Removing first moves a repeated key to the newest end of the insertion-ordered store. A
        // plain put would keep its old position, and the entry would be capped out early.
        mine.remove(key);
        mine.put(key, new Remembered(result, now));
        // Cap the per-player store (drop eldest).
        while (mine.size() > PER_PLAYER) {
            Iterator<String> it = mine.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** Drop a player's history. */
    synchronized void forget(UUID player) {
        byPlayer.remove(player);
    }

    /** True if this player holds any remaining dedup history. */
    synchronized boolean holdsAnyFor(UUID player) {
        LinkedHashMap<String, Remembered> mine = byPlayer.get(player);
        return mine != null && !mine.isEmpty();
    }

    synchronized void clear() {
        byPlayer.clear();
    }

    private static void prune(LinkedHashMap<String, Remembered> mine, long now) {
        // The cutoff is inclusive. Example: an entry at t=1000 with TTL 600000 is pruned at
        // now=601000.
        mine.values().removeIf(r -> (now - r.at()) >= TTL_MS);
    }

    /** Namespace a client request id by action; {@code null} when absent or out of bounds. */
    @Nullable
    private static String key(String action, @Nullable String requestId) {
        if (requestId == null || requestId.isBlank() || requestId.length() > MAX_REQUEST_ID) {
            return null;
        }
        // The NUL separator keeps action and request id apart, so "ab"+"c" and "a"+"bc" give
        // different keys.
        return action + "\0" + requestId;
    }
}
