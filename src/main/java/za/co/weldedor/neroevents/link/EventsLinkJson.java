package za.co.weldedor.neroevents.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.HistorySentences;
import za.co.weldedor.neroevents.console.ConsolePayloads;
import za.co.weldedor.neroevents.console.ConsoleRows;
import za.co.weldedor.neroevents.event.ConsentMode;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.history.HistoryEntry;
import za.co.weldedor.neroevents.reward.CrateEntry;
import za.co.weldedor.neroevents.reward.RewardLedgerEntry;

/**
 * Mapping from neroevents' read models to the event-link JSON rows. Counts
 * are clamped at zero, row lists are capped, and a location is only added
 * when {@link ConsoleRows#locationAllowed} permits it and an anchor is known.
 */
public final class EventsLinkJson {
    /** Cap on each of schedule's three one-line lists. */
    static final int SCHEDULE_LINES = 5;
    /** Cap on {@code active}/{@code upcoming}/{@code list} rows. */
    static final int MAX_ROWS = 32;
    /** Cap on {@code history} rows. */
    static final int HISTORY_MAX = 200;
    /** Cap on {@code me}'s own rewards. */
    static final int ME_REWARDS = 50;

    private EventsLinkJson() {
    }

    /**
     * The row facts {@link EventView} doesn't carry: whether the event is
     * destructive and the vote quorum shown while voting is open.
     */
    public record RowExtras(boolean destructive, int quorum) {
    }

    /**
     * Converts ticks to unix milliseconds against a single clock reading:
     * {@code unix = nowMs + (tick - nowTick) * 50L}.
     */
    public record Clock(long nowTick, long nowMs) {
        /**
         * 50 ms per tick (20 ticks a second); the 50L literal keeps the product in long. Example:
         * nowTick 1000, nowMs 500000, tick 1200 gives 500000 + 200 * 50 = 510000. Past ticks give
         * earlier times.
         */
        long toMs(long tick) {
            return nowMs + (tick - nowTick) * 50L;
        }
    }

    /** One live or planned event row. */
    public static JsonObject row(EventView view, RowExtras extras, Clock clock) {
        JsonObject row = new JsonObject();
        row.addProperty("instanceId", view.instanceId().toString());
        row.addProperty("shortId", view.shortId());
        row.addProperty("definition", view.definitionId().toString());
        row.addProperty("type", view.type().toString());
        row.addProperty("category", view.category().name());
        // Severity depends on the phase as well as the view's own severity.
        row.addProperty("severity", ConsoleRows.severityFor(view.severity(), view.phase()).name());
        row.addProperty("title", EventsLinkText.title(view.titleKey(), view.definitionId(), view.dimension()));
        row.addProperty("name", EventsLinkText.eventName(view.titleKey(), view.definitionId()));
        row.addProperty("whatToDo", EventsLinkText.whatToDo(view.whatToDoKey()));
        row.addProperty("dimension", view.dimension().toString());
        row.addProperty("place", EventsLinkText.place(view.dimension()));
        row.addProperty("phase", view.phase().name());
        row.addProperty("origin", view.origin().name());
        row.addProperty("startsAt", clock.toMs(view.startsAt()));
        row.addProperty("endsAt", clock.toMs(view.endsAt()));
        row.addProperty("participants", Math.max(0, view.participantCount()));
        row.addProperty("destructive", extras.destructive());

        // Progress only when the view declares a total; negative done clamped.
        if (view.progressTotal() > 0) {
            JsonObject progress = new JsonObject();
            progress.addProperty("done", Math.max(0, view.progressDone()));
            progress.addProperty("total", view.progressTotal());
            row.add("progress", progress);
        }
        if (view.votingOpen()) {
            JsonObject vote = new JsonObject();
            vote.addProperty("yes", Math.max(0, view.yes()));
            vote.addProperty("no", Math.max(0, view.no()));
            vote.addProperty("quorum", Math.max(0, extras.quorum()));
            // The vote closes when the event starts.
            vote.addProperty("closesAt", clock.toMs(view.startsAt()));
            row.add("vote", vote);
        }
        // No "outcome" key at all while the view has none.
        if (view.outcome() != null) {
            row.addProperty("outcome", view.outcome().name());
        }

        // Location only when ConsoleRows allows it AND an anchor is known.
        BlockPos anchor = view.publicAnchor();
        // Both conditions must hold; a permitted event with no anchor still gets no "location".
        if (ConsoleRows.locationAllowed(view) && anchor != null) {
            JsonObject location = new JsonObject();
            location.addProperty("x", anchor.getX());
            location.addProperty("y", anchor.getY());
            location.addProperty("z", anchor.getZ());
            row.add("location", location);
        }
        return row;
    }

    /** One shown event: the view plus its row extras. */
    public record Shown(EventView view, RowExtras extras) {
    }

