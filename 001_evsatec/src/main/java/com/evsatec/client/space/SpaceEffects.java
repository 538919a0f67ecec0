package com.evsatec.client.space;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Efectos de la dimensión del espacio exterior.
 *
 * <ul>
 *   <li>{@code NONE}: el motor no pinta su cielo; el cielo propio (nebulosa y
 *       estrellas) se dibuja en {@link #renderSky}.</li>
 *   <li>Niebla negra y sin colores de amanecer.</li>
 *   <li>Sin nubes, lluvia ni nieve.</li>
 * </ul>
 */
public final class SpaceEffects extends DimensionSpecialEffects {

    public SpaceEffects() {
        // A NaN cloud height turns off vanilla clouds, and SkyType.NONE leaves the sky entirely to
        // renderSky.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, true, false);
    }

    @Override
    public net.minecraft.world.phys.Vec3 m_5927_(net.minecraft.world.phys.Vec3 fogColor, float brightness) {
        // Niebla negra: lo lejano se funde con el vacío.
        return net.minecraft.world.phys.Vec3.f_82478_;
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false; // sin niebla densa en ningún punto.
    }

    @Nullable
    @Override
    public float[] m_7518_(float timeOfDay, float partialTicks) {
        return null; // sin colores de amanecer
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                             Camera camera, org.joml.Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // Cielo propio en lugar del vanilla: nebulosa y estrellas.
        renderStars(poseStack, projectionMatrix, ticks + partialTick, camera.m_90583_());
        // Returning true marks the sky as handled, so the vanilla sky is skipped.
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                double camX, double camY, double camZ, org.joml.Matrix4f projectionMatrix) {
        // Here true also means "handled": nothing is drawn, and the vanilla clouds are skipped.
        return true; // sin nubes (no hay clima aquí)
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick,
                                     LightTexture lightTexture, double camX, double camY, double camZ) {
        return true; // sin lluvia ni nieve
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return true; // sin efectos de lluvia
    }

    /**
     * Cielo del espacio: nebulosa tintada por el universo, estrellas nítidas y
     * estrellas brillantes con halo que titilan.
     */
    static void renderStars(PoseStack poseStack, org.joml.Matrix4f projection, float time, net.minecraft.world.phys.Vec3 cam) {
        SpaceMeshes.ensure();
        // Se lee el tinte del cielo según la posición actual: el cielo
        // cambia de color al cruzar hacia otro universo.
        float[] tint = SpaceRenderer.skyTint(cam);
        float tr = tint[0], tg = tint[1], tb = tint[2];
        // Star colour keeps at least 65% per channel, so stars stay visible under a dark tint. A
        // tint of (1, 0.5, 0) gives (1.0, 0.825, 0.65).
        float sr = 0.65f + 0.35f * tr, sg = 0.65f + 0.35f * tg, sb = 0.65f + 0.35f * tb;

        // With depth writes and the depth test off, the sky never hides world geometry drawn
        // later, and it draws whatever the depth buffer holds.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // Additive blend scaled by alpha: layers brighten each other, and the alpha of the shader
        // colour sets how much each layer adds.
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        try {
            org.joml.Matrix4f pose = poseStack.m_85850_().m_252922_();

            // 0. Nebulosa tintada. Se dibuja PRIMERO, por debajo de las estrellas.
            // GL_ONE (aditiva): el color se acumula, no tapa.
            VertexBuffer nebula = SpaceMeshes.nebula();
            // A null buffer skips only that layer; the others still draw.
            if (nebula != null) {
                com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172820_);
                com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, SpaceTextures.NEBULA);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(tr, tg, tb, 1.0f);
                nebula.m_85921_();
                nebula.m_253207_(pose, projection, com.mojang.blaze3d.systems.RenderSystem.getShader());
            }
            // 1. Estrellas nítidas.
            VertexBuffer stars = SpaceMeshes.stars();
            if (stars != null) {
                com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(sr, sg, sb, 1.0f);
                stars.m_85921_();
                stars.m_253207_(pose, projection, com.mojang.blaze3d.systems.RenderSystem.getShader());
            }
            // 2. Brillantes con halo, con un leve titileo.
            VertexBuffer bright = SpaceMeshes.brightStars();
            if (bright != null) {
                // Twinkle goes into alpha, which under this additive blend scales how bright the
                // halos are.
                float twinkle = 0.86f + 0.14f * Mth.m_14031_(time * 0.07f);
                com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172820_);
                com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, SpaceTextures.GLOW);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(sr, sg, sb, twinkle);
                bright.m_85921_();
                bright.m_253207_(pose, projection, com.mojang.blaze3d.systems.RenderSystem.getShader());
            }
        } finally {
            // The finally block restores defaults even if a draw throws. Without it, the rest of
            // the frame would be drawn additive, unculled and without depth.
            VertexBuffer.m_85931_();
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        }
    }
}
