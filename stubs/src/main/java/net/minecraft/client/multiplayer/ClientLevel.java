// Stand-in for net.minecraft.client.multiplayer.ClientLevel (the mod's build host): the client's copy of the player's level.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
