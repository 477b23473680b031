/*
 * Turns history and reward-ledger rows into nested translatable sentences. Each Sentence holds a
 * translation key and arguments that may themselves be Sentences, Places or Titles. result maps a
 * row's stored phase and outcome ordinals to a Result, and templateKey picks the key from event
 * type and result. ago and tookPart add relative-time and participant phrases, and sentence and
 * ledger combine these pieces into one top-level Sentence per row.
 */
package za.co.weldedor.neroevents.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.console.ConsolePayloads;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.EventPhase;

public final class HistorySentences {

    public record Sentence(String key, List<Object> args) {
        public Sentence {
            // Copies args so a sentence cannot change after creation; List.copyOf rejects null
            // elements.
            args = List.copyOf(args);
        }


        /**
         * List.of also rejects nulls, so no argument passed here may be null.
         */
        public static Sentence of(String key, Object... args) {
            return new Sentence(key, List.of(args));
        }
    }


    public record Place(Identifier dimension) {
    }

    public record Title(String key) {
    }

    public enum Result { SUCCESS, FAILURE, OVER, SKIPPED, CANCELLED }

    public static final Set<String> TYPES = Set.of(
            "supply_drop", "meteor_shower", "debris_crash",
            "pirate_raid", "alien_invasion", "boss",
            "faction_war", "market_shock", "solar_storm", "planetary_storm");

    private HistorySentences() {
    }

    /**
     * The terminal phase takes precedence, so SKIPPED or CANCELLED wins whatever the outcome.
     * Ordinals outside either enum's range become null and never match, so bad input ends as OVER,
     * as does any outcome other than SUCCESS, FAILURE or ESCAPED.
     */
    public static Result result(int terminalOrdinal, int outcomeOrdinal) {
        EventPhase[] phases = EventPhase.values();
        EventPhase terminal = terminalOrdinal >= 0 && terminalOrdinal < phases.length
                ? phases[terminalOrdinal] : null;
        if (terminal == EventPhase.SKIPPED) {
            return Result.SKIPPED;
        }
        if (terminal == EventPhase.CANCELLED) {
            return Result.CANCELLED;
        }
        EventOutcome[] outcomes = EventOutcome.values();
        EventOutcome outcome = outcomeOrdinal >= 0 && outcomeOrdinal < outcomes.length
                ? outcomes[outcomeOrdinal] : null;
        if (outcome == EventOutcome.SUCCESS) {
            return Result.SUCCESS;
        }
        // ESCAPED is reported the same as a failure.
        if (outcome == EventOutcome.FAILURE || outcome == EventOutcome.ESCAPED) {
            return Result.FAILURE;
        }
        return Result.OVER;
    }

    public static String templateKey(String typePath, Result result) {
        // Null or unlisted types fall back to "generic"; for example, "boss" with FAILURE gives
        // "history.neroevents.boss.failure", and "unknown" with SKIPPED gives
        // "history.neroevents.generic.skipped".
        String type = typePath != null && TYPES.contains(typePath) ? typePath : "generic";
        return "history.neroevents." + type + "." + result.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Negative ages are clamped to zero, and division truncates. So 119 seconds gives the singular
     * minute, 120 gives "minutes" with 2, 86400 to 172799 gives "yesterday", and 172800 gives
     * "days" with 2.
     */
    public static Sentence ago(long seconds) {
        long s = Math.max(0L, seconds);
        if (s < 60L) {
            return Sentence.of("time.neroevents.ago.now");
        }
        if (s < 3600L) {
            long m = s / 60L;
            return m == 1L
                    ? Sentence.of("time.neroevents.ago.minute")
                    : Sentence.of("time.neroevents.ago.minutes", m);
        }
        if (s < 86400L) {
            long h = s / 3600L;
            return h == 1L
                    ? Sentence.of("time.neroevents.ago.hour")
                    : Sentence.of("time.neroevents.ago.hours", h);
        }
        if (s < 172800L) {
            return Sentence.of("time.neroevents.ago.yesterday");
        }
        return Sentence.of("time.neroevents.ago.days", s / 86400L);
    }

    /**
     * Zero or negative counts use the "none" key; only counts above one carry the number as an
     * argument.
     */
    public static Sentence tookPart(int participants) {
        if (participants <= 0) {
            return Sentence.of("history.neroevents.took_part.none");
        }
        if (participants == 1) {
            return Sentence.of("history.neroevents.took_part.one");
        }
        return Sentence.of("history.neroevents.took_part.many", participants);
    }

    public static Sentence sentence(ConsolePayloads.HistoryRow row) {
        Result result = result(row.terminal(), row.outcome());
        // Translation templates receive the core arguments in this order: place, age, title.
        Sentence core = new Sentence(
                templateKey(row.typePath(), result),
                List.of(new Place(row.dimension()), ago(row.ageSeconds()), new Title(row.titleKey())));
        // Skipped and cancelled events with no participants get the plain form. Any event that ran
        // keeps the count form, even with zero participants, where it carries the "none" phrase.
        boolean ran = result == Result.SUCCESS || result == Result.FAILURE || result == Result.OVER;
        if (!ran && row.participants() <= 0) {
            return Sentence.of("history.neroevents.plain", core);
        }
        return Sentence.of("history.neroevents.with_count", core, tookPart(row.participants()));
    }

    public static Sentence ledger(ConsolePayloads.LedgerRow row) {
        List<Object> parts = new ArrayList<>();
        // Parts are added in a fixed order (items, credits, xp), and zero or negative amounts are
        // left out.
        if (row.items() > 0) {
            parts.add(row.items() == 1
                    ? Sentence.of("ledger.neroevents.item")
                    : Sentence.of("ledger.neroevents.items", row.items()));
        }
        if (row.credits() > 0L) {
            parts.add(Sentence.of("ledger.neroevents.credits", row.credits()));
        }
        if (row.xp() > 0L) {
            parts.add(Sentence.of("ledger.neroevents.xp", row.xp()));
        }
        // The key suffix is the number of parts, from list1 to list3; for example, one item and 50
        // xp give "ledger.neroevents.list2" with the item and xp sentences.
        Sentence what = parts.isEmpty()
                ? Sentence.of("ledger.neroevents.nothing")
                : new Sentence("ledger.neroevents.list" + parts.size(), parts);
        return Sentence.of("ledger.neroevents.row", new Title(row.titleKey()), what, ago(row.ageSeconds()));
    }
}
