/*
 * Plays a world-event film on the client and checks both how it is shown and how it is skipped.
 * film() builds one scene, a title card plus an orbit shot around the server player, which both
 * cases send over GalaxyNetwork. EventCine.active() reports whether the film is running, and skips
 * reach the server as WeCineSkipC2S messages collected by Game.capture.
 */
package com.evsatec.client.worldevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.WeCineS2C;
import com.evsatec.net.WeCineSkipC2S;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class EventCineTest {
    @BeforeAll
    static void pastTheTranslatorPrompt() {
        // Runs once for the class through the test kit, before either case sends a film.
        Game.pastTheTranslatorPrompt();
    }

    private static WeCineS2C film() {
        // The title card runs from tick 0 to 200, and an orbit shot of 200 follows around the
        // server player.
        return WeCineS2C.scene(Component.m_237113_("The Saiyans arrive"), Component.m_237113_("East City"), 0xFFAA00,
                WeCineS2C.GRADE_MENACE).title(0, 200).orbit(200, Game.serverPlayer(), 4F, 6F, 1F, 2F, 0F, 90F, 1.5F);
    }

    @Test
    void aWorldEventFilmShowsItsBarsAndTitleCard() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), film());
        // Thirty ticks let the film start and draw before the frame is compared with the plain
        // HUD.
        game.ticks(30);

        assertTrue(EventCine.active());
        BufferedImage shown = game.frame();
        Game.save("world-event-cine");
        assertTrue(Game.differingPixels(hud, shown) > 2000, "letterbox bars and the title card are drawn");
        // The stop takes effect without a tick, so active() is already false on the next line.
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), WeCineS2C.stop());
        assertFalse(EventCine.active());
        assertEquals(errors, game.errors());
    }

    @Test
    void holdingSneakSkipsTheFilmAndTellsTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<WeCineSkipC2S> skips = Game.capture(WeCineSkipC2S.class);

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), film());
        // Sneak is pressed once per tick for at most 14 ticks, and the loop ends as soon as the
        // film stops, so a skip that never happens fails on active() rather than hanging. Even
        // when sneak is pressed several times, exactly one skip message must reach the server.
        for (int i = 0; i < 14 && EventCine.active(); i++) {
            game.press("key.sneak");
            game.tick();
        }

        assertFalse(EventCine.active());
        assertEquals(1, skips.size());
    }
}
