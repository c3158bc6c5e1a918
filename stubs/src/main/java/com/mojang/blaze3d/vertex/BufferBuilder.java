// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (the mod's build host): begin/end of a batch whose vertices are dropped.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private boolean building;

    // begin(mode, format)
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building");
        }
        this.mode = mode;
        this.format = format;
        this.building = true;
    }

    // end: finishes the batch
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building");
        }
        building = false;
        return new RenderedBuffer(mode, format);
    }

    public static class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format) {
            this.mode = mode;
            this.format = format;
        }
    }
}
