/*
 * Registers the limb system's two key mappings and three screen overlays on the mod event bus; the
 * keys and overlay callbacks themselves are defined in the referenced classes.
 */
package com.evsatec.client.limbs;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * MOD-bus client wiring for the limb system, kept apart from {@link LimbClient}'s GAME-bus handlers.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LimbClientModEvents {

    private LimbClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(LimbAimClient.KEY);
        event.register(LimbHud.KEY);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // The limb HUD is placed directly above the vanilla health overlay, while the aim and
        // effects overlays go above all overlays.
        event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "limb_hud", LimbHud.OVERLAY);
        event.registerAboveAll("limb_aim", LimbAimClient.OVERLAY);
        event.registerAboveAll("limb_fx", LimbFxClient.OVERLAY);
    }
}
