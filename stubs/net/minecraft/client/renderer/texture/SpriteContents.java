// Stand-in for Minecraft's SpriteContents: a sprite's name and its one-frame image.
package net.minecraft.client.renderer.texture;

import java.util.stream.IntStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return originalImage.getWidth();
    }

    public int height() {
        return originalImage.getHeight();
    }

    /** Frame indices in animation order; a still sprite has the single frame 0. */
    public IntStream getUniqueFrames() {
        return IntStream.of(0);
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }
}
