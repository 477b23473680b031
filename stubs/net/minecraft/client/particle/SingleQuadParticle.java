// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle (the host is not served here): only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected abstract Layer getLayer();

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) sprite = sprites.get(age, lifetime);
    }

    public enum Layer {
        OPAQUE, TRANSLUCENT
    }
}
