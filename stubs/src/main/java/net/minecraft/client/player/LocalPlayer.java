// Stand-in for net.minecraft.client.player.LocalPlayer (the mod's build host): the client's own player, with its movement input and sprint flag.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input(); // input
    private boolean sprinting;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    // setSprinting
    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    // isSprinting
    public boolean m_20142_() {
        return sprinting;
    }

    /** Stand-in: the client's mining of a block, as Forge asks it: the held item's speed, then BreakSpeed (cancel gives -1). */
    public float standinDigSpeed(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) {
        net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed event =
                new net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, m_21205_().m_41691_(state), pos);
        return net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) ? -1.0F : event.getNewSpeed();
    }

    /** Stand-in: whether the client's player may harvest the block: pickaxe-mineable blocks need the right tool, then HarvestCheck. */
    public boolean standinCanHarvest(net.minecraft.world.level.block.state.BlockState state) {
        // Minecraft asks whether the block requires the correct tool; this checks only the pickaxe
        // tag.
        boolean tool = !state.m_204336_(net.minecraft.tags.BlockTags.f_144282_) || m_21205_().m_41735_(state);
        net.minecraftforge.event.entity.player.PlayerEvent.HarvestCheck event =
                new net.minecraftforge.event.entity.player.PlayerEvent.HarvestCheck(this, state, tool);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        return event.canHarvest();
    }
}
