// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder fallback;
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        public BufferSource(BufferBuilder fallback) {
            this.fallback = fallback;
        }

        public VertexConsumer m_6299_(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new BufferBuilder(256));
        }

        /**
         * This and the per-type call below throw buffers away without drawing them; the game's
         * versions draw the pending vertices first.
         */
        public void m_109911_() {
            buffers.clear();
        }

        public void m_109912_(RenderType type) {
            buffers.remove(type);
        }
    }
}
