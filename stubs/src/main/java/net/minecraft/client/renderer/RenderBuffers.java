// Stand-in for net.minecraft.client.renderer.RenderBuffers (the mod's build host): the client's shared buffer source.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    // bufferSource
    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
