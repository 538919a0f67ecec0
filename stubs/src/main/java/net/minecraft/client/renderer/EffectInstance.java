// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    public Uniform m_108952_(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    public void close() {
    }
}
