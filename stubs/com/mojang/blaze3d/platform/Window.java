// Stand-in for Minecraft's Window: framebuffer size, GUI scale and a handle, all set by the host (no GLFW window).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private int width;
    private int height;
    private double guiScale;

    /**
     * The handle is only the number the host passes; no GLFW window stands behind it.
     */
    public Window(long handle, int width, int height, double guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    /** Host: resizes the framebuffer. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScaledWidth() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int getGuiScaledHeight() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }
}
