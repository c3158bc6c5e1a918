// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (the mod's build host): uploads nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    // drawWithShader
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
