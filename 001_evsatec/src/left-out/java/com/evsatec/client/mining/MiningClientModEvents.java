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

/**
 * Mod-bus client wiring for mining: the pickaxe's tier item property, the local-player resolver
 * for the shared mining hooks, the "mining" notification action, and the {@code mining_xp} HUD
 * overlay above the crosshair (see {@link MiningHud}).
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class MiningClientModEvents {

    private MiningClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Item property registration is queued to the main thread, because setup events run in
        // parallel.
        event.enqueueWork(() -> {
            // Model override value from the pickaxe tier.
            ItemProperties.register(MiningItems.SPACE_PICKAXE.get(),
                    EvsaTec.id("pick_tier"),
                    (stack, level, entity, seed) -> SpacePickaxeItem.tier(stack) / 3F);
            // Lets the shared mining hooks resolve the local player's UUID.
            MiningHooks.localPlayer = () -> {
                Minecraft mc = Minecraft.m_91087_();
                return mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
            };
            // The "mining" notification action requests the miner info.
            NotifyClient.registerAction("mining",
                    data -> MiningClient.requestInfo());
        });
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // The overlay is drawn after, so on top of, the vanilla crosshair layer.
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "mining_xp", MiningHud.OVERLAY);
    }
}
