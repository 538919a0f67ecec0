package com.evsatec.mining;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Detector de asteroides: mientras se lleva en una mano, el radar de asteroides del cliente
 * muestra lo que reporta el servidor ({@code AsteroidRadarS2C}).
 */
public class AsteroidDetectorItem extends Item {

    public AsteroidDetectorItem(Item.Properties properties) {
        super(properties);
    }

    /** True while the player holds a detector in the main or the off hand. */
    public static boolean held(Player player) {
        return player != null
                && (player.m_21205_().m_41720_() instanceof AsteroidDetectorItem
                || player.m_21206_().m_41720_() instanceof AsteroidDetectorItem);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.evsatec.asteroid_detector.hint").m_130940_(ChatFormatting.GRAY));
    }
}
