package za.co.weldedor.neroevents.creatures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import net.minecraft.resources.Identifier;

/**
 * Configurable waves: their codecs, the scaling of a wave by how many players are online in its
 * dimension, and the flattening of a scaled wave into one shuffled spawn queue.
 *
 * <p><b>Budget.</b> One wave, scaled or not, never exceeds {@link #MAX_BUDGET} mobs.</p>
 */
public final class WaveTable {
    /** Hard ceiling for one wave's spawn attempt, after scaling. */
    public static final int MAX_BUDGET = 128;

    /** Default timeout of a wave, in ticks (4 minutes). */
    public static final int DEFAULT_TIMEOUT_TICKS = 4_800;

    private WaveTable() {
    }

    /** One entry of a wave: {@code count} of {@code type}, scaled at spawn time. */
    public record MobEntry(Identifier type, int count) {
        public static final Codec<MobEntry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Identifier.CODEC.fieldOf("type").forGetter(MobEntry::type),
                Codec.intRange(1, 32).fieldOf("count").forGetter(MobEntry::count)
        ).apply(inst, MobEntry::new));
    }

    /**
     * One wave of a sequence: which mobs it holds, its delay and its timeout.
     *
     * @param delayTicks   delay before the wave, in ticks
     * @param timeoutTicks how long the wave may run, in ticks
     */
    public record Wave(List<MobEntry> mobs, int delayTicks, int timeoutTicks) {
        public Wave {
            // List.copyOf throws on a null list or a null entry, and keeps later changes to the
            // caller's list out of the wave.
            mobs = List.copyOf(mobs);
        }

        public static final Codec<Wave> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                // Between 1 and 16 entries per wave.
                sized(MobEntry.CODEC.listOf(), 1, 16, "mobs").fieldOf("mobs").forGetter(Wave::mobs),
                Codec.intRange(0, 6_000).optionalFieldOf("delay_ticks", 0).forGetter(Wave::delayTicks),
                Codec.intRange(600, 12_000).optionalFieldOf("timeout_ticks", DEFAULT_TIMEOUT_TICKS)
                        .forGetter(Wave::timeoutTicks)
        ).apply(inst, Wave::new));
    }

    /** One spawn line of a computed wave: whatever scaling decided, not what the table asked for. */
    public record Planned(Identifier type, int count) {
    }

    /** A list codec that refuses sizes outside {@code [min, max]} at load, not at spawn time. */
    static <T> Codec<List<T>> sized(Codec<List<T>> codec, int min, int max, String what) {
        // The same check runs on decode and on encode, so a list of the wrong size fails both when
        // loading and when writing back.
        java.util.function.Function<List<T>, DataResult<List<T>>> check = list ->
                list.size() >= min && list.size() <= max
                        ? DataResult.success(list)
                        : DataResult.error(() -> what + " needs " + min + " to " + max
                        + " entries, got " + list.size());
        return codec.flatXmap(check, check);
    }

    /**
     * A wave's planned total under the configured budget, never below one.
     *
     * @param maxPerWave the configured cap, clamped to {@link #MAX_BUDGET} even if config says more
     */
    public static int cap(int maxPerWave) {
        // Example: cap(500) is 128, and cap(0) and cap(-5) are both 1.
        return Math.max(1, Math.min(maxPerWave, MAX_BUDGET));
    }

    /**
     * {@link #scaled(Wave, int, double, double, int, Predicate)} with a solo scale of one, so a
     * lone player meets the wave at its base size.
     */
    public static List<Planned> scaled(Wave wave, int onlineInDimension, double scalePerOnline,
                                       int maxPerWave, Predicate<Identifier> known) {
        return scaled(wave, onlineInDimension, scalePerOnline, 1.0, maxPerWave, known);
    }

    /**
     * Scales a wave by what is online in the target dimension, then enforces the budget. Entries
     * whose type {@code known} rejects are dropped rather than failing the whole wave. Zero players
     * online count as one; every kept entry scales to at least one mob before the budget trim.
     *
     * @param soloScale the multiplier applied when at most one player is in the dimension
     */
    public static List<Planned> scaled(Wave wave, int onlineInDimension, double scalePerOnline,
                                       double soloScale, int maxPerWave,
                                       Predicate<Identifier> known) {
        int online = Math.max(1, onlineInDimension);
        // Example: 3 online with scalePerOnline 0.5 gives 1 + 0.5 × 2 = 2.0. A negative per-player
        // scale counts as zero, so more players never shrink a wave. soloScale is used as given.
        double factor = online <= 1 ? soloScale : 1.0 + Math.max(0.0, scalePerOnline) * (online - 1);

        List<Identifier> types = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (MobEntry entry : wave.mobs()) {
            // Unknown types are dropped before scaling, so they take no share of the budget.
            if (!known.test(entry.type())) continue;
            types.add(entry.type());
            // Math.max with 1L keeps every kept line at one or more. Example: count 3 with factor
            // 0.1 rounds to 0 and becomes 1.
            counts.add((int) Math.max(1L, Math.round(entry.count() * factor)));
        }

        // Trim the largest line until the total fits the budget.
        int cap = cap(maxPerWave);
        int total = counts.stream().mapToInt(Integer::intValue).sum();
        // Each pass removes one mob from the largest line; ties go to the earliest index. Example:
        // [10, 10, 5] with cap 20 ends as [7, 8, 5]. With no kept entries the total is 0 and the
        // loop never runs.
        while (total > cap) {
            int largest = 0;
            for (int i = 1; i < counts.size(); i++) if (counts.get(i) > counts.get(largest)) largest = i;
            counts.set(largest, counts.get(largest) - 1);
            total--;
        }

        List<Planned> out = new ArrayList<>(types.size());
        for (int i = 0; i < types.size(); i++) {
            // The trim can drive lines to zero when there are more kept lines than the cap, so
            // empty lines are left out of the plan.
            if (counts.get(i) > 0) out.add(new Planned(types.get(i), counts.get(i)));
        }
        return List.copyOf(out);
    }

    /**
     * Flattens a plan to one spawn queue and shuffles it (Fisher-Yates) using the caller's random
     * source.
     */
    public static List<Identifier> flatten(List<Planned> plan, RandomGenerator random) {
        List<Identifier> out = new ArrayList<>(total(plan));
        for (Planned line : plan) {
            for (int i = 0; i < line.count(); i++) out.add(line.type());
        }
        // Fisher-Yates: j is drawn from [0, i], so an element may stay where it is. The same
        // seeded generator gives the same order.
        for (int i = out.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Identifier swap = out.get(i);
            out.set(i, out.get(j));
            out.set(j, swap);
        }
        return out;
    }

    /** The scaled wave's mob total. */
    public static int total(List<Planned> plan) {
        return plan.stream().mapToInt(Planned::count).sum();
    }
}
