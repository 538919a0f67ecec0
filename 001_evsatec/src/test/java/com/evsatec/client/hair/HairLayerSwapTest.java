/*
 * Builds a DMZPlayerRenderer from the running client's parts, fires its layer compile event, and
 * checks the resulting layers. Neither DMZHairLayer nor DMZSkinLayer may remain, and
 * ReferenceSkinLayer must come before ShadedHairLayer.
 */
package com.evsatec.client.hair;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.layer.DMZHairLayer;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.evsatec.client.ReferenceSkinLayer;
import com.evsatec.testkit.Game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

class HairLayerSwapTest {
    @Test
    void theHostsHairAndSkinLayersAreReplacedInPlace() {
        Game.session();
        Minecraft mc = Game.mc();
        DMZPlayerRenderer<?> renderer = new DMZPlayerRenderer<>(new EntityRendererProvider.Context(mc.m_91290_(), mc.m_91291_(),
                mc.m_91289_(), mc.m_91290_().m_234586_(), mc.m_91098_(), mc.m_167973_(), mc.f_91062_), false);
        renderer.fireCompileRenderLayersEvent();

        // Exact class equality is used, so a subclass of either host layer would not count as left
        // behind.
        assertTrue(renderer.getRenderLayers().stream().noneMatch(l -> l.getClass() == DMZHairLayer.class || l.getClass() == DMZSkinLayer.class));
        // Only the relative order of the two replacement layers is checked, skin before hair.
        // Other layers between or around them do not affect the result.
        List<Class<?>> order = renderer.getRenderLayers().stream().<Class<?>>map(Object::getClass)
                .filter(c -> c == ReferenceSkinLayer.class || c == ShadedHairLayer.class).toList();
        assertEquals(List.of(ReferenceSkinLayer.class, ShadedHairLayer.class), order, "each replaced in its slot");
    }
}
