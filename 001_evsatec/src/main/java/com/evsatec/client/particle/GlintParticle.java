/*
 * Draws a star flash that lives nine ticks and spins at a steady rate. It grows quickly over the
 * first fifth of its life and then slowly shrinks, staying opaque for the first half before it
 * fades. The provider passes the spawn's x speed in as the size.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** Short spinning star flash. */
public class GlintParticle extends GlowParticle {

    private final float maxSize;

    protected GlintParticle(ClientLevel level, double x, double y, double z, double size, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        // A size of zero or less falls back to 1.0.
        this.maxSize = (float) (size > 0 ? size : 1.0);
        this.f_107225_ = 9;
        this.f_107231_ = 0.0f;
        this.f_107204_ = 0.0f;
        // The flash starts at 20% of its size, which matches what tick computes at age 0.
        this.f_107663_ = this.maxSize * 0.2f;
    }

    /** Override the particle color after spawning. */
    public void color(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // At age 1 of 9, life is about 0.11, so size is 0.2 + 0.44 = 0.64 of max; it reaches full
        // size at life 0.2 and falls to 0.68 of max at life 1.
        float life = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += 0.06f;
        this.f_107663_ = this.maxSize * (life < 0.2f ? 0.2f + life * 4.0f : 1.0f - (life - 0.2f) * 0.4f);
        // Alpha holds at 1 until half the life has passed, then drops linearly to 0.
        this.f_107230_ = life < 0.5f ? 1.0f : 1.0f - (life - 0.5f) * 2.0f;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            // The x speed is reused as the flash size.
            return new GlintParticle(level, x, y, z, xd, this.sprites);
        }
    }
}
