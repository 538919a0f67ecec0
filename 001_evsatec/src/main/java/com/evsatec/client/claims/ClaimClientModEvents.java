package com.evsatec.client.claims;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the claim-menu keybind on the mod bus — kept out of
 * {@link ClaimClient}, which listens on the game bus.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClaimClientModEvents {

    private ClaimClientModEvents() {}

    @SubscribeEvent
    public static void onRegisterKeys(final RegisterKeyMappingsEvent event) {
        // Must happen during this mod-bus event; ClaimClient only polls the key afterwards on the
        // game bus.
        event.register(ClaimClient.KEY);
    }
}
