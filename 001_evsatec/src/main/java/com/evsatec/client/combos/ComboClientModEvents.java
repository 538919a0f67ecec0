/*
 * Registers the glossary key mapping on the client-side mod event bus during key-mapping
 * registration; ComboClient handles its presses on the game bus.
 */
package com.evsatec.client.combos;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ComboClientModEvents {
    private ComboClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(ComboClient.KEY);
    }
}
