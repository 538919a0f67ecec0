/*
 * Renders a gust of wind as a ribbon of ten quads along a spiral that winds around the normalised
 * (dx,dy,dz) direction. The constructor fixes that axis, two unit vectors u and v perpendicular to
 * it, and random radius, sweep, width and spin. Each tick turns the phase by spin and recomputes
 * alpha. Rendering blends position and phase by partialTicks, then rebuilds the ribbon point by
 * point. The nested Provider builds one particle for each spawn request and hands it the sprite
 * set.
 */
package com.evsatec.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A short arc of wind. One particle is a thin curved ribbon that sweeps around
 * an axis while drifting back along it and fading out. Point {@code (dx,dy,dz)}
 * along the cut; its length sets the ribbon's length.
 */
public class WindParticle extends GlowParticle {

    /**
     * Number of quads; the render loop visits SEGMENTS + 1 points, at t = 0, 0.1, …, 1.
     */
    private static final int SEGMENTS = 10;

    /**
     * Together with u and v this forms a right-angled basis, so cos and sin of an angle along u
     * and v trace a circle around the axis.
     */
    private final Vector3f axis;
    private final Vector3f u;
    private final Vector3f v;
    private final float length;
    private final float radius;
    private final float sweep;
    private final float width;
    private final float spin;
    /**
     * The previous tick's phase is kept so rendering can blend between the two and the rotation
     * looks smooth between ticks.
     */
    private float phase;
    private float oPhase;
    private final float maxAlpha;

    protected WindParticle(ClientLevel level, double x, double y, double z,
                           double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A direction shorter than 1e-4 falls back to the x axis instead of dividing by almost
        // zero.
        this.axis = len < 1.0e-4 ? new Vector3f(1, 0, 0)
            : new Vector3f((float) (dx / len), (float) (dy / len), (float) (dz / len));
        // The helper must not be nearly parallel to the axis, or the cross product collapses. An
        // axis with |y| above 0.9, such as straight up, uses x instead of y.
        Vector3f helper = Math.abs(axis.y()) > 0.9F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        this.u = new Vector3f(axis).cross(helper).normalize();
        this.v = new Vector3f(axis).cross(u).normalize();
        this.length = (float) Mth.m_14008_(len, 0.5, 8.0);
        this.radius = 0.45F + this.f_107223_.m_188501_() * 0.5F;
        // Randomise the arc's extent and direction so successive arcs sweep both ways.
        this.sweep = (float) (Math.PI * (0.6F + this.f_107223_.m_188501_() * 0.7F))
            * (this.f_107223_.m_188499_() ? 1.0F : -1.0F);
        // A thin strip: small enough, in comparison to the sweep, that
        // the arc reads as a continuous curve rather than separate panels.
        this.width = 0.05F + this.f_107223_.m_188501_() * 0.05F;
        // Spin takes the sweep's sign, so the phase turns the same way the arc extends. For
        // example, a negative sweep gives a spin between -0.30 and -0.18 per tick.
        this.spin = (0.18F + this.f_107223_.m_188501_() * 0.12F) * Math.signum(this.sweep);
        this.phase = this.f_107223_.m_188501_() * ((float) Math.PI * 2F);
        this.oPhase = this.phase;
        // The motion is the unit axis scaled by -0.06, so the particle drifts back along the cut.
        this.f_107215_ = -axis.x() * 0.06D;
        this.f_107216_ = -axis.y() * 0.06D;
        this.f_107217_ = -axis.z() * 0.06D;
        this.f_172258_ = 0.92F;
        this.f_107225_ = 9 + this.f_107223_.m_188503_(6);
        this.maxAlpha = 0.55F + this.f_107223_.m_188501_() * 0.25F;
        // Alpha starts at zero, so nothing shows before the first tick works out the fade-in.
        this.f_107230_ = 0F;
        m_107250_(length + radius * 2F, length + radius * 2F);
    }

