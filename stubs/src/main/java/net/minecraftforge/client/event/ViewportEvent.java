// Stand-in for net.minecraftforge.client.event.ViewportEvent (the mod's build host): camera/viewport events.
package net.minecraftforge.client.event;

public class ViewportEvent {
}
