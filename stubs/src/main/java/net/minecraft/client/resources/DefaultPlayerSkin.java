// Stand-in for net.minecraft.client.resources.DefaultPlayerSkin (the mod's build host): the default skin and arm model a UUID gets.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/alex.png");

    // slim (Alex) when the UUID's hash is odd, wide (Steve) when even
    private static boolean slim(UUID uuid) {
        return (uuid.hashCode() & 1) == 1;
    }

    // getDefaultSkin
    public static ResourceLocation m_118627_(UUID uuid) {
        // Only Steve and Alex here; the game picks among more default skins.
        return slim(uuid) ? ALEX : STEVE;
    }

    // getSkinModelName: "slim" or "default"
    public static String m_118629_(UUID uuid) {
        return slim(uuid) ? "slim" : "default";
    }
}