    /** Resolves the title key for a history entry; {@code null} is treated
     *  as an empty key. */
    @FunctionalInterface
    public interface TitleKeys {
        /**
         * May return null; sentence() maps null to an empty key.
         */
        String of(HistoryEntry entry);
    }

    /** ACTIVE phase only, most urgent first per {@link ConsoleRows#URGENCY}. */
    public static List<Shown> active(Collection<Shown> all) {
        List<Shown> out = new ArrayList<>();
        for (Shown s : all) {
            if (s.view().phase() == EventPhase.ACTIVE) {
                out.add(s);
            }
        }
        // List.sort is stable, so URGENCY ties keep the input order.
        out.sort((a, b) -> ConsoleRows.URGENCY.compare(a.view(), b.view()));
        return out;
    }

    /** ANNOUNCED | VOTING only, soonest-starting first. */
    public static List<Shown> upcoming(Collection<Shown> all) {
        List<Shown> out = new ArrayList<>();
        for (Shown s : all) {
            EventPhase phase = s.view().phase();
            if (phase == EventPhase.ANNOUNCED || phase == EventPhase.VOTING) {
                out.add(s);
            }
        }
        // startsAt is in ticks; only the order matters here.
        out.sort((a, b) -> Long.compare(a.view().startsAt(), b.view().startsAt()));
        return out;
    }

    /** Rows for the given events, capped at {@link #MAX_ROWS}. */
    static JsonArray rows(List<Shown> shown, Clock clock) {
        JsonArray out = new JsonArray();
        for (Shown s : shown) {
            // Cuts off after MAX_ROWS in the caller's order, so lists must be sorted before this.
            if (out.size() >= MAX_ROWS) {
                break;
            }
            out.add(row(s.view(), s.extras(), clock));
        }
        return out;
    }

    /** Full {@code list} section — the given events, capped. */
    public static JsonObject list(List<Shown> shown, Clock clock) {
        JsonObject root = base(clock);
        root.add("events", rows(shown, clock));
        return root;
    }

    /** {@code events} section: consent mode plus split active/upcoming rows. */
    public static JsonObject events(Collection<Shown> all, ConsentMode consent, Clock clock) {
        JsonObject root = base(clock);
        root.addProperty("consent", consent.name());
        root.add("active", rows(active(all), clock));
        root.add("upcoming", rows(upcoming(all), clock));
        return root;
    }

    /**
     * Schedule: a headline and three short one-line lists (live now / coming /
     * recent), each capped at {@link #SCHEDULE_LINES}. Recent lines use the
     * shared history sentence factory ({@code sentence()}).
     */
    public static JsonObject schedule(Collection<Shown> all, List<HistoryEntry> recent, TitleKeys titles, Clock clock) {
        List<Shown> live = active(all);
        List<Shown> soon = upcoming(all);

        JsonArray liveLines = new JsonArray();
        for (Shown s : live) {
            if (liveLines.size() >= SCHEDULE_LINES) {
                break;
            }
            EventView v = s.view();
            // endsAt - now is in ticks, against the view's own clock rather than Clock.
            liveLines.add(EventsLinkText.line(
                    EventsLinkText.title(v.titleKey(), v.definitionId(), v.dimension()),
                    EventsLinkText.timeLeft(v.endsAt() - v.now())));
        }

        JsonArray soonLines = new JsonArray();
        for (Shown s : soon) {
            if (soonLines.size() >= SCHEDULE_LINES) {
                break;
            }
            EventView v = s.view();
            soonLines.add(EventsLinkText.line(
                    EventsLinkText.title(v.titleKey(), v.definitionId(), v.dimension()),
                    EventsLinkText.startsIn(v.startsAt() - v.now())));
        }

        JsonArray recentLines = new JsonArray();
        for (HistoryEntry entry : recent) {
            if (recentLines.size() >= SCHEDULE_LINES) {
                break;
            }
            recentLines.add(sentence(entry, titles.of(entry), clock.nowMs()));
        }

        // -1 means nothing is upcoming. Otherwise this is ticks until the first start, taken from
        // upcoming()'s sort, so index 0 is the soonest. It is clamped to 0 for an event already
        // past its start.
        long next = soon.isEmpty() ? -1L : Math.max(0L, soon.get(0).view().startsAt() - soon.get(0).view().now());
        JsonObject root = base(clock);
        // Counts are the full list sizes, not the SCHEDULE_LINES-capped line counts.
        root.addProperty("headline", EventsLinkText.headline(live.size(), soon.size(), next));
        root.add("live", liveLines);
        root.add("coming", soonLines);
        root.add("recent", recentLines);
        return root;
    }

