/*
 * Sends seven movement-key flags from client to server, where handle passes them to the ability
 * handler, which stores them with the current game tick for the scout flight tick to read. The
 * seven booleans are written and read in one fixed order, so encode, decode and the constructor's
 * parameter order must change together.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantAbilityHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server movement keys held by a scout in flight: forward, back, left, right, jump,
 * descend and sprint.
 */
public final class ScoutFlightInputPacket {
    private final boolean forward;
    private final boolean back;
    private final boolean left;
    private final boolean right;
    private final boolean jump;
    private final boolean descend;
    private final boolean sprint;

    public ScoutFlightInputPacket(boolean forward, boolean back, boolean left, boolean right, boolean jump, boolean descend, boolean sprint) {
        this.forward = forward;
        this.back = back;
        this.left = left;
        this.right = right;
        this.jump = jump;
        this.descend = descend;
        this.sprint = sprint;
    }

    public static void encode(ScoutFlightInputPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.forward);
        buf.writeBoolean(msg.back);
        buf.writeBoolean(msg.left);
        buf.writeBoolean(msg.right);
        buf.writeBoolean(msg.jump);
        buf.writeBoolean(msg.descend);
        buf.writeBoolean(msg.sprint);
    }

    public static ScoutFlightInputPacket decode(FriendlyByteBuf buf) {
        // Reads in the order encode writes them: forward, back, left, right, jump, descend,
        // sprint.
        return new ScoutFlightInputPacket(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(ScoutFlightInputPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Input without a sending player is dropped, and input that does arrive reaches the
            // handler only on the server's main thread, through enqueueWork.
            if (player != null) {
                PuppetVariantAbilityHandler.acceptScoutFlightInput(player, msg.forward, msg.back, msg.left, msg.right,
                        msg.jump, msg.descend, msg.sprint);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
