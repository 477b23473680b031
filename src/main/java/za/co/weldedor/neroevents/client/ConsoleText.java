package za.co.weldedor.neroevents.client;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The console's player-facing words: translation lookups and the formatters built on them.
 */
public final class ConsoleText {

    /** The widest an event title line may render; longer ones are end-trimmed by
     *  {@link #titleLine}. */
    public static final int TITLE_MAX = 32;

    private ConsoleText() {
    }

    private static boolean has(String key) {
        // A null or empty key counts as missing without consulting the language.
        return key != null && !key.isEmpty() && Language.getInstance().has(key);
    }

    /**
     * Prefers the {@code .solo} variant of a key when {@code single} is set and that variant is
     * translated. Read per call against the current language.
     */
    public static String solo(String key, boolean single) {
        return solo(key, single, ConsoleText::has);
    }

    /** The predicate-injected form, so the switch is testable without a language load. */
    public static String solo(String key, boolean single, Predicate<String> exists) {
        // With single set, "k" becomes "k.solo" only if that key exists. Otherwise "k" is returned
        // unchanged.
        return single && exists.test(key + ".solo") ? key + ".solo" : key;
    }

    /**
     * The dimension's name for prose rather than its raw path.
     *
     * <p>Resolution order: {@code dimension.<namespace>.<path>}, then
     * {@code dimension.neroevents.<namespace>.<path>}, then the humanised last path segment.
     */
    public static String dimensionName(Identifier dim) {
        if (dim == null) {
            return "";
        }
        // A slash in the path becomes a dot in the key, so "a/b" looks up "dimension.<ns>.a.b".
        String path = dim.getPath().replace('/', '.');
        String own = "dimension." + dim.getNamespace() + "." + path;
        if (has(own)) {
            return Language.getInstance().getOrDefault(own);
        }
        // A name shipped by this mod for another namespace's dimension.
        String ours = "dimension.neroevents." + dim.getNamespace() + "." + path;
        if (has(ours)) {
            return Language.getInstance().getOrDefault(ours);
        }
        // Fall back to the last path segment, underscores as spaces, each word capitalised.
        String last = dim.getPath().substring(dim.getPath().lastIndexOf('/') + 1).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        // Path "worlds/deep_mine" gives "Deep Mine". Empty words are skipped, so a doubled
        // underscore still yields a single space.
        for (String word : last.split(" ")) {
            if (!word.isEmpty()) {
                if (!out.isEmpty()) {
                    out.append(' ');
                }
                out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return out.toString();
    }

    /** Ticks as {@code m:ss}. Rounds up to whole seconds, so it never shows 0:00 while ticks
     *  remain. */
    public static String clock(long ticks) {
        // One tick shows "0:01" and 1200 ticks show "1:00". Zero or negative ticks clamp to
        // "0:00".
        long total = Math.max(0L, (ticks + 19L) / 20L);
        return String.format(Locale.ROOT, "%d:%02d", total / 60L, total % 60L);
    }

    /** Seconds left under a minute, otherwise minutes left rounded up. */
    public static Component timeLeft(long ticksRemaining) {
        long seconds = Math.max(0L, (ticksRemaining + 19L) / 20L);
        if (seconds < 60L) {
            return Component.translatable("console.neroevents.time.seconds_left", seconds);
        }
        // Above a minute, minutes round up, so 61 s reads as 2 minutes and exactly 60 s as 1.
        return Component.translatable(
                "console.neroevents.time.minutes_left", (seconds + 59L) / 60L);
    }

    /**
     * Time until start: seconds under a minute, otherwise minutes rounded up, the same way
     * {@link #timeLeft} does.
     */
    public static Component startsIn(long ticksRemaining) {
        long seconds = Math.max(0L, (ticksRemaining + 19L) / 20L);
        if (seconds < 60L) {
            return Component.translatable("console.neroevents.time.starts_seconds", seconds);
        }
        return Component.translatable(
                "console.neroevents.time.starts_minutes", (seconds + 59L) / 60L);
    }

    /**
     * Noun for prose: the translated title, or the generic "an event" line for an absent or
     * untranslated key.
     */
    public static String noun(String titleKey) {
        return has(titleKey) ? Language.getInstance().getOrDefault(titleKey)
                : Language.getInstance().getOrDefault("console.neroevents.an_event");
    }

    /**
     * The row title built as "&lt;Noun&gt; on &lt;Place&gt;" from the noun and place. When the
     * line exceeds {@link #TITLE_MAX}, the noun is trimmed and ends with an ellipsis.
     */
    public static Component titleLine(String titleKey, Identifier arena) {
        String place = dimensionName(arena);
        String noun = noun(titleKey);
        String joiner = Language.getInstance().getOrDefault("console.neroevents.title_on");
        // The joiner is a format pattern from the language file that takes the noun and then the
        // place. Locale.ROOT keeps the formatting locale-independent.
        String full = String.format(Locale.ROOT, joiner, noun, place);
        if (full.length() > ConsoleText.TITLE_MAX) {
            // This shrinks the noun by the overflow plus one for the ellipsis. For a 20-char noun
            // in a 40-char line, 20 - 8 - 1 = 11 chars plus "…". Only the noun is trimmed, so a
            // long place can still leave the line above TITLE_MAX.
            int budget = Math.max(1, noun.length() - (full.length() - ConsoleText.TITLE_MAX) - 1);
            noun = noun.substring(0, Math.min(noun.length(), budget)).stripTrailing() + "\u2026";
            full = String.format(Locale.ROOT, joiner, noun, place);
        }
        return Component.literal(full);
    }

    /**
     * The What-should-I-do line for a live row: the definition's own key, else the shared key,
     * else the fixed line without a time argument, else the generic line. {@code timeArg} is the
     * pre-rendered time phrase.
     */
    public static Component whatToDo(String defKey, String sharedKey, String genericKey,
                                     Component timeArg) {
        if (has(defKey)) {
            // The time argument is passed even if the translation has no slot for it.
            return Component.translatable(defKey, timeArg);
        }
        if (has(sharedKey)) {
            return Component.translatable(sharedKey, timeArg);
        }
        if (has(genericKey)) {
            // A line with no time slot.
            return Component.translatable(genericKey);
        }
        return Component.translatable("console.neroevents.todo.generic", timeArg);
    }

    /**
     * A bearing as a rounded block distance and one of the eight compass points, with north
     * towards negative z.
     */
    public static Component bearing(int dx, int dz) {
        // Rounding is applied only when the distance is formatted.
        double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
        String[] wind = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        // atan2(dx, -dz) measures clockwise from north. (0, -10) gives 0°, which is "n", and (10,
        // 0) gives 90°, which is "e". A zero offset reads as "n" at distance 0.
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        // Octant rounding covers the full range, with -180° and 180° both landing on index 4, "s".
        int i = (int) Math.floorMod(Math.round(deg / 45.0), 8L);
        return Component.translatable("console.neroevents.where",
                Math.round(dist), Component.translatable("bearing.neroevents." + wind[i]));
    }

    /**
     * Renders a history sentence into a translated line. Nested sentences render recursively, a
     * title arg renders as its noun, a place as the dimension's name, numbers and strings as
     * text.
     */
    public static Component of(HistorySentences.Sentence sentence) {
        Object[] args = new Object[sentence.args().size()];
        for (int i = 0; i < args.length; i++) {
            Object arg = sentence.args().get(i);
            if (arg instanceof HistorySentences.Sentence nested) {
                args[i] = of(nested);
            } else if (arg instanceof HistorySentences.Place place) {
                args[i] = dimensionName(place.dimension());
            } else if (arg instanceof HistorySentences.Title title) {
                args[i] = noun(title.key());
            } else if (arg instanceof Number || arg instanceof String) {
                // Numbers become plain strings, so a translation receives "1000" rather than a
                // locale-formatted number.
                args[i] = String.valueOf(arg);
            } else {
                // An unknown arg type renders as nothing rather than as a raw object.
                args[i] = "";
            }
        }
        return Component.translatable(sentence.key(), args);
    }
}
