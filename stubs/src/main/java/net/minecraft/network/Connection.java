// Stand-in for net.minecraft.network.Connection (the mod's build host): a player's link to its client; records what was sent and whether the client has the mod.
package net.minecraft.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Connection {
    // False for a vanilla client (no mod channel); tests set it.
    public boolean standinModdedClient = true;
    // Every packet object sent to this client, vanilla packets and mod channel messages, in order.
    public final List<Object> standinSent = new CopyOnWriteArrayList<>();
    // Every mod channel message the server received from this client (as decoded), in order.
    public final List<Object> standinReceived = new CopyOnWriteArrayList<>();
}
