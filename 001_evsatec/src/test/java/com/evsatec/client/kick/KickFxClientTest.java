/*
 * Sends one KickFxS2C down the kick channel for a landed METEOR kick by the local player against
 * target 9191, then checks the client's reaction. KickHud must hold the move's popup key as
 * translatable text, EnemyTarget must switch to 9191, KickFxClient must start a camera shake, and
 * the frame must differ from the one taken before. Fields are read by name through Peek.
 */
package com.evsatec.client.kick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.evsatec.client.EnemyTarget;
import com.evsatec.kick.KickFxS2C;
import com.evsatec.kick.KickMove;
import com.evsatec.kick.KickNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

class KickFxClientTest {
    @Test
    void aLandedSpecialKickShowsItsMoveAndMarksTheTarget() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The frame taken before the packet is the baseline; more than 100 changed pixels
        // afterwards counts as the popup being drawn.
        BufferedImage hud = game.frame();
        int errors = game.errors();
        int me = game.player().m_19879_();

        KickNetwork.CHANNEL.send(Game.toPlayer(), new KickFxS2C(KickFxS2C.KICK, KickMove.METEOR, 1, me, 9191,
                0, 65, 0, 90f, 1f, 0f));

        Component text = (Component) Peek.get(KickHud.class, "text");
        assertEquals(KickMove.METEOR.popupKey(), ((TranslatableContents) text.m_214077_()).m_237508_());
        assertEquals(9191, Peek.get(EnemyTarget.class, "targetId"));
        assertTrue((int) Peek.get(KickFxClient.class, "shakeTicks") > 0, "the camera lurches");
        BufferedImage shown = game.frame();
        Game.save("kick-popup");
        assertTrue(Game.differingPixels(hud, shown) > 100, "the kick popup is drawn");
        // Twenty-four more ticks let the popup and shake run on, so errors thrown while they play
        // are counted too.
        game.ticks(24);
        assertEquals(errors, game.errors());
    }
}
