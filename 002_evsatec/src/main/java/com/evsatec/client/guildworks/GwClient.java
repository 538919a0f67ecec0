/*
 * Handles the guild-works messages the server sends to this client and runs two client event
 * hooks. Each view handler either passes the message to the matching open screen so it refreshes
 * in place, or, if the message asks to open and the current screen allows it, opens a new screen
 * built from the message. Preview messages replace the shared preview and territory set, and
 * logging out clears both along with the HUD state. At the end of each client tick it runs the
 * animation injection and turns book-key presses into a server action.
 */
package com.evsatec.client.guildworks;

import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.guildworks.net.GwBookViewS2C;
import com.evsatec.guildworks.net.GwHudS2C;
import com.evsatec.guildworks.net.GwMinigameS2C;
import com.evsatec.guildworks.net.GwPreviewS2C;
import com.evsatec.guildworks.net.GwRosterViewS2C;
import com.evsatec.guildworks.net.GwStationViewS2C;
import com.evsatec.guildworks.net.GwZoneViewS2C;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class GwClient {

    /**
     * Holds the last preview received: null until the first one arrives and again after logout.
     */
    @Nullable
    static GwPreviewS2C preview;
    /**
     * Refilled whole on every preview rather than merged, so it holds only the newest territory.
     */
    static final Set<Long> TERRITORY = new HashSet<>();

    private GwClient() {}

    public static void handleZone(GwZoneViewS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Zone and station screens update only when they show the same zone id or block position.
        // A message for a different one opens a fresh screen instead, if that is allowed.
        if (mc.f_91080_ instanceof ZoneScreen zs && zs.zoneId().equals(msg.zoneId)) {
            zs.accept(msg);
        } else if (msg.open && canOpen(mc.f_91080_)) {
            mc.m_91152_(new ZoneScreen(msg));
        }
    }

    public static void handleRoster(GwRosterViewS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof RosterScreen rs) {
            rs.accept(msg);
        } else if (msg.open && canOpen(mc.f_91080_)) {
            mc.m_91152_(new RosterScreen(msg));
        }
    }

    public static void handleBook(GwBookViewS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof BookScreen bs) {
            bs.accept(msg);
        } else if (msg.open && canOpen(mc.f_91080_)) {
            mc.m_91152_(new BookScreen(msg));
        }
    }

    public static void handleStation(GwStationViewS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof StationScreen ss && ss.pos().equals(msg.pos)) {
            ss.accept(msg);
        } else if (msg.open && canOpen(mc.f_91080_)) {
            mc.m_91152_(new StationScreen(msg));
        }
    }

    public static void handleMinigame(GwMinigameS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // A minigame screen already open is never replaced. Kind 1 opens cooking, and any other
        // value opens fishing.
        if (mc.f_91080_ instanceof FishingScreen || mc.f_91080_ instanceof CookingScreen) return;
        mc.m_91152_(msg.kind == 1 ? new CookingScreen(msg) : new FishingScreen(msg));
    }

    public static void handlePreview(GwPreviewS2C msg) {
        preview = msg;
        TERRITORY.clear();
        TERRITORY.addAll(msg.territory);
        // Invalidates the renderer's state after the territory set changes.
        ZonePreviewRenderer.invalidate();
    }

    public static void handleHud(GwHudS2C msg) {
        if (msg.hasBuffs) GwHud.setBuffs(msg.buffs);
        if (msg.hasToast()) GwHud.toast(msg.toastIcon, msg.toastTitle, msg.toastText, msg.toastColor, msg.sound);
    }

    /**
     * A view may open only over no screen, the chat or another guild-works screen. It never
     * replaces any other screen.
     */
    private static boolean canOpen(@Nullable Screen current) {
        return current == null || current instanceof ChatScreen
                || current instanceof GwScreen;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at END. Injection comes before the player check, so it also runs
        // while no player exists.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        GwAnimInjector.ensureInjected();
        if (mc.f_91074_ == null) return;
        // Drains every queued press. Each press made with no screen open sends action code 30 with
        // a fixed block position, and presses made while a screen is open are used up and dropped.
        while (GwClientModEvents.BOOK_KEY.m_90859_()) {
            if (mc.f_91080_ == null) {
                GwScreen.send(new GwActionC2S((byte) 30, BlockPos.f_121853_));
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        preview = null;
        TERRITORY.clear();
        GwHud.clear();
    }
}
