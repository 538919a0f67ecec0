/*
 * Right-clicking this item passes the player and the held stack to DungeonHooks.scanner, but only
 * on the side where level.f_46443_ is false and the player is a ServerPlayer. Its tooltip gets one
 * gray hint line.
 */
package com.evsatec.dungeon;

import com.evsatec.EvsaTec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Escáner de mazmorras. El uso en el servidor se delega en {@link DungeonHooks#scanner}.
 */
public class DungeonScannerItem extends Item {

    public DungeonScannerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Both checks must pass, so the other side and non-ServerPlayer users skip the hook
        // entirely.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            try {
                DungeonHooks.scanner.use(sp, stack);
            } catch (RuntimeException e) {
                // Only the exception's toString is logged, so a failing hook never escapes the use
                // call and the same result below is still returned.
                EvsaTec.LOGGER.error("[DB Galaxy] Escáner de mazmorras: {}", e.toString());
            }
        }
        // The scanner is not used up.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The hint is added whatever the stack, level or flag.
        tooltip.add(Component.m_237115_("item.evsatec.dungeon_scanner.hint").m_130940_(ChatFormatting.GRAY));
    }
}
