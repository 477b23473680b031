package za.co.weldedor.neroevents.storm;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.event.PayloadContext;

/**
 * A timed storm with a planet-mapped variant. {@code variant=auto} infers one from the
 * dimension's planet id; a named variant is used directly. {@code variant=solar} is
 * rejected with a pointer to the dedicated {@code solar_storm} type.
 */
public final class PlanetaryStormPayload extends StormPayloadBase {

	public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "planetary_storm");

	public PlanetaryStormPayload(StormOps ops) {
		super(ops);
	}

	@Override
	public Identifier id() {
		return ID;
	}

	@Override
	public List<String> validate(Config config) {
		// Only 'solar' is rejected here; an unknown name passes validation and is skipped at
		// resolution.
		if (StormVariant.SOLAR.serializedName().equals(config.variant())) {
			return List.of("planetary_storm with variant 'solar': use the solar_storm type instead");
		}
		return List.of();
	}

	@Override
	protected Resolution resolveVariant(PayloadContext ctx, Config config) {
		// Any value other than exactly "auto" is treated as a variant name.
		if (!"auto".equals(config.variant())) {
			Optional<StormVariant> named = StormVariant.byName(config.variant());
			return named.map(Resolution::of).orElseGet(() -> Resolution.skip("no_storm_variant"));
		}
		// Both a dimension with no planet and a planet with no mapped variant skip with the same
		// reason.
		Optional<StormVariant> byPlanet = ops.planetOf(ctx.dimension()).flatMap(StormVariant::forPlanet);
		return byPlanet.map(Resolution::of).orElseGet(() -> Resolution.skip("no_storm_variant"));
	}
}
