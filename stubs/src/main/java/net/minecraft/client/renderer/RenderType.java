// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_KEY = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new Composite(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Every type made here has the same vertex format, QUADS mode, a buffer size of 256 and an
     * empty shard list with outline set. In the game, lines use their own format and LINES mode,
     * and each entity type has its own shader, texture and transparency.
     */
    private static RenderType named(String name, ResourceLocation texture) {
        String key = texture == null ? name : name + ":" + texture;
        synchronized (BY_KEY) {
            return BY_KEY.computeIfAbsent(key, k -> new Composite(k, DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 256, true, false, CompositeState.m_110628_().m_110691_(true)));
        }
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return named("entity_solid", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return named("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return named("entity_translucent", texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return named("eyes", texture);
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return named("entity_translucent_emissive", texture);
    }

    public static RenderType m_110500_(ResourceLocation texture) {
        return named("entity_no_outline", texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return named("entity_translucent_emissive", texture);
    }

    public static RenderType m_110484_() {
        return named("lightning", null);
    }

    public static RenderType m_110502_() {
        return named("leash", null);
    }

    public static RenderType m_110504_() {
        return named("lines", null);
    }

    public static RenderType m_269166_() {
        return named("debug_quads", null);
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /**
     * Sorting and sortOnUpload are ignored, and nothing is uploaded or drawn between setup and
     * clear: the ended buffer only goes to m_231200_. The game's end sorts when asked and draws
     * the finished buffer.
     */
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        if (builder.m_85732_()) {
            m_110185_();
            builder.m_231175_().m_231200_();
            m_110188_();
        }
    }

    private static final class Composite extends RenderType {
        private final CompositeState state;

        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                  boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::m_110185_),
                    () -> state.shards.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }
    }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> shards;
        final boolean outline;

        CompositeState(java.util.List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }
    }

    public static final class CompositeStateBuilder {
        private final java.util.List<RenderStateShard> shards = new java.util.ArrayList<>();

        private CompositeStateBuilder add(RenderStateShard shard) {
            shards.add(shard);
            return this;
        }

        public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shader) {
            return add(shader);
        }

        public CompositeStateBuilder m_173290_(RenderStateShard.TextureStateShard texture) {
            return add(texture);
        }

        public CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard transparency) {
            return add(transparency);
        }

        public CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard cull) {
            return add(cull);
        }

        public CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard depthTest) {
            return add(depthTest);
        }

        public CompositeStateBuilder m_110671_(RenderStateShard.LightmapStateShard lightmap) {
            return add(lightmap);
        }

        public CompositeStateBuilder m_110677_(RenderStateShard.OverlayStateShard overlay) {
            return add(overlay);
        }

        public CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard writeMask) {
            return add(writeMask);
        }

        public CompositeState m_110691_(boolean outline) {
            return new CompositeState(new java.util.ArrayList<>(shards), outline);
        }
    }
}
