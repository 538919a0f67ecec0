/*
 * Registers the invasion key and the two client overlays on the mod event bus during client setup;
 * the key is then polled by InvasionClient's client tick handler.
 */
package com.evsatec.client.invasion;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class InvasionClientModEvents {

    private InvasionClientModEvents() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Without this registration the key never appears in the controls menu.
        event.register(InvasionClient.KEY);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("invasion_hud", InvasionHud.OVERLAY);
        // Registered after the invasion HUD, so the purge cinema draws on top of it.
        event.registerAboveAll("purge_cinema", PurgeCinema.OVERLAY);
    }
}
