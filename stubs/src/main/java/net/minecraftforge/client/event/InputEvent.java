// Stand-in for net.minecraftforge.client.event.InputEvent (the mod's build host): key and mouse input events.
package net.minecraftforge.client.event;

public class InputEvent {
}
