/*
 * Shared base for the glowing particles. Each one skips block collision and gravity, is always lit
 * at maximum light and draws on the translucent sheet. Each tick, after the base update, it takes
 * its animation frame from the sprite set according to age. Subclasses use fadeOut for a
 * hold-then-fade alpha curve.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/** Base class for full-bright, translucent animated particles. */
public abstract class GlowParticle extends TextureSheetParticle {

    /**
     * Packed light with 0xF0 (240) in both the block and sky halves, so brightness does not depend
     * on the surroundings.
     */
    protected static final int FULL_BRIGHT = 0xF000F0;
    protected final SpriteSet sprites;

    protected GlowParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107219_ = false;
        this.f_107226_ = 0.0f;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // A particle the base tick has just removed is not given a new frame.
        if (!this.f_107220_) m_108339_(this.sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float partialTick) {
        return FULL_BRIGHT;
    }

    /**
     * Returns 1 until the life fraction reaches `from`, then falls linearly to 0 at the end: with
     * from = 0.5 and life 0.75 the result is 0.5. Max(1, …) keeps a zero lifetime from dividing by
     * zero.
     */
    protected float fadeOut(float from) {
        float life = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        return life < from ? 1.0f : Math.max(0.0f, 1.0f - (life - from) / (1.0f - from));
    }
}
