/*
 * Registers the client-only pieces the work HUD needs on the mod event bus: the Zeni overlay and
 * the work key that WorkClient polls each client tick.
 */
package com.evsatec.client.work;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Eventos MOD (bus) del trabajo en cliente: registrar el overlay y la tecla. */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WorkClientModEvents {

    private WorkClientModEvents() {}

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays, so the Zeni widget draws over the vanilla HUD.
        event.registerAboveAll("work_zeni", ZeniHud.OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // The key starts unbound, so registering it here is what lets players assign it in
        // Controls.
        event.register(WorkClient.KEY);
    }
}
