// Stand-in for Minecraft's net.minecraft.client.gui.Gui (the host is not served here): only the members this mod
// calls. Owns the open screen, the HUD toggle, the HUD layers (Forge's layered draw) and recent chat lines, and
// draws them into a frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

public class Gui {
    public final Hud hud = new Hud();
    public final ForgeLayeredDraw layers = new ForgeLayeredDraw();
    private final Minecraft minecraft;
    private final List<Component> chat = new ArrayList<>();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Opens a screen (null closes the open one); the old screen is told it was removed. */
    public void setScreen(Screen next) {
        if (next == screen) return;
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(minecraft.guiWidth(), minecraft.guiHeight());
    }

    public void addChat(Component line) {
        chat.add(line);
        if (chat.size() > 100) chat.remove(0);
    }

    /** One frame of GUI: HUD layers and recent chat unless hidden, then the open screen over them. */
    public void extractFrame(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!hud.isHidden()) {
            layers.render(g, partialTick);
            List<Component> recent = chat.subList(Math.max(0, chat.size() - 10), chat.size());
            int y = g.guiHeight() - 40 - recent.size() * 9;
            for (Component line : recent) {
                g.fill(2, y - 1, 322, y + 8, 0x80000000);
                g.text(minecraft.font, line, 4, y, 0xFFFFFFFF, true);
                y += 9;
            }
        }
        if (screen != null) {
            g.nextStratum();
            screen.extractBackground(g, mouseX, mouseY, partialTick);
            screen.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }
}
