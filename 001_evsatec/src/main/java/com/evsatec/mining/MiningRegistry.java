/*
 * Creates the block, item and effect deferred registers under the evsatec namespace and defines
 * the two mining effects. register fills them and attaches them to the mod bus once; its flag
 * makes later calls return at once.
 */
package com.evsatec.mining;

import com.evsatec.work.WorkItems;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Mining's own Forge registries. */
public final class MiningRegistry {
    private MiningRegistry() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "evsatec");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "evsatec");

    /**
     * Each effect gets its own display color, written as an RGB hex value.
     */
    public static final RegistryObject<MobEffect> SPACE_RUSH =
            EFFECTS.register("space_rush", () -> new MiningEffect(0xFF8A3D));
    public static final RegistryObject<MobEffect> MINER_FOCUS =
            EFFECTS.register("miner_focus", () -> new MiningEffect(0x7FE0FF));

    private static boolean registered = false;

    /** Register mining blocks/items/effects and add the items to the creative tab. Idempotent. */
    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        // Order matters here. These calls load MiningBlocks and MiningItems so their static fields
        // add entries before the registers join the mod bus. The tab loop runs afterwards, using
        // the order recorded in TAB_ORDER.
        MiningBlocks.init();
        MiningItems.init();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        EFFECTS.register(modBus);
        for (RegistryObject<Item> i : MiningItems.TAB_ORDER) WorkItems.addToTab(i);
    }
}
