// Stand-in for net.minecraft.client.player.LocalPlayer (the mod's build host): the client's own player.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
}
