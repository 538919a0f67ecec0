/*
 * Checks that the land and destroy-planet keys, pressed on the ground instead of in space, send no
 * SpaceActionC2S and leave the evsatec.space.msg.only_space hint as the overlay message.
 */
package com.evsatec.client.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.space.SpaceActionC2S;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.contents.TranslatableContents;

class SpaceInputTest {
    @Test
    void landingAndDestroyingOutsideSpaceSendNothingAndDestroyHints() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<SpaceActionC2S> sent = Game.capture(SpaceActionC2S.class);

        game.press("key.evsatec.land");
        game.tick();
        game.press("key.evsatec.destroy_planet");
        game.tick();

        // Capture began before both presses, so an empty list means neither key sent anything.
        assertTrue(sent.isEmpty(), "no space action from the ground");
        var hint = Game.mc().f_91065_.overlayMessage();
        assertEquals("evsatec.space.msg.only_space", ((TranslatableContents) hint.m_214077_()).m_237508_());
    }
}
