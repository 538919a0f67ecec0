// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

/** Walks its mob straight toward a target; no path finding. */
public class PathNavigation {
    protected final Mob f_26494_;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speed;
    private boolean active;

    public PathNavigation(Mob mob) { this.f_26494_ = mob; }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetX = x; this.targetY = y; this.targetZ = z; this.speed = speed; this.active = true;
        f_26494_.m_21566_().m_6849_(x, y, z, speed);
        return true;
    }

    public void m_26573_() { this.active = false; }
}
