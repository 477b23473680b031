/*
 * Turns the reward block of an event definition into a checked RewardSpec in two stages. RAW_CODEC
 * decodes the block, fills a default for each missing key and keeps every reward line as an
 * untouched JSON tree. fromRaw then checks the scalar settings and parses each line on its own
 * through RewardLine.parse. Each problem goes to the caller's Consumer as a message while a usable
 * value or default is kept, so one bad line or setting does not reject the rest. fromRaw and
 * withLines store unmodifiable copies of the lists, and valueWarnings totals the lines against the
 * budget through a ValueTable.
 */
package za.co.weldedor.neroevents.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.reward.ValueTable;

/**
 * Parsed {@code reward} block of an event definition.
 *
 * <p>The spec carries a {@code budget} in value units. Lines whose total value
 * exceeds the budget only produce a warning here; the clamp happens at pay time.
 */
public record RewardSpec(long budget,
                         Split split,
                         double minShareFraction,
                         List<RewardLine> lines,
                         List<RewardLine> topBonus,
                         boolean payOnExpiry,
                         boolean decay) {

    public enum Split {
        CONTRIBUTION, EQUAL;

        /**
         * Locale.ROOT keeps the lowercase form the same whatever the default locale is, so
         * "contribution" and "equal" always match the JSON spelling.
         */
        public String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * The match is exact and case-sensitive, so "Equal" or a null name gives empty and the
         * caller chooses the fallback.
         */
        public static Optional<Split> byName(String name) {
            for (Split s : values()) {
                if (s.serializedName().equals(name)) return Optional.of(s);
            }
            return Optional.empty();
        }
    }

    /** One reward line; {@code rank} is only set for top-bonus lines. */
    public record RewardLine(Kind kind,
                             int rank,
                             long amount,
                             Optional<Identifier> item,
                             int count,
                             Optional<Identifier> faction,
                             int delta,
                             OptionalLong value) {

        public enum Kind {
            CURRENCY, XP, ITEM, REPUTATION
        }

        /** Parses one line, reporting a problem and returning empty when it is unusable. */
        static Optional<RewardLine> parse(JsonElement json, boolean bonus, Consumer<String> problem) {
            // A null, a bare number, a string or an array is rejected before any key is read.
            if (json == null || !json.isJsonObject()) {
                problem.accept("a reward line is not an object");
                return Optional.empty();
            }
            JsonObject obj = json.getAsJsonObject();
            try {
                // A missing kind becomes the empty string, which falls to the default branch and
                // is reported as unknown kind ''.
                String kindName = obj.has("kind") ? obj.get("kind").getAsString() : "";
                int rank = 0;
                // Rank is read only for top-bonus lines; a regular line keeps rank 0 even if its
                // JSON has a rank.
                if (bonus) {
                    rank = obj.has("rank") ? obj.get("rank").getAsInt() : 0;
                    // A missing rank defaults to 0, so it is rejected along with explicit values
                    // below 1.
                    if (rank < 1) {
                        problem.accept("a top_bonus line needs rank >= 1");
                        return Optional.empty();
                    }
                }
                switch (kindName) {
                    case "currency", "xp" -> {
                        // A missing amount is read as -1 so that it fails the check; an amount of
                        // 0 is accepted.
                        long amount = obj.has("amount") ? obj.get("amount").getAsLong() : -1L;
                        if (amount < 0L) {
                            problem.accept("a " + kindName + " line needs amount >= 0");
                            return Optional.empty();
                        }
                        // Currency and xp lines share this branch, and only the kind name decides
                        // which Kind is stored.
                        return Optional.of(new RewardLine("xp".equals(kindName) ? Kind.XP : Kind.CURRENCY, rank,
                                amount, Optional.empty(), 0, Optional.empty(), 0, OptionalLong.empty()));
                    }
                    case "item" -> {
                        // tryParse gives null for text that is not a valid identifier, so a bad id
                        // and a missing item key fail the same check.
                        Identifier item = obj.has("item") ? Identifier.tryParse(obj.get("item").getAsString()) : null;
                        // Count defaults to 1 when absent, and 1 and 64 are both allowed.
                        int count = obj.has("count") ? obj.get("count").getAsInt() : 1;
                        if (item == null || count < 1 || count > 64) {
                            problem.accept("an item line needs a valid item and count 1 to 64");
                            return Optional.empty();
                        }
                        OptionalLong value = OptionalLong.empty();
                        // A bad value only warns: the line is kept with an empty value, unlike the
                        // other failures here, which drop the line.
                        if (obj.has("value")) {
                            long v = obj.get("value").getAsLong();
                            if (v < 1L) {
                                problem.accept("an item line's value must be >= 1; using the default value");
                            } else {
                                value = OptionalLong.of(v);
                            }
                        }
                        return Optional.of(new RewardLine(Kind.ITEM, rank, 0L, Optional.of(item), count,
                                Optional.empty(), 0, value));
                    }
                    case "reputation" -> {
                        Identifier faction = obj.has("faction")
                                ? Identifier.tryParse(obj.get("faction").getAsString()) : null;
                        // Any integer delta passes, including zero and negative values; only its
                        // presence is checked.
                        if (faction == null || !obj.has("delta")) {
                            problem.accept("a reputation line needs a faction and a delta");
                            return Optional.empty();
                        }
                        return Optional.of(new RewardLine(Kind.REPUTATION, rank, 0L, Optional.empty(), 0,
                                Optional.of(faction), obj.get("delta").getAsInt(), OptionalLong.empty()));
                    }
                    default -> {
                        problem.accept("unknown reward line kind '" + kindName + "'");
                        return Optional.empty();
                    }
                }
            } catch (RuntimeException e) {
                // Gson getters throw on wrong JSON types, for example getAsLong on a string such
                // as "ten". Catching the exception here drops only this line and names the
                // exception class in the message.
                problem.accept("a reward line is malformed (" + e.getClass().getSimpleName() + ")");
                return Optional.empty();
            }
        }
    }

    /** Keys accepted in a reward block. */
    public static final Set<String> KEYS = Set.of(
            "budget", "split", "min_share_fraction", "lines", "top_bonus", "pay_on_expiry", "decay");

    /** No reward: a zero budget and no lines. */
    public static final RewardSpec NONE =
            new RewardSpec(0L, Split.CONTRIBUTION, 0.05D, List.of(), List.of(), false, true);

    // ---- codec boundary ------------------------------------------------------

    /** Lines arrive as JSON trees and get parsed one at a time, so a single bad line costs only itself. */
    public record Raw(long budget,
                      String split,
                      double minShareFraction,
                      List<JsonElement> lines,
                      List<JsonElement> topBonus,
                      boolean payOnExpiry,
                      boolean decay) {
    }

    /** Passes each value through as a raw JSON tree by converting it via a {@link Dynamic}. */
    private static final Codec<JsonElement> JSON = Codec.PASSTHROUGH
            .xmap(dyn -> dyn.convert(JsonOps.INSTANCE).getValue(), json -> new Dynamic<>(JsonOps.INSTANCE, json));

    /**
     * Every field is optional, and the defaults for split, min_share_fraction, pay_on_expiry and
     * decay match NONE. split stays a plain string and lines stay JSON trees, so a bad split name
     * or a bad line still decodes and reaches fromRaw to be reported.
     */
    public static final Codec<Raw> RAW_CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.LONG.optionalFieldOf("budget", 0L).forGetter(Raw::budget),
            Codec.STRING.optionalFieldOf("split", "contribution").forGetter(Raw::split),
            Codec.DOUBLE.optionalFieldOf("min_share_fraction", 0.05D).forGetter(Raw::minShareFraction),
            JSON.listOf().optionalFieldOf("lines", List.of()).forGetter(Raw::lines),
            JSON.listOf().optionalFieldOf("top_bonus", List.of()).forGetter(Raw::topBonus),
            Codec.BOOL.optionalFieldOf("pay_on_expiry", false).forGetter(Raw::payOnExpiry),
            Codec.BOOL.optionalFieldOf("decay", true).forGetter(Raw::decay)
    ).apply(inst, Raw::new));

    /** Parses the raw form, warning on and defaulting anything out of range. */
    public static RewardSpec fromRaw(Raw raw, Consumer<String> issue) {
        long budget = raw.budget();
        // A negative budget is reported and clamped to 0.
        if (budget < 0L) { issue.accept("budget must be >= 0; using 0"); budget = 0L; }

        // An unknown split name is reported and replaced with CONTRIBUTION.
        Split split = Split.byName(raw.split()).orElse(null);
        if (split == null) {
            issue.accept("split must be contribution or equal; using contribution");
            split = Split.CONTRIBUTION;
        }

        double minShare = raw.minShareFraction();
        // The negated comparisons also catch NaN, which fails both tests. 0 and 0.5 are accepted;
        // 0.6 is reported and replaced with 0.05.
        if (!(minShare >= 0.0D) || !(minShare <= 0.5D)) {
            issue.accept("min_share_fraction must be 0 to 0.5; using 0.05");
            minShare = 0.05D;
        }

        List<RewardLine> lines = new ArrayList<>();
        // Lines that fail to parse are skipped after their problem is reported, and surviving
        // lines keep their order.
        for (JsonElement json : raw.lines()) {
            RewardLine.parse(json, false, issue).ifPresent(lines::add);
        }
        List<RewardLine> topBonus = new ArrayList<>();
        for (JsonElement json : raw.topBonus()) {
            RewardLine.parse(json, true, issue).ifPresent(topBonus::add);
        }

        return new RewardSpec(budget, split, minShare, List.copyOf(lines), List.copyOf(topBonus),
                raw.payOnExpiry(), raw.decay());
    }

    // ---- model ---------------------------------------------------------------

    public RewardSpec withLines(List<RewardLine> newLines, List<RewardLine> newTopBonus) {
        // The copies leave the new spec unaffected by later changes to the lists passed in, and
        // the other settings carry over.
        return new RewardSpec(this.budget, this.split, this.minShareFraction,
                List.copyOf(newLines), List.copyOf(newTopBonus), this.payOnExpiry, this.decay);
    }

    /**
     * Warnings for lines that over-fill the budget and for a minimum share
     * with item lines but nothing divisible to pay it from.
     */
    public List<String> valueWarnings(ValueTable values) {
        List<String> out = new ArrayList<>();

        // Regular and top-bonus lines go into one list, so the total includes the bonuses.
        List<za.co.weldedor.neroevents.reward.RewardLine> all = new ArrayList<>();
        for (RewardLine line : lines) all.add(za.co.weldedor.neroevents.reward.RewardLine.of(line));
        for (RewardLine line : topBonus) all.add(za.co.weldedor.neroevents.reward.RewardLine.of(line));

        long total = values.total(all);
        // The check is strict: a total equal to the budget gives no warning, while a budget of 100
        // and lines worth 120 give one.
        if (total > budget) {
            out.add("lines total " + total + " VU exceeds budget " + budget + "; clamped at pay time");
        }

        // Only regular lines are scanned here, not top-bonus lines. Reputation lines count as
        // neither item nor divisible.
        boolean divisible = false;
        boolean anyItem = false;
        for (RewardLine line : lines) {
            if (line.kind() == RewardLine.Kind.ITEM) anyItem = true;
            else if (line.kind() == RewardLine.Kind.CURRENCY || line.kind() == RewardLine.Kind.XP) divisible = true;
        }
        // With a min share of 0.05 and item lines only, the warning is added; a min share of 0
        // never warns, and neither does a spec with no item lines.
        if (minShareFraction > 0.0D && anyItem && !divisible) {
            out.add("floor has no divisible line");
        }
        return out;
    }

    /** The same rewards without the item lines. */
    public RewardSpec withoutItems() {
        // Both lists are filtered in order, and the spec is rebuilt through withLines, so budget,
        // split and the flags are unchanged.
        return withLines(
                lines.stream().filter(l -> l.kind() != RewardLine.Kind.ITEM).toList(),
                topBonus.stream().filter(l -> l.kind() != RewardLine.Kind.ITEM).toList()
        );
    }

}
