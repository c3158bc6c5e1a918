// Stand-in for net.minecraftforge.client.event.MovementInputUpdateEvent (the mod's build host): the movement input update event.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent {
}
