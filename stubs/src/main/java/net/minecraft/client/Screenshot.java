// Stand-in for net.minecraft.client.Screenshot (the mod's build host): reads the frame back as an image; nothing is drawn, so the frame is opaque black unless a test supplies one.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    // Stand-in: when set, each capture is a copy of this image (a test's stand-in for what would have been drawn).
    public static NativeImage standinFrame;

    // takeScreenshot(target)
    public static NativeImage m_92279_(RenderTarget target) {
        NativeImage source = standinFrame;
        int width = source != null ? source.m_84982_() : target.standinWidth;
        int height = source != null ? source.m_85084_() : target.standinHeight;
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.m_84988_(x, y, source != null ? source.m_84985_(x, y) : 0xFF000000);
            }
        }
        return image;
    }
}
