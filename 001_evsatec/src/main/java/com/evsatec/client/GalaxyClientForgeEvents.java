/*
 * Hides a fixed set of overlays from one other mod's namespace by cancelling their pre-render
 * event, but only while the client config enables both the HUD and the hide option.
 */
package com.evsatec.client;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class GalaxyClientForgeEvents {

    private GalaxyClientForgeEvents() {
    }

    /**
     * Compared with the overlay id's path only, so these names count solely after the namespace
     * check.
     */
    private static final Set<String> DMZ_MAIN_HUDS =
            Set.of("xenoversehud", "alternativehud", "modernhud", "minecrafthud");

    @SubscribeEvent
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        ClientConfig cfg = GalaxyConfig.client();
        if (!cfg.hudEnabled || !cfg.hideDmzHud) {
            return;
        }
        ResourceLocation id = event.getOverlay().id();
        if (!"dragonminez".equals(id.m_135827_())) {
            return;
        }
        String path = id.m_135815_();
        // Suppress only DMZ's *main* HUD overlays; its other overlays stay.
        if (DMZ_MAIN_HUDS.contains(path)) {
            // Cancelling the Pre event stops only this overlay from drawing this frame.
            event.setCanceled(true);
        }
    }
}
