// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen (the host is not served here): a chat line
// that starts with the given text; typing edits it, Enter sends it the way typed chat is sent.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final StringBuilder input;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.input = new StringBuilder(initial);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        g.text(font, input + "_", 4, height - 12, 0xFFE0E0E0, true);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        input.appendCodePoint(event.codepoint());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KeyEvent.BACKSPACE && input.length() > 0) {
            input.setLength(input.length() - 1);
            return true;
        }
        if (event.key() == KeyEvent.ENTER || event.key() == KeyEvent.KP_ENTER) {
            String text = input.toString().trim();
            minecraft.gui.setScreen(null);
            if (!text.isEmpty()) minecraft.chat(text);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
