/*
 * Tests the rift effect on the client in two ways. The first sends a start message between the
 * player and entity 9333, checks the effect's private fields, and checks that a frame differs from
 * one taken before. It then sends the end message, waits past the exit and checks that the effect
 * is gone. The second calls the private drawShards method through reflection with a recording
 * GuiGraphics, steps time one millisecond at a time, and checks that each step's shards match the
 * previous step's in order and position.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.RiftS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;

import org.joml.Matrix4f;

class RiftFxTest {
    @Test
    void aRiftOpensBetweenItsFightersAndCloses() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new RiftS2C(RiftS2C.START, 5, 0, 65, 0, 600, me, 9333), Game.serverPlayer());
        assertTrue(RiftFx.active());
        assertEquals(9333, Peek.get(RiftFx.class, "entityB"));
        // The shard test below passes this same seed value, 155, straight to drawShards.
        assertEquals(155L, Peek.get(RiftFx.class, "seed"));
        BufferedImage shown = game.frame();
        Game.save("rift");
        assertTrue(Game.differingPixels(hud, shown) > 200, "the screen cracks");
        GalaxyNetwork.sendToPlayer(new RiftS2C(RiftS2C.END, 5, 0, 65, 0, 0, me, 9333), Game.serverPlayer());
        // The end message sets a positive exit time. The 700 ms sleep and one more frame let the
        // closing run out in real time before active is checked.
        assertTrue((long) Peek.get(RiftFx.class, "exitMs") > 0);
        Thread.sleep(700);
        game.frame();
        assertFalse(RiftFx.active(), "the rift closes after its exit");
        assertEquals(errors, game.errors());
    }

    @Test
    void arrivalShardsStayInPlaceWhileEarlierShardsFadeOut() throws Exception {
        Method draw = RiftFx.class.getDeclaredMethod("drawShards", GuiGraphics.class, int.class, int.class, float.class, long.class);
        draw.setAccessible(true);
        List<float[]> before = null;
        // Late in the fall, 1 ms steps of a 1100 ms run, while the first shards fade out one by one.
        for (int step = 900; step < 1000; step++) {
            List<float[]> shards = new ArrayList<>();
            // Built on a 1 by 1 image with one fill method overridden, so nothing real is drawn
            // and each qualifying fill only records the pose translation.
            GuiGraphics g = new GuiGraphics(null, new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)) {
                @Override
                public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
                    // A shard's body is its one fill taller than a pixel; its place is the pose's translation.
                    if (y2 - y1 > 1) {
                        Matrix4f m = m_280168_().m_85850_().m_252922_();
                        shards.add(new float[]{m.m30(), m.m31()});
                    }
                }
            };
            // Progress is the fraction step/1100, for example 900/1100, about 0.818, on the first
            // pass. The screen size is 480 by 270 and the seed is 155.
            draw.invoke(null, g, 480, 270, step / 1100f, 155L);
            if (before != null) {
                // Every shard still drawn is one drawn a step earlier, in the same order, a pixel or two away.
                int k = 0;
                for (float[] s : shards) {
                    while (k < before.size() && Math.abs(before.get(k)[0] - s[0]) + Math.abs(before.get(k)[1] - s[1]) > 3) k++;
                    assertTrue(k++ < before.size(), "a shard jumped at step " + step);
                }
            }
            before = shards;
        }
    }
}
