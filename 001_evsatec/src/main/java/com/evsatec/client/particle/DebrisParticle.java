/*
 * Builds a spinning chunk of rubble that shows a small square patch of a block's particle texture,
 * tinted by that block's colour and darkened by a random shade. The constructor picks the sprite,
 * tint, texture offsets, size, spin and a lifetime that depends on the mode. The tick method turns
 * the chunk each tick and, in FLOAT mode, steers its vertical speed through rise, pause and settle
 * phases before the base tick moves it. BURST debris is under gravity from its first tick.
 */
package com.evsatec.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Flying rubble chunks that copy the texture of a block. */
public class DebrisParticle extends TextureSheetParticle {

    /**
     * FLOAT rises, hangs and then settles; BURST simply falls from its spawn velocity.
     */
    public enum Mode { FLOAT, BURST }

    private final Mode mode;
    private final float uo;
    private final float vo;
    private final float spin;
    private final int riseTicks;

    public DebrisParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                          BlockState state, BlockPos pos, Mode mode) {
        super(level, x, y, z);
        this.mode = mode;
        // The sprite is the block state's particle texture, so the chunk matches the block it came
        // from.
        m_108337_(Minecraft.m_91087_().m_91289_().m_110907_().m_110882_(state));

        // The one block compared here gets -1, which takes the plain grey branch below; every
        // other state is tinted with the colour looked up at pos with tint index 0.
        int color = state.m_60713_(Blocks.f_50440_) ? -1
                : Minecraft.m_91087_().m_91298_().m_92577_(state, level, pos, 0);
        // Shade lies in [0.75, 0.95), so every chunk is slightly darker than the block and
        // neighbouring chunks differ.
        float shade = 0.75f + this.f_107223_.m_188501_() * 0.20f;
        if (color != -1) {
            // Unpacks 0xRRGGBB and scales each channel: 0x80FF00 with shade 0.8 gives red
            // 128/255*0.8 ≈ 0.40, green 0.80, blue 0.
            m_107253_(((color >> 16) & 0xFF) / 255.0f * shade,
                    ((color >> 8) & 0xFF) / 255.0f * shade,
                    (color & 0xFF) / 255.0f * shade);
        } else {
            m_107253_(shade, shade, shade);
        }

        // Random chunk of the block texture.
        this.uo = this.f_107223_.m_188501_() * 3.0f;
        // Both offsets fall in [0, 3), so the window read by the texture getters at the bottom
        // never runs past the sprite's edge.
        this.vo = this.f_107223_.m_188501_() * 3.0f;
        // Size ranges from 0.10 to 0.28 for FLOAT and from 0.08 to 0.22 for BURST.
        this.f_107663_ = (mode == Mode.FLOAT ? 0.10f : 0.08f)
                + this.f_107223_.m_188501_() * (mode == Mode.FLOAT ? 0.18f : 0.14f);
        // Spin lies in [-0.15, 0.15) and is added to the rotation on every tick while the flag
        // checked in tick is false.
        this.spin = (this.f_107223_.m_188501_() - 0.5f) * 0.30f;

        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107219_ = true;

        if (mode == Mode.FLOAT) {
            this.f_107226_ = 0.0f;            // zero initial gravity
            this.f_172258_ = 0.90f;
            // Rise lasts 20 to 44 ticks, and lifetime adds 30 to 49 more: with rise 30 and a roll
            // of 10, the chunk rises until tick 30, pauses until tick 42 and settles until tick
            // 70.
            this.riseTicks = 20 + this.f_107223_.m_188503_(25); // slow buoyant rise
            this.f_107225_ = this.riseTicks + 30 + this.f_107223_.m_188503_(20);
        } else {
            this.f_107226_ = 1.0f;            // full gravity
            this.f_172258_ = 0.96f;
            this.riseTicks = 0;
            // BURST chunks live 30 to 54 ticks.
            this.f_107225_ = 30 + this.f_107223_.m_188503_(25);
        }
    }

    @Override
    public void m_5989_() {
        // The previous rotation is stored before the new one is added, so rendering can
        // interpolate between the two.
        this.f_107204_ = this.f_107231_;
        if (!this.f_107218_) this.f_107231_ += this.spin;

        if (this.mode == Mode.FLOAT) {
            // While rising, vertical speed is floored at 0.035 + 0.020*sin(age*0.3), which lies
            // between 0.015 and 0.055, so any downward speed is overridden and the chunk bobs
            // upward.
            if (this.f_107224_ < this.riseTicks) {
                // Hover-rise: defeat gravity and bob gently.
                this.f_107216_ = Math.max(this.f_107216_,
                        0.035 + 0.020 * Mth.m_14031_(this.f_107224_ * 0.3f));
            } else if (this.f_107224_ < this.riseTicks + 12) {
                // For 12 ticks after the rise, each tick cuts vertical speed by 40%, e.g. 0.05 →
                // 0.03 → 0.018, which gives a near stop.
                this.f_107216_ *= 0.6;        // the hang-time pause
            } else {
                this.f_107226_ = 0.7f;        // release, slowly settle
            }
        }

        // The base tick runs last, so it moves the particle with the speed that was just adjusted.
        super.m_5989_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        // The particle draws from the block texture sheet because its sprite comes from a block
        // model.
        return ParticleRenderType.f_107429_;
    }

    /**
     * These four getters read a quarter-wide, quarter-high window of the sprite: uo = 1.5 gives
     * the range 6 to 10 out of 16 sprite units.
     */
    @Override protected float m_5970_() { return this.f_108321_.m_118367_(((this.uo + 1.0f) / 4.0f) * 16.0f); }
    @Override protected float m_5952_() { return this.f_108321_.m_118367_((this.uo / 4.0f) * 16.0f); }
    @Override protected float m_5951_() { return this.f_108321_.m_118393_((this.vo / 4.0f) * 16.0f); }
    @Override protected float m_5950_() { return this.f_108321_.m_118393_(((this.vo + 1.0f) / 4.0f) * 16.0f); }
}
