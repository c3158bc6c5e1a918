// Stand-in for net.minecraft.client.gui.components.Renderable (the mod's build host): something a screen draws (nothing is drawn).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    // render
    void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
