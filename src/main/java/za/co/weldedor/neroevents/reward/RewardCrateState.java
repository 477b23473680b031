package za.co.weldedor.neroevents.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroevents.data.NeroEventsData;
import za.co.weldedor.neroevents.privacy.BackupHook;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Unclaimed reward crates — the stacks a session did not fit into a player's
 * inventory, held server-wide.
 *
 * <p>Crates live per player in the overworld {@link SavedData}: a logout, a
 * crash, or a restart keeps them, and a player claims them when next online.
 * A crate is an append-only list of {@link CrateEntry} pieces.
 */
public final class RewardCrateState extends SavedData {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "crates");
    /**
     * Always written on save; a save without the field decodes as this version, and fromData does
     * not read it.
     */
    public static final int SCHEMA_VERSION = 1;
    /** One day in milliseconds. */
    private static final long DAY_MS = 86_400_000L;

    /**
     * On-disk form of one player's crate; a missing entries list decodes as empty and is then
     * dropped by fromData.
     */
    private record PlayerCrate(UUID player, List<CrateEntry> entries) {
        static final Codec<PlayerCrate> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(PlayerCrate::player),
                CrateEntry.CODEC.listOf().optionalFieldOf("entries", List.of())
                        .forGetter(PlayerCrate::entries))
                .apply(inst, PlayerCrate::new));
    }

    private record Root(int schemaVersion, List<PlayerCrate> crates) {}

    /**
     * The xmap converts between the saved Root shape and the live state; toData runs under the
     * state's lock.
     */
    public static final Codec<RewardCrateState> CODEC = RecordCodecBuilder.<Root>create(inst -> inst.group(
            Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION)
                    .forGetter(Root::schemaVersion),
            PlayerCrate.CODEC.listOf().optionalFieldOf("crates", List.of())
                    .forGetter(Root::crates))
            .apply(inst, Root::new))
            .xmap(RewardCrateState::fromData, RewardCrateState::toData);

    public static final SavedDataType<RewardCrateState> TYPE =
            SavedDataCompat.type(ID, RewardCrateState::new, CODEC);

    private static final NeroEventsData.StoreEraser ERASER = eraser(RewardCrateState::get);

    /** player → their minted crates, oldest first. */
    private final Map<UUID, List<CrateEntry>> crates = new LinkedHashMap<>();

    public RewardCrateState() {
    }

    public static RewardCrateState get(MinecraftServer server) {
        // Always stored on the overworld, so there is one crate set per server whichever dimension
        // a player is in.
        return SavedDataRecovery.get(server.overworld(), TYPE, RewardCrateState::new, ID.toString());
    }

    /** Registers the crate eraser with the data stores. */
    public static void registerEraser() {
        NeroEventsData.addStore(ERASER);
    }

    /** An eraser for the crate store found through {@code lookup}. */
    public static NeroEventsData.StoreEraser eraser(Function<MinecraftServer, RewardCrateState> lookup) {
        return new NeroEventsData.StoreEraser() {
            @Override
            public String name() {
                return "reward_crates";
            }

            @Override
            public void erase(MinecraftServer server, UUID player) {
                lookup.apply(server).erase(player);
            }

            @Override
            public void backupNow(MinecraftServer server) {
                BackupHook.current()
                        .backup(server, name(),
                        () -> SavedDataRecovery.backupNow(server.overworld(), TYPE,
                        lookup.apply(server), ID.toString(),
                        server.registryAccess()));
            }
        };
    }

    // ---- queries and mutation ----------------------------------------------------

    /** Appends a minted crate to a player's standing crate; an empty crate is ignored. */
    public synchronized void add(UUID player, CrateEntry entry) {
        // Keeps the rule that no player maps to an empty list, which holds() and size() rely on;
        // replace, purgeExpired and fromData keep it too.
        if (player == null || entry == null || entry.empty()) {
            return;
        }
        crates.computeIfAbsent(player, id -> new ArrayList<>()).add(entry);
        setDirty();
    }

    /** The player's standing crates, oldest first — partially claimed ones included. */
    public synchronized List<CrateEntry> entriesFor(UUID player) {
        List<CrateEntry> entries = crates.get(player);
        // A copy, so callers can iterate or edit it outside the lock without changing the store.
        return entries == null ? List.of() : List.copyOf(entries);
    }

    /**
     * Replaces a player's standing crate after a claim attempt; an emptied
     * crate is removed outright.
     */
    public synchronized void replace(UUID player, List<CrateEntry> remaining) {
        List<CrateEntry> kept = new ArrayList<>();
        for (CrateEntry entry : remaining) {
            if (!entry.empty()) {
                kept.add(entry);
            }
        }
        if (kept.isEmpty()) {
            // Only marks dirty when the player actually had a crate to remove.
            if (crates.remove(player) != null) {
                setDirty();
            }
        } else {
            // Replacing an existing key keeps the player's place in the map's insertion order.
            crates.put(player, kept);
            setDirty();
        }
    }

    /** How many distinct item rows the player's standing crates hold (cap accounting). */
    public synchronized int stackCount(UUID player) {
        int count = 0;
        for (CrateEntry entry : crates.getOrDefault(player, List.of())) {
            // Counts rows, not items: a 64-item stack and a 1-item stack count one each.
            count += entry.items().size();
        }
        return count;
    }

    /**
     * Discards every standing crate older than {@code retentionDays} of the
     * given clock time — the retention contract for crates is forfeiture.
     *
     * @return the number of crate entries discarded
     */
    public synchronized int purgeExpired(long now, int retentionDays) {
        // The long cast keeps the product from overflowing int; 14 days gives 1,209,600,000 ms
        // before now.
        long cutoff = now - (long) retentionDays * DAY_MS;
        int removed = 0;
        Iterator<Map.Entry<UUID, List<CrateEntry>>> it = crates.entrySet().iterator();
        while (it.hasNext()) {
            List<CrateEntry> entries = it.next().getValue();
            int before = entries.size();
            // Inclusive: an entry stamped exactly at the cutoff is discarded. Edits the list in
            // place, which is why stored lists are always mutable ArrayLists.
            entries.removeIf(entry -> entry.at() <= cutoff);
            removed += before - entries.size();
            if (entries.isEmpty()) {
                it.remove();
            }
        }
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /** Erases one player's crates, returning how many entries went. */
    public synchronized int erase(UUID player) {
        List<CrateEntry> removed = crates.remove(player);
        if (removed != null) {
            setDirty();
            // Counts crate entries, not stacks or items.
            return removed.size();
        }
        return 0;
    }

    /** True when the player has unclaimed crate stacks standing. */
    public synchronized boolean holds(UUID player) {
        return player != null && crates.containsKey(player);
    }

    public synchronized int size() {
        return crates.size();
    }

    // ---- codec plumbing ------------------------------------------------------------

    private synchronized Root toData() {
        List<PlayerCrate> out = new ArrayList<>();
        // Each list is copied so the encoder works on a snapshot taken under the lock.
        crates.forEach((player, entries) -> out.add(new PlayerCrate(player, List.copyOf(entries))));
        return new Root(SCHEMA_VERSION, out);
    }

    private static RewardCrateState fromData(Root root) {
        RewardCrateState state = new RewardCrateState();
        for (PlayerCrate crate : root.crates()) {
            if (!crate.entries().isEmpty()) {
                // Copied into an ArrayList because the decoded list may be immutable and
                // purgeExpired removes in place.
                state.crates.put(crate.player(), new ArrayList<>(crate.entries()));
            }
        }
        return state;
    }
}
