/*
 * Holds the loot modifier serializer register and attaches it to the mod event bus, together with
 * the block, item and tab registers from WorkBlocks and WorkItems. Two codecs are registered on
 * it: one for WorkLootModifier and one for DragonBallSealModifier.
 */
package com.evsatec.work;

import com.evsatec.dragonballs.DragonBallSealModifier;
import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 打工系统的注册入口：方块、物品、物品栏页与战利品修改器。
 * 须显式调用 {@code register(modBus)}。
 */
public final class WorkRegistry {

    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "evsatec");

    /**
     * JSON loot modifiers select this codec with the type "evsatec:work_loot". The memoized
     * supplier itself is registered.
     */
    public static final RegistryObject<Codec<WorkLootModifier>> WORK_LOOT =
            LOOT_MODIFIERS.register("work_loot", WorkLootModifier.CODEC);

    /** 龙珠封印战利品修改器。 */
    public static final RegistryObject<Codec<DragonBallSealModifier>> DRAGON_BALL_SEAL =
            LOOT_MODIFIERS.register("dragon_ball_seal", DragonBallSealModifier.CODEC);

    private static boolean registered = false;

    private WorkRegistry() {
    }

    /**
     * 把全部延迟注册表挂到模组总线；幂等，重复调用不会重复注册。
     */
    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        // The flag is set before the calls below, so a second call returns without attaching the
        // registers again.
        registered = true;
        // Each call only hooks a register onto the bus. The entries are created later, when the
        // bus fires the registry events.
        WorkBlocks.BLOCKS.register(modBus);
        WorkItems.ITEMS.register(modBus);
        WorkItems.TABS.register(modBus);
        LOOT_MODIFIERS.register(modBus);
    }
}
