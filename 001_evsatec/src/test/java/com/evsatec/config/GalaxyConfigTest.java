/*
 * Checks the mod's two JSON config files, server.json and client.json, under GalaxyConfig.root().
 * It covers migration on load, clamping of out-of-range client values, and keeping a broken file
 * untouched. Cases that rewrite a file keep its text first and put it back in a finally block,
 * reloading afterwards, so later cases see the session's own config.
 */
package com.evsatec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

class GalaxyConfigTest {
    @Test
    void theStartWritesBothConfigsMigratedAndWithTheOneTimeSteps() throws IOException {
        Game.session();
        assertTrue(Files.exists(GalaxyConfig.root().resolve("server.json")));
        assertTrue(Files.exists(GalaxyConfig.root().resolve("client.json")));
        // After start-up, airCombo sits at config version 7 and npcKillTp at version 5.
        assertEquals(7, GalaxyConfig.server().combat.airCombo.configVersion);
        assertEquals(5, GalaxyConfig.server().npcKillTp.configVersion);
        ClientConfig c = GalaxyConfig.client();
        assertTrue(c.compactHudApplied && c.auraStyleMigrated && c.titleMenu.serverAddressFixed);
        // Reading the file shows the flag was saved to disk, not only set in memory.
        assertTrue(Files.readString(GalaxyConfig.root().resolve("client.json")).contains("\"compactHudApplied\": true"));
    }

    @Test
    void anOldServerFileIsMigratedAndSaved() throws IOException {
        Game.session();
        Path file = GalaxyConfig.root().resolve("server.json");
        String kept = Files.readString(file);
        try {
            // This file describes an older server config: airCombo at version 5, a grab cooldown
            // of 10 and npcKillTp at version 1 with empty maps.
            Files.writeString(file, "{\"combat\":{\"airCombo\":{\"configVersion\":5},\"grab\":{\"cooldownTicks\":10}},"
                    + "\"npcKillTp\":{\"configVersion\":1,\"bySource\":{},\"finalBySource\":{}}}");
            // Loading must migrate in memory, moving the cooldown from 10 to 60 and filling
            // bySource with invasion 0.2 and dungeon 0.4, and must also rewrite the file at
            // version 7.
            GalaxyConfig.loadServer();
            ServerConfig s = GalaxyConfig.server();
            assertEquals(60, s.combat.grab.cooldownTicks, "an untuned grab cooldown moves to 60");
            assertEquals(0.2, s.npcKillTp.bySource.get("invasion"), 1e-9);
            assertEquals(0.4, s.npcKillTp.bySource.get("dungeon"), 1e-9);
            assertTrue(Files.readString(file).contains("\"configVersion\": 7"));
        } finally {
            Files.writeString(file, kept);
            GalaxyConfig.loadServer();
        }
    }

    @Test
    void aReloadClampsTheClientFileAndLeavesABrokenFileAlone() throws IOException {
        Game.session();
        Path file = GalaxyConfig.root().resolve("client.json");
        String kept = Files.readString(file);
        try {
            // Out-of-range client values: strength 3.0 must come back as 1.0 and chatWaitMs 99999
            // as 10,000; the padded " Galaxy " aura style, not yet migrated, must come back as
            // "dmz".
            Files.writeString(file, "{\"impactFrameStrength\":3.0,\"translator\":{\"chatWaitMs\":99999},"
                    + "\"auraStyle\":\" Galaxy \",\"auraStyleMigrated\":false}");
            GalaxyConfig.loadClient();
            ClientConfig c = GalaxyConfig.client();
            assertEquals(1.0f, c.impactFrameStrength);
            assertEquals(10_000, c.translator.chatWaitMs);
            assertEquals("dmz", c.auraStyle);

            // With invalid JSON, a load followed by a save must leave the file's bytes exactly as
            // written.
            Files.writeString(file, "{ broken");
            GalaxyConfig.loadClient();
            GalaxyConfig.saveClient();
            assertEquals("{ broken", Files.readString(file), "a hand-edited file with an error is not overwritten");
        } finally {
            Files.writeString(file, kept);
            GalaxyConfig.loadClient();
        }
    }
}
