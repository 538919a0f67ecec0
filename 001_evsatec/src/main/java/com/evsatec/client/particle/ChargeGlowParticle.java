/*
 * Spawns a soft glow that lives two ticks, so a caller must respawn it every tick to keep it
 * visible. Its size comes from the x velocity argument and its colour preset from the y velocity
 * argument.
 */
package com.evsatec.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** Soft glow sprite, sized and tinted from its spawn arguments. */
public class ChargeGlowParticle extends GlowParticle {
    protected ChargeGlowParticle(ClientLevel level, double x, double y, double z, double size, double tint, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        this.f_107225_ = 2;   // lives only two ticks
        this.f_172258_ = 1.0f;
        // Sizes under 0.05, including negative ones, are raised to 0.05.
        this.f_107663_ = (float) Math.max(0.05, size);

        // The tint value is rounded to the nearest preset. For example, 1.6 becomes 2, a deeper
        // orange. Presets 1 to 3 run from yellow to red-orange, and any other value, including 0,
        // gives warm white.
        int t = (int) Math.round(tint);
        switch (t) {
            case -1: m_107253_(1.0f, 1.0f, 1.0f); break; // pure white
            default: m_107253_(1.0f, 0.95f, 0.82f); break; // warm white
            case 1: m_107253_(1.0f, 0.86f, 0.38f); break;
            case 2: m_107253_(1.0f, 0.62f, 0.22f); break;
            case 3: m_107253_(1.0f, 0.38f, 0.16f); break;
        }
        // Only pure white gets the stronger 0.95 alpha; every other preset gets 0.7.
        this.f_107230_ = (t == -1) ? 0.95f : 0.7f;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new ChargeGlowParticle(level, x, y, z, xd, yd, this.sprites);
        }
    }
}
