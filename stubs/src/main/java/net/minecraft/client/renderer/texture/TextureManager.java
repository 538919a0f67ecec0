// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** Registers a dynamic texture under a new "dynamic/name_N" location and returns it. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        Integer n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, n));
        m_118495_(location, texture);
        return location;
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        // Null for an unknown location, where the game's creates, loads and registers a texture
        // from that path.
        return byPath.get(location);
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture old = byPath.remove(location);
        if (old != null) {
            old.close();
        }
    }

    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
