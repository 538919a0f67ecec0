/*
 * Spawns a dust puff that keeps its given velocity plus a small upward nudge. Strong drag slows it
 * while negative gravity lifts it gently. It lives 20 to 31 ticks. After each base update it takes
 * the animation frame for its age, grows to 1.8 times its base size and fades alpha linearly from
 * 0.85 to 0.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** Translucent dust puff that grows while it fades. */
public class GroundDustParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final float baseSize;

    protected GroundDustParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xd;
        // The extra 0.01 gives every puff a small upward start, even when yd is zero.
        this.f_107216_ = yd + 0.01;
        this.f_107217_ = zd;
        this.f_172258_ = 0.85f;         // strong drag
        this.f_107226_ = -0.01f;        // dust drifts slightly upward
        this.f_107219_ = false;
        this.f_107225_ = 20 + this.f_107223_.m_188503_(12);
        // Base size lies between 0.30 and 0.55.
        this.baseSize = 0.30f + this.f_107223_.m_188501_() * 0.25f;
        this.f_107663_ = this.baseSize;
        // Rotation starts at a random angle; the previous rotation is set to the same value so the
        // first frame does not interpolate from zero.
        this.f_107231_ = this.f_107223_.m_188501_() * (float) Math.PI * 2.0f;
        this.f_107204_ = this.f_107231_;
        this.f_107230_ = 0.85f;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // A puff the base tick has just removed skips the frame, size and alpha work.
        if (this.f_107220_) return;
        m_108339_(this.sprites);
        float life = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        // At half life the puff is 1.4 times its base size and alpha is 0.425.
        this.f_107663_ = this.baseSize * (1.0f + life * 0.8f); // billow outward
        this.f_107230_ = 0.85f * (1.0f - life);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new GroundDustParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
