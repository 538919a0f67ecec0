package com.evsatec.machines;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Item for a placed machine. Adds a small flavor tooltip so the machine's purpose reads on hover.
 */
public class MachineItem extends BlockItem {

    private final MachineType type;

    public MachineItem(MachineBlock block, Item.Properties properties) {
        super(block, properties);
        // The type comes from the block, so item and block can never disagree on it.
        this.type = block.type();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The base tooltip lines come first, and these two are appended after them.
        super.m_7373_(stack, level, tooltip, flag);
        // The key is built from the id, e.g. "evsatec.machines.ki_turret.tooltip".
        tooltip.add(Component.m_237115_("evsatec.machines." + type.id() + ".tooltip")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("evsatec.machines.item.where")
                .m_130940_(ChatFormatting.DARK_AQUA));
    }
}
