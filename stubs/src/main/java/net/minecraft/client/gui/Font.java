// Stand-in for net.minecraft.client.gui.Font (the mod's build host): a plain font, every character 6 units wide and lines 9 high; drawing does nothing.
package net.minecraft.client.gui;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

public class Font {
    public static final int STANDIN_CHAR_WIDTH = 6;

    public final int f_92710_ = 9; // lineHeight

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    // width(String)
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * STANDIN_CHAR_WIDTH;
    }

    // width(text component)
    public int m_92852_(Component text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    // plainSubstrByWidth(text, maxWidth): the longest start of text that fits in maxWidth
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / STANDIN_CHAR_WIDTH));
        return text.substring(0, chars);
    }

    // drawInBatch: draws nothing; answers the x after the text
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + m_92852_(text);
    }
}
