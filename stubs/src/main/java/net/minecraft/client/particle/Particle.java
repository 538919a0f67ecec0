// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    private AABB bb;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    private float bbWidth = 0.6F;
    private float bbHeight = 1.8F;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        m_107250_(0.2F, 0.2F);
        setPos(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // The game also rescales this motion to a small random speed and adds 0.1 upward; here the
        // jittered values stay as they are.
        this.f_107215_ = xd + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107216_ = yd + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107217_ = zd + (Math.random() * 2.0D - 1.0D) * 0.4D;
    }

    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        move(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
        // Nothing here sets this flag, so ground slowdown applies only if a subclass sets it; the
        // game sets it on landing.
        if (f_107218_) {
            f_107215_ *= 0.7F;
            f_107217_ *= 0.7F;
        }
    }

    /** Moves by the motion (the stand-in has no block collision). */
    private void move(double dx, double dy, double dz) {
        m_107259_(bb.m_82386_(dx, dy, dz));
        f_107212_ = (bb.f_82288_ + bb.f_82291_) / 2.0D;
        f_107213_ = bb.f_82289_;
        f_107214_ = (bb.f_82290_ + bb.f_82293_) / 2.0D;
    }

    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType m_7556_();

    protected int m_6355_(float partialTick) {
        // Always full brightness here; the game reads the level's light at the particle's
        // position.
        return 0xF000F0;
    }

    public void m_107253_(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    protected void m_107250_(float width, float height) {
        if (width != bbWidth || height != bbHeight || bb == null) {
            bbWidth = width;
            bbHeight = height;
            if (bb != null) {
                double cx = (bb.f_82288_ + bb.f_82291_) / 2.0D;
                double cz = (bb.f_82290_ + bb.f_82293_) / 2.0D;
                bb = new AABB(cx - width / 2.0F, bb.f_82289_, cz - width / 2.0F, cx + width / 2.0F,
                        bb.f_82289_ + height, cz + width / 2.0F);
            }
        }
    }

    private void setPos(double x, double y, double z) {
        f_107212_ = x;
        f_107213_ = y;
        f_107214_ = z;
        float w = bbWidth / 2.0F;
        bb = new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w);
    }

    public void m_107274_() {
        f_107220_ = true;
    }

    public boolean isAlive() {
        return !f_107220_;
    }

    public AABB m_107277_() {
        return bb;
    }

    public void m_107259_(AABB box) {
        this.bb = box;
    }
}
