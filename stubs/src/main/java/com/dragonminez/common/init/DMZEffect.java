// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** A plain status effect of the host (a marker: stunned, transformed, ...). */
public class DMZEffect extends MobEffect {
    public DMZEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
