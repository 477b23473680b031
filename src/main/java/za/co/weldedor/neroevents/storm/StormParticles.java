/*
 * Registers four simple particle types under the neroevents namespace through RegistrationProvider
 * and maps each StormVariant to exactly one of them. The static field initialisers do the
 * registering, so calling init() only loads the class, and that load runs them.
 */
package za.co.weldedor.neroevents.storm;

import java.util.List;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * The four storm particle types, one per variant.
 */
public final class StormParticles {

	public static final RegistrationProvider<ParticleType<?>> PARTICLES =
			RegistrationProvider.get(Registries.PARTICLE_TYPE, "neroevents");

	public static final RegistrationProvider.RegistryEntry<SimpleParticleType> SOLAR_FLARE = PARTICLES.register("solar_flare", key -> simple());
	public static final RegistrationProvider.RegistryEntry<SimpleParticleType> STORM_DUST = PARTICLES.register("storm_dust", key -> simple());
	public static final RegistrationProvider.RegistryEntry<SimpleParticleType> ION_SPARK = PARTICLES.register("ion_spark", key -> simple());
	public static final RegistrationProvider.RegistryEntry<SimpleParticleType> CRYO_FLAKE = PARTICLES.register("cryo_flake", key -> simple());

	private StormParticles() {}

	private static SimpleParticleType simple() {
		// Each registration gets its own fresh instance rather than a shared one.
		return new StormParticleType();
	}

	/** A simple particle type with overrideLimiter off. */
	private static final class StormParticleType extends SimpleParticleType {
		StormParticleType() {
			super(/* overrideLimiter= */ false);
		}
	}

	/** Class-load hook. */
	public static void init() {}

	/** The particle type a variant's storms emit. */
	public static RegistrationProvider.RegistryEntry<SimpleParticleType> forVariant(StormVariant variant) {
		// An enum switch expression with no default must cover every constant, so a new variant
		// will not build until it is mapped here.
		return switch (variant) {
			case SOLAR -> SOLAR_FLARE;
			case DUST -> STORM_DUST;
			case ION -> ION_SPARK;
			case CRYO -> CRYO_FLAKE;
		};
	}

	public static List<RegistrationProvider.RegistryEntry<SimpleParticleType>> all() {
		// Same four entries, in declaration order.
		return List.of(SOLAR_FLARE, STORM_DUST, ION_SPARK, CRYO_FLAKE);
	}
}
