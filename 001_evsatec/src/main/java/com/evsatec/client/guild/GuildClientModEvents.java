/*
 * Registers a notification action named guildops during client setup; its data string is parsed
 * into a tab index and handed to GuildOpsClient.requestOpen, which asks the server to open the
 * guild screen.
 */
package com.evsatec.client.guild;

import com.evsatec.client.notify.NotifyClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Mod-bus client setup for guild UI action routing.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GuildClientModEvents {

    private GuildClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> NotifyClient.registerAction("guildops",
                data -> GuildOpsClient.requestOpen(tab(data))));
    }

    private static int tab(String data) {
        try {
            // Clamps the parsed number to -1..4, so "7" gives 4 and " 2 " gives 2; null, empty or
            // non-numeric data gives -1.
            return data == null || data.isEmpty() ? -1 : Math.max(-1, Math.min(4, Integer.parseInt(data.trim())));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
