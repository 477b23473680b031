package za.co.weldedor.neroevents.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.HistorySentences;

/**
 * The English text of link messages, rendered server-side from the mods' {@code en_us} lang files.
 */
public final class EventsLinkText {

    static final String KEY_TITLE = "link.neroevents.title";

    static final String KEY_STARTS_MIN = "link.neroevents.time.starts_in_min";
    static final String KEY_STARTS_S = "link.neroevents.time.starts_in_s";
    static final String KEY_LEFT_MIN = "link.neroevents.time.left_min";
    static final String KEY_LEFT_S = "link.neroevents.time.left_s";

    static final String KEY_HEADLINE = "link.neroevents.schedule.headline";

    static final String KEY_HEADLINE_NEXT = "link.neroevents.schedule.headline_next";
    static final String KEY_HEADLINE_QUIET = "link.neroevents.schedule.quiet";

    /** One call as a single line: its title, then its timing. */
    static final String KEY_LINE = "link.neroevents.schedule.line";

    static final String KEY_PUSH_STARTED = "link.neroevents.push.started";
    static final String KEY_PUSH_CALLED_OFF = "link.neroevents.push.called_off";
    static final String KEY_PUSH_REWARDED = "link.neroevents.push.rewarded";

    /** Length bounds for names and longer text. */
    static final int MAX_NAME = 80;

    static final int MAX_TEXT = 240;

    /**
     * Matches %s and %N$s only; other specifiers such as %d stay in the output as literal text.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?s");

    /** Per-namespace English bundles, loaded once from each jar's own lang file. */
    private static final Map<String, Map<String, String>> LANG = new ConcurrentHashMap<>();

    private EventsLinkText() {
    }

    // --- parser ---------------------------------------------------------------------------------------

    /**
     * English text for a key, searching first this module's own bundle, then the namespace the key names
     * in its second segment. {@code null} when nothing is there.
     */
    static @Nullable String lookup(@Nullable String key) {
        if (key == null || key.isEmpty()) return null;
        // This module's bundle is searched first, so its lines win over the same key in another
        // namespace.
        String own = lang("neroevents").get(key);
        if (own != null) return own;
        String namespace = namespaceOf(key);
        return namespace == null ? null : lang(namespace).get(key);
    }

    /**
     * Fill a template. Null-safe and wrong-count-safe: a missing or null argument renders as empty text
     * instead of throwing.
     */
    static String format(String key, String fallback, Object... args) {
        String template = lookup(key);
        return fill(template == null ? fallback : template, args);
    }

