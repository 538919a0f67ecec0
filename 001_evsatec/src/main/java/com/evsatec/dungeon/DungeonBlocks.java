package com.evsatec.dungeon;

import com.evsatec.work.WorkItems;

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
 * Registro de bloques e ítems de las mazmorras; su comportamiento se engancha
 * en {@link DungeonHooks}.
 */
public final class DungeonBlocks {

    private DungeonBlocks() {}

    /**
     * Both registers use the "evsatec" namespace. Nothing is registered until register(...)
     * attaches them to the mod bus.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "evsatec");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    /** Portal de entrada de la mazmorra. */
    public static final RegistryObject<DungeonGateBlock> GATE = BLOCKS.register("dungeon_gate",
            () -> new DungeonGateBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_154654_)
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_60953_(state -> 15)));

    /** Pilar de la mazmorra; da más luz cuando está cargado. */
    public static final RegistryObject<DungeonPillarBlock> PILLAR = BLOCKS.register("dungeon_pillar",
            () -> new DungeonPillarBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283772_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_60953_(state -> state.m_61143_(DungeonPillarBlock.CHARGED) ? 15 : 6)));

    /** Muro de la arena: irrompible, sin oclusión y con algo de luz propia. */
    public static final RegistryObject<DungeonBarrierBlock> BARRIER = BLOCKS.register("dungeon_barrier",
            () -> new DungeonBarrierBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283869_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56744_)
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_60955_()
                    .m_60953_(state -> 9)
                    .m_60971_((s, level, pos) -> false)
                    .m_60960_((s, level, pos) -> false)));

    static {
        // This static block runs after GATE, PILLAR and BARRIER are initialised. The get() calls
        // run only inside the suppliers, when the registry fires.
        ITEMS.register("dungeon_gate",
                () -> new BlockItem(GATE.get(), new Item.Properties().m_41497_(Rarity.EPIC)));
        ITEMS.register("dungeon_pillar",
                () -> new BlockItem(PILLAR.get(), new Item.Properties().m_41497_(Rarity.EPIC)));
        ITEMS.register("dungeon_barrier",
                () -> new BlockItem(BARRIER.get(), new Item.Properties().m_41497_(Rarity.EPIC)));
    }

    /** Escáner de mazmorras. */
    public static final RegistryObject<Item> SCANNER = ITEMS.register("dungeon_scanner",
            () -> new DungeonScannerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /** Sello de maestro. */
    public static final RegistryObject<Item> MASTER_SEAL = ITEMS.register("master_seal",
            () -> new MasterSealItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Neither volatile nor synchronised, so the one-shot guard only holds for calls on a single
     * thread.
     */
    private static boolean registered;

    /** Registra los deferred registers en el bus del mod; solo cuenta la primera llamada. */
    public static void register(IEventBus modBus) {
        // Repeat calls return before touching the bus. The registers are attached once and SCANNER
        // is added to the tab once.
        if (registered) return;
        registered = true;
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Only the scanner is added to the shared tab here. The block items and the seal are not.
        WorkItems.addToTab(SCANNER);
    }
}
