/*
 * Records the player's race, level and active form into the title-menu client config and writes
 * that config to disk. The end-phase client tick counts ticks only while a player exists. It
 * captures every 1200 ticks, and every 6000 ticks it saves, but only if a capture found a change.
 * Logout forces a capture followed by a save. The dirty flag links the two: capture sets it and
 * save clears it.
 */
package com.evsatec.client.title;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the main-menu warrior current by capturing character data from StatsData every ~60s and on logout.
 * Changes are flushed through GalaxyConfig.saveClient() every ~5 min, and always on logout.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TitleWarrior {

    private TitleWarrior() {}

    /**
     * Never reset, so after a rejoin the schedule continues from the old count.
     */
    private static int ticks = 0;
    private static boolean dirty = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (Minecraft.m_91087_().f_91074_ == null) return;
        ticks++;
        // Capture runs before the save check, so at tick 6000, a multiple of 1200, a change found
        // in that same tick is saved at once.
        if (ticks % 1200 == 0) capture(); // ~60s
        if (ticks % 6000 == 0 && dirty) save(); // ~5 min
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        capture();
        save();
    }

    private static void capture() {
        Minecraft mc = Minecraft.m_91087_();
        ClientConfig.TitleMenu cfg = GalaxyConfig.client().titleMenu;
        if (mc.f_91074_ == null || cfg == null) return;
        try {
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).resolve().orElse(null);
            if (d == null || !d.getStatus().isHasCreatedCharacter()) return;
            com.dragonminez.common.stats.character.Character c = d.getCharacter();
            String race = (c == null || c.getRaceName() == null) ? "" : c.getRaceName();
            // Missing values become empty strings, so the equals checks below never see null. A
            // non-empty stack form replaces the active form.
            String form = (c != null && c.hasActiveForm() && c.getActiveForm() != null) ? c.getActiveForm() : "";
            if (c != null && c.hasActiveStackForm() && c.getActiveStackForm() != null && !c.getActiveStackForm().isEmpty()) {
                form = c.getActiveStackForm();
            }
            int level = Math.max(0, d.getLevel());
            // Only a change marks the config dirty; the timestamp below is refreshed on every
            // capture regardless.
            if (!race.equals(cfg.lastWarriorRace) || level != cfg.lastWarriorLevel || !form.equals(cfg.lastWarriorForm)) {
                dirty = true;
            }
            cfg.lastWarriorRace = race;
            cfg.lastWarriorLevel = level;
            cfg.lastWarriorForm = form;
            cfg.lastWarriorMs = System.currentTimeMillis();
        } catch (RuntimeException | LinkageError ignored) {
            // Stats unavailable; skip this capture.
        }
    }

    private static void save() {
        dirty = false;
        GalaxyConfig.saveClient();
    }
}
