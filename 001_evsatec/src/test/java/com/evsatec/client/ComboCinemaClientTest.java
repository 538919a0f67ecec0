/*
 * Checks three client-side fight cinematics sent through FightNetwork: combo cinemas, final blows
 * and team combos. Each test sends an opening packet that names the local player and reads the
 * stored message back through Peek to confirm the fields arrived. It then advances a few ticks and
 * saves a screenshot. Finally it sends the matching end packet and requires the session to be gone
 * and the error count to be unchanged.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.fight.ComboCinemaS2C;
import com.evsatec.fight.FightNetwork;
import com.evsatec.fight.FinalBlowS2C;
import com.evsatec.fight.TeamComboS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class ComboCinemaClientTest {
    @Test
    void aComboCinemaRunsItsShotsAndGivesTheCameraBack() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        int me = game.player().m_19879_();

        FightNetwork.sendToPlayer(new ComboCinemaS2C(ComboCinemaS2C.START, 501, me, 9292, (byte) 1, (byte) 2, 0xFF5522,
                60, 0, 64, 0, 45f, "", "Dragon Fist", "Goku", "", 1234L), Game.serverPlayer());
        // Combo cinema sessions are kept in a map keyed by the packet's id (501), and each entry
        // holds its packet under msg.
        Map<?, ?> sessions = (Map<?, ?>) Peek.get(ComboCinemaClient.class, "SESSIONS");
        ComboCinemaS2C got = (ComboCinemaS2C) Peek.get(sessions.get(501), "msg");
        assertEquals("Dragon Fist", got.name);
        assertEquals(9292, got.victimId);
        assertEquals(1234L, got.seed);
        game.ticks(5);
        Game.save("combo-cinema");
        // SESSIONS is checked empty right after end with no tick in between, so handling the end
        // packet removes the entry. The camera is only checked after one tick.
        FightNetwork.sendToPlayer(ComboCinemaS2C.end(501, me, 9292), Game.serverPlayer());

        assertTrue(((Map<?, ?>) Peek.get(ComboCinemaClient.class, "SESSIONS")).isEmpty());
        game.tick();
        assertFalse(SceneCamera.any(), "the camera is given back");
        assertEquals(errors, game.errors());
    }

    @Test
    void aFinalBlowRunsFromStartToEnd() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        int me = game.player().m_19879_();

        // type runs over 0, 1 and 2 with the same id 77. After each packet the single session
        // field on FinalBlowClient is read, so each kind leaves one session whose msg is the
        // latest packet.
        for (int type = 0; type <= 2; type++) {
            FightNetwork.sendToPlayer(new FinalBlowS2C((byte) type, 77, me, 9393, 20, 0, 64, 0, 30f, 0xAA33FF), Game.serverPlayer());
            FinalBlowS2C got = (FinalBlowS2C) Peek.get(Peek.get(FinalBlowClient.class, "session"), "msg");
            assertEquals(0xAA33FF, got.color);
            assertEquals(9393, got.victimId);
            game.ticks(3);
        }
        Game.save("final-blow");
        // END uses the constant FinalBlowS2C.END and puts 0 where the earlier packets had 20.
        FightNetwork.sendToPlayer(new FinalBlowS2C(FinalBlowS2C.END, 77, me, 9393, 0, 0, 64, 0, 30f, 0xAA33FF), Game.serverPlayer());
        game.ticks(2);

        assertNull(Peek.get(FinalBlowClient.class, "session"));
        assertEquals(errors, game.errors());
    }

    @Test
    void aTeamComboTakesTheCameraForItsMembers() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        int me = game.player().m_19879_();

        FightNetwork.sendToPlayer(new TeamComboS2C(TeamComboS2C.START, 33, me, 9494, 9595, 60, 0, 64, 0, 10f, 3f,
                0x2288FF, 0xFFAA00), Game.serverPlayer());
        // The team combo's packet is read from its single session. finisherId should be 9494, the
        // fourth argument, and color2 the last argument.
        TeamComboS2C got = (TeamComboS2C) Peek.get(Peek.get(TeamComboClient.class, "session"), "msg");
        assertEquals(9494, got.finisherId);
        assertEquals(0xFFAA00, got.color2);
        game.ticks(4);
        Game.save("team-combo");
        // One tick after end must be enough for the session to clear.
        FightNetwork.sendToPlayer(TeamComboS2C.end(33, me, 9494, 9595), Game.serverPlayer());
        game.tick();

        assertNull(Peek.get(TeamComboClient.class, "session"));
        assertEquals(errors, game.errors());
    }
}
