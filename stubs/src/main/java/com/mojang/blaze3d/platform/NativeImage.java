// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An image in memory; pixels are ABGR ints as the game's RGBA calls take them. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The clear flag is ignored, since a new int array always starts zeroed, while the game leaves
     * uncleared memory undefined.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        // Decoding goes through ImageIO rather than STB as in the game, so which formats load
        // follows ImageIO's readers.
        BufferedImage img = ImageIO.read(in);
        if (img == null) {
            throw new IOException("Could not load image: not a supported image");
        }
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                out.m_84988_(x, y, argbToAbgr(img.getRGB(x, y)));
            }
        }
        return out;
    }

    public static NativeImage m_271751_(byte[] bytes) throws IOException {
        return m_85058_(new ByteArrayInputStream(bytes));
    }

    private static int argbToAbgr(int argb) {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
    }

    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    public void m_84997_(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                m_84988_(i, j, abgr);
            }
        }
    }

    /** Reads back the bound texture; the stand-in has none, so the pixels stay as they are. */
    public void m_85045_(int level, boolean opaque) {
        if (opaque) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] |= 0xFF000000;
            }
        }
    }

    public void m_85122_() {
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int other = height - 1 - y;
            System.arraycopy(pixels, y * width, row, 0, width);
            System.arraycopy(pixels, other * width, pixels, y * width, width);
            System.arraycopy(row, 0, pixels, other * width, width);
        }
    }

    public BufferedImage toBufferedImage() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, argbToAbgr(pixels[y * width + x]));
            }
        }
        return img;
    }

    public void m_85066_(Path path) throws IOException {
        ImageIO.write(toBufferedImage(), "png", path.toFile());
    }

    public void close() {
        pixels = null;
    }
}
