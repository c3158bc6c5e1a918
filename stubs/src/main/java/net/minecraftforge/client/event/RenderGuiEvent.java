// Stand-in for net.minecraftforge.client.event.RenderGuiEvent (the mod's build host): GUI render events (nothing is drawn).
package net.minecraftforge.client.event;

public class RenderGuiEvent {
}
