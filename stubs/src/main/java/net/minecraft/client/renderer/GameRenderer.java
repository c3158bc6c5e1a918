// Stand-in for net.minecraft.client.renderer.GameRenderer (the mod's build host): the shader the mod sets for its line boxes.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR_NORMAL = new ShaderInstance("position_color_normal");

    // the shader matching DefaultVertexFormat.f_166851_ (lines with colour and normal)
    public static ShaderInstance m_172757_() {
        return POSITION_COLOR_NORMAL;
    }
}
