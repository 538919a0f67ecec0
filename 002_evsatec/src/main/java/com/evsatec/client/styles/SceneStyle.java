/*
 * Runs a full-screen post-processing chain loaded from POST after the level has been drawn.
 * request, called from within the package, sets the strength, the style parameters and four
 * colours; off and logout only zero the strength. onRenderLevel builds or resizes the chain
 * through ensure, writes each uniform by name into every pass that declares it, runs the chain and
 * rebinds the main framebuffer. A load or run failure sets failed, which blocks further use until
 * reset; usable also requires the config flag and no active shader pack.
 */
package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.client.alterego.AlterEgoCine;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.styles.StyleDef;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * EL ESTILO del cuadro: una pasada de PostChain sobre toda la escena al terminar de dibujar
 * el nivel, con sus uniforms cargados en cada frame.
 *
 * <p>Con un shader-pack activo ({@code AlterEgoCine.shaderPack()}) no se usa.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SceneStyle {

    private SceneStyle() {}

    private static final ResourceLocation POST =
            EvsaTec.id("shaders/post/escena_estilo.json");

    // Estado por frame (lo fija request(); off() lo apaga).
    private static float strength;
    /**
     * Starts from the "ninguno" preset and is overwritten in place; onRenderLevel reads indices 0
     * to 16.
     */
    private static final float[] ST = StyleDef.estiloPreset("ninguno");
    /**
     * Four RGB triples in order: ink, shadow, light and lines.
     */
    private static final float[] RGB = new float[12];

    /**
     * The chain is kept together with the target it was built for and the size last applied to it.
     */
    private static @Nullable PostChain chain;
    private static @Nullable RenderTarget chainTarget;
    private static int chainW, chainH;
    /**
     * Latches after any load or run error and is only cleared by reset.
     */
    private static boolean failed;

    public static boolean usable() {
        return !failed
                && GalaxyConfig.client().worldEventGrade
                && !AlterEgoCine.shaderPack();
    }

    /** Fija la fuerza, los parámetros y los colores del estilo. */
    static void request(float s, float[] st, float[] rgb) {
        strength = s;
        // Copies only the overlapping prefix, so a shorter input leaves the older tail values in
        // place and a longer one is truncated.
        System.arraycopy(st, 0, ST, 0, Math.min(ST.length, st.length));
        System.arraycopy(rgb, 0, RGB, 0, Math.min(RGB.length, rgb.length));
    }

    static void off() {
        // Keeps the parameters and colours, so a later request only needs to restore the strength.
        strength = 0f;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // A strength at or below 0.004 counts as off and costs nothing.
        if (strength <= 0.004f || !usable()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PostChain post = ensure(mc);
        if (post == null) return;

        // Reloj de la animación en segundos: vuelve a cero con cada día del mundo.
        float clock = (mc.f_91073_.m_46467_() % 24000L + event.getPartialTick()) / 20f;

        // Cada uniform se busca por nombre en cada pasada de la cadena.
        set(post, "Strength", strength);
        set(post, "Toon", ST[0]);
        set(post, "Bands", ST[1]);
        set(post, "Outline", ST[2]);
        set(post, "OutlineWidth", ST[3]);
        set(post, "Halftone", ST[4]);
        set(post, "DotSize", ST[5]);
        set(post, "Lines", ST[6]);
        set(post, "LinesKind", ST[7]);
        // The second component is flipped: ST[9] = 0.25 is sent as 0.75.
        set2(post, "LinesCenter", ST[8], 1f - ST[9]);
        set(post, "LinesCount", ST[10]);
        set(post, "Saturation", ST[11]);
        set(post, "Contrast", ST[12]);
        set(post, "Mono", ST[13]);
        set(post, "Paper", ST[14]);
        set(post, "Glow", ST[15]);
        set(post, "Flat", ST[16]);
        // Each set3 reads one consecutive triple of RGB.
        set3(post, "InkColor", RGB[0], RGB[1], RGB[2]);
        set3(post, "ShadowColor", RGB[3], RGB[4], RGB[5]);
        set3(post, "LightColor", RGB[6], RGB[7], RGB[8]);
        set3(post, "LinesColor", RGB[9], RGB[10], RGB[11]);
        set(post, "Near", 0.05f);
        set(post, "Far", Math.max(16f, mc.f_91063_.m_172790_()));
        set(post, "Clock", clock);

        // La cadena corre sin blend, sin depth test y sin cull.
        RenderSystem.disableBlend();
        // The chain's full-screen passes must not be blended, depth-rejected or culled against the
        // scene state left behind.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();

        try {
            // Any exception disables the style for the session and frees the chain, instead of
            // failing every frame.
            post.m_110023_(event.getPartialTick());
        } catch (RuntimeException e) {
            failed = true;
            if (chain != null) chain.close();
            chain = null;
            EvsaTec.LOGGER.warn("[DB Galaxy] Fallo el estilo de la escena (se ve sin el): {}",
                    e.toString());
        } finally {
            // Pase lo que pase, se vuelve a enlazar el framebuffer principal.
            mc.m_91385_().m_83947_(false);
            // Restores the state the rest of the frame expects, even after a failure.
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Returns null on a zero-sized target or a load failure. The chain is rebuilt when the main
     * target object changes and resized when its size changes; going from 1920x1080 to 1280x720
     * resizes it once and stores the new size.
     */
    private static @Nullable PostChain ensure(Minecraft mc) {
        var main = mc.m_91385_();
        int w = main.f_83915_, h = main.f_83916_;
        if (w <= 0 || h <= 0) return null;
        // A chain is bound to the target it was created with, so it cannot be reused on another.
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
                // The chain may already exist if construction worked but the first resize threw,
                // so it is closed before being discarded.
                if (chain != null) chain.close();
                chain = null;
                failed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el estilo de la escena: {}",
                        e.toString());
                return null;
            }
        }
        if (w != chainW || h != chainH) {
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        return chain;
    }

    /**
     * Reads the passes through the accessor; if it is missing or throws, null makes every setter a
     * no-op.
     */
    private static @Nullable List<PostPass> passes(PostChain post) {
        try {
            return ((PostChainAccessor) post).dragonminez$getPasses();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Looks the name up in every pass and writes one float where it is declared; passes without
     * that uniform are left alone.
     */
    private static void set(PostChain post, String name, float v) {
        var passes = passes(post);
        if (passes == null) return;
        for (PostPass p : passes) {
            Uniform u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_5985_(v);
        }
    }

    /**
     * Same lookup as set, writing two floats.
     */
    private static void set2(PostChain post, String name, float x, float y) {
        var passes = passes(post);
        if (passes == null) return;
        for (PostPass p : passes) {
            Uniform u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_7971_(x, y);
        }
    }

    /**
     * Same lookup as set, writing three floats.
     */
    private static void set3(PostChain post, String name, float x, float y, float z) {
        var passes = passes(post);
        if (passes == null) return;
        for (PostPass p : passes) {
            Uniform u = p.m_110074_().m_108952_(name);
            if (u != null) u.m_5889_(x, y, z);
        }
    }

    /**
     * Frees the chain and clears failed, so the next frame's ensure tries a fresh load.
     */
    public static void reset() {
        if (chain != null) chain.close();
        chain = null;
        chainTarget = null;
        failed = false;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the strength is cleared; the chain stays loaded for the next session.
        strength = 0f;
    }
}
