/*
 * Holds the arena data the client last received, together with the local time at which each piece
 * arrived. An inactive HUD message clears all HUD state. An active one stores the snapshot,
 * restarts the stage timer on a stage or round change, records first-seen times for feed entries,
 * drops any result and closes an open ArenaMenuScreen. Queue and result messages are stored with
 * their receipt time so that elapsed time can be computed locally. handleMenu updates an open menu
 * screen or opens one only while no HUD is active. Logging out clears these caches and ArenaUi's
 * tier cache.
 */
package com.evsatec.client.arena;

import com.evsatec.arena.ArenaActionC2S;
import com.evsatec.arena.ArenaHudS2C;
import com.evsatec.arena.ArenaMenuS2C;
import com.evsatec.arena.ArenaNetwork;
import com.evsatec.arena.ArenaQueueS2C;
import com.evsatec.arena.ArenaResultS2C;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Client cache + network receivers for the arena. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ArenaClient {

    /**
     * Null whenever no match is active, which also lets handleMenu open the menu.
     */
    @Nullable static ArenaHudS2C hud;
    /** When the current cached HUD snapshot arrived. */
    static long hudAt;
    /** When the current stage began, measured locally. */
    static long stageAt;
    /**
     * The -1 values differ from any real stage or round, so the first active snapshot always sets
     * stageAt.
     */
    static byte lastStage = -1;
    static int lastRound = -1;

    @Nullable static ArenaQueueS2C queue;
    static long queueAt;
    @Nullable static ArenaResultS2C result;
    static long resultAt;
    @Nullable static ArenaMenuS2C menu;

    /** First-seen local time of each feed entry id. */
    static final Map<Integer, Long> FEED_SEEN = new HashMap<>();

    private ArenaClient() {}

    public static void handleHud(ArenaHudS2C msg) {
        long now = System.currentTimeMillis();
        if (!msg.active) {
            hud = null;
            lastStage = -1;
            lastRound = -1;
            FEED_SEEN.clear();
            return;
        }
        // Either change resets the stage timer; for example, the same stage with round 2 becoming
        // round 3 still resets stageAt.
        if (msg.stage != lastStage || msg.round != lastRound) {
            stageAt = now;
            lastStage = msg.stage;
            lastRound = msg.round;
        }
        // Ids in this snapshot, used only for pruning below; until more than 32 ids are tracked,
        // entries that have left the feed keep their timestamps.
        Set<Integer> shown = new HashSet<>();
        for (var f : msg.feed) {
            shown.add(f.id());
            // putIfAbsent keeps the first-seen time across repeated snapshots, so an entry's age
            // counts from its first appearance.
            FEED_SEEN.putIfAbsent(f.id(), now);
        }
        // Bound the map size by dropping entries that are no longer shown.
        if (FEED_SEEN.size() > 32) FEED_SEEN.keySet().retainAll(shown);
        hud = msg;
        hudAt = now;
        // A fresh active HUD discards any earlier match result.
        result = null;

        // An active HUD closes the arena menu.
        if (Minecraft.m_91087_().f_91080_ instanceof ArenaMenuScreen) {
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    public static void handleQueue(ArenaQueueS2C msg) {
        queue = msg;
        queueAt = System.currentTimeMillis();
    }

    public static void handleResult(ArenaResultS2C msg) {
        result = msg;
        resultAt = System.currentTimeMillis();
    }

    public static void handleMenu(ArenaMenuS2C msg) {
        menu = msg;
        Minecraft mc = Minecraft.m_91087_();
        // An open menu screen is updated in place; a new one is opened only when the server asks
        // and no HUD is active.
        if (mc.f_91080_ instanceof ArenaMenuScreen s) s.onMenu(msg);
        else if (msg.open && hud == null) mc.m_91152_(new ArenaMenuScreen(msg));
    }

    public static void openMenu() {
        // Action 0 with an empty key is the menu-open request.
        send((byte) 0, "", false);
    }

    static void send(byte action, String key, boolean onOff) {
        ArenaNetwork.sendToServer(new ArenaActionC2S(action, key, onOff));
    }

    /**
     * Estimate is the server's waited seconds plus whole seconds since receipt: waited 40,
     * received 2.5 s ago gives 42; it returns 0 with no queue.
     */
    static int queueSeconds() {
        // The field is read once into a local so that the null check and the use see the same
        // value.
        ArenaQueueS2C q = queue;
        return q == null ? 0 : q.waitedSeconds + (int) ((System.currentTimeMillis() - queueAt) / 1000);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        hud = null;
        queue = null;
        result = null;
        menu = null;
        lastStage = -1;
        lastRound = -1;
        FEED_SEEN.clear();
        // Tier components are cleared too so that the next session rebuilds them.
        ArenaUi.clearCache();
    }
}
