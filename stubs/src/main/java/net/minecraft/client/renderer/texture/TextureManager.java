// Stand-in for net.minecraft.client.renderer.texture.TextureManager (the mod's build host): registers dynamic textures under generated names.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<String, Integer> counters = new HashMap<>();
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    // register(name, texture): a new location "minecraft:dynamic/<name>_<n>" each call
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + name + "_" + n);
        textures.put(location, texture);
        return location;
    }

    // Stand-in only: the texture registered under a location, for tests.
    public DynamicTexture standinTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
