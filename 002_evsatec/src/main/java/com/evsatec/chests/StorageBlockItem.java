/*
 * Item form of each storage chest tier. It keeps the tier of the block it places and builds its
 * tooltip from that tier's live counts: slots, the pages StorageTier.pagesFor derives from them,
 * and upgrade slots. It ends with either the item that upgrades this tier or a max-tier line.
 */
package com.evsatec.chests;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Item form of a storage chest — tooltip shows slots, pages, upgrade slots and the next tier. */
public class StorageBlockItem extends BlockItem {
    private final StorageTier tier;

    public StorageBlockItem(StorageBlock block, Item.Properties properties) {
        super(block, properties);
        // Only the tier is captured here; counts are read on every tooltip call, so values changed
        // later through StorageTier.set still show up.
        this.tier = block.tier();
    }

    public StorageTier tier() {
        return tier;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        int slots = tier.slots();
        // Pages are derived, not stored: 27 slots gives (27 + 53) / 54 = 1 page, and 270 slots
        // gives 323 / 54 = 5 pages.
        tooltip.add(Component.m_237110_("evsatec.chests.tooltip.slots", slots,
                StorageTier.pagesFor(slots)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("evsatec.chests.tooltip.upgrades", tier.upgradeSlots())
                .m_130940_(ChatFormatting.GRAY));
        StorageTier next = tier.next();
        // next() is null only for the last enum constant, STELLAR, so only that chest shows the
        // max line.
        if (next != null) {
            // This names the tier's own upgrade item, whose translation key follows its registry
            // id, e.g. "item.evsatec.storage_tier_upgrade_wood".
            tooltip.add(Component.m_237110_("evsatec.chests.tooltip.next",
                    Component.m_237115_("item.evsatec."
                            + tier.upgradeItemId())).m_130940_(ChatFormatting.DARK_AQUA));
        } else {
            tooltip.add(Component.m_237115_("evsatec.chests.tooltip.max")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }
}
