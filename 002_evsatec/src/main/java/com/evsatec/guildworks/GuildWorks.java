/*
 * Declares every block, item, block entity type and entity type of this feature in one static
 * initializer, placing each in one of four deferred registers under the evsatec namespace.
 * Registration only stores suppliers; objects are built later, which is why suppliers reach each
 * other through RegistryObject.get() and the lookup maps. Items made through item() are also
 * queued in TAB. register() then attaches the four registers and the attribute listener to the mod
 * bus and hands each queued item to WorkItems. The typed accessors read the per-category maps,
 * with the crop, fish and dish maps keyed by catalog id.
 */
package com.evsatec.guildworks;

import com.evsatec.work.WorkItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * Registro central del capítulo: bloques, ítems, block entities y entidades.
 */
public final class GuildWorks {

    /**
     * All four registers share the "evsatec" namespace, so ids must be unique within each
     * register.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "evsatec");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "evsatec");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "evsatec");

    /** Ítems que se añaden a la pestaña creativa vía {@link WorkItems}. */
    private static final List<RegistryObject<? extends Item>> TAB = new ArrayList<>();

    /** Núcleos por tipo de zona. */
    private static final Map<ZoneType, RegistryObject<ZoneCoreBlock>> CORES = new EnumMap<>(ZoneType.class);
    /** Kits por tipo de zona. */
    private static final Map<ZoneType, RegistryObject<Item>> KITS = new EnumMap<>(ZoneType.class);
    /** Piezas de la avanzada por rol. */
    private static final Map<ZoneLayout.Role, RegistryObject<Block>> PARTS = new EnumMap<>(ZoneLayout.Role.class);

    /** Tierra galáctica colocable. */
    public static final RegistryObject<Block> GALACTIC_SOIL;
    public static final RegistryObject<Item> GALACTIC_SOIL_ITEM;

    /** Tierra de la avanzada: indestructible, como el resto de piezas. */
    public static final RegistryObject<Block> OUTPOST_SOIL;

    /** Cultivos del catálogo por id: bloque, semilla y producto. */
    private static final Map<String, RegistryObject<Block>> CROP_BLOCKS;
    private static final Map<String, RegistryObject<Item>> SEEDS;
    private static final Map<String, RegistryObject<Item>> PRODUCE;

    /** Peces del catálogo ({@link GwCatalog.FishDef}). */
    private static final Map<String, RegistryObject<Item>> FISH;

    /** Platillos del catálogo. */
    private static final Map<String, RegistryObject<Item>> DISHES;

    /** Estaciones de trabajo: fogata, horno, terminal. */
    public static final RegistryObject<Block> GUILD_CAMPFIRE;
    public static final RegistryObject<Block> GALACTIC_OVEN;
    public static final RegistryObject<Block> PATROL_TERMINAL;
    public static final RegistryObject<Item> GUILD_CAMPFIRE_ITEM;
    public static final RegistryObject<Item> GALACTIC_OVEN_ITEM;
    public static final RegistryObject<Item> PATROL_TERMINAL_ITEM;

    /** Comunicador de patrulla. */
    public static final RegistryObject<Item> COMMUNICATOR;
    /** Caña galáctica. */
    public static final RegistryObject<Item> GALACTIC_ROD;

    /** Uniforme de patrulla: pechera, grebas y botas. */
    public static final RegistryObject<Item> UNIFORM_CHEST;
    public static final RegistryObject<Item> UNIFORM_LEGS;
    public static final RegistryObject<Item> UNIFORM_BOOTS;

    /** Pantalla de los núcleos de zona y del terminal. */
    public static final RegistryObject<BlockEntityType<GwDisplayBlockEntity>> DISPLAY_BE;
    public static final RegistryObject<BlockEntityType<GwStationBlockEntity>> STATION_BE;

    /** Trabajador de patrulla. */
    public static final RegistryObject<EntityType<PatrolWorkerEntity>> PATROL_WORKER;

