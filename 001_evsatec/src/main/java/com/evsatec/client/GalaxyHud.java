/*
 * Draws the HUD overlay. The player frame has a portrait, name, level, battle power, animated
 * HP/KI/stamina bars, optional sparking-limit and Zenkai rows, and a form line. When a target
 * exists, an enemy frame slides in from the right. render checks config and character state, then
 * calls drawPlayer followed by drawEnemy. Each frame draws panel backgrounds at depth 0, then a 3D
 * entity portrait through renderPortrait and renderEntityInRect, then a front pass at FRONT_Z with
 * text and drawBar bars. Static BarAnimator, NumText and FormText instances carry state from frame
 * to frame. The public enemyBox and mainDrawnMs fields expose the last drawn layout.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.render.hair.HairRenderContext;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

/**
 * HUD overlay with the player's frame (portrait, name, level, BP, HP/KI/stamina bars, form line)
 * and the frame of the current enemy.
 */
public final class GalaxyHud {

    /**
     * Overlay callback handed to Forge. Each call redraws both frames from scratch; only the
     * static animators, text caches and failure records carry over between calls.
     */
    public static final IGuiOverlay OVERLAY = GalaxyHud::render;

    /**
     * Every sprite comes from this one atlas. blit and drawLimitPortrait pass 512 by 512 as its
     * size, and addRow divides texel coordinates by 512 to get UVs.
     */
    private static final ResourceLocation TEX = EvsaTec.id("textures/gui/galaxy_hud.png");

    private static final float S = 0.5F;
    private static final int PORTRAIT = 104;
    /** Z of the front pass (frames/plates/badges/text), above the portraits. */
    private static final float FRONT_Z = 400F;

    private static final int ENEMY_W = 420;

    // ── State ──
    private static final BarAnimator HP = new BarAnimator();
    private static final BarAnimator KI = new BarAnimator();
    private static final BarAnimator ST = new BarAnimator();
    /**
     * The enemy animators are reset whenever the displayed target changes. A new target's bars
     * therefore start at its own values instead of sliding from the previous target's.
     */
    private static final BarAnimator ENEMY_HP = new BarAnimator();
    private static final BarAnimator ENEMY_KI = new BarAnimator();
    /**
     * Set after the first failed player portrait and never cleared, so one failure turns the
     * player portrait off for the rest of the session.
     */
    private static boolean portraitFailed = false;
    /**
     * Entity types whose portrait threw once. drawEnemy skips the portrait for any type in this
     * set, and entries are never removed.
     */
    private static final Set<EntityType<?>> FAILED_TYPES = new HashSet<>();

    /**
     * Entity id of the enemy being shown, or -1 with no target. A change restarts the slide-in and
     * resets the enemy bars.
     */
    private static int enemyShownId = -1;
    /**
     * Wall-clock millis when enemyShownId last changed. drawEnemy measures the 160 ms slide-in
     * from this value.
     */
    private static long enemyShownMs = 0L;

    // Screen area of the enemy box as last drawn.
    public static float enemyBoxX;
    public static float enemyBoxY;
    public static float enemyBoxW;
    public static float enemyBoxH;
    /**
     * Id of the target whose box was drawn last. It is set back to -1 as soon as drawEnemy finds
     * no target.
     */
    public static int enemyBoxId = -1;
    /** Millis of the last frame the box rendered. */
    public static long enemyBoxMs;
    /** Millis of the last frame the player frame rendered (HUD edit mode hit-tests it). */
    public static long mainDrawnMs;
    /** True while a portrait is being drawn, so renderers can tell it from the world. */
    public static boolean portraitRendering;

    // Shake on a solid hit to the player
    private static long hitShakeUntilMs = 0L;
    /**
     * HP seen in the previous frame. It starts at -1 so the very first reading can never count as
     * a hit.
     */
    private static float lastHp = -1F;

