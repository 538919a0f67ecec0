/*
 * Registers two client GUI overlays from RacialHud on the mod event bus: a racial icon layered
 * just above the vanilla hotbar, and a racial screen layer drawn on top of every other overlay.
 */
package com.evsatec.client.racial;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RacialClientModEvents {
    private RacialClientModEvents() {}
    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "racial_icon", RacialHud.ICON);
        // Registered above all, so this layer renders over the icon and any vanilla HUD element.
        event.registerAboveAll("racial_screen", RacialHud.SCREEN);
    }
}
