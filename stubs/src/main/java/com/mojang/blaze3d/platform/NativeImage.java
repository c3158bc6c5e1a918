// Stand-in for com.mojang.blaze3d.platform.NativeImage (the mod's build host): an image as a plain array of ABGR pixels, read from and written to PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA
    }

    private final int width;
    private final int height;
    private final int[] pixels; // ABGR, row by row

    /**
     * Format and useCalloc are ignored. The game allocates off-heap memory, zeroed only with
     * calloc, while this Java array always starts zeroed.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    // read(stream): a PNG
    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        // ImageIO.read gives null, rather than throwing, when no reader knows the stream; this
        // turns that into the IOException a failed read gives.
        if (read == null) throw new IOException("not an image");
        NativeImage image = new NativeImage(Format.RGBA, read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.pixels[y * image.width + x] = swapRedBlue(read.getRGB(x, y));
            }
        }
        return image;
    }

    // writeToFile(path): as PNG
    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, swapRedBlue(pixels[y * width + x]));
            }
        }
        // ImageIO.write returns false, rather than throwing, when no writer matches, so that
        // becomes an IOException here.
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("no PNG writer");
    }

    // ARGB <-> ABGR: the red and blue bytes change places.
    private static int swapRedBlue(int color) {
        // For example, ARGB 0xFF112233 becomes ABGR 0xFF332211. The masks drop the sign bits that
        // >> carries in.
        return (color & 0xFF00FF00) | ((color >> 16) & 0xFF) | ((color & 0xFF) << 16);
    }

    // getWidth
    public int m_84982_() {
        return width;
    }

    // getHeight
    public int m_85084_() {
        return height;
    }

    // getPixelRGBA(x, y): ABGR
    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    // setPixelRGBA(x, y, abgr)
    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
    }

    /**
     * Frees nothing, so pixels stay readable after close. The game frees the memory, and later
     * reads throw IllegalStateException.
     */
    @Override
    public void close() {
    }
}
