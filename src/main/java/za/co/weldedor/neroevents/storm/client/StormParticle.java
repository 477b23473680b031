package za.co.weldedor.neroevents.storm.client;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

import za.co.weldedor.neroevents.storm.StormVariant;

/**
 * One storm mote: a sprite billboard animated by age, tinted with the variant's sky colour, with
 * motion and size chosen per variant.
 *
 * <p>Lifetimes are short, so motes never accumulate over a long storm.
 */
public final class StormParticle extends SingleQuadParticle {
    /** Shared cap on live storm particles. */
    public static final ParticleLimit STORM_LIMIT = new ParticleLimit(400);

    /** Packed full block and sky light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private final SpriteSet sprites;
    private final StormVariant variant;
    private final float r0;
    private final float g0;
    private final float b0;
    private final float swayPhase;

    StormParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            SpriteSet sprites, StormVariant variant) {
        super(level, x, y, z, sprites.first());
        this.sprites = sprites;
        this.variant = variant;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // With no gravity and unit friction, the spawn velocity persists except where tick()
        // changes it per variant.
        this.gravity = 0.0f;
        this.friction = 1.0f;
        // Only cryo collides with blocks, which tick() needs for its onGround removal.
        this.hasPhysics = variant == StormVariant.CRYO;

        int tint = variant.skyTint();
        this.r0 = ((tint >> 16) & 0xFF) / 255.0f;
        this.g0 = ((tint >> 8) & 0xFF) / 255.0f;
        this.b0 = (tint & 0xFF) / 255.0f;
        setColor(r0, g0, b0);
        // A random phase keeps cryo flakes from swaying in step.
        this.swayPhase = random.nextFloat() * ((float) Math.PI * 2.0f);

        switch (variant) {
            case SOLAR -> {
                // Lifetimes in ticks are: solar 40 to 60, dust 30 to 50, ion 8, and cryo 50 to 70.
                this.lifetime = 40 + random.nextInt(21);
                this.quadSize = 0.12f + random.nextFloat() * 0.06f;
            }
            case DUST -> {
                this.lifetime = 30 + random.nextInt(21);
                this.quadSize = 0.1f + random.nextFloat() * 0.05f;
            }
            case ION -> {
                this.lifetime = 8;
                this.quadSize = 0.06f + random.nextFloat() * 0.03f;
            }
            case CRYO -> {
                this.lifetime = 50 + random.nextInt(21);
                this.quadSize = 0.08f + random.nextFloat() * 0.04f;
            }
        }
        setSpriteFromAge(sprites);
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public Optional<ParticleLimit> getParticleLimit() {
        // One cap of 400 is shared by every variant.
        return Optional.of(STORM_LIMIT);
    }

    /** Solar and ion motes render at full brightness; see {@link #FULL_BRIGHT}. */
    @Override
    protected int getLightCoords(float a) {
        return (variant == StormVariant.SOLAR || variant == StormVariant.ION)
                ? FULL_BRIGHT
                : super.getLightCoords(a);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() may remove the particle at the end of its life; stop here so a removed mote
        // is not updated.
        if (this.removed) {
            return;
        }
        setSpriteFromAge(sprites);
        // life is the fraction of lifetime used, from 0 to 1.
        float life = this.lifetime <= 0 ? 1.0f : (float) this.age / this.lifetime;
        switch (variant) {
            case SOLAR -> {
                // Fades from the tint toward white over its life.
                setColor(
                        r0 + (1.0f - r0) * life,
                        g0 + (1.0f - g0) * life,
                        b0 + (1.0f - b0) * life);
            }
            case DUST -> {
            }
            case ION -> {
                // Random jitter every tick.
                this.xd = (random.nextFloat() - 0.5f) * 0.12f;
                this.yd = (random.nextFloat() - 0.5f) * 0.12f;
                this.zd = (random.nextFloat() - 0.5f) * 0.12f;
            }
            case CRYO -> {
                // Sideways sway with a per-particle phase; the flake is removed once it lands.
                float sway = (float) Math.sin(this.age * 0.25f + swayPhase) * 0.02f;
                // With friction 1 the sway builds up in xd and zd. Equal X and Z shares make the
                // drift diagonal.
                this.xd += sway * 0.5f;
                this.zd += sway * 0.5f;
                if (this.onGround) {
                    remove();
                }
            }
        }
        // Fade for the last quarter of life so motes dissolve instead of popping out.
        setAlpha(life > 0.75f ? Math.max(0.0f, (1.0f - life) * 4.0f) : 1.0f);
    }

    /** Provider factory for one variant. */
    public static Function<SpriteSet, ParticleProvider<SimpleParticleType>> provider(StormVariant variant) {
        return sprites -> new Provider(sprites, variant);
    }

    /** Creates motes of its variant. */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final StormVariant variant;

        public Provider(SpriteSet sprites, StormVariant variant) {
            this.sprites = sprites;
            this.variant = variant;
        }

        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd, RandomSource random) {
            return new StormParticle(level, x, y, z, xd, yd, zd, sprites, variant);
        }
    }
}
