/*
 * Registers the client-side heist hooks on the mod event bus: an item model property that turns an
 * artifact's theme into a number, and the heist HUD overlay.
 */
package com.evsatec.client.heist;

import com.evsatec.EvsaTec;
import com.evsatec.heist.HeistItems;
import com.evsatec.heist.HeistThemes;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HeistClientModEvents {

    private HeistClientModEvents() {
    }

    /**
     * The property is registered through enqueueWork so it runs on the main thread after setup.
     * Example: theme index 3 gives 3 / 10 + 0.01 = 0.31.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Item model predicate for the artifact's theme: theme index / 10 + 0.01.
        event.enqueueWork(() -> ItemProperties.register(HeistItems.ARTIFACT.get(), EvsaTec.id("theme"),
                (stack, level, entity, seed) -> HeistThemes.index(HeistThemes.themeOf(stack)) / 10F + 0.01F));
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all, so the HUD draws over every other overlay.
        event.registerAboveAll("heist_hud", HeistHud.OVERLAY);
    }
}
