// Stand-in for net.minecraft.client.gui.GuiGraphics (the mod's build host): GUI drawing calls, which draw nothing; the pose stack is kept.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    // pose
    public PoseStack m_280168_() {
        return pose;
    }

    // fill(x1, y1, x2, y2, color)
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    // drawString(font, text, x, y, color, shadow): answers the x after the text
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.m_92895_(text);
    }

    // drawString(font, component, x, y, color, shadow)
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text);
    }

    // drawCenteredString(font, text, centerX, y, color)
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
    }

    // drawCenteredString(font, component, centerX, y, color)
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }

    // blit(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight)
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }
}