    static {
        // Núcleo y kit por cada tipo de zona.
        for (ZoneType t : ZoneType.values()) {
            // One core block and one kit per ZoneType value, so core() and kit() find an entry for
            // every type. The light function gives 11 when the state's LIT is true and 4
            // otherwise.
            CORES.put(t, BLOCKS.register(t.coreId(), () -> new ZoneCoreBlock(t, zoneProps()
                    .m_60953_(s -> s.m_61143_(ZoneCoreBlock.LIT) ? 11 : 4))));
            // Kits go through item(), so they join TAB; the lambda captures the ZoneType for the
            // item that is built later.
            KITS.put(t, item(t.kitId(), () -> new GwItems.ZoneKitItem(t,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE))));
        }

        // Piezas de la avanzada (luz fija por rol).
        part(ZoneLayout.Role.FLOOR, "outpost_floor", 0, SoundType.f_56743_);
        // Eleven roles get a part here, and a role not listed makes part(Role) return null. The
        // number is a constant light level for every state of the part, e.g. 14 for the lamp.
        part(ZoneLayout.Role.DOCK, "outpost_dock", 0, SoundType.f_56736_);
        part(ZoneLayout.Role.LAMP, "outpost_lamp", 14, SoundType.f_56743_);
        part(ZoneLayout.Role.CRATE, "outpost_crate", 0, SoundType.f_56743_);
        part(ZoneLayout.Role.VEIN_COAL, "outpost_vein_coal", 0, SoundType.f_56742_);
        part(ZoneLayout.Role.VEIN_IRON, "outpost_vein_iron", 0, SoundType.f_56742_);
        part(ZoneLayout.Role.VEIN_GOLD, "outpost_vein_gold", 2, SoundType.f_56742_);
        part(ZoneLayout.Role.VEIN_CRYSTAL, "outpost_vein_crystal", 6, SoundType.f_154654_);
        part(ZoneLayout.Role.STUMP, "outpost_stump", 0, SoundType.f_56736_);
        part(ZoneLayout.Role.ROCK, "outpost_rock", 0, SoundType.f_56742_);
        part(ZoneLayout.Role.KI_CRYSTAL, "outpost_ki_crystal", 8, SoundType.f_154654_);

