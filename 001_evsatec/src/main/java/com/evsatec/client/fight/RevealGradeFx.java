package com.evsatec.client.fight;

import com.evsatec.EvsaTec;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Etalonaje de la transformacion como pasada de post-proceso al final del nivel.
 *
 * <p>El reencuadre manda una intensidad objetivo
 * ({@link #target(float, int, double, double, double)}). Aqui se traza hacia
 * ella tick a tick, y la interpolacion la suaviza entre ticks. Tambien se apaga
 * sola si dejan de llegar llamadas a {@code target}. Sin alteracion vigente la
 * pasada no se ejecuta.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RevealGradeFx {

    private static final ResourceLocation POST =
            EvsaTec.id("shaders/post/reveal_grade.json");
    /** Variante de respaldo, usada cuando la principal falla (ver {@link #flat}). */
    private static final ResourceLocation POST_FLAT =
            EvsaTec.id("shaders/post/reveal_grade_flat.json");

    /** Se pasa a la variante plana tras un fallo de la principal; no vuelve atras. */
    private static boolean flat = false;

    /** Fuerza objetivo (0..1). */
    private static float wantStrength = 0f;
    /** Fuerza que va al shader: se traza hacia {@link #wantStrength}. */
    private static float strength = 0f;
    /** Fuerza del tick anterior, para interpolar. */
    private static float prevStrength = 0f;
    /** Destello extra: salta con {@link #blast(float)} y decae solo. */
    private static float blast = 0f;
    private static float prevBlast = 0f;
    /** Ticks desde el ultimo {@code target}; pasados 2 se apaga el objetivo. */
    private static int idleTicks = 100;
    /**
     * Default tint; every target() call overwrites it.
     */
    private static float tintR = 1f;
    private static float tintG = 0.85f;
    private static float tintB = 0.3f;

    /** Cuanto de la tormenta entra en juego (0..1). Traza igual que la fuerza. */
    private static float wantStorm = 0f;
    private static float storm = 0f;
    private static float prevStorm = 0f;
    /** Destello del cielo (salta y decae solo). */
    private static float flash = 0f;
    private static float prevFlash = 0f;
    /** Barrido del cielo del color viejo al nuevo. */
    private static float wipe = 0f;
    /** Acumulacion de carga en el cielo. */
    private static float charge = 0f;
    /** Fractura del cielo viejo (0..1). */
    private static float cracks = 0f;
    /** Brillo del borde de las grietas (0..1.5). */
    private static float crackGlow = 0f;
    /** Color del cielo viejo, para el barrido. */
    private static float oldR = 0.5f;
    private static float oldG = 0.95f;
    private static float oldB = 0.9f;
    /** Centro del reencuadre en el mundo. */
    private static double atX = 0.0;
    private static double atY = 0.0;
    private static double atZ = 0.0;

    /** Centro del aura en la pantalla (UV 0..1), cada frame. */
    private static float centerX = 0.5f;
    private static float centerY = 0.5f;

    /**
     * Built lazily by ensure() for one render target; chainW and chainH hold the size it was last
     * resized to.
     */
    @Nullable
    private static PostChain chain;
    @Nullable
    private static RenderTarget chainTarget;
    private static int chainW;
    private static int chainH;
    /**
     * Once set, the pass never runs again; neither this nor flat is cleared on logout.
     */
    private static boolean failed;

    private RevealGradeFx() {
    }

    /** Reencuadre sin tormenta: intensidad objetivo y tintura. */
    public static void target(float strengthIn, int rgb, double x, double y, double z) {
        // No storm, the old color equal to the tint, and wipe 1, so the sky counts as fully swept.
        target(strengthIn, 0f, rgb, rgb, 1f, x, y, z);
    }

    /** Reencuadre con cielo: ademas, cuanta tormenta desplegar, el color del
     *  cielo viejo y cuanto cubrio ya el barrido. */
    public static void target(float strengthIn, float stormIn, int rgb, int oldRgb,
                              float wipeIn, double x, double y, double z) {
        // Every input is clamped. Colors unpack as 0xRRGGBB with any alpha ignored; 0xFFD84D gives
        // about (1.0, 0.847, 0.302).
        wantStorm = Mth.m_14036_(stormIn, 0f, 1f);
        wipe = Mth.m_14036_(wipeIn, 0f, 1f);
        oldR = ((oldRgb >> 16) & 0xFF) / 255f;
        oldG = ((oldRgb >> 8) & 0xFF) / 255f;
        oldB = (oldRgb & 0xFF) / 255f;
        wantStrength = Mth.m_14036_(strengthIn, 0f, 1f);
        // Callers must repeat this at least every 2 ticks, or the tick handler drops the target.
        idleTicks = 0;
        tintR = ((rgb >> 16) & 0xFF) / 255f;
        tintG = ((rgb >> 8) & 0xFF) / 255f;
        tintB = (rgb & 0xFF) / 255f;
        atX = x;
        atY = y;
        atZ = z;
    }

    /** Estado del cielo: {@code charge} acumula carga, {@code cracks} abre la
     *  fractura y {@code crackGlow} enciende el brillo del borde. */
    public static void sky(float chargeIn, float cracksIn, float crackGlowIn) {
        charge = Mth.m_14036_(chargeIn, 0f, 1f);
        cracks = Mth.m_14036_(cracksIn, 0f, 1f);
        crackGlow = Mth.m_14036_(crackGlowIn, 0f, 1.5f);
    }

    /** Golpe de luz del cielo: salta y decae solo. */
    public static void flash(float power) {
        // Max keeps a weaker flash from cutting a stronger one. Setting prev to the same value
        // makes the jump show at once instead of easing up.
        flash = Math.max(flash, Mth.m_14036_(power, 0f, 1f));
        prevFlash = flash;
    }

    /** Destello extra (uniforme Blast): salta y decae solo. */
    public static void blast(float power) {
        blast = Math.max(blast, Mth.m_14036_(power, 0f, 1f));
        prevBlast = blast;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91104_()) {
            // En pausa el estado no avanza.
            return;
        }
        // Strength and storm only lose their target and then ease down, but the sky values are
        // zeroed at once.
        if (++idleTicks > 2) {
            // Mas de dos ticks sin target(): el objetivo cae a cero.
            wantStrength = 0f;
            wantStorm = 0f;
            charge = 0f;
            cracks = 0f;
            crackGlow = 0f;
        }
        prevStrength = strength;
        // Moves 20% of the gap per tick (0 toward 1: 0.2, 0.36, 0.488 ...). Snapping within 0.003
        // lets it reach exactly 0, so rendering can skip.
        strength += (wantStrength - strength) * 0.2f;
        if (Math.abs(strength - wantStrength) < 0.003f) {
            strength = wantStrength;
        }
        // La tormenta traza mas lento que la fuerza.
        prevStorm = storm;
        // 12% per tick: 0.12, then about 0.226 ...
        storm += (wantStorm - storm) * 0.12f;
        if (Math.abs(storm - wantStorm) < 0.003f) {
            storm = wantStorm;
        }
        // Destello y blast decaen solos cada tick.
        prevFlash = flash;
        // From 1.0 the flash goes 0.53, 0.27, 0.13, 0.05, 0.008, 0, so it is gone in 6 ticks;
        // blast fades more slowly (1.0, 0.77, 0.59 ...).
        flash = Math.max(0f, flash * 0.55f - 0.02f);
        prevBlast = blast;
        blast = Math.max(0f, blast * 0.78f - 0.01f);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || failed) {
            return;
        }
        float pt = event.getPartialTick();
        // Each value is interpolated between the last two ticks for smooth motion between them.
        float s = Mth.m_14179_(pt, prevStrength, strength);
        float b = Mth.m_14179_(pt, prevBlast, blast);
        float st = Mth.m_14179_(pt, prevStorm, storm);
        float fl = Mth.m_14179_(pt, prevFlash, flash);
        // Wipe, charge and cracks alone never start the pass.
        if (s <= 0.004f && b <= 0.004f && st <= 0.004f && fl <= 0.004f) {
            // Sin efecto visible: no se ejecuta la pasada.
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Must run before the uniforms are set so Center uses this frame's camera.
        project(event.getCamera(), event.getProjectionMatrix());
        PostChain post = ensure(mc);
        if (post == null) {
            return;
        }
        uniform(post, "Strength", s);
        uniform(post, "Blast", b);
        uniform2(post, "Center", centerX, centerY);
        uniform3(post, "TintColor", tintR, tintG, tintB);
        uniform3(post, "OldColor", oldR, oldG, oldB);
        // La variante plana no usa la tormenta.
        uniform(post, "Storm", flat ? 0f : st);
        uniform(post, "Flash", fl);
        uniform(post, "Wipe", wipe);
        uniform(post, "Charge", charge);
        uniform(post, "Cracks", cracks);
        uniform(post, "CrackGlow", crackGlow);
        // Time modulo 24000 plus the partial tick, divided by 20 ticks per second, gives seconds
        // that wrap every 1200 s.
        uniform(post, "Clock", ((mc.f_91073_.m_46467_() % 24000L) + pt) / 20f);
        // Ejes de la camara y tamano angular de la vista para el shader.
        Camera cam = event.getCamera();
        if (cam != null && cam.m_90593_()) {
            Vector3f fw = cam.m_253058_();
            Vector3f up = cam.m_253028_();
            Vector3f left = cam.m_252775_();
            uniform3(post, "CamFwd", fw.x(), fw.y(), fw.z());
            uniform3(post, "CamUp", up.x(), up.y(), up.z());
            // The camera gives a left vector; negating it yields right.
            uniform3(post, "CamRight", -left.x(), -left.y(), -left.z());
            Matrix4f proj = event.getProjectionMatrix();
            // For a perspective matrix, 1 / m11 is the tangent of half the vertical FOV (about
            // 0.70 at 70 degrees). The guard avoids huge values; when it fails, the uniform keeps
            // its previous value.
            if (proj != null && proj.m00() > 0.01f && proj.m11() > 0.01f) {
                uniform2(post, "TanFov", 1f / proj.m00(), 1f / proj.m11());
            }
            // Direccion desde la camara hacia un punto 40 bloques sobre el centro.
            Vec3 p = cam.m_90583_();
            double vx = atX - p.f_82479_;
            double vy = atY + 40.0 - p.f_82480_;
            double vz = atZ - p.f_82481_;
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Skipped when the camera sits on that point, so the previous direction stays.
            if (vl > 0.001) {
                uniform3(post, "VortexDir", (float) (vx / vl), (float) (vy / vl), (float) (vz / vl));
            }
        }
        // State for the full-screen pass; the finally block puts cull and depth back but leaves
        // blend off.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        try {
            if (irisInUse(mc)) {
                // Con Iris activo, volver a enlazar el framebuffer principal antes de la pasada.
                mc.m_91385_().m_83947_(false);
            }
            post.m_110023_(pt);
        } catch (RuntimeException e) {
            // Si falla la variante principal se pasa a la plana; si falla la plana se apaga.
            if (!flat) {
                // The chain is closed and dropped so the next ensure() builds the flat variant;
                // this frame is skipped.
                flat = true;
                if (chain != null) {
                    chain.close();
                }
                chain = null;
                EvsaTec.LOGGER.warn(
                        "[DB Galaxy] Fallo el cielo de tormenta de la transformacion (se usa el etalonaje solo): {}",
                        e.toString());
                return;
            }
            failed = true;
            if (chain != null) {
                chain.close();
            }
            chain = null;
            EvsaTec.LOGGER.warn(
                    "[DB Galaxy] Fallo el etalonaje de la transformacion (se apaga): {}",
                    e.toString());
            return;
        } finally {
            // Runs on every path, including the early returns in catch, so the main target is
            // rebound after the pass.
            mc.m_91385_().m_83947_(false);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
    }

    /** Proyecta el centro del reencuadre a coordenadas de pantalla (UV). */
    private static void project(@Nullable Camera camera, @Nullable Matrix4f projection) {
        // Reset each frame, so any early return leaves the center of the screen.
        centerX = 0.5f;
        centerY = 0.5f;
        if (camera == null || !camera.m_90593_() || projection == null) {
            return;
        }
        Vec3 pos = camera.m_90583_();
        double rx = atX - pos.f_82479_;
        double ry = atY - pos.f_82480_;
        double rz = atZ - pos.f_82481_;

        Vector3f f = camera.m_253058_();
        Vector3f u = camera.m_253028_();
        Vector3f l = camera.m_252775_();
        // Depth along the view direction; under 0.2 the point is behind or almost on the camera.
        double z = rx * f.x() + ry * f.y() + rz * f.z();
        if (z < 0.2 || projection.m00() <= 0.01f || projection.m11() <= 0.01f) {
            return; // detras de la camara o proyeccion invalida: queda al centro de la pantalla
        }
        double x = -(rx * l.x() + ry * l.y() + rz * l.z()); // +X a la derecha
        double y = rx * u.x() + ry * u.y() + rz * u.z();

        // Proyeccion a NDC con la diagonal de la matriz.
        double ndcX = x / z * projection.m00();
        double ndcY = y / z * projection.m11();
        // More than 20% past the screen edge keeps the screen center instead of pinning to the
        // border.
        if (Math.abs(ndcX) > 1.2 || Math.abs(ndcY) > 1.2) {
            return;
        }
        // Clamps the 1.0..1.2 margin onto the screen edge.
        centerX = (float) Mth.m_14008_(ndcX * 0.5 + 0.5, 0.0, 1.0);
        centerY = (float) Mth.m_14008_(ndcY * 0.5 + 0.5, 0.0, 1.0);
    }

    @Nullable
    private static PostChain ensure(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_;
        int h = main.f_83916_;
        if (w <= 0 || h <= 0) {
            return null;
        }
        // A replaced main render target object forces a rebuild.
        if (chain != null && chainTarget != main) {
            chain.close();
            chain = null;
        }
        if (chain == null) {
            try {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main, flat ? POST_FLAT : POST);
                chain.m_110025_(w, h);
                chainTarget = main;
                chainW = w;
                chainH = h;
            } catch (IOException | RuntimeException e) {
                if (chain != null) {
                    chain.close();
                }
                chain = null;
                if (!flat) {
                    // Falla la principal: se prueba la plana.
                    flat = true;
                    EvsaTec.LOGGER.warn(
                            "[DB Galaxy] Sin el cielo de tormenta de la transformacion (se usa el etalonaje solo): {}",
                            e.toString());
                    // Recurses at most once: flat is now true, so a second failure sets failed.
                    return ensure(mc);
                }
                failed = true;
                EvsaTec.LOGGER.warn(
                        "[DB Galaxy] No se pudo cargar el etalonaje de la transformacion: {}", e.toString());
                return null;
            }
        }
        // Follows window resizes without rebuilding the chain.
        if (w != chainW || h != chainH) {
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        return chain;
    }

    /**
     * Sets the uniform on every pass that declares it; passes without it are skipped. Errors are
     * swallowed so one pass cannot stop the frame.
     */
    private static void uniform(PostChain post, String name, float value) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                EffectInstance effect = pass.m_110074_();
                Uniform u = effect.m_108952_(name);
                if (u != null) {
                    u.m_5985_(value);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static void uniform2(PostChain post, String name, float x, float y) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                Uniform u = pass.m_110074_().m_108952_(name);
                if (u != null) {
                    u.m_7971_(x, y);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static void uniform3(PostChain post, String name, float x, float y, float z) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                Uniform u = pass.m_110074_().m_108952_(name);
                if (u != null) {
                    u.m_5889_(x, y, z);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Si hay un shaderpack de Iris en uso. */
    private static boolean irisInUse(Minecraft mc) {
        try {
            return mc.f_91073_ != null && IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Al salir, la siguiente partida no hereda el efecto. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the eased and decaying values are cleared; flat, failed, the chain, the tint and
        // the sky values survive logout.
        wantStrength = 0f;
        strength = 0f;
        prevStrength = 0f;
        blast = 0f;
        prevBlast = 0f;
        wantStorm = 0f;
        storm = 0f;
        prevStorm = 0f;
        flash = 0f;
        prevFlash = 0f;
    }
}
