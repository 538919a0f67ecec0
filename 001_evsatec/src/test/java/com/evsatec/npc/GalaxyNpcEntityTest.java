/*
 * Saves a galaxy NPC, writes a skin hash and a slim flag into the saved tag, loads that tag into a
 * second NPC and checks both values. It then renders the loaded NPC once and expects exactly one
 * skin request, carrying the same hash, with no new client errors.
 */
package com.evsatec.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

class GalaxyNpcEntityTest {
    @Test
    void aSavedSkinNpcLoadsAndItsFirstRenderAsksTheServerForTheSkin() {
        Game.session();
        Minecraft mc = Game.mc();
        String hash = "fedcba9876543210fedcba9876543210fedcba98";
        GalaxyNpcEntity saved = GalaxyEntities.GALAXY_NPC.get().m_20615_(mc.f_91073_);
        CompoundTag tag = new CompoundTag();
        // The tag comes from a saved NPC, so the two skin keys are added on top of a full entity
        // record.
        saved.m_7380_(tag);
        tag.m_128359_("DbgSkin", hash);
        tag.m_128379_("DbgSkinSlim", true);

        GalaxyNpcEntity npc = GalaxyEntities.GALAXY_NPC.get().m_20615_(mc.f_91073_);
        npc.m_7378_(tag);
        assertEquals(hash, npc.getSkin());
        assertTrue(npc.isSkinSlim());

        List<NpcSkinRequestC2S> asked = Game.capture(NpcSkinRequestC2S.class);
        int errors = Game.session().errors();
        // This single render of the NPC is expected to send the skin request, and only one.
        mc.m_91290_().m_114384_(npc, 0, 0, 0, 0, 0.5F, new PoseStack(), mc.m_91269_().m_110104_(), 0xF000F0);
        assertEquals(1, asked.size());
        assertEquals(hash, asked.get(0).hash);
        assertEquals(errors, Game.session().errors());
    }
}
