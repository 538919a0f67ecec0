/*
 * Covers the arena client. This includes the radar path that sends OPEN, the menu screen that
 * ArenaMenuS2C opens, queue and match HUD packets, the result card and spectating. It also checks
 * that the menu does not show while a match HUD is active. menu() builds a menu packet with two
 * copies of one mode card and one leaderboard entry. send() routes packets through ArenaNetwork to
 * the server-side player so the client receives them as it would in play. Drawing is checked by
 * counting the pixels that differ between frames taken before and after a packet. The static hud
 * and result fields of ArenaClient are read or reset directly.
 */
package com.evsatec.client.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.arena.ArenaActionC2S;
import com.evsatec.arena.ArenaHudS2C;
import com.evsatec.arena.ArenaMenuS2C;
import com.evsatec.arena.ArenaNetwork;
import com.evsatec.arena.ArenaPlayerInfo;
import com.evsatec.arena.ArenaQueueS2C;
import com.evsatec.arena.ArenaResultS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.main.Main;

class ArenaClientTest {
    private static ArenaMenuS2C menu() {
        // The same card is listed twice, giving two modes with identical data. Its id "1v1" is
        // what the ranked click sends back.
        var card = new ArenaMenuS2C.ModeCard("1v1", 1340, "gold", 0xFFFFD700, 3, 0.4f, 1400, 12, 5, 3, 7, 4, 9, 1400);
        var leader = new ArenaMenuS2C.Leader("Goku", 2100, "master", 0xFFAA00FF, 6, 80, 12);
        return new ArenaMenuS2C(true, 2, 0L, true, true, true, true, List.of(card, card), "", false, 0, 0, "",
                List.of(leader), List.of(), List.of(), List.of());
    }

    private static void send(Object msg) {
        ArenaNetwork.sendToPlayer(msg, Game.serverPlayer());
    }

    @Test
    void theRadarArenaButtonAsksTheServerForTheMenu() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ArenaActionC2S> sent = Game.capture(ArenaActionC2S.class);

        game.minecraft().m_91152_(new PauseScreen(true)); // Esc opens the radar
        Game.tap(GLFW.GLFW_KEY_9); // 9: gear
        Game.tap(GLFW.GLFW_KEY_DOWN); // down: arena
        Game.tap(GLFW.GLFW_KEY_ENTER); // enter: its first button, arena

