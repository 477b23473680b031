/*
 * Answers a player's read requests for the events link by section name, building one JSON object
 * per section from the running server, event engine, history, rewards, crates and privacy
 * opt-outs, and leaving the JSON shape to EventsLinkJson. snapshot checks the section against
 * EventsLinkModule.SECTIONS. It serves "wiki" without any server state, and every other section
 * needs both a current server and engine. One Clock is taken per request and passed to every
 * builder. The reminder store is shared with whoever constructs this object, and here it is only
 * read, for the "me" section.
 */
package za.co.weldedor.neroevents.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.compat.CompatServer;
import za.co.weldedor.neroevents.console.ConsoleRows;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.history.EventHistoryState;
import za.co.weldedor.neroevents.history.HistoryEntry;
import za.co.weldedor.neroevents.privacy.PrivacyOptOuts;
import za.co.weldedor.neroevents.reward.CrateEntry;
import za.co.weldedor.neroevents.reward.RewardConfig;
import za.co.weldedor.neroevents.reward.RewardCrateState;
import za.co.weldedor.neroevents.reward.RewardLedgerEntry;
import za.co.weldedor.neroevents.reward.RewardLedgerState;
import za.co.weldedor.nerolandcore.link.LinkSnapshotProvider;

/**
 * The read handlers behind the link: one JSON object per section.
 *
 * <p>Every section is wrapped, so a failure yields an empty object and a log line instead of an
 * exception.
 */
final class EventsLinkSnapshots implements LinkSnapshotProvider {

    /**
     * Shared with the code that records reminders; this class only calls instancesFor on it.
     */
    private final EventsLinkReminders reminders;

    EventsLinkSnapshots(EventsLinkReminders reminders) {
        this.reminders = reminders;
    }

    @Override
    public String moduleId() {
        return "neroevents";
    }

    @Override
    public int schemaVersion() {
        return EventsLinkModule.SCHEMA_VERSION;
    }

    @Override
    public List<String> sections() {
        return EventsLinkModule.SECTIONS;
    }

    @Override
    public JsonObject snapshot(UUID playerId, String section, Map<String, String> params) {
        // A null player, a null section or a name outside SECTIONS gets an empty object rather
        // than an error, and params may be null for any section.
        if (playerId == null || section == null || !EventsLinkModule.SECTIONS.contains(section)) {
            return new JsonObject();
        }
        try {
            // The wiki is answered before the server and engine are fetched, so it still works
            // when neither is available.
            if ("wiki".equals(section)) return wiki(params == null ? null : params.get("page"));

            MinecraftServer server = CompatServer.current();
            EventEngine engine = EventEngine.current();
            // When either is absent, every section except the wiki yields an empty object.
            if (server == null || engine == null) return new JsonObject();
            // Engine ticks and wall-clock millis are read once here, so all rows in one response
            // are timed against the same instant.
            EventsLinkJson.Clock clock =
                    new EventsLinkJson.Clock(engine.now(), System.currentTimeMillis());
            return switch (section) {
                case "me" -> me(server, engine, playerId, clock);
                case "schedule" ->
                        EventsLinkJson.schedule(
                                shown(engine, server),
                                EventHistoryState.get(server).latest(EventsLinkJson.SCHEDULE_LINES),
                                titles(engine),
                                clock);
                case "events" ->
                        EventsLinkJson.events(
                                shown(engine, server), engine.effectiveConsent(), clock);
                case "active" -> EventsLinkJson.list(EventsLinkJson.active(shown(engine, server)), clock);
                case "upcoming" -> EventsLinkJson.list(EventsLinkJson.upcoming(shown(engine, server)), clock);
                case "history" -> history(server, engine, params, clock);
                default -> new JsonObject();
            };
        } catch (RuntimeException | LinkageError e) {
            // Log only the exception's class name, not its message.
            NeroEventsCommon.LOGGER.warn(
                    "[NeroEvents] Link section {} failed ({}).", section, e.getClass().getName());
            return new JsonObject();
        }
    }

    /** The shown calls, already turned into rows, bounded at thirty-two. */
    private static List<EventsLinkJson.Shown> shown(EventEngine engine, MinecraftServer server) {
        // Each row's view is taken at this single tick, which is read separately from the
        // request's Clock.
        long now = engine.now();
        // The vote quorum depends on the current online count and is computed once for all rows.
        int quorum =
                ConsoleRows.quorum(
                        engine.settings().voteQuorumPlayers,
                        engine.settings().voteQuorumFraction,
                        server.getPlayerCount());
        List<EventsLinkJson.Shown> out = new ArrayList<>();
        for (EventInstance instance : engine.live()) {
            // Instances whose phase ConsoleRows.shown rejects are skipped and do not count toward
            // the bound.
            if (!ConsoleRows.shown(instance.phase())) continue;
            out.add(new EventsLinkJson.Shown(
                    instance.view(now),
                    new EventsLinkJson.RowExtras(instance.definition().destructive(), quorum)));
            // Stops at MAX_ROWS, so the order of engine.live() decides which instances make the
            // cut.
            if (out.size() >= EventsLinkJson.MAX_ROWS) break;
        }
        return out;
    }

    /** Title keys per history entry, looked up from the engine's definitions; empty when unknown. */
    private static EventsLinkJson.TitleKeys titles(EventEngine engine) {
        // The definitions map is read once, and the returned lookup reuses it for every history
        // entry.
        Map<Identifier, EventDefinition> defs = engine.definitions();
        return entry -> {
            EventDefinition def = defs.get(entry.definitionId());
            return def == null ? "" : def.display().title();
        };
    }