    /**
     * {@code history}: the supplied entries in order, capped at {@code limit}
     * (clamped to 1..{@link #HISTORY_MAX}); every row carries its finished
     * sentence via the shared factory ({@code sentence()}).
     */
    public static JsonObject history(List<HistoryEntry> entries, int limit, TitleKeys titles, Clock clock) {
        JsonArray rows = new JsonArray();
        // Example: limit 0 or negative gives 1, and 500 gives 200. The clamped value, not the
        // requested one, is echoed as "limit".
        int cap = Math.max(1, Math.min(HISTORY_MAX, limit));
        for (HistoryEntry entry : entries) {
            if (rows.size() >= cap) {
                break;
            }
            JsonObject row = new JsonObject();
            row.addProperty("instanceId", entry.instanceId().toString());
            row.addProperty("definition", entry.definitionId().toString());
            row.addProperty("type", entry.type().toString());
            row.addProperty("category", entry.category().name());
            row.addProperty("dimension", entry.dimension().toString());
            row.addProperty("place", EventsLinkText.place(entry.dimension()));
            row.addProperty("origin", entry.origin().name());
            row.addProperty("terminal", entry.terminal().name());
            entry.outcome().ifPresent(outcome -> row.addProperty("outcome", outcome.name()));
            // Written as stored, without passing through Clock, unlike startsAt/endsAt in row().
            row.addProperty("startedAt", entry.startedAt());
            row.addProperty("endedAt", entry.endedAt());
            row.addProperty("participants", Math.max(0, entry.participantCount()));
            row.addProperty("rewardsValue", Math.max(0L, entry.rewardsTotalValue()));
            row.addProperty("currencyPaid", Math.max(0L, entry.currencyPaid()));
            row.addProperty("xpGranted", Math.max(0L, entry.xpGranted()));
            row.addProperty("itemStacks", Math.max(0, entry.itemStacks()));
            row.addProperty("votesYes", Math.max(0, entry.votesYes()));
            row.addProperty("votesNo", Math.max(0, entry.votesNo()));
            // The same line the console's history view shows.
            row.addProperty("sentence", sentence(entry, titles.of(entry), clock.nowMs()));
            rows.add(row);
        }
        JsonObject root = base(clock);
        root.addProperty("limit", cap);
        root.add("events", rows);
        return root;
    }

    /**
     * endedAt is subtracted from nowMs here, so history timestamps are read as unix milliseconds,
     * not ticks.
     */
    static String sentence(HistoryEntry entry, String titleKey, long nowMs) {
        // A null title key becomes an empty key. The outcome ordinal is -1 when there is no
        // outcome. Ordinals are narrowed to byte, which only holds values up to 127. The age in
        // seconds is clamped at zero. Example: nowMs 90500 and endedAt 30000 give 60.
        HistorySentences.Sentence s = HistorySentences.sentence(
                new ConsolePayloads.HistoryRow(
                        entry.type().getPath(), titleKey == null ? "" : titleKey,
                        entry.dimension(), (byte) entry.terminal().ordinal(),
                        (byte) (int) entry.outcome().map(Enum::ordinal).orElse(-1),
                        Math.max(0L, (nowMs - entry.endedAt()) / 1000L),
                        entry.participantCount()));
        return EventsLinkText.render(s);
    }

    /** One own-reward row. */
    public record MyReward(UUID instanceId, String definition, String name, long credits, long xp, int items,
            int reputationLines, long at) {
    }

    /** Everything a {@code me} snapshot needs for one player. */
    public record Mine(boolean online, boolean ledgerEnabled, boolean optedOut, int ledgerDays,
                       int crateDays, List<MyReward> rewards,
                       List<CrateEntry> crate, List<Vote> votes, List<UUID> reminders,
                       List<UUID> takingPart) {
    }

    /** One own console vote. */
    public record Vote(UUID instanceId, boolean yes) {
    }

    /**
     * Projects {@code ownRows} into {@link MyReward}s, keeping only rows
     * {@link RewardLedgerEntry#isFor} the {@code requester}, walking from the
     * end of the list and capped at {@link #ME_REWARDS}.
     */
    public static List<MyReward> myRewards(List<RewardLedgerEntry> ownRows, UUID requester, Function<RewardLedgerEntry, String> names) {
        List<MyReward> out = new ArrayList<>();
        // Walk backwards so the latest rows come first.
        for (int i = ownRows.size() - 1; i >= 0 && out.size() < ME_REWARDS; i--) {
            RewardLedgerEntry row = ownRows.get(i);
            if (row.isFor(requester)) {
                out.add(new MyReward(row.instanceId(), row.definitionId().toString(),
                        names.apply(row), row.summary().currencyPaid(), row.summary().xpGranted(),
                        row.summary().itemCount(), row.summary().reputationLines(), row.at()));
            }
        }
        return out;
    }