    /** Paint every ribbon segment this colour. */
    public void color(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.oPhase = this.phase;
        this.phase += this.spin;
        // life is the ratio of f_107224_ to the value set at construction, and max(1, …) guards a
        // zero divisor. in climbs linearly to 1 over the first fifth: a life of 0.1 gives 0.5.
        float life = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        float in = Mth.m_14036_(life / 0.2F, 0F, 1F);
        this.f_107230_ = this.maxAlpha * in * fadeOut(0.45F);
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cam = camera.m_90583_();
        float cx = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cam.m_7096_());
        float cy = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cam.m_7098_());
        float cz = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cam.m_7094_());
        float ph = Mth.m_14179_(partialTicks, this.oPhase, this.phase);

        // The ribbon spreads u0..u1 along its length and v0..v1 across its width.
        float u0 = m_5970_(), u1 = m_5952_();
        float v0 = m_5951_(), v1 = m_5950_();

        Vector3f prev = null;
        Vector3f prevSide = null;
        float prevT = 0F;
        for (int i = 0; i <= SEGMENTS; i++) {
            float t = i / (float) SEGMENTS;
            float angle = ph + t * sweep;
            // Each point moves along the axis from -length/2 to +length/2 while turning through
            // the whole sweep. Its radius grows from 0.75·radius at t=0 to 1.1·radius at t=1.
            float r = radius * (0.75F + 0.35F * t);
            Vector3f p = new Vector3f(cx, cy, cz)
                .add(new Vector3f(axis).mul((t - 0.5F) * length))
                .add(new Vector3f(u).mul(Mth.m_14089_(angle) * r))
                .add(new Vector3f(v).mul(Mth.m_14031_(angle) * r));
            if (prev != null) {
                Vector3f dir = new Vector3f(p).sub(prev);
                // The side is perpendicular to both the segment and the camera-relative midpoint,
                // which turns the strip toward the viewer. If the two are parallel, a fixed up
                // vector is used instead.
                Vector3f side = new Vector3f(dir).cross(new Vector3f(prev).add(p).mul(0.5F));
                if (side.lengthSquared() < 1.0e-8F) {
                    side.set(0, 1, 0);
                }
                // The width tapers by sin(πt): 0.4·width at the ends and full width at t=0.5.
                side.normalize().mul(width * (0.4F + 0.6F * (float) Math.sin(Math.PI * t)));
                // The first quad borrows its far edge as its near edge, because point 0 has no
                // side of its own.
                if (prevSide == null) {
                    prevSide = new Vector3f(side);
                }
                // The texture stretches along the whole ribbon; each segment gets its slice of it.
                // The quad is emitted in both windings so it shows from either side.
                float ua = Mth.m_14179_(prevT, u0, u1);
                float ub = Mth.m_14179_(t, u0, u1);
                Vector3f c1 = new Vector3f(prev).sub(prevSide);
                Vector3f c2 = new Vector3f(prev).add(prevSide);
                Vector3f c3 = new Vector3f(p).add(side);
                Vector3f c4 = new Vector3f(p).sub(side);
                vertex(buffer, c1, ua, v1);
                vertex(buffer, c2, ua, v0);
                vertex(buffer, c3, ub, v0);
                vertex(buffer, c4, ub, v1);
                vertex(buffer, c4, ub, v1);
                vertex(buffer, c3, ub, v0);
                vertex(buffer, c2, ua, v0);
                vertex(buffer, c1, ua, v1);
                // The next quad reuses this edge, so neighbouring quads meet without gaps.
                prevSide = side;
            }
            prev = p;
            prevT = t;
        }
    }

    /**
     * Every vertex carries the particle's current colour and alpha, plus the constant 15728880.
     */
    private void vertex(VertexConsumer buffer, Vector3f p, float u, float v) {
        buffer.m_5483_(p.x(), p.y(), p.z())
            .m_7421_(u, v)
            .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
            .m_85969_(15728880)
            .m_5752_();
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double xd, double yd, double zd) {
            return new WindParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
