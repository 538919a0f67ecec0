/*
 * Exercises the client side of a clash. START packets open either a session or a bystander view,
 * STATE packets set the current prompt, key presses send input back, and END packets clear the
 * clash. The tests read ClashClient's session and ClashFx's VIEWS map and K_CORE value through
 * Peek, and compare captured frames to see that something was drawn. A START whose second argument
 * is the local player's value (me) yields a ClashSession and a ClashScreen, while one naming 9001
 * and 9002 only adds a view.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.client.clash.ClashFx;
import com.evsatec.client.clash.ClashSession;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.net.ClashEndS2C;
import com.evsatec.net.ClashInputC2S;
import com.evsatec.net.ClashStartS2C;
import com.evsatec.net.ClashStateS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class ClashClientTest {
    @Test
    void aClashPromptIsAnsweredWithItsIndexAndDirection() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The frame taken before the clash starts is the baseline for the later pixel comparison.
        BufferedImage world = game.frame();
        List<ClashInputC2S> sent = Game.capture(ClashInputC2S.class);
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new ClashStartS2C(404, me, 9797, (byte) 1, 400, 30, 6, 0x3399FF, 0xFF3333,
                false, 0f, 0), Game.serverPlayer());
        // The session is fetched once and its promptIndex is checked after the STATE arrives, so
        // the STATE must update this same object rather than replace it.
        ClashSession session = (ClashSession) Peek.get(ClashClient.class, "session");
        assertEquals(404, session.clashId);
        assertInstanceOf(ClashScreen.class, Game.screen());
        GalaxyNetwork.sendToPlayer(new ClashStateS2C(404, 12.5f, 4, (byte) 1, (byte) 2, (byte) 3, 30, (byte) 0, 0, 300),
                Game.serverPlayer());
        assertEquals(4, session.promptIndex);
        // The wait is 700 ms of wall-clock time, not game ticks, before the frame with the meter
        // and prompt is grabbed.
        Thread.sleep(700);
        BufferedImage shown = game.frame();
        Game.save("clash");
        assertTrue(Game.differingPixels(world, shown) > 500, "the clash meter and prompt are drawn");
        game.press("key.right");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(404, sent.get(0).clashId);
        assertEquals(4, sent.get(0).promptIndex);
        assertEquals(1, sent.get(0).direction);
        // After END, three ticks pass before the session is checked to be null, so the clearing
        // may happen on a tick rather than when the packet is handled.
        GalaxyNetwork.sendToPlayer(new ClashEndS2C(404, (byte) 3, (byte) -1, 0), Game.serverPlayer());
        game.ticks(3);
        assertNull(Peek.get(ClashClient.class, "session"));
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void aBystanderWatchesTheClashFromAfar() {
        Main.Session game = Game.session();
        int errors = game.errors();

        GalaxyNetwork.sendToPlayer(new ClashStartS2C(405, 9001, 9002, (byte) 0, 400, 30, 6, 0x3399FF, 0xFF3333,
                false, 0f, 0), Game.serverPlayer());

        assertNotNull(((Map<?, ?>) Peek.get(ClashFx.class, "VIEWS")).get(405));
        assertNull(Peek.get(ClashClient.class, "session"));
        game.ticks(2);
        // The bystander's clash 405 is ended so its view does not carry into later tests.
        GalaxyNetwork.sendToPlayer(new ClashEndS2C(405, (byte) 1, (byte) 0, 10), Game.serverPlayer());
        game.ticks(2);
        assertTrue(errors == game.errors());
    }

    @Test
    void clashesDroppedFromAFullTableTakeTheirCoresAlong() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // K_CORE is read as an int and passed with a clash id to Fx3D.find to look up that clash's
        // core.
        int core = (int) Peek.get(ClashFx.class, "K_CORE");
        // Twelve clashes between bystanders that run on 200 ticks past their 40-tick limit; the server
        // keeps resending their START.
        for (int t = 0; t <= 240; t += 40) {
            for (int id = 500; id < 512; id++) {
                GalaxyNetwork.sendToPlayer(new ClashStartS2C(id, 9000 + id, 9100 + id, (byte) 0, 40, 30, 6, 0x3399FF,
                        0xFF3333, false, 0f, 0), Game.serverPlayer());
            }
            // t runs 0, 40, 80, 120, 160, 200 and 240, which is seven rounds. The first six
            // advance 40 ticks and the last advances 1, so the clashes have run 241 ticks when
            // checked.
            game.ticks(t < 240 ? 40 : 1);
        }
        // Clash 500 still has its core at this point. The removals checked below therefore come
        // from the thirteenth START (id 512), not from the clashes' age.
        assertNotNull(Fx3D.find(core, 500));

        // Clash 512 has a 400-tick limit, and all twelve earlier ids 500 to 511 are expected to
        // lose their cores when it arrives.
        GalaxyNetwork.sendToPlayer(new ClashStartS2C(512, 9512, 9612, (byte) 0, 400, 30, 6, 0x3399FF, 0xFF3333,
                false, 0f, 0), Game.serverPlayer());
        for (int id = 500; id < 512; id++) {
            assertNull(Fx3D.find(core, id), "the core of clash " + id + " left with its view");
        }
        GalaxyNetwork.sendToPlayer(new ClashEndS2C(512, (byte) 3, (byte) -1, 0), Game.serverPlayer());
    }

    @Test
    void aStateForAnotherClashIsIgnored() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new ClashStartS2C(406, me, 9797, (byte) 2, 400, 30, 6, 0x3399FF, 0xFF3333,
                false, 0f, 0), Game.serverPlayer());
        // A STATE for clash 999 arrives while session 406 is open. Its prompt index 7 must not
        // reach the session.
        GalaxyNetwork.sendToPlayer(new ClashStateS2C(999, 50f, 7, (byte) 2, (byte) 0, (byte) 0, 30, (byte) 0, 0, 300),
                Game.serverPlayer());

        ClashSession session = (ClashSession) Peek.get(ClashClient.class, "session");
        assertEquals(406, session.clashId);
        assertTrue(session.promptIndex != 7, "the other clash's prompt was not applied");
        GalaxyNetwork.sendToPlayer(new ClashEndS2C(406, (byte) 3, (byte) -1, 0), Game.serverPlayer());
        game.ticks(2);
        Game.closeScreen();
    }
}
