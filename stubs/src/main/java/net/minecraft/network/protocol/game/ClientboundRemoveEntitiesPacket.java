// Stand-in for net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket (the mod's build host): tells a client to drop entities by id (only holds its values).
package net.minecraft.network.protocol.game;

public class ClientboundRemoveEntitiesPacket {
    public final int[] standinEntityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.standinEntityIds = entityIds.clone();
    }
}
