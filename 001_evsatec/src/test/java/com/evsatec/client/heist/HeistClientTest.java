/*
 * Drives heist packets from the server to this client in a live game session and checks what the
 * client keeps: a HUD state for each heist, carrier positions from track samples, and the flash
 * colour, flash time and radar ping set by effect packets. Each test sends packets with
 * HeistNetwork.sendToPlayer to the test server player. It then reads HeistClient's static fields
 * and its states() list directly, so this state is shared between tests. Tests that add a heist
 * send an ended state for its id afterwards to remove it.
 */
package com.evsatec.client.heist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.heist.HeistFxS2C;
import com.evsatec.heist.HeistItems;
import com.evsatec.heist.HeistNetwork;
import com.evsatec.heist.HeistStateS2C;
import com.evsatec.heist.HeistTrackS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

class HeistClientTest {
    /**
     * Builds an active heist in the carried phase with this client as hunter. The carrier's
     * dimension is taken from currentDim(), so the state and the track samples the tests send name
     * the same dimension.
     */
    private static HeistStateS2C carried(String id) {
        HeistStateS2C s = new HeistStateS2C();
        s.id = id;
        s.active = true;
        s.theme = "core";
        s.phase = HeistStateS2C.CARRIED;
        s.role = HeistStateS2C.HUNTER;
        s.secondsLeft = 90;
        s.carrierName = "Raider";
        s.carrierDim = HeistClient.currentDim();
        return s;
    }

    @Test
    void aHeistStateShowsTheHudAndAnEndedStateRemovesIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();

        HeistNetwork.sendToPlayer(carried("h1"), Game.serverPlayer());
        // The frame lets the HUD draw the new state before the screenshot is saved.
        game.frame();
        Game.save("heist-hud");

        // orElseThrow fails the test if no state with id h1 was stored from the packet.
        HeistClient.State st = HeistClient.states().stream().filter(s -> s.s.id.equals("h1")).findFirst().orElseThrow();
        assertEquals("Raider", st.s.carrierName);
        assertEquals(HeistItems.ARTIFACT.get(), st.stack.m_41720_(), "the HUD shows the theme's artifact");

        HeistNetwork.sendToPlayer(HeistStateS2C.ended("h1"), Game.serverPlayer());
        // This is checked right after sending, with no tick or frame in between, so the ended
        // state must remove the entry as soon as it is delivered.
        assertTrue(HeistClient.states().stream().noneMatch(s -> s.s.id.equals("h1")));
        // The error count taken at the start must be unchanged, so neither drawing nor removal
        // logged an error.
        assertEquals(errors, game.errors());
    }

    @Test
    void aTrackSampleGivesTheCarrierPosition() {
        Game.session();
        HeistNetwork.sendToPlayer(carried("h2"), Game.serverPlayer());
        HeistNetwork.sendToPlayer(new HeistTrackS2C("h2", HeistClient.currentDim(), 10, 64, -20), Game.serverPlayer());

        HeistClient.State st = HeistClient.states().stream().filter(s -> s.s.id.equals("h2")).findFirst().orElseThrow();
        // With one sample at (10, 64, -20) and a partial tick of 0, the position must be exactly
        // that sample's x and z.
        Vec3 pos = HeistClient.carrierPos(st, 0F);
        assertNotNull(pos);
        assertEquals(10, pos.f_82479_, 1e-6);
        assertEquals(-20, pos.f_82481_, 1e-6);
        // Ends h2 so its state does not stay in the shared state list for later tests.
        HeistNetwork.sendToPlayer(HeistStateS2C.ended("h2"), Game.serverPlayer());
    }

    @Test
    void aTrackBeforeItsStateIsDropped() {
        Game.session();
        // The track names a heist id that has no state yet, and no state may be created from it.
        HeistNetwork.sendToPlayer(new HeistTrackS2C("nobody", HeistClient.currentDim(), 1, 2, 3), Game.serverPlayer());
        assertTrue(HeistClient.states().stream().noneMatch(s -> s.s.id.equals("nobody")));
    }

    @Test
    void aRevealFlashesAndPlaysItsSoundForThePlayer() {
        Game.session();
        // Sounds that already played are recorded here and removed below, so only sounds started
        // by the reveal packet are searched.
        List<SoundInstance> before = Game.mc().m_91106_().played();
        HeistNetwork.sendToPlayer(new HeistFxS2C(HeistFxS2C.REVEAL, 0, 0, 0, 0), Game.serverPlayer());
        assertEquals(0xFFB070FF, HeistClient.flashColor);

        List<SoundInstance> played = Game.mc().m_91106_().played();
        played.removeAll(before);
        assertTrue(played.stream().anyMatch(s -> s instanceof AbstractSoundInstance a && a.event() == SoundEvents.f_11852_), played.toString());
    }

    @Test
    void aGotEffectFlashesGoldAndARadarPingIsPlaced() {
        Game.session();
        HeistNetwork.sendToPlayer(new HeistFxS2C(HeistFxS2C.GOT, 0, 0, 0, 0), Game.serverPlayer());
        assertEquals(0xFFFFC23D, HeistClient.flashColor);
        // A flashAt above zero shows that the flash start was recorded.
        assertTrue(HeistClient.flashAt > 0);

        // For RADAR the three numbers give the ping position (y is checked as 70), and the last
        // float is stored as radarClose.
        HeistNetwork.sendToPlayer(new HeistFxS2C(HeistFxS2C.RADAR, 5, 70, 6, 0.5F), Game.serverPlayer());
        assertEquals(70, HeistClient.radarPos.f_82480_, 1e-6);
        assertEquals(0.5F, HeistClient.radarClose);
    }
}
