/*
 * Draws a full-screen colour grade for the epic transformation after the world has rendered.
 * Callers keep calling target() with levels, colours and two world points, and can fire one-off
 * pulses with flash() and blast(). onClientTick eases the current values toward the targets,
 * decays the pulses, and drops the targets to zero once target() stops arriving. onRenderLevel
 * blends the tick values by partial tick, projects the burst point to screen UV, builds or resizes
 * the post chain through ensure(), sends the uniforms to every pass and runs the chain. Any load
 * or render error turns the effect off.
 */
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

/** Etalonaje de pantalla completa de la transformación épica, aplicado tras renderizar el mundo. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EpicGradeFx {

    private static final ResourceLocation POST = EvsaTec.id("shaders/post/epic_reveal.json");

    /**
     * Each effect keeps a target (want*), a current eased value and the previous tick's value,
     * which onRenderLevel interpolates between.
     */
    private static float wantStrength, strength, prevStrength;       // tinte
    private static float wantSky, sky, prevSky;                      // mezcla hacia el color de cielo
    private static float wantWhite, white, prevWhite;                // velo blanco
    private static float open;                                       // apertura instantánea (sin suavizado)
    private static float nearDist = 6.0F;
    /**
     * Counts ticks since the last target() call. Starting at 100 makes the targets count as stale
     * until a caller sets them.
     */
    private static int idleTicks = 100;
    private static float tintR = 0.86F, tintG = 0.90F, tintB = 1.0F;
    private static float skyR = 0.5F, skyG = 0.66F, skyB = 1.0F;

    // punto del mundo que se proyecta a pantalla como centro del estallido
    private static double atX, atY, atZ;
    // centro del rift en el mundo (de él sale la dirección del vórtice)
    private static double riftX, riftY, riftZ;
    private static float riftAngle;    // ángulo del remolino, pasado tal cual al shader
    // destello puntual (decae en el tick)
    private static float flash, prevFlash;
    // estallido (decae en el tick)
    private static float blast, prevBlast;
    // punto de estallido en UV de pantalla (proyectado; por defecto centro)
    private static float centerX = 0.5F, centerY = 0.5F;

    /**
     * Built lazily for chainTarget at chainW x chainH. ensure() rebuilds it when the main target
     * object changes and resizes it when only the size changes.
     */
    @Nullable private static PostChain chain;
    @Nullable private static RenderTarget chainTarget;
    private static int chainW, chainH;
    /**
     * Once a load or render error sets this, onRenderLevel returns at once, and nothing in this
     * class clears it, not even logout.
     */
    private static boolean failed;

    private EpicGradeFx() { }

    /**
     * Actualiza los targets. {@code x,y,z} es el punto a proyectar en pantalla; {@code rx,ry,rz}, el centro del rift.
     */
    public static void target(float tint, float sky, float white, float open, float near,
                              int rgb, int skyRgb, double x, double y, double z,
                              double rx, double ry, double rz) {
        // Levels are kept within 0..1. open skips easing, so it takes effect on the next frame.
        EpicGradeFx.wantStrength = Mth.m_14036_(tint, 0.0F, 1.0F);
        EpicGradeFx.wantSky = Mth.m_14036_(sky, 0.0F, 1.0F);
        EpicGradeFx.wantWhite = Mth.m_14036_(white, 0.0F, 1.0F);
        EpicGradeFx.open = Mth.m_14036_(open, 0.0F, 1.0F);
        EpicGradeFx.nearDist = Math.max(1.0F, near);
        // Packed 0xRRGGBB is split into channels; 0x3366FF gives 0.2, 0.4 and 1.0.
        tintR = ((rgb >> 16) & 0xFF) / 255.0F;
        tintG = ((rgb >> 8) & 0xFF) / 255.0F;
        tintB = (rgb & 0xFF) / 255.0F;
        skyR = ((skyRgb >> 16) & 0xFF) / 255.0F;
        skyG = ((skyRgb >> 8) & 0xFF) / 255.0F;
        skyB = (skyRgb & 0xFF) / 255.0F;
        atX = x; atY = y; atZ = z;
        riftX = rx; riftY = ry; riftZ = rz;
        // onClientTick zeroes the targets once more than two ticks pass without this call.
        idleTicks = 0;
    }

    /** Ángulo del remolino para el shader. */
    public static void riftAngle(float angle) { riftAngle = angle; }

    /** Destello: toma el máximo con el actual y decae en cada tick. */
    public static void flash(float amount) {
        flash = Math.max(flash, Mth.m_14036_(amount, 0.0F, 1.0F));
        // Because prev matches the new value, frame interpolation shows the pulse at full strength
        // at once. Taking the max means overlapping pulses don't add up.
        prevFlash = flash;
    }

    /** Estallido: toma el máximo con el actual y decae en cada tick. */
    public static void blast(float amount) {
        blast = Math.max(blast, Mth.m_14036_(amount, 0.0F, 1.0F));
        prevBlast = blast;
    }

    /**
     * Looks only at the eased tint, sky and white values. A lingering flash or blast can still be
     * drawn by onRenderLevel while this returns false.
     */
    public static boolean active() {
        return strength > 0.004F || sky > 0.004F || white > 0.004F;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While the game is paused nothing eases or decays, so the effect freezes.
        if (mc.m_91104_()) return;
        if (++idleTicks > 2) {
            wantStrength = 0.0F;
            wantSky = 0.0F;
            wantWhite = 0.0F;
            open = 0.0F;
        }
        prevStrength = strength;
        // Each step closes a fixed fraction of the gap; from 0 toward 1 strength goes 0.15, then
        // 0.2775. Snapping within 0.003 makes it land exactly on the target. Sky (0.10) eases more
        // slowly and white (0.18) faster.
        strength += (wantStrength - strength) * 0.15F;
        if (Math.abs(strength - wantStrength) < 0.003F) strength = wantStrength;
        prevSky = sky;
        sky += (wantSky - sky) * 0.10F;
        if (Math.abs(sky - wantSky) < 0.003F) sky = wantSky;
        prevWhite = white;
        white += (wantWhite - white) * 0.18F;
        if (Math.abs(white - wantWhite) < 0.003F) white = wantWhite;
        prevFlash = flash;
        // The small subtracted term lets the pulses reach zero. Flash goes 1.0, 0.68, 0.456; blast
        // goes 1.0, 0.79, 0.622.
        flash = Math.max(0.0F, flash * 0.70F - 0.02F);
        prevBlast = blast;
        blast = Math.max(0.0F, blast * 0.80F - 0.01F);
    }

    /**
     * Low priority runs this after other AFTER_LEVEL handlers, so the grade applies over what they
     * drew.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (failed) return;
        float pt = event.getPartialTick();
        float s = Mth.m_14179_(pt, prevStrength, strength);
        float sk = Mth.m_14179_(pt, prevSky, sky);
        float wh = Mth.m_14179_(pt, prevWhite, white);
        float fl = Mth.m_14179_(pt, prevFlash, flash);
        float bl = Mth.m_14179_(pt, prevBlast, blast);
        // The frame is skipped only when all five blended values are near zero.
        if (s <= 0.004F && sk <= 0.004F && wh <= 0.004F && fl <= 0.004F && bl <= 0.004F) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // ANTES del ensure: el centro de estallido sale de este frame (no del anterior).
        project(event.getCamera(), event.getProjectionMatrix());

        PostChain post = ensure(mc);
        if (post == null) return;

        uniform(post, "Strength", s);
        uniform(post, "Sky", sk);
        uniform(post, "White", wh);
        uniform(post, "Open", open);
        uniform(post, "RiftAngle", riftAngle);
        uniform(post, "NearDist", nearDist);
        uniform(post, "Near", 0.05F);
        uniform(post, "Far", Math.max(16.0F, mc.f_91063_.m_172790_()));
        uniform(post, "Flash", fl);
        uniform(post, "Blast", bl);
        uniform2(post, "Center", centerX, centerY);
        uniform3(post, "TintColor", tintR, tintG, tintB);
        uniform3(post, "SkyColor", skyR, skyG, skyB);
        // Clock is seconds within a 24000-tick cycle plus the partial tick; 24010 with partial 0.5
        // gives (10 + 0.5) / 20 = 0.525.
        uniform(post, "Clock", ((mc.f_91073_.m_46467_() % 24000L) + pt) / 20.0F);

        // Base de cámara, tangentes del FOV y dirección al rift para el shader.
        Camera cam = event.getCamera();
        // When the camera isn't initialised these uniforms are not sent, so the shader keeps the
        // previous frame's values.
        if (cam != null && cam.m_90593_()) {
            Vector3f fwd = cam.m_253058_();     // hacia adelante
            Vector3f up = cam.m_253028_();      // hacia arriba
            Vector3f left = cam.m_252775_();    // hacia la izquierda
            uniform3(post, "CamFwd", fwd.x(), fwd.y(), fwd.z());
            uniform3(post, "CamUp", up.x(), up.y(), up.z());
            uniform3(post, "CamRight", -left.x(), -left.y(), -left.z());
            Matrix4f proj = event.getProjectionMatrix();
            if (proj != null && proj.m00() > 0.01F && proj.m11() > 0.01F) {
                // For a perspective matrix 1/m00 and 1/m11 are the half-FOV tangents, with aspect
                // included in x. A 90 degree vertical FOV gives m11 = 1, so TanFov.y = 1.
                uniform2(post, "TanFov", 1.0F / proj.m00(), 1.0F / proj.m11());
            }
            Vec3 p = cam.m_90583_();
            double vx = riftX - p.f_82479_, vy = riftY - p.f_82480_, vz = riftZ - p.f_82481_;
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // When the camera sits on the rift centre there is no usable direction, so VortexDir
            // keeps its previous value.
            if (vl > 1.0e-3) {
                uniform3(post, "VortexDir", (float) (vx / vl), (float) (vy / vl), (float) (vz / vl));
            }
        }

        // The full-screen passes overwrite every pixel with these states off. The finally block
        // turns depth and culling back on.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();

        try {
            // Con un shaderpack de Iris, enlazar el target principal para escritura antes del grading.
            if (irisInUse(mc)) mc.m_91385_().m_83947_(false);
            post.m_110023_(pt);
        } catch (RuntimeException e) {
            // Latching failed means a broken shader turns the grade off instead of throwing on
            // every frame.
            failed = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] Fallo el etalonaje de la transformacion epica (se apaga): {}", e.toString());
        } finally {
            // The main target is bound for writing again on every path, so later rendering goes to
            // it and not to whatever target the chain left bound.
            mc.m_91385_().m_83947_(false);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
    }

    /** Proyecta el punto mundial a UV de pantalla para centrar allí el estallido. */
    private static void project(@Nullable Camera camera, @Nullable Matrix4f projection) {
        centerX = 0.5F;
        centerY = 0.5F;
        if (camera == null || !camera.m_90593_() || projection == null) return;
        Vec3 pos = camera.m_90583_();
        double rx = atX - pos.f_82479_, ry = atY - pos.f_82480_, rz = atZ - pos.f_82481_;
        Vector3f f = camera.m_253058_();
        Vector3f u = camera.m_253028_();
        Vector3f l = camera.m_252775_();
        // The offset is moved into camera space: z along forward, x to the right (negated left), y
        // along up.
        double z = rx * f.x() + ry * f.y() + rz * f.z();
        // Points behind the camera or nearer than 0.2 stay centred, which also avoids dividing by
        // a tiny z.
        if (z < 0.2 || projection.m00() <= 0.01F || projection.m11() <= 0.01F) return;
        double x = -(rx * l.x() + ry * l.y() + rz * l.z());
        double y = rx * u.x() + ry * u.y() + rz * u.z();
        // A point 10 ahead and 2 to the right with m00 = 1 gives NDC 0.2, so centerX = 0.6. Values
        // between 1.0 and 1.2 are clamped to the edge.
        double ndcX = (x / z) * projection.m00();
        double ndcY = (y / z) * projection.m11();
        // Fuera de campo (>1.2 NDC): el estallido queda centrado.
        if (Math.abs(ndcX) > 1.2 || Math.abs(ndcY) > 1.2) return;
        centerX = (float) Mth.m_14008_(ndcX * 0.5 + 0.5, 0.0, 1.0);
        centerY = (float) Mth.m_14008_(ndcY * 0.5 + 0.5, 0.0, 1.0);
    }

    @Nullable
    private static PostChain ensure(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_;
        int h = main.f_83916_;
        // A zero-sized target returns null without setting failed, so a later frame tries again.
        if (w <= 0 || h <= 0) return null;
        // A replaced main target leaves the old chain pointing at a stale target, so it is closed
        // before the rebuild.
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
                if (chain != null) chain.close();
                chain = null;
                failed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el etalonaje de la transformacion epica: {}", e.toString());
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
     * Sets the uniform on each pass that declares it and skips passes that don't. Errors are
     * swallowed so one uniform can't abort the frame. uniform2 and uniform3 work the same way.
     */
    private static void uniform(PostChain post, String name, float value) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                EffectInstance effect = pass.m_110074_();
                Uniform u = effect.m_108952_(name);
                if (u != null) u.m_5985_(value);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static void uniform2(PostChain post, String name, float x, float y) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                Uniform u = pass.m_110074_().m_108952_(name);
                if (u != null) u.m_7971_(x, y);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static void uniform3(PostChain post, String name, float x, float y, float z) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                Uniform u = pass.m_110074_().m_108952_(name);
                if (u != null) u.m_5889_(x, y, z);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Returns false when there is no level, or when the check throws or can't be linked.
     */
    private static boolean irisInUse(Minecraft mc) {
        try {
            return mc.f_91073_ != null && IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Eased values, targets and pulses are zeroed and the chain is released. ensure() builds a
        // new one on the next visible frame.
        wantStrength = 0.0F;
        strength = 0.0F;
        prevStrength = 0.0F;
        wantSky = 0.0F;
        sky = 0.0F;
        prevSky = 0.0F;
        wantWhite = 0.0F;
        white = 0.0F;
        prevWhite = 0.0F;
        flash = 0.0F;
        blast = 0.0F;
        if (chain != null) chain.close();
        chain = null;
        chainTarget = null;
    }
}
