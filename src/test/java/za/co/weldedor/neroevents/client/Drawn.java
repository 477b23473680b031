package za.co.weldedor.neroevents.client;

import java.awt.image.BufferedImage;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraftforge.fml.loading.HostBoot;

/** The text the client's next frame draws (HUD layers, chat, the open screen), one line per drawn string. */
final class Drawn {
    private Drawn() {}

    static String text(HostBoot host) {
        StringBuilder out = new StringBuilder();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB), host.mc.guiScale) {
            @Override
            public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
                out.append(text).append('\n');
            }
        };
        host.mc.gui.extractFrame(g, host.mc.mouseX, host.mc.mouseY, 1.0F);
        return out.toString();
    }
}
