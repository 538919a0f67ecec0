/*
 * Renders patrol workers with a PlayerModel built from the ModelLayers.f_171162_ layer, taking one
 * of six textures from the worker's skin number. The texture array is filled once in a static
 * block and read through skin(). Knocked-out workers get an extra shift and a quarter turn after
 * the normal body rotation. Name-tag visibility and drawing are handed to WorkerTag along with
 * this renderer's f_114476_.
 */
package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.guildworks.PatrolWorkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Vanilla {@link PlayerModel} with our skin variants. Knocked-out workers are laid flat by hand.
 */
final class WorkerVanillaRenderer extends MobRenderer<PatrolWorkerEntity, PlayerModel<PatrolWorkerEntity>> {
    private static final ResourceLocation[] SKINS =
            new ResourceLocation[6];

    static {
        for (int i = 0; i < SKINS.length; i++) {
            SKINS[i] = EvsaTec.id("textures/entity/patrol/patrol_" + i + ".png");
        }
    }

    /**
     * floorMod keeps the index in 0..5 for any int, negatives included: variant 7 gives 1 and
     * variant -1 gives 5, so no skin number can go out of range.
     */
    static ResourceLocation skin(int variant) {
        return SKINS[Math.floorMod(variant, SKINS.length)];
    }

    WorkerVanillaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0.5F);
    }

    public ResourceLocation m_5478_(PatrolWorkerEntity entity) {
        return skin(entity.getSkin());
    }

    protected void m_7546_(PatrolWorkerEntity entity, PoseStack poseStack, float partialTick) {
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
    }

    protected void m_7523_(PatrolWorkerEntity entity, PoseStack poseStack, float ageInTicks,
                           float rotationYaw, float partialTicks) {
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTicks);
        // Runs after the superclass call, so the 0.1 lift and the 90-degree turn about
        // Axis.f_252403_ stack on its rotation; it applies only while f_20919_ is zero or less.
        if (entity.isKnockedOut() && entity.f_20919_ <= 0) {
            poseStack.m_252880_(0.0F, 0.1F, 0.0F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        }
    }

    protected boolean m_6512_(PatrolWorkerEntity entity) {
        return WorkerTag.visible(entity, this.f_114476_);
    }

    protected void m_7649_(PatrolWorkerEntity entity, Component name, PoseStack pose,
                           MultiBufferSource buffers, int light) {
        WorkerTag.draw(entity, name, pose, buffers, light, this.f_114476_, this.m_114481_());
    }
}
