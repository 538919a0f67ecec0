/*
 * Hooks the client resource reload so that each reload only marks Armor3DModels dirty, instead of
 * rebuilding the models inside the listener.
 */
package com.evsatec.client.armor3d;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Engancha el recargado del resource manager: cada recarga marca los modelos para reconstruir.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Armor3DModEvents {

    private Armor3DModEvents() {}

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast picks the listener type, whose callback receives the resource manager, which is
        // not used here.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager ->
                Armor3DModels.markDirty());
    }
}
