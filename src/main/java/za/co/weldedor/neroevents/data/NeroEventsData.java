package za.co.weldedor.neroevents.data;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.privacy.EventsPrivacyActions;
import za.co.weldedor.nerolandcore.data.PlayerDataEraser;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;

/**
 * NeroEvents' registration point on WeldeDorCore's player-data erasure and export dispatchers.
 * Stores register a {@link StoreEraser} here and are walked as one deletion.
 */
public final class NeroEventsData {
    /**
     * A copy-on-write list lets eraseAll walk a snapshot. Stores added or removed during an
     * erasure do not change that run.
     */
    private static final List<StoreEraser> STORES = new CopyOnWriteArrayList<>();
    /**
     * One fixed instance, so the hook registered with the dispatcher is the same reference that
     * eraser() returns.
     */
    private static final PlayerDataEraser ERASER = NeroEventsData::eraseAll;
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private NeroEventsData() {
    }

    /**
     * Registers the erasure hook and the {@code neroevents} export with WeldeDorCore. Idempotent.
     */
    public static void init() {
        // compareAndSet makes concurrent or repeated calls register the hook and export only once.
        if (REGISTERED.compareAndSet(false, true)) {
            PlayerDataErasure.register(ERASER);
            PlayerDataExport.register("neroevents", EventsPrivacyActions::coreExport);
            NeroEventsCommon.LOGGER.debug("[NeroEvents] data-erasure hook registered ({} store(s))",
                    STORES.size());
        }
    }

    /** Adds a store the dispatcher should walk; a store already present is not added twice. */
    public static void addStore(StoreEraser store) {
        if (store == null) {
            throw new IllegalArgumentException("A NeroEvents store eraser must not be null");
        }
        if (!STORES.contains(store)) {
            STORES.add(store);
        }
    }

    /** Removes a store; returns whether it was registered. Symmetric with {@link #addStore}. */
    public static boolean removeStore(StoreEraser store) {
        return STORES.remove(store);
    }

    /** How many stores the dispatcher will walk. */
    public static int storeCount() {
        return STORES.size();
    }

    public static boolean isRegistered() {
        return REGISTERED.get();
    }

    /** The hook instance registered with the erasure dispatcher. */
    public static PlayerDataEraser eraser() {
        return ERASER;
    }

    private static void eraseAll(MinecraftServer server, UUID player) {
        int failed = 0;
        for (StoreEraser store : STORES) {
            try {
                store.erase(server, player);
                // backupNow runs only after a successful erase and only with a server, as
                // StoreEraser promises.
                if (server != null) {
                    store.backupNow(server);
                }
            } catch (RuntimeException | LinkageError e) {
                // One store's failure is logged and counted, the remaining stores still run, and
                // the erasure is reported incomplete afterwards.
                failed++;
                NeroEventsCommon.LOGGER.warn(
                        "[NeroEvents] erasure step for store '{}' failed ({}); continuing with the rest.",
                        store.name(), e.getClass().getName());
            }
        }
        if (failed > 0) {
            // The throw comes after every store has run, so the dispatcher still learns that the
            // erasure was partial.
            throw new IllegalStateException("NeroEvents erasure incomplete: " + failed + " of "
                    + STORES.size() + " store(s) failed");
        }
    }

    /**
     * One store's erasure step. Stores implement this and call {@link #addStore} themselves.
     */
    public interface StoreEraser {
        /** Short store name for the failure log. */
        String name();

        /**
         * Removes everything this store holds for {@code player}. {@code server} may be
         * {@code null}. Throw to report the failure.
         */
        void erase(MinecraftServer server, UUID player);

        /**
         * Writes this store's snapshot to disk now. Called only when the server was given.
         */
        void backupNow(MinecraftServer server);
    }
}
