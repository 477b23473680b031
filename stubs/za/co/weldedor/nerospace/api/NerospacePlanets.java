// Stand-in for nerospace's za.co.weldedor.nerospace.api.NerospacePlanets (not served here): which dimension is which planet
// (the overworld is Earth; /nerospace planet maps others).
package za.co.weldedor.nerospace.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class NerospacePlanets {
    private static final Map<Identifier, Planet> PLANETS = new ConcurrentHashMap<>(Map.of(
            Identifier.withDefaultNamespace("overworld"),
            new Planet(new PlanetId(Identifier.fromNamespaceAndPath("nerospace", "earth")), EnvironmentSnapshot.Atmosphere.BREATHABLE)));

    private NerospacePlanets() {}

    /** A planet and the atmosphere of its surface. */
    public record Planet(PlanetId id, EnvironmentSnapshot.Atmosphere atmosphere) {}

    public static Optional<PlanetId> byDimension(ResourceKey<Level> dimension) {
        return planet(dimension.identifier()).map(Planet::id);
    }

    public static Optional<Planet> planet(Identifier dimension) {
        return Optional.ofNullable(PLANETS.get(dimension));
    }

    public static void set(Identifier dimension, Planet planet) {
        PLANETS.put(dimension, planet);
    }

    public static Map<Identifier, Planet> all() {
        return Map.copyOf(PLANETS);
    }
}
