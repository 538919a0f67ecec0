/*
 * Tests the client side of events. The tests send event list, track, banner, end and count packets
 * from the server player. They check the stored state through EventClient and through private
 * fields read with Peek, while Game.capture records the event actions the client sends back.
 * Covered are the galaxy map's events tab with its open and close messages, tracking and ignoring
 * an untrack for another id, and queueing a banner and an end card. The rest cover saving the
 * tracker scale from the HUD editor, tracking through the selected event's button and the count
 * badge. Several tests send an untrack at the end so the tracked event does not carry over.
 */
package com.evsatec.client.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.client.space.GalaxyMapScreen;
import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.events.EventActionC2S;
import com.evsatec.events.EventBannerS2C;
import com.evsatec.events.EventCountS2C;
import com.evsatec.events.EventEndS2C;
import com.evsatec.events.EventListS2C;
import com.evsatec.events.EventNetwork;
import com.evsatec.events.EventTrackS2C;
import com.evsatec.events.EventView;
import com.evsatec.events.Waypoint;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class EventClientTest {
    /**
     * One active tournament, cell_games, with a way-point in the overworld; the flags argument
     * decides whether the list opens the tab.
     */
    private static EventListS2C list(int flags) {
        EventView tournament = new EventView("cell_games", "tournament", Component.m_237113_("Cell Games"),
                Component.m_237113_("Fight Cell"), 0x55CCFF, "", EventView.ACTIVE, 300,
                List.of(Component.m_237113_("Win three rounds")), List.of(), new Waypoint("minecraft:overworld", 40, 70, 40,
                        8, Component.m_237113_("Arena")), List.of(Component.m_237113_("5000 zeni")), List.of(), true);
        return new EventListS2C(flags, "cell_games", 600, 2, System.currentTimeMillis(), List.of(tournament), List.of());
    }

    @Test
    void theServersListOpensTheEventsTabAndClosingItTellsTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<EventActionC2S> sent = Game.capture(EventActionC2S.class);

        // No tick runs before the screen check, so the list packet must open the galaxy map at
        // once.
        EventNetwork.sendToPlayer(list(EventListS2C.FLAG_OPEN), Game.serverPlayer());
        assertInstanceOf(GalaxyMapScreen.class, Game.screen());
        game.frame();
        Game.save("events-pane");
        assertEquals("Cell Games", EventClient.view("cell_games").title().getString());
        assertTrue(sent.stream().anyMatch(m -> m.action == EventActionC2S.OPEN), "opening the tab tells the server");

        // Closing the screen must send a close action, matching the open action sent when the tab
        // came up.
        Game.screen().m_7379_();
        assertTrue(sent.stream().anyMatch(m -> m.action == EventActionC2S.CLOSE), "closing the tab tells the server");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aTrackedEventShowsItsCardAndAStaleUntrackIsIgnored() {
        Main.Session game = Game.session();
        Game.closeScreen();
        EventNetwork.sendToPlayer(list(0), Game.serverPlayer());

        EventNetwork.sendToPlayer(new EventTrackS2C("cell_games", true), Game.serverPlayer());
        // An untrack for an id that is not the tracked one must leave cell_games tracked.
        EventNetwork.sendToPlayer(new EventTrackS2C("other", false), Game.serverPlayer());
        assertEquals("cell_games", EventClient.tracked());
        assertEquals("cell_games", EventClient.trackedView().id(), "the card shows the tracked event");
        game.frame();
        Game.save("event-tracker");

        EventNetwork.sendToPlayer(new EventTrackS2C("cell_games", false), Game.serverPlayer());
        assertNull(EventClient.tracked());
    }

    @Test
    void aBannerAndAnEndCardAreDrawn() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // The banner held before the send is kept so the check below can tell a new banner was set
        // rather than one left over from an earlier test.
        Object earlier = Peek.get(EventBannerHud.class, "banner");
        EventNetwork.sendToPlayer(new EventBannerS2C("cell_games", "tournament", Component.m_237113_("Cell Games"),
                Component.m_237113_("Starting now"), 0x55CCFF, "", 5), Game.serverPlayer());
        assertNotNull(Peek.get(EventBannerHud.class, "banner"));
        assertNotSame(earlier, Peek.get(EventBannerHud.class, "banner"), "the banner is up");
        game.ticks(10);
        Game.save("event-banner");

        EventNetwork.sendToPlayer(new EventEndS2C("cell_games", "tournament", Component.m_237113_("Cell Games"),
                Component.m_237113_("Gohan won"), (byte) 0, true, 0x55CCFF, "", List.of(Component.m_237113_("+5000 zeni")),
                1, 8, Component.m_237113_("3 wins"), 6), Game.serverPlayer());
        // Reads the newest card from the tail of the CARDS queue, so a card already queued by an
        // earlier test does not break the check.
        assertEquals("cell_games", ((EventEndS2C) Peek.get(((java.util.Deque<?>) Peek.get(EventBannerHud.class, "CARDS")).peekLast(), "msg")).id,
                "the end card is queued");
        game.ticks(10);
        Game.save("event-end");
        assertEquals(errors, game.errors());
    }

    @Test
    void theEventHudCommandOpensTheEditorWhoseScaleIsSavedOnDone() {
        Main.Session game = Game.session();
        Game.closeScreen();
        game.chat("/eventhud");
        game.ticks(3);
        EventHudEditScreen editor = assertInstanceOf(EventHudEditScreen.class, Game.screen());
        float scale = EventFxConfig.get().trackerScale;
        // The call with amount 1 at (200, 120) must raise the saved scale by 0.05, capped at 1.5;
        // for example 1.0 becomes 1.05, while 1.48 stops at 1.5.
        editor.m_6050_(200, 120, 1);
        game.frame();
        Game.click("evsatec.events.hud.edit.done");

        // Reloading from disk shows the done button saved the value; the old scale is then written
        // back so later runs start from it.
        EventFxConfig.reload();
        assertEquals(Math.min(1.5F, scale + 0.05F), EventFxConfig.get().trackerScale, 1e-4, "the new size is kept in events/client.json");
        EventFxConfig.get().trackerScale = scale;
        EventFxConfig.save();
        Game.closeScreen();
    }

    @Test
    void theTrackButtonOfTheSelectedEventTracksIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // An untrack goes out first so cell_games is not already tracked and the click below has
        // to do the tracking.
        EventNetwork.sendToPlayer(new EventTrackS2C("cell_games", false), Game.serverPlayer());
        List<EventActionC2S> sent = Game.capture(EventActionC2S.class);
        EventNetwork.sendToPlayer(list(EventListS2C.FLAG_OPEN), Game.serverPlayer());
        game.frame();
        GalaxyButton track = (GalaxyButton) Peek.get(Peek.get(Game.screen(), "events"), "trackBtn");
        // The track button must be visible for the selected event before it is clicked.
        assertTrue(track.f_93624_, "the selected event shows its way-point with the track button");

        Game.click(track.m_252754_() + track.m_5711_() / 2.0, track.m_252907_() + track.m_93694_() / 2.0);

        EventActionC2S t = sent.stream().filter(m -> m.action == EventActionC2S.TRACK).findFirst().orElseThrow();
        assertEquals("cell_games", t.id);
        assertEquals("cell_games", EventClient.tracked());
        Game.closeScreen();
        EventNetwork.sendToPlayer(new EventTrackS2C("cell_games", false), Game.serverPlayer());
    }

    @Test
    void aCountPushSetsTheBadgeWhileTheTabIsClosed() {
        Game.session();
        Game.closeScreen();
        // No tab is opened, so the count must be stored while the tab is closed.
        EventNetwork.sendToPlayer(EventCountS2C.of(3), Game.serverPlayer());
        assertEquals(3, EventClient.activeCount());
    }
}
