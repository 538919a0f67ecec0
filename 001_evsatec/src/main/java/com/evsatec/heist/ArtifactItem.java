package com.evsatec.heist;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The heist artifact. Its name follows the theme stored on the stack, and on the server it is
 * wiped from any holder that is not a player or that {@link HeistHooks#validInInventory} rejects.
 */
public class ArtifactItem extends Item {

    public ArtifactItem(Properties properties) {
        super(properties);
    }

    /** Name follows the stack's theme. */
    @Override
    public Component m_7626_(ItemStack stack) {
        // Stacks with no heist data or an unknown theme get the "core" name.
        return HeistThemes.name(HeistThemes.themeOf(stack)).m_130940_(ChatFormatting.RED);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip lines are the same for every theme.
        tooltip.add(Component.m_237115_("evsatec.heist.item.tooltip1").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("evsatec.heist.item.tooltip2").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("evsatec.heist.item.tooltip3").m_130940_(ChatFormatting.DARK_RED));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // The wipe happens once, on the server. An already empty stack needs no work.
        if (level.m_5776_() || stack.m_41619_()) {
            return;
        }
        // Only players may hold the artifact, and only while the hook accepts it.
        if (!(holder instanceof Player) || !HeistHooks.validInInventory.test(holder, stack)) {
            // Empties the stack in place, so the holder's slot ends up with nothing in it.
            stack.m_41764_(0);
        }
    }
}
