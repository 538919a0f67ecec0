/*
 * Follows a zenkai prompt through the client. A PROMPT packet sets ZenkaiClient's private timing
 * fields, and pressing the zenkai key then sends one RacialKeyC2S. An AWAKEN packet afterwards
 * zeroes promptEndMs and records the player in the AWAKENING map.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.ZenkaiS2C;
import com.evsatec.racial.RacialKeyC2S;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class ZenkaiClientTest {
    @Test
    void aZenkaiPromptIsAnsweredWithTheAwakenKeyAndAwakeningClosesIt() {
        Main.Session game = Game.session();
        // The screen is closed so the key press below reaches the game rather than a menu.
        Game.closeScreen();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new ZenkaiS2C(ZenkaiS2C.PROMPT, me, 60), Game.serverPlayer());
        long start = (long) Peek.get(ZenkaiClient.class, "promptStartMs");
        // With 60 in the packet, promptEndMs must be exactly 3000 ms after promptStartMs.
        assertEquals(start + 3000, Peek.get(ZenkaiClient.class, "promptEndMs"));
        game.frame();
        Game.save("zenkai-prompt");
        // Capturing starts before the key press, so only packets caused by that press are counted.
        List<RacialKeyC2S> sent = Game.capture(RacialKeyC2S.class);
        game.press("key.evsatec.zenkai");
        game.tick();
        assertEquals(1, sent.size(), "the AWAKEN key answers the prompt");
        GalaxyNetwork.sendToPlayer(new ZenkaiS2C(ZenkaiS2C.AWAKEN, me, 10), Game.serverPlayer());
        // AWAKEN resets promptEndMs to 0, which ends the prompt window.
        assertEquals(0L, Peek.get(ZenkaiClient.class, "promptEndMs"));
        assertTrue(((Map<?, ?>) Peek.get(ZenkaiClient.class, "AWAKENING")).containsKey(me));
        game.ticks(40);
        assertEquals(errors, game.errors());
    }
}
