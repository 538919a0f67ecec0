/*
 * Hooks the event client into the mod's client lifecycle. It loads EventFxConfig at client setup
 * and again on every client resource reload. It also registers the banner overlay above all other
 * HUD layers under the id "event_banner".
 */
package com.evsatec.client.events;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Bus de mod côté client : setup, overlays plein écran et rechargement de la config.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EventClientModEvents {

    private EventClientModEvents() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        EventFxConfig.reload();
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("event_banner", EventBannerHud.OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> EventFxConfig.reload());
    }
}
