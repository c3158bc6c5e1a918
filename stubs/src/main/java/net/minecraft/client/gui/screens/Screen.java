// Stand-in for net.minecraft.client.gui.screens.Screen (the mod's build host): a GUI screen with widgets and input dispatch.
package net.minecraft.client.gui.screens;

public class Screen {
}
