/*
 * Registers the client side of notifications on the mod event bus. At client setup it loads the
 * config, and it registers the open-notice key. It also adds the event tracker and popup HUD
 * overlays above the vanilla layers, plus a reload listener that re-reads the config on every
 * resource reload.
 */
package com.evsatec.client.notify;

import com.evsatec.client.events.EventTrackerHud;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Wiring de registro (bus de mod): keys, overlays y reload listener. */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NotifyClientModEvents {

    private NotifyClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        NotifyClientConfig.reload();
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(NotifyClient.OPEN_KEY);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("event_tracker", EventTrackerHud.OVERLAY);
        event.registerAboveAll("notify_popups", NotifyHud.OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast makes the lambda a ResourceManagerReloadListener, whose single callback runs
        // after each resource reload; this lets edits to client.json take effect without
        // restarting.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> NotifyClientConfig.reload());
    }
}
