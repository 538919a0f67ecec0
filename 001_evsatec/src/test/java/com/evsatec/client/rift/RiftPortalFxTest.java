/*
 * Checks portal effects driven by RiftPortalS2C packets. An open packet for portal 41 must
 * register it in RiftPortalFx's PORTALS map. A cross packet flagged as the player's own must set
 * flashStrength to 1, and a close without animation must remove the entry at once. The private
 * fields are read by name through Peek.
 */
package com.evsatec.client.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.evsatec.rift.RiftNetwork;
import com.evsatec.rift.RiftPortalS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.world.phys.Vec3;

class RiftPortalFxTest {
    /**
     * Places the portal 3 blocks along x from the player, in the player's current dimension. Only
     * the action and the own-crossing flag vary between calls.
     */
    private static RiftPortalS2C portal(byte action, boolean self) {
        Main.Session game = Game.session();
        Vec3 at = game.player().m_20182_();
        String dim = game.minecraft().f_91073_.m_46472_().m_135782_().toString();
        return new RiftPortalS2C(action, 41, dim, at.f_82479_ + 3, at.f_82480_, at.f_82481_, 4, 2, 7, 0x8844FF,
                0xFFCCFF, 40, 600, 1, 4, self, true);
    }

    @Test
    void anOpenPortalNearbyShowsTheHintAndCrossingFlashes() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        RiftNetwork.sendToPlayer(portal(RiftPortalS2C.OPEN, false), Game.serverPlayer());
        game.frame();
        Game.save("rift-portal-open");
        assertTrue(((java.util.Map<?, ?>) Peek.get(RiftPortalFx.class, "PORTALS")).containsKey(41));

        RiftNetwork.sendToPlayer(portal(RiftPortalS2C.CROSS, true), Game.serverPlayer());
        game.frame();
        Game.save("rift-portal-crossed");

        // The cast to float expects Peek to return a boxed Float for this field.
        assertEquals(1.0F, (float) Peek.get(RiftPortalFx.class, "flashStrength"), "the own crossing flashes at full strength");

        RiftNetwork.sendToPlayer(RiftPortalS2C.close(41, false), Game.serverPlayer());
        // The check runs right after the close packet, with no frame in between.
        assertTrue(!((java.util.Map<?, ?>) Peek.get(RiftPortalFx.class, "PORTALS")).containsKey(41), "a close without animation drops it");
        assertEquals(errors, game.errors());
    }
}
