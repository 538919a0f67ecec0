package com.evsatec.client.title;
import com.dragonminez.client.render.hair.HairEntityState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class TitleFight {

    private static final class St {
        float x, y, z;
        float lean;
        float yaw;
        float spin;
        float roll;
        float vx, vy, vz;
        final float[] pose = new float[24];

        /**
         * Deep copy: the pose array is copied, not shared, so changing the copy's pose leaves this
         * state unchanged.
         */
        St copy() {
            St c = new St();
            c.x = x; c.y = y; c.z = z;
            c.lean = lean; c.yaw = yaw; c.spin = spin; c.roll = roll;
            c.vx = vx; c.vy = vy; c.vz = vz;
            System.arraycopy(pose, 0, c.pose, 0, 24);
            return c;
        }
    }

    private static final int[] AURA_RIM = {
        16762938, 13162751, 11555071, 13635648, 14721279,
        16765008, 16760864, 16738896, 14477055, 5938431
    };

    @Nullable
    private static ResourceLocation white;

    @Nullable
    private static St lastPlayerState;
    private static final float[][] lastAuras;
    private static boolean dmzAuraOk;

    private static final class Hair {
        HairEntityState state;
        int rgbFrom;
        int rgbTo;
    }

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
     * Builds the faces of 16 spinning debris cubes (6 faces each, 96 in all) around one point.
     * Returns an empty list while the debris track is at or below 0.01.
     */
    private static List<Face> debrisFaces(Script s, float t, St p, St e) {
        List<Face> out = new ArrayList<>();
        float dv = track(s.debris, t, 0.0F);
        if (dv <= 0.01F) return out;
        // Column 2 picks the centre. At or above 1.5 it is the clash point, at or above 0.5 it is
        // e. Below -0.5 it is e only from t = 12 on. Otherwise it is p.
        float who = stepTrack(s.debris, t, 2, -1.0F);
        float cx;
        float cz;
        if (who >= 1.5F) {
            Vector3f c = clashPoint(s, t, p, e);
            cx = c.x; cz = c.z;
        } else {
            St c = (who >= 0.5F || (who < -0.5F && t >= 12.0F)) ? e : p;
            cx = c.x; cz = c.z;
        }
        // Cubes grow in over the first fifth of the track, then stay at full size. For example, dv
        // 0.1 gives a scale factor of 0.5.
        float grow = Math.min(1.0F, dv * 5.0F);
        for (int i = 0; i < 16; i++) {
            float ang = h01(i * 5 + 1) * 6.2831855F;
            float rad = 1.6F + 3.2F * h01(i * 7 + 2);
            float bx = cx + Mth.m_14089_(ang) * rad;
            float bz = cz + Mth.m_14031_(ang) * rad;
            float by = dv * (0.8F + 3.0F * h01(i * 11)) + 0.15F * Mth.m_14031_(t * 2.0F + i);
            float sz = (0.25F + 0.30F * h01(i * 13)) * grow;
            BlockState st = (i % 3 == 0 ? Blocks.f_50652_ : i % 3 == 1 ? Blocks.f_50069_ : Blocks.f_50334_).m_49966_();

            // The final translate centres the unit cube on the origin, so the rotate and scale act
            // about the cube's middle.
            Matrix4f m = new Matrix4f()
                .translate(bx, by + sz / 2.0F, bz)
                .rotateY((t * 40.0F + i * 30.0F) * 0.017453292F)
                .rotateX((t * 27.0F + i * 50.0F) * 0.017453292F)
                .scale(sz)
                .translate(-0.5F, -0.5F, -0.5F);

            for (Direction d : Direction.values()) {
                Face f = new Face();
                corners(f.c, 0, 0, 0, d);
                Vector4f q = new Vector4f();
                for (int k = 0; k < 4; k++) {
                    m.transform(q.set(f.c[k * 3], f.c[k * 3 + 1], f.c[k * 3 + 2], 1.0F));
                    f.c[k * 3] = q.x;
                    f.c[k * 3 + 1] = q.y;
                    f.c[k * 3 + 2] = q.z;
                }
                // Corners 0 and 2 are diagonal opposites, so their midpoint is the face centre.
                f.cx = (f.c[0] + f.c[6]) / 2.0F;
                f.cy = (f.c[1] + f.c[7]) / 2.0F;
                f.cz = (f.c[2] + f.c[8]) / 2.0F;
                Vector3f n = m.transformDirection(new Vector3f(d.m_122429_(), d.m_122430_(), d.m_122431_())).normalize();
                f.nx = n.x; f.ny = n.y; f.nz = n.z;
                f.sprite = sprite(st, d);
                // Shade runs from 0.55 for faces pointing sideways or down to 1.0 for faces
                // pointing straight up.
                f.shade = 0.55F + 0.45F * Math.max(0.0F, n.y);
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Returns column col of the last row whose time (column 0) is at or before t. Rows are read in
     * order and the loop stops at the first later row, so they must be sorted by time. Before the
     * first row it returns that row's value. A short row keeps the previous value. Null or empty
     * rows, or a first row without the column, give dflt.
     */
    private static float stepTrack(float[][] rows, float t, int col, float dflt) {
        if (rows == null || rows.length == 0 || rows[0].length <= col) return dflt;
        float v = rows[0][col];
        for (float[] r : rows) {
            if (r[0] > t) break;
            if (r.length > col) v = r[col];
        }
        return v;
    }

    /**
     * Draws the run of faces from index from while their depth stays at or above minDepth. It
     * returns the first index not drawn, so the caller can interleave faces with models. Faces are
     * expected in descending depth. If nothing qualifies, it returns from without opening a
     * buffer.
     */
    private static int drawFaces(GuiGraphics g, View v, List<Face> faces, int from, float minDepth) {
        if (from >= faces.size() || faces.get(from).depth < minDepth) return from;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = beginTex(g, InventoryMenu.f_39692_, false);
        float[] o = new float[3];
        float[][] grid = new float[25][3];
        boolean[] ok = new boolean[25];
        int i = from;
        for (; i < faces.size(); i++) {
            Face f = faces.get(i);
            if (f.depth < minDepth) break;
            // Fog is 0 up to depth 16 and grows by 1 per 45 units, capped at 0.85. For example,
            // depth 38.5 gives 0.5. The colour fades toward a dark blue.
            float fog = Mth.m_14036_((f.depth - 16.0F) / 45.0F, 0.0F, 0.85F);
            float r = f.shade * (1 - fog) + fog * 0.10F;
            float green = f.shade * (1 - fog) + fog * 0.08F;
            float bl = f.shade * (1 - fog) + fog * 0.20F;
            int rgb = ((int) (Mth.m_14036_(r, 0, 1) * 255) << 16)
                | ((int) (Mth.m_14036_(green, 0, 1) * 255) << 8)
                | (int) (Mth.m_14036_(bl, 0, 1) * 255);
            // nearer faces are subdivided more finely
            int steps = f.depth < 3 ? 4 : f.depth < 6 ? 3 : f.depth < 11 ? 2 : 1;
            // Sample points form a (steps+1)² grid. The 25-entry arrays fit the largest case,
            // steps = 4.
            for (int a = 0; a <= steps; a++) {
                for (int c = 0; c <= steps; c++) {
                    float u = (float) a / steps;
                    float w = (float) c / steps;
                    float x = lerp4(f.c, 0, u, w);
                    float y = lerp4(f.c, 1, u, w);
                    float z = lerp4(f.c, 2, u, w);
                    int idx = a * (steps + 1) + c;
                    ok[idx] = v.project(x, y, z, o);
                    grid[idx][0] = o[0];
                    grid[idx][1] = o[1];
                }
            }
            TextureAtlasSprite sp = f.sprite;
            for (int a = 0; a < steps; a++) {
                for (int c = 0; c < steps; c++) {
                    int i00 = a * (steps + 1) + c;
                    int i01 = i00 + 1;
                    int i10 = i00 + steps + 1;
                    int i11 = i10 + 1;
                    // A cell is dropped if any of its corners failed to project.
                    if (!ok[i00] || !ok[i01] || !ok[i10] || !ok[i11]) continue;
                    // Each cell takes its share of the 16-texel sprite span.
                    float u0 = sp.m_118367_(16.0 * a / steps);
                    float u1 = sp.m_118367_(16.0 * (a + 1) / steps);
                    float v0 = sp.m_118393_(16.0 * c / steps);
                    float v1 = sp.m_118393_(16.0 * (c + 1) / steps);
                    vt(b, m, grid[i00], u0, v0, rgb);
                    vt(b, m, grid[i01], u0, v1, rgb);
                    vt(b, m, grid[i11], u1, v1, rgb);
                    vt(b, m, grid[i10], u1, v0, rgb);
                }
            }
        }
        endTex(b);
        return i;
    }

    /**
     * Bilinear blend. w runs along the edge from corner 0 to corner 1 and along the edge from
     * corner 3 to corner 2. u then blends between those two edges.
     */
    private static float lerp4(float[] c, int k, float u, float w) {
        float l = c[k] + (c[3 + k] - c[k]) * w;
        float rr = c[9 + k] + (c[6 + k] - c[9 + k]) * w;
        return l + (rr - l) * u;
    }

    /**
     * Positions are already in screen space, so z is 0.
     */
    private static void vt(BufferBuilder b, Matrix4f m, float[] p, float u, float v, int rgb) {
        b.m_252986_(m, p[0], p[1], 0).m_7421_(u, v)
            .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255).m_5752_();
    }

    private static float flatFogStart;

    /**
     * Must be paired with endModels. Fog is pushed to infinity for the models, and the previous
     * fog start is kept in flatFogStart.
     */
    private static void beginModels() {
        Lighting.m_166384_();
        flatFogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderLights(
            new Vector3f(-0.35F, 0.85F, 0.55F).normalize(),
            new Vector3f(0.55F, 0.25F, 0.60F).normalize());
    }

    private static void endModels(GuiGraphics g) {
        // Pending model geometry is flushed before fog and lighting are restored, so it still uses
        // the model settings.
        g.m_280091_().m_109911_();
        RenderSystem.setShaderFogStart(flatFogStart);
        Lighting.m_84931_();
        RenderSystem.disableDepthTest();
    }

    /**
     * Pose entries 0 to 17 hold degrees for six parts, three per part, and are converted to
     * radians. Entries 18 to 23 are not read here.
     */
    private static void apply(PlayerModel<AbstractClientPlayer> m, float[] pose) {
        m.f_102610_ = false;
        m.f_102817_ = false;
        m.f_102609_ = false;
        m.f_102608_ = 0.0F;
        ModelPart[] parts = {m.f_102808_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_};
        for (int i = 0; i < 6; i++) {
            ModelPart p = parts[i];
            p.m_233569_();
            p.f_104203_ = pose[i * 3] * 0.017453292F;
            p.f_104204_ = pose[i * 3 + 1] * 0.017453292F;
            p.f_104205_ = pose[i * 3 + 2] * 0.017453292F;
        }
        // Shoulders ride a radius-5 circle around the body's yaw, so the arms follow a torso
        // twist. At yaw 0 the right arm sits at x = -5.
        float by = m.f_102810_.f_104204_;
        m.f_102811_.f_104200_ = -Mth.m_14089_(by) * 5.0F;
        m.f_102811_.f_104202_ = Mth.m_14031_(by) * 5.0F;
        m.f_102812_.f_104200_ = Mth.m_14089_(by) * 5.0F;
        m.f_102812_.f_104202_ = -Mth.m_14031_(by) * 5.0F;
        // The outer layers copy their base parts so they move together.
        m.f_102809_.m_104315_(m.f_102808_);
        m.f_103378_.m_104315_(m.f_102810_);
        m.f_103374_.m_104315_(m.f_102812_);
        m.f_103375_.m_104315_(m.f_102811_);
        m.f_103376_.m_104315_(m.f_102814_);
        m.f_103377_.m_104315_(m.f_102813_);
    }

    private static void model(GuiGraphics g, View v, St st, ResourceLocation tex, boolean thin,
                              RenderType type, float r, float green, float b, float a, int overlay, float scale) {
        model(g, v, st, tex, thin, type, r, green, b, a, overlay, scale, null, null);
    }

    private static void model(GuiGraphics g, View v, St st, ResourceLocation tex, boolean thin,
                              RenderType type, float r, float green, float b, float a, int overlay,
                              float scale, @Nullable Hair hair, @Nullable RenderType hairType) {
        PlayerModel<AbstractClientPlayer> m = model(thin);
        // Nothing is drawn without a model or a texture, or when the anchor point 1 unit above the
        // feet fails to project.
        if (m == null || tex == null) return;
        float ax = st.x;
        float ay = st.y + 1.0F;
        float az = st.z;
        float[] o = new float[3];
        if (!v.project(ax, ay, az, o)) return;
        float k = v.px(o[2]);
        apply(m, st.pose);

        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        try {
            // Nearer fighters (smaller projected depth) get a larger z, so they sort in front.
            ps.m_252880_(o[0], o[1], 500.0F - o[2] * 10.0F);
            // The negative y scale flips world up to screen up.
            ps.m_252931_(new Matrix4f().scaling(k, -k, 10.0F));
            ps.m_252781_(v.rot);
            ps.m_252880_(st.x - ax, st.y - ay, st.z - az);
            // Lean and scale pivot at y = 1, between the two opposing translates. The final flip
            // and the -1.501 shift place the model's own origin.
            ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - st.yaw));
            ps.m_252880_(0.0F, 1.0F, 0.0F);
            ps.m_252781_(Axis.f_252529_.m_252977_(-st.lean));
            if (scale != 1.0F) ps.m_85841_(scale, scale, scale);
            ps.m_252880_(0.0F, -1.0F, 0.0F);
            ps.m_85841_(-1.0F, -1.0F, 1.0F);
            ps.m_252880_(0.0F, -1.501F, 0.0F);

            BendyBody.render(ps, g.m_280091_().m_6299_(type), m, thin, st.pose,
                15728880, overlay, r, green, b, Mth.m_14036_(a, 0, 1));
            if (hair != null && hairType != null) {
                ps.m_85836_();
                BendyBody.headFrame(ps, m, st.pose);
                ps.m_85841_(-1.0F, -1.0F, 1.0F);
                emitHair(g, ps, hair, hairType, overlay, a);
                ps.m_85849_();
            }
        } finally {
            ps.m_85849_();
        }
    }

    private static final ResourceLocation HAIR_TEXTURE;

    private static void fighter(GuiGraphics g, Script s, View v, float t, St st, int who,
                                @Nullable ResourceLocation tex, boolean thin, boolean clone,
                                float[] aur, float alpha) {
        if (tex == null) return;
        MultiBufferSource.BufferSource buf = g.m_280091_();

        // Fallback aura: up to ten enlarged (1.04) shells, one per colour, skipping those whose
        // strength is at or below 0.02. The buffer is flushed afterwards so the shells land under
        // the body.
        if (!dmzAuraOk) {
            for (int k = 0; k < 10; k++) {
                float a = aur[k] * alpha;
                if (a <= 0.02F) continue;
                int c = AURA_RIM[k];
                float r = ((c >> 16) & 255) / 255.0F;
                float green = ((c >> 8) & 255) / 255.0F;
                float b = (c & 255) / 255.0F;
                float glow = Math.min(1.0F, 0.6F * a);
                model(g, v, st, white(), thin, RenderType.m_110488_(white()),
                    r * glow, green * glow, b * glow, 1.0F, OverlayTexture.f_118083_, 1.04F);
            }
            buf.m_109911_();
        }

        // Speed is a finite difference over 0.03 time units.
        St past = state(s, who, t - 0.03F);
        float speed = (float) Math.sqrt((st.x - past.x) * (st.x - past.x)
            + (st.y - past.y) * (st.y - past.y) + (st.z - past.z) * (st.z - past.z)) / 0.03F;
        // Above 6 units per time, three afterimages trail at 0.035 steps. They are tinted by the
        // strongest aura, or a per-side colour if none. Brightness runs from 0.1 for the oldest to
        // 0.3 for the newest.
        if (speed > 6.0F) {
            int tint = who == 0 ? 10469631 : 9054890;
            float best = 0.0F;
            for (int k = 0; k < 10; k++) {
                if (aur[k] > best) {
                    best = aur[k];
                    tint = AURA_RIM[k];
                }
            }
            float r = ((tint >> 16) & 255) / 255.0F;
            float green = ((tint >> 8) & 255) / 255.0F;
            float b = (tint & 255) / 255.0F;
            for (int i = 3; i >= 1; i--) {
                St gs = state(s, who, t - 0.035F * i);
                float k = (0.40F - 0.10F * i) * alpha;
                model(g, v, gs, tex, thin, RenderType.m_110488_(tex),
                    r * k, green * k, b * k, 1.0F, OverlayTexture.f_118083_, 1.0F);
            }
            buf.m_109911_();
        }

        float fw = hitFlash(s, t, who);
        int overlay = OverlayTexture.m_118093_(OverlayTexture.m_118088_(fw * 0.85F),
            OverlayTexture.m_118096_(false));

        Hair hair = hairFor(who, aur, clone, -1);
        // Hair switches render type whenever the fighter is even slightly transparent.
        RenderType hairType = hair == null ? null
            : (alpha < 0.999F ? RenderType.m_110473_(HAIR_TEXTURE) : RenderType.m_110458_(HAIR_TEXTURE));
        if (clone) {
            model(g, v, st, tex, thin, RenderType.m_110473_(tex),
                0.42F, 0.30F, 0.52F, alpha, overlay, 1.0F, hair, hairType);
        } else {
            model(g, v, st, tex, thin, RenderType.m_110473_(tex),
                1.0F, 1.0F, 1.0F, alpha, overlay, 1.0F, hair, hairType);
        }
        buf.m_109911_();
    }

    private static void silhouette(GuiGraphics g, View v, St st, @Nullable ResourceLocation tex,
                                   boolean thin, int imp, float alpha) {
        if (alpha <= 0.1F) return;
        // clear the depth buffer so the silhouette draws on top
        RenderSystem.clear(256, Minecraft.f_91002_);
        // Side is chosen by identity, so only the exact lastPlayerState object counts as side 0.
        int who = (st == lastPlayerState) ? 0 : 1;
        Hair hair = hairFor(who, lastAuras[who], who == 1, imp == 0 ? 0 : 0xFFFFFF);
        // With imp 0 the body and hair are black, otherwise white.
        if (imp == 0) {
            model(g, v, st, white(), thin, RenderType.m_110473_(white()),
                0, 0, 0, 1.0F, OverlayTexture.f_118083_, 1.0F, hair, RenderType.m_110473_(white()));
        } else {
            model(g, v, st, white(), thin, RenderType.m_110488_(white()),
                1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, 1.0F, hair, RenderType.m_110488_(white()));
        }
        g.m_280091_().m_109911_();
    }

    /**
     * Must be paired with endTex, which uploads the quads and restores cull and blend.
     */
    private static BufferBuilder beginTex(GuiGraphics g, ResourceLocation tex, boolean additive) {
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.enableBlend();
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        return b;
    }

    private static void endTex(BufferBuilder b) {
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    private static void spr(BufferBuilder b, Matrix4f m, float cx, float cy,
                            float w, float h, float rot, int rgb, float a) {
        // Skips sprites that are nearly invisible or have no area. rot is in degrees.
        if (a <= 0.003F || w <= 0 || h <= 0) return;
        float cosA = Mth.m_14089_(rot * 0.017453292F);
        float sinA = Mth.m_14031_(rot * 0.017453292F);
        float hw = w / 2.0F;
        float hh = h / 2.0F;
        int r = (rgb >> 16) & 255;
        int green = (rgb >> 8) & 255;
        int bl = rgb & 255;
        int al = Mth.m_14045_((int) (a * 255.0F), 0, 255);
        float[][] corners = {{-hw, -hh, 0, 0}, {-hw, hh, 0, 1}, {hw, hh, 1, 1}, {hw, -hh, 1, 0}};
        for (float[] q : corners) {
            b.m_252986_(m, cx + q[0] * cosA - q[1] * sinA, cy + q[0] * sinA + q[1] * cosA, 0)
                .m_7421_(q[2], q[3]).m_6122_(r, green, bl, al).m_5752_();
        }
    }

    /**
     * Draws a tapered quad from half-width w0 to w1 along the segment's normal. Segments shorter
     * than 0.001 are skipped to avoid dividing by almost zero.
     */
    private static void streak(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                               float w0, float w1, int rgb, float a0, float a1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001F) return;
        float nx = -dy / len;
        float ny = dx / len;
        TitleArt.v(b, m, x0 + nx * w0, y0 + ny * w0, rgb, a0);
        TitleArt.v(b, m, x1 + nx * w1, y1 + ny * w1, rgb, a1);
        TitleArt.v(b, m, x1 - nx * w1, y1 - ny * w1, rgb, a1);
        TitleArt.v(b, m, x0 - nx * w0, y0 - ny * w0, rgb, a0);
    }
}
