package com.evsatec.client.guildworks;

import com.evsatec.guildworks.PatrolWorkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for patrol workers. See {@link WorkerVanillaRenderer} for the skin
 * contract. Draws the puppet (or the vanilla-style fallback), speech, the name tag
 * and throttled state particles.
 */
public class PatrolWorkerRenderer extends EntityRenderer<PatrolWorkerEntity> {

    private final WorkerVanillaRenderer fallback;

    // Last tick for which each worker's state particles were evaluated (one roll per tick).
    private static final Map<PatrolWorkerEntity, Integer> LAST_PARTICLE_TICK = new WeakHashMap<>();

    public PatrolWorkerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.5f; // shadow radius
        // Used whenever WorkerPuppets.render returns false.
        this.fallback = new WorkerVanillaRenderer(context);
    }

    @Override
    public ResourceLocation m_5478_(PatrolWorkerEntity entity) {
        return WorkerVanillaRenderer.skin(entity.getSkin());
    }

    @Override
    public void m_7392_(PatrolWorkerEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Puppet drew the body: only the base render remains; otherwise the fallback draws the worker.
        if (WorkerPuppets.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight)) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        } else {
            this.fallback.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        }
        // Speech and particles are drawn on both paths.
        WorkerSpeech.render(entity, poseStack, buffers, partialTick, this.f_114476_, this.m_114481_());
        particles(entity);
    }

    /** State particles, throttled and skipped while the game is paused. */
    private static void particles(PatrolWorkerEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // No particles while paused.
        if (mc.m_91104_()) {
            return;
        }
        byte state = entity.getState();
        Integer last = LAST_PARTICLE_TICK.put(entity, entity.f_19797_);
        if (last != null && last == entity.f_19797_) {
            return;
        }
        // A 10-tick gate with a 35% chance gives about one mote per 29 ticks on average.
        if (state == 4 && entity.f_19797_ % 10 == 0
                && entity.m_217043_().m_188501_() < 0.35f) {
            // motes circling the worker at half-block height
            double a = (entity.f_19797_ * 0.3) % (Math.PI * 2);
            entity.m_9236_().m_7106_(ParticleTypes.f_123797_,
                    entity.m_20185_() + Math.cos(a) * 0.5,
                    entity.m_20186_() + 0.5,
                    entity.m_20189_() + Math.sin(a) * 0.5, 0.0, 0.05, 0.0);
        } else if (state == 5 && entity.f_19797_ % 40 == 0
                && entity.m_217043_().m_188501_() < 0.4f) {
            // single particle above the worker's head
            entity.m_9236_().m_7106_(ParticleTypes.f_123792_,
                    entity.m_20185_(), entity.m_20186_() + entity.m_20206_() + 0.3,
                    entity.m_20189_(), 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected boolean m_6512_(PatrolWorkerEntity entity) {
        // Name tag visibility is left to WorkerTag, not the base renderer.
        return WorkerTag.visible(entity, this.f_114476_);
    }

    @Override
    protected void m_7649_(PatrolWorkerEntity entity, Component name, PoseStack poseStack,
                           MultiBufferSource buffers, int packedLight) {
        WorkerTag.draw(entity, name, poseStack, buffers, packedLight, this.f_114476_, this.m_114481_());
    }
}
