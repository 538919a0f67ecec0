/*
 * Builds the building registry entries in a static initializer. It registers a core block and a
 * BlockItem for each of the five listed types, a capsule for every BuildingType value, five meals,
 * one shared block entity type, a fuel cell and a hyperdrive item. The RegistryObjects are kept in
 * maps keyed by type or by meal id for the lookup methods. The register method attaches the three
 * DeferredRegisters to the mod bus and adds the items to the tab through WorkItems, and a flag
 * makes any later call do nothing.
 */
package com.evsatec.buildings;

import com.evsatec.work.WorkItems;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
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

/**
 * Registro de bloques/items de edificios: un núcleo y una cápsula por tipo, los platos,
 * la célula de combustible y el hiperimpulsor.
 */
public final class BuildingBlocks {

  public static final DeferredRegister<Block> BLOCKS =
      DeferredRegister.create(ForgeRegistries.BLOCKS, "evsatec");
  public static final DeferredRegister<Item> ITEMS =
      DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
      DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "evsatec");

  /**
   * This map is filled only by the static block, so core(type) returns null for a type that is not
   * listed there.
   */
  private static final Map<BuildingType, RegistryObject<BuildingCoreBlock>> CORES =
      new EnumMap<>(BuildingType.class);
  private static final Map<BuildingType, RegistryObject<Item>> CAPSULES =
      new EnumMap<>(BuildingType.class);
  /**
   * The LinkedHashMap keeps insertion order, so register iterates the meals in the order of the
   * food calls.
   */
  private static final Map<String, RegistryObject<Item>> MEALS = new LinkedHashMap<>();

  /** ids de los platos. */
  public static final List<String> MEAL_IDS = List.of(
      "ramen_chichi", "dino_roast", "smoked_dino_tail", "frog_legs", "saiyan_feast");

  public static final RegistryObject<BlockEntityType<BuildingCoreBlockEntity>> CORE_BE;
  public static final RegistryObject<Item> FUEL_CELL;
  public static final RegistryObject<Item> HYPERDRIVE;

  static {
    // Bloques núcleo, uno por tipo. Cajas en píxeles de bloque (16×16).
    core(BuildingType.TIME_CHAMBER, 12, Block.m_49796_(3, 0, 3, 13, 15, 13));
    // Box values are block pixels from 0 to 16 on each axis. For example, BULMA_LAB spans the full
    // width on x, 2 to 14 on z and a height of 14. The integer argument is the light value that
    // the core passes on.
    core(BuildingType.BULMA_LAB, 9,
        Block.m_49796_(0, 0, 2, 16, 14, 14));
    core(BuildingType.KITCHEN, 10, Block.m_49796_(0, 0, 0, 16, 14, 16));
    core(BuildingType.HANGAR, 8, Block.m_49796_(1, 0, 1, 15, 15, 15));
    // The shrine shape is made of two boxes joined by Shapes.m_83110_: a 14×4×14 base from y 0 to
    // 4 and an 8×8×8 cube from y 4 to 12.
    core(BuildingType.DRAGON_SHRINE, 13,
        Shapes.m_83110_(Block.m_49796_(1, 0, 1, 15, 4, 15), Block.m_49796_(4, 4, 4, 12, 12, 12)));

    // Capsules are registered for every BuildingType value, while cores exist only for the five
    // types named above.
    for (BuildingType t : BuildingType.values()) {
      CAPSULES.put(t, ITEMS.register(t.capsuleId(), () -> new BuildingCapsuleItem(t,
          new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_())));
    }

    food("ramen_chichi", 8, 0.8f);
    food("dino_roast", 10, 0.9f);
    food("smoked_dino_tail", 8, 0.7f);
    food("frog_legs", 6, 0.6f);
    food("saiyan_feast", 14, 1.0f);

    // The supplier calls get() on the five core RegistryObjects, so it depends on those blocks
    // already being registered when it runs. An enum type that is not listed here is not a valid
    // block for this entity type.
    CORE_BE = BLOCK_ENTITIES.register("building_core", () -> BlockEntityType.Builder.m_155273_(
        BuildingCoreBlockEntity::new,
        CORES.get(BuildingType.TIME_CHAMBER).get(),
        CORES.get(BuildingType.BULMA_LAB).get(),
        CORES.get(BuildingType.KITCHEN).get(),
        CORES.get(BuildingType.HANGAR).get(),
        CORES.get(BuildingType.DRAGON_SHRINE).get()).m_58966_(null));

    FUEL_CELL = ITEMS.register("ship_fuel_cell", () ->
        new Item(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));
    HYPERDRIVE = ITEMS.register("hyperdrive_booster", () ->
        new Item(new Item.Properties().m_41487_(8).m_41497_(Rarity.RARE)));
  }

  private BuildingBlocks() {}

  private static boolean registered;

  /** Registra los DeferredRegister y añade las cápsulas/platos a la pestaña (una vez). */
  public static void register(IEventBus modBus) {
    // The static flag turns a second call into a no-op, so the DeferredRegisters are attached to
    // the bus only once.
    if (registered) return;
    registered = true;
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    BLOCK_ENTITIES.register(modBus);
    // Items are added in this order: capsules in enum order, then meals in insertion order, then
    // the fuel cell, then the hyperdrive.
    for (BuildingType t : BuildingType.values()) {
      WorkItems.addToTab(CAPSULES.get(t));
    }
    for (RegistryObject<Item> meal : MEALS.values()) {
      WorkItems.addToTab(meal);
    }
    WorkItems.addToTab(FUEL_CELL);
    WorkItems.addToTab(HYPERDRIVE);
  }

  public static RegistryObject<BuildingCoreBlock> core(BuildingType type) {
    return CORES.get(type);
  }

  public static RegistryObject<Item> capsule(BuildingType type) {
    return CAPSULES.get(type);
  }

  public static RegistryObject<Item> meal(String id) {
    return MEALS.get(id);
  }

  /**
   * Registers the block and its BlockItem under the same coreId. The BlockItem supplier reads
   * ro.get() only when it runs. The lambda s -> light ignores the state, so every state of a core
   * yields the same value.
   */
  private static void core(BuildingType type, int light, VoxelShape shape) {
    RegistryObject<BuildingCoreBlock> ro = BLOCKS.register(type.coreId(),
        () -> new BuildingCoreBlock(type, shape, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283906_)
            .m_60913_(-1.0f, 3600000.0f)
            .m_60918_(SoundType.f_56743_)
            .m_60955_()
            .m_222994_()
            .m_278166_(PushReaction.BLOCK)
            .m_60953_(s -> light)));
    CORES.put(type, ro);
    ITEMS.register(type.coreId(), () -> new BlockItem(ro.get(),
        new Item.Properties().m_41497_(Rarity.EPIC)));
  }

  /**
   * The item is registered as "meal_" plus the id but stored in MEALS under the bare id. So
   * meal("dino_roast") returns the item registered as meal_dino_roast, whose food builder receives
   * 10 and 0.9.
   */
  private static void food(String id, int nutrition, float saturation) {
    MEALS.put(id, ITEMS.register("meal_" + id,
        () -> new MealItem(id, new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)
            .m_41489_(new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation)
                .m_38765_().m_38767_()))));
  }
}
