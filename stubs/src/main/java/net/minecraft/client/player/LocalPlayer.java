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
}
