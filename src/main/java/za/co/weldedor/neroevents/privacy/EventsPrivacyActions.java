package za.co.weldedor.neroevents.privacy;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.world.SinglePlayer;
import za.co.weldedor.neroevents.reward.CrateEntry;
import za.co.weldedor.neroevents.reward.RewardConfig;
import za.co.weldedor.neroevents.reward.RewardCrateState;
import za.co.weldedor.neroevents.reward.RewardLedgerState;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * The commands behind this mod's privacy actions (opt out, opt in, status, export), as functions
 * of the live stores. Each returns the reply shown to the player.
 */
public final class EventsPrivacyActions {
    private static final ExportCooldown COOLDOWN = new ExportCooldown();

    private EventsPrivacyActions() {}

    /** The export cooldown, exposed for the export eraser. */
    public static ExportCooldown cooldown() {
        return COOLDOWN;
    }

    /**
     * Opt the player out of the reward ledger and reply with the ledger retention. A fresh opt-out
     * uses the single-player variant of the reply on a solo world.
     */
    public static Component optOut(MinecraftServer server, UUID player) {
        RewardConfig cfg = RewardConfig.fromConfig();
        String key = optOutKey(PrivacyOptOuts.get(server), player);
        // Only a fresh opt-out (".done") gets the solo variant; the ".already" reply is the same
        // everywhere. The ledger retention is the format argument.
        return Component.translatable(
                key.endsWith(".done") ? solo(server, key) : key, cfg.ledgerDays());
    }

    /** Opt the player back in to the reward ledger and reply with the ledger retention. */
    public static Component optIn(MinecraftServer server, UUID player) {
        RewardConfig cfg = RewardConfig.fromConfig();
        return Component.translatable(
                optInKey(PrivacyOptOuts.get(server), player), cfg.ledgerDays());
    }

    /** The privacy status reply for this store. */
    public static Component status(MinecraftServer server, UUID player) {
        RewardConfig cfg = RewardConfig.fromConfig();
        // Stacks still waiting in the live crate, if the engine is running.
        int waitingStacks = 0;
        EventEngine engine = EventEngine.current();
        if (engine != null && engine.crates().isPresent()) {
            waitingStacks =
                    engine.crates().get().waitingStacks(player);
        }
        // A disabled ledger answers before opt-out state is looked at.
        if (!cfg.rewardLedgerEnabled) {
            return Component.translatable(solo(server, "privacy.neroevents.status.disabled"));
        }
        if (PrivacyOptOuts.get(server).isOptedOut(player)) {
            return Component.translatable(
                    "privacy.neroevents.status.out", waitingStacks);
        }
        int rows = RewardLedgerState.get(server).rowsFor(player).size();
        return Component.translatable(
                "privacy.neroevents.status.in",
                cfg.ledgerDays(),
                rows,
                RewardCrateState.get(server).stackCount(player),
                cfg.crateDays());
    }

    /**
     * Write the player's JSON export file and reply with its server-relative path, subject to a
     * per-player cooldown.
     */
    public static Component export(MinecraftServer server, UUID player) {
        RewardConfig cfg = RewardConfig.fromConfig();
        long now = System.currentTimeMillis();
        // Seconds become milliseconds. A positive result is the whole seconds left, and zero means
        // this attempt was recorded.
        long wait = COOLDOWN.tryAcquire(player, now, cfg.privacyExportCooldownSeconds * 1000L);
        if (wait > 0) {
            return Component.translatable("privacy.neroevents.export.cooldown", wait);
        }
        // A failure here must refund the cooldown that was just taken.
        try {
            String path = PrivacyExport.write(
                    PrivacyExport.directory(server), player, document(server, player, cfg, now));
            return Component.translatable(solo(server, "privacy.neroevents.export.done"), path);
        } catch (IOException | RuntimeException failure) {
            // Nothing was delivered, so the cooldown is refunded.
            COOLDOWN.refund(player);
            // The class name, never the message: filesystem errors may embed a path.
            NeroEventsTelemetry.captureHandledException(
                    new IOException(failure.getClass().getName()), "privacy", "export");
            NeroEventsCommon.LOGGER.warn(
                    "[NeroEvents] A privacy export failed ({}).", failure.getClass().getName());
            return Component.translatable("privacy.neroevents.export.failed");
        }
    }

    /** Assemble the export document, shared by the file and {@link #coreExport}. */
    private static JsonObject document(MinecraftServer server, UUID player, RewardConfig cfg, long now) {
        // This is copied into a new list so live session entries can be appended without touching
        // the list the store returned.
        List<CrateEntry> crate = new ArrayList<>(
                RewardCrateState.get(server).entriesFor(player));
        PrivacyExport.LiveCounts live = PrivacyExport.LiveCounts.NONE;
        EventEngine engine = EventEngine.current();
        // Without a running engine, live counts stay NONE and only the persisted crate is
        // exported.
        if (engine != null) {
            live = engine.liveCountsFor(player);
            engine.crates()
                    .map(c -> c.sessionEntries(player))
                    .ifPresent(crate::addAll);
        }
        boolean optedOut = PrivacyOptOuts.get(server).isOptedOut(player);
        PrivacyExport.Settings settings =
                new PrivacyExport.Settings(optedOut, cfg.rewardLedgerEnabled, cfg.ledgerDays(), cfg.crateDays());
        return PrivacyExport.build(
                player,
                RewardLedgerState.get(server).rowsFor(player),
                crate,
                settings,
                live,
                now);
    }

    /**
     * This player's slice of the document, for Core's aggregated copy — the same build as {@link
     * #export}, so the two cannot drift.
     */
    public static JsonObject coreExport(MinecraftServer server, UUID player) {
        // A fresh document is built on every call, because forCore edits the one it is given.
        return PrivacyExport.forCore(document(server, player, RewardConfig.fromConfig(), System.currentTimeMillis()));
    }

    /** The {@code .solo} variant of {@code key} on a single-player world, otherwise {@code key}. */
    public static String solo(MinecraftServer server, String key) {
        // For example, "privacy.neroevents.export.done" becomes
        // "privacy.neroevents.export.done.solo" on a single-player world.
        return SinglePlayer.is(server) ? key + ".solo" : key;
    }

    /** {@code key} with a trailing {@code .solo} removed, the inverse of {@link #solo}. */
    public static String baseKey(String key) {
        // For example, "a.done.solo" becomes "a.done"; a key without the suffix is returned
        // unchanged.
        return key.endsWith(".solo") ? key.substring(0, key.length() - ".solo".length()) : key;
    }

    /** Set the opt-out flag and return the reply key: done if it changed, already if not. */
    public static String optOutKey(PrivacyOptOuts store, UUID player) {
        // store.set returns whether the flag actually changed.
        return store.set(player, true) ? "privacy.neroevents.optout.done" : "privacy.neroevents.optout.already";
    }

    /** Clear the opt-out flag and return the reply key: done if it changed, already if not. */
    public static String optInKey(PrivacyOptOuts store, UUID player) {
        return store.set(player, false) ? "privacy.neroevents.optin.done" : "privacy.neroevents.optin.already";
    }
}
