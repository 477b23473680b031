/*
 * Decodes a definition's eligibility conditions, with every field optional, and judges them
 * against a SchedulerSnapshot in evaluate(). Checks that do not depend on a dimension (required
 * mods, online count, band, gate holders) run first and stop at the first failure with a short
 * code. Then loaded dimensions are filtered by the list, the tag and whether players are present.
 * The time-of-day window is applied last to the survivors. On success the result holds the
 * remaining dimensions in sorted order; the compact constructor makes the record's lists
 * immutable.
 */
package za.co.weldedor.neroevents.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Structural pre-filter evaluated inside the scheduler pass. Conditions read
 * the frozen {@link SchedulerSnapshot}.
 */
public record EventConditions(List<Identifier> dimensions, Optional<Identifier> dimensionTag, int minOnline, int maxOnline,
                              Optional<EventConditions.TimeWindow> timeOfDay, Optional<List<String>> bands, Optional<Identifier> requiresGate,
                              int requiredGateHolders, List<String> requiresMods, boolean allowEmptyDimension) {
    public static final Set<String> KEYS = Set.of("dimensions", "dimension_tag", "min_online", "max_online",
        "time_of_day", "bands", "requires_gate", "required_gate_holders", "requires_mods", "allow_empty_dimension");
    /** Empty dimensions list = any loaded dimension. */
    public static final EventConditions DEFAULT = new EventConditions(List.of(), Optional.empty(), 1, -1,
        Optional.empty(), Optional.empty(), Optional.empty(), 1, List.of(), false);

    public static final Codec<EventConditions> CODEC = RecordCodecBuilder.create(inst -> inst.group(
        DefinitionFields.optional(Identifier.CODEC.listOf(), "dimensions", List.of()).forGetter(EventConditions::dimensions),
        DefinitionFields.optional(Identifier.CODEC, "dimension_tag").forGetter(EventConditions::dimensionTag),
        DefinitionFields.optional(Codec.INT, "min_online", 1).forGetter(EventConditions::minOnline),
        DefinitionFields.optional(Codec.INT, "max_online", -1).forGetter(EventConditions::maxOnline),
        DefinitionFields.optional(TimeWindow.CODEC, "time_of_day").forGetter(EventConditions::timeOfDay),
        DefinitionFields.optional(Codec.STRING.listOf(), "bands").forGetter(EventConditions::bands),
        DefinitionFields.optional(Identifier.CODEC, "requires_gate").forGetter(EventConditions::requiresGate),
        DefinitionFields.optional(Codec.INT, "required_gate_holders", 1).forGetter(EventConditions::requiredGateHolders),
        DefinitionFields.optional(Codec.STRING.listOf(), "requires_mods", List.of()).forGetter(EventConditions::requiresMods),
        DefinitionFields.optional(Codec.BOOL, "allow_empty_dimension", false)
            .forGetter(EventConditions::allowEmptyDimension))
        .apply(inst, EventConditions::new));

    /**
     * List.copyOf gives unmodifiable copies, so the caller's lists can change later without
     * affecting the record.
     */
    public EventConditions {
        dimensions = List.copyOf(dimensions);
        bands = bands.map(List::copyOf);
        requiresMods = List.copyOf(requiresMods);
    }

    public record TimeWindow(int from, int to) {
        public static final Codec<TimeWindow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.fieldOf("from").forGetter(TimeWindow::from),
            Codec.INT.fieldOf("to").forGetter(TimeWindow::to))
            .apply(inst, TimeWindow::new));

        /** Both ends must lie in 0..24000; {@code from == to} means always, {@code from > to} wraps past midnight. */
        public boolean valid() {
            // matches() does not call this, so an out-of-range window still evaluates, using the
            // raw numbers.
            return from >= 0 && from <= 24000 && to >= 0 && to <= 24000;
        }

        public boolean matches(long dayTime) {
            // floorMod folds any day time into 0..23999, including negatives: 50000 becomes 2000
            // and -1000 becomes 23000.
            long t = Math.floorMod(dayTime, 24000L);
            if (from == to) {
                return true;
            }
            // The start is inclusive and the end exclusive: a window of 1000 to 13000 matches 1000
            // but not 13000.
            if (from < to) {
                return t >= from && t < to;
            }
            // A wrapping window of 13000 to 1000 matches 20000 and 500 but not 5000.
            return t >= from || t < to;
        }
    }

    /**
     * On failure the dimension list is empty and firstFailure holds the code; on success the code
     * is null.
     */
    public record ConditionResult(boolean eligible, List<Identifier> candidateDimensions, @Nullable String firstFailure) {
        static ConditionResult fail(String code) {
            return new ConditionResult(false, List.of(), code);
        }

        @Nullable
        public String firstFailure() {
            return firstFailure;
        }
    }

    public ConditionResult evaluate(SchedulerSnapshot snap) {
        // Every listed mod must be loaded; the first missing one stops evaluation.
        for (String mod : requiresMods) {
            if (!snap.loadedMods().contains(mod)) {
                return ConditionResult.fail("mods");
            }
        }
        // A breach of either bound reports "min_online"; with min 1 and max 4, both 0 and 5
        // players fail.
        if (snap.online() < minOnline || (maxOnline >= 0 && snap.online() > maxOnline)) {
            return ConditionResult.fail("min_online");
        }
        // The band is compared by its enum name, so the listed strings must match that name
        // exactly.
        if (bands.isPresent() && !bands.get().contains(snap.band().name())) {
            return ConditionResult.fail("band");
        }
        if (requiresGate.isPresent()) {
            // A gate absent from the map counts as 0 holders, and requiredGateHolders below 1 is
            // raised to 1, so a required gate always needs at least one holder.
            int holders = snap.gateHolders().getOrDefault(requiresGate.get(), 0);
            if (holders < Math.max(1, requiredGateHolders)) {
                return ConditionResult.fail("gate_holders");
            }
        }
        List<Identifier> candidates = new ArrayList<>();
        // A dimension must pass all three filters below to become a candidate.
        for (Identifier dim : snap.loadedDimensions()) {
            if (!dimensions.isEmpty() && !dimensions.contains(dim)) {
                continue;
            }
            // An unknown tag maps to an empty set, which excludes every dimension.
            if (dimensionTag.isPresent() && !snap.dimensionTags().getOrDefault(dimensionTag.get(), Set.of()).contains(dim)) {
                continue;
            }
            if (!allowEmptyDimension && snap.onlinePerDimension().getOrDefault(dim, 0) < 1) {
                continue;
            }
            candidates.add(dim);
        }
        if (candidates.isEmpty()) {
            return ConditionResult.fail("dimension");
        }
        if (timeOfDay.isPresent()) {
            TimeWindow window = timeOfDay.get();
            // A dimension with no recorded day time is treated as time 0.
            candidates.removeIf(dim -> !window.matches(snap.dayTimePerDimension().getOrDefault(dim, 0L)));
            if (candidates.isEmpty()) {
                return ConditionResult.fail("time_of_day");
            }
        }
        // Sorting by Identifier's natural order makes the result the same whatever order the
        // snapshot lists dimensions in.
        candidates.sort(null);
        return new ConditionResult(true, List.copyOf(candidates), null);
    }
}
