package za.co.weldedor.neroevents.privacy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory, per-player cooldown on privacy exports.
 *
 * <p>Entries expire and are swept whenever an export is attempted, so the map does not accumulate.
 */
public final class ExportCooldown {
    /**
     * This is not persisted, so every cooldown clears when the process restarts.
     */
    private final Map<UUID, Long> lastAt = new HashMap<>();

    /**
     * The seconds left on the player's cooldown, rounded up and never below one, or {@code 0} after
     * recording a new export.
     */
    public synchronized long tryAcquire(UUID player, long nowEpochMillis, long cooldownMillis) {
        // Whole-map expiry, not only this key.
        lastAt.values().removeIf(at -> nowEpochMillis - at >= cooldownMillis);

        Long previous = lastAt.get(player);
        if (previous != null) {
            // For a 60,000 ms cooldown with 30,500 ms elapsed, this gives (29,500 + 999) / 1000 =
            // 30 seconds. The max(1, ...) keeps a held entry from ever returning 0, which callers
            // read as success.
            return Math.max(1, (cooldownMillis - (nowEpochMillis - previous) + 999) / 1000);
        }
        lastAt.put(player, nowEpochMillis);
        return 0;
    }

    /** Undo {@link #tryAcquire} after an export that did not happen. */
    public synchronized void refund(UUID player) {
        // The entry is dropped whatever its age, so the next attempt is allowed at once.
        lastAt.remove(player);
    }

    /** Forget a player outright, for the eraser. */
    public synchronized void forget(UUID player) {
        lastAt.remove(player);
    }

    /** Whether the player still holds a cooldown entry. */
    public synchronized boolean holds(UUID player) {
        return lastAt.containsKey(player);
    }

    /** The number of live entries. */
    public synchronized int size() {
        return lastAt.size();
    }
}
