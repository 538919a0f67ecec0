/*
 * Tests the racial ability client. Its key sends one PRESS packet and drops a repeat within its
 * cooldown. A RacialStateS2C sets the current ability and a remaining cooldown. RacialFxS2C
 * packets with START and END add and remove the napping state, and DENY moves the denial
 * timestamp, but only when the entity id is the player's own.
 */
package com.evsatec.client.racial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.racial.RacialAbility;
import com.evsatec.racial.RacialFxS2C;
import com.evsatec.racial.RacialKeyC2S;
import com.evsatec.racial.RacialNetwork;
import com.evsatec.racial.RacialStateS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class RacialClientTest {
    @Test
    void theRacialKeySendsAPressAndTheThrottleHoldsTheNext() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Sleeps 400 ms first so the first press is not inside a throttle window left by earlier
        // presses; the second press, one tick later, must be dropped.
        Thread.sleep(400);
        List<RacialKeyC2S> sent = Game.capture(RacialKeyC2S.class);
        game.press("key.evsatec.zenkai");
        game.tick();
        game.press("key.evsatec.zenkai");
        game.tick();
        assertEquals(1, sent.size(), "the second press within the key cooldown is dropped");
        assertEquals(RacialKeyC2S.PRESS, sent.get(0).action);
    }

    @Test
    void theStateDrawsTheAbilityIconWithItsCooldown() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // After this state packet, the remaining cooldown read at the current time must be above
        // 9000 ms.
        RacialNetwork.sendToPlayer(new RacialStateS2C((byte) RacialAbility.ZENKAI.ordinal(), true, 0, 0, 0, 200, 400, 300),
                Game.serverPlayer());
        assertEquals(RacialAbility.ZENKAI, RacialClient.ability);
        assertTrue(RacialClient.cooldownLeftMs(System.currentTimeMillis()) > 9000);
        game.frame();
        Game.save("racial-icon");
    }

    @Test
    void aStartEffectOnThePlayerRecordsItAndEndRemovesIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // The player's own entity id is used as the target of the effect, and isNapping is checked
        // for that id.
        int self = game.player().m_19879_();
        RacialNetwork.sendToPlayer(new RacialFxS2C(RacialFxS2C.START, self, (byte) RacialAbility.MAJIN_NAP.ordinal(), 100, 0),
                Game.serverPlayer());
        assertTrue(RacialClient.isNapping(self));
        game.frame();
        Game.save("racial-nap");
        RacialNetwork.sendToPlayer(new RacialFxS2C(RacialFxS2C.END, self, (byte) RacialAbility.MAJIN_NAP.ordinal(), 0, 0),
                Game.serverPlayer());
        assertFalse(RacialClient.isNapping(self));
        assertEquals(errors, game.errors());
    }

    @Test
    void aDeniedActivationMarksTheIconOnlyForThePlayer() {
        Main.Session game = Game.session();
        long before = RacialClient.denyMs;
        // An id 1000 above the player's stands for another entity, and denyMs must not change for
        // it.
        RacialNetwork.sendToPlayer(new RacialFxS2C(RacialFxS2C.DENY, game.player().m_19879_() + 1000,
                (byte) RacialAbility.ZENKAI.ordinal(), 0, 0), Game.serverPlayer());
        assertEquals(before, RacialClient.denyMs, "another player's denial is not shown");
        RacialNetwork.sendToPlayer(new RacialFxS2C(RacialFxS2C.DENY, game.player().m_19879_(),
                (byte) RacialAbility.ZENKAI.ordinal(), 0, 0), Game.serverPlayer());
        // With the player's own id, denyMs must move past the value read before.
        assertTrue(RacialClient.denyMs > before);
    }
}
