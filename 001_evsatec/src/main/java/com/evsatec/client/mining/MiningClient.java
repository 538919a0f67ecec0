package com.evsatec.client.mining;

import com.evsatec.mining.MiningNetwork;
import com.evsatec.mining.MiningSettings;
import com.evsatec.mining.net.MinerDataS2C;
import com.evsatec.mining.net.MiningActionC2S;
import com.evsatec.mining.net.MiningFxS2C;
import com.evsatec.mining.net.MiningXpS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client glue for mining: the info request, the handlers for miner data, XP and meteor effects,
 * and the game-bus wiring (effect ticking, logout reset).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MiningClient {

    private MiningClient() {
    }

    // -----------------------------------------------------------------------------------------
    //  Opening the menu
    // -----------------------------------------------------------------------------------------

    /** Until this time, a miner reply without an NPC counts as requested and may open the menu. */
    private static long infoRequestedUntil;

    /** Ask the server for the miner info; a reply within three seconds opens the menu. */
    public static void requestInfo() {
        // The window starts at send time; a reply arriving after three seconds is dropped unless
        // it carries an NPC.
        infoRequestedUntil = System.currentTimeMillis() + 3000L;
        send(new MiningActionC2S((byte) 7, -1, "", 0, 0L, 0));
    }

    /** Update an open menu in place, or open a fresh one when allowed. */
    public static void handleData(MinerDataS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // An open miner screen is updated in place only when the reply is for the same NPC;
        // otherwise a new screen may be opened.
        if (mc.f_91080_ instanceof MinerScreen ms && ms.npcId() == msg.npcId) {
            ms.accept(msg);
            return;
        }
        // Replies without an NPC open the menu only if this client requested them recently.
        boolean asked = msg.npcId < 0 && System.currentTimeMillis() < infoRequestedUntil;
        if (msg.npcId < 0 && !asked) {
            return;
        }
        if (!asked && !canOpen(mc.f_91080_)) {
            return;
        }
        // The window is cleared after opening, so a second reply cannot reopen the menu.
        infoRequestedUntil = 0L;
        mc.m_91152_(new MinerScreen(msg));
    }

    public static void handleXp(MiningXpS2C msg) {
        MiningHud.onXp(msg);
    }

    public static void handleFx(MiningFxS2C msg) {
        if (msg.type == 0) {
            MeteorFx.shower(msg.seconds);
        } else if (msg.type == 1) {
            MeteorFx.impact(msg.x, msg.y, msg.z);
        }
    }

    /** An NPC reply may only open the menu over no screen, the chat, or another miner screen. */
    private static boolean canOpen(Screen current) {
        return current == null || current instanceof ChatScreen || current instanceof MinerScreen;
    }

    // -----------------------------------------------------------------------------------------
    //  Misc
    // -----------------------------------------------------------------------------------------

    static void send(MiningActionC2S msg) {
        MiningNetwork.sendToServer(msg);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Effects advance once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MeteorFx.tick();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drop the session's HUD state, effects and settings.
        MiningHud.reset();
        MeteorFx.reset();
        // Settings go back to defaults so the next server starts from clean values, not this
        // session's.
        MiningSettings.set(new MiningSettings());
    }
}
