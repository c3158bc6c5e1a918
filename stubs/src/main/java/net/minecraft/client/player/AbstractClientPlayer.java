// Stand-in for net.minecraft.client.player.AbstractClientPlayer (the mod's build host): a player on the client.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
