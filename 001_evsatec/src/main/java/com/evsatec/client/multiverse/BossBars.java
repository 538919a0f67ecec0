package com.evsatec.client.multiverse;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks how far down the screen the boss-bar column extends each frame, so the
 * multiverse HUD can sit below it instead of on top of a boss bar.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BossBars {

    /** Bottom Y (GUI px) of the boss column this frame. Reset every frame. */
    private static int bottom;

    private BossBars() {}

    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre event) {
        // Cleared at the start of each GUI render so a boss bar that has disappeared stops pushing
        // the HUD down on the next frame.
        bottom = 0;
    }

    /**
     * Lowest priority runs after other listeners have had a chance to cancel, so hidden bars are
     * not counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        if (event.isCanceled()) {
            return;
        }
        // Bar y is its top; +8 is a nominal bar height.
        bottom = Math.max(bottom, event.getY() + 8);
    }

    /** Bottom Y of the boss column drawn so far this frame (0 = none). */
    public static int bottom() {
        // Read after the boss bars render, or the value covers only part of the frame.
        return bottom;
    }
}
