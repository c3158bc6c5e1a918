// Stand-in for net.minecraft.client.renderer.RenderType (the mod's build host): a render type is its factory's name plus its texture, if any.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType LINES = new RenderType("lines", null);
    private static final RenderType BLOCK_LAYER = new RenderType("m_110463_", null);

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    // Each factory below is named after the call the mod makes; the texture ones are equal when the texture is.
    public static RenderType m_110452_(ResourceLocation texture) {
        // A new instance is built every call and compared by value; Minecraft's factories cache
        // one per texture.
        return new RenderType("m_110452_", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("m_110458_", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("m_110473_", texture);
    }

    // the block layer the mod gives its camera block
    public static RenderType m_110463_() {
        return BLOCK_LAYER;
    }

    // lines
    public static RenderType m_110504_() {
        return LINES;
    }

    public ResourceLocation standinTexture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
