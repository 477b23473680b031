package za.co.weldedor.neroevents.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroevents.data.NeroEventsData;
import za.co.weldedor.neroevents.privacy.BackupHook;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Record of every payout, one {@link RewardLedgerEntry} a row. {@link #hasPaid} lets a payout check
 * whether a player was already paid for an instance, so a prize is not paid twice.
 *
 * <p>The ledger holds per-player records, so it takes part in erasure through {@link #eraser}, is
 * bounded by age through {@link #purgeExpired} and by count through the cap given to
 * {@link #record}, and takes a backup through {@link BackupHook} before an erase.</p>
 */
public final class RewardLedgerState extends SavedData {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "rewards");

    /**
     * Written on every save; a save without the field decodes as this version.
     */
    public static final int SCHEMA_VERSION = 1;
    private static final long DAY_MS = 86_400_000L;

    private record Root(int schemaVersion, List<RewardLedgerEntry> rows) {}

    /**
     * A missing "rows" field decodes as an empty ledger, so an absent or older file loads rather
     * than failing.
     */
    public static final Codec<RewardLedgerState> CODEC = RecordCodecBuilder.<Root>create(inst -> inst.group(
                    Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(Root::schemaVersion),
                    RewardLedgerEntry.CODEC.listOf()
                            .optionalFieldOf("rows", List.<RewardLedgerEntry>of()).forGetter(Root::rows))
            .apply(inst, Root::new))
            .xmap(RewardLedgerState::fromData, RewardLedgerState::toData);

    public static final SavedDataType<RewardLedgerState> TYPE = SavedDataCompat.type(
            ID, RewardLedgerState::new, CODEC);

    /** The eraser for the server's own ledger, registered by {@link #registerEraser}. */
    private static final NeroEventsData.StoreEraser ERASER = eraser(RewardLedgerState::get);

    /**
     * Kept in insertion order, oldest first. Both record and rowsFor rely on that order.
     */
    private final List<RewardLedgerEntry> rows = new ArrayList<>();

    public static RewardLedgerState get(MinecraftServer server) {
        return SavedDataRecovery.get(server.overworld(), TYPE, RewardLedgerState::new, ID.toString());
    }

    /** Add this ledger to the stores that are erased per player. */
    public static void registerEraser() {
        NeroEventsData.addStore(ERASER);
    }

    /** An eraser for a ledger reached through {@code lookup}. Erasure takes the player's rows out of
     * the ledger; {@code backupNow} saves a backup of the ledger. */
    public static NeroEventsData.StoreEraser eraser(
            Function<MinecraftServer, RewardLedgerState> lookup) {
        return new NeroEventsData.StoreEraser() {
            @Override
            public String name() {
                return "reward_ledger";
            }

            @Override
            public void erase(MinecraftServer server, UUID player) {
                // The lookup decides which ledger is erased. ERASER passes the server's own
                // ledger.
                lookup.apply(server).erase(player);
            }

            @Override
            public void backupNow(MinecraftServer server) {
                BackupHook.current().backup(server, name(),
                        () -> SavedDataRecovery.backupNow(server.overworld(), TYPE,
                                lookup.apply(server), ID.toString()));
            }
        };
    }

    /**
     * Has this player already been paid out by that instance?
     */
    public synchronized boolean hasPaid(UUID player, UUID instanceId) {
        // Linear scan, so its cost grows with the ledger size, which the cap given to record
        // bounds.
        for (RewardLedgerEntry row : rows) {
            if (row.isFor(player) && row.instanceId().equals(instanceId)) {
                return true;
            }
        }
        return false;
    }

    /** Append a row, dropping the oldest rows while more than {@code maxEntries} (at least 1) are held. */
    public synchronized RewardLedgerEntry record(RewardLedgerEntry row, int maxEntries) {
        rows.add(row);
        // A cap of zero or less still keeps the row just added. With a cap of 3 and 3 rows held, a
        // fourth row drops the row at index 0.
        while (rows.size() > Math.max(1, maxEntries)) {
            rows.remove(0);
        }
        // Marked dirty even when the row added was the one dropped, which happens at a cap of 1 or
        // less.
        setDirty();
        return row;
    }

    /**
     * Replace the summary on a recorded row, matched by identity. Does nothing if the row is no longer
     * held.
     */
    public synchronized void amend(RewardLedgerEntry row, RewardSummary summary) {
        for (int i = 0; i < rows.size(); i++) {
            // Matched by reference, not equals, so the caller must pass the object record
            // returned. Rows decoded after a reload are new objects, so a reference held from
            // before the reload matches nothing.
            if (rows.get(i) == row) {
                rows.set(i, row.withSummary(summary));
                setDirty();
                return;
            }
        }
    }

    /** A player's rows, oldest first. */
    public synchronized List<RewardLedgerEntry> rowsFor(UUID player) {
        List<RewardLedgerEntry> out = new ArrayList<>();
        for (RewardLedgerEntry row : rows) {
            if (row.isFor(player)) {
                out.add(row);
            }
        }
        return out;
    }

    public synchronized List<RewardLedgerEntry> all() {
        return List.copyOf(rows);
    }

    /**
     * Drop rows that are {@code retentionDays} old or older. Returns how many went.
     */
    public synchronized int purgeExpired(long now, int retentionDays) {
        // The long cast keeps a large retentionDays from overflowing int. With retentionDays 7 the
        // cutoff is now - 604_800_000; a row stamped exactly at the cutoff is dropped, and 0 days
        // drops every row at or before now.
        long cutoff = now - (long) retentionDays * DAY_MS;
        int before = rows.size();
        rows.removeIf(row -> row.at() <= cutoff);
        int removed = before - rows.size();
        // Only a real change marks the ledger for saving.
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /**
     * Remove every row for a player, returning how many went.
     */
    public synchronized int erase(UUID player) {
        int before = rows.size();
        rows.removeIf(row -> row.isFor(player));
        int removed = before - rows.size();
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /** Whether {@link #erase} has anything left to act on for this player. */
    public synchronized boolean holds(UUID player) {
        for (RewardLedgerEntry row : rows) {
            if (row.isFor(player)) {
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return rows.size();
    }

    /**
     * Copied under the lock, so encoding sees a fixed snapshot while other threads record.
     */
    private synchronized Root toData() {
        return new Root(SCHEMA_VERSION, List.copyOf(rows));
    }

    /**
     * Not synchronized: the state is new and not yet shared.
     */
    private static RewardLedgerState fromData(Root root) {
        RewardLedgerState state = new RewardLedgerState();
        // Rows are taken as saved; the cap is applied when recording.
        state.rows.addAll(root.rows());
        return state;
    }
}
