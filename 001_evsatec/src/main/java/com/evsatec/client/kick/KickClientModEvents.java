/*
 * Registers the kick key mapping and the kick HUD overlay through Forge's client-side mod bus
 * events.
 */
package com.evsatec.client.kick;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registra la tecla de patada y el overlay en el bus del mod.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KickClientModEvents {

    private KickClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Without this registration the key is missing from the controls list and gets no input.
        event.register(KickClient.KEY);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // The overlay is registered above every other overlay under the id kick_popup, so it draws
        // on top.
        event.registerAboveAll("kick_popup", KickHud.OVERLAY);
    }
}
