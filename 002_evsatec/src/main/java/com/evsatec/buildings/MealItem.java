package com.evsatec.buildings;

import com.evsatec.EvsaTec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A kitchen meal as an item. The item CARRIES a meal id, not logic; the
 * effect of eating it is delegated to {@code BuildingHooks.meal}.
 */
public class MealItem extends Item {

    private final String mealId;

    public MealItem(String mealId, Properties properties) {
        super(properties);
        this.mealId = mealId;
    }

    public String mealId() { return mealId; }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The hook runs only on the server and only for a ServerPlayer. Other entities just get
        // the parent behaviour.
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            try {
                // The hook runs before super, so it sees the stack before the parent handling is
                // applied.
                BuildingHooks.meal.eaten(player, stack, mealId);
            } catch (RuntimeException e) {
                // A throwing hook is logged with the meal id, and eating still completes through
                // super.
                EvsaTec.LOGGER.error("[DB Galaxy] Comida {}: {}", mealId, e.toString());
            }
        }
        return super.m_5922_(stack, level, entity);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The description key is built from the meal id, e.g. id "x" gives "evsatec.meal.x.desc".
        tooltip.add(Component.m_237115_("evsatec.meal." + mealId + ".desc").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("evsatec.meal.one_at_a_time").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
