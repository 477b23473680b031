package za.co.weldedor.neroevents.client.widget;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.EventColours;

/**
 * A panel button with three tones (normal/danger/yes), an optional glyph, an optional pill,
 * and set-state selection: {@code selected} is a persistent truth, drawn as a bright-bordered
 * fill, as two-state tabs need.
 */
public class EventButton extends EventWidget {

    /** Which button colour the frame uses. */
    public enum Tone {
        /** The neutral chrome. */
        NORMAL,
        /** Revoke / deny: a red frame. */
        DANGER,
        /** Commit: a green frame. */
        YES
    }

    /** The glyph drawn in the button's middle. Drawn from rects. */
    public enum Icon {
        /** Label text. */
        NONE,
        /** A gear: four teeth around a ring. */
        GEAR,
        /** A diagonal cross. */
        CROSS
    }

    private final Consumer<EventButton> onPress;
    private Tone tone = Tone.NORMAL;
    private Icon icon = Icon.NONE;
    private boolean selected;
    @Nullable
    private Component pill;

    public EventButton(int x, int y, int width, int height, Component label, Consumer<EventButton> onPress) {
        super(x, y, width, height, label);
        this.onPress = onPress;
    }

    /** Convenience factory. */
    public static EventButton of(int x, int y, int width, int height,
                                 Component label, Consumer<EventButton> onPress) {
        return new EventButton(x, y, width, height, label, onPress);
    }

    /** Selects the frame colour. */
    public final EventButton tone(Tone tone) {
        // A null tone falls back to NORMAL rather than leaving the field null for the draw switch.
        this.tone = tone == null ? Tone.NORMAL : tone;
        return this;
    }

    /** Draws a glyph instead of the label. */
    public final EventButton icon(Icon icon) {
        this.icon = icon == null ? Icon.NONE : icon;
        return this;
    }

    /** Set-state selection: the button stays bright-bordered while selected. */
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    /**
     * Draws a small pill at the button's right edge and pulls the centred label clear of it.
     */
    public final void setPill(@Nullable Component pill) {
        this.pill = pill;
    }

    /** Fires the press without a pointer event (used by {@code keyPressed}). */
    public void press() {
        // active folds in both disabled and held, so neither a click nor a key fires the action
        // while the button is greyed.
        if (this.active) {
            this.onPress.accept(this);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        this.press();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.active && this.visible && event.isSelection()) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            this.press();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        int w = this.getWidth();
        int h = this.getHeight();
        boolean hot = this.hot();
        int edge;
        int body;
        // Inactive overrides tone and selection; a disabled or held button always draws grey.
        if (!this.active) {
            edge = EventColours.DISABLED_EDGE;
            body = EventColours.DISABLED_BODY;
        } else if (tone == Tone.DANGER) {
            edge = EventColours.DANGER_EDGE;
            body = hot ? EventColours.DANGER_HOT : EventColours.DANGER_BODY;
        } else if (tone == Tone.YES) {
            edge = 0xFF7CE08A;
            body = hot ? EventColours.YES_HOT : EventColours.YES_BODY;
        } else {
            // Selection only changes the colours of NORMAL-tone buttons.
            edge = (hot || selected) ? EventColours.EDGE_HOT : EventColours.BUTTON_EDGE;
            body = selected ? EventColours.SELECTED_BODY : (hot ? EventColours.BUTTON_HOVER : EventColours.BUTTON_BODY);
        }
        g.fill(x, y, x + w, y + h, edge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, body);
        // A translucent one-pixel highlight along the top inside edge.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x22FFFFFF);
        // The hover lift: a one-pixel bright ring inside the frame.
        if (tone != Tone.NORMAL && this.active && hot) {
            g.outline(x + 1, y + 1, w - 2, h - 2, edge);
        }
        // Text brightens with the fill on hover and selection.
        int label = !this.active
                ? EventColours.DISABLED_TEXT
                : ((hot || selected) ? EventColours.BUTTON_TEXT_HOT : EventColours.BUTTON_TEXT);
        Font font = Minecraft.getInstance().font;
        switch (icon) {
            case NONE -> {
                Component text = this.getMessage();
                Component pillText = pill;
                if (pillText == null) {
                    // Word-trim + ellipsis: width-dependent copy degrades at its word edge.
                    WidgetText.drawCentredFitted(g, font, text, x + w / 2, y + (h - 8) / 2, w - 4, label);
                } else {
                    // The pill is capped at half the button. Example: w = 60 and a 10 px pill text
                    // give min(30, 16) = 16, placed at x + 41.
                    int pw = Math.min(w / 2, font.width(pillText) + 6);
                    int px = x + w - 3 - pw;
                    g.fill(px, y + 2, px + pw, y + h - 2, 0xFFD6ECFF);
                    WidgetText.drawCentredFitted(g, font, pillText,
                            px + pw / 2, y + (h - 8) / 2, pw - 2, EventColours.INK);
                    // The label centres in the space left of the pill, and its text room is 5 px
                    // narrower than that space.
                    WidgetText.drawCentredFitted(g, font, text,
                            x + (w - pw - 3) / 2, y + (h - 8) / 2, w - pw - 8, label);
                }
            }
            // Icon buttons draw neither the label nor the pill.
            case GEAR -> drawGear(g, x + (w - 7) / 2, y + (h - 7) / 2, label);
            case CROSS -> drawCross(g, x + (w - 5) / 2, y + (h - 5) / 2, label);
            default -> { }
        }
    }

    /** A 7x7 gear: four one-pixel teeth around a 5x5 ring. */
    private static void drawGear(GuiGraphicsExtractor g, int x, int y, int colour) {
        g.fill(x + 3, y, x + 4, y + 1, colour);
        g.fill(x + 3, y + 6, x + 4, y + 7, colour);
        g.fill(x, y + 3, x + 1, y + 4, colour);
        g.fill(x + 6, y + 3, x + 7, y + 4, colour);
        g.outline(x + 1, y + 1, 5, 5, colour);
    }

    /** A 5x5 diagonal cross, one pixel per step. */
    private static void drawCross(GuiGraphicsExtractor g, int x, int y, int colour) {
        for (int i = 0; i < 5; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, colour);
            // The second diagonal mirrors the first; the two share the centre pixel at i = 2.
            g.fill(x + 4 - i, y + i, x + 5 - i, y + i + 1, colour);
        }
    }
}
