/*
 * Drives the raid mission screen from a server menu packet. The screen must open on receipt, Enter
 * must send an action-2 message only when the packet marks the local member as leader, and the
 * leader's invite flow must reach a nearby player by two clicks. Each test closes any screen and
 * starts capturing RaidMenuC2S messages before sending the packet, so only that test's messages
 * are counted.
 */
package com.evsatec.client.raid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.RaidMenuC2S;
import com.evsatec.net.RaidMenuS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class RaidMissionScreenTest {
    /**
     * Builds one mission "buu" with one tier and one reward, a single member "Dev" and "Bulma" as
     * the only nearby name. The leader argument sets both the member's own flag and a packet-level
     * flag.
     */
    private static RaidMenuS2C menu(boolean leader) {
        RaidMenuS2C.Tier tier = new RaidMenuS2C.Tier("Normal", 1, 900, 300, 0xFF55AA,
                List.of(new RaidMenuS2C.Reward("zeni", "Zeni", "", 5000, 8000, 1, 1F, false, false)));
        RaidMenuS2C.Mission buu = new RaidMenuS2C.Mission("buu", 1, "Majin Buu", "The pink terror", "Earth",
                "Stop Buu.", "RAID", 0xFF77CC, true, false, false, 1, 4, "Lv 50", List.of("Defeat Buu"), List.of(),
                List.of("Everyone falls"), List.of(new RaidMenuS2C.Enemy("Buu", "", "", 1F, 0)), List.of(tier), 10, true,
                false);
        // The packet names "buu" again among its fields, and the leader test expects that same id
        // back as the arg of the start message.
        return new RaidMenuS2C(true, RaidMenuS2C.SECTION_RAIDS, "", 0, List.of(buu),
                List.of(new RaidMenuS2C.Member("Dev", leader, true, "")), leader, "buu", 0, false, "", List.of("Bulma"));
    }

    @Test
    void theMissionMenuOpensAndTheLeaderStartsTheSelectedMission() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<RaidMenuC2S> sent = Game.capture(RaidMenuC2S.class);

        GalaxyNetwork.sendToPlayer(menu(true), Game.serverPlayer());
        RaidMissionScreen screen = assertInstanceOf(RaidMissionScreen.class, Game.screen());
        game.tick();
        Game.save("raid-missions");

        // Enter is delivered straight to the screen object instead of through the client's key
        // handling.
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        // orElseThrow makes the test fail right here if Enter produced no message with action 2.
        RaidMenuC2S start = sent.stream().filter(m -> m.action == 2).findFirst().orElseThrow();
        assertEquals("buu", start.arg);
        assertEquals(0, start.value);
        // Any error counted by the session during the test, including one from drawing or the key
        // press, fails it.
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aMemberWhoIsNotLeaderCannotStart() {
        Game.session();
        Game.closeScreen();
        List<RaidMenuC2S> sent = Game.capture(RaidMenuC2S.class);
        GalaxyNetwork.sendToPlayer(menu(false), Game.serverPlayer());
        RaidMissionScreen screen = assertInstanceOf(RaidMissionScreen.class, Game.screen());
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        // The non-leader case is checked only by the absence of an action-2 message, so other
        // actions may still have been sent.
        assertTrue(sent.stream().noneMatch(m -> m.action == 2));
        Game.closeScreen();
    }

    @Test
    void theLeaderInvitesANearbyPlayer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<RaidMenuC2S> sent = Game.capture(RaidMenuC2S.class);
        GalaxyNetwork.sendToPlayer(menu(true), Game.serverPlayer());
        game.frame();
        // The clicks use fixed screen coordinates, so they depend on the layout drawn by the
        // preceding frame.
        Game.click(40, 203); // Invite
        game.frame();
        Game.save("raid-invite");
        // This click only finds Bulma because the frame between the two clicks draws the list that
        // the Invite click brought up.
        Game.click(40, 152); // Bulma in the nearby list
        RaidMenuC2S invite = sent.stream().filter(m -> m.action == 3).findFirst().orElseThrow();
        assertEquals("Bulma", invite.arg);
        Game.closeScreen();
    }
}
