// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

/** Walks its mob straight toward a target; no path finding. */
public class PathNavigation {
    protected final Mob f_26494_;
    private boolean active;

    public PathNavigation(Mob mob) { this.f_26494_ = mob; }

    public void m_26573_() { this.active = false; }
}
