package net.prilelor.flashbackclipper.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Rasterizes the buffer start icon from signed distance functions, rebuilt each time the
 * GUI scale changes.
 */
public final class SvgIcons {

    /**
     * Registered under this fixed id, so every rebuild replaces the same texture slot.
     */
    public static final Identifier BUFFER_START =
            Identifier.fromNamespaceAndPath("flashbackclipper", "dynamic_buffer_start");

    // ---- Icon geometry (24x24 user space) --------------------------
    private static final double VIEW_BOX = 24.0, HALF_STROKE = 1.0;
    private static final double ARC_CX = 12.0, ARC_CY = 12.0, ARC_R = 7.0;
    /** Gap atan2 range: arc runs the long way around; skip the top-right interval. */
    private static final double GAP_FROM = Math.atan2(-4.0, 6.0);
    private static final double GAP_TO = Math.atan2(0.0, 7.0);

    private static DynamicTexture texture = null;
    /**
     * -1 never equals a clamped scale, so the first call always builds.
     */
    private static int renderedScale = -1;

    private SvgIcons() {}

    /** Rebuild the start-icon texture when GUI scale changes. */
    public static void ensureTextures(Minecraft client) {
        // Clamped to at least 1 so the image is never zero-sized.
        int scale = Math.max(1, client.getWindow().getGuiScale());
        if (scale == renderedScale) return;
        renderedScale = scale;

        // 16 GUI units per side, e.g. scale 3 gives 48 px and 0.5 view-box units per pixel.
        int size = 16 * scale;
        NativeImage image = new NativeImage(size, size, false);

        double unitPerPixel = VIEW_BOX / size;
        double aa = 0.8 * unitPerPixel;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double px = (x + 0.5) * unitPerPixel;
                double py = (y + 0.5) * unitPerPixel;
                double dist = startIconDistance(px, py);
                // Distance 0 gives 0.5 coverage. Coverage ramps from 1 at -aa to 0 at +aa, about
                // 1.6 pixels wide.
                double cov = Math.clamp(0.5 - dist / (2.0 * aa), 0.0, 1.0);
                // Coverage goes into the top byte and RGB is all white, so only alpha varies.
                image.setPixel(x, y, ((int) Math.round(cov * 255.0) << 24) | 0x00FFFFFF);
            }
        }

        DynamicTexture next = new DynamicTexture(() -> "flashbackclipper start icon", image);
        DynamicTexture previous = texture;
        texture = next;
        // The new texture is registered before the old one is closed, so the id never points at a
        // closed texture.
        client.getTextureManager().register(BUFFER_START, next);
        if (previous != null) previous.close();
    }

    /**
     * Signed distance to the icon shapes minus half stroke. Negative inside shapes,
     * positive outside.
     */
    private static double startIconDistance(double px, double py) {
        // Circular arc (gap from GAP_FROM to GAP_TO radians) with round end caps.
        double arc = Math.abs(Math.hypot(px - ARC_CX, py - ARC_CY) - ARC_R) - HALF_STROKE;
        double ang = Math.atan2(py - ARC_CY, px - ARC_CX);
        // Inside the gap the arc is removed. Cap centres (18, 8) and (19, 12) sit at offsets (6,
        // -4) and (7, 0) from the centre, the gap's ends.
        if (ang > GAP_FROM && ang < GAP_TO) arc = Double.MAX_VALUE;
        double caps = Math.min(
                Math.hypot(px - 18.0, py - 8.0),
                Math.hypot(px - 19.0, py - 12.0)) - HALF_STROKE;

        double wing = Math.min(segmentDistance(px, py, 18.0, 4.0, 18.0, 8.0),
                segmentDistance(px, py, 18.0, 8.0, 14.0, 8.0)) - HALF_STROKE;
        // Rounded square centered on (12, 12).
        double qx = Math.abs(px - 12.0) - HALF_STROKE;
        double qy = Math.abs(py - 12.0) - HALF_STROKE;
        // Box with half-extent 1, then widened by HALF_STROKE, which gives corners of radius 1.
        double square = Math.hypot(Math.max(qx, 0.0), Math.max(qy, 0.0)) + Math.min(Math.max(qx, qy), 0.0) - HALF_STROKE;
        return Math.min(Math.min(arc, caps), Math.min(wing, square));
    }

    private static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        double abx = bx - ax, aby = by - ay;
        double apx = px - ax, apy = py - ay;
        // The endpoints must differ, or the denominator is zero.
        double t = Math.clamp((apx * abx + apy * aby) / (abx * abx + aby * aby), 0.0, 1.0);
        return Math.hypot(apx - t * abx, apy - t * aby);
    }
}
