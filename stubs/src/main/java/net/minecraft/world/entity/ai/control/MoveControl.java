// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    private boolean hasWanted;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    /**
     * Stores only the target and speed; no tick method here moves the mob toward it.
     */
    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x; this.f_24976_ = y; this.f_24977_ = z; this.f_24978_ = speed; this.hasWanted = true;
    }
}
