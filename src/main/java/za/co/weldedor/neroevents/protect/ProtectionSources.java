package za.co.weldedor.neroevents.protect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * The priority-ordered registry of protection sources, lowest priority first. The built-ins
 * (exclusion zones 100, spawn 110, protected block namespaces 120) run before the claim (300) and
 * colony (400) sources. Settings are read from the running engine on each check.
 */
public final class ProtectionSources {

    private record Registered(int priority, ProtectionSource source) {}

    /** Guarded by the class lock; {@link #chain} is the published, ordered copy. */
    private static final List<Registered> REGISTERED = new ArrayList<>();
    private static volatile List<ProtectionSource> chain = List.of();
    /** Ids of sources whose failure has already been warned about since the last reset. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    private static boolean builtIn;

    private ProtectionSources() {}

    /**
     * Adds a source at {@code priority}. A source registered again under the same id replaces the
     * earlier one; equal priorities keep their registration order.
     */
    public static synchronized void register(int priority, ProtectionSource source) {
        REGISTERED.removeIf(entry -> entry.source().id().equals(source.id()));
        REGISTERED.add(new Registered(priority, source));
        REGISTERED.sort(Comparator.comparingInt(Registered::priority));
        List<ProtectionSource> ordered = new ArrayList<>();
        for (Registered entry : REGISTERED) {
            ordered.add(entry.source());
        }
        chain = List.copyOf(ordered);
    }

    /** Registers the built-in sources. Idempotent. */
    public static synchronized void initBuiltIn() {
        if (builtIn) {
            return;
        }
        builtIn = true;
        register(100, new ExclusionZones(() -> settings().eventExclusionZones, () -> {
            EventEngine engine = EventEngine.current();
            return engine == null ? List.of() : engine.state().zones();
        }));
        register(110, new SpawnProtection());
        register(120, new ProtectedNamespaces());
    }

    /** Clears the failure record, so a source failing on the new server is warned about again. */
    public static void resetHealth() {
        FAILED.clear();
    }

    /** The current chain, in priority order. */
    static List<ProtectionSource> chain() {
        return chain;
    }

    /** Records a throwing source; only its first failure since the last reset is warned about. */
    static void failed(ProtectionSource source, Throwable failure) {
        if (FAILED.add(source.id())) {
            NeroEventsCommon.LOGGER.warn("[NeroEvents] Protection source {} failed ({}); it denies until it recovers.",
                    source.id(), failure.getClass().getName());
            NeroEventsTelemetry.captureHandledException(failure, "protection:" + source.id(), "check");
        }
    }

    /** The running engine's settings, or the defaults before a server exists. */
    private static EngineSettings settings() {
        EventEngine engine = EventEngine.current();
        return engine != null ? engine.settings() : EngineSettings.defaults();
    }

    /**
     * Keeps events {@code protectSpawnRadiusBlocks} from world spawn, or the server's own spawn
     * protection when that is larger: a square around spawn, like the server's.
     */
    private static final class SpawnProtection implements ProtectionSource {
        private record SpawnKey(Identifier dimension) {}

        @Override
        public String id() {
            return "spawn";
        }

        @Override
        public Verdict check(ProtectionEvaluation ctx, Footprint footprint) {
            if (footprint.wholeDimension()) {
                return Verdict.ABSTAIN;
            }
            int radius = Math.max(settings().protectSpawnRadiusBlocks, ctx.world().spawnProtectionRadius());
            if (radius <= 0) {
                return Verdict.ABSTAIN;
            }
            Identifier dimension = footprint.dimension();
            // Present only when spawn is in the footprint's dimension.
            Optional<BlockPos> spawn = ctx.cached(new SpawnKey(dimension), () -> ctx.world().spawnPosition(dimension));
            if (spawn == null || spawn.isEmpty()) {
                return Verdict.ABSTAIN;
            }
            BlockPos at = spawn.get();
            if (footprint.overlaps(at.getX() - radius, at.getZ() - radius, at.getX() + radius, at.getZ() + radius)) {
                ctx.note("spawn protection");
                return Verdict.DENY;
            }
            return Verdict.ABSTAIN;
        }
    }

    /**
     * Keeps effects {@code protectedNamespaceMarginBlocks} clear of block entities from the
     * {@code protectedBlockNamespaces} mods. Only loaded chunks can be scanned, so an unloaded
     * chunk in the way denies as well.
     */
    private static final class ProtectedNamespaces implements ProtectionSource {
        private record ChunkKey(Identifier dimension, int chunkX, int chunkZ) {}

        @Override
        public String id() {
            return "protected_blocks";
        }

        @Override
        public Verdict check(ProtectionEvaluation ctx, Footprint footprint) {
            if (footprint.wholeDimension()) {
                return Verdict.ABSTAIN;
            }
            EngineSettings settings = settings();
            Set<String> guarded = settings.protectedBlockNamespaces;
            if (guarded.isEmpty()) {
                return Verdict.ABSTAIN;
            }
            Identifier dimension = footprint.dimension();
            for (Footprint.ChunkXZ chunk : footprint.grow(Math.max(0, settings.protectedNamespaceMarginBlocks)).chunkCoords()) {
                // Null marks a chunk that is not loaded; one lookup per chunk per evaluation.
                Set<String> found = ctx.cached(new ChunkKey(dimension, chunk.x(), chunk.z()),
                        () -> ctx.world().isChunkLoaded(dimension, chunk.x(), chunk.z())
                                ? ctx.world().blockEntityNamespaces(dimension, chunk.x(), chunk.z())
                                : null);
                if (found == null) {
                    ctx.note("chunk not loaded");
                    return Verdict.DENY;
                }
                for (String namespace : found) {
                    if (guarded.contains(namespace)) {
                        ctx.note(namespace);
                        return Verdict.DENY;
                    }
                }
            }
            return Verdict.ABSTAIN;
        }
    }
}
