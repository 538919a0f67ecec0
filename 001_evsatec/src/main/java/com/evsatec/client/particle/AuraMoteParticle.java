package com.evsatec.client.particle;

import com.evsatec.client.AuraPlusClient;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * A small drifting glow mote drawn as a tinted halo under a white core.
 * Motes are not spawned near players that show a galaxy aura or are in a
 * god form.
 */
public class AuraMoteParticle extends GlowParticle {
    private final float baseSize;
    private final float spin;
    // Hue-boosted halo tint, set at spawn so update() doesn't redo the conversion every tick.
    private final float haloR, haloG, haloB;

    protected AuraMoteParticle(ClientLevel level, double x, double y, double z, float r, float g, float b) {
        // Falls back to the spark sprite when the glow sprite is absent. The Provider returns null
        // if both are absent.
        super(level, x, y, z, Sprites.chargeGlow != null ? Sprites.chargeGlow : Sprites.uiSpark);

        // Push the colour away from its luminance to boost saturation by 1.7×.
        float l = r * 0.299f + g * 0.587f + b * 0.114f;
        float hr = Mth.m_14036_(l + (r - l) * 1.7f, 0f, 1f);
        float hg = Mth.m_14036_(l + (g - l) * 1.7f, 0f, 1f);
        float hb = Mth.m_14036_(l + (b - l) * 1.7f, 0f, 1f);

        // Blend low-saturation (white/grey) tints toward a light blue so the
        // halo stays visible; the blend ramps from 0.6 at zero saturation
        // down to 0 as saturation reaches 25%.
        float sat = Math.max(hr, Math.max(hg, hb)) - Math.min(hr, Math.min(hg, hb));
        if (sat < 0.25f) {
            // Example: white has sat 0, so k = 0.6 and the halo becomes (0.73, 0.76, 1.0).
            float k = 0.60f * (1f - sat / 0.25f);
            hr += (0.55f - hr) * k;
            hg += (0.60f - hg) * k;
            hb += (1.00f - hb) * k;
        }
        this.haloR = hr;
        this.haloG = hg;
        this.haloB = hb;

        // Slow horizontal drift in a random direction plus a gentle rise.
        double a = (f_107223_.m_188500_() * Math.PI * 2.0);
        // Horizontal speed lies between 0.004 and 0.012.
        double out = 0.004 + f_107223_.m_188500_() * 0.008;
        this.f_107215_ = Math.cos(a) * out;
        this.f_107217_ = Math.sin(a) * out;
        this.f_107216_ = 0.020 + f_107223_.m_188500_() * 0.03;
        this.f_172258_ = 0.96f;
        // A short random lifetime, so the motes don't pulse in step.
        this.f_107225_ = 22 + f_107223_.m_188503_(18);
        this.baseSize = 0.045f + f_107223_.m_188501_() * 0.035f;
        this.f_107663_ = this.baseSize;
        this.spin = f_107223_.m_188501_() * (float) (Math.PI * 2.0);
        this.f_107230_ = 0f;   // the fade-in below raises this to full
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // The max(1, …) guards against a zero lifetime.
        float life = this.f_107224_ / (float) Math.max(1, this.f_107225_);
        // Fade in over the first fifth of life, then fade out.
        float in = Math.min(1f, life / 0.2f);
        this.f_107230_ = 0.95f * in * this.fadeOut(0.55f);
        // Size swings between 0.65 and 1.05 of the base size. spin offsets the phase so motes
        // don't beat together.
        this.f_107663_ = this.baseSize * (0.85f + 0.20f * Mth.m_14031_(this.f_107224_ * 0.6f + this.spin));
        // Wobble the horizontal drift.
        this.f_107215_ += Mth.m_14031_(this.f_107224_ * 0.35f + this.spin) * 0.0015;
        this.f_107217_ += Mth.m_14089_(this.f_107224_ * 0.31f + this.spin) * 0.0015;
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        // Two passes: a faint boosted-hue halo underneath a white core so
        // the mote shows its colour. The halo is tinted, dim and larger; the
        // white pass draws on top at normal size and full alpha.
        float size  = this.f_107663_;
        float a     = this.f_107230_;
        // Pass 1 — hue halo (boosted colour, large, low alpha)
        this.f_107663_ = size * 3.4f;
        this.f_107227_ = this.haloR;  this.f_107228_ = this.haloG;  this.f_107229_ = this.haloB;
        this.f_107230_ = a * 0.50f;
        super.m_5744_(buffer, camera, partialTicks);
        // Pass 2 — white core
        this.f_107663_ = size;
        this.f_107227_ = 1f; this.f_107228_ = 1f; this.f_107229_ = 1f;
        this.f_107230_ = a;
        super.m_5744_(buffer, camera, partialTicks);
    }

    /** Whether this position lies near a player showing a galaxy aura or in a god form. */
    private static boolean nearGalaxyAura(ClientLevel level, double x, double y, double z) {
        for (Player p : level.m_6907_()) {
            double dx = p.m_20185_() - x, dz = p.m_20189_() - z;
            // Within 2 blocks horizontally and inside the player's vertical span.
            if (dx * dx + dz * dz > 4.0) continue;
            // The window runs from 1 block below the player to 2.5 blocks above the player's full
            // height, so motes above the head are dropped too.
            if (y < p.m_20186_() - 1.0 || y > p.m_20186_() + p.m_20206_() + 2.5) continue;
            if (AuraPlusClient.showing(p.m_19879_()) || godForm(p)) return true;
        }
        return false;
    }

    /**
     * True when the player's active form group is "saiyangod" or "godritual".
     */
    private static boolean godForm(Player p) {
        // Any runtime exception from the stats lookup counts as no god form. A null group also
        // counts as none, and the names match ignoring case.
        try {
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (d == null || !d.getCharacter().hasActiveForm()) return false;
            String group = d.getCharacter().getActiveFormGroup();
            return group != null && (group.equalsIgnoreCase("saiyangod")
                    || group.equalsIgnoreCase("godritual"));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Takes the mote colour from the three velocity arguments, clamped to 0..1.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        @Nullable
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double r, double g, double b) {
            if (Sprites.chargeGlow == null && Sprites.uiSpark == null) return null;   // no sprites, show nothing
            // Drop motes that would sit on a visible galaxy aura.
            if (nearGalaxyAura(level, x, y, z)) return null;
            // The velocity arguments are colour here, not motion.
            return new AuraMoteParticle(level, x, y, z,
                    (float) Mth.m_14008_(r, 0.0, 1.0),
                    (float) Mth.m_14008_(g, 0.0, 1.0),
                    (float) Mth.m_14008_(b, 0.0, 1.0));
        }
    }
}
