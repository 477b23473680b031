// Stand-in for Minecraft's net.minecraft.client.particle.SpriteSet (the host is not served here): only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite first();
}
