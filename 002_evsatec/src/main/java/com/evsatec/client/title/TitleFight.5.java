package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.dragonminez.client.render.hair.HairEntityState;
import com.dragonminez.client.render.hair.HairMeshBuilder;
import com.dragonminez.client.render.shader.DMZShaders;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Fighter pose, lights and glow for the title-screen fight. Every per-aura table has ten entries,
 * indexed the same way as the aura strengths.
 */
final class TitleFight {

    // color de borde por tipo de aura (mismo índice que los arrays de auras)
    private static final int[] AURA_RIM = {
        16762938, 13162751, 11555071, 13635648, 14721279,
        16765008, 16760864, 16738896, 14477055, 5938431
    };
    // aporte de cada aura al brillo del pelo
    private static final float[] HAIR_GLOW = {0.32f, 0.08f, 0.2f, 0f, 0f, 0.36f, 0.42f, 0.26f, 0.36f, 0.06f};

    @Nullable
    private static PlayerModel<AbstractClientPlayer> slimModel;
    @Nullable
    private static ResourceLocation white;

    private record Hit(float t, int who, int limb, float power, int color, @Nullable float[] at) {
        @Nullable
        public float[] at() {
            return at;
        }
    }

    private record Ground(float t, float x, float z, float radius, int color) {}

    private record Dodge(float t, int who, float dur) {}

    /** Estado de un luchador en un instante: posición, orientación, velocidad y pose. */
    private static final class St {
        float x;
        float y;
        float z;
        float lean;
        float yaw;
        float spin;
        float roll;
        float vx;
        float vy;
        float vz;
        final float[] pose = new float[24];

        /**
         * The pose array is copied element by element, so the copy shares no array with this
         * state.
         */
        St copy() {
            St c = new St();
            c.x = x;
            c.y = y;
            c.z = z;
            c.lean = lean;
            c.yaw = yaw;
            c.spin = spin;
            c.roll = roll;
            c.vx = vx;
            c.vy = vy;
            c.vz = vz;
            System.arraycopy(pose, 0, c.pose, 0, 24);
            return c;
        }
    }

    private static final ResourceLocation HAIR_TEXTURE;
    private static boolean dmzHairOk;
    private static final float[][] lastAuras;             // auras de este frame, para el pelo
    @Nullable
    private static HairMeshBuilder hairBuilder;
    private static final String[] DMZ_TYPE;
    private static final int[] DMZ_COLOR;
    private static final String[] DMZ_EXTRA_TYPE;
    private static final int[] DMZ_EXTRA_COLOR;
    private static boolean dmzAuraOk;
    @Nullable
    private static List<Face> arenaFaces;
    private static boolean dmzBurstOk;

    /** Luz dinámica (héroe o proyectil). */
    private record Glow(float x, float y, float z, float r, float g, float b, float radius, float power, int owner) {}

    private static final class Hair {
        HairEntityState state;
        int rgbFrom;
        int rgbTo;
    }

    /** Cara cuadrada del escenario: cuatro esquinas, normal, centro y textura. */
    private static final class Face {
        final float[] c = new float[12];
        float nx;
        float ny;
        float nz;
        float cx;
        float cy;
        float cz;
        float shade;
        float tint = 1.0F;
        TextureAtlasSprite sprite;
        float depth;
    }

    /**
     * Each aura adds its clamped strength times its HAIR_GLOW weight, and the total is capped at
     * 0.5. Example: full auras 5 and 6 give 0.36 + 0.42 = 0.78, which is cut to 0.5.
     */
    private static float hairGlow(float[] aur) {
        float g = 0f;
        for (int k = 0; k < 10; k++) g += Mth.m_14036_(aur[k], 0f, 1f) * HAIR_GLOW[k];
        return Mth.m_14036_(g, 0f, 0.5f);
    }

    /** La transformación dominante (sin contar el índice 3) — es la que dicta el tinte. */
    private static int dominant(float[] aur) {
        int best = -1;
        for (int k = 0; k < 10; k++) {
            if (k == 3) continue;
            if (aur[k] > 0.02f && (best < 0 || aur[k] > aur[best])) best = k;
        }
        return best;
    }

