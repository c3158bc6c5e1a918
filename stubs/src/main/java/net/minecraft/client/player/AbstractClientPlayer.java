// Stand-in for net.minecraft.client.player.AbstractClientPlayer (the mod's build host): a player as the client sees it (the local one, or another player mirrored from the server).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

// Not abstract in the stand-in: other players on the client are plain instances of it.
public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    // getSkinTextureLocation: the stand-in has no skins, so every player gets an id of its own
    public ResourceLocation m_108560_() {
        return new ResourceLocation("minecraft", "skins/" + m_20148_());
    }

    // getNameTagOffsetY: just above the head
    public float m_278726_() {
        return m_20206_() + 0.5F;
    }
}
