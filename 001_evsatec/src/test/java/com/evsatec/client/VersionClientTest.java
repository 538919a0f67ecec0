/*
 * Checks that starting a session is enough for the login hello to reach the server. REPORTED,
 * keyed by the value m_20148_ returns for the server player, must hold an entry with the expected
 * version string.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;
import com.evsatec.version.VersionNetwork;

class VersionClientTest {
    @Test
    void loggingInAnnouncesTheClientVersionToTheServer() {
        Game.session();
        VersionNetwork.Reported reported = VersionNetwork.REPORTED.get(Game.serverPlayer().m_20148_());
        assertNotNull(reported, "the hello sent at login reached the server");
        assertEquals("0.51.0", reported.version());
    }
}
