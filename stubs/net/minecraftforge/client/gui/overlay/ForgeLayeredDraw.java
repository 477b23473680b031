// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeLayeredDraw (the host is not served here): the HUD layers, drawn in the order added.
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class ForgeLayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, float partialTick);
    }

    private final Map<Identifier, Layer> layers = new LinkedHashMap<>();

    public ForgeLayeredDraw add(Identifier id, Layer layer) {
        layers.put(id, layer);
        return this;
    }

    /** Called by the host each frame, after the game's own HUD. */
    public void render(GuiGraphicsExtractor graphics, float partialTick) {
        for (Layer layer : layers.values()) layer.render(graphics, partialTick);
    }
}
