/*
 * Checks how GpClient handles guild planet traffic. Opening the planets tab twice at once must
 * send a single VIEW request. A GpViewS2C is kept with its planets, its notice bumps noticeSerial,
 * and its war countdown is measured from when it arrives. An empty notice leaves the previous
 * text, serial and good flag in place. A GpQuestsS2C is stored with its own serial and reset
 * countdown.
 */
package com.evsatec.client.guildplanet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.client.base.BaseScreen;
import com.evsatec.guildplanet.GpActionC2S;
import com.evsatec.guildplanet.GpNetwork;
import com.evsatec.guildplanet.GpQuestsS2C;
import com.evsatec.guildplanet.GpViewS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class GpClientTest {
    @Test
    void openingThePlanetsTabAsksTheServerForTheViewAtMostTwiceASecond() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<GpActionC2S> sent = Game.capture(GpActionC2S.class);
        // Sleeping 550 ms first means any earlier request is more than 500 ms old, so the first
        // open is not itself held back.
        Thread.sleep(550);

        BaseScreen.openOnPlanets();
        BaseScreen.openOnPlanets();
        game.tick();

        assertEquals(1, sent.size(), "the second request inside 500 ms is not sent");
        assertEquals(GpActionC2S.VIEW, sent.get(0).action);
    }

    @Test
    void aPlanetViewIsKeptWithItsPlanetsNoticeAndCountdowns() {
        Main.Session game = Game.session();
        int serial = GpClient.noticeSerial();
        // The 120_000L war delay in this planet is the value the countdown check at the end is
        // bounded by.
        GpViewS2C.Planet namek = new GpViewS2C.Planet("namek", "Namek", 3, 7, "g1", "Kais", "KAI", 0xFF00FF00,
                60_000L, 10L, 5L, 0L, 0L, GpViewS2C.WAR_SCHEDULED, "g2", "Frieza Force", "FF", 0xFFFF0000,
                120_000L, "20:30", false);
        GpViewS2C view = new GpViewS2C(GpViewS2C.F_ENABLED | GpViewS2C.F_WAR, "g1", 2, 40, 1, 3, 30, 18, 23,
                2, 48, 60, 10, 3, 24, 60, 5F, List.of(namek), Component.m_237113_("War scheduled"), true);

        GpNetwork.sendToPlayer(view, Game.serverPlayer());
        game.tick();

        GpViewS2C got = GpClient.view();
        assertEquals("g1", got.myGuild);
        assertEquals("Frieza Force", GpClient.owner("namek").attackerName());
        assertTrue(GpClient.owner("namek").hasWar());
        assertEquals(serial + 1, GpClient.noticeSerial());
        assertEquals("War scheduled", GpClient.notice().getString());
        assertTrue(GpClient.noticeGood());
        // With 120_000 ms sent, the accepted range allows up to 20 s to pass between arrival and
        // this check.
        long left = GpClient.left(got.planets.get(0).warInMs());
        assertTrue(left > 100_000L && left <= 120_000L, "the war countdown runs from the snapshot's arrival");
    }

    @Test
    void anEmptyNoticeKeepsThePreviousOne() {
        Main.Session game = Game.session();
        GpNetwork.sendToPlayer(new GpViewS2C(GpViewS2C.F_ENABLED, "g1", 0, 1, 0, 3, 30, 18, 23, 2, 48, 60, 10, 3,
                24, 60, 5F, List.of(), Component.m_237113_("First"), false), Game.serverPlayer());
        // The serial is read after the first view, so only a change caused by the second view
        // would show.
        int serial = GpClient.noticeSerial();

        GpNetwork.sendToPlayer(new GpViewS2C(GpViewS2C.F_ENABLED, "g1", 0, 1, 0, 3, 30, 18, 23, 2, 48, 60, 10, 3,
                24, 60, 5F, List.of(), Component.m_237119_(), true), Game.serverPlayer());
        game.tick();

        assertEquals(serial, GpClient.noticeSerial());
        assertEquals("First", GpClient.notice().getString());
        // noticeGood stays false from the first view even though the second sent true. The flag is
        // therefore kept together with the text when the notice is empty.
        assertFalse(GpClient.noticeGood());
    }

    @Test
    void aPlanetQuestsSnapshotIsKeptWithItsQuests() {
        Main.Session game = Game.session();
        int serial = GpClient.questsSerial();

        GpNetwork.sendToPlayer(new GpQuestsS2C(1, "namek", Component.m_237113_("Namek"), 3_600_000L, 5,
                List.of(new GpQuestsS2C.Quest("q1", (byte) 0, "minecraft:emerald", 32L, 8L, 10, 500L, false)),
                Component.m_237119_(), true), Game.serverPlayer());
        game.tick();

        assertEquals(serial + 1, GpClient.questsSerial());
        assertEquals("namek", GpClient.quests().planetId);
        assertEquals(8L, GpClient.quests().quests.get(0).done());
        // A 3_600_000 ms reset checked against 3_500_000 leaves 100 s of slack for the time since
        // arrival.
        assertTrue(GpClient.questsLeft(GpClient.quests().resetMs) > 3_500_000L);
    }
}
