/*
 * Static drawing helpers for the event screens: framed panels, a footer strip with an optional
 * feedback line, captioned section outlines, glyphs cut from an icon atlas, and severity pills.
 * The helpers keep no state; colours come from EventColours, and text is fitted to its box through
 * WidgetText. severityPillWidth uses the same width formula as severityPill, so a caller can lay
 * out a row before drawing it.
 */
package za.co.weldedor.neroevents.client.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.EventColours;
import za.co.weldedor.neroevents.event.Severity;

public final class Hull {
	public static final Identifier GLYPHS = Identifier.fromNamespaceAndPath("neroevents", "textures/gui/event_glyphs.png");

	/** Atlas cell edge, in pixels. */
	public static final int GLYPH = 8;
	/** The painted glyph edge inside its cell, in pixels. */
	public static final int MARK = 7;
	/** Inline severity pill height, in pixels. */
	public static final int PILL_H = 10;

	private Hull() {
	}

	public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		// The three fills overlap, and each one paints over the one before: an EDGE frame one
		// pixel outside the box, an INK ring on the box edge, then PANEL inset by one pixel.
		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, EventColours.EDGE);
		g.fill(x, y, x + w, y + h, EventColours.INK);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, EventColours.PANEL);
	}

	public static void footer(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int footerH, @Nullable Feedback feedback) {
		// The footer covers the bottom footerH rows inside the panel's inner area, and its top row
		// is overwritten with an EDGE separator line.
		int fy = y + h - footerH;
		g.fill(x + 1, fy, x + w - 1, y + h - 1, EventColours.TROUGH);
		g.fill(x + 1, fy, x + w - 1, fy + 1, EventColours.EDGE);
		if (feedback == null) {
			return;
		}
		int tx = x + 8;
		int colour = switch (feedback.kind()) {
			case OK -> EventColours.OK_TEXT;
			case DENY -> EventColours.DENY_TEXT;
			case HINT -> EventColours.SUBTLE;
		};
		// OK and DENY draw a 7-pixel mark at fy+4 and move the text right by MARK+4 = 11 pixels.
		// HINT text starts at x+8, and every kind is fitted to end 8 pixels before the right edge.
		switch (feedback.kind()) {
			case OK -> {
				g.fill(tx, fy + 4, tx + MARK, fy + 4 + MARK, 0xFF7CE08A);
				tx += MARK + 4;
			}
			case DENY -> {
				cross(g, tx, fy + 4, 0xFFFF7A7A);
				tx += MARK + 4;
			}
			case HINT -> {
			}
		}
		WidgetText.drawFitted(g, font, feedback.text(), tx, fy + 3, x + w - 8 - tx, colour);
	}

	public static void cross(GuiGraphicsExtractor g, int x, int y, int argb) {
		int size = MARK;
		// Each row i sets the pixels at columns i and size-1-i, plus the inner neighbour of each
		// except on the last row, so both diagonals are two pixels thick. With MARK 7, row 0 fills
		// columns 0, 1, 5 and 6.
		for (int i = 0; i < size; i++) {
			g.fill(x + i, y + i, x + i + 1, y + i + 1, argb);
			g.fill(x + size - 1 - i, y + i, x + size - i, y + i + 1, argb);
			if (i < size - 1) {
				g.fill(x + i + 1, y + i, x + i + 2, y + i + 1, argb);
				g.fill(x + size - 2 - i, y + i, x + size - 1 - i, y + i + 1, argb);
			}
		}
	}

	public static void section(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1, @Nullable Component caption) {
		g.outline(x0, y0, x1 - x0, y1 - y0, EventColours.EDGE);
		if (caption != null) {
			// The caption width is capped at the box width minus 12. The PANEL strip erases the
			// top outline behind it, and the text is drawn at y0-4 so that it straddles the line.
			int w = Math.min(font.width(caption), x1 - x0 - 12);
			g.fill(x0 + 4, y0, x0 + 8 + w, y0 + 1, EventColours.PANEL);
			WidgetText.drawFitted(g, font, caption, x0 + 6, y0 - 4, x1 - x0 - 12, EventColours.SUBTLE);
		}
	}

	/**
	 * One cell of the icon sheet at its painted size.
	 */
	public static void glyph(GuiGraphicsExtractor g, int x, int y, int slot, int rgb) {
		// The source cell starts at u = slot*8, v = 0 in a 64x16 sheet, so slots 0 to 7 address
		// the top row of cells.
		g.blit(RenderPipelines.GUI_TEXTURED, GLYPHS, x, y, slot * (float) GLYPH, 0.0F, GLYPH, GLYPH, 64, 16, EventColours.opaque(rgb));
	}

	public static void severityGlyph(GuiGraphicsExtractor g, int x, int y, @Nullable Severity severity) {
		glyph(g, x, y, EventColours.glyphSlot(severity), EventColours.severity(severity));
	}

	/**
	 * Severity as a small filled pill with the word reversed out. Returns the
	 * pill's width.
	 */
	public static int severityPill(GuiGraphicsExtractor g, Font font, int x, int y, @Nullable Severity severity) {
		Component word = Component.translatable(EventColours.wordKey(severity));
		// The pill is the text width plus 3 pixels of padding on each side; severityPillWidth
		// repeats this formula, so the two must change together.
		int w = font.width(word) + 6;
		g.fill(x, y, x + w, y + PILL_H, EventColours.opaque(EventColours.severity(severity)));
		g.text(font, word, x + 3, y + 1, EventColours.INK, false);
		return w;
	}

	public static int severityPillWidth(Font font, @Nullable Severity severity) {
		return font.width(Component.translatable(EventColours.wordKey(severity))) + 6;
	}
}
