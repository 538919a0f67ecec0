/*
 * Registers, during client setup, a "guildjoin" notification action that opens the guild browser,
 * mapping the notification's data to a tab name; unknown data opens it without a focused tab.
 */
package com.evsatec.client.social;

import com.evsatec.client.notify.NotifyClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Registers the notification actions that the social systems ship with. */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SocialClientModEvents {

    private SocialClientModEvents() {
    }

    /** A guild-join notification opens the browser on the matching tab. */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The registration runs through enqueueWork, not directly in the setup event handler.
        event.enqueueWork(() -> NotifyClient.registerAction(
                "guildjoin", data -> SocialClient.openBrowser(tab(data))));
    }

    private static String tab(String data) {
        if (data == null) {
            return "";
        }
        // Trimmed before matching, so " mine " yields "mine"; null or any other value yields "",
        // which openBrowser treats as no tab request.
        return switch (data.trim()) {
            case "requests", "mine", "requirements" -> data.trim();
            default -> "";
        };
    }
}
