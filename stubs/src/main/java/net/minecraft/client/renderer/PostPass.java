// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;
    private final RenderTarget inTarget;
    private final RenderTarget outTarget;

    public PostPass(String name, RenderTarget in, RenderTarget out) {
        this.effect = new EffectInstance(name);
        this.inTarget = in;
        this.outTarget = out;
    }

    public EffectInstance m_110074_() {
        return effect;
    }

    /**
     * This does nothing here; the game's close also closes the pass's effect.
     */
    public void close() {
    }
}
