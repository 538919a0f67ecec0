package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.ClashEndS2C;
import com.evsatec.net.ClashStartS2C;
import com.evsatec.net.ClashStateS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client side of a clash: opens the timing minigame on start, applies state snapshots, finishes on end. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ClashClient {

    /** The open clash screen, or null when no clash is running. */
    static ClashScreen screen;

    private ClashClient() {}

    /**
     * Does nothing while no world is loaded. An opponent not found in the world is shown as "?".
     * The new screen replaces any earlier one.
     */
    public static void start(ClashStartS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Entity foe = mc.f_91073_.m_6815_(msg.opponentId);
        Component name = foe != null ? foe.m_5446_() : Component.m_237113_("?");
        screen = new ClashScreen(msg.clashId, name, msg.timeLimitTicks, msg.promptWindowTicks);
        mc.m_91152_(screen);
    }

    /**
     * Snapshots for any other clash id are dropped, so late messages from an earlier clash cannot
     * touch the current screen.
     */
    public static void state(ClashStateS2C msg) {
        if (screen != null && screen.clashId == msg.clashId) {
            screen.applyState(msg);
        }
    }

    public static void end(ClashEndS2C msg) {
        if (screen != null && screen.clashId == msg.clashId) {
            screen.finish(msg.result);
        }
    }

    /** True while a clash screen is actually on display (not the same as {@link #screen} being non-null). */
    private static boolean shaking() {
        Minecraft mc = Minecraft.m_91087_();
        return screen != null && mc.f_91080_ == screen && !screen.finished;
    }

    /** Camera shake during a clash (skipped while ship controls are active). */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) {
            return;
        }
        if (shaking() && GalaxyConfig.client().clashCameraShake) {
            // The different frequencies, 43 and 37, keep roll and pitch out of step. Roll swings
            // by up to 0.7 and pitch by up to 0.35 either way.
            double t = System.currentTimeMillis() / 1000.0;
            event.setRoll(event.getRoll() + (float) (Math.sin(t * 43) * 0.7));
            event.setPitch(event.getPitch() + (float) (Math.sin(t * 37 + 1.3) * 0.35));
        }
    }

    /** Leaving the server drops any clash state, since no end message will arrive. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the reference is dropped here; the screen itself is not closed.
        screen = null;
        ComboHud.reset();
    }

}
