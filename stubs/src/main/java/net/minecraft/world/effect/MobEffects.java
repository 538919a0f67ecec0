// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.effect;

public final class MobEffects {
    /** Invisibility. */
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x7F8392) { };
    /** Night vision. */
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x1F1FA1) { };

    private MobEffects() { }
}
