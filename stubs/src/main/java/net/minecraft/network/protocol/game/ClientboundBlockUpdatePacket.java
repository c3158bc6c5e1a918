// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket (the mod's build host): tells a client the state of one block (only holds its values).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket {
    public final BlockPos standinPos;
    public final BlockState standinState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) {
        this.standinPos = pos;
        this.standinState = state;
    }
}
