/*
 * Checks the client's limb state handling. LimbSettingsS2C and LimbStateS2C messages for the local
 * player fill LimbClient's settings and self state and draw the body HUD, and a BREAK LimbFxS2C
 * sets LimbFxClient's flash. The /bodyhud chat command writes the client config's limbs mode, and
 * LimbSettingsS2C.off() clears every stored injury and disables the system. Tests that change
 * shared state end by sending a healthy state or the off settings, or by restoring the earlier
 * mode.
 */
package com.evsatec.client.limbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.limbs.LimbFxS2C;
import com.evsatec.limbs.LimbNetwork;
import com.evsatec.limbs.LimbPart;
import com.evsatec.limbs.LimbSettingsS2C;
import com.evsatec.limbs.LimbStateS2C;
import com.evsatec.limbs.LimbStatus;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class LimbClientTest {
    @Test
    void aBrokenArmReachesTheBodyAndItsHud() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        int me = game.player().m_19879_();
        // Every part starts at 100 and the left arm drops to 20; the next message's third
        // argument, 1 << LEFT_ARM.index(), sets only that part's bit, which must read back as
        // BROKEN.
        byte[] hp = new byte[LimbPart.COUNT];
        java.util.Arrays.fill(hp, (byte) 100);
        hp[LimbPart.LEFT_ARM.index()] = 20;

        LimbNetwork.sendToPlayer(new LimbSettingsS2C(true, true, 900, 0.6f, 0.85f, 0.68f, 0.78f, 500,
                6f, true, 40, null, 2, true), Game.serverPlayer());
        LimbNetwork.sendToPlayer(new LimbStateS2C(me, hp, 1 << LimbPart.LEFT_ARM.index(), 0,
                new byte[LimbPart.COUNT], 0), Game.serverPlayer());

        // 900, the third settings argument, must come back as aimRingMs.
        assertEquals(900, LimbClient.settings().aimRingMs);
        assertEquals(20, LimbClient.self().hp(LimbPart.LEFT_ARM));
        assertEquals(LimbStatus.BROKEN, LimbClient.self().status(LimbPart.LEFT_ARM));
        BufferedImage shown = game.frame();
        Game.save("limb-hud");
        assertTrue(Game.differingPixels(hud, shown) > 200, "the body HUD is drawn");
        // A healthy state for the player must leave self() null, so no entry is kept for an
        // uninjured player.
        LimbNetwork.sendToPlayer(LimbStateS2C.healthy(me), Game.serverPlayer());
        assertEquals(null, LimbClient.self());
        assertEquals(errors, game.errors());
    }

    @Test
    void aBreakFxShowsItsPopupAndFlash() {
        Main.Session game = Game.session();
        int me = game.player().m_19879_();

        LimbNetwork.sendToPlayer(new LimbFxS2C(LimbFxS2C.BREAK, me, LimbPart.RIGHT_LEG.index(), 0, -1, 0), Game.serverPlayer());

        // The BREAK effect is expected to set flash to 14 and flashColor to 0xD01010; the 46 ticks
        // after it let the popup and flash play on.
        assertEquals(14, Peek.get(LimbFxClient.class, "flash"));
        assertEquals(0xD01010, Peek.get(LimbFxClient.class, "flashColor"));
        game.ticks(46);
    }

    @Test
    void theBodyhudCommandSetsTheMode() {
        Main.Session game = Game.session();
        Game.closeScreen();
        String before = GalaxyConfig.client().limbs.mode;

        game.chat("/bodyhud mini");

        assertEquals("mini", GalaxyConfig.client().limbs.mode);
        // Restores the earlier mode, or full when none was set, so later tests see the mode they
        // started with.
        game.chat("/bodyhud " + (before == null ? "full" : before));
    }

    @Test
    void turningLimbsOffForgetsEveryInjury() {
        Main.Session game = Game.session();
        int me = game.player().m_19879_();
        byte[] hp = new byte[LimbPart.COUNT];
        java.util.Arrays.fill(hp, (byte) 60);
        LimbNetwork.sendToPlayer(new LimbSettingsS2C(true, true, 900, 0.6f, 0.85f, 0.68f, 0.78f, 500,
                6f, true, 40, null, 2, true), Game.serverPlayer());
        // All parts at 60 with no status bits still counts as injured: any() must be true before
        // off() is sent.
        LimbNetwork.sendToPlayer(new LimbStateS2C(me, hp, 0, 0, new byte[LimbPart.COUNT], 0), Game.serverPlayer());
        assertTrue(LimbClient.any());

        LimbNetwork.sendToPlayer(LimbSettingsS2C.off(), Game.serverPlayer());

        assertEquals(null, LimbClient.self());
        assertEquals(false, LimbClient.enabled());
    }
}
