// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** Particles of an item stack (crumbs). */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack;
    }

    @Override
    public ParticleType<ItemParticleOption> m_6012_() {
        return type;
    }
}
