/*
 * Renders the base DMZ skin through ReferenceColorBuffer's wrapper so transformation colors and
 * glow apply to it, then draws the race details layer on top.
 */
package com.evsatec.client;

import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public final class ReferenceSkinLayer<T extends AbstractClientPlayer & GeoAnimatable> extends DMZSkinLayer<T> {
    public ReferenceSkinLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose,
                       T entity,
                       BakedGeoModel model,
                       RenderType type,
                       MultiBufferSource buffers,
                       VertexConsumer vertex,
                       float partial,
                       int light,
                       int overlay) {
        // With hairOnly false, each render type's channel comes from its texture path.
        super.render(pose, entity, model, type, com.evsatec.client.ReferenceColorBuffer.wrap(buffers, entity, partial, false), vertex, partial, light, overlay);
        // Race details get the unwrapped buffers, so the transformation tint does not recolor
        // them.
        RaceDetailsLayer.render(this, pose, entity, model, buffers, type, partial, light, overlay);
    }
}
