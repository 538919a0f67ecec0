/*
 * Spawns an aura flame that moves with the given velocity under 0.93 friction and lives 16 to 25
 * ticks. Each tick shrinks it and lowers its alpha with the inherited fade.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * An aura flame that shrinks and fades out over its lifetime.
 */
public class UiFlameParticle extends GlowParticle {
    private final float baseSize;

    protected UiFlameParticle(ClientLevel level, double x, double y, double z,
                              double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_172258_ = 0.93f;
        this.f_107225_ = 16 + this.f_107223_.m_188503_(10);
        // Base size between 0.16 and 0.28 is kept so the per-tick shrink scales from the starting
        // size instead of compounding.
        this.baseSize = 0.16f + this.f_107223_.m_188501_() * 0.12f;
        this.f_107663_ = this.baseSize;
        this.f_107230_ = 0.9f;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Age as a fraction of lifetime, with the divisor kept at least 1; size then falls
        // linearly to 40% of base at the end, for example 70% halfway through.
        float life = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        this.f_107663_ = this.baseSize * (1.0f - life * 0.6f);
        this.f_107230_ = 0.9f * fadeOut(0.45f);
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double xd, double yd, double zd) {
            return new UiFlameParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