    private static JsonObject history(
            MinecraftServer server,
            EventEngine engine,
            @Nullable Map<String, String> params,
            EventsLinkJson.Clock clock) {
        // A null result from parseInt, including a missing param, falls back to the configured
        // default limit.
        Integer asked = EventsLinkJson.parseInt(params == null ? null : params.get("limit"));
        int limit =
                asked == null
                        ? EventsLinkSettings.fromConfig().historyDefaultLimit()
                        : asked;
        // Clamped to the range 1 to HISTORY_MAX, and this applies to the config default too; for
        // example a limit of 0 or -5 becomes 1.
        limit = Math.max(1, Math.min(EventsLinkJson.HISTORY_MAX, limit));
        List<HistoryEntry> entries = EventHistoryState.get(server).latest(limit);
        return EventsLinkJson.history(entries, limit, titles(engine), clock);
    }

    /**
     * The requesting player's own view: rewards (unless the ledger is off or they opted out), crate
     * entries, open votes, reminders and the live events they are taking part in.
     */
    private JsonObject me(
            MinecraftServer server,
            EventEngine engine,
            UUID requester,
            EventsLinkJson.Clock clock) {
        // The reward config and the opt-out are read fresh on each request, so a change applies to
        // the next call.
        RewardConfig cfg = RewardConfig.fromConfig();
        boolean optedOut = PrivacyOptOuts.get(server).isOptedOut(requester);

        Map<Identifier, EventDefinition> defs = engine.definitions();
        List<EventsLinkJson.MyReward> rewards = List.of();
        // With the ledger off or the player opted out, rewards stays an empty list, while Mine
        // still reports both flags so the reader can tell why.
        if (cfg.rewardLedgerEnabled && !optedOut) {
            List<RewardLedgerEntry> own = RewardLedgerState.get(server).rowsFor(requester);
            rewards =
                    EventsLinkJson.myRewards(
                            own,
                            requester,
                            row -> {
                                // An unknown definition passes a null title key, so eventName
                                // falls back to the title-cased definition path.
                                EventDefinition def = defs.get(row.definitionId());
                                return EventsLinkText.eventName(
                                        def == null ? null : def.display().title(),
                                        row.definitionId());
                            });
        }

        // Saved crate entries plus those held only for this session.
        List<CrateEntry> crate = new ArrayList<>(RewardCrateState.get(server).entriesFor(requester));
        // When the engine has no crate store, only the saved entries are listed.
        engine.crates().ifPresent(c -> crate.addAll(c.sessionEntries(requester)));

        List<EventsLinkJson.Vote> votes = new ArrayList<>();
        List<UUID> takingPart = new ArrayList<>();
        // One pass over the live instances gathers both the player's open votes and the events
        // they are taking part in.
        for (EventInstance instance : engine.live()) {
            if (instance.votes().open()) {
                // Nothing is added when voteOf returns empty for this player's choice.
                Optional<EventsLinkJson.Vote> vote =
                        EventsLinkJson.voteOf(instance.id(), instance.votes().choiceOf(requester));
                vote.ifPresent(votes::add);
            }
            // Taking part needs both a live phase and a contribution held for the requester. An
            // open vote alone does not count.
            if (instance.phase().live() && instance.contributions().holds(requester)) {
                takingPart.add(instance.id());
            }
        }

        // Online means the player is in the server's player list at this moment.
        boolean online = server.getPlayerList().getPlayer(requester) != null;
        EventsLinkJson.Mine mine =
                new EventsLinkJson.Mine(
                        online,
                        cfg.rewardLedgerEnabled,
                        optedOut,
                        cfg.ledgerDays(),
                        cfg.crateDays(),
                        rewards,
                        crate,
                        votes,
                        reminders.instancesFor(requester),
                        takingPart);
        return EventsLinkJson.me(mine, clock);
    }

    // -- Wiki ---------------------------------------------------------------------------------------

    static JsonObject wiki(@Nullable String page) {
        JsonObject root = new JsonObject();
        root.addProperty("schema_version", EventsLinkModule.SCHEMA_VERSION);
        root.addProperty("asOf", System.currentTimeMillis());
        // A missing or blank page returns the index of slugs and titles instead of a page.
        if (page == null || page.isBlank()) {
            // Only the slugs and titles, not the page bodies.
            JsonArray pages = new JsonArray();
            for (WikiLibrary.Page p : WikiLibrary.pages()) {
                JsonObject row = new JsonObject();
                row.addProperty("slug", p.slug());
                row.addProperty("title", p.title());
                pages.add(row);
            }
            root.add("pages", pages);
        } else {
            // Echo the slug as sent, truncated to 64 characters.
            Optional<String> content =
                    WikiLibrary.isSafeSlug(page) ? WikiLibrary.content(page) : Optional.empty();
            root.addProperty("slug", page.length() > 64 ? page.substring(0, 64) : page);
            root.addProperty("found", content.isPresent());
            content.ifPresent(
                    markdown -> {
                        // Title and markdown are added only when content was found, so a miss
                        // carries just the slug and found.
                        root.addProperty("title", WikiLibrary.titleOf(page));
                        root.addProperty("markdown", markdown);
                    });
        }
        return root;
    }
}
