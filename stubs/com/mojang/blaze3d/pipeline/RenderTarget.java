// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget (the host is not served here): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

/** The frame buffer: an ARGB image the GUI is drawn onto and screenshots are read from. */
public class RenderTarget {
    public int width;
    public int height;
    private BufferedImage image;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage image() {
        return image;
    }
}
