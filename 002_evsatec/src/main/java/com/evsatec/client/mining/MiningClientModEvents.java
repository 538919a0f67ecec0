/*
 * Wires client-side mining features on the mod event bus. During client setup it adds a model
 * property for the space pickaxe, installs a supplier for the local player's id and binds the
 * "mining" notification action. During overlay registration it places the mining XP and asteroid
 * radar HUD overlays.
 */
package com.evsatec.client.mining;

import com.evsatec.EvsaTec;
import com.evsatec.client.notify.NotifyClient;
import com.evsatec.mining.MiningHooks;
import com.evsatec.mining.MiningItems;
import com.evsatec.mining.SpacePickaxeItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only mod-bus wiring: mining overlays, the pickaxe model predicate and client hooks. */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MiningClientModEvents {
    private MiningClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Forge runs enqueueWork tasks on the main thread after the parallel setup phase; the
        // predicate divides the tier by 3, so tier 3 gives 1.0 and tier 0 gives 0.
        event.enqueueWork(() -> {
            // Model predicate: the pickaxe tier scaled into 0..1.
            ItemProperties.register(MiningItems.SPACE_PICKAXE.get(), EvsaTec.id("pick_tier"),
                (stack, level, entity, seed) -> SpacePickaxeItem.tier(stack) / 3f);
            // The supplier returns null whenever no local player exists, so callers must handle
            // that case.
            MiningHooks.localPlayer = () -> {
                Minecraft mc = Minecraft.m_91087_();
                return mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
            };
            // Notification action "mining" requests the miner info from the server.
            NotifyClient.registerAction("mining", f -> MiningClient.requestInfo());
        });
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Both overlays are anchored above the vanilla crosshair layer.
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "mining_xp", MiningHud.OVERLAY);
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "asteroid_radar", AsteroidRadarClient.OVERLAY);
    }
}
