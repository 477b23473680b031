package za.co.weldedor.neroevents.privacy;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.data.NeroEventsData;
import za.co.weldedor.neroevents.reward.RewardConfig;
import za.co.weldedor.neroevents.reward.RewardCrateState;
import za.co.weldedor.neroevents.reward.RewardLedgerState;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * The periodic privacy purge for the reward ledger, the reward crate and the per-player export
 * files, and the export-file eraser registered with the data stores.
 */
public final class EventsPrivacy {
    /**
     * The once-per-interval purge gate, isolated so its cadence is testable without a live server.
     *
     * <p>Keyed on the server instance as well as the clock: a new server instance always runs.
     */
    public static final class PurgeSchedule {
        @Nullable private Object lastServer;
        private long lastPurgeAt = Long.MIN_VALUE;
        private boolean newServer;

        /**
         * Whether a purge is due for {@code server} at {@code now}, given a cadence of {@code
         * intervalTicks}. Records the attempt when it is, so a failed purge waits another interval.
         */
        public boolean due(Object server, long now, long intervalTicks) {
            // This compares identity, not equals. A different server instance counts as new, so
            // the first tick after a world load is due even inside the interval.
            newServer = server != lastServer;
            // Long.MIN_VALUE means no attempt yet and is tested before the subtraction. The max(1,
            // ...) means a zero or negative interval still allows at most one pass per clock
            // value.
            if (!newServer && lastPurgeAt != Long.MIN_VALUE && now - lastPurgeAt < Math.max(1, intervalTicks)) {
                return false;
            }
            // These are recorded before the purge runs, so a purge that throws still waits a full
            // interval.
            lastServer = server;
            lastPurgeAt = now;
            return true;
        }

        /** Whether the most recent {@link #due} call saw a server it had not seen. */
        public boolean wasNewServer() {
            return newServer;
        }

        /** The clock at the last attempt. */
        public long lastPurgeAt() {
            return lastPurgeAt;
        }
    }

    /** What one purge pass removed. */
    public record Purged(int ledgerRows, int crateEntries, int exportFiles) {
        /** Whether the pass removed anything worth a log line. */
        public boolean any() {
            return ledgerRows > 0 || crateEntries > 0 || exportFiles > 0;
        }
    }

    private static final PurgeSchedule SCHEDULE = new PurgeSchedule();
    private static boolean exportEraserRegistered;

    private EventsPrivacy() {}

    /** The clock at the last purge attempt, or {@link Long#MIN_VALUE} before any. */
    public static long lastPurgeAt() {
        return SCHEDULE.lastPurgeAt();
    }

    /**
     * The per-tick purge: at most once per {@code privacyPurgeIntervalMinutes}, drops expired ledger
     * rows, crate entries and export files. A failure is reported to telemetry and never propagates
     * into the server tick.
     */
    public static void tick(MinecraftServer server, long now) {
        try {
            RewardConfig cfg = RewardConfig.fromConfig();
            // Minutes become ticks at 1200 per minute; for example, 30 minutes is 36,000 ticks.
            // The long literal keeps the product out of int range.
            if (!SCHEDULE.due(server, now, cfg.privacyPurgeIntervalMinutes * 1200L)) {
                return;
            }
            // The clamp warning is only logged on the first due tick for a server instance, not on
            // every interval.
            if (SCHEDULE.wasNewServer() && cfg.retentionClamped()) {
                NeroEventsCommon.LOGGER.warn(
                        "[NeroEvents] A reward retention setting is above privacyRetentionHardCapDays;"
                                + " using the hard cap.");
            }
            // The schedule runs on the tick clock, but expiry is judged on wall-clock epoch
            // milliseconds.
            Purged purged =
                    purgeAll(
                            RewardLedgerState.get(server),
                            RewardCrateState.get(server),
                            PrivacyExport.directory(server),
                            System.currentTimeMillis(),
                            cfg);
            if (purged.any()) {
                NeroEventsCommon.LOGGER.info(
                        "[NeroEvents] privacy purge: {} ledger row(s), {} crate entr(y/ies), {} export file(s) removed",
                        purged.ledgerRows(),
                        purged.crateEntries(),
                        purged.exportFiles());
            }
        } catch (RuntimeException | LinkageError failure) {
            // LinkageError is caught as well, so a missing or incompatible class also stays out of
            // the server tick.
            NeroEventsTelemetry.captureHandledException(failure, "privacy", "purge");
        }
    }

    /**
     * One purge pass, against explicit stores and an explicit directory rather than live server
     * statics, so it is exercisable against real files rather than a live server. A {@code null}
     * store or a missing directory contributes nothing rather than failing the sweep.
     */
    public static Purged purgeAll(
            RewardLedgerState ledger,
            RewardCrateState crates,
            @Nullable Path exports,
            long nowEpochMillis,
            RewardConfig cfg) {
        // A null ledger or crate store contributes zero instead of failing the pass.
        int rows = ledger == null ? 0 : ledger.purgeExpired(nowEpochMillis, cfg.ledgerDays());
        int entries = crates == null ? 0 : crates.purgeExpired(nowEpochMillis, cfg.crateDays());
        // Export files use the retention hard cap, not the ledger or crate days. PrivacyExport
        // then clamps this to between 1 and 7 days.
        int files = PrivacyExport.purgeExpired(exports, nowEpochMillis, cfg.retentionHardCapDays());
        return new Purged(rows, entries, files);
    }

    /** Register the export-file eraser exactly once. Idempotent across repeated calls. */
    public static synchronized void registerExportEraser() {
        if (exportEraserRegistered) {
            return;
        }
        // The flag is set before the store is added. Together with synchronized, this makes
        // check-and-register atomic.
        exportEraserRegistered = true;
        NeroEventsData.addStore(
                exportEraser(server -> server == null ? null : PrivacyExport.directory(server)));
    }

    /**
     * The export-file eraser against an explicit directory resolver, so its wiring is exercisable
     * against real files rather than a live server. Erasing also forgets the player's export
     * cooldown; its backup is a no-op.
     */
    public static NeroEventsData.StoreEraser exportEraser(Function<MinecraftServer, Path> directory) {
        return new NeroEventsData.StoreEraser() {
            @Override
            public String name() {
                return "exports";
            }

            @Override
            public void erase(MinecraftServer server, UUID player) {
                PrivacyExport.delete(directory.apply(server), player);
                // Forgetting the cooldown lets an erased player export again at once.
                EventsPrivacyActions.cooldown().forget(player);
            }

            @Override
            public void backupNow(MinecraftServer server) {}
        };
    }
}
