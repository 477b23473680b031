/*
 * Draws every custom event particle with a single billboard class, choosing its lifetime, size,
 * friction, gravity and starting tint from a Kind passed in through its provider. Each tick it
 * turns age into a progress fraction t from 0 to 1 and reshapes colour, alpha or size from the
 * values set at construction. All kinds report one shared ParticleLimit. Smoke takes world
 * lighting and the other kinds are drawn at full brightness. provider binds a kind to a sprite
 * set, and the Provider builds particles with that kind regardless of the options passed in.
 */
package za.co.weldedor.neroevents.client.fx;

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

import za.co.weldedor.neroevents.fx.EventParticles;

/**
 * The one custom particle class behind all of {@link EventParticles}' types: each type
 * is a different {@link EventParticles.Kind} with its own tuning and life-over-age
 * color/alpha/size curves.
 */
public final class EventParticle extends SingleQuadParticle {
    /** Cap on live payload particles, used as this type's particle limit. */
    public static final int CAP = 800;
    /**
     * A single limit object shared by every instance, so all kinds count against the same cap.
     */
    public static final ParticleLimit FX_LIMIT = new ParticleLimit(CAP);

    /**
     * Packed light value returned for every kind except smoke, instead of sampled world light.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Colours are 0xRRGGBB, unpacked by tint and lerpTint.
     */
    private static final int G_LIGHT = 0x8E98A4;
    private static final int TRIM = 0x5B6670;
    private static final int EMBER = 0xFF8C3A;
    private static final int MAGMA = 0xFF6A1A;
    private static final int MAGMA_HOT = 0xFFD27A;
    private static final int REWARD = 0xF4C542;

    private final SpriteSet sprites;
    private final EventParticles.Kind kind;
    /**
     * Size after the constructor's random pick; the tick curves scale from it, not from the
     * current quadSize.
     */
    private final float size0;

    EventParticle(ClientLevel level, double x, double y, double z,
                  double xd, double yd, double zd, SpriteSet sprites, EventParticles.Kind kind) {
        // Starts on the first sprite; the setSpriteFromAge call at the end picks the one for the
        // current age.
        super(level, x, y, z, sprites.first());
        this.sprites = sprites;
        this.kind = kind;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Gravity is zero unless a kind sets it, and only embers do.
        this.gravity = 0f;
        switch (kind) {
            case METEOR_SMOKE -> {
                // Lifetimes are in ticks: smoke lives 30 to 45.
                lifetime = 30 + random.nextInt(16);
                quadSize = 0.25f + random.nextFloat() * 0.15f;
                friction = 0.96f;
                hasPhysics = false;
                tint(G_LIGHT);
                setAlpha(0.8f);
            }
            case METEOR_EMBER -> {
                lifetime = 15;
                quadSize = 0.06f + random.nextFloat() * 0.03f;
                gravity = 0.02f;
                friction = 0.98f;
                hasPhysics = false;
                tint(EMBER);
            }
            case IMPACT_FLASH -> {
                lifetime = 6;
                quadSize = 2.0f;
                friction = 0f;
                hasPhysics = false;
                tint(MAGMA_HOT);
            }
            case BEACON_RING -> {
                lifetime = 20;
                quadSize = 0.3f;
                friction = 1f;
                hasPhysics = false;
                tint(REWARD);
            }
            case REWARD_SPARK -> {
                // Sparks live 20 to 29 ticks.
                lifetime = 20 + random.nextInt(10);
                quadSize = 0.08f;
                friction = 1f;
                hasPhysics = false;
                tint(EMBER);
            }
        }
        // Captured after the switch, so it includes each kind's random size.
        this.size0 = quadSize;
        setSpriteFromAge(sprites);
    }

    private void tint(int rgb) {
        // Each byte becomes a 0-1 channel: 0xFF8C3A gives 1.0, 140/255 and 58/255.
        setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }

    private void lerpTint(int from, int to, float t) {
        // Linear blend per channel: EMBER to MAGMA green at t=0.5 is 140 + (106-140)*0.5 = 123.
        float r = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t;
        float g = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t;
        float b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t;
        setColor(r / 255f, g / 255f, b / 255f);
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public Optional<ParticleLimit> getParticleLimit() {
        // One shared budget for every payload particle kind
        return Optional.of(FX_LIMIT);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Smoke shades with the world; the other kinds glow at full brightness
        return kind == EventParticles.Kind.METEOR_SMOKE
                ? super.getLightCoords(partialTick)
                : FULL_BRIGHT;
    }

    @Override
    public void tick() {
        // super.tick ages the particle and may remove it; a removed particle gets no further curve
        // updates.
        super.tick();
        if (removed) return;
        setSpriteFromAge(sprites);
        // Fraction of life used, capped at 1; a lifetime of zero or less counts as fully used.
        float t = lifetime <= 0 ? 1f : Math.min(1f, (float) age / lifetime);
        switch (kind) {
            case METEOR_SMOKE -> {
                lerpTint(G_LIGHT, TRIM, t);
                setAlpha(0.8f * (1f - t));
                // Smoke fades from alpha 0.8 to 0 while doubling in size; halfway it is 1.5 times
                // its start size at alpha 0.4.
                quadSize = size0 * (1f + t);
            }
            case METEOR_EMBER -> lerpTint(EMBER, MAGMA, t);
            case IMPACT_FLASH -> quadSize = size0 * (1f - t);
            case BEACON_RING -> {
                // The ring grows from 0.3 to 1.2 as it fades out.
                quadSize = size0 + 0.9f * t;
                setAlpha(1f - t);
            }
            // Fully opaque for the first 60% of life, then linear to 0: at t=0.8 alpha is 0.5.
            case REWARD_SPARK -> setAlpha(t > 0.6f ? (1f - t) / 0.4f : 1f);
        }
    }

    /** Provider factory for the given kind, taking the sprite set. */
    public static Function<SpriteSet, ParticleProvider<SimpleParticleType>>
    provider(EventParticles.Kind kind) {
        // Each sprite set gets a provider bound to one kind.
        return sprites -> new Provider(sprites, kind);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final EventParticles.Kind kind;

        public Provider(SpriteSet sprites, EventParticles.Kind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle createParticle(SimpleParticleType options,
                                       ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            // The kind comes from the provider, not from options, and the random source passed
            // here is not used.
            return new EventParticle(level, x, y, z, xd, yd, zd, sprites, kind);
        }
    }
}
