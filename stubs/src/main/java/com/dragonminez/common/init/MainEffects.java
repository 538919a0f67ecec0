// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The host's status effects. */
public final class MainEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "dragonminez");

    public static final RegistryObject<MobEffect> STUN = MOB_EFFECTS.register("stun",
            () -> new DMZEffect(MobEffectCategory.HARMFUL, 0xFFE066));
    public static final RegistryObject<MobEffect> TRANSFORMED = MOB_EFFECTS.register("transformed",
            () -> new DMZEffect(MobEffectCategory.BENEFICIAL, 0xFFD700));
    public static final RegistryObject<MobEffect> STACK_TRANSFORMED = MOB_EFFECTS.register("stack_transformed",
            () -> new DMZEffect(MobEffectCategory.BENEFICIAL, 0xDCE6FF));

    private MainEffects() {
    }
}
