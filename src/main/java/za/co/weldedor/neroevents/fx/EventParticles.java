package za.co.weldedor.neroevents.fx;

import java.util.List;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** Registers the mod's custom particle types and resolves them by {@link Kind}. */
public final class EventParticles {

    /** The five event-specific particle kinds. */
    public enum Kind {
        /**
         * Each id becomes the registry path under the "neroevents" namespace, for example
         * neroevents:meteor_smoke, so changing one changes the registered name.
         */
        METEOR_SMOKE("meteor_smoke"),
        METEOR_EMBER("meteor_ember"),
        IMPACT_FLASH("impact_flash"),
        BEACON_RING("beacon_ring"),
        REWARD_SPARK("reward_spark");

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * Registration happens during static initialisation. The five fields below register in this
     * order when the class loads, which calling init() triggers.
     */
    public static final RegistrationProvider<ParticleType<?>> PARTICLES =
            RegistrationProvider.get(Registries.PARTICLE_TYPE, "neroevents");

    // All kinds use the non-overriding particle type.
    public static final RegistrationProvider.RegistryEntry<SimpleParticleType> METEOR_SMOKE =
            PARTICLES.register(Kind.METEOR_SMOKE.id(), key -> simple());
    public static final RegistrationProvider.RegistryEntry<SimpleParticleType> METEOR_EMBER =
            PARTICLES.register(Kind.METEOR_EMBER.id(), key -> simple());
    public static final RegistrationProvider.RegistryEntry<SimpleParticleType> IMPACT_FLASH =
            PARTICLES.register(Kind.IMPACT_FLASH.id(), key -> simple());
    public static final RegistrationProvider.RegistryEntry<SimpleParticleType> BEACON_RING =
            PARTICLES.register(Kind.BEACON_RING.id(), key -> simple());
    public static final RegistrationProvider.RegistryEntry<SimpleParticleType> REWARD_SPARK =
            PARTICLES.register(Kind.REWARD_SPARK.id(), key -> simple());

    private EventParticles() {
    }

    /** A {@code SimpleParticleType} whose {@code getOverrideLimiter()} is {@code false}. */
    private static SimpleParticleType simple() {
        // Passing false means these particles do not bypass the client's particle limit.
        return new SimpleParticleType(false) {
        };
    }

    /** Force static init (registers the particle types). */
    public static void init() {
    }

    /** The registered entry for a {@link Kind}. */
    public static RegistrationProvider.RegistryEntry<SimpleParticleType> forKind(Kind kind) {
        // There is no default branch, so a new Kind needs a case here or the switch will not
        // compile.
        return switch (kind) {
            case METEOR_SMOKE -> METEOR_SMOKE;
            case METEOR_EMBER -> METEOR_EMBER;
            case IMPACT_FLASH -> IMPACT_FLASH;
            case BEACON_RING -> BEACON_RING;
            case REWARD_SPARK -> REWARD_SPARK;
        };
    }

    /** All five registered entries, in declaration order. */
    public static List<RegistrationProvider.RegistryEntry<SimpleParticleType>> all() {
        // Same order as the Kind constants. The returned list is immutable.
        return List.of(METEOR_SMOKE, METEOR_EMBER, IMPACT_FLASH, BEACON_RING, REWARD_SPARK);
    }
}
