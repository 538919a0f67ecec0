package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.RiftS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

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
        assertEquals(155L, Peek.get(RiftFx.class, "seed"));
        BufferedImage shown = game.frame();
        Game.save("rift");
        assertTrue(Game.differingPixels(hud, shown) > 200, "the screen cracks");
        GalaxyNetwork.sendToPlayer(new RiftS2C(RiftS2C.END, 5, 0, 65, 0, 0, me, 9333), Game.serverPlayer());
        assertTrue((long) Peek.get(RiftFx.class, "exitMs") > 0);
        Thread.sleep(700);
        game.frame();
        assertFalse(RiftFx.active(), "the rift closes after its exit");
        assertEquals(errors, game.errors());
    }
}
