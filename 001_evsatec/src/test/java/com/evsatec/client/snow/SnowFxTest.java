/*
 * Checks that a particle definition delivered in the asset index under styles.snow can be looked
 * up by name from SnowFx, and that it runs as an emitter that ends on its own. PUFF emits 12
 * particles at once during an active time of 0.2 s, and each particle lives 0.3 s plus up to 0.2 s
 * if particle_random_1 stays between 0 and 1. The 45 ticks run in all, 2.25 s at 20 ticks per
 * second, are therefore well past both.
 */
package com.evsatec.client.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.assetsync.AssetIndexS2C;
import com.evsatec.assetsync.AssetNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class SnowFxTest {
    private static final String PUFF = "{\"particle_effect\": {\"description\": {\"identifier\": \"test:puff\","
            + " \"basic_render_parameters\": {\"material\": \"particles_alpha\", \"texture\": \"textures/particle/puff\"}},"
            + " \"components\": {\"minecraft:emitter_rate_instant\": {\"num_particles\": 12},"
            + " \"minecraft:emitter_lifetime_once\": {\"active_time\": 0.2},"
            + " \"minecraft:emitter_shape_sphere\": {\"radius\": 0.5},"
            + " \"minecraft:particle_lifetime_expression\": {\"max_lifetime\": \"0.3 + variable.particle_random_1 * 0.2\"},"
            + " \"minecraft:particle_initial_speed\": 2}}}";

    @Test
    void aDeliveredParticleRunsAsAnEmitterAndEndsWithItsLifetime() {
        Main.Session game = Game.session();
        int errors = game.errors();
        AssetNetwork.sendToPlayer(new AssetIndexS2C(91, List.of(), "{\"styles\": {\"snow\": {\"puff\": " + PUFF + "}}}"),
                Game.serverPlayer());

        // A name absent from the index returns null rather than failing.
        assertNotNull(SnowFx.def("puff"), "the index's particle is read");
        assertNull(SnowFx.def("missing"));
        SnowFx.play(game.player(), "puff", 1F, 0F, 1F, false, 1F, 0xFFFFFF, 10, 7L, null, 0F, null);
        // any() is true straight after play, before any tick.
        assertTrue(SnowFx.any());
        game.ticks(5);
        game.frame();

        game.ticks(40);
        // After 45 ticks in all, neither the emitter nor any of its particles may remain.
        assertFalse(SnowFx.any(), "the emitter and its particles are gone");
        assertEquals(errors, game.errors());
    }
}
