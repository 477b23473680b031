/*
 * Turns every JSON file under neroevents/events in the server's resources into a validated,
 * immutable map of event definitions, cached per server. A load runs read (lists files, derives
 * ids, parses JSON), then parse and normalise (key checks, required fields, codec decoding, range
 * checks and defaults), then validate (definition cap, payload type lookup, required mods, payload
 * decoding, unregistered-item pruning). Every problem goes through drop, which excludes the
 * definition, or ignore, which keeps it with a replaced or unchanged value; both append to one
 * issue list published with the map. The static cache (map, issues, server and resource-manager
 * identity, generation, cap) is written only by loadFrom, which is reached through the
 * synchronized entry points.
 */
package za.co.weldedor.neroevents.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.RewardSpec.RewardLine;
import za.co.weldedor.neroevents.platform.Services;
import za.co.weldedor.neroevents.reward.ValueTable;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Loads, validates and caches {@code neroevents/events/*.json}.
 *
 * <p>A bad file is dropped with a warning naming the file and field and never crashes the reader.
 * A bad <em>value</em> is ignored, not errored, as long as the field has a default. A definition's
 * id is derived from its path under the events directory.</p>
 */
public final class EventDefinitions {

    /**
     * Used both to filter the resource listing and to strip the prefix and suffix in
     * toDefinitionId, so the two must stay in step.
     */
    private static final String DIRECTORY = "neroevents/events";
    private static final String EXTENSION = ".json";
    /** Default maximum number of definitions kept per load. */
    public static final int DEFAULT_CAP = 256;

    /**
     * loadedFor and loadedFrom form the identity pair compared by reference; a load happens
     * whenever either differs from the current server or its resource manager.
     */
    @Nullable
    private static MinecraftServer loadedFor;
    @Nullable
    private static ResourceManager loadedFrom;
    /**
     * Incremented by every loadFrom, including one that failed and published an empty map, so
     * callers can compare it to notice that the set was replaced.
     */
    private static int generation = 0;
    /**
     * Read only inside loadFrom, so a new cap takes effect at the next load and leaves the current
     * map untouched.
     */
    private static int cap = DEFAULT_CAP;

    /**
     * Replaced as a whole on each load and never mutated; validate returns an unmodifiable map and
     * the failure path uses Map.of().
     */
    private static Map<Identifier, EventDefinition> definitions = Map.of();
    private static List<ValidationIssue> issues = List.of();

    private EventDefinitions() {}

    /** The cached validated set for {@code server}, loading on first use for that server. */
    public static synchronized Map<Identifier, EventDefinition> definitionsForServer(MinecraftServer server) {
        // The first call for a server, or a call after the resource manager changed, loads
        // synchronously before returning.
        ensureLoaded(server);
        return definitions;
    }

    /** The last load's issues for {@code server}. */
    public static synchronized List<ValidationIssue> issuesForServer(MinecraftServer server) {
        ensureLoaded(server);
        return issues;
    }

    /**
     * Reloads for {@code server} if the server or its resource manager changed since the last
     * load. Cheap identity check.
     *
     * @return whether a reload actually happened
     */
    public static synchronized boolean refreshIfReloaded(MinecraftServer server) {
        // A reference check: a new resource manager object causes a reload even when the files it
        // serves are identical.
        if (server == loadedFor && server.getResourceManager() == loadedFrom) {
            return false;
        }
        loadFrom(server);
        return true;
    }

    /** Forces a reload from {@code server}'s resource manager. */
    public static synchronized void reload(MinecraftServer server) {
        loadFrom(server);
    }

    /** Bumped on every load. */
    public static synchronized int generation() {
        return generation;
    }

    /** Clears the identity cache so the next access reloads. */
    public static synchronized void forgetServer() {
        // Only the identity is cleared; the last map and issues stay readable through
        // definitions() and validationIssues() until the next load replaces them.
        loadedFor = null;
        loadedFrom = null;
    }

    /** Sets the definition cap used by later loads; never below 1. */
    public static synchronized void cap(int newCap) {
        // For example cap(0) or cap(-5) stores 1.
        cap = Math.max(1, newCap);
    }

    private static void ensureLoaded(MinecraftServer server) {
        if (server != loadedFor || server.getResourceManager() != loadedFrom) {
            loadFrom(server);
        }
    }

    private static void loadFrom(MinecraftServer server) {
        // Shared by read and validate; issues collected before an exception are still published
        // with the empty result.
        List<ValidationIssue> collected = new ArrayList<>();
        Map<Identifier, EventDefinition> loaded;
        try {
            Map<Identifier, EventDefinition> parsed = read(server.getResourceManager(), collected);
            loaded = validate(parsed,
                    BuiltInRegistries.ITEM::containsKey,
                    Services.PLATFORM::isModLoaded,
                    PayloadTypes::get,
                    collected,
                    cap);
        } catch (RuntimeException e) {
            // Any RuntimeException escaping read or validate discards the whole set, including
            // definitions that had already passed, rather than keeping the previous load's map.
            NeroEventsCommon.LOGGER.warn("[NeroEvents] Event definition load failed ({}); no events are active.",
                    e.getClass().getName());
            NeroEventsTelemetry.captureHandledException(e, "engine", "definition_load");
            loaded = Map.of();
        }
        // Assigned after the try so the identity is recorded even on failure; a failed load is
        // therefore not retried until the server or resource manager changes or reload is called.
        definitions = loaded;
        issues = List.copyOf(collected);
        loadedFor = server;
        loadedFrom = server.getResourceManager();
        generation++;
        NeroEventsCommon.LOGGER.info("[NeroEvents] Loaded {} event definition(s){}",
                definitions.size(), issues.isEmpty() ? "" : " with " + issues.size() + " issue(s)");
    }

    /**
     * Returns whatever the last load published without triggering a load; before any load this is
     * the empty Map.of().
     */
    public static Map<Identifier, EventDefinition> definitions() {
        return definitions;
    }

    /**
     * Looks up the last published map only; an id from an earlier generation may no longer be
     * present.
     */
    public static Optional<EventDefinition> definition(Identifier id) {
        return Optional.ofNullable(definitions.get(id));
    }

    public static List<ValidationIssue> validationIssues() {
        return issues;
    }

    // --- file reading -------------------------------------------------------------------------

    private static Map<Identifier, EventDefinition> read(ResourceManager resources, List<ValidationIssue> out) {
        Map<Identifier, EventDefinition> parsed = new LinkedHashMap<>();
        // The listing keeps only paths ending in .json; toDefinitionId re-checks the prefix as
        // well.
        for (Map.Entry<Identifier, Resource> file : resources.listResources(DIRECTORY, path -> path.getPath().endsWith(EXTENSION)).entrySet()) {
            // <namespace>:neroevents/events/<path>.json -> <namespace>:<path>
            Identifier id = toDefinitionId(file.getKey());
            // A path outside the expected shape is skipped without recording any issue.
            if (id == null) {
                continue;
            }
            // Any exception, whether from opening the resource, a JSON syntax error or one thrown
            // inside parse, drops just this file under the key "file" and reading continues.
            try (BufferedReader reader = file.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                parse(id, json, out).ifPresent(def -> parsed.put(id, def));
            } catch (Exception e) {
                drop(out, id, "file", "could not be read (" + e.getClass().getSimpleName() + ")");
            }
        }
        return parsed;
    }

    @Nullable
    static Identifier toDefinitionId(Identifier file) {
        // Example: path neroevents/events/raids/night.json starts at index 18 after the
        // 17-character directory and slash, and losing the 5-character extension leaves
        // mymod:raids/night.
        String path = file.getPath();
        if (!path.startsWith(DIRECTORY + "/") || !path.endsWith(EXTENSION)) {
            return null;
        }
        return Identifier.fromNamespaceAndPath(file.getNamespace(),
                path.substring(DIRECTORY.length() + 1, path.length() - EXTENSION.length()));
    }

    // --- parsing ------------------------------------------------------------------------------

    static Optional<EventDefinition> parse(Identifier id, @Nullable JsonElement json, List<ValidationIssue> out) {
        // A document whose top level is an array, a primitive or JSON null is rejected here before
        // any key is read.
        if (json == null || !json.isJsonObject()) {
            return drop(out, id, "file", "not a JSON object");
        }
        JsonObject obj = json.getAsJsonObject();
        // Unknown keys are only reported; they never stop the definition from loading.
        for (String key : obj.keySet()) {
            if (!EventDefinition.KEYS.contains(key)) {
                ignore(out, id, key, "unknown key", "ignored");
            }
        }
        // Checks one level inside each section; a section that is present but not an object is
        // left for the codec to reject.
        warnUnknown(out, id, obj, "display", EventDefinition.Display.KEYS);
        warnUnknown(out, id, obj, "conditions", EventConditions.KEYS);
        warnUnknown(out, id, obj, "bounds", EventBounds.KEYS);
        warnUnknown(out, id, obj, "rewards", RewardSpec.KEYS);

        // Check type and category up front so the drop line names the field rather than
        // carrying the codec's generic error.
        if (!obj.has("type") || !isString(obj.get("type"))
                || Identifier.tryParse(obj.get("type").getAsString()) == null) {
            return drop(out, id, "type", "missing or not an identifier");
        }
        if (!obj.has("category") || !isString(obj.get("category"))
                || EventCategory.byName(obj.get("category").getAsString()).isEmpty()) {
            return drop(out, id, "category",
                    "missing or not one of reward, hazard, combat, raid, invasion, boss, economy, war");
        }
        // Weight has no default and must be set explicitly.
        if (!obj.has("weight")) {
            return drop(out, id, "weight", "missing");
        }

        // Only the first codec message is reported. Any error drops the definition even if the
        // DataResult also carries a partial result.
        List<String> codecErrors = new ArrayList<>(1);
        DataResult<EventDefinition.Raw> decoded = EventDefinition.CODEC.parse(JsonOps.INSTANCE, obj);
        decoded.error().ifPresent(err -> codecErrors.add(err.message()));
        Optional<EventDefinition.Raw> raw = decoded.result();
        if (!codecErrors.isEmpty() || raw.isEmpty()) {
            return drop(out, id, "codec", codecErrors.isEmpty() ? "not a readable event definition" : codecErrors.get(0));
        }
        // The raw JsonObject is passed along so normalise can tell whether a key was written,
        // which the decoded record no longer shows once defaults are filled in.
        return normalise(id, obj, raw.get(), out);
    }

    private static Optional<EventDefinition> normalise(
            Identifier id,
            JsonObject obj,
            EventDefinition.Raw raw,
            List<ValidationIssue> out) {
        // Cannot throw, because parse already rejected categories that byName does not recognise.
        EventCategory category = EventCategory.byName(raw.category()).orElseThrow();

        // Starts from the category's default; an unknown severity name falls back to it and the
        // issue names that default.
        Severity severity = category.defaultSeverity();
        if (raw.severity().isPresent()) {
            Optional<Severity> named = Severity.byName(raw.severity().get());
            if (named.isPresent()) {
                severity = named.get();
            } else {
                ignore(out, id, "severity", "unknown severity", severity.name());
            }
        }

        EventDefinition.Display display = raw.display();
        // The Display codec defaults each text to an empty string, so an absent title, what_to_do
        // or announce reaches these checks as blank and drops the definition.
        if (display.title().isBlank()) {
            return drop(out, id, "display.title", "missing or blank");
        }
        if (display.whatToDo().isBlank()) {
            return drop(out, id, "display.what_to_do", "missing or blank");
        }
        if (display.announce().isBlank()) {
            return drop(out, id, "display.announce", "missing or blank");
        }

        // Weight: a required field that must not silently default.
        int weight = raw.weight().orElse(-1);
        // orElse(-1) makes a weight that did not decode fail the range check, so it is dropped
        // rather than defaulted; 0 passes, as does 1000, and 1001 is dropped.
        if (weight < 0 || weight > 1_000) {
            return drop(out, id, "weight", "must be 0 to 1000");
        }

        long cooldown = raw.cooldownTicks();
        // Only negatives are replaced; any non-negative long, however large, is kept.
        if (cooldown < 0) {
            ignore(out, id, "cooldown_ticks", "must be >= 0", Long.toString(EventDefinition.DEFAULT_COOLDOWN_TICKS));
            cooldown = EventDefinition.DEFAULT_COOLDOWN_TICKS;
        }
        int announce = raw.announceTicks();
        // The accepted range is 0 to 72,000 ticks, the value of DEFAULT_COOLDOWN_TICKS; for
        // example 80,000 becomes 6,000 with an ignored issue.
        if (announce < 0 || announce > EventDefinition.DEFAULT_COOLDOWN_TICKS) {
            ignore(out, id, "announce_ticks", "must be 0 to " + EventDefinition.DEFAULT_COOLDOWN_TICKS,
                    Integer.toString(EventDefinition.DEFAULT_ANNOUNCE_TICKS));
            announce = EventDefinition.DEFAULT_ANNOUNCE_TICKS;
        }
        int duration = raw.durationTicks();
        // 24 × 20 × 3,600 is 1,728,000 ticks, 24 hours at 20 ticks per second; for example 10 or
        // 2,000,000 is replaced by 12,000.
        if (duration < 20 || duration > 24 * 20 * 3_600) {
            ignore(out, id, "duration_ticks", "must be 20 to " + (24 * 20 * 3_600),
                    Integer.toString(EventDefinition.DEFAULT_DURATION_TICKS));
            duration = EventDefinition.DEFAULT_DURATION_TICKS;
        }

        EventDefinition.Flags flags = raw.flags();
        if (flags.destructive() && flags.consentExempt()) {
            // A consent opt-out must never cover a destructive event.
            return drop(out, id, "consent_exempt", "a destructive event can never be consent-exempt");
        }

        EventConditions conditions = raw.conditions();
        // The raw conditions object is used only to see whether required_gate_holders was written,
        // since the decoded value cannot show that.
        JsonObject condJson = obj.has("conditions") && obj.get("conditions").isJsonObject()
                ? obj.getAsJsonObject("conditions")
                : new JsonObject();
        if (!conditions.dimensions().isEmpty() && conditions.dimensionTag().isPresent()) {
            return drop(out, id, "conditions.dimensions", "dimensions and dimension_tag cannot both be set");
        }
        // A negative maxOnline skips this check; for example min 5 with max 3 drops the
        // definition, while min 5 with max -1 passes.
        if (conditions.maxOnline() >= 0 && conditions.maxOnline() < conditions.minOnline()) {
            return drop(out, id, "conditions.max_online", "is below min_online");
        }
        int holders = conditions.requiredGateHolders();
        if (holders < 1) {
            ignore(out, id, "conditions.required_gate_holders", "must be >= 1", "1");
            holders = 1;
        }
        if (condJson.has("required_gate_holders") && conditions.requiresGate().isEmpty()) {
            ignore(out, id, "conditions.required_gate_holders", "has no meaning without requires_gate", "ignored");
        }
        Optional<EventConditions.TimeWindow> window = conditions.timeOfDay();
        // An invalid window is removed rather than corrected, leaving the event with no
        // time-of-day restriction.
        if (window.isPresent() && !window.get().valid()) {
            ignore(out, id, "conditions.time_of_day", "from and to must be 0 to 24000", "always");
            window = Optional.empty();
        }
        // Rebuilt so the corrected holder count and window replace the decoded ones; every other
        // condition field is carried over unchanged.
        conditions = new EventConditions(conditions.dimensions(), conditions.dimensionTag(),
                conditions.minOnline(), conditions.maxOnline(), window, conditions.bands(),
                conditions.requiresGate(), holders, conditions.requiresMods(), conditions.allowEmptyDimension());

        EventBounds bounds = raw.bounds();
        // Only the radius is reset; kind and fallbackToDensity are kept from the file.
        if (!bounds.radiusValid()) {
            ignore(out, id, "bounds.radius", "must be 8 to 512", Integer.toString(EventBounds.DEFAULT_RADIUS));
            bounds = new EventBounds(bounds.kind(), EventBounds.DEFAULT_RADIUS, bounds.fallbackToDensity());
        }

        // fromRaw reports each problem through the callback, and each becomes an ignored issue
        // marked "skipped".
        RewardSpec rewards = RewardSpec.fromRaw(raw.rewards(), problem -> ignore(out, id, "rewards", problem, "skipped"));
        // A boss event cannot pay out items: its item lines are removed.
        if (category == EventCategory.BOSS
                && (rewards.lines().stream().anyMatch(l -> l.kind() == RewardLine.Kind.ITEM)
                        || rewards.topBonus().stream().anyMatch(l -> l.kind() == RewardLine.Kind.ITEM))) {
            // Both the main lines and the top bonus lose their item lines; the definition itself
            // stays loaded.
            ignore(out, id, "rewards.lines", "a boss event cannot have item lines", "item lines removed");
            rewards = rewards.withoutItems();
        }
        // Value warnings are checked against the default value table and only reported; the
        // rewards are not changed.
        for (String warning : rewards.valueWarnings(ValueTable.DEFAULT)) {
            ignore(out, id, "rewards", warning, "kept");
        }
        // Only a warning: zero announce time is kept as written.
        if (announce == 0 && !flags.consentExempt()) {
            ignore(out, id, "announce_ticks",
                    "0 leaves no time to vote; under consentMode=vote this event is always skipped (vote_failed)",
                    "0");
        }

        // Payload type and config are left null and load warnings empty; validate attaches them
        // through withPayload, and until then payload() throws.
        return Optional.of(new EventDefinition(id, raw.type(), category, severity, display, weight,
                cooldown, announce, duration,
                flags.enabled(), flags.destructive(), flags.consentExempt(), flags.calmExempt(),
                flags.locationPublic(), conditions, bounds, rewards,
                raw.payload(), null, null, List.of()));
    }

    // --- payload validation and registry-dependent pruning ------------------------------------

    /** A decoded payload config and the warnings its type's validation produced. */
    private record Decoded(PayloadConfig config, List<String> warnings) {}

    /**
     * The cross-file half of validation: the definition cap, payload types, mod requirements,
     * payload decoding and {@code validate} hooks, and item registration.
     */
    static Map<Identifier, EventDefinition> validate(
            Map<Identifier, EventDefinition> parsed,
            Predicate<Identifier> itemRegistered,
            Predicate<String> modLoaded,
            Function<Identifier, Optional<PayloadType<?, ?>>> payloadTypes,
            List<ValidationIssue> out) {
        // Uses DEFAULT_CAP; loadFrom calls the overload with the configured cap instead.
        return validate(parsed, itemRegistered, modLoaded, payloadTypes, out, DEFAULT_CAP);
    }

    static Map<Identifier, EventDefinition> validate(
            Map<Identifier, EventDefinition> parsed,
            Predicate<Identifier> itemRegistered,
            Predicate<String> modLoaded,
            Function<Identifier, Optional<PayloadType<?, ?>>> payloadTypes,
            List<ValidationIssue> out,
            int cap) {
        // Sorted order makes which definitions exceed the cap deterministic.
        TreeMap<Identifier, EventDefinition> sorted = new TreeMap<>(parsed);
        // A LinkedHashMap keeps the sorted id order in the published map.
        Map<Identifier, EventDefinition> result = new LinkedHashMap<>();
        for (EventDefinition def : sorted.values()) {
            // Only definitions that are kept fill the cap; with cap 2 and ids a, b, c where b has
            // an unknown type, a and c are both kept.
            if (result.size() >= cap) {
                drop(out, def.id(), "id", "definition cap (" + cap + ") reached");
                continue;
            }
            // Checks run as cap, payload type, required mods, payload decoding, then item pruning;
            // the first failure stops the rest for that definition.
            Optional<PayloadType<?, ?>> type = payloadTypes.apply(def.type());
            if (type.isEmpty()) {
                drop(out, def.id(), "type", "unknown payload type " + def.type());
                continue;
            }
            // A definition whose required mod is not loaded is dropped.
            String missingMod = null;
            // Stops at the first mod that is not loaded, so only that one is named in the issue.
            for (String mod : def.conditions().requiresMods()) {
                if (!modLoaded.test(mod)) {
                    missingMod = mod;
                    break;
                }
            }
            if (missingMod != null) {
                drop(out, def.id(), "conditions.requires_mods", "requires mod " + missingMod);
                continue;
            }
            // decode has already recorded the drop when it returns empty, so nothing more is added
            // here.
            Optional<Decoded> decoded = decode(type.get(), def.payloadJson(), def.id(), out);
            if (decoded.isEmpty()) {
                continue;
            }
            for (String warning : decoded.get().warnings()) {
                ignore(out, def.id(), "payload", warning, "kept");
            }
            // The payload warnings are stored on the definition as loadWarnings as well as being
            // reported above.
            EventDefinition resolved = def.withPayload(type.get(), decoded.get().config(), decoded.get().warnings());
            // Unregistered items never drop a definition; the offending lines are removed and the
            // rest is kept.
            resolved = pruneItems(resolved, itemRegistered, out);
            result.put(def.id(), resolved);
        }
        return Collections.unmodifiableMap(result);
    }

    private static <C extends PayloadConfig> Optional<Decoded> decode(
            PayloadType<C, ?> type,
            JsonElement json,
            Identifier id,
            List<ValidationIssue> out) {
        // An absent payload reaches this point as an empty JSON object, so the type's codec
        // decides whether {} is acceptable.
        DataResult<C> result = type.configCodec().codec().parse(JsonOps.INSTANCE, json);
        Optional<String> error = result.error().map(e -> e.message());
        if (error.isPresent() || result.result().isEmpty()) {
            return drop(out, id, "payload", error.orElse("not a readable payload"));
        }
        C config = result.result().get();
        List<String> warnings;
        try {
            // A null list or null entry returned by validate makes List.copyOf throw, which is
            // caught below and also drops the definition.
            warnings = List.copyOf(type.validate(config));
        } catch (RuntimeException e) {
            // A validate() that throws drops this definition instead of failing the load.
            return drop(out, id, "payload", "validation failed (" + e.getClass().getSimpleName() + ")");
        }
        return Optional.of(new Decoded(config, warnings));
    }

    /**
     * Removes item reward lines whose item is not registered; the line is ignored and the
     * definition kept.
     */
    private static EventDefinition pruneItems(
            EventDefinition def,
            Predicate<Identifier> itemRegistered,
            List<ValidationIssue> out) {
        List<RewardLine> lines = keepRegistered(def, def.rewards().lines(), itemRegistered, out, "rewards.lines");
        List<RewardLine> bonus = keepRegistered(def, def.rewards().topBonus(), itemRegistered, out, "rewards.top_bonus");
        // Equal sizes mean nothing was removed, so the same instance is returned without copying.
        if (lines.size() == def.rewards().lines().size() && bonus.size() == def.rewards().topBonus().size()) {
            return def;
        }
        return def.withRewards(def.rewards().withLines(lines, bonus));
    }

    private static List<RewardLine> keepRegistered(
            EventDefinition def,
            List<RewardLine> lines,
            Predicate<Identifier> itemRegistered,
            List<ValidationIssue> out,
            String key) {
        List<RewardLine> kept = new ArrayList<>(lines.size());
        for (RewardLine line : lines) {
            // An item line with no item id is kept; only a present but unregistered id removes the
            // line.
            if (line.kind() == RewardLine.Kind.ITEM && line.item().isPresent()
                    && !itemRegistered.test(line.item().get())) {
                ignore(out, def.id(), key,
                        "item " + line.item().get() + " is not registered", "line removed");
                continue;
            }
            kept.add(line);
        }
        return kept;
    }

    // --- shared helpers -----------------------------------------------------------------------

    private static void warnUnknown(
            List<ValidationIssue> out, Identifier id, JsonObject obj, String section, Set<String> known) {
        if (!obj.has(section) || !obj.get(section).isJsonObject()) return;
        for (String key : obj.getAsJsonObject(section).keySet()) {
            if (!known.contains(key)) {
                ignore(out, id, section + "." + key, "unknown key", "ignored");
            }
        }
    }

    private static boolean isString(JsonElement element) {
        return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }

    /**
     * Returns an empty Optional of the caller's type so Optional-returning methods can end with
     * return drop(...); elsewhere the result is ignored.
     */
    private static <T> Optional<T> drop(List<ValidationIssue> out, Identifier id, String key, String reason) {
        NeroEventsCommon.LOGGER.warn("[NeroEvents] Skipping event definition {}: {} — {}", id, key, reason);
        out.add(ValidationIssue.dropped(id, key, reason));
        return Optional.empty();
    }

    /**
     * The replacement value in using appears only in the log; the recorded issue carries just the
     * key and reason.
     */
    private static void ignore(List<ValidationIssue> out, Identifier id, String key, String reason, String using) {
        NeroEventsCommon.LOGGER.warn("[NeroEvents] Event definition {}: {} — {}; using {}", id, key, reason, using);
        out.add(ValidationIssue.ignored(id, key, reason));
    }
}
