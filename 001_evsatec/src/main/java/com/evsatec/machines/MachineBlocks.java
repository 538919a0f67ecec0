/*
 * Declares deferred registers under the "evsatec" namespace for blocks, items and one block-entity
 * type. Each machine field calls the private block helper. That helper registers block and item
 * suppliers and records both in enum maps keyed by MachineType. The MACHINE_BE supplier resolves
 * all six block entries, so it can only run after the blocks exist. register attaches the three
 * registers to the mod bus once, then passes each recorded item to WorkItems.addToTab.
 */
package com.evsatec.machines;

import com.evsatec.work.WorkItems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registration for the framework's six placeable machine blocks. */
public final class MachineBlocks {

    /** Blocks for the placeable machines. */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "evsatec");

    /** Items for the placeable machines. */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    /** The one block-entity type shared by all six machine blocks. */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "evsatec");

    /**
     * Both maps are declared above the machine fields on purpose. Static fields initialize in
     * textual order, and each machine field calls block(type, ...), which writes into these maps.
     * Declared lower down, they would still be null when those calls run.
     */
    private static final Map<MachineType, RegistryObject<MachineBlock>> BY_TYPE =
            new EnumMap<>(MachineType.class);
    private static final Map<MachineType, RegistryObject<Item>> ITEM_BY_TYPE =
            new EnumMap<>(MachineType.class);

    /**
     * The int is that machine's lit value: 9 here, 11 for the gravity chamber and 7 for the
     * extractor. Any state where LIT is false gives 2 instead.
     */
    public static final RegistryObject<MachineBlock> ROBOT_PAD = block(MachineType.ROBOT_PAD, 9,
            Shapes.m_83124_(Block.m_49796_(0, 0, 0, 16, 3, 16),
                    Block.m_49796_(0, 3, 0, 2, 7, 2),   Block.m_49796_(14, 3, 0, 16, 7, 2),
                    Block.m_49796_(0, 3, 14, 2, 7, 16), Block.m_49796_(14, 3, 14, 16, 7, 16)));

    public static final RegistryObject<MachineBlock> GRAVITY_CHAMBER = block(MachineType.GRAVITY_CHAMBER,
            11, Block.m_49796_(1, 0, 1, 15, 16, 15));

    public static final RegistryObject<MachineBlock> EXTRACTOR = block(MachineType.EXTRACTOR, 7,
            Shapes.m_83110_(Block.m_49796_(0, 0, 0, 16, 7, 16),
                    Block.m_49796_(4, 7, 4, 12, 16, 12)));

    public static final RegistryObject<MachineBlock> COMBAT_SPAWNER = block(MachineType.COMBAT_SPAWNER, 10,
            Shapes.m_83144_());

    public static final RegistryObject<MachineBlock> WORKSHOP = block(MachineType.WORKSHOP, 8,
            Block.m_49796_(0, 0, 0, 16, 14, 16));

    public static final RegistryObject<MachineBlock> KI_TURRET = block(MachineType.KI_TURRET, 8,
            Shapes.m_83110_(Block.m_49796_(2, 0, 2, 14, 5, 14),
                    Block.m_49796_(4, 5, 4, 12, 14, 12)));

    /** The block-entity type shared by all machine blocks. */
    public static final RegistryObject<BlockEntityType<MachineBlockEntity>> MACHINE_BE =
            BLOCK_ENTITIES.register("base_machine", () -> BlockEntityType.Builder
                    .m_155273_(MachineBlockEntity::new,
                            ROBOT_PAD.get(), GRAVITY_CHAMBER.get(), EXTRACTOR.get(),
                            COMBAT_SPAWNER.get(), WORKSHOP.get(), KI_TURRET.get())
                    .m_58966_(null));

    /**
     * The first register call sets this, so later calls return early instead of attaching the
     * registers to a bus twice.
     */
    private static boolean registered;

    private MachineBlocks() {}

    /** Register the machine blocks and items; call during mod setup. */
    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // Put the machine items into the DB Galaxy creative tab.
        for (MachineType t : MachineType.values()) {
            RegistryObject<Item> item = ITEM_BY_TYPE.get(t);
            // A type with no entry in ITEM_BY_TYPE is skipped rather than passed to the tab.
            if (item != null) {
                WorkItems.addToTab(item);
            }
        }
    }

    /** The block registered for a machine type. */
    public static RegistryObject<MachineBlock> block(MachineType type) {
        // Returns null for a type with no entry. Every type passed to the private block helper
        // during class initialization has one.
        return BY_TYPE.get(type);
    }

    /** The item registered for a machine type. */
    public static RegistryObject<Item> item(MachineType type) {
        return ITEM_BY_TYPE.get(type);
    }

    private static RegistryObject<MachineBlock> block(MachineType type, int lightLit, VoxelShape shape) {
        // The supplier builds the block later and captures type and shape. type.id() is the
        // registry path for both the block and its item, so each machine's id must be distinct.
        RegistryObject<MachineBlock> ro = BLOCKS.register(type.id(), () -> new MachineBlock(type, shape,
                BlockBehaviour.Properties.m_284310_()
                        .m_284180_(MapColor.f_283906_)
                        .m_60913_(3.5f, 1200.0f)
                        .m_60918_(SoundType.f_56743_)
                        .m_60955_()
                        .m_278166_(PushReaction.BLOCK)
                        .m_60953_(state -> state.m_61143_(MachineBlock.LIT) ? lightLit : 2)));
        BY_TYPE.put(type, ro);
        // The item supplier calls ro.get(), so it can only run once the block entry exists.
        // MachineItem then reads the type back from that block.
        ITEM_BY_TYPE.put(type, ITEMS.register(type.id(),
                () -> new MachineItem(ro.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON).m_41487_(16))));
        return ro;
    }
}
