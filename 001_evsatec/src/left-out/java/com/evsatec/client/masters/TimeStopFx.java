package com.evsatec.client.masters;

import com.evsatec.EvsaTec;
import com.evsatec.client.ZenkaiClient;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Efecto de cliente del "tiempo detenido": shader de post-proceso
 * (shaders/post/timestop.json), sonidos, sacudón y flash blanco al terminar.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TimeStopFx {

    /** Duración de la entrada y de la salida del efecto. */
    private static final long FADE_IN_MS = 220L;
    private static final long FADE_OUT_MS = 320L;
    /** Lo que tarda en expandirse la onda del shader. */
    private static final long RIPPLE_MS = 700L;

    @Nullable
    private static PostChain chain;
    /**
     * Set after a failed load. Rendering is skipped until reset() clears it on a resource reload.
     */
    private static boolean failed;
    /**
     * Size the chain was last resized to, compared with the window on every frame.
     */
    private static int chainW;
    private static int chainH;

    private static long startMs;
    private static long endMs;
    private static boolean active;
    /**
     * Last whole second that played the tick sound. -1 makes second 0 play too.
     */
    private static int lastSecond = -1;
    /** El jugador local es el afectado por la detención. */
    private static boolean victim;

    private TimeStopFx() {
    }

    /**
     * Arranca o extiende el efecto (mínimo 10 ticks). Si ya está activo solo alarga el final,
     * sin repetir sonidos ni sacudón.
     */
    static void start(int ticks, boolean asVictim) {
        long now = System.currentTimeMillis();
        // Each tick is 50ms, with a floor of 10 ticks: 4 ticks gives 500ms and 40 ticks gives
        // 2000ms.
        long end = now + Math.max(10, ticks) * 50L;
        // While running, a call only extends the effect. A shorter call never cuts the end, and
        // victim stays true once set.
        if (active && now < endMs) {
            endMs = Math.max(endMs, end);
            victim |= asVictim;
            return;
        }
        active = true;
        victim = asVictim;
        startMs = now;
        endMs = end;
        lastSecond = -1;
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11700_, 0.5F, 1.0F));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11738_, 0.6F, 0.8F));
        ZenkaiClient.shake(0.6F, 6);
    }

    /** Corta el efecto antes de tiempo: deja solo lo que dura la salida. */
    static void stop() {
        if (!active) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only shortens. 5s left becomes 320ms, while an effect ending sooner keeps its end and
        // still fades out normally.
        if (endMs > now + FADE_OUT_MS) {
            endMs = now + FADE_OUT_MS; // el tick de abajo apaga normal al vencer.
        }
    }

    public static boolean active() {
        return active;
    }

    /** Segundos transcurridos desde que arrancó el efecto. */
    static float elapsedSeconds() {
        // Returns 0 when inactive, even though startMs keeps its old value.
        return active ? (System.currentTimeMillis() - startMs) / 1000f : 0F;
    }

    /** Segundos que faltan para que termine el efecto. */
    static float remainingSeconds() {
        return active ? Math.max(0F, (endMs - System.currentTimeMillis()) / 1000f) : 0F;
    }

    static boolean isVictim() {
        return victim;
    }

    /** Intensidad del efecto, 0..1, según la entrada y la salida. */
    static float strength() {
        if (!active) {
            return 0F;
        }
        long now = System.currentTimeMillis();
        // Strength is the lower of two ramps. 110ms after start, in = 0.5; with 160ms left, out =
        // 0.5. A 10-tick (500ms) effect never reaches 1 and peaks near 0.93.
        float in = Mth.m_14036_((now - startMs) / (float) FADE_IN_MS, 0F, 1F);
        float out = Mth.m_14036_((endMs - now) / (float) FADE_OUT_MS, 0F, 1F);
        return Math.min(in, out);
    }

    /**
     * Silent stop: no closing sounds and no white flash, unlike the natural end in the tick.
     */
    static void clear() {
        active = false;
        victim = false;
        lastSecond = -1;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world ends the effect silently.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            clear();
            return;
        }
        long now = System.currentTimeMillis();
        // Natural end. The closing sounds and flash play once, because active is false from here
        // on.
        if (now >= endMs) {
            active = false;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.7F, 0.9F));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11699_, 1.6F, 0.5F));
            MasterFxClient.flashWhite(0.45F, 6);
            return;
        }
        // Un tictac por segundo mientras dure, alternando el volumen.
        int second = (int) ((now - startMs) / 1000L);
        if (second != lastSecond) {
            lastSecond = second;
            boolean tick = second % 2 == 0;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12632_, tick ? 0.55F : 0.45F, 0.9F));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    (SoundEvent) SoundEvents.f_12208_.m_203334_(), 0.5F, 0.35F));
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Skipped for good after a failed load until reset().
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !active || failed) {
            return;
        }
        float amount = strength();
        // Skips near-zero strength so the fade edges do not run the shader for nothing.
        if (amount <= 0.001F) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Loaded on first use; null if loading failed.
        PostChain post = ensure(mc);
        if (post == null) {
            return;
        }

        // Progreso de la onda: 0→1 mientras se expande, luego fijo en 2.
        long now = System.currentTimeMillis();
        float ripple = (now - startMs) / (float) RIPPLE_MS;

        uniform(post, "Strength", amount);
        uniform(post, "Ripple", ripple >= 1F ? 2F : ripple);

        // Pasada a pantalla completa sin blend, depth test ni culling; después se vuelve a
        // escribir en el target principal.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        post.m_110023_(event.getPartialTick());
        mc.m_91385_().m_83947_(false);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
    }

    @Nullable
    private static PostChain ensure(Minecraft mc) {
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        if (chain == null) {
            try {
                // Built once and reused. A load error sets failed, so later frames do not retry it
                // every frame.
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(),
                        mc.m_91385_(), EvsaTec.id("shaders/post/timestop.json"));
                chain.m_110025_(w, h);
                chainW = w;
                chainH = h;
            } catch (IOException | RuntimeException e) {
                failed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el shader del tiempo detenido: {}", e.toString());
                return null;
            }
        }
        // Resized whenever the window size changes, so the chain's targets match the screen.
        if (w != chainW || h != chainH) {
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        return chain;
    }

    /** Pone un uniform en todas las passes que lo tengan. */
    private static void uniform(PostChain post, String name, float value) {
        try {
            // Passes are reached through DMZ's accessor. A pass gets the value only if its shader
            // declares that uniform.
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                EffectInstance effect = pass.m_110074_();
                Uniform u = effect.m_108952_(name);
                if (u != null) {
                    u.m_5985_(value);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Si falla el acceso a las passes, el uniform queda como estaba.
        }
    }

    /** Libera el shader para que se vuelva a cargar (recarga de recursos). */
    static void reset() {
        // Frees the chain before dropping the reference, and clears failed so the shader from new
        // resources is tried again.
        if (chain != null) {
            chain.close();
            chain = null;
        }
        failed = false;
    }
}
