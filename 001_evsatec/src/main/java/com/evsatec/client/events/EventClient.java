/*
 * Holds the client's copy of server event state and turns user actions into EventActionC2S
 * packets. The handle* methods apply incoming packets and bump version so screens can spot
 * changes. Countdowns are kept as values at receipt plus receivedAt, and the getters subtract the
 * time elapsed since. Tracking is set locally before the server confirms, and closing the tab
 * drops all but the tracked event.
 */
package com.evsatec.client.events;

import com.evsatec.client.space.GalaxyMapScreen;
import com.evsatec.events.EventActionC2S;
import com.evsatec.events.EventBannerS2C;
import com.evsatec.events.EventCountS2C;
import com.evsatec.events.EventEndS2C;
import com.evsatec.events.EventHistoryEntry;
import com.evsatec.events.EventListS2C;
import com.evsatec.events.EventNetwork;
import com.evsatec.events.EventTrackS2C;
import com.evsatec.events.EventView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

import org.jetbrains.annotations.Nullable;

/**
 * État client des événements : instantanés reçus, suivi et ouverture de l'onglet
 * "Événements" dans la map galaxy.
 */
public final class EventClient {

    private EventClient() {}

    /**
     * Every field is static and shared by the handlers, the actions and the getters below; all are
     * reset by clear except minPlayers, receivedAt and serverOffset.
     */
    private static List<EventView> views = List.of();
    private static List<EventHistoryEntry> history = List.of();
    private static int nextSeconds = -1;
    private static int minPlayers;
    private static long receivedAt;
    private static long serverOffset;
    private static boolean admin;
    private static boolean hasData;
    /**
     * Incremented on every state change; readers compare it with a stored value to know when to
     * refresh.
     */
    private static int version;

    @Nullable private static String tracked;
    private static boolean tabOpen;
    private static int count;

    /**
     * Replaces the list and count and records the receipt time as the base for every countdown.
     * Flag 2 replaces history, otherwise the old history is kept; flag 4 sets admin; flag 1 asks
     * to open the events tab.
     */
    public static void handleList(EventListS2C msg) {
        views = msg.views;
        count = msg.views.size();
        long now = System.currentTimeMillis();
        receivedAt = now;
        // Difference between server and local clocks, which serverNow adds back to estimate the
        // server's current time.
        serverOffset = msg.serverNow - now;
        nextSeconds = msg.nextSeconds;
        minPlayers = msg.minPlayers;
        admin = msg.has(4);
        if (msg.has(2)) {
            history = msg.history;
        }
        hasData = true;
        version++;
        // Drops a tracked id that the new list no longer contains.
        if (tracked != null && view(tracked) == null) {
            tracked = null;
        }
        if (msg.has(1)) {
            Minecraft mc = Minecraft.m_91087_();
            // Pas de joueur : aucun écran à ouvrir.
            if (mc.f_91074_ == null) {
                return;
            }
            // An open galaxy map switches to the events tab; with no screen or only chat open, a
            // new map is opened on tab 1. Any other screen is left alone.
            if (mc.f_91080_ instanceof GalaxyMapScreen s) {
                s.showEvents(msg.select);
            } else if (mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen) {
                mc.m_91152_(new GalaxyMapScreen(1, msg.select));
            }
        }
    }

    public static void handleCount(EventCountS2C msg) {
        count = msg.count;
        version++;
    }

    /**
     * Turning tracking off clears only when the id matches the tracked one, so a stale "off" for
     * another event is ignored.
     */
    public static void handleTrack(EventTrackS2C msg) {
        if (msg.on) {
            tracked = msg.id;
        } else if (msg.id.equals(tracked)) {
            tracked = null;
        }
        version++;
    }

    public static void handleBanner(EventBannerS2C msg) {
        EventBannerHud.banner(msg);
    }

    public static void handleEnd(EventEndS2C msg) {
        EventBannerHud.endCard(msg);
    }

    // --- Actions ---

