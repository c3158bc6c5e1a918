// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (the mod's build host): the client's connection (player list).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
