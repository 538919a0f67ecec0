package com.evsatec.combos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

/** Heavy-attack requests, whose client job needs a 3D weapon set no test world has, cross the channel intact. */
class ComboNetworkTest {
    @Test
    void aHeavyAttackRequestReachesTheServerModule() {
        Game.session();
        List<HeavyAttackC2S> heavy = Game.capture(HeavyAttackC2S.class);

        ComboNetwork.sendToServer(new HeavyAttackC2S("weapon:z_sword", 2, 9321));

        assertEquals("weapon:z_sword", heavy.get(0).source);
        assertEquals(2, heavy.get(0).index);
        assertEquals(9321, heavy.get(0).target);
    }
}
