package za.co.weldedor.neroevents.client.widget;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text drawing for the NeroEvents widgets.
 *
 * Text is measured and fitted (truncated or wrapped) against a box of a given
 * width.
 */
public final class WidgetText {
	private static final String ELLIPSIS = "\u2026";

	private WidgetText() {
	}

	public static boolean overflows(Font font, Component text, int width) {
		return font.width(text) > width;
	}

	/** The text truncated to fit, with an ellipsis marking the cut. */
	public static FormattedCharSequence fit(Font font, Component text, int width) {
		if (font.width(text) <= width) {
			return text.getVisualOrderText();
		}
		// Reserves room for the ellipsis. It is clamped at 0, so a very narrow box yields just the
		// ellipsis, which may still exceed the width.
		int room = Math.max(0, width - font.width(ELLIPSIS));
		FormattedText cut = font.substrByWidth(text, room);
		// Reordered for display after joining, so the ellipsis follows the cut in visual order.
		return Language.getInstance().getVisualOrder(FormattedText.composite(cut, FormattedText.of(ELLIPSIS)));
	}

	/** The text broken into lines that fit the width. */
	public static List<FormattedCharSequence> wrap(Font font, Component text, int width) {
		// A width floor of 8 keeps split usable for tiny or negative widths.
		List<FormattedCharSequence> lines = font.split(text, Math.max(8, width));
		// Empty text still yields one line, so callers always get at least one line.
		return lines.isEmpty() ? List.of(FormattedCharSequence.EMPTY) : lines;
	}

	/** Draws the text truncated to the box and returns the width it actually took. */
	public static int drawFitted(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int width, int colour) {
		FormattedCharSequence line = fit(font, text, width);
		g.text(font, line, x, y, colour, false);
		return font.width(line);
	}

	public static void drawCentredFitted(GuiGraphicsExtractor g, Font font, Component text, int centreX, int y, int width, int colour) {
		FormattedCharSequence line = fit(font, text, width);
		// Integer halving: an odd line width sits half a pixel left of centre.
		g.text(font, line, centreX - font.width(line) / 2, y, colour, false);
	}

	public static void drawRight(GuiGraphicsExtractor g, Font font, Component text, int rightX, int y, int width, int colour) {
		FormattedCharSequence line = fit(font, text, width);
		g.text(font, line, rightX - font.width(line), y, colour, false);
	}

	/** Draws up to {@code maxLines} of the text wrapped to the width, returning how many lines the wrapped text has. */
	public static int drawWrapped(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int width, int lineHeight, int maxLines, int colour) {
		List<FormattedCharSequence> lines = wrap(font, text, width);
		for (int i = 0; i < lines.size() && i < maxLines; i++) {
			g.text(font, lines.get(i), x, y + i * lineHeight, colour, false);
		}
		// This returns the full line count, not the number drawn, so callers can compare it with
		// maxLines to detect a cut.
		return lines.size();
	}
}
