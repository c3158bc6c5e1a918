// Stand-in for net.minecraft.client.gui.Font (the mod's build host): a plain font: width is a function of the text.
package net.minecraft.client.gui;

public class Font {
}
