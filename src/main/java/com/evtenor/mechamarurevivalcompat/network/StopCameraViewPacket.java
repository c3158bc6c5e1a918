/*
 * Server-to-client message that ends the client's camera view. Its whole payload is one boolean,
 * showGui, which is passed to the client handler registered under stop_camera_view. The message
 * holds no camera id, so it applies to whichever view the client has open.
 */
package com.evtenor.mechamarurevivalcompat.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class StopCameraViewPacket {
    private final boolean showGui;

    public StopCameraViewPacket(boolean showGui) {
        this.showGui = showGui;
    }

    public static void encode(StopCameraViewPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.showGui);
    }

    public static StopCameraViewPacket decode(FriendlyByteBuf buf) {
        return new StopCameraViewPacket(buf.readBoolean());
    }

    public static void handle(StopCameraViewPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("stop_camera_view", msg.showGui));
        ctx.get().setPacketHandled(true);
    }
}
