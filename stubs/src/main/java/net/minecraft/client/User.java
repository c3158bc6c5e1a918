// Stand-in for net.minecraft.client.User (the mod's build host): the signed-in user (the connected player's profile).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

public class User {
    private final GameProfile profile;

    public User(GameProfile profile) {
        this.profile = profile;
    }

    // getGameProfile
    public GameProfile m_92548_() {
        return profile;
    }
}
