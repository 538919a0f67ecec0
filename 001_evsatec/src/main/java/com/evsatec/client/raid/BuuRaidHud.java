package com.evsatec.client.raid;

import com.evsatec.client.BuuRaidClient;
import com.evsatec.net.BuuRaidHudS2C;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BuuRaidHud {

    private BuuRaidHud() {
    }

    /* ---- Boss HP bar (replaces the vanilla boss bar while a Buu signal is live) ---- */

    private static final ResourceLocation[] FACES = {
        new ResourceLocation("dragonminez", "textures/entity/sagas/saga_dbc_new_buu_buu_evil.png"),
        new ResourceLocation("dragonminez", "textures/entity/sagas/saga_dbc_new_buu_buu_super_buffed.png"),
        new ResourceLocation("dragonminez", "textures/entity/sagas/saga_dbc_new_buu_buu_kid.png")
    };
    private static final int[] FORM_COLOR = {0xFFFF80CB, 0xFFFF4796, 0xFFE57BFF};

    private static final ResourceLocation[] BROLY_FACES = {
        new ResourceLocation("dragonminez", "textures/entity/sagas/saga_dbc_new_broly_dbs_broly_normal.png"),
        new ResourceLocation("dragonminez", "textures/entity/sagas/saga_dbc_new_broly_dbs_broly_buff.png"),
        new ResourceLocation("dragonminez", "textures/entity/sagas/saga_dbc_new_broly_dbs_broly_legendary.png")
    };
    private static final int[] BROLY_COLOR = {0xFFB0BEC5, 0xFF3DF54A, 0xFFB6FF3D};

    /** Accent per trial boss form. */
    private static final int[] TRIAL_COLOR = {0xFFFFD54F, 0xFFFF6E40, 0xFFE040FB};

    /** Translated label for fighter states 1-7; empty otherwise. */
    private static String stateName(int state) {
        // States outside 1..7, including 0, get an empty label.
        return state > 0 && state <= 7 ? RaidText.tr("evsatec.raid.hud.state." + state) : "";
    }

    /** Per-state fighter accents (index 0 = normal). */
    private static final int[] STATE_COLORS = {0xFF76FF03, 0xFFC48A5A, 0xFFFF5252,
            0xFFFF8A80, 0xFFFF80CB, 0xFF90A4AE, 0xFFFFB300, 0xFF7FE0FF};

    /** Height in pixels of the boss HP block. */
    public static final int BOSS_BLOCK = 36;

    /** Animated display values: the bar drains like a real health bar and the rear
     *  "damage" fill trails it a beat later. */
    private static float shownHp = 1f;
    private static float trailHp = 1f;
    private static long trailHoldMs;
    private static long lastMs;

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        if (BuuRaidClient.hudNow() == null) return;
        if (event.getBossEvent().m_18861_().getString().startsWith("MAJIN BUU")) {
            // Hide the vanilla Buu bar and let it take no vertical space.
            event.setCanceled(true);
            // Taking no increment stops the hidden bar from leaving a gap above the bars below it.
            // Boss bars without the MAJIN BUU prefix keep drawing.
            event.setIncrement(0);
        }
    }

    /**
     * Boss HP bar with face, name, stage tag, phase pips and the guard meter.
     */
    public static void bossBar(GuiGraphics g, Font font, int sw, BuuRaidHudS2C h, long now) {
        // Skipped only when there is no HP and no boss id. A boss with an id still shows at 0%.
        if (h.bossHp <= 0f && h.bossId < 0) return;

        float target = Mth.m_14036_(h.bossHp, 0f, 1f);
        // Snap both values on the first frame or after a gap over 3 s, so a stale bar does not
        // animate down from an older fight.
        if (lastMs == 0L || now - lastMs > 3000L) {
            shownHp = target;
            trailHp = target;
            trailHoldMs = 0L;
        }
        // dt is 0 on the first frame and capped at 0.2 s, so a frame hitch cannot make the bar
        // jump.
        float dt = lastMs == 0L ? 0f : Math.min(0.2f, (now - lastMs) / 1000f);
        lastMs = now;

        // Drain smoothly toward the target; the trail falls behind after a short
        // hold.
        shownHp += (target - shownHp) * Math.min(1f, dt * 10f);
        // The 0.002 margin keeps tiny jitter from starting a hold. After a real drop the trail
        // waits 450 ms, then falls 0.35 of the bar per second and never goes below the target. A
        // heal moves the trail up at once.
        if (target < trailHp - 0.002f) {
            if (trailHoldMs == 0L) trailHoldMs = now + 450L;
            if (now > trailHoldMs) trailHp = Math.max(target, trailHp - dt * 0.35f);
        } else {
            trailHp = target;
            trailHoldMs = 0L;
        }
        // Once the trail has caught up, clear the hold so the next hit waits a fresh 450 ms.
        if (target >= trailHp) trailHoldMs = 0L;

        // Clamping the form to 0..2 keeps every index into the three-entry face and color tables
        // in range.
        int form = Mth.m_14045_(h.bossForm, 0, 2);
        boolean broly = h.boss == 1;
        boolean trial = h.boss == 2;
        int accent = trial ? TRIAL_COLOR[form] : broly ? BROLY_COLOR[form] : FORM_COLOR[form];
        // Rage tint: ambience 4, or ambience 11 for Broly.
        boolean rage = h.ambience == 4 || (broly && h.ambience == 11);
        // The pulse runs 0..1 on a sine with a period of about 754 ms (2π × 120).
        float pulse = rage ? 0.5f + 0.5f * (float) Math.sin(now / 120.0) : 0f;

        // ---- Layout: face frame + [name + stage + phase pips],
        //      HP bar with damage-fill + sheen + sweep, and the guard row. ----
        int barW = Math.min(220, sw - 90);
        // The bar is shifted 14 px right, so the 32 px face frame on its left and the bar sit
        // roughly centered together.
        int x0 = (sw / 2 - barW / 2) + 14;
        int y = 6;

        // Face frame (raw blit + bar accent border = the form identity).
        int px = x0 - 32, py = y;
        g.m_280509_(px - 1, py - 1, px + 27, py + 27,
                0xFF000000 | (rage ? lerpColor(accent, 0xFF3D3D, pulse) : accent));
        g.m_280509_(px, py, px + 26, py + 26, 0xF0101018);
        if (trial) {
            // No face texture for trial bosses: show the name's initial instead.
            String initial = h.bossName == null || h.bossName.isEmpty() ? "?"
                    : h.bossName.substring(0, 1);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(px + 13, py + 7, 0f);
            g.m_280168_().m_85841_(1.6f, 1.6f, 1f);
            g.m_280137_(font, initial, 0, 0, 0xFF000000 | accent);
            g.m_280168_().m_85849_();
        } else if (broly) {
            // Both skins take the 8x8 face at (8,8) and scale it to 24x24. The Broly textures are
            // 128x64 and the Buu ones 64x64.
            g.m_280411_(BROLY_FACES[form], px + 1, py + 1, 24, 24, 8f, 8f, 8, 8, 128, 64);
        } else {
            g.m_280411_(FACES[form], px + 1, py + 1, 24, 24, 8f, 8f, 8, 8, 64, 64);
        }
        // Inner bevel highlight.
        g.m_280024_(px, py, px + 26, py + 9, 0x30FFFFFF, 0x00FFFFFF);

        // Name + optional stage tag.
        String bossName = !broly && !trial ? "MAJIN BUU"
                : h.bossName != null && !h.bossName.isEmpty() ? h.bossName
                : trial ? "JEFE" : "BROLY";
        g.m_280056_(font, bossName, x0, y, 0xFFFFFFFF, true);
        int nameW = font.m_92895_(bossName);
        if (!h.bossStage.isEmpty()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x0 + nameW + 6, y + 1.5f, 0f);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280056_(font, RaidText.of(h.bossStage), 0, 0, 0xFFB8BCC8, true);
            g.m_280168_().m_85849_();
        }
        // Phase diamonds (right): lit = reached, dim = ahead.
        for (int i = 0; i < 3; i++) {
            // Pips are 9 px apart, with the last one 4 px in from the bar's right end.
            int cx = x0 + barW - 4 - (2 - i) * 9, cy = y + 4;
            // Pips lit equal phase. Phase 0 lights none, and 3 or more lights all three.
            boolean on = i < h.phase;
            diamond(g, cx, cy, 3, on ? 0xFF000000 | accent : 0xFF3A3F4C);
        }

        // HP bar: recessed track, trailing damage fill, animated main fill.
        int by = y + 12, bh = 9;
        g.m_280509_(x0 - 1, by - 1, x0 + barW + 1, by + bh + 1, 0xFF05060A);
        g.m_280509_(x0, by, x0 + barW, by + bh, 0xFF1C1F2A);
        // The light trail shows only where it reaches past the main fill, which marks recent
        // damage.
        int trail = (int) (barW * Mth.m_14036_(trailHp, 0f, 1f));
        int fill = (int) (barW * Mth.m_14036_(shownHp, 0f, 1f));
        if (trail > fill) g.m_280509_(x0 + fill, by, x0 + trail, by + bh, 0xFFF4F0E8);
        if (fill > 0) {
            int top = lighten(accent, 0.35f), bot = darken(accent, 0.35f);
            if (rage) {
                top = lerpColor(top, 0xFF8A80, pulse);
                bot = lerpColor(bot, 0xB71C1C, pulse);
            }
            g.m_280024_(x0, by, x0 + fill, by + bh, 0xFF000000 | top, 0xFF000000 | bot);
            g.m_280509_(x0, by + 1, x0 + fill, by + 2, 0x70FFFFFF); // top sheen
            // The sweep advances 1 px every 6 ms and runs from -20 to barW+19, then wraps. At barW
            // 220 one pass takes 1560 ms. It is drawn only inside the main fill.
            int sweep = (int) ((now / 6L) % (barW + 40)) - 20;      // energy sweep
            if (sweep > 0 && sweep < fill) {
                g.m_280024_(x0 + Math.max(0, sweep - 6), by,
                        x0 + Math.min(fill, sweep + 6), by + bh,
                        0x40FFFFFF, 0x10FFFFFF);
            }
        }
        // 10% segment notches.
        for (int i = 1; i < 10; i++) {
            int mx = x0 + barW * i / 10;
            g.m_280509_(mx, by, mx + 1, by + bh, 0x60000000);
        }
        // The percentage uses the server value, not the animated fill.
        String pct = Math.round(Mth.m_14036_(h.bossHp, 0f, 1f) * 100f) + "%";
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x0 + barW + 5, by + 1, 0f);
        g.m_280168_().m_85841_(0.85f, 0.85f, 1f);
        g.m_280056_(font, pct, 0, 0, rage ? 0xFFFF8A80 : 0xFFE8E8F0, true);
        g.m_280168_().m_85849_();

        // Guard meter under the bar.
        guard(g, font, x0, by + bh + 4, barW, h, now);
    }

    /** Guard sub-bar: absorbing -> armor-hatch locked -> BREAK stun. */
    private static void guard(GuiGraphics g, Font font, int x0, int y, int barW,
                              BuuRaidHudS2C h, long now) {
        int gh = 4;
        int labelW = 34; // indented under the bar, not the face
        int bx = x0 + labelW;
        int bw = barW - labelW;
        // Broken overrides locked, so the two visuals never combine.
        boolean broken = h.guardBroken > 0;
        boolean locked = !broken && h.guardLocked > 0;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x0, y - 1, 0f);
        g.m_280168_().m_85841_(0.6f, 0.6f, 1f);
        g.m_280056_(font, RaidText.tr(broken ? "evsatec.raid.hud.guard_broken"
                : "evsatec.raid.hud.guard"), 0, 0,
                broken ? ((now / 120L) % 2L == 0L ? 0xFFFFFFFF : 0xFF7FE0FF) : locked ? 0xFF8A93A3 : 0xFFB8C0CC, true);
        g.m_280168_().m_85849_();

        g.m_280509_(bx - 1, y - 1, bx + bw + 1, y + gh + 1, 0xFF05060A);
        g.m_280509_(bx, y, bx + bw, y + gh, 0xFF1C1F2A);
        if (broken) {
            float p = 0.5f + 0.5f * (float) Math.sin(now / 70.0);
            int c = lerpColor(0x7FE0FF, 0xFFFFFF, p);
            g.m_280509_(bx, y, bx + bw, y + gh, 0xFF000000 | c);
            // guardBroken is in ticks at 20 per second, so 30 shows "1.5s". Locale.ROOT keeps the
            // decimal point a '.'.
            String secs = String.format(Locale.ROOT, "%.1fs", h.guardBroken / 20f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(bx + bw + 5, y - 1, 0f);
            g.m_280168_().m_85841_(0.6f, 0.6f, 1f);
            g.m_280056_(font, secs, 0, 0, 0xFF7FE0FF, true);
            g.m_280168_().m_85849_();
        } else if (locked) {
            // Hatched bar while the guard is locked.
            g.m_280509_(bx, y, bx + bw, y + gh, 0xFF3A3F4C);
            // Hatching is 3 px dark, then 3 px plain.
            for (int i = 0; i < bw; i += 6) {
                g.m_280509_(bx + i, y, bx + Math.min(bw, i + 3), y + gh, 0xFF2A2E38);
            }
        } else {
            int fill = (int) (bw * Mth.m_14036_(h.guard, 0f, 1f));
            if (fill > 0) {
                g.m_280024_(bx, y, bx + fill, y + gh, 0xFFC68CFF, 0xFF7FE0FF);
            }
            // Flash the leading edge when the guard is nearly full.
            if (h.guard > 0.75f && (now / 150L) % 2L == 0L) {
                g.m_280509_(bx + fill - 2, y - 1, bx + fill, y + gh + 1, 0xFFFFFFFF);
            }
        }
    }

    /* ---- Mission clock (top-right) ---- */

    /** Top-right mission clock: pulses and flashes red in the last minute. */
    public static void clock(GuiGraphics g, Font font, int sw, BuuRaidHudS2C h, long now) {
        if (h.timeLeft < 0) return;
        // Count down locally from the last packet, except during cinematics.
        long since = Math.max(0L, now - BuuRaidClient.hudReceivedMs());
        // timeLeft is in ticks of 50 ms, counted down locally since the last packet. During a
        // cinematic the value stays frozen.
        int left = Math.max(0, h.timeLeft - (h.cinematic ? 0 : (int) (since / 50L)));
        // Round ticks up to whole seconds, so 1 tick still shows 1 s. For example, 1201 ticks
        // gives 61 s, shown as 1'01".
        int secs = (left + 19) / 20;
        String time = secs / 60 + "'" + String.format(Locale.ROOT, "%02d", secs % 60) + "\"";
        // The last minute counts as danger, including 0.
        boolean danger = secs <= 60;

        int w = 104;
        int x = sw - w - 6; // right-aligned
        int y = 6;
        g.m_280509_(x, y, x + w, y + 34, 0xC00A0D14);
        g.m_280509_(x, y, x + 2, y + 34, danger ? 0xFFFF3D3D : 0xFF7FE0FF);

        // Mission line (clipped) and tier stars.
        String title = h.mission.isEmpty() ? RaidText.tr("evsatec.raid.hud.mission")
                : RaidText.of(h.mission);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 6, y + 3, 0f);
        g.m_280168_().m_85841_(0.6f, 0.6f, 1f);
        // The width test runs before the 0.6 scale, so 150 text units is about 90 px on screen.
        String clipped = font.m_92895_(title) > 150
                ? font.m_92834_(title, 140) + "\u2026" : title;
        g.m_280056_(font, clipped, 0, 0, 0xFFB8C0CC, true);
        StringBuilder stars = new StringBuilder();
        // Always seven slots, and a star count above 7 shows all filled.
        for (int i = 0; i < 7; i++) stars.append(i < h.stars ? '\u2605' : '\u2606');
        g.m_280056_(font, RaidText.of(h.tier) + " " + stars, 0, 10, 0xFFFFD54F, true);
        g.m_280168_().m_85849_();

        // The clock: big, pulsing via a sine on scale (not just alpha).
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 6, y + 15, 0f);
        float pulse = danger ? 1f + 0.06f * (float) Math.sin(now / 90.0) : 1f;
        g.m_280168_().m_85841_(1.5f * pulse, 1.5f * pulse, 1f);
        g.m_280056_(font, time, 0, 0,
                danger ? ((now / 250L) % 2L == 0L ? 0xFFFF5252 : 0xFFFFFFFF) : 0xFFFFFFFF, true);
        g.m_280168_().m_85849_();

        // Bonus time, right-aligned.
        if (h.bonusLeft > 0) {
            int bs = (Math.max(0, h.bonusLeft - (h.cinematic ? 0 : (int) (since / 50L)))
                    + 19) / 20;
            String bonus = "\u2605 " + bs / 60 + "'"
                    + String.format(Locale.ROOT, "%02d", bs % 60);
            g.m_280168_().m_85836_();
            // The text width is scaled by 0.6 here to right-align the bonus after scaling.
            g.m_280168_().m_252880_(x + w - 4 - font.m_92895_(bonus) * 0.6f, y + 22, 0f);
            g.m_280168_().m_85841_(0.6f, 0.6f, 1f);
            g.m_280056_(font, bonus, 0, 0, 0xFF7FE0FF, true);
            g.m_280168_().m_85849_();
        }
    }

    /* ---- Form lock / override call-out ---- */

    /** Small banner under the clock while Broly's forms are locked or forced.
     *  Hidden for spectators. */
    public static void formLock(GuiGraphics g, Font font, int sw, BuuRaidHudS2C h, long now) {
        // lock 1 means locked, and any other nonzero value means forced.
        if (h.boss != 1 || h.lock == 0 || h.spectator) return;
        String text = RaidText.tr(h.lock == 1 ? "evsatec.raid.hud.form_locked" : "evsatec.raid.hud.form_forced");
        int col = h.lock == 1 ? 0xFFFF8A80 : 0xFFFFD54F;
        int w = 104;
        int x = sw - w - 6;
        // 42 is the clock's y of 6 plus its height of 34 plus a 2 px gap. With no clock (timeLeft
        // < 0) the banner takes the clock's slot.
        int y = h.timeLeft >= 0 ? 42 : 6; // under the clock when there is one
        g.m_280509_(x, y, x + w, y + 12, 0xC00A0D14);
        g.m_280509_(x, y, x + 2, y + 12, col);
        // Pixel padlock (shackle + body) drawn with rects: no atlas dependency.
        int lx = x + 6, ly = y + 3;
        g.m_280509_(lx + 1, ly, lx + 6, ly + 1, col);
        g.m_280509_(lx, ly + 1, lx + 1, ly + 3, col);
        g.m_280509_(lx + 6, ly + 1, lx + 7, ly + 3, col);
        g.m_280509_(lx - 1, ly + 3, lx + 8, ly + 8, col);
        g.m_280509_(lx + 3, ly + 4, lx + 4, ly + 6, 0xFF0A0D14);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 16, y + 3, 0f);
        // Scale-to-fit for long translations: keeps the title inside the 104px card.
        float sc = Math.min(0.6f, (w - 20f) / Math.max(1, font.m_92895_(text)));
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280056_(font, text, 0, 0,
                (now / 600L) % 2L == 0L ? col : 0xFFFFFFFF, true); // slow calm pulse
        g.m_280168_().m_85849_();
    }

    /**
     * Draws rows from -r to r, each 2(r-|i|)+1 wide. For r 3 the row widths are 1,3,5,7,5,3,1.
     */
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int i = -r; i <= r; i++) {
            int w = r - Math.abs(i);
            g.m_280509_(cx - w, cy + i, cx + w + 1, cy + i + 1, color);
        }
    }

    /* ---- Fighter blocks (left column) ---- */

    public static void party(GuiGraphics g, Font font, int sh, BuuRaidHudS2C h, long now) {
        // names sets the slot count. states, ids, timers and progress are indexed directly, so
        // they must be at least this long. hp and ki go through arr and may be shorter or null.
        int n = h.names.length;
        if (n == 0) return;
        Minecraft mc = Minecraft.m_91087_();
        int slotW = 150, slotH = 28, gap = 3;
        int x = 4;
        // The column is centered vertically but never starts above y 76.
        int y0 = Math.max(76, sh / 2 - n * (slotH + gap) / 2);
        ClientPacketListener connection = mc.m_91403_();

        for (int i = 0; i < n; i++) {
            int y = y0 + i * (slotH + gap);
            // Clamping the state to 0..7 keeps the index inside the 8 entries of STATE_COLORS.
            int st = Mth.m_14045_(h.states[i], 0, 7);
            int col = STATE_COLORS[st];
            // The local player is matched by entity id. There is no match while the client has no
            // player.
            boolean self = mc.f_91074_ != null && h.ids[i] == mc.f_91074_.m_19879_();

            // Card with a top-lit gradient, colored left stripe (state), and
            // white lines above and below the local player's own block.
            g.m_280509_(x, y, x + slotW, y + slotH, self ? 0xD0202738 : 0xC0141A26);
            g.m_280024_(x, y, x + slotW, y + slotH / 2, 0x18FFFFFF, 0x00FFFFFF);
            g.m_280509_(x, y, x + 2, y + slotH, col);
            if (self) {
                g.m_280509_(x, y - 1, x + slotW, y, 0xA0FFFFFF);
                g.m_280509_(x, y + slotH, x + slotW, y + slotH + 1, 0xA0FFFFFF);
            }

            // Face: chocolate icon in state 1, otherwise the skin with a state tint.
            int fx = x + 5, fy = y + 4;
            g.m_280509_(fx - 1, fy - 1, fx + 21, fy + 21, 0xFF000000 | col); // state frame
            if (st == 1) {
                g.m_280509_(fx, fy, fx + 20, fy + 20, 0xFF3A2414);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(fx + 2, fy + 2, 0f);
                g.m_280480_(BuuRaidBodies.chocolate(), 0, 0);
                g.m_280168_().m_85849_();
            } else {
                PlayerFaceRenderer.m_280354_(g, skinOf(connection, h.names[i]), fx, fy, 20);
                if (st == 2 || st == 4) {
                    g.m_280509_(fx, fy, fx + 20, fy + 20, 0x80FF80CB);
                } else if (st == 3) {
                    g.m_280509_(fx, fy, fx + 20, fy + 20, 0x80500000);
                } else if (st == 5) {
                    g.m_280509_(fx, fy, fx + 20, fy + 20, 0xB0101010);
                }
            }

            // Name (self tagged) + state line (HP or state label with timer).
            int tx = fx + 26;
            String name = h.names[i];
            // Names wider than 56 are cut to 52 plus an ellipsis.
            if (font.m_92895_(name) > 56) name = font.m_92834_(name, 52) + "\u2026";
            g.m_280056_(font, name, tx, y + 4,
                    self ? 0xFFFFE9A8 : 0xFFFFFFFF, true);
            String status = st == 0 ? Math.round(Mth.m_14036_(arr(h.hp, i), 0f, 1f) * 100f) + "%"
                    : stateName(st);
            // Timers are in ticks and truncate to whole seconds, so 39 ticks shows "1s".
            if ((st == 1 || st == 3) && h.timers[i] > 0) status += " " + h.timers[i] / 20 + "s";
            // Right-aligned small status (dodges the stripe + long names).
            g.m_280168_().m_85836_();
            // The width is scaled by 0.75 to match the scaled text used for right alignment.
            float sw = font.m_92895_(status) * 0.75f;
            g.m_280168_().m_252880_(x + slotW - 4 - sw, y + 5, 0f);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280056_(font, status, 0, 0,
                    st == 0 ? 0xFFB8C0CC : col, true);
            g.m_280168_().m_85849_();

            // HP bar (green/yellow/red) + Ki/progress bar, both under the name.
            int bw = slotW - (tx - x) - 6;
            float hp = Mth.m_14036_(arr(h.hp, i), 0f, 1f);
            // Above 50% is green, above 20% yellow, otherwise red.
            int hpCol = hp > 0.5f ? 0xFF4CD964 : hp > 0.2f ? 0xFFFFCC00 : 0xFFFF3B30;
            g.m_280509_(tx - 1, y + 14, tx + bw + 1, y + 19, 0xFF05060A);
            g.m_280509_(tx, y + 15, tx + bw, y + 18, 0xFF2A2F3A);
            // State 5 leaves both bars empty.
            if (st != 5) {
                // Darken the RGB part, then restore full alpha.
                g.m_280024_(tx, y + 15, tx + (int) (bw * hp), y + 18, hpCol,
                        darken(hpCol & 0xFFFFFF, 0.3f) | 0xFF000000);
            }
            // States 1, 3 and 7 show their progress value in the second bar; the other states show
            // ki.
            float second = st == 1 || st == 3 || st == 7
                    ? Mth.m_14036_(h.progress[i], 0f, 1f)
                    : Mth.m_14036_(arr(h.ki, i), 0f, 1f);
            int secondCol = st == 3 ? 0xFFFFD54F : st == 1 ? 0xFFE0B080
                    : st == 7 ? 0xFF7FE0FF : 0xFF4FC3F7;
            g.m_280509_(tx - 1, y + 20, tx + bw + 1, y + 24, 0xFF05060A);
            g.m_280509_(tx, y + 21, tx + bw, y + 23, 0xFF20252F);
            if (st != 5) {
                g.m_280509_(tx, y + 21, tx + (int) (bw * second), y + 23, secondCol);
            }
        }
    }

    /**
     * Returns 0 for a null array or an index past its end.
     */
    private static float arr(float[] a, int i) {
        return a != null && i < a.length ? a[i] : 0f;
    }

    /** Tab-list skin for the shown name (the part after " · " if present),
     *  otherwise the default skin of the matching offline UUID. */
    private static ResourceLocation skinOf(ClientPacketListener connection, String shown) {
        // Use the text after the last " · ". The +3 skips the separator itself.
        String name = shown.contains(" \u00b7 ")
                ? shown.substring(shown.lastIndexOf(" \u00b7 ") + 3) : shown;
        if (connection != null) {
            PlayerInfo info = connection.m_104938_(name);
            if (info != null) return info.m_105337_();
        }
        // With no tab-list entry, use a UUID derived from "OfflinePlayer:" plus the name. This
        // gives the same default skin for the same name every time.
        return DefaultPlayerSkin.m_118627_(UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    private static int lighten(int rgb, float k) {
        return lerpColor(rgb, 0xFFFFFF, k);
    }

    private static int darken(int rgb, float k) {
        return lerpColor(rgb, 0x000000, k);
    }

    /**
     * Blends only the 24-bit RGB and drops alpha, so callers OR in 0xFF000000. For example,
     * 0x000000 toward 0xFFFFFF at 0.5 gives 0x7F7F7F, since each channel truncates 127.5 to 127.
     */
    private static int lerpColor(int a, int b, float k) {
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        return (int) (ar + (br - ar) * k) << 16
                | (int) (ag + (bg - ag) * k) << 8
                | (int) (ab + (bb - ab) * k);
    }
}
