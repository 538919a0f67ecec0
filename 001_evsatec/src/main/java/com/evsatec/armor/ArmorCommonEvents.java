package com.evsatec.armor;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hooks de Forge comunes a ambos lados.
 *
 * <ul>
 *   <li>{@link PlayerEvent.BreakSpeed}: eficiencia de minado según el bonus
 *       {@link ArmorStat#MINING} de la armadura equipada.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec")
public final class ArmorCommonEvents {

    private ArmorCommonEvents() {}

    // ===================================================================== Minado (mining_speed)

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player p = event.getEntity();
        // Fake players get no armor bonus, so automated block breakers mine at their normal speed.
        if (p == null || p instanceof FakePlayer) return;
        if (!event.getState().m_204336_(BlockTags.f_144282_)) return; // solo bloques del tag de minado
        // La tabla se elige según el lado del mundo del jugador.
        ArmorBonusTable table = ArmorBonusTable.forSide(p.m_9236_().m_5776_());
        double bonus = ArmorEquip.total(p, table, ArmorStat.MINING);
        // A zero total leaves the speed from earlier handlers unchanged.
        if (bonus == 0) return;
        // Multiplies whatever speed earlier handlers set. The factor has a floor of 0.1: bonus
        // 0.25 gives ×1.25, and bonus −0.95 gives ×0.1 instead of ×0.05.
        event.setNewSpeed((float) (event.getNewSpeed() * Math.max(0.1, 1.0 + bonus)));
    }
}
