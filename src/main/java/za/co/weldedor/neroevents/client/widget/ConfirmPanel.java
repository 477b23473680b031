package za.co.weldedor.neroevents.client.widget;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import za.co.weldedor.neroevents.client.EventColours;

/**
 * The shared confirm sheet. It dims the frame, centres itself, and eats all input while
 * open. The yes is a {@link EventButton#tone(EventButton.Tone) danger} button behind a
 * stated action; the "are you sure" framing is left to the wording, never the chrome.
 */
public final class ConfirmPanel {

    public static final int WIDTH = 220;
    public static final int MIN_HEIGHT = 72;
    private static final int PAD = 8;
    private static final int LINE = 10;
    private static final int BUTTON_H = 16;

    /** The window the sheet belongs to. */
    public interface Host {
        void closeConfirm(ConfirmPanel panel);

        int hostWidth();

        int hostHeight();
    }

    private final Host host;
    private final Component title;
    private final Component body;
    private final Runnable onYes;
    private final EventButton yes;
    private final EventButton cancel;
    private int x;
    private int y;
    private int height = MIN_HEIGHT;
    private List<FormattedCharSequence> titleLines = List.of();
    private List<FormattedCharSequence> bodyLines = List.of();

    /** 0 = yes, 1 = cancel; Tab and the arrows move it. */
    private int focus = 1;

    /**
     * @param title what is being confirmed, as a full sentence
     * @param body the consequence, as a full sentence; say what cannot be undone
     * @param yesLabel the action, as a verb
     * @param onYes what runs on confirm
     */
    public ConfirmPanel(Host host, Component title, Component body, Component yesLabel, Runnable onYes) {
        this.host = host;
        this.title = title;
        this.body = body;
        this.onYes = onYes;
        this.yes = EventButton.of(0, 0, 100, BUTTON_H,
                yesLabel,
                b -> confirm()).tone(EventButton.Tone.DANGER);
        this.cancel = EventButton.of(0, 0, 100, BUTTON_H,
                Component.translatable("console.neroevents.cancel"), //NON-NLS
                b -> cancel());
        // Neither button holds while an intent is waiting.
        this.yes.setIntent(false);
        // These buttons are never registered as screen children, so applyHold would not reach them
        // in any case.
        this.cancel.setIntent(false);
    }

    public void cancel() {
        host.closeConfirm(this);
    }

    private void confirm() {
        // The sheet closes before the action runs. If onYes opens a new sheet, that sheet stays
        // open, because the identity check makes this close a no-op for it.
        host.closeConfirm(this);
        onYes.run();
    }

    public void layout(Font font) {
        int inner = WIDTH - PAD * 2;
        titleLines = WidgetText.wrap(font, title, inner);
        bodyLines = WidgetText.wrap(font, body, inner);
        // Example: one title line and two body lines give 8 + 10 + 4 + 20 + 8 + 16 + 8 = 74, which
        // exceeds MIN_HEIGHT, so the height is 74.
        int content = PAD + titleLines.size() * LINE + PAD / 2
                + bodyLines.size() * LINE + PAD + BUTTON_H + PAD;
        this.height = Math.max(MIN_HEIGHT, content);
        this.x = (host.hostWidth() - WIDTH) / 2;
        this.y = (host.hostHeight() - height) / 2;
        // With inner 204 and a 6 px gap, bw = 99 and cancel gets 204 - 99 - 6 = 99. When inner is
        // odd, cancel takes the extra pixel.
        int bw = (inner - 6) / 2;
        int by = y + height - PAD - BUTTON_H;
        yes.setX(x + PAD);
        yes.setY(by);
        yes.setWidth(bw);
        cancel.setX(x + PAD + bw + 6);
        cancel.setY(by);
        cancel.setWidth(inner - bw - 6);
        yes.setFocused(focus == 0);
        cancel.setFocused(focus == 1);
    }

    public void extract(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, host.hostWidth(), host.hostHeight(), EventColours.MODAL_DIM);
        // A one-pixel frame just outside the sheet's bounds.
        g.fill(x - 1, y - 1, x + WIDTH + 1, y + height + 1, EventColours.DANGER_EDGE);
        g.fill(x, y, x + WIDTH, y + height, EventColours.INK);
        g.fill(x + 1, y + 1, x + WIDTH - 1, y + height - 1, EventColours.PANEL);
        int ty = y + PAD;
        for (FormattedCharSequence line : titleLines) {
            g.text(font, line, x + PAD, ty, EventColours.TITLE, false);
            ty += LINE;
        }
        ty += PAD / 2;
        for (FormattedCharSequence line : bodyLines) {
            g.text(font, line, x + PAD, ty, EventColours.TITLE, false);
            ty += LINE;
        }
        yes.extractRenderState(g, mouseX, mouseY, partialTick);
        cancel.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (yes.mouseClicked(event, doubleClick)) {
            return true;
        }
        // The sheet eats every click, on the buttons or not.
        cancel.mouseClicked(event, doubleClick);
        return true;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            cancel();
        } else if (event.isCycleFocus() || event.isLeft() || event.isRight()) {
            // Only two positions exist, so every move toggles between 0 and 1.
            focus = 1 - focus;
            yes.setFocused(focus == 0);
            cancel.setFocused(focus == 1);
        } else if (event.isSelection()) {
            (focus == 0 ? yes : cancel).keyPressed(event);
        }
        // Eat everything: the sheet is modal, nothing reaches the frame beneath it.
        return true;
    }
}
