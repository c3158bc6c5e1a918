// Stand-in for net.minecraft.client.gui.GuiGraphics (the mod's build host): GUI drawing (draws nothing).
package net.minecraft.client.gui;

public class GuiGraphics {
}
