// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (the mod's build host): a vertex layout name and the primitive modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only LINES, unlike Minecraft's many modes.
     */
    public enum Mode {
        LINES
    }
}
