/*
 * Checks that the tournament camera key acts only while the client holds a zone role. The hint
 * helper reads the translation key of the current overlay message, giving an empty string when
 * there is none or it is not translatable. With the fighter role, two presses yield the on and off
 * hints in either order. After the role is set to none and the overlay is blanked, a press leaves
 * a hint that equals neither.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.TournamentZoneS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

class TournamentCameraTest {
    private static String hint() {
        Component c = Game.mc().f_91065_.overlayMessage();
        return c != null && c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
    }

    @Test
    void theCameraKeyTogglesOnlyForAZoneMember() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The fighter role comes with a ring box from -5,60,-5 to 5,70,5 in the overworld.
        GalaxyNetwork.sendToPlayer(new TournamentZoneS2C(TournamentZoneS2C.ROLE_FIGHTER, "minecraft:overworld", new int[] {-5, 60, -5, 5, 70, 5},
                null, null, 200), Game.serverPlayer());
        try {
            game.press("key.evsatec.tournament_cam");
            game.tick();
            String first = hint();
            game.press("key.evsatec.tournament_cam");
            game.tick();
            String second = hint();
            assertEquals(java.util.Set.of("evsatec.tournament.cam_on", "evsatec.tournament.cam_off"), java.util.Set.of(first, second));

            GalaxyNetwork.sendToPlayer(new TournamentZoneS2C(TournamentZoneS2C.ROLE_NONE, "", null, null, null, 0), Game.serverPlayer());
            // Blanks the overlay so a leftover on or off hint cannot satisfy the checks below.
            Game.mc().f_91065_.m_93063_(Component.m_237113_(""), false);
            game.press("key.evsatec.tournament_cam");
            game.tick();
            assertNotEquals(first, hint(), "outside the zone the press is dropped");
            assertNotEquals(second, hint());
        } finally {
            // Resets the role to none even if an assertion fails, so other tests start outside the
            // zone.
            GalaxyNetwork.sendToPlayer(new TournamentZoneS2C(TournamentZoneS2C.ROLE_NONE, "", null, null, null, 0), Game.serverPlayer());
        }
    }
}
