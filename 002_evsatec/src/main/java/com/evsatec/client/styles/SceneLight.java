/*
 * Drives a full-screen post chain that grades the level and adds bloom, light rays and a coloured
 * light point while a world event asks for it. Callers store the parameters with request() and
 * zero the strength with off(). After the level is drawn, onRenderLevel reads those static fields,
 * projects the stored world point into view and screen space, uploads everything as named uniforms
 * to every pass, and runs the chain. ensure() builds the chain lazily and rebuilds or resizes it
 * when the main render target changes. Any load or run error sets failed, which keeps the pass off
 * until reset() is called.
 */
package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.client.alterego.AlterEgoCine;
import com.evsatec.config.GalaxyConfig;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Post-processing pass that grades the scene and adds bloom, rays and a light point during world events.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SceneLight {

    /**
     * Chain definition loaded by ensure(); if it cannot be loaded, failed is set and the pass
     * stays off until reset().
     */
    private static final ResourceLocation POST = EvsaTec.id("shaders/post/escena_luz.json");

    /** Overall strength. 0 = off. */
    private static float strength;

    private static float bloom;

    /**
     * Not uploaded on its own: it scales the on-screen ray amount together with lightRays, light
     * and how far the point is from the screen edge.
     */
    private static float rays;

    /**
     * Uploaded as Exposure; 1 is the value used before any request arrives.
     */
    private static float exposure = 1.0f;

    /** Strength of the light point. */
    private static float light;

    /**
     * Uploaded as LightRadius.
     */
    private static float radius = 6.0f;

    private static float lightRays;

    /**
     * Uploaded as the Grade uniform, converted to float by set().
     */
    private static int grade;

    /**
     * Packed as 0xRRGGBB; only the low 24 bits are read when it is split into the Tint uniform.
     */
    private static int tint;

    /** Light color (R, G, B). */
    private static final float[] COLOR = {1f, 0.6f, 0.25f};

    /** World position of the light point. */
    private static final double[] POS = new double[3];

    /**
     * Built lazily by ensure() against chainTarget; chainW and chainH hold the size it was last
     * resized to, so a resize only happens when the main target's size differs.
     */
    @Nullable private static PostChain chain;

    @Nullable private static RenderTarget chainTarget;
    private static int chainW;
    private static int chainH;

    /**
     * Set on a load or run error; usable() then returns false until reset() clears it.
     */
    private static boolean failed;

    private SceneLight() {}

    /** Whether the pass may run: it has not failed, it is enabled in the config and no shader pack is active. */
    public static boolean usable() {
        return !failed && GalaxyConfig.client().worldEventGrade && !AlterEgoCine.shaderPack();
    }

    /**
     * Sets the parameters for the next frames. {@code col} =
     * { bloom, rays, exposure, light, r, g, b, radius, lightRays }.
     */
    static void request(float str, int steps, int tintRgb, double[] sunPos, float[] col) {
        // Values are copied into the static fields, so callers may reuse col and sunPos; col needs
        // at least nine entries and sunPos three.
        strength = str;
        grade = steps;
        tint = tintRgb;
        bloom = col[0];
        rays = col[1];
        exposure = col[2];
        light = col[3];
        COLOR[0] = col[4];
        COLOR[1] = col[5];
        COLOR[2] = col[6];
        radius = col[7];
        lightRays = col[8];
        POS[0] = sunPos[0];
        POS[1] = sunPos[1];
        POS[2] = sunPos[2];
    }

    /**
     * Only strength is zeroed; the other parameters stay until the next request() overwrites them.
     */
    static void off() {
        strength = 0f;
    }

    static boolean active() {
        // Uses the same cut-off as onRenderLevel: 0.004 or less counts as off, so a strength of
        // 0.003 draws nothing.
        return strength > 0.004f;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs once per frame at the stage after the whole level is drawn, so the grading covers
        // everything rendered in the level.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (strength <= 0.004f || !usable()) return;

        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        var post = ensure(mc);
        if (post == null) return;

        Matrix4f view = event.getPoseStack().m_85850_().m_252922_();
        Matrix4f proj = event.getProjectionMatrix();

        // Light point into view space, then into clip space.
        Vec3 cam = event.getCamera().m_90583_();
        // The stored world point is made relative to the camera before the view matrix is applied.
        var vp = new Vector4f((float) (POS[0] - cam.f_82479_), (float) (POS[1] - cam.f_82480_), (float) (POS[2] - cam.f_82481_), 1f);
        view.transform(vp);
        float vx = vp.x;
        float vy = vp.y;
        float vz = vp.z;
        // vx, vy and vz keep the view-space point for LightView before the projection overwrites
        // vp.
        proj.transform(vp);
        // Defaults put the point at the screen centre with no rays when the light is weak or the
        // clip w is 0.05 or less.
        float ndcX = 0.5f;
        float ndcY = 0.5f;
        float visible = 0f;
        if (light > 0.001f && vp.w > 0.05f) {
            float ndx = vp.x / vp.w;
            float ndy = vp.y / vp.w;
            // Screen coordinates may run half a screen past each edge; an ndx of 2.0 gives 2.0 ×
            // 0.5 + 0.5 = 1.5, the clamp limit.
            ndcX = Math.max(-0.5f, Math.min(1.5f, ndx * 0.5f + 0.5f));
            ndcY = Math.max(-0.5f, Math.min(1.5f, ndy * 0.5f + 0.5f));
            // Rays fade out as the light point leaves the screen.
            float out = Math.max(Math.abs(ndx), Math.abs(ndy));
            // The edge fade is 1 while out is at most 1.0 and 0 from 1.4 on; with rays 0.8,
            // lightRays 0.5, light 2 and out 1.2 the amount is 0.8 × 0.5 × 1 × 0.5 = 0.2.
            visible = rays * lightRays * Math.min(1f, light) * Math.max(0f, Math.min(1f, (1.4f - out) / 0.4f));
        }

        // Time of day is wrapped to the 24000-tick day and turned into seconds, e.g. tick 1200
        // with partial tick 0.5 gives 60.025.
        long sky = mc.f_91073_.m_46467_() % 24000L;
        float clock = (sky + event.getPartialTick()) / 20f;

        set(post, "Strength", strength);
        set(post, "BloomAmt", bloom);
        set(post, "RaysAmt", visible);
        set(post, "Exposure", exposure);
        set(post, "Threshold", 0.6f);
        set(post, "RedBoost", 0.7f);
        set(post, "Radius", 1.5f);
        set(post, "Decay", 0.955f);
        set2(post, "Light", ndcX, ndcY);
        set3(post, "LightView", vx, vy, vz);
        set3(post, "LightColor", COLOR[0], COLOR[1], COLOR[2]);
        // Half the light when the point is behind the camera.
        set(post, "LightAmt", vp.w > 0.05f || vz < 0 ? light : light * 0.5f);
        set(post, "LightRadius", radius);
        // The projection's x and y scale factors let the shader relate view-space positions to
        // screen positions.
        set2(post, "ProjScale", proj.m00(), proj.m11());
        set(post, "Near", 0.05f);
        set(post, "Far", Math.max(16f, mc.f_91063_.m_172790_()));
        set(post, "Grade", grade);
        // For example 0xFF8040 becomes about (1.0, 0.502, 0.251).
        set3(post, "Tint", (tint >> 16 & 0xFF) / 255f, (tint >> 8 & 0xFF) / 255f, (tint & 0xFF) / 255f);
        set(post, "Clock", clock);

        // Blend, depth test and cull are switched off before the full-screen passes run.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();

        try {
            // A runtime error from any pass is caught below.
            post.m_110023_(event.getPartialTick());
        } catch (RuntimeException e) {
            // Disable the pass for good and keep the plain grading.
            failed = true;
            // The chain is closed and dropped; failed keeps onRenderLevel from calling ensure()
            // again until reset().
            if (chain != null) chain.close();
            chain = null;
            EvsaTec.LOGGER.warn("[DB Galaxy] Fallo el acabado con luz de la escena (se usa el etalonaje de siempre): {}", e.toString());
        } finally {
            // Rebind the main target and restore the render state.
            mc.m_91385_().m_83947_(false);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
    }

    @Nullable
    private static PostChain ensure(Minecraft mc) {
        var main = mc.m_91385_();
        int w = main.f_83915_;
        int h = main.f_83916_;
        // A target with zero width or height skips the frame without touching the chain.
        if (w <= 0 || h <= 0) return null;

        // A new main target object forces a rebuild, because the chain was created against the old
        // one.
        if (chain != null && chainTarget != main) {
            chain.close();
            chain = null;
        }
        if (chain == null) {
            try {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main, POST);
                chain.m_110025_(w, h);
                chainTarget = main;
                chainW = w;
                chainH = h;
            } catch (IOException | RuntimeException e) {
                // A chain that was created but failed while resizing is closed, so it is not left
                // half set up.
                if (chain != null) chain.close();
                chain = null;
                failed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el acabado con luz de la escena: {}", e.toString());
                return null;
            }
        }
        // The same target at a new size is only resized, not rebuilt.
        if (w != chainW || h != chainH) {
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        return chain;
    }

    @Nullable
    private static List<PostPass> passes(PostChain post) {
        try {
            // Reads the pass list through a mixin accessor; a runtime or linkage error gives null,
            // and the uniform setters then do nothing.
            return ((PostChainAccessor) post).dragonminez$getPasses();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Each pass that declares the named uniform gets the value; passes without it are skipped, so
     * a name no pass uses is ignored.
     */
    private static void set(PostChain post, String name, float v) {
        var list = passes(post);
        if (list == null) return;
        for (PostPass p : list) {
            var u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_5985_(v);
        }
    }

    private static void set2(PostChain post, String name, float x, float y) {
        var list = passes(post);
        if (list == null) return;
        for (PostPass p : list) {
            var u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_7971_(x, y);
        }
    }

    private static void set3(PostChain post, String name, float x, float y, float z) {
        var list = passes(post);
        if (list == null) return;
        for (PostPass p : list) {
            var u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_5889_(x, y, z);
        }
    }

    /**
     * Also clears failed, so the pass is tried again on the next frame where usable() holds, with
     * the chain rebuilt lazily by ensure().
     */
    public static void reset() {
        if (chain != null) chain.close();
        chain = null;
        chainTarget = null;
        failed = false;
    }

    // Leaving the world ends any running event.
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        strength = 0f;
    }
}
