/*
 * Registers the dungeon HUD overlay with the client GUI overlay registration event, so
 * DungeonHud's renderer is drawn in game.
 */
package com.evsatec.client.dungeon;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only mod-bus wiring for the dungeon HUD overlay. */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DungeonClientModEvents {
    private DungeonClientModEvents() {}

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays under the id dungeon_hud, so the dungeon HUD draws
        // on top of the vanilla HUD.
        event.registerAboveAll("dungeon_hud", DungeonHud.OVERLAY);
    }
}