    /** Paisaje 3D: las caras del escenario y los escombros. */
    private static void arena3D(GuiGraphics g, View v, PoseStack ps, Script s, float t, St p, St e,
                                List<Glow> glows) {
        MultiBufferSource.BufferSource buf = g.m_280091_();
        TitleCine.Lights lights = lightsFor(v, null, -1, glows);
        // This overrides the ambient term that lightsFor filled in, so it must come after
        // lightsFor and before apply.
        lights.ambient.set(0.30f, 0.29f, 0.40f);
        TitleCine.apply(lights);
        VertexConsumer vc = buf.m_6299_(TitleCine.lit(InventoryMenu.f_39692_, false));
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f nm = ps.m_85850_().m_252943_();
        for (Face f : arenaFaces()) {
            // descarta las caras que no miran hacia la cámara
            if (f.nx * (v.ex - f.cx) + f.ny * (v.ey - f.cy) + f.nz * (v.ez - f.cz) <= 0) continue;
            faceQuad(vc, m, nm, f);
        }
        // Debris faces skip the facing test and are always drawn.
        for (Face f : debrisFaces(s, t, p, e)) faceQuad(vc, m, nm, f);
        buf.m_109911_();
    }

    private static void faceQuad(VertexConsumer vc, Matrix4f m, Matrix3f nm, Face f) {
        TextureAtlasSprite sp = f.sprite;
        float u0 = sp.m_118409_(), u1 = sp.m_118410_(), v0 = sp.m_118411_(), v1 = sp.m_118412_();
        // Corners 0 to 3 get UVs in the order (u0,v0), (u0,v1), (u1,v1), (u1,v0). Corner data in
        // Face.c must follow the same winding.
        vtx(vc, m, nm, f, 0, u0, v0);
        vtx(vc, m, nm, f, 1, u0, v1);
        vtx(vc, m, nm, f, 2, u1, v1);
        vtx(vc, m, nm, f, 3, u1, v0);
    }

    private static void vtx(VertexConsumer vc, Matrix4f m, Matrix3f nm, Face f, int k, float u, float v) {
        // Corner k is stored at c[3k .. 3k+2]. Packed light 15728880 (0xF000F0) is maximum block
        // and sky light.
        vc.m_252986_(m, f.c[k * 3], f.c[k * 3 + 1], f.c[k * 3 + 2])
          .m_85950_(f.tint, f.tint, f.tint, 1f).m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
          .m_252939_(nm, f.nx, f.ny, f.nz).m_5752_();
    }

