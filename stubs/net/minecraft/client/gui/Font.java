// Stand-in for Minecraft's net.minecraft.client.gui.Font (the host is not served here): a plain Java2D font
// that measures, wraps and cuts text in GUI units (line height 9, like the game's).
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private final FontRenderContext frc;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        hints(g);
        frc = g.getFontRenderContext();
        g.dispose();
    }

    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public int width(String text) {
        // Widths come from Java2D's sans-serif font at size 9, rounded up, so they differ from the
        // game's own glyph widths. Styles such as bold are not measured, because only the plain
        // string is used.
        return text.isEmpty() ? 0 : (int) Math.ceil(awt.getStringBounds(text, frc).getWidth());
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest prefix of the text that fits the width. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String s = text.getString();
        int end = 0;
        while (end < s.length() && width(s.substring(0, end + 1)) <= maxWidth) end++;
        return FormattedText.of(s.substring(0, end));
    }

    /** Word-wraps the text to the width; explicit line breaks are kept, over-long words are cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String all = text.getString();
        if (all.isEmpty()) return lines;
        for (String para : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (width(next) <= maxWidth) {
                    line.setLength(0);
                    line.append(next);
                    continue;
                }
                if (line.length() > 0) add(lines, line.toString());
                while (width(word) > maxWidth && word.length() > 1) {
                    String cut = substrByWidth(FormattedText.of(word), maxWidth).getString();
                    if (cut.isEmpty()) cut = word.substring(0, 1);
                    add(lines, cut);
                    word = word.substring(cut.length());
                }
                line.setLength(0);
                line.append(word);
            }
            add(lines, line.toString());
        }
        return lines;
    }

    private static void add(List<FormattedCharSequence> lines, String s) {
        lines.add(() -> s);
    }
}
