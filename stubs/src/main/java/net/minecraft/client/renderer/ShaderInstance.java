// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    /** Reads the program definition, shaders/core/PATH.json of the shader's namespace, as the game does: a missing one throws. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.format = format;
        ResourceLocation definition = new ResourceLocation(location.m_135827_(), "shaders/core/" + location.m_135815_() + ".json");
        try (Reader reader = provider.m_215593_(definition).m_215508_()) {
            JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Bad shader definition " + definition, e);
        }
    }

    /** The named uniform; the stand-in makes each one on first use. */
    public Uniform m_173348_(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    public Uniform m_173356_(String uniform) {
        return m_173348_(uniform);
    }

    public void m_173350_(String sampler, Object texture) {
        samplers.put(sampler, texture);
    }

    public void m_173362_() {
    }

    public void close() {
    }
}
