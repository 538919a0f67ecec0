/*
 * Item subclass that can force the enchantment glint and adds up to two translated description
 * lines to its tooltip. A nested BlockItem subclass reuses the same helper, so block items get
 * identical lines.
 */
package com.evsatec.work;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * 带可选附魔光效与描述行的自定物品。
 */
public class WorkItem extends Item {

    private final boolean foil;

    public WorkItem(Properties properties, boolean foil) {
        super(properties);
        // Fixed per item, so every stack of this item shares the same glint choice.
        this.foil = foil;
    }

    /**
     * {@code foil} 为真时始终显示附魔光效，否则按默认规则。
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return foil || super.m_5812_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The superclass lines go in first, so the description lines always follow them.
        super.m_7373_(stack, level, tooltip, flag);
        addDescription(m_5524_(), tooltip);
    }

    /** 在提示中追加 {@code .desc}（灰色）与 {@code .desc2}（金色）描述行；缺少翻译则不加。本类与 {@link WorkBlockItem} 共用。 */
    static void addDescription(String key, List<Component> tooltip) {
        Language language = Language.m_128107_();
        // Each suffix is checked on its own, so if only .desc2 is translated, a single gold line
        // is added.
        if (language.m_6722_(key + ".desc")) {
            tooltip.add(Component.m_237115_(key + ".desc").m_130940_(ChatFormatting.GRAY));
        }
        if (language.m_6722_(key + ".desc2")) {
            tooltip.add(Component.m_237115_(key + ".desc2").m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * 方块物品的描述出口——{@link BlockItem} 不继承 {@link WorkItem}，需单独追加描述行。
     */
    public static class WorkBlockItem extends BlockItem {

        public WorkBlockItem(Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            super.m_7373_(stack, level, tooltip, flag);
            // The key from m_5524_() feeds the same helper, so tooltips for block items and plain
            // items are built the same way.
            WorkItem.addDescription(m_5524_(), tooltip);
        }
    }
}
