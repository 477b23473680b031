// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine (the host is not served here): only the
// members this mod calls. Builds particles through the registered providers (with placeholder sprites), ticks
// them, applies each particle's limit, and counts what was spawned per type. Nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    /** Provider factories by type, filled by the client's particle-provider registration. */
    public final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> providers = new HashMap<>();
    /** Particles asked for, per type id, whether a provider made one or not. */
    public final Map<String, Integer> spawned = new TreeMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> built = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    /** Makes and adds a particle; null when no provider is registered for the type. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z,
                                                               double xd, double yd, double zd) {
        ParticleType<?> type = options.getType();
        spawned.merge(String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(type)), 1, Integer::sum);
        ParticleProvider<T> provider = (ParticleProvider<T>) built.computeIfAbsent(type, t -> {
            Function<SpriteSet, ? extends ParticleProvider<?>> factory = providers.get(t);
            return factory == null ? null : factory.apply(new Sprites(String.valueOf(t)));
        });
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, Minecraft.getInstance().level, x, y, z, xd, yd, zd, random);
        if (particle != null) add(particle);
        return particle;
    }

    public void add(Particle particle) {
        Optional<ParticleLimit> limit = particle.getParticleLimit();
        if (limit.isPresent()
                && particles.stream().filter(p -> p.getParticleLimit().equals(limit)).count() >= limit.get().limit()) {
            return;
        }
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    public int countParticles() {
        return particles.size();
    }

    /** Placeholder sprites: one per frame, named after the particle type. */
    private record Sprites(String name) implements SpriteSet {
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return new TextureAtlasSprite(name, lifetime <= 0 ? 0 : Math.min(7, age * 8 / lifetime));
        }

        @Override
        public TextureAtlasSprite first() {
            return get(0, 1);
        }
    }
}
