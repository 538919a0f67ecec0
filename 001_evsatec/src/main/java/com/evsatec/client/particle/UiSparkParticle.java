/*
 * Spawns a small ember that moves with the given velocity under 0.9 friction for 16 to 29 ticks.
 * Each tick sets its alpha from the inherited fade and pulses its size around a fixed base.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A small hot ember that flickers in size as it moves and fades out.
 */
public class UiSparkParticle extends GlowParticle {
    private final float baseSize;

    protected UiSparkParticle(ClientLevel level, double x, double y, double z,
                              double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_172258_ = 0.9f;
        this.f_107225_ = 16 + this.f_107223_.m_188503_(14);
        // Base size between 0.09 and 0.17, the center of the per-tick pulse.
        this.baseSize = 0.09f + this.f_107223_.m_188501_() * 0.08f;
        this.f_107663_ = this.baseSize;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.f_107230_ = fadeOut(0.6f);
        // Size swings between 0.5 and 1.1 times base as sin(age * 0.9) cycles, completing a pulse
        // about every 7 ticks; the base stays fixed, so the pulse never drifts.
        this.f_107663_ = this.baseSize * (0.8f + 0.3f * Mth.m_14031_(this.f_107224_ * 0.9f));
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double xd, double yd, double zd) {
            return new UiSparkParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
