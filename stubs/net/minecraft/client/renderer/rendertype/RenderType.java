// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType (the host is not served here): a named way to draw one texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
