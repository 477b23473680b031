// Stand-in for Minecraft's net.minecraft.core.particles.ParticleLimit (the host is not served here): only the members this mod calls.
package net.minecraft.core.particles;

public record ParticleLimit(int limit) {}
