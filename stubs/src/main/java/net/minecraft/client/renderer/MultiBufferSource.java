// Stand-in for net.minecraft.client.renderer.MultiBufferSource (the mod's build host): hands out vertex consumers per render type; they draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    // getBuffer(renderType)
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NOTHING = new VertexConsumer() {
        };

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return NOTHING;
        }

        // endBatch (all types)
        public void m_109911_() {
        }

        // endBatch(type)
        public void m_109912_(RenderType type) {
        }
    }
}
