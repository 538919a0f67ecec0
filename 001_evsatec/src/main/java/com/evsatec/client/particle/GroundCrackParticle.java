/*
 * Draws a flat square decal on the horizontal plane, centred at the spawn point and turned by the
 * given angle. Over six ticks it grows from a quarter of its radius to the full radius. It never
 * moves: tick only ages it, and render builds the quad by hand relative to the camera, working out
 * alpha each frame. The glow variant pulses and fades on a power curve, while the plain variant
 * holds its alpha and then fades, and it takes its light from the world. The provider packs
 * radius, colour and angle into the three speed arguments.
 */
package com.evsatec.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A flat, double-sided ground decal that grows in; the glow variant is full-bright and pulses. */
public class GroundCrackParticle extends GlowParticle {

    private final float radius;
    private final float angle;
    private final boolean glow;
    private final int growTicks;

    protected GroundCrackParticle(ClientLevel level, double x, double y, double z, float radius, float angle,
                                  int lifetime, boolean glow, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        // Radius is clamped to 0.5–16, so 20 becomes 16.
        this.radius = Mth.m_14036_(radius, 0.5f, 16.0f);
        this.angle = angle;
        this.glow = glow;
        // Lifetime is never shorter than 10 ticks.
        this.f_107225_ = Math.max(10, lifetime);
        this.growTicks = 6;
        this.f_107215_ = 0.0;
        this.f_107216_ = 0.0;
        this.f_107217_ = 0.0;
        this.f_107230_ = glow ? 1.0f : 0.92f;
        // The box is as wide as the decal's diameter.
        m_107250_(this.radius * 2.0f, 0.2f);
    }

    @Override
    public void m_5989_() {
        // The base tick is skipped, so the decal gets no velocity, gravity or drag. The previous
        // position is copied from the current one so interpolation adds no drift, and the decal is
        // removed once its age reaches the lifetime.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) m_107274_();
    }

    @Override
    protected int m_6355_(float partialTick) {
        if (this.glow) return FULL_BRIGHT;
        // The plain decal samples light at the block 0.2 above its position; when the level check
        // on that block fails, it uses 0.
        BlockPos pos = BlockPos.m_274561_(this.f_107212_, this.f_107213_ + 0.2, this.f_107214_);
        return this.f_107208_.m_46805_(pos) ? LevelRenderer.m_109541_(this.f_107208_, pos) : 0;
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cam = camera.m_90583_();
        float px = (float) (this.f_107212_ - cam.m_7096_());
        float py = (float) (this.f_107213_ - cam.m_7098_());
        float pz = (float) (this.f_107214_ - cam.m_7094_());
        // Partial ticks are added so growth and fading stay smooth between ticks.
        float age = this.f_107224_ + partialTicks;
        float grow = Mth.m_14036_(age / this.growTicks, 0.0f, 1.0f);
        // Ease-out curve: at age 3 of 6, grow is 0.5 → 0.75, giving r = R*(0.25 + 0.5625) =
        // 0.8125R.
        grow = 1.0f - (1.0f - grow) * (1.0f - grow);
        float r = this.radius * (0.25f + 0.75f * grow);
        float life = age / this.f_107225_;
        float a;
        if (this.glow) {
            // Pulse swings between 0.5 and 1.0; alpha is pulse*(1-life)^1.6, about 0.33*pulse at
            // half life.
            float pulse = 0.75f + 0.25f * Mth.m_14031_(age * 0.6f);
            a = this.f_107230_ * pulse * (float) Math.pow(Math.max(0.0f, 1.0f - life), 1.6);
        } else {
            // The plain decal holds 0.92 until 70% of its life, then fades linearly: at life 0.85
            // alpha is about 0.46.
            a = this.f_107230_ * (life < 0.7f ? 1.0f : Math.max(0.0f, 1.0f - (life - 0.7f) / 0.3f));
        }
        // Nearly invisible frames are not drawn.
        if (a <= 0.01f) return;

        // u and v are perpendicular half-extents of length r in the XZ plane, turned by the angle,
        // so the corners c±u±v form a square of side 2r.
        float cos = Mth.m_14089_(this.angle) * r;
        float sin = Mth.m_14031_(this.angle) * r;
        Vector3f u = new Vector3f(cos, 0.0f, sin);
        Vector3f v = new Vector3f(-sin, 0.0f, cos);
        // The quad is lifted just above the ground so it does not flicker against the block face;
        // glow sits a little higher, so it draws over a plain decal at the same spot.
        Vector3f c = new Vector3f(px, py + (this.glow ? 0.035f : 0.03f), pz);
        Vector3f c1 = new Vector3f(c).sub(u).sub(v);
        Vector3f c2 = new Vector3f(c).sub(u).add(v);
        Vector3f c3 = new Vector3f(c).add(u).add(v);
        Vector3f c4 = new Vector3f(c).add(u).sub(v);
        int light = m_6355_(partialTicks);
        float u0 = m_5970_(), u1 = m_5952_(), v0 = m_5951_(), v1 = m_5950_();
        // The first four vertices go around the square one way and the next four repeat the
        // corners in reverse, so the quad is seen from both sides when back faces are culled.
        vertex(buffer, c1, u0, v0, a, light);
        vertex(buffer, c2, u0, v1, a, light);
        vertex(buffer, c3, u1, v1, a, light);
        vertex(buffer, c4, u1, v0, a, light);
        vertex(buffer, c4, u1, v0, a, light);
        vertex(buffer, c3, u1, v1, a, light);
        vertex(buffer, c2, u0, v1, a, light);
        vertex(buffer, c1, u0, v0, a, light);
    }

    /**
     * Each vertex takes the particle's RGB together with the alpha computed for this frame.
     */
    private void vertex(VertexConsumer buffer, Vector3f p, float u, float v, float a, int light) {
        buffer.m_5483_(p.x(), p.y(), p.z()).m_7421_(u, v)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, a)
                .m_85969_(light).m_5752_();
    }

    public record Provider(SpriteSet sprites, boolean glow) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            // xd becomes the radius, zd the angle in radians and yd a packed RGB integer; glow
            // decals live 70 ticks and plain ones 160.
            GroundCrackParticle p = new GroundCrackParticle(level, x, y, z,
                    (float) xd, (float) zd, this.glow ? 70 : 160, this.glow, this.sprites);
            int rgb = (int) yd;
            // A value of 0 or less keeps the default colour; yd = 16711680.0 gives 0xFF0000, which
            // is red 1, 0, 0.
            if (rgb > 0) {
                p.m_107253_(((rgb >> 16) & 0xFF) / 255.0f, ((rgb >> 8) & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f);
            }
            return p;
        }
    }
}
