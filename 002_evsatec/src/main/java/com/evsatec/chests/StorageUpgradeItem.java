/*
 * Item for one upgrade type that is installed by using it on a storage chest block. On the server
 * it hands the player, position and held stack to StorageHooks.useItem and reports success from
 * that hook's answer. The tooltip shows a capacity upgrade's extra-slot count, or else a per-type
 * description, followed by a usage line.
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

/** A chest upgrade — right-click the chest with it in hand to install. */
public class StorageUpgradeItem extends Item {
    /**
     * Fixed at construction; StorageBlocks creates one item per UpgradeType.
     */
    private final UpgradeType type;

    public StorageUpgradeItem(UpgradeType type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    public UpgradeType type() {
        return type;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // Any other block returns PASS, so the normal use of that block or item goes ahead.
        if (!(level.m_8055_(context.m_8083_()).m_60734_() instanceof StorageBlock)) {
            return InteractionResult.PASS;
        }
        // Only a server level with a server player reaches the hook. The default hook returns
        // false, so the use fails until another hook is installed.
        if (level instanceof ServerLevel serverLevel
                && context.m_43723_() instanceof ServerPlayer player) {
            boolean used = StorageHooks.useItem.use(player, serverLevel, context.m_8083_(),
                    context.m_43722_());
            // CONSUME marks an installed upgrade; FAIL stops the click when the hook declines.
            return used ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // The client, or a non-server player, answers SUCCESS without calling the hook; the server
        // decides the outcome.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Capacity types show their current extraSlots, which StorageRulesS2C can change on
        // clients.
        if (type.capacity()) {
            tooltip.add(Component.m_237110_("evsatec.chests.upgrade.capacity.tooltip",
                    type.extraSlots()).m_130940_(ChatFormatting.GRAY));
        } else {
            // Non-capacity types take their tooltip key from type.id().
            tooltip.add(Component.m_237115_("evsatec.chests.upgrade." + type.id() + ".tooltip")
                    .m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_("evsatec.chests.upgrade.how")
                .m_130940_(ChatFormatting.DARK_AQUA));
    }
}
