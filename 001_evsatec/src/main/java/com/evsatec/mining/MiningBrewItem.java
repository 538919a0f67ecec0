/*
 * Makes a drinkable item that applies one of two mining effects. The rush flag picks the effect
 * and the settings fields it reads. The drink starts on use, and after the fixed use time the
 * finish step applies the effect on the server and uses up one item. Durations and tooltip figures
 * come from MiningSettings each time they are needed, so changed settings apply to the next drink
 * and the next tooltip.
 */
package com.evsatec.mining;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Drinkable miner brew: Space Rush or Miner's Focus, each applying its
 * effect when drunk.
 *
 * <p>Durations read {@link MiningSettings} when drunk, and the tooltip
 * reads the current bonus and duration from it.
 */
public class MiningBrewItem extends Item {

    /** True = Space Rush, false = Miner's Focus. */
    private final boolean rush;

    public MiningBrewItem(Properties properties, boolean rush) {
        super(properties);
        this.rush = rush;
    }

    /**
     * Starts the use animation at once; the effect comes later, when the use time below runs out
     * and the finish method is called.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        return ItemUtils.m_150959_(level, player, hand);
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    /**
     * Use time in ticks: 24 ticks is 1.2 seconds of drinking.
     */
    public int m_8105_(ItemStack stack) {
        return 24;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The effect, sound and stat are handled only off the client. The setting in seconds
        // becomes ticks and is floored at 20, so 0 seconds gives 20 ticks and 90 seconds gives
        // 1800.
        if (!level.f_46443_) {
            MiningSettings s = MiningSettings.get();
            int seconds = this.rush ? s.rushSeconds : s.focusSeconds;
            entity.m_7292_(new MobEffectInstance(
                    this.rush ? MiningRegistry.SPACE_RUSH.get() : MiningRegistry.MINER_FOCUS.get(),
                    Math.max(20, seconds * 20), 0, false, true, true));
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11911_, SoundSource.PLAYERS, 0.6F, 1.2F);
            if (entity instanceof ServerPlayer player) {
                player.m_36246_(Stats.f_12982_.m_12902_(this));
            }
        }
        // Runs on both sides. Creative-build players keep the item, and everyone else loses one;
        // no container is handed back.
        if (!(entity instanceof Player player && player.m_150110_().f_35937_)) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * The bonus shows as a rounded percent, so 0.25 shows as 25. Minutes use integer division
     * floored at 1, so both 30 and 90 seconds show 1.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        MiningSettings s = MiningSettings.get();
        if (this.rush) {
            tooltip.add(Component.m_237110_("evsatec.mining.brew.rush",
                    Math.round(s.rushBonus * 100.0F), Math.max(1, s.rushSeconds / 60))
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237110_("evsatec.mining.brew.focus",
                    Math.round(s.focusBonus * 100.0F), Math.max(1, s.focusSeconds / 60))
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