    private static void send(byte action, String id) {
        // When this accessor returns null, the action is dropped silently.
        if (Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        EventNetwork.sendToServer(new EventActionC2S(action, id));
    }

    /** Ouvre l'onglet et prévient le serveur. */
    public static void openTab() {
        tabOpen = true;
        send((byte) 0, "");
    }

    /**
     * Calling it again while closed sends nothing. Keeping only the tracked view and clearing
     * hasData makes activeCount fall back to the server's count.
     */
    public static void closeTab() {
        if (!tabOpen) {
            return;
        }
        tabOpen = false;
        send((byte) 1, "");
        // Ne garde que l'événement suivi.
        EventView t = view(tracked);
        views = t != null ? List.of(t) : List.of();
        hasData = false;
        version++;
    }

    public static void track(String id) {
        // Set before the server replies; a later handleTrack or handleList may overwrite or clear
        // it.
        tracked = id; // optimiste
        version++;
        send((byte) 2, id);
    }

    public static void untrack() {
        String id = tracked;
        tracked = null;
        version++;
        // Sends an empty id when nothing was tracked.
        send((byte) 3, id == null ? "" : id);
    }

    // --- Accès état ---

    public static List<EventView> views() {
        return views;
    }

    public static List<EventHistoryEntry> history() {
        return history;
    }

    @Nullable
    public static EventView view(@Nullable String id) {
        if (id == null) {
            return null;
        }
        for (EventView v : views) {
            if (v.id().equals(id)) {
                return v;
            }
        }
        return null;
    }

    @Nullable
    public static String tracked() {
        return tracked;
    }

    @Nullable
    public static EventView trackedView() {
        return view(tracked);
    }

    public static boolean hasData() {
        return hasData;
    }

    public static boolean admin() {
        return admin;
    }

    public static int version() {
        return version;
    }

    /** Compteur d'onglet : la liste complète si elle est reçue, sinon le dernier compteur reçu. */
    public static int activeCount() {
        // Uses the size of the full list only while the tab is open and a list has arrived.
        return tabOpen && hasData ? views.size() : count;
    }

    public static int minPlayers() {
        return minPlayers;
    }

    /** Secondes restantes, décomptées depuis la dernière réception. */
    public static int remaining(EventView v) {
        // A negative value means no countdown and is passed through as -1. Elapsed time is whole
        // seconds, so with 30 s received and 2.9 s passed the result is 28, never below 0.
        if (v.remainingSeconds() < 0) {
            return -1;
        }
        long passed = (System.currentTimeMillis() - receivedAt) / 1000L;
        return (int) Math.max(0, v.remainingSeconds() - passed);
    }

    public static int phaseRemaining(EventView v) {
        int s = v.extras().phaseSeconds();
        if (s < 0) {
            return -1;
        }
        long passed = (System.currentTimeMillis() - receivedAt) / 1000L;
        return (int) Math.max(0, s - passed);
    }

    public static long stopwatch(EventView v) {
        long ms = v.extras().stopwatchMs();
        if (ms < 0) {
            return -1;
        }
        // Unlike the countdowns, this adds the exact milliseconds elapsed since receipt.
        return ms + Math.max(0, System.currentTimeMillis() - receivedAt);
    }

    public static int nextSeconds() {
        // A negative value means nothing is scheduled and is returned unchanged.
        if (nextSeconds < 0) {
            return nextSeconds;
        }
        long passed = (System.currentTimeMillis() - receivedAt) / 1000L;
        return (int) Math.max(0, nextSeconds - passed);
    }

    /** Temps serveur estimé. */
    public static long serverNow() {
        return System.currentTimeMillis() + serverOffset;
    }

    /**
     * Also empties the banner and card overlay so nothing from the previous session stays on
     * screen.
     */
    public static void clear() {
        views = List.of();
        history = List.of();
        nextSeconds = -1;
        hasData = false;
        tracked = null;
        tabOpen = false;
        admin = false;
        count = 0;
        version++;
        EventBannerHud.clear();
    }
}
