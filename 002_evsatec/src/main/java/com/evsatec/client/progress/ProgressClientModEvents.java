package com.evsatec.client.progress;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only mod-bus events for the progression screens.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ProgressClientModEvents {

    private ProgressClientModEvents() {}

    /** The perfection HUD overlay, drawn above all others. */
    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all, so it draws after every other overlay.
        event.registerAboveAll("perfection_hud", PerfectionHud.OVERLAY);
    }

    /** The Genkidama key (see {@link GenkidamaClient}). */
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Key mappings must be registered on the mod bus during this event to show in controls.
        event.register(GenkidamaClient.KEY);
    }
}
