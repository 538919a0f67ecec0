// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block; the plain level keeps no fluids, so every state is empty. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null, 0);

    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) { this.fluid = fluid; this.amount = amount; }

    public boolean m_76178_() { return fluid == null || amount == 0; }

    public boolean m_205070_(TagKey<Fluid> tag) { return fluid != null && fluid.tags().contains(tag); }
}
