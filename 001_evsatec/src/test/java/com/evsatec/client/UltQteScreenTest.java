package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.realms.RealmNetwork;
import com.evsatec.realms.UltQteC2S;
import com.evsatec.realms.UltQteS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class UltQteScreenTest {
    @Test
    void theUltimateSequenceSendsTheArrowForThePromptedStep() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<UltQteC2S> sent = Game.capture(UltQteC2S.class);
        int errors = game.errors();

        RealmNetwork.sendToPlayer(UltQteS2C.start(91, 9888, "Final Flash", 0xFFEE55, new byte[] {3, 1, 0}, 30),
                Game.serverPlayer());
        UltQteScreen screen = assertInstanceOf(UltQteScreen.class, Game.screen());
        assertEquals(91, screen.session);
        RealmNetwork.sendToPlayer(UltQteS2C.prompt(91, 1, 30), Game.serverPlayer());
        game.frame();
        Game.save("ult-qte");
        game.press("key.right");
        game.tick();

        assertEquals(91, sent.get(0).session);
        assertEquals(1, sent.get(0).step);
        assertEquals(1, sent.get(0).dir);
        RealmNetwork.sendToPlayer(UltQteS2C.end(91, (byte) 1, 3, 1, 3), Game.serverPlayer());
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }
}
