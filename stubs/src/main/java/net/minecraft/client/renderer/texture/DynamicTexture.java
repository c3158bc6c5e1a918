// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (the mod's build host): a texture made from an image in memory; upload does nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * upload sends nothing to the GPU here, unlike the game.
 */
public class DynamicTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    // upload
    public void m_117985_() {
    }

    // getPixels
    public NativeImage m_117991_() {
        return pixels;
    }

    // setPixels: the texture takes the new image; the old one is closed
    public void m_117988_(NativeImage image) {
        if (pixels != null && pixels != image) {
            pixels.close();
        }
        this.pixels = image;
    }
}
