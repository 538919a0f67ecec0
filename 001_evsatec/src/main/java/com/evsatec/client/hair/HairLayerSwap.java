package com.evsatec.client.hair;

import com.evsatec.client.ReferenceSkinLayer;
import com.dragonminez.client.render.layer.DMZHairLayer;
import com.dragonminez.client.render.layer.DMZSkinLayer;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Replaces the DragonMineZ hair and skin layers with the shaded hair layer and the reference skin
 * layer, editing the renderer's layer list in place.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HairLayerSwap {

    private HairLayerSwap() {
    }

    @SubscribeEvent
    public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
        // Layers built for this renderer are given the renderer the event is compiling.
        GeoRenderer renderer = (GeoRenderer) event.getRenderer();
        List layers = event.getRenderer().getRenderLayers();
        // Entries are replaced in place, so the list keeps its size and every other layer keeps
        // its position and order.
        for (int i = 0; i < layers.size(); i++) {
            Object layer = layers.get(i);
            if (layer != null && layer.getClass() == DMZHairLayer.class) {
                // Exact class match, so subclasses are left untouched.
                layers.set(i, new ShadedHairLayer<>(renderer));
            }
            // Tests the original entry, not the one just set, so a replaced slot is never checked
            // twice.
            if (layer != null && layer.getClass() == DMZSkinLayer.class) {
                layers.set(i, new ReferenceSkinLayer<>(renderer));
            }
        }
    }
}
