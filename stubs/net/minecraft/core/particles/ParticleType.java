// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType (the host is not served here): only the members this mod calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

    public boolean getOverrideLimiter() { return overrideLimiter; }
}
