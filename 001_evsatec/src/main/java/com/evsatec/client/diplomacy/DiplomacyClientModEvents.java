package com.evsatec.client.diplomacy;

import com.evsatec.client.notify.NotifyClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only event-bus wiring for diplomacy: keybindings and notification actions. */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DiplomacyClientModEvents {
    private DiplomacyClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Registering on the mod bus here is what makes the mapping appear in Controls.
        event.register(DiplomacyClient.KEY);
    }

    /**
     * The action is registered through enqueueWork so it runs on the main thread rather than
     * during parallel mod setup.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The "diplomacy" notification action asks the server to open the screen.
        event.enqueueWork(() -> NotifyClient.registerAction(
                "diplomacy", data -> DiplomacyClient.requestOpen(-1)));
    }
}
