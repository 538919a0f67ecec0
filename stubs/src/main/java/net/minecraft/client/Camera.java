// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private boolean initialized;
    private Level level;
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;

    /** Puts the camera at the entity's eyes (or behind it when detached), looking where it looks. */
    public void m_90575_(Level level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.m_5675_(partialTick), entity.m_5686_(partialTick));
        Vec3 eye = entity.m_20299_(partialTick);
        // Backs off a fixed four blocks with no wall check, and mirror only flips the offset,
        // while the game turns the camera round and shortens the distance where blocks are in the
        // way.
        if (detached) {
            float back = mirror ? -4.0F : 4.0F;
            eye = new Vec3(eye.f_82479_ - forwards.x() * back, eye.f_82480_ - forwards.y() * back, eye.f_82481_ - forwards.z() * back);
        }
        this.position = eye;
    }

    private void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180.0F), xRot * ((float) Math.PI / 180.0F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    public void m_90565_() {
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90589_() {
        return xRot;
    }

    public float m_90590_() {
        return yRot;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public Vector3f m_253058_() {
        return forwards;
    }

    public Vector3f m_253028_() {
        return up;
    }

    public Vector3f m_252775_() {
        return left;
    }

    public boolean m_90593_() {
        return initialized;
    }

}
