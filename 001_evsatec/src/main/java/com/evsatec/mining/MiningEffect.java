/*
 * A beneficial mob effect that only sets its color; MiningRegistry registers two of them.
 */
package com.evsatec.mining;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class MiningEffect extends MobEffect {
    public MiningEffect(int color) {
        super(MobEffectCategory.BENEFICIAL, color);
    }
}