    /** Ondas de choque en el suelo: anillo horizontal expansivo. */
    private static void groundRings3D(PoseStack ps, Script s, float t) {
        boolean any = false;
        for (Ground gr : s.ground) {
            float age = t - gr.t;
            if (age >= 0 && age < 0.7f) any = true;
        }
        // With no ring alive, this returns before any render state is changed.
        if (!any) return;
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        // Additive blending with depth writes off lets overlapping rings brighten each other
        // without hiding anything drawn later.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f m = ps.m_85850_().m_252922_();
        for (Ground gr : s.ground) {
            float age = t - gr.t;
            if (age < 0 || age >= 0.7f) continue;
            float k = age / 0.7f;
            // The radius eases out cubically from 20% to 100%. Example: at k = 0.5 it is 0.2 + 0.8
            // * 0.875 = 0.9 of the full radius.
            float rad = gr.radius * (0.2f + 0.8f * (1f - (1f - k) * (1f - k) * (1f - k)));
            // The band narrows from 0.45 to a floor of 0.08 while alpha fades from 0.8 to 0.
            float wd = Math.max(0.08f, 0.45f * (1f - k));
            float a = 0.8f * (1f - k);
            // There are 72 segments of 5 degrees each. Per segment, an inner band ramps alpha up
            // from 0 to the crest at rad, and an outer band half as wide ramps it back to 0.
            for (int j = 0; j < 72; j++) {
                float a0 = j / 72f * 6.2831855f, a1 = (j + 1) / 72f * 6.2831855f;
                ringQuad(b, m, gr.x, gr.z, Math.max(0, rad - wd), rad, a0, a1, gr.color, 0f, a);
                ringQuad(b, m, gr.x, gr.z, rad, rad + wd * 0.5f, a0, a1, gr.color, a, 0f);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    private static void ringQuad(BufferBuilder b, Matrix4f m, float cx, float cz, float r0, float r1,
                                 float a0, float a1, int rgb, float al0, float al1) {
        int red = rgb >> 16 & 0xFF, green = rgb >> 8 & 0xFF, blue = rgb & 0xFF;
        // Alpha is clamped to 0..255, so values outside 0..1 cannot wrap.
        int i0 = Mth.m_14045_((int) (al0 * 255), 0, 255), i1 = Mth.m_14045_((int) (al1 * 255), 0, 255);
        // Rings lie flat, raised 0.04 above y = 0.
        float y = 0.04f;
        b.m_252986_(m, cx + Mth.m_14089_(a0) * r0, y, cz + Mth.m_14031_(a0) * r0).m_6122_(red, green, blue, i0).m_5752_();
        b.m_252986_(m, cx + Mth.m_14089_(a0) * r1, y, cz + Mth.m_14031_(a0) * r1).m_6122_(red, green, blue, i1).m_5752_();
        b.m_252986_(m, cx + Mth.m_14089_(a1) * r1, y, cz + Mth.m_14031_(a1) * r1).m_6122_(red, green, blue, i1).m_5752_();
        b.m_252986_(m, cx + Mth.m_14089_(a1) * r0, y, cz + Mth.m_14031_(a1) * r0).m_6122_(red, green, blue, i0).m_5752_();
    }

    /** Coloca la pose del luchador en el mundo (posición, giro, inclinación y escala). */
    private static void entityPose(PoseStack ps, St st, float scale) {
        ps.m_252880_(st.x, st.y, st.z);
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - st.yaw));
        // Lean, roll and scale act around a pivot 1 unit up. The translate that follows undoes the
        // offset, and the order of these steps decides where the body bends.
        ps.m_252880_(0f, 1f, 0f);                      // pivote a mitad del cuerpo para la inclinación
        ps.m_252781_(Axis.f_252529_.m_252977_(-st.lean));
        if (st.roll != 0) ps.m_252781_(Axis.f_252403_.m_252977_(st.roll));
        if (scale != 1f) ps.m_85841_(scale, scale, scale);
        ps.m_252880_(0f, -1f, 0f);
        // The model is built upside down. Flipping X and Y and dropping 1.501 puts its feet at the
        // origin, the same way the player renderer places it.
        ps.m_85841_(-1f, -1f, 1f);
        ps.m_252880_(0f, -1.501f, 0f);
    }

    /** Dibuja un cuerpo y, si lo hay, el pelo con la misma pose. */
    private static void body3D(MultiBufferSource buf, PoseStack ps, PlayerModel<AbstractClientPlayer> m,
                               St st, RenderType type, float r, float g, float b, float a,
                               int overlay, @Nullable Hair hair, @Nullable RenderType hairType) {
        // The pose must be applied to the shared model before rendering, because the same model
        // instance serves both fighters and every ghost copy.
        apply(m, st.pose);
        ps.m_85836_();
        try {
            entityPose(ps, st, 1f);
            BendyBody.render(ps, buf.m_6299_(type), m, m == slimModel,
                    st.pose, 0x00F000F0, overlay, r, g, b, Mth.m_14036_(a, 0f, 1f));
            if (hair != null && hairType != null) hairAt(buf, ps, m, st.pose, hair, hairType, overlay, a);
        } finally {
            ps.m_85849_();
        }
    }

    /** El pelo de DragonMineZ pegado a la cabeza animada; se desactiva si falla. */
    private static void hairAt(MultiBufferSource buf, PoseStack ps, PlayerModel<AbstractClientPlayer> m,
                               float[] pose, Hair hair, RenderType type, int overlay, float a) {
        // After the first failure, hair stays off for the rest of the run.
        if (!dmzHairOk) return;
        ps.m_85836_();
        try {
            BendyBody.headFrame(ps, m, pose);
            ps.m_85841_(-1f, -1f, 1f);
            if (hairBuilder == null) hairBuilder = new HairMeshBuilder();
            hairBuilder.emit(buf.m_6299_(type), ps.m_85850_().m_252922_(),
                    ps.m_85850_().m_252943_(), hair.state, false,
                    hair.rgbFrom, hair.rgbTo, true, true,
                    0x00F000F0, overlay, Mth.m_14036_(a, 0f, 1f), false, null, null, null);
        } catch (Throwable ex) {
            dmzHairOk = false;
            EvsaTec.LOGGER.warn("[Menu] no se pudo dibujar el pelo de DragonMineZ en la pelea del fondo ({})", ex.toString());
        } finally {
            ps.m_85849_();
        }
    }

    /** Intensidad (0..1) del destello por golpe recibido. */
    private static float hitFlash(Script s, float t, int who) {
        float fw = 0;
        for (Hit hit : s.hits) {
            if (hit.at != null) continue; // los golpes con posición fija no hacen destellar el cuerpo
            // A hit on limb 1 flashes the hitter itself; any other limb flashes the opponent (1 -
            // who).
            int target = hit.limb == 1 ? hit.who : 1 - hit.who;
            float age = t - hit.t;
            if (target == who && age >= 0 && age < 0.12f)
                fw = Math.max(fw, Math.min(1f, hit.power / 1.5f) * (1f - age / 0.12f));
        }
        return fw;
    }

    private static void fighter3D(GuiGraphics g, Script s, View v, PoseStack ps, float t, int who, St st,
                                  float[] aur, float alpha, @Nullable ResourceLocation tex, boolean thin,
                                  boolean clone, List<Glow> glows) {
        if (tex == null || alpha <= 0.02f) return;
        PlayerModel<AbstractClientPlayer> m = model(thin);
        if (m == null) return;
        MultiBufferSource.BufferSource buf = g.m_280091_();
        St past = state(s, who, t - 0.03f);
        // Speed is estimated from the position 0.03 s earlier, in world units per second.
        float speed = (float) Math.sqrt((st.x - past.x) * (st.x - past.x) + (st.y - past.y) * (st.y - past.y)
                + (st.z - past.z) * (st.z - past.z)) / 0.03f;
        if (speed > 6f) { // estela de movimiento rápido
            int tint = who == 0 ? 0x9FC0FF : 0x8A2AAA;
            float most = 0;
            // The trail takes the colour of the strongest aura above 0; otherwise it uses the
            // fighter's default colour.
            for (int k = 0; k < 10; k++) if (aur[k] > most) { most = aur[k]; tint = AURA_RIM[k]; }
            float r = (tint >> 16 & 0xFF) / 255f, gC = (tint >> 8 & 0xFF) / 255f, bC = (tint & 0xFF) / 255f;
            // Ghost copies sit 0.105, 0.07 and 0.035 s back with brightness 0.10, 0.20 and 0.30
            // times alpha. They are flushed before the real body is drawn.
            for (int i = 3; i >= 1; i--) {
                St gs = state(s, who, t - 0.035f * i);
                float k = (0.40f - 0.10f * i) * alpha;
                body3D(buf, ps, m, gs, RenderType.m_110488_(tex), r * k, gC * k, bC * k, 1f, OverlayTexture.f_118083_, null, null);
            }
            buf.m_109911_();
        }
        afterimages(buf, ps, m, s, t, who, aur, alpha, tex);
        int overlay = OverlayTexture.m_118093_(OverlayTexture.m_118088_(hitFlash(s, t, who) * 0.85f), OverlayTexture.m_118096_(false));
        TitleCine.Lights lights = lightsFor(v, st, who, glows);
        TitleCine.apply(lights);
        float r = clone ? 0.42f : 1f, gC = clone ? 0.30f : 1f, bC = clone ? 0.52f : 1f;
        body3D(buf, ps, m, st, TitleCine.lit(tex, true), r, gC, bC, alpha, overlay, null, null);
        buf.m_109911_();
        // el pelo: su brillo sigue a las auras
        Hair hair = hairFor(who, aur, clone, -1);
        if (hair != null) {
            // Clones get no hair glow. lights is reapplied because the body flush already used the
            // earlier values.
            lights.glow = clone ? 0f : hairGlow(aur);
            TitleCine.apply(lights);
            ps.m_85836_();
            try {
                entityPose(ps, st, 1f);
                hairAt(buf, ps, m, st.pose, hair, TitleCine.lit(HAIR_TEXTURE, true), overlay, alpha);
            } finally {
                ps.m_85849_();
            }
            buf.m_109911_();
        }
    }

    /** Estelas de esquiva: dos copias en el tiempo con el color dominante. */
    private static void afterimages(MultiBufferSource.BufferSource buf, PoseStack ps,
                                    PlayerModel<AbstractClientPlayer> m, Script s,
                                    float t, int who, float[] aur, float alpha, ResourceLocation tex) {
        boolean any = false;
        for (Dodge d : s.dodges) {
            if (d.who() != who) continue;
            float age = t - d.t();
            // The afterimage appears 0.04 s before the dodge starts and lasts dur. Its fade is
            // squared, so at half of dur it is at 0.25.
            if (age < -0.04f || age > d.dur()) continue;
            float fade = 1f - Math.max(0f, age) / d.dur();
            fade *= fade;
            int dk = dominant(aur);
            int tint = dk < 0 ? 0xDCE6FF : AURA_RIM[dk];
            float r = (tint >> 16 & 0xFF) / 255f, gC = (tint >> 8 & 0xFF) / 255f, bC = (tint & 0xFF) / 255f;
            for (int i = 0; i < 2; i++) {
                // Copies are sampled 0.14 and 0.09 s before the dodge, showing where the fighter
                // left from.
                St gs = state(s, who, d.t() - 0.14f + i * 0.05f);
                float k = (i == 0 ? 0.55f : 0.32f) * fade * alpha;
                body3D(buf, ps, m, gs, RenderType.m_110488_(tex), r * k, gC * k, bC * k, 1f, OverlayTexture.f_118083_, null, null);
            }
            any = true;
        }
        if (any) buf.m_109911_();
    }

    /** Destellos en la mano del luchador al empezar la esquiva. */
    private static void dodgeFlares(GuiGraphics g, Script s, View v, float t) {
        float[] o = new float[3];
        for (Dodge d : s.dodges) {
            float age = t - d.t();
            if (age < 0 || age > 0.22f) continue;
            // This uses the same moment as the first afterimage so the flare sits on that copy's
            // limb-0 tip.
            St gs = state(s, d.who(), d.t() - 0.14f);
            if (v.project(tip(gs, 0), o)) {
                float r = v.px(o[2]);
                float a = 1f - age / 0.22f;
                TitleArt.flare(g, o[0], o[1], r * (0.6f + 0.5f * age / 0.22f), age * 3f, 0xE8F0FF, 0.75f * a);
                TitleArt.glow(g, o[0], o[1], r * 0.8f, 0xC8D8FF, 0.25f * a);
            }
        }
    }

    /** Silueta plana del luchador: negra si imp es 0, blanca si no. */
    private static void silhouette3D(GuiGraphics g, PoseStack ps, St st,
                                     @Nullable ResourceLocation tex, boolean thin, int imp, float alpha, int who) {
        if (alpha <= 0.1f || tex == null) return;
        PlayerModel<AbstractClientPlayer> m = model(thin);
        if (m == null) return;
        // Reads this frame's auras from lastAuras, so those must already be stored. Fighter 1 is
        // passed as a clone.
        Hair hair = hairFor(who, lastAuras[who], who == 1, imp == 0 ? 0x000000 : 0xFFFFFF);
        RenderType type = imp == 0 ? RenderType.m_110473_(white()) : RenderType.m_110488_(white());
        float c = imp == 0 ? 0f : 1f;
        body3D(g.m_280091_(), ps, m, st, type, c, c, c, 1f, OverlayTexture.f_118083_, hair, type);
        g.m_280091_().m_109911_();
    }

    /** Dibuja las auras activas de un luchador (se salta el índice 3). */
    private static void auras3D(View v, St st, float[] aur, float alpha, float time) {
        if (alpha <= 0.02f) return;
        for (int k = 0; k < 10; k++) {
            if (k == 3) continue;
            float a = aur[k] * alpha;
            if (a <= 0.02f) continue;
            // Layer strength is capped at 1.
            dmzAura3D(v, st, k, Math.min(1f, a), time);
        }
    }

    /** Aura de DragonMineZ con su shader: capa principal y capa extra. */
    private static void dmzAura3D(View v, St st, int kind, float alpha, float time) {
        try {
            ShaderInstance sh = DMZShaders.auraShader;
            // A missing shader skips this aura without clearing dmzAuraOk.
            if (sh == null) return;
            // orientada hacia la cámara
            float yawTo = (float) Math.atan2(v.ex - st.x, v.ez - st.z);
            Matrix4f proj = new Matrix4f(v.proj).mul(v.view)
                    .translate(st.x, st.y, st.z).rotateY(yawTo).translate(0f, 0f, -0.45f);
            drawDmzLayer(sh, proj, DMZ_TYPE[kind], DMZ_COLOR[kind], 1, alpha, time);
            drawDmzLayer(sh, proj, DMZ_EXTRA_TYPE[kind], DMZ_EXTRA_COLOR[kind], 2, alpha * 0.55f, time);
            VertexBuffer.m_85931_();
            sh.m_173362_();
        } catch (Throwable ex) {
            // The warning says the menu's own aura is used from then on.
            dmzAuraOk = false;
            EvsaTec.LOGGER.warn("[Menu] no se pudo dibujar el aura de DragonMineZ en la pelea del fondo ({}): se usa la del menu", ex.toString());
        }
    }

    /** Posición mundo de un golpe: la fija si la tiene, o la del miembro del atacante. */
    private static Vector3f hitPos(Script s, Hit hit) {
        if (hit.at != null) return new Vector3f(hit.at[0], hit.at[1], hit.at[2]);
        // The attacker's state is taken at the moment of the hit, so the burst stays where the
        // blow landed.
        return tip(state(s, hit.who, hit.t), hit.limb);
    }

    /** Explosiones de los golpes; se corta si dmzBurst3D falla. */
    private static void bursts3D(Script s, View v, float t) {
        if (!dmzBurstOk) return;
        float[] o = new float[3], to = new float[3];
        for (Hit hit : s.hits) {
            float age = t - hit.t;
            // Bursts with power 1 or more last 0.45 s; weaker ones last 0.18 s.
            float dur = hit.power >= 1f ? 0.45f : 0.18f;
            if (age < 0f || age >= dur) continue;
            Vector3f at = hitPos(s, hit);
            float dir = 0f;
            // Only limb hits other than limb 1 get a direction, aimed on screen at the opponent's
            // mid-body. Screen Y is negated because it grows downward.
            if (hit.at == null && hit.limb != 1 && v.project(at, o)) {
                St other = state(s, 1 - hit.who, hit.t);           // dirección hacia el rival
                if (v.project(other.x, other.y + 1f, other.z, to))
                    dir = (float) Math.atan2(-(to[1] - o[1]), to[0] - o[0]);
            }
            int c2 = hit.color == 0xFFFFFF ? 0xA8D8FF : 0xFFFFFF;
            // Size jumps at power 1. Power 0.99 gives about 0.70, while power 1 gives 1.15.
            float size = hit.power < 1f ? 0.45f + 0.25f * hit.power : 0.70f + 0.45f * hit.power;
            // A failed burst ends the loop, so the remaining hits this frame are skipped.
            if (!dmzBurst3D(v, at, size, age / dur, hit.t * 13f, dir, hit.color, c2)) return;
        }
    }
}
