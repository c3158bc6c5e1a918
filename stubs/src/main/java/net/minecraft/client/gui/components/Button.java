// Stand-in for net.minecraft.client.gui.components.Button (the mod's build host): a clickable button.
package net.minecraft.client.gui.components;

public class Button {
}
