package za.co.weldedor.neroevents.reward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The crate store plus the claim logic — mint, admit, append, take, and give.
 *
 * <p>The pure helpers ({@link #admit} for the per-player stack cap, {@link #apply}
 * for a claim's inventory pass) carry the decisions and take no Minecraft
 * inventory in their signatures. The methods above them are the glue that
 * touches live state: the store and the online player's inventory.
 *
 * <p>What the inventory cannot take stays in the crate for a later claim. XP
 * is paid on the first claim; the remainder of a partial claim carries none.
 */
public final class RewardCrates {

    /** Grants one stack piece; returns how many items actually landed. */
    public interface InventoryModel {
        /**
         * The return value is not trusted; apply clamps it to between 0 and count.
         */
        int accept(Identifier item, int count);
    }

    public enum Status { CLAIMED, PARTIAL, EMPTY, NOT_ONLINE }

    /** The outcome of claiming everything standing for one player. */
    public record ClaimResult(int stacksGiven, int stacksRemaining, long xpGiven, Status status) {}

    /** What a claim did to one crate's contents. */
    public record ClaimPlan(List<CrateEntry> remaining, int stacksGiven, int stacksRemaining, long xpGiven) {}

    /**
     * The outcome of minting a crate: what the per-player cap kept, and what it
     * forfeited.
     */
    public record Admission(List<CrateEntry.Stack> stored, int forfeitedStacks, int forfeitedItems) {}

    /**
     * Looked up on every call rather than held, so each operation sees the current store.
     */
    private final Supplier<RewardCrateState> store;

    /**
     * In-memory crates for the session wallets. Never persisted: they vanish
     * with the server.
     */
    private final Map<UUID, List<CrateEntry>> sessionCrates = new HashMap<>();

    /** Players already told about this session's crate, once each. */
    private final Set<UUID> toldSession = new HashSet<>();

    public RewardCrates(Supplier<RewardCrateState> store) {
        this.store = store;
    }

    /**
     * Merge (same item coalesces before the cap applies), chunk into 64-count
     * stacks, and cut to the remaining room under the per-player stack cap;
     * forfeits are counted.
     */
    public static Admission admit(int existingStacks, List<CrateEntry.Stack> incoming, int cap) {
        // Insertion order follows first appearance, so when the cap cuts, earlier-listed items
        // survive.
        Map<Identifier, Integer> totals = new LinkedHashMap<>();
        for (CrateEntry.Stack stack : incoming) {
            if (stack != null && stack.count() > 0) {
                totals.merge(stack.item(), stack.count(), Integer::sum);
            }
        }
        List<CrateEntry.Stack> merged = new ArrayList<>();
        totals.forEach((item, count) -> {
            for (int left = count; left > 0;) {
                // Rows are 64 each whatever the item's own limit: 150 of one item becomes 64, 64
                // and 22, three rows.
                int n = Math.min(CrateEntry.MAX_STACK, left);
                merged.add(new CrateEntry.Stack(item, n));
                left -= n;
            }
        });
        // Example: cap 27, 25 rows standing, 3 merged rows gives room 2; the last row (22 items)
        // is forfeited. Standing at or over the cap forfeits everything.
        int room = Math.max(0, cap - existingStacks);
        // subList is a view of merged, so it is copied before merged goes out of scope.
        List<CrateEntry.Stack> stored = new ArrayList<>(merged.subList(0, Math.min(room, merged.size())));
        int forfeitedStacks = merged.size() - stored.size();
        int forfeitedItems = 0;
        for (int i = stored.size(); i < merged.size(); i++) {
            forfeitedItems += merged.get(i).count();
        }
        return new Admission(List.copyOf(stored), forfeitedStacks, forfeitedItems);
    }

    /**
     * Run a player's standing crates through the inventory: every piece is
     * offered whole; whatever room took becomes an updated piece and the rest
     * stays unclaimed. Pieces keep their identity — a partially claimed crate
     * is still one entry.
     *
     * @return the plan: replacement remainder, how much was given, how much is left
     */
    public static ClaimPlan apply(List<CrateEntry> entries, InventoryModel inventory) {
        List<CrateEntry> remaining = new ArrayList<>();
        int given = 0;
        int left = 0;
        long xp = 0;
        for (CrateEntry entry : entries) {
            List<CrateEntry.Stack> kept = new ArrayList<>();
            for (CrateEntry.Stack stack : entry.items()) {
                int accepted = Math.max(0, Math.min(stack.count(), inventory.accept(stack.item(), stack.count())));
                // A partly taken stack counts as given and as left: 40 of 64 taken adds one to
                // each and keeps a 24-count row.
                if (accepted >= stack.count()) {
                    given++;
                } else {
                    if (accepted > 0) {
                        given++;
                    }
                    kept.add(new CrateEntry.Stack(stack.item(), stack.count() - accepted));
                    left++;
                }
            }
            // Every entry's XP is paid whether or not its items fit; the remainder below is minted
            // with 0 XP so it is never paid twice.
            xp += Math.max(0L, entry.xp());
            if (!kept.isEmpty()) {
                // Instance, definition and timestamp carry over, so a partial claim does not reset
                // the crate's retention age.
                remaining.add(new CrateEntry(entry.instanceId(), entry.definitionId(),
                        kept, 0L, entry.at()));
            }
        }
        return new ClaimPlan(List.copyOf(remaining), given, left, xp);
    }

    /**
     * Mint a crate for a player's standing holdings (store or session wallet,
     * per {@code sessionOnly}): cap admission applied, the entry appended. An
     * entry with nothing admitted and no XP is not stored at all.
     */
    public synchronized Admission add(UUID player, UUID instanceId, Identifier definitionId,
                                      List<CrateEntry.Stack> stacks, long xp, long now,
                                      boolean sessionOnly, int cap) {
        // A session mint counts both session and persisted rows against the cap; a persisted mint
        // counts only persisted rows.
        int existing = sessionOnly ? sessionStacks(player) + store.get().stackCount(player)
                : store.get().stackCount(player);
        Admission admission = admit(existing, stacks, cap);
        // Negative XP is stored as 0.
        CrateEntry entry = new CrateEntry(instanceId, definitionId, admission.stored(),
                Math.max(0L, xp), now);
        if (!entry.empty()) {
            if (sessionOnly) {
                sessionCrates.computeIfAbsent(player, id -> new ArrayList<>()).add(entry);
            } else {
                store.get().add(player, entry);
            }
        }
        // Returned even when nothing was stored, so the caller can still report what was
        // forfeited.
        return admission;
    }

    /**
     * True exactly once per player per session. Cleared by
     * {@link #forgetSession}.
     */
    public synchronized boolean firstSessionNotice(UUID player) {
        // Set.add is true only when the player was not already present.
        return toldSession.add(player);
    }

    /** A player's in-memory stacks, count-rows like the store's. */
    private int sessionStacks(UUID player) {
        int count = 0;
        for (CrateEntry entry : sessionCrates.getOrDefault(player, List.of())) {
            count += entry.items().size();
        }
        return count;
    }

    /** Stacks waiting for a player across the persisted store and the session wallet. */
    public synchronized int waitingStacks(UUID player) {
        return sessionStacks(player) + store.get().stackCount(player);
    }

    /** Drops a player's in-memory crates and notice state. */
    public synchronized void forgetSession(UUID player) {
        sessionCrates.remove(player);
        toldSession.remove(player);
    }

    /** True when the player has in-memory crates or notice state. */
    public synchronized boolean holdsSession(UUID player) {
        return sessionCrates.containsKey(player) || toldSession.contains(player);
    }

    /** Claim both stores: persisted crates first, then in-memory session leftovers. */
    public synchronized ClaimResult claim(@Nullable ServerPlayer player) {
        // No player, no state touched: both stores stay as they were.
        if (player == null) {
            return new ClaimResult(0, 0, 0L, Status.NOT_ONLINE);
        }
        UUID id = player.getUUID();
        RewardCrateState state = store.get();
        List<CrateEntry> persisted = state.entriesFor(id);
        List<CrateEntry> session = sessionEntries(id);
        if (persisted.isEmpty() && session.isEmpty()) {
            return new ClaimResult(0, 0, 0L, Status.EMPTY);
        }

        // Both passes share one inventory, so persisted crates fill it before session leftovers
        // get a turn.
        InventoryModel inventory = (item, count) -> giveStack(player, item, count);
        ClaimPlan fromStore = apply(persisted, inventory);
        ClaimPlan fromSession = apply(session, inventory);

        // Write back what the inventory could not take.
        state.replace(id, fromStore.remaining());
        if (fromSession.remaining().isEmpty()) {
            sessionCrates.remove(id);
        } else {
            sessionCrates.put(id, new ArrayList<>(fromSession.remaining()));
        }

        long xp = fromStore.xpGiven() + fromSession.xpGiven();
        if (xp > 0) {
            // XP is summed as a long and capped before the int cast so a large total cannot wrap
            // negative.
            player.giveExperiencePoints((int) Math.min(Integer.MAX_VALUE, xp));
        }
        int given = fromStore.stacksGiven() + fromSession.stacksGiven();
        int left = fromStore.stacksRemaining() + fromSession.stacksRemaining();
        // PARTIAL whenever any row remains, including when nothing at all fitted.
        return new ClaimResult(given, left, xp,
                left > 0 ? Status.PARTIAL : Status.CLAIMED);
    }

    /** A player's in-memory crate entries. */
    public synchronized List<CrateEntry> sessionEntries(UUID player) {
        List<CrateEntry> entries = sessionCrates.get(player);
        return entries == null ? List.of() : List.copyOf(entries);
    }

    /**
     * Give as much of an item as possible; returns the count actually accepted.
     * Stops at the first stack the inventory could not take in full.
     */
    private static int giveStack(ServerPlayer player, Identifier itemId, int count) {
        // An item id missing from the registry is accepted as 0, so its whole row stays in the
        // crate.
        if (count <= 0 || !BuiltInRegistries.ITEM.containsKey(itemId)) {
            return 0;
        }
        Item item = BuiltInRegistries.ITEM.getValue(itemId);
        int accepted = 0;
        int left = count;
        while (left > 0) {
            // Split to the item's own stack limit: 64 of an item that stacks to 16 goes in as four
            // stacks of 16.
            ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultInstance().getMaxStackSize()));
            int size = stack.getCount();
            player.getInventory().add(stack);
            // Inventory.add shrinks the stack by what it placed, so the shortfall is what did not
            // fit.
            int went = size - stack.getCount();
            accepted += went;
            left -= size;
            // Once one stack is refused in part, the rest is not offered and is reported as not
            // accepted.
            if (went < size) {
                break;
            }
        }
        return accepted;
    }
}
