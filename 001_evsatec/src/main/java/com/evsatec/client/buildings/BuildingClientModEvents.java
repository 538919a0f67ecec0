/*
 * Registers two block entity renderers on the client's mod event bus: building cores are drawn by
 * BuildingCoreRenderer and ship doors by ShipDoorRenderer. Everything is static, so the private
 * constructor only blocks instances.
 */
package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingBlocks;
import com.evsatec.buildings.ShipFixtures;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BuildingClientModEvents {
    private BuildingClientModEvents() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(BuildingBlocks.CORE_BE.get(), BuildingCoreRenderer::new);
        event.registerBlockEntityRenderer(ShipFixtures.DOOR_BE.get(), ShipDoorRenderer::new);
    }
}
