/*
 * Throws a spark along the spawn velocity, slowed by 0.86 drag and pulled down by 0.9 gravity. It
 * lives 6 to 12 ticks. After each of the glowing base's ticks it shrinks linearly to 30% of its
 * starting size and keeps full alpha until halfway, then fades to 0 through fadeOut.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** Small bright spark that falls, shrinks and fades. */
public class HitSparkParticle extends GlowParticle {

    private final float baseSize;

    protected HitSparkParticle(ClientLevel level, double x, double y, double z,
                               double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_172258_ = 0.86f;
        this.f_107226_ = 0.90f;
        this.f_107225_ = 6 + this.f_107223_.m_188503_(7);
        // Starting size lies between 0.05 and 0.10.
        this.baseSize = 0.05f + this.f_107223_.m_188501_() * 0.05f;
        this.f_107663_ = this.baseSize;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        float life = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        // With lifetime 10 at age 8, life is 0.8, so size is 0.44 of base and alpha is 0.4.
        this.f_107663_ = this.baseSize * (1.0f - life * 0.7f);
        this.f_107230_ = fadeOut(0.5f);
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new HitSparkParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
