// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (the mod's build host): vertex building calls, chained, that draw nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    // vertex(matrix, x, y, z)
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    // color(r, g, b, a)
    default VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    // uv(u, v)
    default VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    // overlayCoords(packed)
    default VertexConsumer m_86008_(int overlay) {
        return this;
    }

    // uv2 (packed light)
    default VertexConsumer m_85969_(int light) {
        return this;
    }

    // normal(matrix, x, y, z)
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        return this;
    }

    // endVertex
    default void m_5752_() {
    }
}
