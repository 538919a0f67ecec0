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
 * Base dos itens de comida. Ao comer, o servidor aplica o efeito pelo
 * hook {@code BuildingHooks.meal.eaten}; o tooltip avisa que só vale
 * uma comida por vez.
 */
public class MealItem extends Item {
    private final String mealId;

    /**
     * mealId is used for the hook call and for the tooltip translation key.
     */
    public MealItem(String mealId, Properties properties) {
        super(properties);
        this.mealId = mealId;
    }

    public String mealId() { return mealId; }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The hook runs only on the logical server and only for players. Other entities, and the
        // client-side call, just get the default behaviour.
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            try {
                BuildingHooks.meal.eaten(player, stack, mealId);
            } catch (RuntimeException e) {
                // Uma falha no hook só é registrada; a comida é
                // consumida mesmo assim.
                EvsaTec.LOGGER.error("[DB Galaxy] Comida {}: {}", mealId, e.toString());
            }
        }
        // The hook receives the stack before the base handling runs.
        return super.m_5922_(stack, level, entity);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Key built from mealId, e.g. "evsatec.meal.<mealId>.desc".
        tooltip.add(Component.m_237115_("evsatec.meal." + mealId + ".desc").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("evsatec.meal.one_at_a_time").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