    /**
     * Holds only static members and is never instantiated.
     */
    private GalaxyHud() {
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Entry point

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        ClientConfig cfg = GalaxyConfig.client();
        // The config switch is checked first, then a present player and two option flags, then the
        // stats capability. Any failing check draws nothing at all.
        if (!cfg.hudEnabled) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Drawing is skipped while either of these two option flags is set.
        if (player == null || mc.f_91066_.f_92063_ || mc.f_91066_.f_92062_) {
            return;
        }
        // Stats come from the capability. Without it, or before the character is created, neither
        // frame draws and the animators keep their last values.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return;

        drawPlayer(g, mc, player, data, cfg);
        if (cfg.enemyHud) drawEnemy(g, mc, player, data, cfg, screenWidth);

        // Blend is left disabled after the HUD, because blit, beginRows and drawLimitPortrait
        // enable it and never turn it off themselves.
        RenderSystem.disableBlend();
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Player frame

    private static void drawPlayer(GuiGraphics g, Minecraft mc,
                                   LocalPlayer player, StatsData data, ClientConfig cfg) {
        Font font = mc.f_91062_;
        // This local scale shadows the class constant. The configured hudScale is clamped to
        // 0.3..4, and all later offsets live in a space scaled by S * 0.5, so at S = 1 atlas units
        // draw at half size.
        float S = Mth.m_14036_(cfg.hudScale, 0.3F, 4.0F);
        long now = System.currentTimeMillis();
        // Stamped with this frame's time before anything is drawn, so it is set whether or not the
        // portrait or later parts succeed.
        mainDrawnMs = now;

        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        float hp = player.m_21223_();
        // Max HP is floored at 1 so the division stays finite. For example, 5 HP out of 20 gives
        // hpFrac 0.25.
        float maxHp = Math.max(1F, player.m_21233_());
        float hpFrac = Mth.m_14036_(hp / maxHp, 0F, 1F);

        // Shake on a solid hit (drop > 3% of max HP in a frame).
        if (lastHp >= 0F && hp < lastHp - maxHp * 0.03F) hitShakeUntilMs = now + 220L;
        // HP is stored after the hit check, so each comparison is against the previous frame. With
        // 20 max HP, a drop of more than 0.6 in one frame starts a 220 ms shake.
        lastHp = hp;
        // The hit shake is a sine of wall time, about ±1.2 px, applied only while the hit window
        // is open. It moves bx but never by.
        float shakePx = now < hitShakeUntilMs ? (float) Math.sin(now / 18.0) * 1.2F : 0F;

        // Sparking limit: extra shake during the first 500 ms.
        boolean sparking = SparkingLimitClient.selfActive();
        // -1 when the limit is inactive, which keeps the 500 ms burst below from firing.
        long sparkAge = sparking ? SparkingLimitClient.selfAgeMs() : -1L;
        if (sparking && sparkAge >= 0L && sparkAge < 500L) {
            // The extra amplitude fades linearly from 2.2 px at age 0 to 0 at 500 ms; at 250 ms it
            // is 1.1 px. It is added on top of any hit shake.
            shakePx += (float) Math.sin(now / 12.0) * 2.2F * (1F - sparkAge / 500f);
        }

        float bx = cfg.hudX + shakePx, by = cfg.hudY;

        // Ultra instinct is recognised only by the stack form group string. It replaces the aura
        // with a pulse between two pale colors.
        boolean ultra = c.hasActiveStackForm() && "ultrainstinct".equals(c.getActiveStackFormGroup());
        boolean zenkaiRage = ZenkaiClient.isRaging();
        int aura = auraColor(c);
        // Alert state: Zenkai rage is more urgent than low HP.
        float pulse = (float) (Math.sin(now / 220.0) * 0.5 + 0.5);
        if (ultra) {
            aura = GalaxyColors.lerp(0xAFC4E8, 0xFFFFFF, pulse);
        }
        // glow tints the portrait glow. Sparking is assigned last, so it wins. Below it come
        // Zenkai rage, then HP under 25%, then the plain aura.
        int glow = aura;
        if (zenkaiRage) glow = GalaxyColors.lerp(0xFF2A10, 0xFFB030, pulse);
        else if (hpFrac < 0.25F) glow = GalaxyColors.lerp(aura, 0xFF2020, pulse);
        int limitRgb = sparking ? SparkingLimitClient.selfRgb(aura) : aura;
        // flash cycles about three times faster than pulse (divisor 70 against 220) and drives
        // every sparking blink.
        float flash = (float) (Math.sin(now / 70.0) * 0.5 + 0.5);
        if (sparking) glow = GalaxyColors.lerp(limitRgb, 0xFFFFFF, 0.30F + 0.55F * flash);

        // Panel backgrounds, below the portrait.
        var pose = g.m_280168_();
        // The first pass at depth 0 draws the name plate and portrait background, so the 3D
        // portrait drawn next lands on top of them.
        pose.m_85836_();
        pose.m_252880_(bx, by, 0);
        pose.m_85841_(S * 0.5F, S * 0.5F, 1F);
        blit(g, HudAtlas.NAME_PLATE, 60, 4);
        blit(g, HudAtlas.PORTRAIT_BG, 0, 0);
        pose.m_85849_();

        // Side of the portrait square in screen pixels. It is 52 at scale 1, matching the 104-unit
        // background drawn at half scale.
        float pSize = 52F * S;

        // A portrait that fails once is not tried again.
        if (cfg.showPortrait && !portraitFailed &&
                !renderPortrait(g, mc, player, bx, by, pSize, cfg.portraitZoom, cfg.portraitOffsetY,
                        180F + cfg.portraitYaw)) {
            // renderPortrait returns false only when rendering threw, so a single exception
            // disables the player portrait permanently.
            portraitFailed = true;
        }

        // Front pass: glow and ring over the portrait, then text and bars.
        pose.m_85836_();
        // The front pass sits at z 400, above the slab the portrait occupies. The glow, ring, text
        // and bars therefore cover the model.
        pose.m_252880_(bx, by, FRONT_Z);
        pose.m_85841_(S * 0.5F, S * 0.5F, 1F);
        // The glow sprite is multiplied by the glow color. tinted restores white afterwards, so
        // the ring blit that follows is untinted.
        tinted(g, glow, 1F, () -> blit(g, HudAtlas.PORTRAIT_GLOW, 0, 0));
        blit(g, HudAtlas.PORTRAIT_RING, 0, 0);

        // Limit effects are drawn inside the front pose, so their 52,52 center matches the
        // portrait center in half-scale units.
        if (sparking) drawLimitPortrait(g, font, limitRgb, now, sparkAge);

        // ── Name + level badge + BP ──
        int txtX = 110;
        // The BP text is right-aligned to txtRight at 1.7x, and badgeLeft is where it starts. A BP
        // string 50 units wide gives badgeLeft 427 - 85 = 342.
        int txtRight = 427;
        // BP_TEXT reformats only when battle power changes. Its formatter ignores the second
        // argument, which is passed as 0.
        String bp = BP_TEXT.get(data.getBattlePowerExact(), 0.0);
        int badgeLeft = txtRight - Math.round(font.m_92895_(bp) * 1.70F);
        if (cfg.showName) {
            // The name shrinks from 2x down to 1x to fit between the bars' left edge and the BP.
            String name = player.m_36316_().getName();
            // Room for the name runs from txtX to the BP start, or to txtRight when BP is hidden.
            // It then loses 58 for the level badge, or a 6-unit margin when the level is hidden.
            int nameRightEdge = (cfg.showBattlePower ? badgeLeft : txtRight) - txtX - (cfg.showLevel ? 58 : 6);
            // The name scale is the room divided by the name width, clamped to 1..2. Room 200 with
            // width 80 gives 2.5, clamped to 2; width 150 gives about 1.33. A name too long even
            // at 1x still draws at 1x and can run past the room.
            float ns = Mth.m_14036_((float) nameRightEdge / Math.max(1, font.m_92895_(name)), 1.0F, 2.0F);
            // Shrunken names move down by up to 4 units to stay roughly centered on the plate. At
            // ns 1.5, nameY is 11.
            int nameY = ns < 2.0F ? 9 + Math.round((2.0F - ns) * 4.0F) : 9;
            text(g, font, Component.m_237113_(name), txtX, nameY, 0xFFFFFFFF, ns, false);

            // Level: immediately after the name.
            if (cfg.showLevel) {
                int nameEnd = txtX + Math.round(font.m_92895_(name) * ns);
                // The badge starts 8 units after the name's scaled end. That gap plus the badge is
                // what the 58 reserved above accounts for.
                int lbX = nameEnd + 8;
                blit(g, HudAtlas.LEVEL_BADGE, lbX, 5);
                String lv = String.valueOf(data.getLevel());
                // Subtracting 0.65 times the width, which is half the width at scale 1.3, centers
                // the level digits on lbX + 23.
                text(g, font, Component.m_237113_(lv), lbX + 23 - Math.round(font.m_92895_(lv) * 0.65F), 11, 0xFFFFD666, 1.30F, false);
            }
        }
        if (cfg.showBattlePower) text(g, font, Component.m_237113_(bp), badgeLeft, 12, 0xFFFFD34D, 1.70F, false);

        // ── HP / KI / Stamina ──
        HP.update(hpFrac);
        // Fill sprite choice: Zenkai rage comes first, then the HP fraction with thresholds at 50%
        // and 25%.
        HudAtlas.Sprite hpFill = zenkaiRage ? HudAtlas.FILL_HP_RAGE
                : hpFrac >= 0.50F ? HudAtlas.FILL_HP_HIGH
                : hpFrac >= 0.25F ? HudAtlas.FILL_HP_MID : HudAtlas.FILL_HP_LOW;
        // A white tint leaves the HP fill sprite in its own colors, since drawBar multiplies the
        // fill by the tint.
        drawBar(g, HudAtlas.BAR_HP, 104, 34, hpFill, HudAtlas.GHOST_HP, HP.front, HP.ghost, 0xFFFFFF);
        if (cfg.showNumbers) {
            String s = HP_TEXT.get(hp, maxHp);
            // The HP text is right-aligned at x 400 by subtracting its width times the 1.25 text
            // scale.
            text(g, font, Component.m_237113_(s), 400 - Math.round(font.m_92895_(s) * 1.25F), 38, 0xFFFFFFFF, 1.25F, false);
        }

        float ki = data.getResources().getCurrentEnergy();
        float maxKi = Math.max(1f, data.getMaxEnergy());
        // ki / maxKi may fall outside 0..1; BarAnimator.update clamps it.
        KI.update(ki / maxKi);
        // While the limit is active the KI bar pulses in the limit color.
        int kiFill = sparking ? GalaxyColors.lerp(limitRgb, 0xFFFFFF, 0.45F + 0.45F * flash)
                : GalaxyColors.lerp(aura, 0xFFFFFF, 0.15F);
        // The KI fill is tinted, unlike HP and stamina, so the bar follows the aura or the limit
        // color.
        drawBar(g, HudAtlas.BAR_KI, 100, 57, HudAtlas.FILL_KI, HudAtlas.GHOST_KI, KI.front, KI.ghost, kiFill);
        if (cfg.showNumbers) {
            // While sparking, the number becomes an infinity sign drawn larger and 3 units higher,
            // in a warm color.
            String ks = sparking ? "\u221e" : KI_TEXT.get(ki, 0.0);
            float kst = sparking ? 1.6F : 1.05F;
            text(g, font, Component.m_237113_(ks), 352 - Math.round(font.m_92895_(ks) * kst), sparking ? 56 : 59, sparking ? 0xFFFFE9A0 : 0xFFFFFFFF, kst, false);
        }

        float stamina = data.getResources().getCurrentStamina();
        float maxStamina = Math.max(1f, data.getMaxStamina());
        ST.update(stamina / maxStamina);
        drawBar(g, HudAtlas.BAR_ST, 91, 75, HudAtlas.FILL_ST, HudAtlas.GHOST_ST, ST.front, ST.ghost, 0xFFFFFF);

        // Extra rows (limit, Zenkai) stack below the stamina bar, then the form line.
        int limitY = 90;
        // Each extra row adds 16 to limitY, so the form line lands below whichever rows are shown:
        // at 90, 106 or 122.
        if (sparking) {
            float frac = SparkingLimitClient.selfFraction();
            // The limit row reuses the stamina frame with the extra-KI fill and no ghost. A ghost
            // of 0 never exceeds the fill, so no ghost is drawn.
            drawBar(g, HudAtlas.BAR_ST, 82, limitY, HudAtlas.FILL_EKI, HudAtlas.GHOST_ST,
                    frac * 0.990991F, 0f, GalaxyColors.lerp(limitRgb, 0xFFFFFF, 0.35F + 0.40F * flash));
            // The label text alternates between a pale yellow and a mix of the limit color with
            // gold, following flash.
            text(g, font, Component.m_237115_("evsatec.sparking.limit.hud"),
                    320, limitY, flash > 0.5F ? 0xFFFFF4B0 : GalaxyColors.argb(255,
                            GalaxyColors.lerp(limitRgb, 0xFFD54A, 0.5F)), 1.20F, false);
            limitY += 16;
        }
        if (zenkaiRage) {
            // The Zenkai row shows ZenkaiClient.rageFraction with no ghost, in the same frame
            // style as the limit row.
            drawBar(g, HudAtlas.BAR_ST, 82, limitY, HudAtlas.FILL_ZENKAI, HudAtlas.GHOST_ST,
                    ZenkaiClient.rageFraction(), 0f, 0xFFFFFF);
            text(g, font, Component.m_237115_("evsatec.zenkai.hud"), 320, limitY,
                    pulse > 0.5F ? 0xFFFFE08A : 0xFFFF5A3A, 1.20F, false);
            limitY += 16;
        }

        // ── Form name + power release ──
        if (cfg.showForm) {
        	// PLAYER_FORM rebuilds the component only when the form state or the power release
        	// changes, so the translation lookups are not repeated every frame.
        	Component line = PLAYER_FORM.get(c, true, data.getResources().getPowerRelease());
        	text(g, font, line, 104, limitY, GalaxyColors.argb(255, GalaxyColors.lerp(aura, 0xFFFFFF, 0.45F)), 1.30F, false);
        }
        // Closes the front pose opened above. Every text and bar drawn in drawPlayer depends on
        // its translation and half scale.
        pose.m_85849_();
    }

    /**
     * Number of additive glow copies drawn around the portrait in drawLimitPortrait.
     */
    private static final int LIMIT_LAYERS = 2;

    /** Sparking limit effects on the portrait: additive glow, lightning arcs and a short pop-in label. */
    private static void drawLimitPortrait(GuiGraphics g, Font font, int rgb, long now, long ageMs) {
        // Sixty percent of the way from the limit color to white. It is used for the glow layers
        // and for the arc halo.
        int bright = GalaxyColors.lerp(rgb, 0xFFFFFF, 0.60F);
        float beat = (float) (Math.sin(now / 95.0) * 0.5 + 0.5);

        // Additive glow layers around the portrait center.
        RenderSystem.enableBlend();
        // Additive blending (source alpha, one) makes overlapping glow layers brighten each other
        // instead of covering one another.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        try {
            for (int i = 0; i < LIMIT_LAYERS; i++) {
                // Layer scale around the portrait center. Layer 0 swings between 1.08 and 1.14,
                // layer 1 between 1.20 and 1.26, following beat.
                float scale = 1.08F + 0.12F * i + 0.06F * beat;
                g.m_280168_().m_85836_();
                // Translate, scale, translate back: this scales about the 52,52 portrait center
                // instead of about the origin.
                g.m_280168_().m_252880_(52F, 52F, 1F);
                g.m_280168_().m_85841_(scale, scale, 1F);
                g.m_280168_().m_252880_(-52F, -52F, 0F);
                // The inner layer draws at alpha 0.9 and the outer at 0.55, both in the brightened
                // color.
                g.m_280246_(((bright >> 16) & 0xFF) / 255f, ((bright >> 8) & 0xFF) / 255f, (bright & 0xFF) / 255f, i == 0 ? 0.9f : 0.55f);
                HudAtlas.Sprite s = HudAtlas.PORTRAIT_GLOW;
                g.m_280163_(TEX, 0, 0, s.u(), s.v(), s.w(), s.h(), 512, 512);
                g.m_280168_().m_85849_();
            }
        } finally {
            // The finally block restores white color and the default blend even if a blit throws,
            // so later HUD parts are not drawn tinted or additive.
            g.m_280246_(1f, 1f, 1f, 1f);
            RenderSystem.defaultBlendFunc();
        }

        // Lightning arcs, reseeded every 80 ms.
        long seed = now / 80L;
        // Equal seeds give the same sequence, so every frame in one 80 ms bucket draws identical
        // arcs.
        Random r = new Random(seed * 0x5DEECE66DL + 11L);
        int core = 0xFFFFFFFF;
        // The halo keeps the bright RGB with a fixed alpha of 0xA0 in the top byte.
        int halo = 0xA0000000 | (bright & 0x00FFFFFF);
        PanelRenderer.batch(g, () -> {
            // Six arcs start on a 46-unit circle around the portrait center. Each walks 3 to 5
            // steps of 5 to 11 units, each step up to about ±0.7 rad off the arc's start angle.
            for (int b = 0; b < 6; b++) {
                double a = r.nextDouble() * Math.PI * 2.0;
                double rad = 46;
                float x = (float) (52 + Math.cos(a) * rad);
                float y = (float) (52 + Math.sin(a) * rad);
                int steps = 3 + r.nextInt(3);
                for (int k = 0; k < steps; k++) {
                    double ang = a + (r.nextDouble() - 0.5) * 1.4;
                    float len = 5 + r.nextFloat() * 6;
                    float nx = x + (float) Math.cos(ang) * len;
                    float ny = y + (float) Math.sin(ang) * len;
                    // The halo is drawn at thickness 3 before the white core at 1, so the core
                    // sits on top as a bright line with a tinted edge.
                    segment(g, x, y, nx, ny, 3, halo);
                    segment(g, x, y, nx, ny, 1, core);
                    x = nx;
                    y = ny;
                }
            }
        });

        // Pop-in of the label, only during the first 1.6 s.
        if (ageMs >= 0L && ageMs < 1600L) {
            float t = ageMs / 1600f;
            // The label scale starts at 2.4 and shrinks linearly to 1.2 over the first 160 ms; at
            // 80 ms it is 1.8.
            float pop = ageMs < 160L ? 2.4F - 1.2F * (ageMs / 160f) : 1.2F;
            // Alpha stays full for the first 1.2 s, then fades to zero by 1.6 s. At 1.4 s it is
            // 0.5.
            float alpha = t < 0.75f ? 1f : 1f - (t - 0.75f) / 0.25f;
            int a = Mth.m_14045_((int) (alpha * 255), 0, 255);
            // Nearly invisible frames, alpha 8 or less out of 255, are skipped.
            if (a > 8) {
                Component txt = Component.m_237115_("evsatec.sparking.limit.hud");
                g.m_280168_().m_85836_();
                // The label is centered just below the portrait center, tilted by -12 degrees and
                // drawn at pop times 1.6. Its z of 2 puts it above the arcs.
                g.m_280168_().m_252880_(52F, 70F, 2F);
                g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-12F));
                g.m_280168_().m_85841_(pop * 1.6F, pop * 1.6F, 1F);
                int w = font.m_92852_(txt);
                // The fade alpha goes in the top byte, while the RGB flickers between gold and
                // white.
                int color = (a << 24)
                        | (GalaxyColors.lerp(0xFFD54A, 0xFFFFFF,
                        (float) (Math.sin(now / 60.0) * 0.5 + 0.5)) & 0xFFFFFF);
                g.m_280614_(font, txt, -w / 2, -4, color, true);
                g.m_280168_().m_85849_();
            }
        }
    }

    /** Solid line segment as a rotated filled rectangle. */
    private static void segment(GuiGraphics g, float x0, float y0, float x1, float y1, int thick, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Segments shorter than half a unit are skipped, because their rounded length would be
        // zero.
        if (len < 0.5F) return;
        var pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x0, y0, 1.5F);
        // Rotating by the segment angle lays a horizontal rectangle from 0 to len along the
        // segment.
        pose.m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx)));
        int h = Math.max(1, thick);
        // The rectangle spans -(h/2) to -(h/2)+h vertically. Thickness 3 covers -1..2, and
        // thickness 1 covers 0..1.
        g.m_280509_(0, -(h / 2), Math.round(len), -(h / 2) + h, color);
        pose.m_85849_();
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Enemy frame

    private static void drawEnemy(GuiGraphics g, Minecraft mc,
                                  LocalPlayer player, StatsData selfData,
                                  ClientConfig cfg, int screenW) {
        // With no target, both ids are cleared, so the next target restarts the slide-in and
        // resets the enemy bars.
        LivingEntity target = EnemyTarget.current(mc);
        long now = System.currentTimeMillis();
        if (target == null) {
            enemyShownId = -1;
            enemyBoxId = -1;
            return;
        }
        // A different entity id counts as a new enemy, even if the entity is of the same type.
        if (target.m_19879_() != enemyShownId) {
            enemyShownId = target.m_19879_();
            enemyShownMs = now;
            ENEMY_HP.reset();
            ENEMY_KI.reset();
        }

        Font font = mc.f_91062_;
        float S = Mth.m_14036_(cfg.hudScale, 0.3F, 4.0F);
        // Slide-in with a quadratic ease-out.
        float slideK = Mth.m_14036_((now - enemyShownMs) / 160F, 0F, 1F);
        // Linear progress k over 160 ms is mapped to 1 - (1 - k)^2. At 80 ms, k is 0.5 and eases
        // to 0.75.
        slideK = 1F - (1F - slideK) * (1F - slideK);

        // Position: right side; moves under the player frame if the quest panel is shown
        // or the box would overlap the player frame.
        float ex = screenW - Math.max(0, cfg.enemyHudOffsetX) - 210F * S;
        float ey = cfg.enemyHudY + effectIconsOffset(player);
        // The box falls back under the player frame when the quest panel is shown, or when its
        // left edge would come within 8 px of the player frame's 216 * S width.
        if (questPanelVisible(selfData) || ex < cfg.hudX + 216F * S + 8F) {
            ex = Math.max(cfg.hudX, 2F);
            ey = cfg.hudY + 58F * S + 4F;
        }
        // The slide offset starts 40 px to the right and reaches 0 once slideK hits 1.
        ex += (1F - slideK) * 40F; // arrives from the right
        // The published box includes the current slide offset, so it follows the animation.
        enemyBoxX = ex;
        enemyBoxY = ey;
        enemyBoxW = 210F * S;
        enemyBoxH = 52 * S;
        enemyBoxId = target.m_19879_();
        enemyBoxMs = now;

        boolean isPlayer = target instanceof Player;
        // Stats are looked up only for players. Mobs get no level, KI bar or form line, and a
        // fixed reddish aura.
        StatsData esd = isPlayer ? StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null) : null;
        int aura = esd != null ? auraColor(esd.getCharacter()) : 0xFF5A3C;

        // True when the lock-on target is this entity. It adds the lock icon and reserves 30 units
        // in the name slot.
        boolean lockedFar = LockOnEvent.getLockedTarget() == target;

        // Panel backgrounds, below the portrait.
        var pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(ex, ey, 0);
        pose.m_85841_(S * 0.5F, S * 0.5F, 1F);
        blit(g, HudAtlas.NAME_PLATE_R, 60, 4);
        // The enemy layout mirrors the player's: the portrait background sits at x 316 in
        // half-scale units, on the right side of the box.
        blit(g, HudAtlas.PORTRAIT_BG, 316, 0);
        pose.m_85849_();

        // Entity types whose portrait failed once are not tried again.
        float psize = 52 * S;
        // Portrait failures are remembered per entity type here, unlike the single flag used for
        // the player.
        if (cfg.showPortrait && !FAILED_TYPES.contains(target.m_6095_())) {
            // 158 * S converts the 316 half-scale offset into screen pixels.
            float epx = ex + 158 * S;
            // Enemy portraits ignore the configured zoom and vertical offset. The yaw offset is
            // subtracted rather than added, so the enemy faces the mirrored way.
            if (!renderPortrait(g, mc, target, epx, ey, psize, 1.0F, 0.0F, 180F - cfg.portraitYaw)) {
                FAILED_TYPES.add(target.m_6095_());
            }
        }

        // Front pass: glow and ring over the portrait, then text and bars.
        pose.m_85836_();
        pose.m_252880_(ex, ey, FRONT_Z);
        pose.m_85841_(S * 0.5F, S * 0.5F, 1F);
        tinted(g, aura, 1F, () -> blit(g, HudAtlas.PORTRAIT_GLOW, 316, 0));
        blit(g, HudAtlas.PORTRAIT_RING, 316, 0);

        // ── Right-aligned block: lock · level · name ──
        Component name = target.m_5446_();
        int slot = 310;
        // Width of a large BP text, reserved on the left of the name.
        String bpWorst = "BP 000.0M";
        int bpWorstWidth = Math.round(font.m_92895_(bpWorst) * 1.70F);
        // Name room is slot 310 minus a 16 margin and the sample BP width. It then loses 58 for a
        // player's level badge, or 6 otherwise, and 30 more when locked.
        int nameSlot = slot - (16 + bpWorstWidth) - (esd != null ? 58 : 6)
                - (lockedFar ? 30 : 0);
        // Same 1..2 fit as the player name, measured on the name component.
        float ns = Mth.m_14036_((float) nameSlot / Math.max(1, font.m_92852_(name)), 1.0F, 2.0F);
        int nameNow = Math.round(font.m_92852_(name) * ns);
        // Right-aligns the scaled name so it ends at slot 310.
        int nDx = slot - nameNow;
        text(g, font, name, nDx, ns < 2.0F ? 9 + Math.round((2.0F - ns) * 4.0F) : 9,
                0xFFFFFFFF, ns, false);
        // nameLeft walks leftwards: 8 before the name, then 52 more past the level badge. The lock
        // icon goes where it ends.
        int nameLeft = nDx - 8;
        if (esd != null) {
            String lv = String.valueOf(esd.getLevel());
            // The badge's left edge is 46 units left of nameLeft. The later step of 52 leaves a
            // 6-unit gap before the lock.
            int lbX = nameLeft - 46;
            blit(g, HudAtlas.LEVEL_BADGE, lbX, 5);
            text(g, font, Component.m_237113_(lv), lbX + 23 - Math.round(font.m_92895_(lv) * 0.65F), 11, 0xFFFFD666, 1.30F, false);
            nameLeft -= 52;
        }
        if (lockedFar) blit(g, HudAtlas.LOCK_ICON, nameLeft - 26, 5);
        // BP comes from the ki sense scan. ENEMY_BP_TEXT shows ??? for zero, negative values, or
        // values at or above its fixed threshold.
        float bp = KiSenseScan.getEntityBP(target);
        String bpText = ENEMY_BP_TEXT.get(bp, 0.0);
        text(g, font, Component.m_237113_(bpText), 16, 12, 0xFFFFD34D, 1.70F, false);

        // ── HP bar ──
        float ehp = target.m_21223_();
        float emax = Math.max(1f, target.m_21233_());
        ENEMY_HP.update(ehp / emax);
        drawBar(g, HudAtlas.BAR_EHP, 15, 34, HudAtlas.FILL_EHP, HudAtlas.GHOST_EHP, ENEMY_HP.front, ENEMY_HP.ghost, 0xFFFFFF);
        // With showNumbers off, only the percentage is shown. Each cache tracks both h and max.
        String enText = cfg.showNumbers ? ENEMY_HP_TEXT.get(ehp, emax) : ENEMY_PCT_TEXT.get(ehp, emax);
        text(g, font, Component.m_237113_(enText), 40, 36, 0xFFFFFFFF, 1.25F, false);

        // ── Stun row: meter bar, spinning badge and label ──
        boolean dizzyHp = StunClient.isDizzy(target);
        boolean stunnedHp = dizzyHp || StunClient.isStunned(target);
        float meter = dizzyHp ? StunClient.dizzyLeft(target) : StunClient.meter(target);
        // The stun row appears while stunned, or while any stun meter has built up.
        boolean stunRow = stunnedHp || meter > 0f;
        // Players have a KI bar at y 57, so the stun row moves down to 75. For mobs it takes the
        // KI row's place.
        int stunY = esd != null ? 75 : 57;
        if (stunRow) {
            int stunX = 60;
            // blink toggles every 110 ms of wall time.
            boolean blink = (now / 110L) % 2L == 0L;
            if (meter > 0f) {
                // Dizzy fills blink between white and yellow. Otherwise the fill blinks pale only
                // above 80% meter.
                int tint = dizzyHp ? (blink ? 0xFFFFFF : 0xFFE27A)
                        : (meter > 0.8f && blink ? 0xFFF6D0 : 0xFFFFFF);
                drawBar(g, HudAtlas.BAR_ESTUN, stunX, stunY, HudAtlas.FILL_ESTUN,
                        HudAtlas.GHOST_ESTUN, meter, 0f, tint);
            } else {
                // An empty meter, shown during a stun, draws only the frame.
                blit(g, HudAtlas.BAR_ESTUN.frame(), stunX, stunY);
            }
            if (stunnedHp) {
                HudAtlas.Sprite badge = HudAtlas.STUN_BADGE;
                // The dizzy badge pulses between 0.88 and 1.12 and spins a degree every 6 ms,
                // about 2.2 s per turn. A plain stun draws it still at 0.85.
                float bob = dizzyHp ? 1f + 0.12f * (float) Math.sin(now / 90.0) : 0.85f;
                PoseStack bpose = g.m_280168_();
                bpose.m_85836_();
                bpose.m_252880_(stunX - 22F, stunY + 5f, 0F);
                bpose.m_252781_(Axis.f_252403_.m_252977_(
                        dizzyHp ? (now / 6L) % 360L : 0f));
                bpose.m_85841_(bob, bob, 1f);
                // Drawing centered on the pose origin makes the rotation and scale happen about
                // the badge's middle.
                blit(g, badge, -badge.w() / 2, -badge.h() / 2);
                bpose.m_85849_();

                Component label = Component.m_237115_(dizzyHp
                        ? "evsatec.stun.dizzy" : "evsatec.stun.stunned");
                int labelColor = dizzyHp ? (blink ? 0xFFFFE680 : 0xFFFFB21E) : 0xFFDDE6F5;
                float labelScale = dizzyHp ? 1.35F : 1.15F;
                // The label sits 6 units right of the stun frame and is larger while dizzy.
                text(g, font, label, stunX + HudAtlas.BAR_ESTUN.frame().w() + 6,
                        stunY - 1, labelColor, labelScale, false);
            }
        }

        // ── KI bar and form line (players only; the form line yields to the stun row) ──
        if (esd != null) {
            // The enemy KI animator is updated only for players. Behind a mob it keeps old values
            // until the next target reset.
            ENEMY_KI.update(esd.getResources().getCurrentEnergy() / Math.max(1f, esd.getMaxEnergy()));
            drawBar(g, HudAtlas.BAR_EKI, 84, 57, HudAtlas.FILL_EKI, HudAtlas.GHOST_EKI, ENEMY_KI.front, ENEMY_KI.ghost, GalaxyColors.lerp(aura, 0xFFFFFF, 0.15F));
            // The form line uses the row at 74, which the stun row also occupies, so it is hidden
            // while that row shows.
            if (!stunRow) {
                // Called with showRelease false and release 0, so enemies never show a release
                // percentage.
                Component ef = ENEMY_FORM.get(esd.getCharacter(), false, 0);
                // Right-aligned so the line ends at the portrait's left edge, x 316.
                int efx = Math.round(font.m_92852_(ef) * 1.30F);
                text(g, font, ef, 316 - efx, 74, GalaxyColors.argb(255, GalaxyColors.lerp(aura, 0xFFFFFF, 0.45F)), 1.30F, false);
            }
        }
        pose.m_85849_();
    }

    /**
     * Whether the quest tracker panel is shown: a tracked quest that is accepted and not completed.
     */
    private static boolean questPanelVisible(StatsData data) {
        // Any runtime exception from the quest data counts as no panel, and the enemy box keeps
        // its default place.
        try {
            PlayerQuestData pqd = data.getPlayerQuestData();
            String id = pqd.getTrackedQuestId();
            return id != null && !id.isBlank()
                    && pqd.isQuestAccepted(id) && !pqd.isQuestCompleted(id);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Entity portrait (shared)

    /**
     * Renders an entity into the central part of the portrait square, scaled by its height and
     * the zoom, with the eyes near the square's center.
     */
    public static boolean renderPortrait(GuiGraphics g, Minecraft mc, LivingEntity target,
                                         float px, float py, float psize, float zoom, float offsetY, float entityYaw) {
        // The visible square is 68% of psize (half-width 0.34), centered on the portrait square.
        // At psize 52 it spans about 35 px.
        float half = psize * 0.34F;
        float cx = px + psize / 2F, cy = py + psize / 2F;
        int rx0 = Math.round(cx - half), ry0 = Math.round(cy - half), rx1 = Math.round(cx + half), ry1 = Math.round(cy + half);
        // Entity height is at least 0.3. Non-players are treated as at least 1.2 tall, so small
        // mobs are magnified no more than a 1.2-tall entity.
        float hh = Math.max(0.3F, target.m_20206_());
        float fullHeight = target instanceof Player ? hh : Math.max(1.2F, hh);
        // Render scale is 2.3 times psize per block of height, times zoom clamped to 0.3..5, with
        // a minimum of 4. A 1.8-tall player at psize 52 and zoom 1 gives round(66.4) = 66.
        int s = Math.max(4, Math.round(psize * 2.3F * Mth.m_14036_(zoom, 0.3F, 5.0F) / fullHeight));
        float eyeHeight = target.m_20192_();
        // Feet go eye height times scale below the center, which puts the eyes near the center
        // before offsetY shifts them. At scale 66 and eye height 1.62 that is about 107 px.
        int fy = Math.round(cy + eyeHeight * s + offsetY);
        return renderEntityInRect(g, mc, target, rx0, ry0, rx1, ry1, Math.round(cx), fy, s, entityYaw);
    }

    /**
     * Draws an entity clipped to a rectangle with a fixed facing. Effects already queued in
     * {@link PlayerEffectQueue} are set aside during the draw and queued again afterwards;
     * the entity's rotations and the user's first-person setting are restored.
     *
     * @return false if rendering threw
     */
    public static boolean renderEntityInRect(GuiGraphics g, Minecraft mc, LivingEntity target,
                                             int rx0, int ry0, int rx1, int ry1, int feetX, int feetY,
                                             int s, float entityYaw) {
        // An empty rectangle returns true: nothing is drawn, and it is not counted as a failure.
        if (rx1 <= rx0 || ry1 <= ry0) return true;

        // Current and previous rotations are saved because rendering interpolates between them.
        // All of them are restored in finally.
        float yBodyRot = target.f_20883_, yBodyRotO = target.f_20884_;
        float yRot = target.m_146908_(), yRotO = target.f_19859_;
        float xRot = target.m_146909_(), xRotO = target.f_19860_;
        float yHeadRot = target.f_20885_, yHeadRotO = target.f_20886_;

        boolean isPlayer = target instanceof Player;

        GeneralUserConfig dmzUserConfig = ConfigManager.getUserConfig();
        // The boxed value is kept as-is, so a null setting is written back as null.
        Boolean firstPersonAnimated = dmzUserConfig.getFirstPersonAnimated();
        dmzUserConfig.setFirstPersonAnimated(false);
        // Body, look and head yaw, current and previous, all take the same value with zero pitch.
        // Interpolation then yields one fixed, level facing.
        target.f_20883_ = entityYaw;
        target.f_20884_ = entityYaw;
        target.m_146922_(entityYaw);
        target.f_19859_ = entityYaw;
        target.m_146926_(0F);
        target.f_19860_ = 0F;
        target.f_20885_ = entityYaw;
        target.f_20886_ = entityYaw;

        // A hair scope is opened only for players and closed in finally.
        HairRenderContext.Scope hairScope = isPlayer ? HairRenderContext.menuPreview() : null;
        // Effects queued earlier in the frame are taken out, so the portrait render neither draws
        // nor consumes them. They are queued again in finally.
        List<PlayerEffectQueue.AuraRenderEntry> auras = PlayerEffectQueue.getAndClearAuras();
        List<PlayerEffectQueue.SparkRenderEntry> sparks = PlayerEffectQueue.getAndClearSparks();
        List<PlayerEffectQueue.WeaponRenderEntry> weapons = PlayerEffectQueue.getAndClearWeapons();
        List<PlayerEffectQueue.DeferredEffectTask> effects = PlayerEffectQueue.getAndClearEntityEffects();
        // Clips to the rectangle. The clip is released in finally after the poses are unwound.
        g.m_280588_(rx0, ry0, rx1, ry1);

        // The pose is captured before pushing, so removePushedPose can unwind even if the render
        // left extra poses on the stack.
        PoseStack.Pose beforePortrait = g.m_280168_().m_85850_();
        g.m_280168_().m_85836_();
        try {
            // Moves 100 forward in z and squashes depth to a quarter. This keeps the model in a
            // thin slab between the background at 0 and the front pass at 400.
            g.m_280168_().m_252880_(0F, 0F, 100F);
            g.m_280168_().m_85850_().m_252922_().scale(1F, 1F, 0.25F);

            // The body is rotated by pi about Z, and an identity rotation is passed as the second
            // quaternion.
            Quaternionf bodyRotation = new Quaternionf().rotateZ((float) Math.PI);
            // Both flags are raised only around the entity draw and cleared in finally, even on
            // failure.
            StunVisuals.suppress = true;
            portraitRendering = true;
            InventoryScreen.m_280432_(g, feetX, feetY, Math.max(1, s), bodyRotation, new Quaternionf(), target);
            return true;
        } catch (RuntimeException ex) {
            // On failure, the renderer, lighting and stencil state are reset before returning
            // false, so HUD drawing after this starts from a known state.
            EvsaTec.LOGGER.error("[DB Galaxy] Un retrato 3D del HUD fallo y se desactivo: {}", ex.toString());
            mc.m_91290_().m_114468_(true);
            Lighting.m_84931_();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            return false;
        } finally {
            StunVisuals.suppress = false;
            portraitRendering = false;
            // Poses are unwound first, then the clip, in reverse of the order they were set.
            removePushedPose(g.m_280168_(), beforePortrait);
            g.m_280618_();
            // Drop whatever the portrait render queued, then queue the earlier entries again.
            PlayerEffectQueue.getAndClearAuras();
            PlayerEffectQueue.getAndClearSparks();
            PlayerEffectQueue.getAndClearWeapons();
            PlayerEffectQueue.getAndClearEntityEffects();
            for (PlayerEffectQueue.AuraRenderEntry entry : auras) {
                PlayerEffectQueue.addAura(entry.player(), entry.playerModel(), withPose(entry.poseMatrix()),
                        entry.partialTick(), entry.packedLight());
            }
            for (PlayerEffectQueue.SparkRenderEntry entry : sparks) {
                PlayerEffectQueue.addSpark(entry.player(), entry.playerModel(), withPose(entry.poseMatrix()),
                        entry.partialTick(), entry.packedLight());
            }
            for (PlayerEffectQueue.WeaponRenderEntry entry : weapons) {
                PlayerEffectQueue.addWeapon(entry.player(), entry.playerModel(), withPose(entry.poseMatrix()),
                        entry.weaponType(), entry.color(), entry.partialTick(), entry.packedLight());
            }
            for (PlayerEffectQueue.DeferredEffectTask task : effects) {
                PlayerEffectQueue.addEntityEffect(task);
            }

            // Every saved rotation is written back, so the entity renders in the world with its
            // real facing.
            target.f_20883_ = yBodyRot;
            target.f_20884_ = yBodyRotO;
            target.m_146922_(yRot);
            target.f_19859_ = yRotO;
            target.m_146926_(xRot);
            target.f_19860_ = xRotO;
            target.f_20885_ = yHeadRot;
            target.f_20886_ = yHeadRotO;

            if (hairScope != null) {
                hairScope.close();
            }
            // Restores the first-person animation setting saved before the draw.
            dmzUserConfig.setFirstPersonAnimated(firstPersonAnimated);
        }
    }

    /**
     * Builds a new PoseStack whose top matrix receives a copy of the given values, since JOML set
     * copies rather than aliases.
     */
    private static PoseStack withPose(Matrix4f matrix) {
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(matrix);
        return pose;
    }

    /** Vertical room taken by the vanilla effect icons (one row for beneficial, two with harmful ones). */
    private static float effectIconsOffset(LocalPlayer player) {
        boolean good = false, bad = false;
        for (MobEffectInstance e : player.m_21220_()) {
            if (!e.m_19575_()) continue;
            if (e.m_19544_().m_19486_()) good = true;
            else bad = true;
        }
        // Returns 52 as soon as any counted effect falls in the non-beneficial branch, 26 when
        // every counted effect is beneficial, and 0 when none are counted.
        return bad ? 52F : (good ? 26F : 0F);
    }

    /** Pops poses until the stack is back at {@code before} or at its root. */
    private static void removePushedPose(PoseStack pose, PoseStack.Pose before) {
        // The loop also stops at the root, so a before pose that is no longer on the stack cannot
        // pop past the base.
        while (pose.m_85850_() != before && !pose.m_85851_()) {
            pose.m_85849_();
        }
    }
    // ──────────────────────────────────────────────────────────────────────────────
    // Drawing helpers

    private static void blit(GuiGraphics g, HudAtlas.Sprite s, int x, int y) {
        // Blend is re-enabled with the default function before each blit, so sprites draw normally
        // even right after additive blending.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280163_(TEX, x, y, s.u(), s.v(), s.w(), s.h(), 512, 512);
    }

    /** Draws with the given color multiplied in, then resets the color. */
    private static void tinted(GuiGraphics g, int rgb, float alpha, Runnable draw) {
        g.m_280246_(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F, alpha);
        try {
            draw.run();
        } finally {
            g.m_280246_(1F, 1F, 1F, 1F);
        }
    }

    /**
     * Binds the atlas, sets the shader and starts a QUADS buffer on the shared Tesselator. The
     * caller must end and upload it before starting another.
     */
    private static BufferBuilder beginRows() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, TEX);
        RenderSystem.setShader(GameRenderer::m_172817_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        return buf;
    }

    /** Adds a one-pixel-high textured quad of width {@code w}. */
    private static void addRow(BufferBuilder buf, Matrix4f m,
                               int x, int y, int u, int v, int w) {
        // UVs are normalized by the 512 atlas size. Each row samples exactly one texel row, from v
        // to v + 1.
        float A = 512F;
        float u0 = u / A, u1 = (u + w) / A, v0 = v / A, v1 = (v + 1) / A;
        // The four vertices run top-left, bottom-left, bottom-right, top-right. Each uses the pose
        // matrix m, so rows follow the current translation and scale.
        buf.m_252986_(m, x, y, 0f).m_7421_(u0, v0).m_5752_();
        buf.m_252986_(m, x, y + 1, 0f).m_7421_(u0, v1).m_5752_();
        buf.m_252986_(m, x + w, y + 1, 0f).m_7421_(u1, v1).m_5752_();
        buf.m_252986_(m, x + w, y, 0f).m_7421_(u1, v0).m_5752_();
    }

    /** Draws a bar: frame + ghost (segment between {@code fill} and {@code ghost} with
     *  the ghost sprite) + fill up to {@code fill} (tinted by {@code tint}). Rows are drawn
     *  one by one with a per-row shift to follow the slanted frame. */
    private static void drawBar(GuiGraphics g, HudAtlas.Bar bar, int x, int y,
                                HudAtlas.Sprite fillSpr, HudAtlas.Sprite ghostSpr,
                                float fill, float ghost, int tint) {
        // The frame is drawn first; the ghost and fill rows go inside it.
        blit(g, bar.frame(), x, y);
        int INSET = 2;
        // ch is the inner height plus the inset on both sides, the height over which the slant is
        // measured.
        int ch = bar.innerH() + 2 * INSET;
        int w = bar.innerW(), rows = bar.innerH();
        boolean mirror = bar.mirrored();
        // Fill and ghost are measured in whole columns. With innerW 200 and fill 0.456, the fill
        // covers 91 columns.
        int fc = Math.round(w * Mth.m_14036_(fill, 0F, 1F));
        int gc = Math.round(w * Mth.m_14036_(ghost, 0F, 1F));

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Ghost (gc > fc) first, one buffer for the bar.
        if (gc > fc) {
            BufferBuilder buf = beginRows();
            for (int r = 0; r < rows; r++) {
                int fr = r + INSET;
                int rx = x + rowShift(mirror, fr, ch, INSET);
                int ry = y + fr;                 // exactly one uv row per pixel
                // Mirrored bars grow from the right edge, so both the screen x and the sprite u
                // start w - gc from the left.
                if (mirror) addRow(buf, m, rx + w - gc, ry, ghostSpr.u() + (w - gc), ghostSpr.v() + r, gc - fc);
                else addRow(buf, m, rx + fc, ry, ghostSpr.u() + fc, ghostSpr.v() + r, gc - fc);
            }
            BufferUploader.m_231202_(buf.m_231175_());
        }

        // A zero-column fill skips the fill and highlight; the frame and any ghost are already
        // drawn.
        if (fc <= 0) return;
        // The fill is tinted by multiplying the shader color, and finally resets it to white.
        g.m_280246_(((tint >> 16) & 0xFF) / 255F, ((tint >> 8) & 0xFF) / 255F, (tint & 0xFF) / 255F, 1F);
        try {
            BufferBuilder buf = beginRows();
            for (int r = 0; r < rows; r++) {
                int fr = r + INSET;
                int rx = x + rowShift(mirror, fr, ch, INSET);
                int ry = y + fr;
                if (mirror) addRow(buf, m, rx + w - fc, ry, fillSpr.u() + (w - fc), fillSpr.v() + r, fc);
                else addRow(buf, m, rx, ry, fillSpr.u(), fillSpr.v() + r, fc);
            }
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            g.m_280246_(1F, 1F, 1F, 1F);
        }
        // Highlight pixel at the fill's edge on every row.
        PanelRenderer.batch(g, () -> {
            for (int r = 0; r < rows; r++) {
                int fr = r + INSET;
                int rx = x + rowShift(mirror, fr, ch, INSET);
                int ry = y + fr;
                // The highlight is the last fill column, or the first column from the left when
                // mirrored.
                int edge = mirror ? rx + w - fc : rx + fc - 1;
                // Semi-transparent white, so the sprite color still shows through at the fill's
                // edge.
                g.m_280509_(edge, ry, edge + 1, ry + 1, 0x90FFFFFF);
            }
        });
    }

    /** Horizontal offset of a row so the fill follows the slanted contour. */
    private static int rowShift(boolean mirror, int fr, int ch, int inset) {
        // Unmirrored rows shift by ch - 1 - fr, so upper rows sit further right; mirrored rows
        // shift by fr instead. With innerH 8 and inset 2, ch is 12, and row fr 2 shifts 9 + 2 =
        // 11.
        int shift = mirror ? (fr) * 1 : (ch - 1 - fr) * 1;
        return shift + inset;
    }

    private static void text(GuiGraphics g, Font font, Component text,
                             int x, int y, int color, float scale, boolean centered) {
        var pose = g.m_280168_();
        pose.m_85836_();
        // Centered text subtracts half its scaled width. Every call in this class passes false.
        float tx = centered ? x - font.m_92852_(text) * scale / 2f : x;
        pose.m_252880_(tx, y, 0);
        pose.m_85841_(scale, scale, 1f);
        // Drawn at the origin of the scaled pose with a drop shadow.
        g.m_280614_(font, text, 0, 0, color, true);
        pose.m_85849_();
    }

    /**
     * Smooth animation toward 'front' + decay toward 'ghost' at a per-second rate (not per
     * frame).
     */
    private static final class BarAnimator {
        /**
         * -1 marks an uninitialized animator. The first update snaps front and ghost to the target
         * with no animation.
         */
        float front = -1f, ghost = -1f;
        long last = 0;

        /**
         * Only front is reset; the next update sees it negative and overwrites ghost and last too.
         */
        void reset() {
            front = -1f;
        }

        void update(float target) {
            target = Mth.m_14036_(target, 0f, 1f);
            long now = System.nanoTime();
            if (front < 0f) {
                front = target;
                ghost = target;
                last = now;
                return;
            }
            // Elapsed seconds come from nanoTime, capped at 0.1 s so a pause moves the bars by at
            // most one capped step.
            float dt = Math.min(0.1f, (now - last) / 1_000_000_000f); // cap long gaps between frames
            last = now;
            // Front closes 14 * dt of the remaining gap. At 60 fps that is about 23% per frame,
            // and dt of 1/14 s or more closes it fully.
            front += (target - front) * Math.min(1f, dt * 14f);
            // The ghost jumps up with the front and decays slowly toward it.
            if (ghost < front) ghost = front;
            else ghost += (front - ghost) * Math.min(1f, dt * 2.2f);
        }
    }

    /**
     * Two-argument formatter; the single-value formats ignore the second argument.
     */
    private interface NumFormat {
        String format(double a, double b);
    }

    /**
     * Builds translation keys from the race, form group and form. When a stack form is active, ' +
     * ' and the stack form's key are appended.
     */
    private static MutableComponent formLabel(com.dragonminez.common.stats.character.Character c) {
        String race = c.getRaceName();
        MutableComponent line;
        if (c.hasActiveForm()) {
            line = Component.m_237115_("race.dragonminez." + race + ".form." + c.getActiveFormGroup()
                    + "." + c.getActiveForm());
        } else {
            line = Component.m_237115_("race.dragonminez." + race);
        }
        if (c.hasActiveStackForm()) {
            line.m_130946_(" + ").m_7220_(Component.m_237115_("race.dragonminez.stack.form."
                    + c.getActiveStackFormGroup() + "." + c.getActiveStackForm()));
        }
        return line;
    }

    // ── Aura color: the active stack form's, else the active form's, else the character's ──
    private static final Map<String, Integer> AURA_COLORS = new HashMap<>();

    /**
     * The active stack form's data wins over the active form's. A missing or empty form color
     * falls back to the character's own color.
     */
    private static int auraColor(com.dragonminez.common.stats.character.Character c) {
        FormConfig.FormData fd = c.hasActiveStackForm() ? c.getActiveStackFormData()
                : c.hasActiveForm() ? c.getActiveFormData() : null;
        String hex = fd != null && fd.getAuraColor() != null && !fd.getAuraColor().isEmpty()
                ? fd.getAuraColor() : c.getAuraColor();
        // A null color is parsed with the fallback on every call and never cached.
        if (hex == null) return GalaxyColors.parse(null, 0x66CCFF);
        Integer hit = AURA_COLORS.get(hex);
        if (hit != null) return hit;
        int parsed = GalaxyColors.parse(hex, 0x66CCFF);
        // The cache is cleared entirely once it holds more than 64 entries, which bounds its size
        // without tracking use order.
        if (AURA_COLORS.size() > 64) AURA_COLORS.clear();
        AURA_COLORS.put(hex, parsed);
        return parsed;
    }

    /**
     * Caches a formatted string and only reformats when one of the two inputs changes.
     */
    private static final class NumText {
        private final NumFormat fmt;
        /**
         * Double.compare treats NaN as equal to NaN, so the null text is what forces the first
         * format.
         */
        private double la = Double.NaN, lb = Double.NaN;
        private String text;

        NumText(NumFormat fmt) {
            this.fmt = fmt;
        }

        String get(double a, double b) {
            // Double.compare also tells -0.0 from 0.0, so a sign flip of zero reformats.
            if (text == null || Double.compare(a, la) != 0 || Double.compare(b, lb) != 0) {
                la = a;
                lb = b;
                text = fmt.format(a, b);
            }
            return text;
        }
    }

    /**
     * Each NumText serves one call site. Sharing one between different values would reformat on
     * every call.
     */
    private static final NumText BP_TEXT = new NumText((bp, n) -> "BP " + formatNumber(bp));
    private static final NumText HP_TEXT = new NumText((h, max) -> formatNumber(h) + " / " + formatNumber(max));
    private static final NumText KI_TEXT = new NumText((ki, n) -> formatNumber(ki));
    /**
     * Shows ??? for zero, for negative values, and for values at or above the fixed threshold;
     * otherwise the short number form.
     */
    private static final NumText ENEMY_BP_TEXT = new NumText(
            (bp, n) -> "BP " + ((bp >= 1.7014117331926443E38 || bp <= 0) ? "???" : formatNumber(bp)));
    private static final NumText ENEMY_HP_TEXT = new NumText(
            (h, max) -> formatNumber(h) + " / " + formatNumber(max) + "  " + percent(h, max));
    /**
     * Percent of max, used when showNumbers is off. Callers floor max at 1.
     */
    private static final NumText ENEMY_PCT_TEXT = new NumText(GalaxyHud::percent);

    private static String percent(double h, double max) {
        // Rounded to a whole percent: h 13 of max 40 is 32.5, which rounds to 33%.
        return Math.round(100f * (float) h / (float) max) + "%";
    }

    // ── Cache of the form line: rebuilt only when the form state or the release changes ──
    private static final class FormText {
        /**
         * Snapshot of the form state used to build the cached text.
         */
        private String race, group, form, stackGroup, stackForm;
        private boolean hasForm, hasStack;
        private int release;
        private Component text;
        /**
         * Rebuilds when any snapshot field or the release differs. showRelease is not part of the
         * key, so each instance is always called with one fixed value.
         */
        Component get(com.dragonminez.common.stats.character.Character c,
                      boolean showRelease, int releaseRaw) {
            String race = c.getRaceName();
            boolean hasForm = c.hasActiveForm(), hasStack = c.hasActiveStackForm();
            String group = c.getActiveFormGroup(), form = c.getActiveForm();
            String sg = c.getActiveStackFormGroup(), sf = c.getActiveStackForm();
            if (text == null || hasForm != this.hasForm || hasStack != this.hasStack
                    || releaseRaw != this.release
                    || !Objects.equals(race, this.race)
                    || !Objects.equals(group, this.group)
                    || !Objects.equals(form, this.form)
                    || !Objects.equals(sg, this.stackGroup)
                    || !Objects.equals(sf, this.stackForm)) {
                MutableComponent line = formLabel(c);
                // Appends the release after a middle dot, for example '  ·  75%'.
                if (showRelease) line.m_130946_("  \u00b7  " + releaseRaw + "%");
                text = line;
                this.race = race;
                this.hasForm = hasForm;
                this.hasStack = hasStack;
                this.group = group;
                this.form = form;
                this.stackGroup = sg;
                this.stackForm = sf;
                this.release = releaseRaw;
            }
            return text;
        }
    }

    /**
     * Separate instances keep the player and enemy lines from invalidating each other's cache
     * every frame.
     */
    private static final FormText PLAYER_FORM = new FormText();
    private static final FormText ENEMY_FORM = new FormText();

    // Short number form: k from 10 000, then M, B, T.
    static String formatNumber(double n) {
        // Thresholds test the absolute value, so negative numbers get the same suffixes.
        double a = Math.abs(n);
        if (a >= 1e12) return String.format(Locale.ROOT, "%.1fT", n / 1e12);
        if (a >= 1e9) return String.format(Locale.ROOT, "%.1fB", n / 1e9);
        if (a >= 1e6) return String.format(Locale.ROOT, "%.1fM", n / 1e6);
        // The k suffix starts at 10 000, so 9 999 prints in full. 12 345 prints 12.3k, and 2 500
        // 000 prints 2.5M.
        if (a >= 10_000) return String.format(Locale.ROOT, "%.1fk", n / 1e3);
        // Below 10 000 the value is rounded to a whole number with no suffix.
        return String.valueOf(Math.round(n));
    }
}
