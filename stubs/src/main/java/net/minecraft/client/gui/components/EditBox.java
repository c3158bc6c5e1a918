// Stand-in for net.minecraft.client.gui.components.EditBox (the mod's build host): a text input field.
package net.minecraft.client.gui.components;

public class EditBox {
}
