/*
 * Tests the fight preferences on the client. The /fight screen toggles a flag, saves it locally
 * and sends it to the server with announce set. A forced FightPrefsS2C overrides the local flags,
 * and /fightcheck prints its checks to chat. Each test puts back what it changes.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.FightPrefsC2S;
import com.evsatec.net.FightPrefsS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class FightPrefsClientTest {
    @Test
    void theFightCommandSavesAndSendsThePreferences() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<FightPrefsC2S> sent = Game.capture(FightPrefsC2S.class);
        int errors = game.errors();
        // The mobs toggle is expected to flip the 4 bit, so XOR gives the new flags. For example,
        // local 5 becomes 1 and local 1 becomes 5.
        int expected = FightPrefsClient.localFlags() ^ 4;

        game.chat("/fight");
        game.ticks(2);
        assertInstanceOf(FightScreen.class, Game.screen());
        game.frame();
        Game.save("fight-prefs");
        // The button label shows the state before the click. If the new flags lack the 4 bit, the
        // button still reads options.on when clicked.
        Game.click("evsatec.fight.mobs: " + ((expected & 4) == 0 ? "options.on" : "options.off"));
        Game.click("evsatec.translate.save");

        assertEquals(expected, sent.get(0).flags);
        assertEquals(true, sent.get(0).announce);
        assertEquals(expected, FightPrefsClient.localFlags());
        // Flips vsMobs and saves the client config once more, so the change made by the click is
        // reversed on disk.
        GalaxyConfig.client().fight.vsMobs = !GalaxyConfig.client().fight.vsMobs;
        GalaxyConfig.saveClient();
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void preferencesForcedByTheServerWin() {
        GalaxyNetwork.sendToPlayer(new FightPrefsS2C((byte) 2, true), Game.serverPlayer());

        assertEquals(2, FightPrefsClient.flags());
        assertTrue(FightPrefsClient.forced());
        // Sends the local flags back unforced, so later tests see the client's own preferences
        // again.
        GalaxyNetwork.sendToPlayer(new FightPrefsS2C((byte) FightPrefsClient.localFlags(), false), Game.serverPlayer());
    }

    @Test
    void theFightcheckCommandPrintsTheChecksToChat() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();

        game.chat("/fightcheck");

        // Collects the text of every chat message and matches lines by prefix, so the values after
        // each label may vary.
        List<String> lines = game.minecraft().f_91065_.m_93076_().messages().stream()
                .map(m -> m.f_240363_().getString()).toList();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Combate de DB Galaxy")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Golpe cargado: ")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Patada: ")), lines.toString());
        assertEquals(errors, game.errors());
    }
}
