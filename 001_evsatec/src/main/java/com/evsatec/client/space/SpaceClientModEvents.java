package com.evsatec.client.space;

import com.evsatec.client.space.voxel.VoxelPlanets;
import com.evsatec.space.SpaceDims;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registros cliente del espacio en el bus MOD: preferencias, efectos de la
 * dimensión, teclas, HUD y recarga de recursos.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpaceClientModEvents {

    private SpaceClientModEvents() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Reads preferences at setup, so the first get() during rendering finds them already
        // loaded.
        SpaceClientConfig.load();
    }

    @SubscribeEvent
    public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(SpaceDims.EFFECTS_ID, new SpaceEffects());
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(SpaceInput.MAP);
        event.register(SpaceInput.LAND);
        event.register(SpaceInput.DESTROY);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays, so the space HUD is drawn on top.
        event.registerAboveAll("space_hud", SpaceHud.OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // F3+T / recarga de recursos: se releen las preferencias del espacio y se
        // invalidan las mallas, las texturas precargadas y los planetas cúbicos.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            // The config is reloaded before the caches are dropped, so anything rebuilt after the
            // invalidation reads the new preferences.
            SpaceClientConfig.load();
            SpaceMeshes.invalidate();
            SpaceTextures.resetPreload();
            VoxelPlanets.invalidate();
        });
    }
}