        // The placeable soil gets its own BlockItem below, while OUTPOST_SOIL gets none. Both are
        // GalacticSoilBlock, so crops accept either one.
        GALACTIC_SOIL = BLOCKS.register("galactic_soil", () -> new GalacticSoilBlock(
                BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_)
                        .m_60978_(0.6f).m_60918_(SoundType.f_56739_)));
        // GALACTIC_SOIL.get() runs only when this item supplier runs, by which time the block must
        // already be registered.
        GALACTIC_SOIL_ITEM = item("galactic_soil", () -> new BlockItem(GALACTIC_SOIL.get(),
                new Item.Properties()));

        // Built on zoneProps(), so it keeps the indestructible strength and the BLOCK push
        // reaction of the outpost pieces.
        OUTPOST_SOIL = BLOCKS.register("outpost_soil", () -> new GalacticSoilBlock(
                zoneProps().m_284180_(MapColor.f_283889_).m_60918_(SoundType.f_56739_)));

        // --- cultivos: bloque, semilla y producto ---
        CROP_BLOCKS = new LinkedHashMap<>();
        // All five maps are LinkedHashMaps, so iterating them follows catalog order.
        SEEDS = new LinkedHashMap<>();
        PRODUCE = new LinkedHashMap<>();
        FISH = new LinkedHashMap<>();
        DISHES = new LinkedHashMap<>();
        for (GwCatalog.CropDef c : GwCatalog.CROPS) {
            // The crop block resolves its seed through seed(id) at call time, because the seed
            // item is registered just after it and itself needs crop.get().
            RegistryObject<Block> crop = BLOCKS.register(c.blockId(), () -> new GuildCropBlock(c.id(),
                    () -> seed(c.id()), BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283915_).m_60910_().m_60977_()
                            .m_60966_().m_60918_(SoundType.f_56758_)
                            .m_278166_(PushReaction.DESTROY)));
            CROP_BLOCKS.put(c.id(), crop);
            // Each seed item wraps the crop block of the same id; this supplier calls crop.get()
            // only when it runs.
            SEEDS.put(c.id(), item(c.seedId(), () -> new GwItems.SeedItem(c.id(), crop.get(),
                    new Item.Properties())));
            // La senzu es rara y más nutritiva que el resto.
            final boolean senzu = "senzu".equals(c.id());
            // Produce uses the bare crop id as its item id. Senzu gets 6 and 1.0f in the two food
            // builder values and RARE rarity; every other crop gets 3 and 0.4f with COMMON.
            PRODUCE.put(c.id(), item(c.id(), () -> new GwItems.FoodItem("crop", c.id(),
                    new Item.Properties().m_41497_(senzu ? Rarity.RARE : Rarity.COMMON)
                            .m_41489_(new FoodProperties.Builder()
                                    .m_38760_(senzu ? 6 : 3)
                                    .m_38758_(senzu ? 1.0f : 0.4f)
                                    .m_38765_().m_38766_().m_38767_()))));
        }

        // --- peces ---
        for (GwCatalog.FishDef f : GwCatalog.FISH) {
            // Catalog rarity maps by threshold: 4 or more gives EPIC, 2 or 3 RARE, 1 UNCOMMON, and
            // 0 or below COMMON; e.g. rarity 3 becomes RARE.
            Rarity r = f.rarity() >= 4 ? Rarity.EPIC : f.rarity() >= 2 ? Rarity.RARE
                    : f.rarity() >= 1 ? Rarity.UNCOMMON : Rarity.COMMON;
            // All fish share one food profile and pass 16 to m_41487_, with only the rarity
            // varying.
            FISH.put(f.id(), item(f.itemId(), () -> new GwItems.FoodItem("fish", f.id(),
                    new Item.Properties().m_41497_(r).m_41487_(16)
                            .m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.2f)
                                    .m_38767_()))));
        }

        // --- platillos ---
        for (GwCatalog.DishDef d : GwCatalog.DISHES) {
            // A tier above 0 gives RARE and 8 in the first food value; tier 0 or below gives
            // UNCOMMON and 6. Both use 0.8f.
            DISHES.put(d.id(), item(d.itemId(), () -> new GwItems.FoodItem("dish", d.id(),
                    new Item.Properties().m_41487_(16)
                            .m_41497_(d.tier() > 0 ? Rarity.RARE : Rarity.UNCOMMON)
                            .m_41489_(new FoodProperties.Builder()
                                    .m_38760_(d.tier() > 0 ? 8 : 6).m_38758_(0.8f)
                                    .m_38765_().m_38767_()))));
        }

        // Estaciones de trabajo.
        GUILD_CAMPFIRE = BLOCKS.register("guild_campfire", () -> new GwStationBlock(
                GwStationBlock.Kind.CAMPFIRE, BlockBehaviour.Properties.m_284310_()
                        .m_284180_(MapColor.f_283819_).m_60978_(2.0f).m_60918_(SoundType.f_56736_)
                        .m_60955_()
                        .m_60953_(s -> s.m_61143_(GwStationBlock.LIT) ? 15 : 9)));
        // Oven and terminal share the same strength, sound, m_60955_ and m_60999_ settings. The
        // light functions give the oven 13 when LIT and 2 otherwise, and the campfire 15 or 9.
        GALACTIC_OVEN = BLOCKS.register("galactic_oven", () -> new GwStationBlock(
                GwStationBlock.Kind.OVEN, BlockBehaviour.Properties.m_284310_()
                        .m_284180_(MapColor.f_283906_).m_60913_(3.5f, 1200f)
                        .m_60918_(SoundType.f_56743_).m_60955_().m_60999_()
                        .m_60953_(s -> s.m_61143_(GwStationBlock.LIT) ? 13 : 2)));
        // The terminal's light is a constant 7 for every state, and unlike the other two stations
        // it sets PushReaction.BLOCK.
        PATROL_TERMINAL = BLOCKS.register("patrol_terminal", () -> new GwStationBlock(
                GwStationBlock.Kind.TERMINAL, BlockBehaviour.Properties.m_284310_()
                        .m_284180_(MapColor.f_283906_).m_60913_(3.5f, 1200f)
                        .m_60918_(SoundType.f_56743_).m_60955_().m_60999_()
                        .m_278166_(PushReaction.BLOCK).m_60953_(s -> 7)));
        // Station block items go through item() so they enter TAB; each block is fetched only when
        // the item supplier runs.
        GUILD_CAMPFIRE_ITEM = item("guild_campfire", () -> new BlockItem(
                GUILD_CAMPFIRE.get(), new Item.Properties()));
        GALACTIC_OVEN_ITEM = item("galactic_oven", () -> new BlockItem(
                GALACTIC_OVEN.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));
        PATROL_TERMINAL_ITEM = item("patrol_terminal", () -> new BlockItem(
                PATROL_TERMINAL.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));

        COMMUNICATOR = item("patrol_communicator", () -> new GwItems.CommunicatorItem(
                new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

        GALACTIC_ROD = item("galactic_rod", () -> new GwItems.GalacticRodItem(
                new Item.Properties().m_41503_(256).m_41497_(Rarity.UNCOMMON)));

        // The three uniform pieces differ only in ArmorItem.Type.
        UNIFORM_CHEST = item("patrol_uniform_chestplate", () -> new PatrolUniformItem(
                net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                new Item.Properties().m_41497_(Rarity.UNCOMMON)));
        UNIFORM_LEGS = item("patrol_uniform_leggings", () -> new PatrolUniformItem(
                net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                new Item.Properties().m_41497_(Rarity.UNCOMMON)));
        UNIFORM_BOOTS = item("patrol_uniform_boots", () -> new PatrolUniformItem(
                net.minecraft.world.item.ArmorItem.Type.BOOTS,
                new Item.Properties().m_41497_(Rarity.UNCOMMON)));

        // Display entities attach to every zone core plus the patrol terminal, so the list holds
        // one entry per ZoneType and one more. The supplier reads CORES and PATROL_TERMINAL, so
        // those blocks must already be registered when it runs.
        DISPLAY_BE = BLOCK_ENTITIES.register("guild_display", () -> {
            List<Block> valid = new ArrayList<>();
            for (RegistryObject<ZoneCoreBlock> c : CORES.values()) valid.add(c.get());
            valid.add(PATROL_TERMINAL.get());
            return BlockEntityType.Builder.m_155273_(GwDisplayBlockEntity::new,
                    valid.toArray(new Block[0])).m_58966_(null);
        });
        // Station entities attach only to the campfire and the oven; the terminal, although it is
        // a GwStationBlock, is covered by DISPLAY_BE.
        STATION_BE = BLOCK_ENTITIES.register("guild_station", () -> BlockEntityType.Builder.m_155273_(
                GwStationBlockEntity::new, GUILD_CAMPFIRE.get(), GALACTIC_OVEN.get()).m_58966_(null));

        // The string passed to m_20712_ repeats the namespace and id of this registration.
        PATROL_WORKER = ENTITIES.register("patrol_worker",
                () -> EntityType.Builder.m_20704_(PatrolWorkerEntity::new, MobCategory.CREATURE)
                        .m_20699_(0.6f, 1.8f).m_20702_(10)
                        .m_20712_("evsatec:patrol_worker"));
    }

    private GuildWorks() {
    }

    /** Evita registrar dos veces. */
    private static boolean registered;

    /**
     * Class initialization runs the static block before this body, so TAB is already full when the
     * loop below reads it.
     */
    public static void register(IEventBus modBus) {
        // Later calls return at once, so the registers, the listener and the tab entries are
        // attached only once.
        if (registered) return;
        registered = true;
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        // Supplies the attribute set for PATROL_WORKER when the event fires.
        modBus.addListener(GuildWorks::onAttributes);
        // Tab entries follow item() call order: zone kits, galactic soil, a seed and produce per
        // crop, fish, dishes, station items, communicator, rod, then uniforms.
        for (RegistryObject<? extends Item> ro : TAB) {
            WorkItems.addToTab(ro);
        }
    }

    /** Atributos del trabajador de patrulla. */
    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(PATROL_WORKER.get(), PatrolWorkerEntity.createAttributes().m_22265_());
    }

    // --- accesores ---

    public static ZoneCoreBlock core(ZoneType type) {
        // Non-null for any ZoneType, because the static loop filled CORES with every value; kit()
        // relies on the same loop.
        return CORES.get(type).get();
    }

    public static Item kit(ZoneType type) {
        return KITS.get(type).get();
    }

    /** Bloque de la pieza para el rol; null si no hay ninguno registrado. */
    @Nullable
    public static Block part(ZoneLayout.Role role) {
        // A role with no part() registration yields null rather than throwing.
        RegistryObject<Block> ro = PARTS.get(role);
        return ro == null ? null : ro.get();
    }

    @Nullable
    public static Block crop(String cropId) {
        // Lookups by catalog id; an unknown id, or an id from another category's map, returns
        // null.
        RegistryObject<Block> ro = CROP_BLOCKS.get(cropId);
        return ro == null ? null : ro.get();
    }

    @Nullable
    public static Item seed(String cropId) {
        RegistryObject<Item> ro = SEEDS.get(cropId);
        return ro == null ? null : ro.get();
    }

    @Nullable
    public static Item produce(String cropId) {
        RegistryObject<Item> ro = PRODUCE.get(cropId);
        return ro == null ? null : ro.get();
    }

    @Nullable
    public static Item fish(String fishId) {
        RegistryObject<Item> ro = FISH.get(fishId);
        return ro == null ? null : ro.get();
    }

    @Nullable
    public static Item dish(String dishId) {
        RegistryObject<Item> ro = DISHES.get(dishId);
        return ro == null ? null : ro.get();
    }

    // --- helpers ---

    private static BlockBehaviour.Properties zoneProps() {
        // Shared base for the outpost blocks: the -1.0f strength marks them indestructible and
        // PushReaction.BLOCK is applied. part() and OUTPOST_SOIL set their own sound on top of it.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(-1.0f, 3_600_000f) // indestructible
                .m_222994_()
                .m_60918_(SoundType.f_56743_)
                .m_278166_(PushReaction.BLOCK);
    }

    private static void part(ZoneLayout.Role role, String id, int light, SoundType sound) {
        // Ground roles keep the base properties; every other role also gets m_60955_, as the three
        // stations do.
        boolean solid = role.ground();
        PARTS.put(role, BLOCKS.register(id, () -> {
            // light is captured once, so the block gives the same value in every state.
            BlockBehaviour.Properties p = zoneProps().m_60918_(sound).m_60953_(s -> light);
            if (!solid) {
                p = p.m_60955_();
            }
            return new ZonePartBlock(role, p);
        }));
    }

    /**
     * ITEMS.register is called only here, so every item of this class is also queued for the
     * creative tab, in call order.
     */
    private static RegistryObject<Item> item(String id, java.util.function.Supplier<Item> factory) {
        RegistryObject<Item> ro = ITEMS.register(id, factory);
        TAB.add(ro);
        return ro;
    }
}
