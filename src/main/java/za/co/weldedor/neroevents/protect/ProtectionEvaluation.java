package za.co.weldedor.neroevents.protect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.world.WorldView;

/**
 * One protection pass over a chain of sources, bound to one world. Sources vote in priority
 * order and the first DENY wins. Lookups memoised through {@link #cached} are shared by every
 * check made through this evaluation. Server thread only.
 */
public final class ProtectionEvaluation {

    private final WorldView world;
    private final List<ProtectionSource> sources;
    /** Values may be null, so presence is tested with containsKey. */
    private final Map<Object, Object> cache = new HashMap<>();
    private @Nullable String note;

    public ProtectionEvaluation(WorldView world, List<ProtectionSource> sources) {
        this.world = world;
        this.sources = List.copyOf(sources);
    }

    public WorldView world() {
        return world;
    }

    /** Whether every block of {@code footprint} may be touched. */
    public ProtectionResult mayAffectAll(Footprint footprint) {
        for (ProtectionSource source : sources) {
            note = null;
            Verdict verdict;
            try {
                verdict = source.check(this, footprint);
            } catch (RuntimeException | LinkageError e) {
                // A failing source fails closed: missing data never lets an effect through.
                ProtectionSources.failed(source, e);
                verdict = Verdict.DENY;
                note = "source failed";
            }
            if (verdict == Verdict.DENY) {
                return new ProtectionResult(false, source.id(), note);
            }
        }
        return ProtectionResult.ALLOWED;
    }

    /** Whether one block may be touched. */
    public ProtectionResult mayAffect(Identifier dimension, BlockPos pos) {
        return mayAffectAll(Footprint.point(dimension, pos));
    }

    /** The memoised value for {@code key}, computed on first use; a null result is memoised too. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T cached(Object key, Supplier<T> compute) {
        if (cache.containsKey(key)) {
            return (T) cache.get(key);
        }
        T value = compute.get();
        cache.put(key, value);
        return value;
    }

    /** Records why the source being asked is about to deny; it becomes {@link ProtectionResult#detail()}. */
    public void note(String detail) {
        this.note = detail;
    }
}
