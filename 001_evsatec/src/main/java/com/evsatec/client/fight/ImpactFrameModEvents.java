/*
 * Registers a client resource reload listener on the mod bus that calls ImpactFrameFx.reset()
 * after each resource reload, so impact-frame state is rebuilt against the newly loaded resources.
 */
package com.evsatec.client.fight;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ImpactFrameModEvents {

    private ImpactFrameModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> ImpactFrameFx.reset());
    }
}
