package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's NativeImage: ARGB pixels held in memory. */
public class NativeImage implements AutoCloseable {

    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    /**
     * Frees nothing, unlike Minecraft's NativeImage, which releases its native pixel memory on
     * close.
     */
    @Override
    public void close() {
    }
}
