/*
 * Sets up capture lists for three client-to-server message types in a test session, sends one
 * message of each type over GalaxyNetwork.CHANNEL, and checks what arrived. The charge message
 * keeps its action 1 and hint entity id 4321, and each of the two messages built without arguments
 * arrives exactly once.
 */
package com.evsatec.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

/** Client messages whose senders no test here can drive still cross the channel with their values. */
class GalaxyNetworkTest {
    @Test
    void chargeZenkaiAndSkipMessagesReachTheServerModule() {
        Game.session();
        // The capture lists are set up before anything is sent, so no message is missed.
        List<ChargeC2S> charge = Game.capture(ChargeC2S.class);
        List<ZenkaiInputC2S> zenkai = Game.capture(ZenkaiInputC2S.class);
        List<ReferenceSkipC2S> skip = Game.capture(ReferenceSkipC2S.class);

        GalaxyNetwork.CHANNEL.sendToServer(new ChargeC2S((byte) 1, 4321));
        GalaxyNetwork.CHANNEL.sendToServer(new ZenkaiInputC2S());
        GalaxyNetwork.CHANNEL.sendToServer(new ReferenceSkipC2S());

        assertEquals(1, charge.get(0).action);
        assertEquals(4321, charge.get(0).hintEntityId);
        assertEquals(1, zenkai.size());
        assertEquals(1, skip.size());
    }
}
