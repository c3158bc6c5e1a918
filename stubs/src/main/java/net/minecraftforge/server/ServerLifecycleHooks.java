// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (the mod's build host): the server that is running now.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    /** The running server, or null when none is. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by standin.Host when a server starts, cleared when it stops. */
    public static void standinSetCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
