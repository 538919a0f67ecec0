/*
 * Spawns a warm spark that moves with its spawn velocity, slowed by friction each tick. Each spark
 * randomly gets a lifetime, a base size and a warmth value at spawn. Each tick then resets alpha
 * from the shared fade-out and pulses the size.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/** Small hot spark that flies with its spawn velocity and fades fast. */
public class ChargeSparkParticle extends GlowParticle {
    private final float baseSize;

    protected ChargeSparkParticle(ClientLevel level, double x, double y, double z,
                                  double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        // A friction of 0.94 keeps about 94% of the velocity each tick, so after 10 ticks the
        // speed is about 54% of the start.
        this.f_172258_ = 0.94f;
        // The lifetime is 9 to 14 ticks, and the base size ranges from 0.07 to 0.14.
        this.f_107225_ = 9 + this.f_107223_.m_188503_(6);
        this.baseSize = 0.07f + this.f_107223_.m_188501_() * 0.07f;
        this.f_107663_ = this.baseSize;
        float warm = this.f_107223_.m_188501_();
        // One random warmth value drives green and blue together. Sparks run from orange (g 0.78,
        // b 0.32) to pale yellow (g 0.95, b 0.62), and none turns greenish or bluish.
        m_107253_(1.0f, 0.78f + 0.17f * warm, 0.32f + 0.30f * warm);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.f_107230_ = this.fadeOut(0.55f);
        // The sine keeps the size between 0.60 and 1.10 times the base size.
        this.f_107663_ = this.baseSize * (0.85f + 0.25f * Mth.m_14031_(this.f_107224_ * 1.3f));
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new ChargeSparkParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
