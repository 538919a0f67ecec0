/*
 * Covers the client side of ki links. A list message from the server fills KiLinkClient's damage
 * multiplier and technique list. The picker screen opened for a combo must send a SET message
 * naming the chosen combo and technique. A FIRE event must show a popup carrying the technique
 * name and colour.
 */
package com.evsatec.client.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.client.UiFxClient;
import com.evsatec.fight.FightNetwork;
import com.evsatec.fight.KiLinkC2S;
import com.evsatec.fight.KiLinkS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class KiLinkClientTest {
    @Test
    void aComboIsLinkedToTheTechniquePickedFromTheServersList() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<KiLinkC2S> sent = Game.capture(KiLinkC2S.class);
        int errors = game.errors();

        FightNetwork.sendToPlayer(KiLinkS2C.list(true, 1.5f,
                List.of(new KiLinkS2C.Tech("kamehameha", "Kamehameha", (byte) 1, 0x33AAFF, 40, 100)),
                List.of(new KiLinkS2C.Link((byte) 0, "goku_rush", ""))), Game.serverPlayer());
        assertEquals(1.5f, KiLinkClient.damageMultiplier());
        assertEquals("Kamehameha", KiLinkClient.techs().get(0).name());
        KiLinkClient.openPicker((byte) 0, "goku_rush", Component.m_237113_("Dragon Rush"), 0xFF8800);
        KiLinkScreen screen = assertInstanceOf(KiLinkScreen.class, Game.screen());
        game.frame();
        Game.save("ki-link-picker");
        // The click point comes from the screen's own panel fields read through Peek: centred
        // horizontally and 42 pixels above the bottom edge. With one technique listed, the test
        // expects this point to pick it.
        int px = (int) Peek.get(screen, "px"), py = (int) Peek.get(screen, "py");
        int pw = (int) Peek.get(screen, "pw"), ph = (int) Peek.get(screen, "ph");
        Game.click(px + pw / 2.0, py + ph - 42);

        // Other actions may also be in sent, so the first SET is taken; orElseThrow fails the test
        // if none was sent.
        KiLinkC2S set = sent.stream().filter(m -> m.action == KiLinkC2S.SET).findFirst().orElseThrow();
        assertEquals("goku_rush", set.combo);
        assertEquals("kamehameha", set.technique);
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void aFiredKiLinkPopsItsTechniqueName() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int me = game.player().m_19879_();

        FightNetwork.sendToPlayer(KiLinkS2C.event(KiLinkS2C.FIRE, me, 9123, "Kamehameha", 0xFF33AAFF), Game.serverPlayer());

        // The popup text is the sent name with "+ " before it and "!" after it. 0xFF33AAFF is sent
        // and 0x33AAFF is expected back.
        assertEquals("+ Kamehameha!", ((Component) Peek.get(UiFxClient.class, "popup")).getString());
        assertEquals(0x33AAFF, Peek.get(UiFxClient.class, "popupColor"));
        game.ticks(32);
    }
}