    /** The {@code me} section: reward rows, a crate summary (counts only),
     *  and this player's own votes, reminders and takingPart. */
    public static JsonObject me(Mine mine, Clock clock) {
        JsonObject root = base(clock);
        root.addProperty("player_online", mine.online());

        JsonObject rewards = new JsonObject();
        rewards.addProperty("enabled", mine.ledgerEnabled());
        rewards.addProperty("optedOut", mine.optedOut());
        rewards.addProperty("retentionDays", mine.ledgerDays());
        JsonArray rows = new JsonArray();
        // When disabled or opted out, the flags and an empty rows array are still sent, so a
        // client can tell why there are no rows.
        if (mine.ledgerEnabled() && !mine.optedOut()) {
            for (MyReward r : mine.rewards()) {
                if (rows.size() >= ME_REWARDS) {
                    break;
                }
                JsonObject row = new JsonObject();
                row.addProperty("instanceId", r.instanceId().toString());
                row.addProperty("definition", r.definition());
                row.addProperty("name", r.name());
                row.addProperty("credits", Math.max(0L, r.credits()));
                row.addProperty("xp", Math.max(0L, r.xp()));
                row.addProperty("items", Math.max(0, r.items()));
                row.addProperty("reputationChanges", Math.max(0, r.reputationLines()));
                row.addProperty("at", r.at());
                rows.add(row);
            }
        }
        rewards.add("rows", rows);
        root.add("rewards", rewards);

        // Crate summary only: counts, not itemized entries.
        int stacks = 0;
        int items = 0;
        long xp = 0L;
        for (CrateEntry entry : mine.crate()) {
            // stacks counts item list entries and items sums itemCount. Only xp is clamped per
            // entry.
            stacks += entry.items().size();
            items += entry.itemCount();
            xp += Math.max(0L, entry.xp());
        }
        JsonObject crate = new JsonObject();
        crate.addProperty("entries", mine.crate().size());
        crate.addProperty("stacks", stacks);
        crate.addProperty("items", items);
        crate.addProperty("xp", xp);
        crate.addProperty("retentionDays", mine.crateDays());
        root.add("crate", crate);

        // One entry per vote, in the order supplied; duplicates are not merged.
        JsonArray votes = new JsonArray();
        for (Vote v : mine.votes()) {
            JsonObject vote = new JsonObject();
            vote.addProperty("instanceId", v.instanceId().toString());
            vote.addProperty("choice", v.yes() ? "yes" : "no");
            votes.add(vote);
        }
        root.add("votes", votes);
        root.add("reminders", ids(mine.reminders()));
        root.add("takingPart", ids(mine.takingPart()));
        return root;
    }

    private static JsonArray ids(List<UUID> instances) {
        JsonArray out = new JsonArray();
        for (UUID id : instances) {
            out.add(id.toString());
        }
        return out;
    }

    /** A change delta payload for one view, tagged with {@code kind}. */
    public static JsonObject delta(String kind, EventView view, Clock clock) {
        // Flat fields rather than row()'s nested progress/vote objects, and no title or location.
        // "at" is the snapshot time, not an event time.
        JsonObject payload = new JsonObject();
        payload.addProperty("type", kind);
        payload.addProperty("instanceId", view.instanceId().toString());
        payload.addProperty("shortId", view.shortId());
        payload.addProperty("definition", view.definitionId().toString());
        payload.addProperty("phase", view.phase().name());
        payload.addProperty("participants", Math.max(0, view.participantCount()));
        if (view.votingOpen()) {
            payload.addProperty("yes", Math.max(0, view.yes()));
            payload.addProperty("no", Math.max(0, view.no()));
        }
        if (view.progressTotal() > 0) {
            payload.addProperty("done", Math.max(0, view.progressDone()));
            payload.addProperty("total", view.progressTotal());
        }
        payload.addProperty("at", clock.nowMs());
        return payload;
    }

    /**
     * Every section root starts with schema_version and asOf, so clients can check the format and
     * age of any snapshot.
     */
    static JsonObject base(Clock clock) {
        JsonObject root = new JsonObject();
        root.addProperty("schema_version", EventsLinkModule.SCHEMA_VERSION);
        root.addProperty("asOf", clock.nowMs());
        return root;
    }

    /** A vote for {@code instance}, or empty when no choice was given. */
    static Optional<Vote> voteOf(UUID instance, Optional<Boolean> choice) {
        // An empty choice yields an empty Optional; no Vote is built.
        return choice.map(yes -> new Vote(instance, yes));
    }

    /** Parses a short integer param; {@code null} when absent, blank, longer
     *  than six characters or malformed. */
    @Nullable
    static Integer parseInt(@Nullable String value) {
        // The length check runs on the untrimmed value, so surrounding spaces count toward the
        // six. Six characters bound the result to -99999..999999, so parseInt cannot overflow.
        if (value == null || value.isBlank() || value.length() > 6) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
