package za.co.weldedor.neroevents.storm;

import java.util.List;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.event.PayloadContext;

/**
 * The dedicated space event: a storm that is solar by construction. Resolution skips
 * any dimension outside the space dimension tag.
 */
public final class SolarStormPayload extends StormPayloadBase {

	public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "solar_storm");

	public SolarStormPayload(StormOps ops) {
		super(ops);
	}

	@Override
	public Identifier id() {
		return ID;
	}

	@Override
	public List<String> validate(Config config) {
		// variant is fixed by construction — only 'auto'/'solar' make sense here.
		if (!"auto".equals(config.variant()) && !StormVariant.SOLAR.serializedName().equals(config.variant())) {
			// A warning only; resolution ignores the configured variant and always yields SOLAR.
			return List.of("variant '" + config.variant() + "' is ignored by solar_storm (always solar)");
		}
		return List.of();
	}

	@Override
	protected Resolution resolveVariant(PayloadContext ctx, Config config) {
		// Gating is by dimension tag alone; no planet lookup is made for solar storms.
		if (!ctx.world().dimensionInTag(ctx.dimension(), SPACE_DIMENSIONS)) {
			return Resolution.skip("not_space");
		}
		return Resolution.of(StormVariant.SOLAR);
	}
}
