// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected final Class<? extends LivingEntity> f_25517_;
    protected final float f_25516_;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float distance) { this.f_25512_ = mob; this.f_25517_ = lookAt; this.f_25516_ = distance; }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float distance, float probability) { this(mob, lookAt, distance); }

    /**
     * Never starts here; the game's goal can start when a matching entity is near and a random
     * roll passes.
     */
    public boolean m_8036_() { return false; }
}
