package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.hair.HairEntityState;
import com.dragonminez.client.render.hair.HairMeshBuilder;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.AuraMeshFactory;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairPresets;
import com.dragonminez.common.hair.HairStyleSlot;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class TitleFight {

  private static final int[] BOLT_RGB = {0xBFEFFF, 0xDDE8FF, 0xE070FF, 0xD01040, 0xE0A0FF, 0xC8F2FF,
      0xD2F4FF, 0xFFB08A, 0xE4EEFF, 0xA8CCFF};

  /** Cleared for good once the DragonMineZ hair code fails; every hair call checks it. */
  private static boolean dmzHairOk;
  @Nullable
  private static HairMeshBuilder hairBuilder;
  private static final HairEntityState[] hairStates;

  /** Hair tint (0xRRGGBB) per look. */
  private static final int[] LOOK_RGB;

  /** Look index each aura kind maps to, or -1 for none. */
  private static final int[] KIND_LOOK;

  private static final String[] DMZ_TYPE;
  private static final int[] DMZ_COLOR;
  private static final String[] DMZ_EXTRA_TYPE;
  private static final int[] DMZ_EXTRA_COLOR;
  /**
   * Whether the DragonMineZ aura branch is still usable; flipped off permanently on any failure.
   */
  private static boolean dmzAuraOk;

  @Nullable
  private static List<Block> arena;

  @Nullable
  private static List<Face> arenaFaces;

  private static final RandomSource RANDOM;

    private record Hit(float t, int who, int limb, float power, int color, @Nullable float[] at) {
        @Nullable
        public float[] at() {
            return at;
        }
  }

    private record Block(BlockState state, int x, int y, int z, int faces, float tint) {
  }

    private static final class St {
    float x, y, z, lean, yaw, spin, roll, vx, vy, vz;
    final float[] pose = new float[24];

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

  /**
   * Eyes: two glints on the face plane, brightest as the eyes line up with the camera, with a star
   * flare over them.
   */
  private static void eyePair(GuiGraphics g, View v, St st, int color, float a) {
    // Two points on the head's centre line four units apart give the facing direction. If they
    // coincide, the head has no usable forward direction and nothing is drawn.
    Vector3f c0 = headPoint(st, 0, -4, 0);
    Vector3f c1 = headPoint(st, 0, -4, -4);
    Vector3f fwd = new Vector3f(c1).sub(c0);
    if (fwd.lengthSquared() < 1.0E-6F) {
      return;
    }
    fwd.normalize();
    Vector3f toCam = new Vector3f(v.ex - c1.x, v.ey - c1.y, v.ez - c1.z).normalize();
    // Visibility ramps from 0 to 1 as the facing cosine goes from 0 to 1/3, so the eyes are fully
    // lit well before they face the camera head-on.
    float vis = Mth.m_14036_(fwd.dot(toCam) * 3.0F, 0.0F, 1.0F);
    if (vis <= 0.01F) {
      return;
    }
    float[] o = new float[3];
    for (int side = -1; side <= 1; side += 2) {
      // side is -1 then +1, placing one glint two units to each side of the centre line.
      if (v.project(headPoint(st, side * 2.0F, -3.5F, -4.3F), o)) {
        float r = v.px(o[2]);
        TitleArt.glow(g, o[0], o[1], r * 0.34F, color, 0.85F * a * vis);
        TitleArt.glow(g, o[0], o[1], r * 0.10F, 0xFFFFFF, a * vis);
        TitleArt.flare(g, o[0], o[1], r * 0.50F, 0.0F, color, 0.35F * a * vis);
      }
    }
  }

  private static void lightning(GuiGraphics g, Script s, View v, float t, St p, float[] aP,
      float time) {
    float amt = track(s.lightning, t, 0.0F);
    if (amt <= 0.02F) {
      return;
    }
    int dk = dominant(aP);
    int color = dk < 0 ? 0xBFEFFF : BOLT_RGB[dk];
    Matrix4f m = g.m_280168_().m_85850_().m_252922_();
    BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
    // The bolt pattern is keyed to a slot that changes 14 times a second, so bolts hold still
    // between slots instead of flickering every frame.
    int slot = (int) (time * 14.0F);
    float[] o = new float[3];
    float[] prev = new float[3];
    // Between 2 and 7 candidate bolts; an amount above 1 adds no more bolts.
    int n = 2 + (int) (Math.min(1.0F, amt) * 5.0F);
    for (int j = 0; j < n; j++) {
      // Bolts whose hash falls below 0.3 are skipped, so the visible count varies from slot to
      // slot.
      if (h01(slot * 7 + j * 13) < 0.3F) {
        continue;
      }
      float ang = h01(slot * 3 + j * 5) * 6.2831855F;
      float rad = 0.25F + 0.5F * h01(slot * 11 + j);
      float bx = p.x + Mth.m_14089_(ang) * rad;
      float bz = p.z + Mth.m_14031_(ang) * rad;
      float by = p.y + 0.3F + 1.6F * h01(slot * 5 + j * 3);
      // Each bolt runs either up or down from its start, chosen per bolt and slot.
      float dirY = h01(j * 7 + slot) > 0.5F ? 1.0F : -1.0F;
      boolean have = false;
      for (int q = 0; q < 7; q++) {
        float jx = bx + (h01(slot * 17 + q * 3 + j * 31) - 0.5F) * 0.32F;
        float jy = by - q * 0.12F * dirY;
        float jz = bz + (h01(slot * 19 + q * 5 + j * 29) - 0.5F) * 0.32F;
        if (!v.project(jx, jy, jz, o)) {
          // A joint that fails to project breaks the chain, so no segment is drawn across it.
          have = false;
          continue;
        }
        float wdt = Math.max(0.6F, v.px(o[2]) * 0.014F);
        if (have) {
          // The wide, faint coloured streak goes down first, then the thin white core over it.
          streak(b, m, prev[0], prev[1], o[0], o[1], wdt * 3.0F, wdt * 3.0F, color,
              0.28F * amt, 0.28F * amt);
          streak(b, m, prev[0], prev[1], o[0], o[1], wdt, wdt, 0xFFFFFF,
              0.95F * Math.min(1.0F, amt), 0.95F * Math.min(1.0F, amt));
        }
        System.arraycopy(o, 0, prev, 0, 3);
        have = true;
      }
    }
    TitleArt.end(b);
  }

  /**
   * The DragonMineZ hair for a combatant: a shared {@link HairEntityState} posed between a from
   * and a to hairstyle, plus the colour of each end.
   */
  private static final class Hair {
    HairEntityState state;
    int rgbFrom;
    int rgbTo;
  }

  /**
   * Picks the two strongest looks from the aura opacities and blends their hairstyles with a
   * 1/40-quantised weight; clones skip the auras and use the base look. Returns null when the
   * DragonMineZ hair is unavailable.
   */
  @Nullable
  private static Hair hairFor(int who, float[] aur, boolean clone, int forceRgb) {
    if (!dmzHairOk) {
      return null;
    }
    try {
      float[] w = new float[7];
      float sum = 0.0F;
      if (!clone) {
        for (int k = 0; k < 10; k++) {
          int lk = KIND_LOOK[k];
          if (lk >= 0) {
            float add = Mth.m_14036_(aur[k], 0.0F, 1.0F);
            w[lk] = Math.max(w[lk], add);
          }
        }
        for (int i = 1; i < 7; i++) {
          sum += w[i];
        }
      }
      // The base look takes whatever weight the other six leave. Example: looks at 0.6 and 0.3
      // leave the base 0.1.
      w[0] = Math.max(0.0F, 1.0F - sum);
      int top = 0;
      int second = -1;
      // top starts at the base look and only moves on a strictly greater weight, so ties go to the
      // lower index.
      for (int i = 1; i < 7; i++) {
        if (w[i] > w[top]) {
          top = i;
        }
      }
      for (int i = 0; i < 7; i++) {
        if (i != top && (second < 0 || w[i] > w[second])) {
          second = i;
        }
      }
      // Only one non-zero look gives a blend of 1, meaning the top style alone.
      float blend = w[second] <= 0.001F ? 1.0F : w[top] / (w[top] + w[second]);
      // The weight is quantised to steps of 1/40 so that small aura changes keep matchesInputs
      // true and the poses are not rebuilt. Example: 0.6/(0.6+0.3)=0.667 becomes 27/40=0.675.
      blend = Math.round(blend * 40.0F) / 40.0F;
      int from = blend >= 1.0F ? top : second;
      HairStyleSlot sFrom = slot(from);
      HairStyleSlot sTo = slot(top);
      CustomHair hFrom = hairOf(sFrom);
      CustomHair hTo = hairOf(sTo);
      if (hFrom == null || hTo == null) {
        return null;
      }
      // who indexes hairStates directly, so it must be within that array's length. Each combatant
      // keeps its own posed state between frames.
      int idx = who;
      if (hairStates[idx] == null) {
        hairStates[idx] = new HairEntityState();
      }
      HairEntityState state = hairStates[idx];
      // At a full blend both ends are the top style, and the weight is passed as 0.
      float k = blend >= 1.0F ? 0.0F : blend;
      if (!state.matchesInputs(hFrom, hTo, k, sFrom, sTo)) {
        state.updatePoses(hFrom, hTo, k, sFrom, sTo);
      }
      Hair h = new Hair();
      h.state = state;
      // A non-negative forceRgb overrides both ends. Clones get a fixed dark tint, and other
      // combatants get the colour of each look.
      h.rgbFrom = forceRgb >= 0 ? forceRgb : clone ? 0x120E18 : LOOK_RGB[from];
      h.rgbTo = forceRgb >= 0 ? forceRgb : clone ? 0x120E18 : LOOK_RGB[top];
      return h;
    } catch (Throwable ex) {
      dmzHairOk = false;
      EvsaTec.LOGGER.warn(
          "[Menu] no se pudo usar el pelo de DragonMineZ en la pelea del fondo ({})",
          ex.toString());
      return null;
    }
  }

  /** The hairstyle slot a look uses. */
  private static HairStyleSlot slot(int look) {
    return switch (look) {
      case 1 -> HairStyleSlot.SSJ;
      case 4 -> HairStyleSlot.SSJ2;
      case 5 -> HairStyleSlot.SSJ3;
      default -> HairStyleSlot.BASE;
    };
  }

  /**
   * The preset hairstyle for the slot; SSJ3 falls back to the default SSJ3 preset and SSJ2 to the
   * SSJ one.
   */
  @Nullable
  private static CustomHair hairOf(HairStyleSlot slot) {
    // Preset 1 is tried first for every slot.
    CustomHair h = HairPresets.get(1, slot);
    if (h != null) {
      return h;
    }
    if (slot == HairStyleSlot.SSJ3) {
      return HairPresets.getDefaultSsj3();
    }
    return slot == HairStyleSlot.SSJ2 ? HairPresets.get(1, HairStyleSlot.SSJ) : null;
  }

  private static void emitHair(GuiGraphics g, PoseStack ps, Hair hair, RenderType type,
      int overlay, float alpha) {
    if (!dmzHairOk) {
      return;
    }
    try {
      if (hairBuilder == null) {
        hairBuilder = new HairMeshBuilder();
      }
      VertexConsumer vc = g.m_280091_().m_6299_(type);
      // 0xF000F0 is full-bright packed light, so the hair ignores scene lighting. The alpha is
      // clamped to 0..1.
      hairBuilder.emit(vc, ps.m_85850_().m_252922_(), ps.m_85850_().m_252943_(), hair.state,
          false, hair.rgbFrom, hair.rgbTo, true, true, 0xF000F0,
          overlay, Mth.m_14036_(alpha, 0.0F, 1.0F), false, null, null, null);
    } catch (Throwable ex) {
      dmzHairOk = false;
      EvsaTec.LOGGER.warn(
          "[Menu] no se pudo dibujar el pelo de DragonMineZ en la pelea del fondo ({})",
          ex.toString());
    }
  }

  private static void dmzAura(GuiGraphics g, View v, St st, int kind, float alpha, float time) {
    try {
      ShaderInstance sh = DMZShaders.auraShader;
      if (sh == null) {
        return;
      }
      float[] o = new float[3];
      float[] hd = new float[3];
      if (!v.project(st.x, st.y, st.z, o)) {
        return;
      }
      float k = v.px(o[2]);
      float tilt = 0.0F;
      Vector3f head = tip(st, 0);
      if (v.project(head, hd)) {
        // The aura leans along the screen direction from the body to the head tip. It stays
        // upright when the head doesn't project.
        tilt = (float) Math.atan2(hd[0] - o[0], -(hd[1] - o[1]));
      }
      // Projection × modelview × the GUI pose, then the billboard anchor, scale and tilt.
      Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix())
          .mul(RenderSystem.getModelViewMatrix())
          .mul(g.m_280168_().m_85850_().m_252922_())
          .translate(o[0], o[1], 500.0F - o[2] * 10.0F)
          .mul(new Matrix4f().scaling(k, -k, 10.0F))
          .rotateZ(-tilt);
      // A base layer plus a fainter extra layer on top.
      drawDmzLayer(sh, proj, DMZ_TYPE[kind], DMZ_COLOR[kind], 1, alpha, time);
      // The extra layer is drawn at 55% of the base alpha.
      drawDmzLayer(sh, proj, DMZ_EXTRA_TYPE[kind], DMZ_EXTRA_COLOR[kind], 2, alpha * 0.55F, time);
      // Unbinding and clearing the shader come after both layers, since both share the same buffer
      // and shader.
      VertexBuffer.m_85931_();
      sh.m_173362_();
    } catch (Throwable ex) {
      // After the first failure the aura stays off, and the log reports that the menu aura is used
      // instead.
      dmzAuraOk = false;
      EvsaTec.LOGGER.warn(
          "[Menu] no se pudo dibujar el aura de DragonMineZ en la pelea del fondo ({}): se usa la"
          + " del menu", ex.toString());
    }
  }

  /**
   * One DragonMineZ aura layer: the {@code <type>_aura.png} texture on the mod's billboard quad,
   * then the {@code sparking_effects} texture on a smaller, gently pulsing copy of it.
   */
  private static void drawDmzLayer(ShaderInstance sh, Matrix4f proj, String type, int rgb,
      int layerId, float alpha, float time) {
    ResourceLocation tex =
        new ResourceLocation("dragonminez", "textures/entity/races/aura/" + type + "_aura.png");
    ResourceLocation spark = new ResourceLocation("dragonminez",
        "textures/entity/races/aura/sparking_effects.png");

    // Layer ids 1 and 2 give scales of 2.31×1.15≈2.66 and 2.31×1.30≈3.00. Their speed phases are
    // offset by 1.7, so the layers don't animate in step.
    float layer = 1.0F + layerId * 0.15F;
    float scale = 2.31F * layer;
    float speed = time * 10.0F + layerId * 1.7F;
    float[] color = {((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F,
        (rgb & 0xFF) / 255.0F};

    VertexBuffer vb = AuraMeshFactory.getBillboardQuad();

    sh.m_173356_("speed").m_5985_(speed);
    sh.m_173356_("ProjMat").m_5679_(proj);
    sh.m_173356_("bloomMode").m_5985_(0.0F);
    AuraRenderer.applyAuraColors(sh, color);

    PoseStack ps = new PoseStack();
    ps.m_252880_(0.0F, 0.05F, 0.0F);
    ps.m_85841_(scale, scale, scale);
    ps.m_252880_(0.0F, 0.7F, 0.0F);
    sh.m_173356_("alp1").m_5985_(alpha);
    sh.m_173356_("modelMatrix").m_5679_(ps.m_85850_().m_252922_());
    RenderType rt = AuraRenderer.auraType(tex);
    AuraRenderer.customSetup(rt, tex, sh);
    // Depth writes are turned off after each setup so the translucent quad doesn't hide what is
    // drawn later.
    RenderSystem.depthMask(false);
    vb.m_85921_();
    vb.m_253207_(ps.m_85850_().m_252922_(), proj, sh);
    AuraRenderer.customClear(rt);

    // The sparking layer: a squashed, pulsing copy of the quad.
    float pulse = 1.0F + Mth.m_14031_(time * 4.0F) * 0.05F;
    // This scale is applied on top of the first quad's transform, so the sparks are sized relative
    // to it, pulsing by ±5%.
    ps.m_85841_(0.8F * pulse, 0.65F * pulse, 0.8F * pulse);
    ps.m_252880_(0.0F, -0.25F, 0.0F);
    RenderType rt2 = AuraRenderer.auraType(spark);
    AuraRenderer.customSetup(rt2, spark, sh);
    RenderSystem.depthMask(false);
    sh.m_173356_("alp1").m_5985_(alpha * 0.8F);
    sh.m_173356_("modelMatrix").m_5679_(ps.m_85850_().m_252922_());
    vb.m_85921_();
    vb.m_253207_(ps.m_85850_().m_252922_(), proj, sh);
    AuraRenderer.customClear(rt2);
  }

  private static void fill(GuiGraphics g, float w, float h, int rgb, float a) {
    BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.QUADS, false);
    Matrix4f m = g.m_280168_().m_85850_().m_252922_();
    TitleArt.v(b, m, 0, 0, rgb, a);
    TitleArt.v(b, m, 0, h, rgb, a);
    TitleArt.v(b, m, w, h, rgb, a);
    TitleArt.v(b, m, w, 0, rgb, a);
    TitleArt.end(b);
  }

  /** Set once the title textures have been switched to blur filtering. */
  private static boolean smoothed;

  /** Switches the title textures to bilinear filtering, once. */
  private static void smoothTextures() {
    if (smoothed) {
      return;
    }
    // The flag is set before the attempt, so a failure is not retried every frame.
    smoothed = true;
    try {
      for (ResourceLocation r : new ResourceLocation[] {TitleArt.GLOW, TitleArt.NEBULA,
          TitleArt.GALAXY, TitleArt.FLARE}) {
        // Blur on, mipmaps off.
        Minecraft.m_91087_().m_91097_().m_118506_(r).m_117960_(true, false);
      }
    } catch (RuntimeException ignored) {
      // purely cosmetic filtering; a failure just leaves the textures as they were
    }
  }

  /**
   * View depth of the point one block above the fighter's position, or 0 when it doesn't project.
   */
  private static float depthOf(View v, St st) {
    float[] o = new float[3];
    // The sample point is one block above the position.
    return v.project(st.x, st.y + 1.0F, st.z, o) ? o[2] : 0.0F;
  }

  /** The ten per-kind aura opacities of a combatant at script time {@code t}, clamped at zero. */
  private static float[] auras(Script s, int who, float t) {
    float[] out = new float[10];
    for (int k = 0; k < 10; k++) {
      out[k] = Math.max(0.0F, track(s.aura[who][k], t, 0.0F));
    }
    return out;
  }

  /**
   * The camera shake at script time {@code t}: the shake track, raised by every hit of power 0.8
   * or more landed within the last 0.35 s (stronger hits shake harder).
   */
  private static float shakeAt(Script s, float t) {
    float v = track(s.shake, t, 0.0F);
    for (Hit hit : s.hits) {
      float age = t - hit.t;
      if (age >= 0 && age < 0.35F && hit.power >= 0.8F) {
        // Example: power 1.2 at age 0.1 s gives min(1, 0.6)×(1−0.1/0.35)≈0.43. Power 2 or more
        // saturates at 1 before the fade.
        v = Math.max(v, Math.min(1.0F, hit.power / 2.0f) * (1 - age / 0.35F));
      }
    }
    return v;
  }

  /**
   * Impact-frame phase at script time {@code t}: 0 or 1, alternating every 0.04 s during the first
   * 0.12 s after a hit of power 2.0 or more, otherwise -1. Off when the configured strength is
   * below 0.35.
   */
  private static int impactFrame(Script s, float t) {
    if (GalaxyConfig.client().impactFrameStrength < 0.35F) {
      return -1;
    }
    for (Hit hit : s.hits) {
      float age = t - hit.t;
      if (hit.power >= 2.0F && age >= 0.0F && age < 0.12F) {
        // Age 0–0.04 gives 0, 0.04–0.08 gives 1, and 0.08–0.12 gives 0. The first qualifying hit
        // in list order decides.
        return (int) (age / 0.04F) % 2;
      }
    }
    return -1;
  }

  /** One quad of a block face, pre-baked. */
  private static final class Face {
    final float[] c = new float[12]; // 4 corners × (x,y,z) model space
    float nx, ny, nz, cx, cy, cz, shade;
    float tint = 1.0F; // brightness multiplier
    TextureAtlasSprite sprite;
    float depth;
  }

  /**
   * The atlas sprite a block face shows: the first baked quad on that side, or the model's particle
   * sprite when there is none.
   */
  private static TextureAtlasSprite sprite(BlockState st, Direction d) {
    BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(st);
    // The shared random is reseeded before each lookup, so models with random variants always give
    // the same quad.
    RANDOM.m_188584_(42L);
    List<BakedQuad> q = model.m_213637_(st, d, RANDOM);
    return q.isEmpty() ? model.m_6160_() : q.get(0).m_173410_();
  }

  private static List<Face> arenaFaces() {
    // Faces are built once and reused. Their depth field is rewritten every frame by visibleFaces.
    if (arenaFaces != null) {
      return arenaFaces;
    }
    List<Face> out = new ArrayList<>();
    // Sprites are looked up once per block state and direction, then shared by every block with
    // that state.
    Map<BlockState, TextureAtlasSprite[]> cache = new HashMap<>();
    for (Block b : arena()) {
      TextureAtlasSprite[] sprites = cache.computeIfAbsent(b.state(),
          st -> new TextureAtlasSprite[6]);
      for (Direction d : Direction.values()) {
        // faces is a bitmask with one bit per Direction ordinal. A clear bit means the face is not
        // built.
        if ((b.faces() & (1 << d.ordinal())) == 0) {
          continue;
        }
        if (sprites[d.ordinal()] == null) {
          sprites[d.ordinal()] = sprite(b.state(), d);
        }
        TextureAtlasSprite sp = sprites[d.ordinal()];
        Face f = new Face();
        corners(f.c, b.x(), b.y(), b.z(), d);
        f.nx = d.m_122429_();
        f.ny = d.m_122430_();
        f.nz = d.m_122431_();
        // The centre of the face is the block centre pushed half a block along the normal.
        f.cx = b.x() + 0.5F + f.nx * 0.5F;
        f.cy = b.y() + 0.5F + f.ny * 0.5F;
        f.cz = b.z() + 0.5F + f.nz * 0.5F;
        f.sprite = sp;
        // The shade already includes the block tint, which is also kept on its own in tint.
        f.shade = shade(d) * b.tint();
        f.tint = b.tint();
        out.add(f);
      }
    }
    arenaFaces = out;
    return out;
  }

  private static float shade(Direction d) {
    // Fixed brightness per side, so the arena reads as lit from above without a light pass.
    return switch (d) {
      case UP -> 1.0F;
      case DOWN -> 0.5F;
      case NORTH, SOUTH -> 0.8F;
      default -> 0.62F;
    };
  }

  private static void corners(float[] c, float x, float y, float z, Direction d) {
    float[] v =
        switch (d) {
          case UP ->
            new float[] {x, y + 1, z, x, y + 1, z + 1, x + 1, y + 1, z + 1, x + 1, y + 1, z};
          case DOWN ->
            new float[] {x, y, z + 1, x, y, z, x + 1, y, z, x + 1, y, z + 1};
          case NORTH ->
            new float[] {x + 1, y + 1, z, x + 1, y, z, x, y, z, x, y + 1, z};
          case SOUTH ->
            new float[] {x, y + 1, z + 1, x, y, z + 1, x + 1, y, z + 1, x + 1, y + 1, z + 1};
          case WEST ->
            new float[] {x, y + 1, z, x, y, z, x, y, z + 1, x, y + 1, z + 1};
          default -> // EAST
            new float[] {x + 1, y + 1, z + 1, x + 1, y, z + 1, x + 1, y, z, x + 1, y + 1, z};
        };
    // The corners are copied into the caller's array, which must hold at least 12 floats.
    System.arraycopy(v, 0, c, 0, 12);
  }

  /**
   * The frame's camera-facing arena faces + debris, projected and depth-sorted far→near.
   */
  private static List<Face> visibleFaces(View v, Script s, float t, St p, St e) {
    List<Face> out = new ArrayList<>();
    float[] o = new float[3];
    for (Face f : arenaFaces()) {
      // A face is culled when the camera is on or behind its plane.
      if (f.nx * (v.ex - f.cx) + f.ny * (v.ey - f.cy) + f.nz * (v.ez - f.cz) <= 0.0F) {
        continue;
      }
      // An arena face whose centre is off screen is still kept if any corner projects; its depth
      // then comes from that corner.
      if (!v.project(f.cx, f.cy, f.cz, o)) {
        boolean any = false;
        for (int k = 0; k < 4 && !any; k++) {
          any = v.project(f.c[k * 3], f.c[k * 3 + 1], f.c[k * 3 + 2], o);
        }
        if (!any) {
          continue;
        }
      }
      f.depth = o[2];
      out.add(f);
    }
    // Debris faces are only kept when their centre projects.
    for (Face f : debrisFaces(s, t, p, e)) {
      if (f.nx * (v.ex - f.cx) + f.ny * (v.ey - f.cy) + f.nz * (v.ez - f.cz) > 0.0F
          && v.project(f.cx, f.cy, f.cz, o)) {
        f.depth = o[2];
        out.add(f);
      }
    }
    // Larger depth is treated as farther, so it is drawn first.
    out.sort((a, b) -> Float.compare(b.depth, a.depth)); // far → near (painter's order)
    return out;
  }
}
