// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;
    protected float f_24939_;
    protected float f_24940_;
    private boolean hasWanted;

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    /**
     * Aims at eye height for any entity; the game aims at the box middle for non-living ones.
     */
    public void m_24960_(Entity e, float yMax, float xMax) { m_24950_(e.m_20185_(), e.m_20188_(), e.m_20189_(), yMax, xMax); }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        this.f_24941_ = x; this.f_24942_ = y; this.f_24943_ = z; this.f_24939_ = yMax; this.f_24940_ = xMax; this.hasWanted = true;
    }
}
