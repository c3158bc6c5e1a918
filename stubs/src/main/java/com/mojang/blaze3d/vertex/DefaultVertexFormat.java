// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (the mod's build host): the vertex format the mod draws lines with.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    // the format the mod's line boxes are built in (position, colour, normal)
    public static final VertexFormat f_166851_ = new VertexFormat("position_color_normal");
}
