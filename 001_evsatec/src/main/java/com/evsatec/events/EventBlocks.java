package com.evsatec.events;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Blocks and items of the events feature, registered under the {@code evsatec} namespace.
 */
public final class EventBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "evsatec");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    /** The Lost Relic: an unbreakable, immovable, light-emitting block. */
    public static final RegistryObject<Block> LOST_RELIC = BLOCKS.register("lost_relic",
            () -> new RelicBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283757_)
                    .m_60913_(-1.0F, 3_600_000.0F)   // unbreakable
                    .m_222994_()
                    .m_60918_(SoundType.f_154654_)
                    .m_60953_(state -> 12)
                    .m_60955_()
                    .m_278166_(PushReaction.BLOCK)));

    /** Epic-rarity item for the relic; stacks to one. */
    public static final RegistryObject<Item> LOST_RELIC_ITEM = ITEMS.register("lost_relic",
            () -> new BlockItem(LOST_RELIC.get(), new Item.Properties()
                    .m_41497_(Rarity.EPIC)
                    .m_41487_(1)));

    /** Icon id for {@link #LOST_RELIC}. */
    public static final String RELIC_ICON = "evsatec:lost_relic";

    private static boolean registered;

    private EventBlocks() {}

    /** Register the deferred registries on the mod bus. Idempotent. */
    public static void register(IEventBus modBus) {
        // A second call returns early, so each registry is added to the mod bus only once.
        if (registered) return;
        registered = true;
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
