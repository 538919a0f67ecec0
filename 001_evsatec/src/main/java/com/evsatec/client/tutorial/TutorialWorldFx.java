/*
 * Draws the tutorial's in-world markers once per frame at the after-particles stage, and only in
 * the tutorial dimension while a session and its state exist. The first pass batches all ring and
 * arrow quads into one position-color buffer, using additive blending and depth testing without
 * depth writes, and restores render state in a finally block. The second pass draws billboarded
 * text rotated to face the camera and flushes the text buffers at the end. Every position is made
 * relative to the camera before drawing. The static trig tables and the cached sign wrap are
 * shared across frames.
 */
package com.evsatec.client.tutorial;

import com.evsatec.tutorial.TutorialCatalog;
import com.evsatec.tutorial.TutorialDims;
import com.evsatec.tutorial.TutorialStateS2C;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * World FX de tutorial: un anillo y una flecha sobre el NPC asignado, anillos
 * guía sobre el estanque de vuelo y textos en el mundo.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TutorialWorldFx {

    private TutorialWorldFx() {}

    // === CACHÉ DE TRIGONOMETRÍA ===
    private static final int SEG = 40;
    /**
     * Holds SEG+1 entries so index SEG (angle 2π) exists and the last segment of a ring closes
     * exactly on its start.
     */
    private static final float[] COS = new float[SEG + 1];
    private static final float[] SIN = new float[SEG + 1];
    static {
        for (int i = 0; i <= SEG; i++) {
            COS[i] = (float) Math.cos(i * Math.PI * 2.0 / SEG);
            SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / SEG);
        }
    }

    // === CACHÉ DE TEXTOS ("!" y envoltura del letrero) ===
    private static final Component BANG = Component.m_237113_("!");
    /**
     * Starts at -1 so the first comparison with TutorialText.version() normally differs and builds
     * the wrap cache.
     */
    private static int signVersion = -1;
    private static List<FormattedCharSequence> signGoal = List.of();
    /**
     * Widest of the chapter line, title and wrapped goal lines, used by sign to center each goal
     * line.
     */
    private static int signWidth;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !TutorialDims.is(mc.f_91073_)) return;
        if (!TutorialClient.inSession()) return;
        TutorialStateS2C s = TutorialClient.state();
        if (s == null) return;
        TutorialText.ensure();

        Vec3 cam = event.getCamera().m_90583_();
        float pt = event.getPartialTick();
        // Wraps the clock every hour so the seconds value stays within 0 to 3599.999 and the float
        // keeps enough precision for the pulse animations.
        float t = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        TutorialCatalog.Step st = TutorialClient.currentStep();
        int color = TutorialText.color;

        double ox = s.origin.m_123341_() + 0.5;
        double oy = s.origin.m_123342_();
        double oz = s.origin.m_123343_() + 0.5;
        Entity npc = s.npcId >= 0 ? mc.f_91073_.m_6815_(s.npcId) : null;
        // The warning applies to this NPC only when the HUD's warned entity id equals the NPC's
        // id.
        boolean warn = TutorialHud.warning() && npc != null && npc.m_19879_() == TutorialHud.warnEntity();
        // The pond guides show only during the "fly" step while its status is 0.
        boolean fly = st != null && "fly".equals(st.id)
                && TutorialClient.stepStatus(st.chapter, st.index) == 0;

        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // Geometría sin culling: visible desde cualquier ángulo, y con
        // DEPTH_TEST: si un edificio se interpone, el marcador se oculta tras él.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds the color weighted by alpha, so overlapping rings brighten
        // instead of covering each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        // Depth writes are off so the translucent quads still hide behind buildings but do not
        // block one another.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        // Every primitive below emits vertices in groups of four, matching QUADS with a
        // position-color format.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        try {
            if (npc != null && npc.m_6084_()) {
                // Interpolates between the previous and current tick positions with the partial
                // tick, so the marker follows the NPC smoothly between ticks.
                double nx = Mth.m_14139_(pt, npc.f_19854_, npc.m_20185_()) - cam.f_82479_;
                double ny = Mth.m_14139_(pt, npc.f_19855_, npc.m_20186_()) - cam.f_82480_;
                double nz = Mth.m_14139_(pt, npc.f_19856_, npc.m_20189_()) - cam.f_82481_;
                int c = warn ? 0xFF4040 : color;
                // Pulses faster while warning (factor 14 against 3), and the pulse drives both the
                // ring's radius (1.1 to 1.25) and its alpha (0.55 to 0.85).
                float pulse = 0.5f + 0.5f * Mth.m_14031_(t * (warn ? 14f : 3f));
                circle(buf, m, nx, ny + 0.05, nz, 1.1f + 0.15f * pulse, c, 0.55f + 0.3f * pulse);
                // Places the arrow 1.25 above the NPC's height, bobbing by up to 0.18.
                double top = ny + npc.m_20206_() + 1.25 + 0.18 * Mth.m_14031_(t * 3.2f);
                arrow(buf, m, nx, top, nz, 0.42f, c, 0.85f);
            }
            if (fly) {
                double fy = oy + 7 - cam.f_82480_;
                float pulse = 0.5f + 0.5f * Mth.m_14031_(t * 2.5f);
                circle(buf, m, ox - cam.f_82479_, fy, oz - 4 - cam.f_82481_, 2.6f + 0.3f * pulse, 0x7FE0FF, 0.6f);
                circle(buf, m, ox - cam.f_82479_, fy, oz - 4 - cam.f_82481_, 1.4f, 0xFFFFFF, 0.35f * pulse);
            }
        } finally {
            // Runs even if drawing throws, so the buffer begun above is always ended and drawn and
            // the global render state is put back.
            BufferUploader.m_231202_(buf.m_231175_());
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }

        // With the GUI hidden the geometry stays visible but every text label is skipped.
        if (mc.f_91066_.f_92062_) return; // F1: sin textos
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Quaternionf rot = mc.m_91290_().m_253208_();
        Font font = mc.f_91062_;

        // Letrero con la misión actual; el objetivo se limita a 3 líneas.
        if (TutorialText.chapter >= 0) {
            final int width = 200;
            // Rewraps only when the text version changes, which avoids splitting the goal on every
            // frame.
            if (signVersion != TutorialText.version()) {
                signVersion = TutorialText.version();
                signGoal = font.m_92923_(TutorialText.goal, width);
                // Keeps at most three wrapped lines; a goal that wraps to five lines shows only
                // the first three.
                if (signGoal.size() > 3) signGoal = signGoal.subList(0, 3);
                int w = Math.max(font.m_92852_(TutorialText.chapterLine), font.m_92852_(TutorialText.title));
                for (FormattedCharSequence l : signGoal) w = Math.max(w, font.m_92724_(l));
                signWidth = w;
            }
            sign(pose, buffers, rot, font, ox - cam.f_82479_, oy + 5.2 - cam.f_82480_,
                    oz + 7 - cam.f_82481_, 0.035f, color);
        }
        // Letrero indicador fijo.
        label(pose, buffers, rot, font, ox - 5.5 - cam.f_82479_, oy + 2.3 - cam.f_82480_, oz - 8.5 - cam.f_82481_,
                0.025f, TutorialText.signTitle, TutorialText.signHint, 0xFFB84D);
        // Etiqueta del estanque de vuelo.
        if (fly) {
            label(pose, buffers, rot, font, ox - cam.f_82479_, oy + 8.4 - cam.f_82480_, oz - 4 - cam.f_82481_,
                    0.03f, TutorialText.flyLabel, null, 0x7FE0FF);
        }
        // Sobre el NPC: "!" rojo si hay aviso; si no, la pista de rol.
        if (npc != null && npc.m_6084_()) {
            double nx = Mth.m_14139_(pt, npc.f_19854_, npc.m_20185_()) - cam.f_82479_;
            double ny = Mth.m_14139_(pt, npc.f_19855_, npc.m_20186_()) - cam.f_82480_;
            double nz = Mth.m_14139_(pt, npc.f_19856_, npc.m_20189_()) - cam.f_82481_;
            if (warn) {
                float pulse = 1f + 0.25f * Mth.m_14031_(t * 20f);
                label(pose, buffers, rot, font, nx, ny + npc.m_20206_() + 2.1, nz, 0.09f * pulse,
                        BANG, null, 0xFF3030);
            } else if (TutorialText.roleHintShown) {
                label(pose, buffers, rot, font, nx, ny + npc.m_20206_() + 0.85, nz, 0.02f,
                        TutorialText.roleHint, null, 0xE8E8F0);
            }
        }
        // Flushes all the text queued by label and sign in this frame.
        buffers.m_109911_();
    }

    // ================= TEXTOS =================

    /** Texto billboard fuente + subline opcional + fondo translúcido. */
    private static void label(PoseStack pose, MultiBufferSource buffers, Quaternionf rot,
                              Font font, double x, double y, double z, float scale,
                              net.minecraft.network.chat.Component first,
                              @Nullable net.minecraft.network.chat.Component second, int color) {
        // Push and pop are paired in try/finally so a failed draw never leaves the shared pose
        // stack unbalanced.
        pose.m_85836_();
        try {
            pose.m_85837_(x, y, z);
            pose.m_252781_(rot);
            // Negative x and y flip the font's downward y axis and mirroring so the text reads
            // upright once rotated toward the camera.
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f m = pose.m_85850_().m_252922_();
            int bg = 0x70101018;
            // With no subline the line is drawn at y -4, roughly centered on the point; with one,
            // the first line moves to -10 and the subline goes to 1. Light 0xF000F0 is used for
            // every string.
            font.m_272077_(first, -font.m_92852_(first) / 2f, second == null ? -4f : -10f,
                    0xFF000000 | color, false, m, buffers,
                    Font.DisplayMode.NORMAL, bg, 0xF000F0);
            if (second != null) {
                font.m_272077_(second, -font.m_92852_(second) / 2f, 1f,
                        0xFFE8E8F0, false, m, buffers, Font.DisplayMode.NORMAL, bg, 0xF000F0);
            }
        } finally {
            pose.m_85849_();
        }
    }

    /** Letrero pequeño de misión (título + objetivo envuelto). */
    private static void sign(PoseStack pose, MultiBufferSource buffers, Quaternionf rot,
                             Font font, double x, double y, double z, float scale, int color) {
        pose.m_85836_();
        try {
            pose.m_85837_(x, y, z);
            pose.m_252781_(rot);
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f m = pose.m_85850_().m_252922_();
            int bg = 0x90101018;
            // Centering each goal line as left + (signWidth - lineWidth)/2 equals -lineWidth/2;
            // for example with signWidth 180 and a 120-wide line: -90 + 30 = -60.
            float left = -signWidth / 2f;
            // The chapter line sits at -24 and the title at -12, and the goal lines then start at
            // 0, stepping 10 each.
            font.m_272077_(TutorialText.chapterLine, -font.m_92852_(TutorialText.chapterLine) / 2f, -24f,
                    0xFF000000 | color, false, m, buffers, Font.DisplayMode.NORMAL, bg, 0xF000F0);
            font.m_272077_(TutorialText.title, -font.m_92852_(TutorialText.title) / 2f, -12f,
                    0xFFFFFFFF, false, m, buffers, Font.DisplayMode.NORMAL, bg, 0xF000F0);
            float ly = 0f;
            for (FormattedCharSequence line : signGoal) {
                font.m_272191_(line, left + (signWidth - font.m_92724_(line)) / 2f, ly,
                        0xFFE8E8F0, false, m, buffers, Font.DisplayMode.NORMAL, bg, 0xF000F0);
                ly += 10f;
            }
        } finally {
            pose.m_85849_();
        }
    }

    // ================= PRIMITIVAS (PositionColor, QUADS) =================

    private static void vertex(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                               int rgb, float a) {
        // Unpacks 0xRRGGBB into floats, for example 0x7FE0FF gives 127/255, 224/255 and 1.0, and
        // clamps alpha to 0 to 1 because the callers' computed alphas are not clamped.
        buf.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                        (rgb & 0xFF) / 255f, Mth.m_14036_(a, 0f, 1f))
                .m_5752_();
    }

    /** Anillo horizontal con degradado hacia dentro y hacia fuera. */
    private static void circle(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                               float radius, int rgb, float a) {
        // Example: radius 2.6 gives w 0.26, inner edge 2.08 and outer edge 2.86; radius 1.1 hits
        // the 0.12 minimum, giving 0.86 and 1.22.
        float w = Math.max(0.12f, radius * 0.1f);        // grosor del trazo
        float ri = Math.max(0f, radius - w * 2f);        // borde interior del degradado
        float ro = radius + w;                            // borde exterior del halo
        // Emits two quads per segment, so 40 segments give 80 quads and 320 vertices per ring.
        // Alpha fades from full at the radius to zero at both edges.
        for (int s = 0; s < SEG; s++) {
            int e = s + 1;
            // halo exterior que se desvanece
            vertex(buf, m, x + COS[s] * radius, y, z + SIN[s] * radius, rgb, a);
            vertex(buf, m, x + COS[s] * ro, y, z + SIN[s] * ro, rgb, 0f);
            vertex(buf, m, x + COS[e] * ro, y, z + SIN[e] * ro, rgb, 0f);
            vertex(buf, m, x + COS[e] * radius, y, z + SIN[e] * radius, rgb, a);
            // degradado interior
            vertex(buf, m, x + COS[s] * ri, y, z + SIN[s] * ri, rgb, 0f);
            vertex(buf, m, x + COS[s] * radius, y, z + SIN[s] * radius, rgb, a);
            vertex(buf, m, x + COS[e] * radius, y, z + SIN[e] * radius, rgb, a);
            vertex(buf, m, x + COS[e] * ri, y, z + SIN[e] * ri, rgb, 0f);
        }
    }

    /** Flecha vertical apuntando hacia abajo, girada hacia la cámara, + núcleo blanco. */
    private static void arrow(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                              float size, int rgb, float a) {
        // x and z are the target's offset from the camera, so the right vector (-z, x)/len lies
        // horizontally across the line of sight and the flat arrow faces the viewer.
        double len = Math.sqrt(x * x + z * z);
        // When the camera is directly above or below, the length is near zero and the right vector
        // falls back to the x axis to avoid dividing by zero.
        double rX = len < 1e-4 ? 1 : -z / len, rZ = len < 1e-4 ? 0 : x / len;
        for (int layer = 0; layer < 2; layer++) {
            // The outer layer is 1.6 times larger at 35% alpha behind a white core; with size 0.42
            // the heights are 0.672 and 0.42.
            double k = layer == 0 ? 1.6 : 1.0; // capa exterior grande + núcleo
            int c = layer == 0 ? rgb : 0xFFFFFF;
            float al = layer == 0 ? a * 0.35f : a;
            double hx = rX * size * k, hz = rZ * size * k, h = size * k;
            // punta abajo, base arriba
            vertex(buf, m, x, y - h, z, c, al);
            vertex(buf, m, x + hx, y + h * 0.4, z + hz, c, al * 0.8f);
            vertex(buf, m, x, y, z, c, al);               // muesca central
            vertex(buf, m, x - hx, y + h * 0.4, z - hz, c, al * 0.8f);
        }
    }
}
