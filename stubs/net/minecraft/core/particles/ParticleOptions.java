// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (the host is not served here): only the members this mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
