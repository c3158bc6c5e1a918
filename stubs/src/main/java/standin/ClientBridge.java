// Stand-in host's link between the integrated server and the one client in this JVM (no Minecraft class): who the client is and whether client-side handlers run.
package standin;

import net.minecraft.server.level.ServerPlayer;

public class ClientBridge {
    // While false, messages to the client are recorded and encoded/decoded but their client handlers do not run.
    public static boolean enabled = false;
    // The logged-in player whose client runs in this JVM: sender of sendToServer messages, and the one
    // player whose server-to-client messages reach client handlers. Set by the host or a test.
    public static ServerPlayer standinClientPlayer;
}
