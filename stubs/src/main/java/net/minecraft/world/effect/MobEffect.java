// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
}
