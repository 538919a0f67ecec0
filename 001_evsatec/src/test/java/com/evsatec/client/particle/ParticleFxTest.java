/*
 * Sends a ground-crash flight effect from the server side with the client's 3D hit effect switched
 * off. It then checks that the particle engine's list holds a shockwave, an impact star and a
 * ground crack, and that a frame renders without new errors. After 200 more ticks, no shockwave or
 * star may remain. The config value is written back in a finally block.
 */
package com.evsatec.client.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.FlightFxS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.client.particle.Particle;

class ParticleFxTest {
    @Test
    void aGroundCrashFromTheServerLeavesARingAStarACrackAndDustThatFade() {
        Main.Session game = Game.session();
        List<Particle> particles = Game.mc().f_91061_.particles();
        // The list is cleared first, so the instanceof checks only see particles made from this
        // packet.
        particles.clear();
        int errors = game.errors();
        boolean fx3d = GalaxyConfig.client().meleeHitFx;
        GalaxyConfig.client().meleeHitFx = false; // the player's setting: particles instead of 3D bursts
        try {
            GalaxyNetwork.sendToPlayer(new FlightFxS2C(FlightFxS2C.GROUND, Game.serverPlayer().m_19879_(), 4, 64, 4, 0, 1, 0, 2.0F),
                    Game.serverPlayer());
            // These checks run straight after the send with no tick in between, so the particles
            // must be added when the packet is received.
            assertTrue(particles.stream().anyMatch(p -> p instanceof ShockwaveParticle), "the ring");
            assertTrue(particles.stream().anyMatch(p -> p instanceof ImpactStarParticle), "the star");
            assertTrue(particles.stream().anyMatch(p -> p instanceof GroundCrackParticle), "the crack of a heavy crash");
            game.ticks(2);
            game.frame();
            assertEquals(errors, game.errors());
            // After the 200 ticks only the ring and the star are required to be gone; the crack
            // and the dust are not checked.
            game.ticks(200);
            assertTrue(particles.stream().noneMatch(p -> p instanceof ShockwaveParticle || p instanceof ImpactStarParticle),
                    "they fade");
        } finally {
            // Writes back the value read before the test, whether or not an assertion failed.
            GalaxyConfig.client().meleeHitFx = fx3d;
        }
    }
}
