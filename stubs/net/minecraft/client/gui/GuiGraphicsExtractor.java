// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor (the host is not served here): draws
// straight onto a Java2D image. Fills are drawn at once, text goes on top of its stratum, tooltips on top of all;
// textures are blank placeholders (an outline in the tint colour).
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final int guiWidth;
    private final int guiHeight;
    private final float guiScale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Runnable> stratumText = new ArrayList<>();
    private Runnable tooltip;

    public GuiGraphicsExtractor(BufferedImage image, float guiScale) {
        this.g = image.createGraphics();
        Font.hints(g);
        g.setComposite(AlphaComposite.SrcOver);
        this.guiScale = guiScale;
        this.guiWidth = (int) Math.ceil(image.getWidth() / guiScale);
        this.guiHeight = (int) Math.ceil(image.getHeight() / guiScale);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private void transform(Matrix3x2f m) {
        AffineTransform t = AffineTransform.getScaleInstance(guiScale, guiScale);
        t.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        g.setTransform(t);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        transform(pose);
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void outline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /** A texture region: the art is not shipped, so a blank placeholder box in the tint colour. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int argb) {
        // The pipeline, texture, u, v and texture size arguments are ignored here, while the real
        // class samples that texture region.
        outline(x, y, width, height, argb);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        Matrix3x2f at = new Matrix3x2f(pose);
        stratumText.add(() -> drawText(font, text, x, y, argb, shadow, at));
    }

    public void text(Font font, FormattedText text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, text.text(), x, y, argb, shadow);
    }

    private void drawText(Font font, String s, int x, int y, int argb, boolean shadow, Matrix3x2f at) {
        if (s.isEmpty() || (argb >>> 24) == 0) return;
        transform(at);
        g.setFont(font.awt);
        int baseline = y + g.getFontMetrics().getAscent() - 1;
        if (shadow) {
            g.setColor(new Color((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), true));
            g.drawString(s, x + 1, baseline + 1);
        }
        g.setColor(new Color(argb, true));
        g.drawString(s, x, baseline);
    }

    /** Starts a new layer: text queued so far is drawn now, so later fills cover it. */
    public void nextStratum() {
        List<Runnable> queued = new ArrayList<>(stratumText);
        stratumText.clear();
        queued.forEach(Runnable::run);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        Matrix3x2f at = new Matrix3x2f(pose);
        tooltip = () -> {
            int w = 0;
            for (FormattedCharSequence line : lines) w = Math.max(w, font.width(line));
            int h = lines.size() * 10 - 1;
            int tx = x + 12;
            int ty = y - 12;
            if (tx + w + 4 > guiWidth) tx = Math.max(4, x - 16 - w);
            ty = Math.max(4, Math.min(ty, guiHeight - h - 4));
            pose.pushMatrix();
            pose.set(at);
            fill(tx - 3, ty - 3, tx + w + 3, ty + h + 3, 0xF0100010);
            outline(tx - 3, ty - 3, w + 6, h + 6, 0x505000FF);
            for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), tx, ty + i * 10, 0xFFFFFFFF, true);
            pose.popMatrix();
            nextStratum();
        };
    }

    /** Ends the frame: draws the queued text and the tooltip, and releases the image. */
    public void flush() {
        nextStratum();
        if (tooltip != null) tooltip.run();
        tooltip = null;
        g.dispose();
    }
}
