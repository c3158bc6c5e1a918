// Stand-in for net.minecraftforge.client.event.RenderGuiOverlayEvent (the mod's build host): GUI overlay render events.
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent {
}
