package com.evsatec.client.masters;

import com.evsatec.EvsaTec;
import com.dragonminez.client.gui.UtilityMenuScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Cableado de mod-bus del cliente de maestros: teclas, entrada en el radial de DMZ, recarga
 * de recursos y overlays.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MastersClientModEvents {

    private MastersClientModEvents() {
    }

    /**
     * Every mapping in MastersClient has to be registered here to show in the controls screen and
     * to get presses. SLOTS covers the four slot keys.
     */
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(MastersClient.MENU);
        event.register(MastersClient.CAST);
        event.register(MastersClient.NEXT);
        for (KeyMapping k : MastersClient.SLOTS) {
            event.register(k);
        }
        event.register(MastersClient.COMBO);
        event.register(MastersClient.COMBO_SWITCH);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Entrada de la X de DMZ (ver MastersRadialSlot). Si falla solo se loggea: un error acá
        // no debe tirar el juego.
        event.enqueueWork(() -> {
            // Runs on the main thread through enqueueWork. LinkageError is caught too, so a DMZ
            // class or method that is missing or changed only logs a warning.
            try {
                UtilityMenuScreen.addMenuSlot(new MastersRadialSlot());
            } catch (RuntimeException | LinkageError e) {
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo agregar Maestros al menu de la X de DMZ: {}", e.toString());
            }
        });
    }

    /** Reset del shader del timestop en cada recarga de recursos. */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Dropping the chain on reload makes ensure() build the shader again from the new
        // resources and clears the failed flag.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager ->
                TimeStopFx.reset());
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Order of registration decides stacking: overlays registered later draw over earlier
        // ones.
        event.registerAboveAll("master_abilities", AbilityHud.OVERLAY);
        event.registerAboveAll("master_fx", MasterFxClient.OVERLAY);
        event.registerAboveAll("master_combo_link", ComboLinkHud.OVERLAY);
        event.registerAboveAll("master_combo_switch", ComboSwitchHud.OVERLAY);
    }

}
