package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** Stand-in for Minecraft's dynamic texture: an image made at run time. */
public class DynamicTexture implements AutoCloseable {

    private final NativeImage image;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.image = image;
    }

    @Override
    public void close() {
        image.close();
    }
}
