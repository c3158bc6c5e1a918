// Stand-in for the game's start-up (the mod's build host): loads the mods and starts the integrated server on a world folder.
package standin;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Host {
    private Host() {
    }

    /**
     * Loads the mods (once per JVM), builds the server with its three levels on worldDir (saved
     * data and players are read from there), makes it the current server and posts
     * RegisterCommandsEvent with the server's dispatcher. Stop it with MinecraftServer.stop().
     */
    public static MinecraftServer start(Path worldDir) {
        ModLoading.load();
        MinecraftServer server = new MinecraftServer(worldDir);
        ServerLifecycleHooks.standinSetCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        return server;
    }
}
