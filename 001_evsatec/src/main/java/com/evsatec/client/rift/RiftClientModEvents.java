/*
 * Registers the rift portal effect as a client-only GUI overlay on the mod event bus.
 */
package com.evsatec.client.rift;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RiftClientModEvents {
    private RiftClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Registering above the vignette layer makes the rift overlay draw after the vignette.
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "rift_portal", RiftPortalFx.OVERLAY);
    }
}