    static String fill(String template, Object... args) {
        if (template == null) return "";
        Matcher m = FORMAT.matcher(template);
        StringBuilder out = new StringBuilder(template.length() + 16);
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            // Positions are one-based: %2$s reads args[1]. Plain %s takes the next unnumbered
            // argument in turn, ignoring positional ones, so "%2$s %s" reads args[1] then args[0].
            // %0$s, or a position too large to parse, renders empty.
            int index = m.group(1) != null ? parseIndex(m.group(1)) - 1 : next++;
            out.append(index >= 0 && index < args.length && args[index] != null
                    ? String.valueOf(args[index]) : "");
            last = m.end();
        }
        out.append(template.substring(last));
        // Each %% becomes a single % only after filling.
        return out.toString().replace("%%", "%");
    }

    private static int parseIndex(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** The namespace a dotted key names ({@code kind.namespace.path}), or {@code null} when it names none. */
    static @Nullable String namespaceOf(String key) {
        // For example "link.neroevents.title" gives "neroevents"; a key with no dot, or an
        // upper-case second segment, gives null. Dots never reach the candidate, since split
        // removes them.
        String[] parts = key.split("\\.");
        if (parts.length < 2) return null;
        String candidate = parts[1];
        return candidate.matches("[a-z0-9_.-]{1,64}") ? candidate : null;
    }

    // --- the names ------------------------------------------------------------------------------------

    /**
     * A dimension's place name: its own lang line when the mod that owns it provides one, then any other
     * bundle's line for the key, then this module's borrowed line. Falls back to a title-cased path.
     */
    public static String place(@Nullable Identifier dimension) {
        if (dimension == null) return "";
        // Slashes become dots in the key: minecraft:the_nether looks up
        // "dimension.minecraft.the_nether", falling back to "The Nether".
        String path = dimension.getPath().replace('/', '.');
        String own = lang(dimension.getNamespace()).get("dimension." + dimension.getNamespace() + "." + path);
        if (own == null) own = lookup("dimension." + dimension.getNamespace() + "." + path);
        if (own == null) own = lookup("dimension.neroevents." + dimension.getNamespace() + "." + path);
        return clip(own != null ? own : titleCase(dimension.getPath()), MAX_NAME);
    }

    /**
     * An event's name with no place attached, falling back to the title-cased definition path, then
     * "Event".
     */
    public static String eventName(
            @Nullable String titleKey, @Nullable Identifier definition) {
        String text = lookup(titleKey);
        if (text == null || text.isBlank()) {
            text = definition == null ? "Event" : titleCase(definition.getPath());
        }
        return clip(text, MAX_NAME);
    }

    /** An event's title with its place: "name on place". */
    public static String title(
            @Nullable String titleKey,
            @Nullable Identifier definition,
            @Nullable Identifier dimension) {
        // Clipped again because name plus place can run past MAX_NAME even when each part fits.
        return clip(format(KEY_TITLE, "%1$s on %2$s",
                eventName(titleKey, definition), place(dimension)), MAX_NAME);
    }

    /** The text for a key, clipped, or empty when no key resolves. */
    public static String whatToDo(@Nullable String key) {
        String text = lookup(key);
        return text == null ? "" : clip(text, MAX_TEXT);
    }

    // --- times ----------------------------------------------------------------------------------------

    /** "Starts in 5 min." / "Starts in 40 s.", in whole seconds rounded up. */
    public static String startsIn(long ticks) {
        long seconds = seconds(ticks);
        // Under a minute it shows seconds, otherwise whole minutes rounded up: 60 s gives 1 min,
        // 61 s gives 2 min.
        return seconds < 60
                ? format(KEY_STARTS_S, "Starts in %s s.", seconds)
                : format(KEY_STARTS_MIN, "Starts in %s min.", (seconds + 59) / 60);
    }

    /** "5 min left" / "40 s left", rounded up. */
    public static String timeLeft(long ticks) {
        long seconds = seconds(ticks);
        return seconds < 60
                ? format(KEY_LEFT_S, "%s s left", seconds)
                : format(KEY_LEFT_MIN, "%s min left", (seconds + 59) / 60);
    }

    /** Whole seconds from a tick count, ceiling, clamped at zero. */
    static long seconds(long ticks) {
        // Twenty ticks a second, rounded up: 1 tick gives 1 s, 21 ticks give 2 s, and negative
        // counts give 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    /** One call as a single line: the title and the timing. */
    static String line(String title, String timing) {
        return clip(format(KEY_LINE, "%1$s — %2$s", title, timing), MAX_TEXT);
    }

    /**
     * The schedule headline: how many calls are live and coming up and, when something is coming, in how
     * many minutes the next one starts.
     */
    static String headline(int live, int coming, long nextTicks) {
        if (live <= 0 && coming <= 0) return format(KEY_HEADLINE_QUIET, "Nothing is happening right now");
        // A negative nextTicks means no known next start, and drops the "next in" part.
        if (coming > 0 && nextTicks >= 0L) {
            return format(KEY_HEADLINE_NEXT, "%1$s live · %2$s coming up · next in %3$s min",
                    live, coming, Math.max(1L, (seconds(nextTicks) + 59) / 60));
        }
        return format(KEY_HEADLINE, "%1$s live · %2$s coming up", live, coming);
    }

    /** A history sentence as a single clipped string, built by walking the sentence's parts. */
    static String render(HistorySentences.Sentence sentence) {
        return clip(renderTree(sentence, 0), MAX_TEXT);
    }

    private static String renderTree(Object part, int depth) {
        if (depth > 6) return ""; // bounds nesting
        if (part instanceof HistorySentences.Sentence s) {
            List<Object> args = s.args();
            Object[] filled = new Object[args.size()];
            for (int i = 0; i < filled.length; i++) filled[i] = renderTree(args.get(i), depth + 1);
            // A key with no text gives an empty template, so the whole sentence renders empty and
            // its arguments are dropped.
            String template = lookup(s.key());
            return fill(template == null ? "" : template, filled);
        }
        if (part instanceof HistorySentences.Place p) return place(p.dimension());
        if (part instanceof HistorySentences.Title t) {
            String text = lookup(t.key());
            return text == null ? "" : text;
        }
        return part == null ? "" : String.valueOf(part);
    }

    /** The "starts soon" nudge. */
    static String pushSoon(long ticks) {
        return startsIn(ticks);
    }

    static String pushStarted() {
        return format(KEY_PUSH_STARTED, "Started now.");
    }

    static String pushCalledOff() {
        return format(KEY_PUSH_CALLED_OFF, "Called off.");
    }

    static String pushRewarded() {
        return format(KEY_PUSH_REWARDED, "Over. You earned a reward.");
    }

    // --- shared helpers -------------------------------------------------------------------------------

    static String titleCase(String path) {
        // Only the last path segment is used: "storms/big_storm" gives "Big Storm". Only each
        // word's first letter is raised, and repeated underscores leave no extra spaces.
        String last = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        for (String word : last.split(" ")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    /** Control and format characters stripped, trimmed, then truncated to a bound. */
    static String clip(@Nullable String text, int max) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(Math.min(text.length(), max + 8));
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int type = Character.getType(c);
            // Control and format characters, such as newlines and zero-width marks, are dropped
            // before trimming and truncating.
            if (type == Character.CONTROL || type == Character.FORMAT) continue;
            sb.append(c);
        }
        String out = sb.toString().trim();
        return out.length() <= max ? out : out.substring(0, max);
    }

    /** A namespace's {@code en_us}, read from the classpath. */
    private static Map<String, String> lang(String namespace) {
        // Validation keeps the namespace to a plain name inside the resource path; an invalid one
        // gives an empty map and is not cached.
        if (namespace == null || !namespace.matches("[a-z0-9_.-]{1,64}")) return Map.of();
        // Every result is cached, including the empty map for a missing or unreadable bundle, so
        // each namespace is read from the classpath at most once.
        return LANG.computeIfAbsent(namespace, EventsLinkText::load);
    }

    private static Map<String, String> load(String namespace) {
        String path = "/assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = EventsLinkText.class.getResourceAsStream(path)) {
            if (in == null) return Map.of();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (!root.isJsonObject()) return Map.of();
                Map<String, String> out = new HashMap<>();
                JsonObject obj = root.getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                    // Only primitive values are kept; nested objects and arrays are skipped, and
                    // numbers or booleans are stored as their text.
                    if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
                }
                return Map.copyOf(out);
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable bundle is treated as empty.
            return Map.of();
        }
    }
}
