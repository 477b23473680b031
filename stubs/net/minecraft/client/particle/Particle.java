// Stand-in for Minecraft's net.minecraft.client.particle.Particle (the host is not served here): only the members
// this mod calls. Moves, ages and dies like the game's; it lands on non-air blocks when it has physics.
package net.minecraft.client.particle;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F, alpha = 1.0F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = xo = x;
        this.y = yo = y;
        this.z = zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        // Unlike the game, a grounded particle gets no extra horizontal slowdown.
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void move(double dx, double dy, double dz) {
        // Only a downward move into a non-air block is stopped; the game collides the particle's
        // box with block shapes on every axis.
        if (hasPhysics && dy < 0 && level != null && !level.getBlockState(BlockPos.containing(x + dx, y + dy, z + dz)).isAir()) {
            dy = 0;
            yd = 0;
            onGround = true;
        } else {
            onGround = false;
        }
        x += dx;
        y += dy;
        z += dz;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Packed light; there is no light engine here, so full brightness. */
    protected int getLightCoords(float partialTick) {
        return 0xF000F0;
    }

    public Optional<ParticleLimit> getParticleLimit() {
        return Optional.empty();
    }
}
