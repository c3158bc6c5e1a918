// Stand-in for net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (the mod's build host): the vanilla HUD overlays.
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
}
