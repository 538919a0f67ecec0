/*
 * Registers the client-only tutorial pieces on the mod event bus: the tutorial key mapping, three
 * HUD overlays and the tutorial dimension's render effects. Forge calls each handler once, when it
 * fires the matching registration event at client startup.
 */
package com.evsatec.client.tutorial;

import com.evsatec.tutorial.TutorialDims;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mod-bus client wiring: the key binding, the HUD overlays, the dimension effects.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class TutorialClientModEvents {

    private TutorialClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // The same KeyMapping instance is polled in TutorialClient's tick handler, so registering
        // it here makes those presses reach that handler.
        event.register(TutorialClient.KEY);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Panel is layered below the chat overlay; FX sit above all overlays.
        event.registerBelow(VanillaGuiOverlay.CHAT_PANEL.id(), "tutorial_panel", TutorialHud.PANEL);
        event.registerAboveAll("tutorial_fx", TutorialHud.FX);
        // The intro is added after the FX, so it is drawn on top of them.
        event.registerAboveAll("tutorial_intro", TutorialIntro.OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // A dimension whose effects id equals TutorialDims.EFFECTS_ID renders with
        // TutorialEffects.
        event.register(TutorialDims.EFFECTS_ID, new TutorialEffects());
    }
}
