/*
 * Shows a star flash that lasts 6 or 7 ticks at a random fixed rotation. Size rises from 30% to
 * full along a square-root curve, so most of the growth comes early. Alpha falls as 1 minus life
 * squared, so the flash stays bright at first and fades fast near the end.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** Very brief star flash that grows quickly and fades. */
public class ImpactStarParticle extends GlowParticle {

    private final float maxSize;

    protected ImpactStarParticle(ClientLevel level, double x, double y, double z, double size, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        // A size of zero or less falls back to 1.0.
        this.maxSize = (float) (size > 0 ? size : 1.0);
        // The random bound of 2 adds either 0 or 1 tick.
        this.f_107225_ = 6 + this.f_107223_.m_188503_(2);
        this.f_107231_ = this.f_107223_.m_188501_() * (float) Math.PI * 2.0f;
        this.f_107204_ = this.f_107231_;
        this.f_107663_ = this.maxSize * 0.30f;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        float life = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        // At life 0.25 the square root is 0.5, so size is 0.65 of max and alpha is 0.9375.
        this.f_107663_ = this.maxSize * (0.30f + 0.70f * (float) Math.sqrt(life));
        this.f_107230_ = 1.0f - life * life;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            // The x speed is reused as the star size.
            return new ImpactStarParticle(level, x, y, z, xd, this.sprites);
        }
    }
}
