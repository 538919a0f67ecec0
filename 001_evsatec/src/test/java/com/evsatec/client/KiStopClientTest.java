/*
 * Exercises the client side of a ki stop session from both seats. As attacker, jump presses go
 * back against the blast; as defender, only the choices the server allows are sent. Server
 * messages go to the player, the client's private state is read through Peek, and the captured
 * KiStopC2S packets are checked for type, session and value. A type byte 3 message ends the
 * session in both tests.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.KiStopC2S;
import com.evsatec.net.KiStopS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class KiStopClientTest {
    /**
     * Builds a message for session 808 with the given type, attacker id and bar value. The
     * defender id is fixed at 9696, so passing the player's id as attacker puts the player in the
     * attacker seat.
     */
    private static KiStopS2C msg(int type, int attacker, float bar) {
        return new KiStopS2C((byte) type, 808, attacker, 9696, (byte) 1, 2f, 0x3388FF, 0xFFFFFF, 0, 65, 0,
                bar, 0.5f, -1, (byte) 0, 100, (byte) 0, (byte) 4, 4, 20, 10, 8, 99L);
    }

    @Test
    void theAttackerMashesTheJumpKeyAgainstTheStoppedBlast() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<KiStopC2S> sent = Game.capture(KiStopC2S.class);
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(msg(0, me, 0.5f), Game.serverPlayer());
        assertTrue(KiStopClient.active());
        assertEquals(808, Peek.get(KiStopClient.class, "session"));
        GalaxyNetwork.sendToPlayer(msg(1, me, 0.3f), Game.serverPlayer());
        assertEquals(0.3f, Peek.get(KiStopClient.class, "bar"));
        game.frame();
        Game.save("ki-stop");
        // After the type 1 update has moved the bar to 0.3, one jump press in the open session
        // gives exactly one outgoing packet.
        game.press("key.jump");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(2, sent.get(0).type);
        assertEquals(808, sent.get(0).session);
        GalaxyNetwork.sendToPlayer(msg(3, me, 0.3f), Game.serverPlayer());
        assertFalse(KiStopClient.active());
        assertEquals(errors, game.errors());
    }

    @Test
    void theDefenderMayOnlyPickTheChoicesTheServerAllows() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<KiStopC2S> sent = Game.capture(KiStopC2S.class);
        int me = game.player().m_19879_();

        // Here the player's id is the fourth argument and 9696 the third, the reverse of msg, so
        // the player takes the defender seat in session 809.
        GalaxyNetwork.sendToPlayer(new KiStopS2C((byte) 0, 809, 9696, me, (byte) 1, 2f, 0x3388FF, 0xFFFFFF, 0, 65, 0,
                0.5f, 0.5f, -1, (byte) 0, 100, (byte) 0, (byte) 0, 0, 20, 10, 8, 99L), Game.serverPlayer());
        // This type 2 message differs from the opening one only in the values 60 and (byte) 2.
        // After it, the right key sends nothing, while the back key sends type 1 with value 2.
        GalaxyNetwork.sendToPlayer(new KiStopS2C((byte) 2, 809, 9696, me, (byte) 1, 2f, 0x3388FF, 0xFFFFFF, 0, 65, 0,
                0.5f, 0.5f, -1, (byte) 0, 60, (byte) 2, (byte) 0, 0, 20, 10, 8, 99L), Game.serverPlayer());
        game.press("key.right");
        game.tick();
        assertTrue(sent.isEmpty(), "returning the blast is not allowed");
        game.press("key.back");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(1, sent.get(0).type);
        assertEquals(809, sent.get(0).session);
        assertEquals(2, sent.get(0).value, "the blast is consumed");
        GalaxyNetwork.sendToPlayer(new KiStopS2C((byte) 3, 809, 9696, me, (byte) 1, 2f, 0, 0, 0, 65, 0,
                0.5f, 0.5f, -1, (byte) 0, 0, (byte) 0, (byte) 4, 0, 0, 0, 0, 0L), Game.serverPlayer());
        assertFalse(KiStopClient.active());
    }
}
