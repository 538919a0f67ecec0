package com.evsatec.client.buildings;

import com.evsatec.ship.ShipExteriorEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the spacecraft exterior entity.
 *
 * <p>The entity draws nothing and casts no shadow; it only needs a renderer registered.</p>
 */
public final class ShipEntityRenderer extends EntityRenderer<ShipExteriorEntity> {

    public ShipEntityRenderer(EntityRendererProvider.Context c) {
        super(c);
        this.f_114477_ = 0f;
    }

    @Override
    public ResourceLocation m_5478_(ShipExteriorEntity e) {
        // Nothing is drawn, so this atlas location is never sampled.
        return TextureAtlas.f_118259_;
    }

    @Override
    public boolean m_5523_(ShipExteriorEntity e, Frustum f, double cx, double cy, double cz) {
        // Stay in range out to 1536 blocks, regardless of the frustum.
        return e.m_20275_(cx, cy, cz) < 1536d * 1536d;
    }

    @Override
    public void m_7392_(ShipExteriorEntity e, float yaw, float partial, PoseStack ps,
                       MultiBufferSource buffers, int light) {
        // Intentionally empty.
    }
}
