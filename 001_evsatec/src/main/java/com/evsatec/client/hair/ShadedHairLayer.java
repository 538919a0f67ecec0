package com.evsatec.client.hair;

import com.evsatec.client.ReferenceColorBuffer;
import com.evsatec.client.armor3d.Armor3DRender;
import com.evsatec.config.GalaxyConfig;
import com.dragonminez.client.render.layer.DMZHairLayer;
import com.dragonminez.client.render.shader.TransformationMaskBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * The DMZ hair layer, rendered through the buffer from {@link ReferenceColorBuffer} when it wraps one,
 * with mask capture enabled on a {@link TransformationMaskBufferSource} for that pass. The whole layer
 * is skipped when the armour hair rule hides the hair.
 */
public class ShadedHairLayer<T extends AbstractClientPlayer & GeoAnimatable> extends DMZHairLayer<T> {

    /** One hair pass draws at a time, so every layer shares the shading buffer. */
    private static final HairShadingBuffer SHADING = new HairShadingBuffer();

    public ShadedHairLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                              int packedLight, int packedOverlay) {
        // When the hair rule keeps the hair with a helmet on, empty the helmet slot while the head bone renders.
        if ("head".equals(bone.getName()) && Boolean.TRUE.equals(Armor3DRender.hairRule(animatable))) {
            // hairRule may return null. TRUE.equals treats that like false, so the helmet stays.
            Inventory inv = animatable.m_150109_();
            // Index 3 of the armour list is the head slot.
            ItemStack helmet = inv.f_35975_.get(3);
            if (!helmet.m_41619_()) {
                // The slot is empty only for the duration of the superclass call.
                inv.f_35975_.set(3, ItemStack.f_41583_);
                try {
                    super.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
                } finally {
                    // Restore the helmet unless something else filled the slot meanwhile.
                    if (inv.f_35975_.get(3).m_41619_()) {
                        inv.f_35975_.set(3, helmet);
                    }
                }
                // The hair was already rendered with the slot emptied, so it must not render
                // again.
                return;
            }
        }
        super.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        // The armour hair rule hides the hair entirely.
        if (Boolean.FALSE.equals(Armor3DRender.hairRule(animatable))) return;
        // A null rule is not FALSE and falls through to normal rendering. When wrap returns the
        // same source, the plain path runs without mask capture.
        MultiBufferSource wrapped = ReferenceColorBuffer.wrap(bufferSource, animatable, partialTick, true);
        // With hair shading on, the shading buffer takes the DMZ hair render types in front of the colour wrapper.
        boolean shade = GalaxyConfig.client().hairShading && !SHADING.isActive();
        if (shade) SHADING.begin(wrapped, GalaxyConfig.client().hairShadingStrength);
        MultiBufferSource source = shade ? SHADING : wrapped;
        if (wrapped == bufferSource) {
            try {
                super.render(poseStack, animatable, bakedModel, renderType, source, buffer, partialTick, packedLight, packedOverlay);
            } finally {
                if (shade) SHADING.end();
            }
            return;
        }
        // Capture is switched on only for a mask source, and the finally block switches it off
        // even if rendering throws.
        TransformationMaskBufferSource mask = bufferSource instanceof TransformationMaskBufferSource m ? m : null;
        if (mask != null) mask.setMaskCaptureEnabled(true);
        try {
            super.render(poseStack, animatable, bakedModel, renderType, source, buffer, partialTick, packedLight, packedOverlay);
        } finally {
            if (mask != null) mask.setMaskCaptureEnabled(false);
            if (shade) SHADING.end();
        }
    }
}
