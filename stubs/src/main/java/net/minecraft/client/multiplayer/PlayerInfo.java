// Stand-in for net.minecraft.client.multiplayer.PlayerInfo (the mod's build host): a player-list entry.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