        // Choosing arena closes the radar and sends OPEN exactly once.
        assertNull(Game.screen());
        assertEquals(1, sent.size());
        assertEquals(ArenaActionC2S.OPEN, sent.get(0).action);
    }

    @Test
    void theMenuOpensRefreshesAndJoinsTheRankedQueue() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<ArenaActionC2S> sent = Game.capture(ArenaActionC2S.class);

        send(menu());
        assertInstanceOf(ArenaMenuScreen.class, Game.screen());
        // Forty ticks give the open menu time to send at least one REFRESH by itself. The list is
        // cleared afterwards so the join click is counted alone.
        game.ticks(40);
        Game.save("arena-menu");
        assertTrue(sent.stream().anyMatch(m -> m.action == ArenaActionC2S.REFRESH), "the menu keeps itself fresh");

        sent.clear();
        Game.click(90, 152); // ranked 1v1
        assertEquals(1, sent.size());
        assertEquals(ArenaActionC2S.JOIN, sent.get(0).action);
        assertEquals("1v1", sent.get(0).text);
        // flag is true because the click was on the ranked button.
        assertTrue(sent.get(0).flag);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void theQueueShowsOnTheHudAndInTheMenuWithALeaveButton() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();
        send(new ArenaQueueS2C(true, "2v2", false, 12, 4, ""));
        BufferedImage hud = game.frame();
        Game.save("arena-queue-hud");
        // More than 200 differing pixels counts as the searching line being drawn on the HUD.
        assertTrue(Game.differingPixels(before, hud) > 200, "the searching line is drawn");

        List<ArenaActionC2S> sent = Game.capture(ArenaActionC2S.class);
        send(menu());
        game.frame();
        Game.click(90, 217); // cancel the search
        // Only the last captured action is checked, since the open menu may have sent refreshes
        // before the click.
        assertEquals(ArenaActionC2S.LEAVE, sent.get(sent.size() - 1).action);
        // A not-searching queue packet is sent so the search state is not left behind.
        send(new ArenaQueueS2C(false, "", false, 0, 0, ""));
        Game.closeScreen();
    }

    @Test
    void anActiveMatchHudClosesTheMenuAndOffHidesIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();
        send(menu());
        var me = new ArenaPlayerInfo(UUID.randomUUID(), "Dev", 1340, "gold", 0xFFFFD700, 3, 0.8f, true);
        var foe = new ArenaPlayerInfo(UUID.randomUUID(), "Cell", 1500, "gold", 0xFFFFD700, 3, 0.5f, true);
        send(new ArenaHudS2C(true, "desert", "1v1", true, ArenaHudS2C.STAGE_FIGHT, 2, 3, 1, 0, 55, 0,
                List.of(me), List.of(foe)));

        // A match HUD arriving while the menu is open must close the menu.
        assertNull(Game.screen(), "the match closes the menu");
        BufferedImage hud = game.frame();
        Game.save("arena-match-hud");
        assertTrue(Game.differingPixels(before, hud) > 500, "the top bar is drawn");
        send(ArenaHudS2C.off());
        // off() must null ArenaClient.hud, and the next frame must differ from the HUD frame by
        // more than 500 pixels.
        assertNull(ArenaClient.hud);
        assertTrue(Game.differingPixels(hud, game.frame()) > 500, "off hides the HUD");
    }

    @Test
    void theResultCardShowsAfterAMatch() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();
        send(new ArenaResultS2C(ArenaResultS2C.WIN, "1v1", true, "desert", 3, 1, 0, 1340, 1362, "gold", "gold",
                3, 3, 0xFFFFD700, 0.6f, 1400, 250, List.of(new ArenaResultS2C.Stat("Dev", 0, 420, 3, 1))));
        BufferedImage card = game.frame();
        Game.save("arena-result");
        assertTrue(Game.differingPixels(before, card) > 1000, "the result card is drawn");
        // result is static and is cleared by hand so the card does not stay drawn after this test.
        ArenaClient.result = null;
    }

    @Test
    void aLiveMatchRowSpectatesThatMatch() {
        Main.Session game = Game.session();
        Game.closeScreen();
        var live = new ArenaMenuS2C.Live("1v1", true, "Goku", "Vegeta", 2, 1, "desert", "m-42");
        ArenaMenuS2C base = menu();
        // The menu is rebuilt with the live match in the third of the four trailing lists. Its
        // cards and leaders are copied from menu().
        send(new ArenaMenuS2C(true, 2, 0L, true, true, true, true, base.cards, "", false, 0, 0, "", base.top1v1,
                List.of(), List.of(live), List.of()));
        game.frame();
        List<ArenaActionC2S> sent = Game.capture(ArenaActionC2S.class);
        Game.click(320, 156); // watch
        assertNull(Game.screen());
        assertEquals(ArenaActionC2S.SPECTATE, sent.get(0).action);
        // Watch closes the menu and sends SPECTATE carrying the match id "m-42".
        assertEquals("m-42", sent.get(0).text);
    }

    @Test
    void theMenuDoesNotOpenOverAMatch() {
        Main.Session game = Game.session();
        Game.closeScreen();
        var me = new ArenaPlayerInfo(UUID.randomUUID(), "Dev", 1340, "gold", 0xFFFFD700, 3, 1f, true);
        send(new ArenaHudS2C(true, "desert", "1v1", true, ArenaHudS2C.STAGE_PREPARING, 1, 3, 0, 0, 5, 0,
                List.of(me), List.of(me)));
        // A menu sent while a HUD in STAGE_PREPARING is active must not open, so the preparing
        // stage already counts as a match. After off() the same menu opens.
        send(menu());
        assertNull(Game.screen());
        send(ArenaHudS2C.off());
        send(menu());
        assertInstanceOf(ArenaMenuScreen.class, Game.screen());
        Game.closeScreen();
    }
}
