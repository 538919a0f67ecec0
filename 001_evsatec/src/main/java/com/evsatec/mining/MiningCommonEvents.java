package com.evsatec.mining;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.common.TierSortingRegistry;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec")
public final class MiningCommonEvents {
    private MiningCommonEvents() {}

    /** Adjusts break speed for space pickaxes and for other pickaxes on asteroid ores. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // LOW priority lets normal-priority listeners change the speed first, so this handler
        // scales their result.
        var state = event.getState();
        var player = event.getEntity();
        ItemStack held = player.m_21205_();
        boolean asteroid = state.m_60734_() instanceof AsteroidBlock;

        if (held.m_41720_() instanceof SpacePickaxeItem) {
            MiningSettings s = MiningSettings.get();
            float speed = event.getNewSpeed();
            boolean owner = SpacePickaxeItem.ownedBy(held, player);
            int lvl = SpacePickaxeItem.level(held);

            if (asteroid) {
                // Non-owners break at the level 1 rate.
                if (!owner && lvl > 1) {
                    // With default tables, level 5 gives 8 / 16 = 0.5, so the speed halves. The
                    // 0.1 floor stops a zero table entry from dividing by zero.
                    speed *= s.speed(1) / Math.max(0.1f, s.speed(lvl));
                }
                if (!player.m_20096_()) speed *= 5.0f;
                MobEffectInstance rush = player.m_21124_(MiningRegistry.SPACE_RUSH.get());
                // Amplifier 0 still counts as one step. With rushBonus 0.30, amplifier 0 gives
                // x1.3 and amplifier 1 gives x1.6.
                if (rush != null) speed *= 1.0f + s.rushBonus * (rush.m_19564_() + 1);
            } else if (!owner && lvl >= s.diamondTierLevel && state.m_204336_(BlockTags.f_144282_)
                    && !SpacePickaxeItem.worn(held)) {
                // A non-owner's diamond-tier pickaxe mines pickaxe blocks at iron speed,
                // unless the tool is worn.
                speed *= s.ironSpeed / Math.max(0.1f, s.diamondSpeed);
            }
            // Written even when no branch applied, which leaves the incoming speed unchanged.
            event.setNewSpeed(speed);
        } else if (asteroid && ((AsteroidBlock) state.m_60734_()).isOre()
                && held.canPerformAction(ToolActions.PICKAXE_DIG)) {
            // Other pickaxes mine asteroid ores at half speed.
            event.setNewSpeed(event.getNewSpeed() * 0.5f);
        }
    }

    /** Space pickaxes harvest all asteroid blocks; other tools cannot harvest asteroid ores. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        var state = event.getTargetBlock();
        var player = event.getEntity();
        ItemStack held = player.m_21205_();

        // Asteroid blocks return before the owner check, so a non-owner's space pickaxe still
        // harvests them.
        if (state.m_60734_() instanceof AsteroidBlock ast) {
            if (held.m_41720_() instanceof SpacePickaxeItem) {
                event.setCanHarvest(true);
            } else if (ast.isOre()) {
                event.setCanHarvest(false);
            }
            // Non-ore asteroid blocks keep the default harvest rule.
            return;
        }

        // A non-owner's space pickaxe harvests only what an iron pickaxe could.
        if (held.m_41720_() instanceof SpacePickaxeItem && !SpacePickaxeItem.ownedBy(held, player)
                && event.canHarvest() && state.m_60834_()) {
            // Reached only when the result is already true and m_60834_ holds, so this can narrow
            // harvesting but never grant it.
            event.setCanHarvest(state.m_204336_(BlockTags.f_144282_)
                    && TierSortingRegistry.isCorrectTierForDrops(Tiers.IRON, state));
        }
    }
}
