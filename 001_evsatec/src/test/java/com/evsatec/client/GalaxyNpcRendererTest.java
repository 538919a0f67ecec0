/*
 * Checks that drawing a frame with an NPC carrying a skin hash makes the client send exactly one
 * skin request for that hash. The NPC is added under id 77006 and removed in a finally block.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.GalaxyNpcEntity;
import com.evsatec.npc.NpcSkinRequestC2S;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

class GalaxyNpcRendererTest {
    @Test
    void anNpcInTheLevelIsDrawnInTheFrameAndAsksForItsSkin() {
        Main.Session game = Game.session();
        int errors = game.errors();
        String hash = "00112233445566778899aabbccddeeff00112233";
        GalaxyNpcEntity npc = new GalaxyNpcEntity(GalaxyEntities.GALAXY_NPC.get(), game.minecraft().f_91073_);
        CompoundTag tag = new CompoundTag();
        // The NPC's data is saved to a tag, DbgSkin is set to the hash and the tag is loaded back,
        // so the skin arrives the way saved data would bring it.
        npc.m_7380_(tag);
        tag.m_128359_("DbgSkin", hash);
        npc.m_7378_(tag);
        npc.m_6034_(game.player().m_20185_() + 2, game.player().m_20186_(), game.player().m_20189_());
        // Capture starts before the NPC is added, so any request triggered by adding or drawing it
        // is seen.
        List<NpcSkinRequestC2S> asked = Game.capture(NpcSkinRequestC2S.class);
        game.minecraft().f_91073_.m_104627_(77006, npc);
        try {
            game.frame();
        } finally {
            // The NPC is removed in finally so a failing frame does not leave it in the level for
            // later tests.
            game.minecraft().f_91073_.m_171642_(77006, Entity.RemovalReason.DISCARDED);
        }

        // Exactly one request, with that hash, must have been sent.
        assertEquals(List.of(hash), asked.stream().map(a -> a.hash).toList());
        assertEquals(errors, game.errors());
    }
}
