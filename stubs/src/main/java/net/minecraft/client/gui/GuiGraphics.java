// Stand-in for net.minecraft.client.gui.GuiGraphics (the mod's build host): GUI drawing calls, which draw nothing; the pose stack is kept.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    // Stand-in only: each text drawn, where it lands in GUI units after the pose, so a test can find a drawn label.
    public final List<StandinText> standinPlacedTexts = new ArrayList<>();

    public record StandinText(String text, float x, float y, float width, float height) {
        public double centerX() { return x + width / 2.0F; }
        public double centerY() { return y + height / 2.0F; }
    }

    private void standinText(String text, int x, int y, int width) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Vector3f at = m.transformPosition(new Vector3f(x, y, 0.0F));
        standinPlacedTexts.add(new StandinText(text, at.x, at.y, width * m.m00(), 8.0F * m.m11()));
    }

    // Stand-in only: the texts drawn, left-aligned and centred, so a test can read what a frame showed.
    public final List<String> standinTexts = new ArrayList<>();
    public final List<String> standinCenteredTexts = new ArrayList<>();

    // pose
    public PoseStack m_280168_() {
        return pose;
    }

    // fill(x1, y1, x2, y2, color)
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    // drawString(font, text, x, y, color, shadow): answers the x after the text
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        standinText(text, x, y, font.m_92895_(text));
        standinTexts.add(text);
        return x + font.m_92895_(text);
    }

    // drawString(font, component, x, y, color, shadow)
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        standinText(text.getString(), x, y, font.m_92852_(text));
        standinTexts.add(text.getString());
        return x + font.m_92852_(text);
    }

    // drawCenteredString(font, text, centerX, y, color)
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        standinText(text, centerX - font.m_92895_(text) / 2, y, font.m_92895_(text));
        standinCenteredTexts.add(text);
    }

    // drawCenteredString(font, component, centerX, y, color)
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        standinText(text.getString(), centerX - font.m_92852_(text) / 2, y, font.m_92852_(text));
        standinCenteredTexts.add(text.getString());
    }

    // blit(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight)
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }
}
