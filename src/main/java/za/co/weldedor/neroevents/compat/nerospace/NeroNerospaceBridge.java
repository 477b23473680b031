/*
 * Adapts Nerospace's public API to the bridge interface by converting Minecraft identifiers and
 * positions into Nerospace lookups. It also turns the results back into plain identifiers, strings
 * and positions. Each method is a stateless one-shot query.
 */
package za.co.weldedor.neroevents.compat.nerospace;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.nerospace.api.EnvironmentSnapshot;
import za.co.weldedor.nerospace.api.NerospaceEnvironment;
import za.co.weldedor.nerospace.api.NerospacePlanets;
import za.co.weldedor.nerospace.api.NerospaceStations;
import za.co.weldedor.nerospace.api.PlanetId;
import za.co.weldedor.nerospace.api.StationInfo;

/**
 * The real {@link NerospaceBridge}: maps dimension resource keys to planet ids and reads atmosphere through
 * Nerospace's environment query, so a position whose data is not loaded reads as empty.
 */
public final class NeroNerospaceBridge implements NerospaceBridge {

	@Override
	public Optional<Identifier> planetId(Identifier dimension) {
		// The identifier is wrapped as a key in the dimension registry because the planet lookup
		// is keyed that way; an unmapped dimension yields empty.
		return NerospacePlanets.byDimension(ResourceKey.create(Registries.DIMENSION, dimension)).map(PlanetId::id);
	}

	@Override
	public Optional<String> atmosphereAt(ServerLevel level, BlockPos pos) {
		EnvironmentSnapshot snapshot = NerospaceEnvironment.at(level, pos);
		// Data that is not loaded gives empty instead of an atmosphere value, so callers never act
		// on missing data.
		if (!snapshot.loaded()) {
			return Optional.empty();
		}
		// Only the atmosphere's name leaves this method, so no Nerospace type crosses the bridge.
		return Optional.of(snapshot.atmosphere().name());
	}

	@Override
	public List<BlockPos> stationPositions(MinecraftServer server) {
		List<BlockPos> out = new ArrayList<>();
		for (StationInfo station : NerospaceStations.all(server)) {
			out.add(station.position());
		}
		// List.copyOf returns an unmodifiable list, so callers cannot change the result.
		return List.copyOf(out);
	}
}
