// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (the mod's build host): the frame the game draws into; only its size (nothing is drawn).
package com.mojang.blaze3d.pipeline;

/**
 * Built straight from a size; the game's class is abstract and allocates framebuffers.
 */
public class RenderTarget {
    public int standinWidth;
    public int standinHeight;

    public RenderTarget(int width, int height) {
        this.standinWidth = width;
        this.standinHeight = height;
    }
}
