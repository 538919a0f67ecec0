/*
 * Registers, on the client's mod event bus, the warp-menu key that WarpClient polls each tick. It
 * also registers the warm-up overlay, under the id pwarp_warmup, drawn above all other overlays.
 */
package com.evsatec.client.pwarps;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WarpClientModEvents {

    private WarpClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(WarpClient.KEY);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("pwarp_warmup", WarpHud.OVERLAY);
    }
}
