package com.evsatec.client.alterego;

import com.evsatec.EvsaTec;
import com.evsatec.client.RiftFx;
import com.evsatec.config.GalaxyConfig;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Cinematic post-processing look for the alter ego cutscenes, drawn with its own post chain
 * after the level. Skipped when the world-event grading switch is off, when the chain failed,
 * or when a shader pack is active.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class AlterEgoCine {

    private static final ResourceLocation POST =
            EvsaTec.id("shaders/post/alterego_cine.json");

    // ---------------------------------------------------------------- state (set by the player)
    static float strength;
    static float focus = 2f, blur = 0.6f, rays, aberration, zoom, pulse, grade;
    static float flash, hurt, glitch;
    /** The alter ego's eye offset and origin in world space. */
    static final Vector3f EYES = new Vector3f();
    static Vec3 origin = Vec3.f_82478_;
    static boolean eyesValid;

    // ---------------------------------------------------------------- chain + reflection poke state
    @Nullable private static PostChain chain;
    @Nullable private static RenderTarget chainTarget;
    private static int chainW, chainH;
    private static boolean failed;
    /** OptiFine shader pack state, looked up once by reflection. */
    private static boolean ofLookup;
    @Nullable private static Field ofLoaded;

    private AlterEgoCine() {}

    /** Whether the look may draw right now (not failed, switch on, no shader pack). */
    public static boolean usable() {
        // Each check short-circuits, so once the look has failed, neither the config nor the
        // shader-pack check runs again until reset().
        return !failed && GalaxyConfig.client().worldEventGrade && !shaderPack();
    }

    public static boolean shaderPack() {
        if (RiftFx.shadersActive()) return true;
        // OptiFine path via reflection; a missing class/field (no OptiFine) lands on null.
        if (!ofLookup) {
            ofLookup = true;
            try {
                ofLoaded = Class.forName("net.optifine.shaders.Shaders").getField("shaderPackLoaded");
            } catch (Throwable ignored) {
                ofLoaded = null;
            }
        }
        if (ofLoaded == null) return false;
        try {
            return ofLoaded.getBoolean(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only strength is cleared; the other look values keep their last settings.
     */
    static void off() {
        strength = 0f;
    }

    // ---------------------------------------------------------------- the draw
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // The 0.004 floor skips nearly invisible frames. usable() runs before ensure(), so a
        // disabled or failed look never builds a chain.
        if (strength <= 0.004f || !usable()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PostChain post = ensure(mc);
        if (post == null) return;

        // Where the alter ego's eyes sit on screen (centered until the eyes exist); the rays
        // only come out when that position is roughly on screen.
        float lx = 0.5f, ly = 0.5f, raysNow = 0f;
        if (eyesValid) {
            Vec3 cp = event.getCamera().m_90583_();
            Matrix4f view = event.getPoseStack().m_85850_().m_252922_();
            Matrix4f proj = event.getProjectionMatrix();
            Vector4f v = new Vector4f(
                    (float) (origin.f_82479_ + EYES.x - cp.f_82479_),
                    (float) (origin.f_82480_ + EYES.y - cp.f_82480_),
                    (float) (origin.f_82481_ + EYES.z - cp.f_82481_), 1f);
            view.transform(v);
            proj.transform(v);
            // A w near or below zero means the eyes sit at or behind the camera plane, where
            // dividing by w flips or explodes the position.
            if (v.w > 0.05f) {
                float nx = v.x / v.w, ny = v.y / v.w;
                // Points up to 1.6 in clip space (a little off screen) still count. The screen
                // position is clamped to -0.3..1.3, e.g. nx = 1.5 gives 1.25 and nx = -1.5 gives
                // -0.25.
                if (Math.abs(nx) < 1.6f && Math.abs(ny) < 1.6f) {
                    lx = Mth.m_14036_(nx * 0.5f + 0.5f, -0.3f, 1.3f);
                    ly = Mth.m_14036_(ny * 0.5f + 0.5f, -0.3f, 1.3f);
                    raysNow = rays;
                }
            }
        }

        // Shader clock in seconds, from game time wrapped per day.
        float clock = (mc.f_91073_.m_46467_() % 24000L + event.getPartialTick()) / 20f;

        set(post, "Strength", strength);
        set(post, "Focus", Math.max(0.3f, focus));
        set(post, "Blur", blur);
        set(post, "Near", 0.05f);
        set(post, "Far", Math.max(16f, mc.f_91063_.m_172790_()));
        set(post, "BloomAmt", 0.9f);
        set(post, "RaysAmt", raysNow);
        set(post, "Aberration", aberration);
        set(post, "Zoom", zoom);
        set2(post, "Center", eyesValid ? lx : 0.5f, eyesValid ? ly : 0.5f);
        set2(post, "Light", lx, ly);
        set(post, "Pulse", pulse);
        set(post, "Grade", grade);
        set3(post, "Tint", 1f, 0.125f, 0.25f);
        set(post, "Flash", flash);
        set(post, "Hurt", hurt);
        set(post, "Glitch", glitch);
        set(post, "Clock", clock);

        // The full-screen passes draw with blend, depth and cull off. The finally block restores
        // cull and depth and hands the main target back even when a pass throws.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        try {
            post.m_110023_(event.getPartialTick());
        } catch (RuntimeException e) {
            // failed stays set until reset(), so usable() rejects every later frame instead of
            // throwing again.
            failed = true;
            if (chain != null) chain.close();
            chain = null;
            EvsaTec.LOGGER.warn("[DB Galaxy] Fallo el shader de la vision del alter ego (se usa el etalonaje simple): {}", e.toString());
            return;
        } finally {
            mc.m_91385_().m_83947_(false);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
    }

    // ---------------------------------------------------------------- chain + poke helpers
    /** Builds/rebinds the chain onto the main target; null on failure. */
    @Nullable
    private static PostChain ensure(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_, h = main.f_83916_;
        // A zero-sized main target gives no chain and no draw for this frame.
        if (w <= 0 || h <= 0) return null;
        // This is an identity check: a recreated main target needs a new chain, because the old
        // one is bound to the old target.
        if (chain != null && chainTarget != main) {
            // The main target was recreated: rebuild against it.
            chain.close();
            chain = null;
        }
        // A failed build sets failed, so the build is not retried each frame; only reset() allows
        // another attempt.
        if (chain == null) {
            try {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main, POST);
                chain.m_110025_(w, h);
                chainTarget = main;
                chainW = w;
                chainH = h;
            } catch (IOException | RuntimeException e) {
                if (chain != null) chain.close();
                chain = null;
                failed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el shader de la vision del alter ego: {}", e.toString());
                return null;
            }
        }
        // A size change only resizes the existing chain; it does not rebuild it.
        if (w != chainW || h != chainH) {
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        return chain;
    }

    /** The chain's private passes, read through the accessor mixin. */
    @Nullable
    private static List<PostPass> passes(PostChain post) {
        try {
            // If the accessor is unavailable at runtime, the cast or link error yields null.
            // Uniform writes are then skipped but the chain still draws.
            return ((PostChainAccessor) post).dragonminez$getPasses();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static void set(PostChain post, String name, float v) {
        List<PostPass> ps = passes(post);
        if (ps == null) return;
        for (PostPass p : ps) {
            // Every pass that declares the name gets the value; passes without it are skipped.
            Uniform u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_5985_(v);
        }
    }

    private static void set2(PostChain post, String name, float x, float y) {
        List<PostPass> ps = passes(post);
        if (ps == null) return;
        for (PostPass p : ps) {
            Uniform u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_7971_(x, y);
        }
    }

    private static void set3(PostChain post, String name, float x, float y, float z) {
        List<PostPass> ps = passes(post);
        if (ps == null) return;
        for (PostPass p : ps) {
            Uniform u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_5889_(x, y, z);
        }
    }

    /** Closes the chain and clears the failure flag so it can be rebuilt. */
    public static void reset() {
        if (chain != null) chain.close();
        chain = null;
        chainTarget = null;
        // Clearing failed lets the next frame try to build the chain again.
        failed = false;
    }

    /** Leaving the session switches the effect off and forgets the eye position. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        strength = 0f;
        // The next session keeps the effect centered until the eyes are set again.
        eyesValid = false;
    }
}
