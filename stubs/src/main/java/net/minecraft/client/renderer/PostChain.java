// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A post chain read from a json in the game; the stand-in keeps the size and time and draws nothing. */
public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    protected final List<PostPass> passes = new ArrayList<>();
    private int width;
    private int height;
    private float time;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation location)
            throws IOException {
        this.screenTarget = screenTarget;
        this.name = location.toString();
        this.width = screenTarget.f_83915_;
        this.height = screenTarget.f_83916_;
    }

    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_110023_(float partialTick) {
        time += partialTick;
    }

    public void close() {
        passes.clear();
    }
}
