// Stand-in for Blaze3D's com.mojang.blaze3d.platform.NativeImage: an image with real pixels on the Java heap.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    /** Pixels as ARGB, row by row. */
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Zły rozmiar obrazu " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any format javax.imageio reads). */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("Nie udało się odczytać obrazu");
        NativeImage n = new NativeImage(b.getWidth(), b.getHeight(), false);
        b.getRGB(0, 0, n.width, n.height, n.pixels, 0, n.width);
        return n;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private int indeks(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Obraz zamknięty");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") poza obrazem " + width + "x" + height);
        return y * width + x;
    }

    /** Pixel as ARGB. */
    public int getPixel(int x, int y) {
        return pixels[indeks(x, y)];
    }

    /** Sets a pixel given as ARGB. */
    public void setPixel(int x, int y, int argb) {
        pixels[indeks(x, y)] = argb;
    }

    /** Sets a pixel given as ABGR (red in the lowest byte). */
    public void setPixelABGR(int x, int y, int abgr) {
        pixels[indeks(x, y)] = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
    }

    /** Copies the other image's pixels over this one, as far as both reach. */
    public void copyFrom(NativeImage other) {
        int w = Math.min(width, other.width), h = Math.min(height, other.height);
        for (int y = 0; y < h; y++)
            System.arraycopy(other.pixels, y * other.width, pixels, y * width, w);
    }

    @Override
    public void close() {
        pixels = null;
    }
}
