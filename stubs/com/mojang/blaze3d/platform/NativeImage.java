// Stand-in for Minecraft's NativeImage: an RGBA image held in an int array (ABGR like vanilla), written as PNG through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    /** Each pixel as vanilla packs it: alpha in the top byte, then blue, green, red. */
    private int[] pixels;

    /**
     * The clear flag is ignored: the Java array always starts zeroed, while vanilla leaves the
     * native memory uncleared when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    /**
     * Encodes through javax.imageio rather than vanilla's STB writer, so the PNG bytes may differ
     * even when the pixels match.
     */
    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(toBufferedImage(), "png", out)) throw new IOException("No PNG writer");
        return out.toByteArray();
    }

    public void writeToFile(File file) throws IOException {
        writeToFile(file.toPath());
    }

    public void writeToFile(Path path) throws IOException {
        Files.write(path, asByteArray());
    }

    private BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = pixels();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[y * width + x];
                // ABGR to ARGB: swap the red and blue bytes.
                int argb = abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF;
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
