// Stand-in for com.mojang.authlib.minecraft.MinecraftProfileTexture (the mod's build host): a profile texture by URL and its kind.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    private final String url;

    public MinecraftProfileTexture(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Only SKIN here; authlib's Type also has CAPE and ELYTRA.
     */
    public enum Type {
        SKIN
    }
}
