/*
 * Carries a deployment request and, on receipt, passes all eight fields to ClientPacketDispatch
 * under "open_deployment_request" on the main thread. The request holds a request id, the
 * requester's id and name, a dimension string, block coordinates and a list of DeploymentChoice
 * entries. The constructor swaps null requester fields and a null choice list for fixed defaults,
 * so encode can write them without a null check.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.puppet.DeploymentChoice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Opens the deployment request screen on the client. */
public final class OpenDeploymentRequestPacket {
    private final UUID requestId;
    private final UUID requesterId;
    private final String requesterName;
    private final String dimension;
    private final int x;
    private final int y;
    private final int z;
    private final List<DeploymentChoice> choices;

    public OpenDeploymentRequestPacket(UUID requestId, UUID requesterId, String requesterName, String dimension,
            int x, int y, int z, List<DeploymentChoice> choices) {
        this.requestId = requestId;
        // A null requesterId is replaced with a UUID built from two zero longs.
        this.requesterId = requesterId == null ? new UUID(0L, 0L) : requesterId;
        // A null name or dimension becomes an empty string, so encode always has a value to write.
        this.requesterName = requesterName == null ? "" : requesterName;
        this.dimension = dimension == null ? "" : dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        // A null list becomes an empty one. Otherwise List.copyOf takes an unmodifiable snapshot,
        // which still rejects null elements.
        this.choices = choices == null ? List.of() : List.copyOf(choices);
    }

    public static void encode(OpenDeploymentRequestPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.requestId);
        buf.m_130077_(msg.requesterId);
        buf.m_130070_(msg.requesterName);
        buf.m_130070_(msg.dimension);
        buf.m_130130_(msg.x);
        buf.m_130130_(msg.y);
        buf.m_130130_(msg.z);
        // The choice count is written before the choices, and decode uses it to know how many
        // eight-field groups to read.
        buf.m_130130_(msg.choices.size());
        // Each choice writes four strings (uuid, name, variant, dimension), then health and
        // maxHealth as floats, then distance and delay as ints.
        for (DeploymentChoice choice : msg.choices) {
            buf.m_130070_(choice.uuid());
            buf.m_130070_(choice.name());
            buf.m_130070_(choice.variant());
            buf.m_130070_(choice.dimension());
            buf.writeFloat(choice.health());
            buf.writeFloat(choice.maxHealth());
            buf.m_130130_(choice.distanceBlocks());
            buf.m_130130_(choice.delaySeconds());
        }
    }

    public static OpenDeploymentRequestPacket decode(FriendlyByteBuf buf) {
        UUID requestId = buf.m_130259_();
        UUID requesterId = buf.m_130259_();
        String requesterName = buf.m_130277_();
        String dimension = buf.m_130277_();
        int x = buf.m_130242_();
        int y = buf.m_130242_();
        int z = buf.m_130242_();
        int count = buf.m_130242_();
        List<DeploymentChoice> choices = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The arguments are evaluated left to right in the same order encode wrote them: four
            // strings, two floats, then two ints.
            choices.add(new DeploymentChoice(
                    buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                    buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.m_130242_()));
        }
        return new OpenDeploymentRequestPacket(requestId, requesterId, requesterName, dimension, x, y, z, choices);
    }

    public static void handle(OpenDeploymentRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The arguments are passed by position, so the receiving side must expect them in this
        // exact order.
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("open_deployment_request",
                msg.requestId, msg.requesterId, msg.requesterName, msg.dimension,
                msg.x, msg.y, msg.z, msg.choices));
        ctx.get().setPacketHandled(true);
    }
}
