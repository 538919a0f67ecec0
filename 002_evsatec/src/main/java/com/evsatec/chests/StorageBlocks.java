/*
 * Declares the mod's deferred registers and fills them from the static initializer. It registers a
 * block and block item per tier, one upgrade base, a tier-upgrade item for each tier that has a
 * next tier, one item per UpgradeType, and one block entity type covering all chest blocks.
 * register() hands the registers to the mod event bus once and adds every item to the tab in
 * TAB_ORDER order. The lookup methods resolve the stored RegistryObjects, so they give real
 * objects only once the registries have been filled.
 */
package com.evsatec.chests;

import com.evsatec.work.WorkItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/** Registry for the storage-chest tier chain and the upgrade items used on it. */
public final class StorageBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
            ForgeRegistries.BLOCKS, "evsatec");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            ForgeRegistries.ITEMS, "evsatec");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "evsatec");

    /**
     * EnumMap iterates in ordinal order, so the block entity below lists the chest blocks from
     * WOOD to STELLAR.
     */
    private static final Map<StorageTier, RegistryObject<StorageBlock>> CHESTS =
            new EnumMap<>(StorageTier.class);
    private static final Map<StorageTier, RegistryObject<Item>> CHEST_ITEMS =
            new EnumMap<>(StorageTier.class);
    /** Stackable component turning a tier's chest into the next tier. */
    private static final Map<StorageTier, RegistryObject<Item>> TIER_UPGRADES =
            new EnumMap<>(StorageTier.class);
    /**
     * Filled with one entry for every UpgradeType, so upgradeItem finds every type.
     */
    private static final Map<UpgradeType, RegistryObject<Item>> UPGRADES =
            new EnumMap<>(UpgradeType.class);
    /** Creative-tab order: the chests, the upgrade base, the tier upgrades, then the slot upgrades. */
    private static final List<RegistryObject<Item>> TAB_ORDER = new ArrayList<>();

    /** Base item for the upgrades. */
    public static final RegistryObject<Item> UPGRADE_BASE = ITEMS.register("storage_upgrade_base",
            () -> new Item(new Item.Properties()));

    /**
     * Final but assigned inside the static block, after all chests are queued, so its supplier can
     * see a complete CHESTS map.
     */
    public static final RegistryObject<BlockEntityType<StorageBlockEntity>> STORAGE_BE;

    /**
     * Guards register() so a second call does not attach the same registers to the bus twice.
     */
    private static boolean registered;

    static {
        // Chests are registered first, which puts them at the head of TAB_ORDER.
        for (StorageTier tier : StorageTier.values()) chest(tier);

        TAB_ORDER.add(UPGRADE_BASE);
        for (StorageTier tier : StorageTier.values()) {
            StorageTier next = tier.next();
            // The top tier has no successor, so seven tiers yield six tier-upgrade items.
            if (next == null) continue;
            RegistryObject<Item> ro = ITEMS.register(tier.upgradeItemId(),
                    () -> new TierUpgradeItem(tier, next, props(next).m_41487_(16)));
            TIER_UPGRADES.put(tier, ro);
            TAB_ORDER.add(ro);
        }

        for (UpgradeType type : UpgradeType.values()) {
            // CAPACITY_3 and VOID are RARE; every other upgrade type is UNCOMMON. All of them
            // stack to 1.
            Rarity rarity = type == UpgradeType.CAPACITY_3 || type == UpgradeType.VOID
                    ? Rarity.RARE : Rarity.UNCOMMON;
            RegistryObject<Item> ro = ITEMS.register(type.itemId(),
                    () -> new StorageUpgradeItem(type,
                            new Item.Properties().m_41497_(rarity).m_41487_(1)));
            UPGRADES.put(type, ro);
            TAB_ORDER.add(ro);
        }

        // One block entity type shared by every tier block.
        STORAGE_BE = BLOCK_ENTITIES.register("storage_chest", () -> {
            // This supplier runs at registration time rather than class load, so chest.get()
            // resolves blocks that are already registered.
            List<Block> valid = new ArrayList<>();
            for (RegistryObject<StorageBlock> chest : CHESTS.values()) valid.add(chest.get());
            return BlockEntityType.Builder.m_155273_(StorageBlockEntity::new,
                    valid.toArray(new Block[0])).m_58966_(null);
        });
    }

    private StorageBlocks() {
    }

    public static void register(IEventBus modBus) {
        // Later calls return at once, so the tab entries are added only once.
        if (registered) return;
        registered = true;
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // Tab entries follow TAB_ORDER, so reordering the static block changes the creative tab
        // layout.
        for (RegistryObject<Item> item : TAB_ORDER) WorkItems.addToTab(item);
    }

    @Nullable
    public static StorageBlock block(StorageTier tier) {
        RegistryObject<StorageBlock> ro = CHESTS.get(tier);
        // CHESTS holds every tier, so null comes back only for a null tier, which EnumMap.get
        // accepts.
        return ro == null ? null : ro.get();
    }

    @Nullable
    public static Item upgradeItem(UpgradeType type) {
        RegistryObject<Item> ro = UPGRADES.get(type);
        return ro == null ? null : ro.get();
    }

    /** Item properties for a tier: rarity, and fire resistance for the top tiers. */
    private static Item.Properties props(StorageTier tier) {
        Item.Properties p = new Item.Properties();
        // WOOD, COPPER and IRON fall to default and keep plain properties.
        switch (tier) {
            case GOLD -> p.m_41497_(Rarity.UNCOMMON);
            case DIAMOND -> p.m_41497_(Rarity.RARE);
            case NETHERITE, STELLAR -> p.m_41497_(Rarity.EPIC).m_41486_(); // fire-resistant top
            default -> { }
        }
        return p;
    }

    private static void chest(StorageTier tier) {
        RegistryObject<StorageBlock> ro = BLOCKS.register(tier.blockId(),
                () -> new StorageBlock(tier, blockProps(tier)));
        CHESTS.put(tier, ro);
        RegistryObject<Item> item = ITEMS.register(tier.blockId(),
                () -> new StorageBlockItem(ro.get(), props(tier)));
        CHEST_ITEMS.put(tier, item);
        TAB_ORDER.add(item);
    }

    private static BlockBehaviour.Properties blockProps(StorageTier tier) {
        // Every tier refuses piston pushing; the switch then adds map colour, the two strength
        // values and sound per tier.
        BlockBehaviour.Properties p = BlockBehaviour.Properties.m_284310_()
                .m_278166_(PushReaction.BLOCK);
        switch (tier) {
            case GOLD -> p.m_284180_(MapColor.f_283757_).m_60913_(4.0F, 6.0F)
                    .m_60918_(SoundType.f_56743_);
            case DIAMOND -> p.m_284180_(MapColor.f_283821_).m_60913_(5.0F, 9.0F)
                    .m_60918_(SoundType.f_56743_);
            // NETHERITE and STELLAR share hardness 8 and a blast resistance of 1200, far above the
            // other tiers' 3 to 9.
            case NETHERITE -> p.m_284180_(MapColor.f_283927_).m_60913_(8.0F, 1200.0F)
                    .m_60918_(SoundType.f_56725_);
            case STELLAR -> p.m_284180_(MapColor.f_283889_).m_60913_(8.0F, 1200.0F)
                    .m_60918_(SoundType.f_154654_)
                    .m_60953_(state -> 7); // emits light level 7
            case WOOD -> p.m_284180_(MapColor.f_283825_).m_60913_(2.5F, 3.0F)
                    .m_60918_(SoundType.f_56736_);
            case COPPER -> p.m_284180_(MapColor.f_283750_).m_60913_(3.0F, 6.0F)
                    .m_60918_(SoundType.f_154663_);
            case IRON -> p.m_284180_(MapColor.f_283906_).m_60913_(4.0F, 6.0F)
                    .m_60918_(SoundType.f_56743_);
        }
        return p;
    }
}
