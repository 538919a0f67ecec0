// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The stand-in sees everything. */
public class Frustum {
    public boolean m_113029_(AABB box) {
        return true;
    }
}
