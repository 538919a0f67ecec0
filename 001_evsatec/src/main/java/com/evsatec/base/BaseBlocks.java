package com.evsatec.base;

import com.evsatec.work.WorkItems;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registro diferido del bloque del nucleo de la base y de su item.
 */
public final class BaseBlocks {

    private BaseBlocks() { }

    /**
     * Blocks and items share the "evsatec" namespace. The block and its item both use the name
     * "base_core".
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "evsatec");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    /**
     * El nucleo de la base: resistente a explosiones, luminoso, no oclusivo y no empujable por
     * pistones.
     */
    public static final RegistryObject<Block> BASE_CORE = BLOCKS.register("base_core",
            () -> new BaseCoreBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283772_)
                    .m_60913_(6.0F, 1200.0F)
                    .m_60918_(SoundType.f_56725_)
                    .m_60953_(state -> 10)
                    .m_60955_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_280658_(NoteBlockInstrument.BELL)));

    /**
     * BASE_CORE.get() is only called inside the supplier, so it runs after the block has been
     * registered and not when this class loads.
     */
    public static final RegistryObject<Item> BASE_CORE_ITEM = ITEMS.register("base_core",
            () -> new BlockItem(BASE_CORE.get(), new Item.Properties().m_41497_(Rarity.RARE).m_41487_(1)));

    private static boolean registered;

    /** Registra en el bus mod; las llamadas repetidas no hacen nada. */
    public static void register(IEventBus modBus) {
        // The guard makes sure both registers join the bus and the tab entry is added only once,
        // however many times this is called.
        if (registered) return;
        registered = true;
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // A la pestana de trabajo.
        WorkItems.addToTab(BASE_CORE_ITEM);
    }
}
