/*
 * Draws a full-screen shader pass during the local player's reference scene, while the
 * evsatec.reference scene camera is active. At AFTER_ENTITIES it paints a backdrop color from the
 * scene's tela.fundo entries at a projected depth behind the player. At AFTER_LEVEL it applies the
 * negative and vignette tracks. Each pass copies the main framebuffer into a reusable texture
 * target, hands that target's color and depth to the shader, and draws one quad.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.fx.ReferenceScenes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ReferenceScreen {
    private static ShaderInstance shader;
    private static RenderTarget copy;
    /**
     * Set on any load or draw error and cleared only in register, so a single error disables the
     * pass until shaders are registered again.
     */
    private static boolean failed;
    /**
     * Never reset here, so the depth-copy warning is logged once.
     */
    private static boolean depthWarned;

    @Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Each registration closes the lazily loaded shader and drops the copy target and both
            // load flags, giving a reload a fresh start. The registered shader reaches the field
            // through the callback.
            if (lazy != null) {
                try {
                    lazy.close();
                } catch (RuntimeException ignored) {
                }
                lazy = null;
            }
            lazyTried = false;
            close();
            shader = null;
            failed = false;
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(), EvsaTec.id("reference_screen"), DefaultVertexFormat.f_85817_),
                    s -> shader = s);
            } catch (Exception e) {
                failed = true;
                EvsaTec.LOGGER.error("Reference screen shader unavailable", e);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderLevelStageEvent event) {
        boolean backdrop = event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        if (!backdrop && event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        ReferenceTransformClient.Playback p = ReferenceTransformClient.mine();
        // The direct load runs at most once per registration cycle, only while a playback exists
        // and registration has not supplied a shader.
        if (p != null && shader == null && !failed && !lazyTried) {
            lazyTried = true;
            try {
                shader = new ShaderInstance(Minecraft.m_91087_().m_91098_(), EvsaTec.id("reference_screen"), DefaultVertexFormat.f_85817_);
                lazy = shader;
            } catch (Exception e) {
                failed = true;
                EvsaTec.LOGGER.error("Reference screen shader unavailable (carga aparte)", e);
            }
        }
        if (p == null || shader == null || failed || !SceneCamera.active("evsatec.reference")) return;
        Minecraft mc = Minecraft.m_91087_();
        ReferenceScenes.Phase phase = p.phase(event.getPartialTick());
        float opacity = 0;
        float depth = 1;
        int background = 0x000000;
        if (backdrop) {
            // Every fundo entry whose fase matches the current phase and whose de..ate range holds
            // the coordinate (start inclusive, end exclusive) is applied. A later match overwrites
            // an earlier one.
            for (JsonElement value : ReferenceScenes.arr(ReferenceScenes.obj(p.scene.data, "tela"), "fundo")) {
                JsonObject f = value.getAsJsonObject();
                if (!phase.name().equals(ReferenceScenes.str(f, "fase", ""))) continue;
                double from = ReferenceScenes.num(f, "de", 0);
                double to = ReferenceScenes.num(f, "ate", 0);
                double t = phase.coordinate();
                if (t < from || t >= to) continue;
                double fade = ReferenceScenes.num(f, "sai", 0);
                // With sai above 0 the backdrop fades out over the last sai units of its range: de
                // 0, ate 10, sai 2 at t = 9 gives opacity 0.5. Otherwise it is fully opaque.
                opacity = (float) (fade > 0 ? Math.min(1, (to - t) / fade) : 1);
                background = ReferenceTransformFx.color(f.get("cor"), 0xFFFFFF);
                // Project a point behind the player's center to get the backdrop depth
                Vec3 offset = mc.f_91074_.m_20318_(event.getPartialTick()).m_82520_(0, mc.f_91074_.m_20206_() * 0.5, 0).m_82546_(event.getCamera().m_90583_());
                Vector4f v = new Vector4f((float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_, 1).mul(event.getPoseStack().m_85850_().m_252922_());
                // The camera-relative point is shifted along view-space z by atras, 1.4 by
                // default, before projection.
                v.z -= (float) ReferenceScenes.num(f, "atras", 1.4);
                v.mul(event.getProjectionMatrix());
                // Only points with positive w are used, and their normalized z is mapped from
                // -1..1 to 0..1; otherwise depth stays 1.
                if (v.w > 0) depth = v.z / v.w * 0.5f + 0.5f;
            }
        }
        // A backdrop pass with no matching entry, or with a fully faded one, draws nothing.
        if (backdrop && opacity <= 0) return;
        RenderTarget main = mc.m_91385_();
        try {
            // The copy target is rebuilt whenever its width, height or stencil use differs from
            // the main target's.
            if (copy == null || copy.f_83915_ != main.f_83915_ || copy.f_83916_ != main.f_83916_ || copy.isStencilEnabled() != main.isStencilEnabled()) {
                close();
                copy = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                if (main.isStencilEnabled()) copy.enableStencil();
            }
            // Clear pending GL errors so the depth copy check below only sees its own
            for (int i = 0; i < 32 && GL11.glGetError() != GL11.GL_NO_ERROR; i++) { }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.f_83920_);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
            if (backdrop) {
                // Depth, plus stencil when enabled, is copied only for the backdrop pass. If that
                // blit leaves a GL error, the backdrop becomes fully transparent and a single
                // warning is logged.
                int bits = GL30.GL_DEPTH_BUFFER_BIT | (main.isStencilEnabled() ? GL30.GL_STENCIL_BUFFER_BIT : 0);
                GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, bits, GL30.GL_NEAREST);
                if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                    if (!depthWarned) {
                        depthWarned = true;
                        EvsaTec.LOGGER.warn("Reference screen: depth copy failed; scene backdrop disabled for safety");
                    }
                    opacity = 0;
                }
            }
            main.m_83947_(true);
            shader.m_173350_("Scene", copy.m_83975_());
            shader.m_173350_("Depth", copy.m_83980_());
            // The color is unpacked from 0xRRGGBB, e.g. 0xFF8000 gives 1.0, about 0.502 and 0.0,
            // with opacity as the fourth value.
            shader.m_173356_("Backdrop").m_5805_((background >> 16 & 255) / 255f, (background >> 8 & 255) / 255f, (background & 255) / 255f, opacity);
            shader.m_173356_("BackdropDepth").m_5985_(depth);
            // The backdrop pass zeroes Negative and Vignette, so those effects apply only in the
            // AFTER_LEVEL pass.
            shader.m_173356_("Negative").m_5985_(backdrop ? 0 : (float) p.scene.track("tela", "negativo", phase, 0));
            shader.m_173356_("Vignette").m_5985_(backdrop ? 0 : (float) p.scene.track("tela", "vinheta", phase, 0));
            int tint = ReferenceTransformFx.color(ReferenceScenes.obj(p.scene.data, "tela").get("corVinheta"), 0x000000);
            shader.m_173356_("VignetteColor").m_5889_((tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f);
            // With blending and the depth test off and depth writes disabled, the shader's output
            // is written as is and the depth buffer is left unchanged.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(() -> shader);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // The quad spans -1..1 on both axes, with texture coordinates 0..1 at the matching
            // corners.
            b.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            b.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
        } catch (RuntimeException e) {
            // Any runtime error disables further passes until the next shader registration.
            failed = true;
            EvsaTec.LOGGER.error("Reference screen pass disabled", e);
        } finally {
            // Depth test, depth writes, default blending and a white shader color are restored
            // whether the draw succeeded or threw.
            main.m_83947_(true);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    /**
     * Releases the copy target; this happens on registration, on a size or stencil change, and on
     * logout.
     */
    private static void close() {
        if (copy != null) copy.m_83930_();
        copy = null;
    }

    /**
     * Keeps the shader loaded directly at render time so that register can close it; lazyTried
     * limits that load to one attempt per registration.
     */
    private static ShaderInstance lazy;
    private static boolean lazyTried;

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        close();
    }
}
