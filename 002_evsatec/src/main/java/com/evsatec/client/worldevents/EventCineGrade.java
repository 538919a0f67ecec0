package com.evsatec.client.worldevents;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.WeCineS2C;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Whole-screen cinematic colour grade for the world-event scene cutscenes —
 * {@code assets/evsatec/shaders/post/we_cine.json}, driven from {@link EventCine}'s live framing.
 *
 * <p>Strength/flash are smoothed each client tick and applied at
 * {@code AFTER_LEVEL} through a lazily-built {@link PostChain} (the whole screen).
 * A bad/missing shader disables the grade instead of breaking the frame.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EventCineGrade {

    private static final ResourceLocation POST = EvsaTec.id("shaders/post/we_cine.json");

    /** Smoothed 0..1 grade strength + flash. */
    private static float strength, prevStrength, flash, prevFlash;

    private static @Nullable PostChain chain;
    private static @Nullable RenderTarget chainTarget;
    private static int chainW, chainH;
    private static boolean failed;

    private EventCineGrade() {}

    /**
     * External driver hook — an external system drives this grade directly with its own
     * strength, grade and tint instead of the scene-driven target of {@link #onClientTick}.
     * While {@code power > 0} this overrides the auto grade; pass {@code 0} to hand control back.
     *
     * @param power cinematic strength 0..1.
     * @param grade grade mode passed to the shader's {@code Grade} uniform; 0 keeps the current one.
     * @param color tint as {@code 0xRRGGBB}; 0 keeps the current one.
     */
    public static void external(float power, int grade, int color) {
        extStrength = Mth.m_14036_(power, 0f, 1f);
        if (grade != 0) extGrade = grade;
        if (color != 0) extTint = color;
        // Writing both prev and current means the next frame starts at the external level instead
        // of easing up from the old auto strength. Passing 0 only clears the override, and the
        // next tick eases toward the scene target from here.
        if (extStrength > 0f) { prevStrength = extStrength; strength = extStrength; }
    }

    private static float extStrength;
    /** Grade mode used while an external driver is active (mirrors {@code Grade}). */
    private static int extGrade = 3;
    private static int extTint = 0xFF2040;

    /** Brief flash layered over the grade. */
    public static void flash(float amount) {
        // Keeping the larger value stops a weak flash from cutting short a stronger one that is
        // still fading. Setting prevFlash too makes it show at full from the first frame.
        flash = Math.max(flash, Mth.m_14036_(amount, 0f, 1f));
        prevFlash = flash;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Skipping the START phase keeps the smoothing to exactly one step per tick.
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) return;
        WeCineS2C scene = EventCine.scene();
        // Full strength while the cinematic bars are on screen, a lighter grade otherwise.
        boolean cinematic = EventCine.bars(0f) > 0f;
        // Respect the client's world-event grade toggle — target zero strength if disabled.
        float target = (scene != null && scene.grade != 0
                && GalaxyConfig.client().worldEventGrade)
                ? (cinematic ? 1f : 0.75f) : 0f;
        if (extStrength > 0f) {
            // External driver owns the strength; only the flash keeps decaying.
            prevStrength = strength;
            prevFlash = flash;
            // Same decay as the normal path, so a flash fades the same way while an external
            // driver holds the strength.
            flash = Math.max(0f, flash * 0.7f - 0.02f);
            return;
        }
        prevStrength = strength;
        // Each tick closes 14% of the gap. From 0 toward 1 that gives 0.14, then 0.26, and about
        // 0.91 after 16 ticks.
        strength += (target - strength) * 0.14f;          // smooth in/out, no hard pop
        // Snapping finishes the otherwise endless approach, so strength really reaches 0 and the
        // render pass can be skipped.
        if (Math.abs(strength - target) < 0.003f) strength = target;
        prevFlash = flash;
        // The subtraction makes the flash end instead of only shrinking. A flash of 1.0 goes 0.68,
        // 0.46, 0.30, 0.19, 0.11, 0.06, 0.02, then 0 on the eighth tick.
        flash = Math.max(0f, flash * 0.7f - 0.02f);        // gentle decay
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Nothing in this class clears failed, not even logging out, so one failure keeps the
        // grade off from then on.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || failed) return;
        float partial = event.getPartialTick();
        float s = Mth.m_14179_(partial, prevStrength, strength);
        float flashAmt = Mth.m_14179_(partial, prevFlash, flash);
        // Below this level the change can't be seen, so the full-screen pass isn't worth running.
        if (s <= 0.004f && flashAmt <= 0.004f) return;   // nothing to draw this frame
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PostChain post = ensure(mc);
        if (post == null) return;

        WeCineS2C scene = EventCine.scene();
        // Knob priority: an external driver's look config overrides the world-event scene's.
        int grade = extStrength > 0f ? extGrade : (scene == null ? 1 : scene.grade);
        int color = extStrength > 0f ? extTint
                : (scene == null ? 0xFFD27A : scene.color);
        uniform(post, "Strength", s);
        uniform(post, "Grade", grade);
        uniform(post, "Flash", flashAmt);
        // Unpacks 0xRRGGBB into 0..1 channels. For example, 0xFF2040 gives 1.0, 0.125 and 0.251.
        uniform3(post, "Tint",
                ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
        // Time of day (game time within the 24000-tick day) in seconds, for the shader.
        long gt = mc.f_91073_.m_46467_();
        // The modulo keeps the value small enough for float precision, so Clock stays within
        // 0..1200 seconds. A game time of 24010 gives (10 + partial) / 20, about 0.5 s.
        uniform(post, "Clock", ((gt % 24000L) + partial) / 20f);

        // With blending, depth testing and culling off, the full-screen pass draws over the frame
        // rather than being blended or rejected.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        try {
            post.m_110023_(partial);
        } catch (RuntimeException e) {
            failed = true;   // never retry-spam a broken chain
            if (chain != null) chain.close();
            chain = null;
            EvsaTec.LOGGER.warn("[DB Galaxy] Fallo el etalonaje de las escenas de los eventos de mundo (se apaga): {}", e.toString());
        } finally {
            // This runs even when the pass throws, so later draws never inherit the chain's target
            // or the disabled states.
            mc.m_91385_().m_83947_(false); // leave the real target bound for HUD/next draws
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
    }

    private static @Nullable PostChain ensure(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_, h = main.f_83916_;
        if (w <= 0 || h <= 0) return null;
        // This checks identity, because the chain was built around that exact target object and
        // must be rebuilt for a new one.
        if (chain != null && chainTarget != main) {   // render target recreated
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
                if (chain != null) chain.close();
                chain = null;
                // A load failure also sets failed, so the shader is never loaded again after the
                // first failure.
                failed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el etalonaje de las escenas de los eventos de mundo: {}", e.toString());
                return null;
            }
        }
        // The chain is only resized when the size actually changes, not every frame.
        if (w != chainW || h != chainH) {   // window resized
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        return chain;
    }

    /** Push a single float to the named uniform in every pass that declares it. */
    private static void uniform(PostChain post, String name, float value) {
        try {
            // The catch also takes LinkageError, so if the accessor cannot link, the uniform is
            // skipped and the frame still draws.
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                Uniform u = pass.m_110074_().m_108952_(name);
                if (u != null) u.m_5985_(value);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // safe no-op — the uniform just isn't set
        }
    }

    /** Push a vec3 to the named uniform in every pass that declares it. */
    private static void uniform3(PostChain post, String name, float x, float y, float z) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                Uniform u = pass.m_110074_().m_108952_(name);
                if (u != null) u.m_5889_(x, y, z);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // safe no-op
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving a world clears the fade, the flash and any external override. The chain and the
        // failed flag are kept.
        prevFlash = flash = 0f;
        prevStrength = strength = 0f;
        extStrength = 0f;
    }
}
