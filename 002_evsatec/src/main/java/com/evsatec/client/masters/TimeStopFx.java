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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Tiempo detenido: efecto de camara en el cliente. Mientras dura aplica el
 * post-shader timestop.json con una intensidad que sube rapido al empezar y baja
 * al terminar, y reproduce sonidos de entrada, uno cada segundo y de salida.
 * El propio tick apaga el efecto al vencer su tiempo.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TimeStopFx {

    private static final long FADE_IN_MS = 220L;
    private static final long FADE_OUT_MS = 320L;
    /** Tiempo en que el uniform Ripple recorre 0..1. */
    private static final long RIPPLE_MS = 700L;

    /**
     * Built on first use; chainW and chainH record the size it was last resized to.
     */
    @Nullable private static PostChain chain;
    /**
     * Once set, loading is not tried again until reset(), so a broken shader is not reloaded every
     * frame.
     */
    private static boolean failed;
    private static int chainW;
    private static int chainH;

    private static long startMs;
    private static long endMs;
    private static boolean active;
    /**
     * -1 lets second 0 play its sounds on the first tick.
     */
    private static int lastSecond = -1;
    /** Si esta camara es victima del tiempo detenido. */
    private static boolean victim;

    private TimeStopFx() {}

    /** Inicia o prolonga el efecto; asVictim marca a esta camara como victima. */
    static void start(int ticks, boolean asVictim) {
        long now = System.currentTimeMillis();
        // One tick is 50 ms with a floor of 10 ticks; 100 ticks end 5000 ms later, and 3 ticks
        // still last 500 ms.
        long endAt = now + Math.max(10, ticks) * 50L;
        // Extending keeps startMs, so the fade-in, ripple and second count do not restart and the
        // entry sounds are not replayed.
        if (active && now < endMs) {
            // Ya en curso: se queda la duracion mayor y se suma el modo victima.
            endMs = Math.max(endMs, endAt);
            victim |= asVictim;
            return;
        }
        active = true;
        victim = asVictim;
        startMs = now;
        endMs = endAt;
        lastSecond = -1;
        // Sonidos de entrada.
        var mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11700_, 0.5f, 1.0f));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11738_, 0.6f, 0.8f));
        // Sacudida de camara.
        ZenkaiClient.shake(0.6f, 6);
    }

    /** Fin anticipado: deja solo el desvanecimiento final. */
    static void stop() {
        if (!active) return;
        long now = System.currentTimeMillis();
        // Only shortens the end, never extends it.
        if (endMs > now + FADE_OUT_MS) endMs = now + FADE_OUT_MS;
    }

    public static boolean active() {
        return active;
    }

    /** Segundos transcurridos desde el arranque de este tiempo detenido. */
    static float elapsedSeconds() {
        return active ? (System.currentTimeMillis() - startMs) / 1000f : 0f;
    }

    /** Segundos que le quedan. */
    static float remainingSeconds() {
        if (!active) return 0f;
        return Math.max(0f, (endMs - System.currentTimeMillis()) / 1000f);
    }

    /** true si esta camara es la victima. */
    static boolean isVictim() {
        return victim;
    }

    /** Intensidad 0..1 del efecto en este instante (con rampa de entrada/salida). */
    static float strength() {
        if (!active) return 0f;
        long now = System.currentTimeMillis();
        // 110 ms after start gives in = 0.5; 160 ms before the end gives out = 0.5; the lower of
        // the two wins.
        float in = Mth.m_14036_((now - startMs) / (float) FADE_IN_MS, 0f, 1f);
        float out = Mth.m_14036_((endMs - now) / (float) FADE_OUT_MS, 0f, 1f);
        return Math.min(in, out);
    }

    /** Apaga el efecto. */
    static void clear() {
        active = false;
        victim = false;
        lastSecond = -1;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active) return;
        var mc = Minecraft.m_91087_();
        // Without mc.f_91073_ or mc.f_91074_ the effect is dropped with no exit sounds or flash.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            clear();
            return;
        }
        long now = System.currentTimeMillis();
        if (now >= endMs) {
            // The chain is kept, so a later start reuses it.
            active = false;
            // Sonidos de salida.
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.7f, 0.9f));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11699_, 1.6f, 0.5f));
            // Destello blanco de salida.
            MasterFxClient.flashWhite(0.45f, 6);
            return;
        }
        // Un par de sonidos por cada segundo; el primero alterna de tono entre
        // segundos pares e impares.
        int second = (int) ((now - startMs) / 1000L);
        if (second != lastSecond) {
            lastSecond = second;
            // The first sound uses 0.55 on even seconds and 0.45 on odd ones.
            boolean tick = second % 2 == 0;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12632_,
                tick ? 0.55f : 0.45f, 0.9f));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12208_.m_203334_(), 0.5f, 0.35f));
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !active || failed) return;
        float s = strength();
        // Near-zero strength skips the pass entirely.
        if (s <= 0.001f) return;
        var mc = Minecraft.m_91087_();
        PostChain pc = ensure(mc);
        if (pc == null) return;

        long now = System.currentTimeMillis();
        // At 350 ms Ripple is 0.5; from 700 ms on it is held at 2 instead of growing.
        float ripple = (now - startMs) / (float) RIPPLE_MS;
        uniform(pc, "Strength", s);
        uniform(pc, "Ripple", ripple >= 1f ? 2f : ripple);

        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        pc.m_110023_(event.getPartialTick());
        mc.m_91385_().m_83947_(false);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
    }

    /** Chain instanciado y dimensionado al framebuffer principal (redimensionado al cambiar el tamaño). */
    @Nullable
    private static PostChain ensure(Minecraft mc) {
        int w = mc.m_91385_().f_83915_;
        int h = mc.m_91385_().f_83916_;
        // A zero-size framebuffer skips this frame without marking failure.
        if (w <= 0 || h <= 0) return null;
        if (chain == null) {
            try {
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
        // Resized whenever the main framebuffer size changes.
        if (w != chainW || h != chainH) {
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        return chain;
    }

    /** Escribe un uniform en TODAS las passes. */
    private static void uniform(PostChain pc, String name, float value) {
        try {
            // Passes lacking the uniform are skipped, and errors are swallowed so the frame still
            // renders.
            List<PostPass> passes = ((PostChainAccessor) pc).dragonminez$getPasses();
            for (PostPass pass : passes) {
                EffectInstance effect = pass.m_110074_();
                Uniform u = effect.m_108952_(name);
                if (u != null) u.m_5985_(value);
            }
        } catch (RuntimeException | LinkageError ignored) { }
    }

    /** Libera el shader. */
    static void reset() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        // Clearing failed lets the next frame try loading the shader again.
        failed = false;
    }
}
