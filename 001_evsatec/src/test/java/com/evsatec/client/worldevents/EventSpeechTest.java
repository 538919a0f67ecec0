/*
 * Checks that an NPC speech line played over GalaxyNetwork sounds the mod's voice blip while its
 * text types out. blips() counts played sounds whose event id is EvsaTec.id("worldevents.blip"),
 * and the case compares the count taken before the line is sent with the count taken 40 ticks
 * later.
 */
package com.evsatec.client.worldevents;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evsatec.EvsaTec;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.WeSpeechS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

class EventSpeechTest {
    @BeforeAll
    static void pastTheTranslatorPrompt() {
        Game.pastTheTranslatorPrompt();
    }

    private static long blips(SoundManager sounds) {
        // Only AbstractSoundInstance entries with a non-null event are counted; other played
        // sounds are skipped rather than causing a failure.
        return sounds.played().stream().filter(s -> s instanceof AbstractSoundInstance a && a.event() != null
                && a.event().m_11660_().equals(EvsaTec.id("worldevents.blip"))).count();
    }

    @Test
    void anNpcLineTypesOutWithVoiceBlips() {
        Main.Session game = Game.session();
        Game.closeScreen();
        game.tick();
        SoundManager sounds = Game.mc().m_91106_();
        // The count before the line is sent is kept, so blips left by earlier cases do not count
        // toward the check.
        long before = blips(sounds);

        // The speaker is the player's own entity id, so the line plays near the listener.
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new WeSpeechS2C(game.player().m_19879_(), Component.m_237113_("Raditz"),
                Component.m_237113_("Kakarot, you have forgotten your mission!"), (byte) 0, 0xFFAA00, 60, 1.0F));
        game.ticks(40);

        // At least three new blips within 40 ticks show that the voice repeats as the text types
        // out, not just once.
        assertTrue(blips(sounds) > before + 2, "the speaker's voice blips while the line types out");
    }
}
