package com.evsatec.client.worldevents;

import com.evsatec.EvsaTec;
import com.evsatec.npc.EventPropEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer for the world-event scene props. Each prop id resolves its own GeckoLib
 * model, texture and animation files.
 */
public class EventPropRenderer extends GeoEntityRenderer<EventPropEntity> {

    public EventPropRenderer(EntityRendererProvider.Context context) {
        // Each renderer gets its own Model, but the path cache inside it is static and shared.
        super(context, new Model());
        addRenderLayer(new AutoGlowingGeoLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, EventPropEntity animatable, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                if (!GLOWS.contains(animatable.prop())) return;   // only the listed props get the glow layer
                super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, partialTick,
                        packedLight, packedOverlay);
            }
        });
        // Default shadow size for small props; the render method below adjusts it per prop.
        this.f_114477_ = 0.45F;
    }

    @Override
    public void m_7392_(EventPropEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // The pose pushed above is popped in finally, so a throwing render never leaves the stack
        // unbalanced. The shadow radius field is shared by every prop this renderer draws, so it
        // is rewritten on each call.
        try {
            // Turn the model toward the prop's interpolated yaw.
            float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
            // Minus, so the prop's front turns the way its yaw faces.
            poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-yaw));
            // Per-entity render scale.
            float s = entity.scale();
            // The scale is skipped at exactly 1.0. It is applied after the yaw turn and is uniform
            // on all axes.
            if (s != 1.0F) poseStack.m_85841_(s, s, s);
            // The frieza ship gets a much larger shadow than the small props; both follow the scale.
            this.f_114477_ = "frieza_ship".equals(entity.prop()) ? 2.6F * s : 0.45F * s;
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }

    /** The props whose model has glow layers (the rest render with glow off). */
    private static final java.util.Set<String> GLOWS = java.util.Set.of("frieza_ship", "saibaman_pod");

    /** Resolves the prop model files from the entity's prop id. */
    static final class Model extends GeoModel<EventPropEntity> {
        // One set of resource paths per prop id, built once and reused.
        private static final Map<String, ResourceLocation[]> FILES = new ConcurrentHashMap<>();

        /**
         * Each prop id builds its paths once and reuses them. The order is model, texture,
         * animation, which the getters below read by index 0, 1 and 2.
         */
        private static ResourceLocation[] files(String prop) {
            return FILES.computeIfAbsent(prop, p -> new ResourceLocation[]{
                    EvsaTec.id("geo/entity/event_prop/" + p + ".geo.json"),
                    EvsaTec.id("textures/entity/event_prop/" + p + ".png"),
                    EvsaTec.id("animations/entity/event_prop/" + p + ".animation.json")});
        }

        @Override public ResourceLocation getModelResource(EventPropEntity e) { return files(e.prop())[0]; }
        @Override public ResourceLocation getTextureResource(EventPropEntity e) { return files(e.prop())[1]; }
        @Override public ResourceLocation getAnimationResource(EventPropEntity e) { return files(e.prop())[2]; }
    }
}
