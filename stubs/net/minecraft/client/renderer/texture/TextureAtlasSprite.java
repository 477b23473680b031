// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite (the host is not served here):
// a placeholder sprite (no art is loaded), known by name and frame.
package net.minecraft.client.renderer.texture;

public record TextureAtlasSprite(String name, int frame) {
}
