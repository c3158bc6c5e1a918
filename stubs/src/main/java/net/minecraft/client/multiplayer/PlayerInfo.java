// Stand-in for net.minecraft.client.multiplayer.PlayerInfo (the mod's build host): a player-list entry on the client (profile, skin id and model).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    // getSkinLocation: the stand-in has no skins; the same id AbstractClientPlayer gives
    public ResourceLocation m_105337_() {
        return new ResourceLocation("minecraft", "skins/" + profile.getId());
    }

    // getModelName: every stand-in skin uses the default (wide-arm) model
    public String m_105336_() {
        return "default";
    }
}
