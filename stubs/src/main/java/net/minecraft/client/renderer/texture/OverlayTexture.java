// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (the mod's build host): the packed "no overlay" coordinates.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    // NO_OVERLAY: u 0, v 10, packed as v << 16 | u
    public static final int f_118083_ = 10 << 16;
}
