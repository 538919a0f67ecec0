/*
 * Item that moves a storage chest from one tier to the next. StorageBlocks creates one for each
 * tier that has a successor, with to set to from.next(). Using it on a storage chest follows the
 * same path as StorageUpgradeItem: on the server the held stack goes to StorageHooks.useItem,
 * whose result picks CONSUME or FAIL. The tooltip names both tier blocks by their translation
 * keys.
 */
package com.evsatec.chests;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Stackable tier-upgrade component: right-click a chest with it in hand to upgrade the chest
 * from one tier to the next.
 */
public class TierUpgradeItem extends Item {
    /**
     * from and to are only stored here; the hook gets just the stack, so these accessors are what
     * it can read from the item.
     */
    private final StorageTier from;
    private final StorageTier to;

    public TierUpgradeItem(StorageTier from, StorageTier to, Item.Properties properties) {
        super(properties);
        this.from = from;
        this.to = to;
    }

    public StorageTier from() {
        return from;
    }

    public StorageTier to() {
        return to;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // Returns PASS for any non-chest block. The item itself does not check that the chest's
        // tier matches from.
        if (!(level.m_8055_(context.m_8083_()).m_60734_() instanceof StorageBlock)) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel
                && context.m_43723_() instanceof ServerPlayer player) {
            // The default useItem hook returns false, so until another hook is installed this
            // always ends in FAIL.
            boolean used = StorageHooks.useItem.use(player, serverLevel, context.m_8083_(),
                    context.m_43722_());
            return used ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // Client-side use reports SUCCESS without changing anything; the server call above decides
        // the real result.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Keys must match the block registry names, e.g. "block.evsatec.storage_chest_wood".
        tooltip.add(Component.m_237110_("evsatec.chests.tier_upgrade.tooltip",
                Component.m_237115_("block.evsatec." + from.blockId()),
                Component.m_237115_("block.evsatec." + to.blockId()))
                .m_130940_(ChatFormatting.GRAY));
        // The usage hint is styled DARK_AQUA, like the other chest items' how-to lines.
        tooltip.add(Component.m_237115_("evsatec.chests.tier_upgrade.how")
                .m_130940_(ChatFormatting.DARK_AQUA));
    }
}
