/*
 * Sends form reveal packets to the test player and watches the client side. A reveal with flags
 * 128 takes the camera and changes the drawn frame, a following reveal with duration 0 ends it,
 * and a reveal with flags 0 never takes the camera. A cinematic packet that arrives during a
 * reveal takes the camera over, and after it closes the camera type is back to first person.
 */
package com.evsatec.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.evsatec.client.EpicRevealClient;
import com.evsatec.net.CinematicS2C;
import com.evsatec.net.FormRevealS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.CameraType;
import net.minecraft.client.main.Main;

class EpicTimelineTest {
    /**
     * Only flags and duration change between calls. In these tests 128 gives the epic case, 0 does
     * not, and duration 0 is the back-to-base reveal that ends a form.
     */
    private static FormRevealS2C reveal(int flags, int duration) {
        return new FormRevealS2C(Game.serverPlayer().m_19879_(), "saiyan", "ssgrades", "ssj1", "", "", false,
                (byte) 0, 0xFFD040, duration, 0, flags, 0, 0);
    }

    @Test
    void anEpicRevealRunsItsCinematicUntilTheFormEnds() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The frame and the error count are taken before the packet, so the drawing and any new
        // client errors can be compared afterwards.
        BufferedImage before = game.frame();
        int errors = game.errors();

        GalaxyNetwork.sendToPlayer(reveal(128, 160), Game.serverPlayer());
        game.ticks(30);
        assertTrue(EpicRevealClient.cameraActive(), "the epic reveal takes the camera");
        BufferedImage shown = game.frame();
        Game.save("epic-reveal");
        // More than 500 changed pixels counts as the reveal being drawn.
        assertTrue(Game.differingPixels(before, shown) > 500, "the reveal is drawn");

        GalaxyNetwork.sendToPlayer(reveal(128, 0), Game.serverPlayer());
        game.tick();
        assertFalse(EpicRevealClient.cameraActive(), "back to base ends it");
        assertEquals(errors, game.errors());
    }

    @Test
    void aCinematicThatTakesOverTheRevealLeavesThePlayersViewAsItWas() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // First person is set here so the check after the cinematic can tell whether the view was
        // left changed.
        game.minecraft().f_91066_.m_92157_(CameraType.FIRST_PERSON);
        GalaxyNetwork.sendToPlayer(reveal(128, 160), Game.serverPlayer());
        game.tick();
        assertTrue(EpicRevealClient.cameraActive());

        GalaxyNetwork.sendToPlayer(new CinematicS2C((byte) 0, 64, 9898, new byte[] {1, 0, 2}, new byte[] {0, 1, 2},
                0, 0, 40, 0, 0f, (byte) 0, (byte) 0), Game.serverPlayer()); // a finisher takes the camera
        game.tick();
        assertFalse(EpicRevealClient.cameraActive(), "the reveal lets the finisher have it");
        Game.closeScreen(); // the finisher ends
        assertEquals(CameraType.FIRST_PERSON, game.minecraft().f_91066_.m_92176_(), "back in first person");
        // A duration-0 reveal ends the form so that client state does not leak into the next test.
        GalaxyNetwork.sendToPlayer(reveal(128, 0), Game.serverPlayer());
        game.tick();
    }

    @Test
    void aRevealWithoutTheEpicFlagIsNotEpic() {
        Main.Session game = Game.session();
        GalaxyNetwork.sendToPlayer(reveal(0, 120), Game.serverPlayer());
        game.tick();
        assertFalse(EpicRevealClient.cameraActive());
        // As above, the form is ended before the test returns.
        GalaxyNetwork.sendToPlayer(reveal(0, 0), Game.serverPlayer());
        game.tick();
    }
}
