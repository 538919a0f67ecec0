package com.evsatec.client.masters;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.masters.MasterHudS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * The Master-Abilities overlay: the four-slot ability wheel (each slot a card in its ability's colour, with a glyph,
 * its level, a cooldown cover counting down and its key under it), the selected ability's name and Ki cost above the
 * wheel, the rebirth stars, the active loadout/combo line with its cooldown, and the active task card on top.
 * Position and scale come from the client config; the drawn rect is kept for the HUD editor.
 *
 * <p>Cooldowns and the task clock are anchored to the time the last HUD packet arrived and counted down locally every
 * frame. Casts, finished cooldowns, selection changes and combo flashes each drive a short animation.</p>
 */
public final class AbilityHud {

    private static final int SLOT = 22, GAP = 3, TASK_W = 156, TASK_H = 50;

    private static final int GOLD = 0xFFFFD54A;
    public static final IGuiOverlay OVERLAY = (gui, g, partial, w, h) -> render(g, w, h);
    /** When the selection last changed (ms) — drives its fade and pop. */
    private static long selectFlashMs = -100000;
    /** When the combo line was last flashed (ms). */
    private static long comboFlashMs = -100000;
    /** When a momentum window opened (ms), and how long it was — the streak over the wheel and the "combo +Ns" pop. */
    private static long momentumMs = -100000;
    private static float momentumSecs;
    /** The last HUD packet seen, and when it arrived — cooldowns and clocks count down from it. */
    @Nullable private static MasterHudS2C seen;
    private static long seenAtMs;
    /** Per-slot: when it last cast, when its cooldown last ended, and whether it was cooling last frame. */
    private static final long[] CAST_MS = new long[4];
    private static final long[] READY_MS = new long[4];
    private static final boolean[] COOLING = new boolean[4];
    /** Cached objective line — rebuilt only when the task changes. */
    private static String objectiveKey = "";
    @Nullable private static Component objectiveText;
    /** Live card rect + when it was drawn — the editor rings it. */
    private static final float[] BOUNDS = new float[4];
    private static long drawnMs;
    /** Left edge of the combo line this frame (MAX = not drawn). */
    private static int lastComboX = Integer.MAX_VALUE;
    /** Left edge of the selection label this frame (MAX = not drawn). */
    private static int lastSelX = Integer.MAX_VALUE;

    static {
        Arrays.fill(CAST_MS, -100000);
        Arrays.fill(READY_MS, -100000);
    }

    private AbilityHud() {}

    /** Pop the selection label forward. */
    static void flashSelect() { selectFlashMs = System.currentTimeMillis(); }

    /** Flash the combo line. */
    static void flashCombo() { comboFlashMs = System.currentTimeMillis(); }

    /** Live cooldown for a slot in ticks, counted down from the sync time. */
    private static int remaining(MasterHudS2C hud, long atMs, int slot, long now) {
        int cd = hud.cooldown[slot];
        if (cd <= 0) return 0;
        int elapsedTicks = (int) ((now - atMs) / 50);
        return Math.max(0, cd - elapsedTicks);
    }

    /** Edge-detect a fresh sync: flash the selection when it moved, reset the cooling state of a changed slot, and
     *  mark a cast where a slot's cooldown jumped above what was still left. */
    private static void sync(MasterHudS2C hud, long now) {
        if (hud == seen) return;
        MasterHudS2C old = seen;
        long oldAtMs = seenAtMs;
        seen = hud;
        seenAtMs = MastersClient.hudAtMs;
        if (old == null) return;
        if (old.selected != hud.selected) selectFlashMs = now;
        for (int i = 0; i < 4; i++) {
            if (!hud.ids[i].equals(old.ids[i])) { COOLING[i] = false; continue; }
            if (hud.ids[i].isEmpty()) continue;
            // Compare the counted-down remaining, not the raw wire value: the flash must light where the sweep IS.
            int before = remaining(old, oldAtMs, i, now);
            if (hud.cooldown[i] > before + 5) CAST_MS[i] = now;
        }
    }

    /** Clear all local animation state. */
    static void reset() {
        seen = null;
        seenAtMs = 0;
        selectFlashMs = comboFlashMs = -100000;
        Arrays.fill(CAST_MS, -100000);
        Arrays.fill(READY_MS, -100000);
        Arrays.fill(COOLING, false);
        objectiveKey = "";
        objectiveText = null;
    }

    private static boolean anything(MasterHudS2C hud) {
        if (!hud.comboName.isEmpty() || !hud.taskName.isEmpty() || !hud.loadout.isEmpty() || !hud.ults.isEmpty()) return true;
        for (String id : hud.ids) if (!id.isEmpty()) return true;
        return false;
    }

    @Nullable
    public static float[] editBounds() { return System.currentTimeMillis() - drawnMs < 500 ? BOUNDS.clone() : null; }

    /** Bounds of the whole block (scaled px) from the last frame drawn, for the editor ring. */
    private static int boundLeft, boundTop, boundRight, boundBottom;

    private static void render(GuiGraphics g, int w, int h) {
        ClientConfig cfg = GalaxyConfig.client();
        float k = Mth.m_14036_(cfg.abilityHudScale, 0.4F, 1.5F);
        float ax = cfg.abilityHudX, ay = cfg.abilityHudY;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ax, ay, 0);
        if (Math.abs(k - 1) >= 0.001F) g.m_280168_().m_85841_(k, k, 1);
        boundLeft = Integer.MAX_VALUE;
        boolean drew = draw(g, Math.round(w / k), Math.round(h / k), k);
        g.m_280168_().m_85849_();
        if (drew && boundLeft != Integer.MAX_VALUE) {
            BOUNDS[0] = ax + boundLeft * k; BOUNDS[1] = ay + boundTop * k;
            BOUNDS[2] = (boundRight - boundLeft) * k; BOUNDS[3] = (boundBottom - boundTop) * k;
            drawnMs = System.currentTimeMillis();
        }
    }

    /** Scaled-pixel draw of the whole block; false when nothing was drawn. */
    private static boolean draw(GuiGraphics g, int w, int h, float s) {
        Minecraft mc = Minecraft.m_91087_();
        MasterHudS2C hud = MastersClient.hud;
        if (hud == null || !hud.enabled || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ || mc.f_91074_.m_5833_()) return false;
        long now = System.currentTimeMillis();
        sync(hud, now);
        if (!anything(hud)) return false;
        lastComboX = Integer.MAX_VALUE;
        lastSelX = Integer.MAX_VALUE;

        var font = GalaxyUi.font();
        boolean anySlot = false;
        for (String id : hud.ids) anySlot |= !id.isEmpty();

        int barW = 4 * SLOT + 3 * GAP, barX = w - 8 - barW;
        int barY = h - Math.round(10 / s) - SLOT; // bottom edge — the deepest thing in the block
        // Too close to the screen centre: lift the wheel higher.
        if (barX < w / 2 + 123 / s) barY = h - Math.round(62 / s) - SLOT;
        int top = barY; // running top edge — every element anchors up from the wheel
        int right = w - 8;
        if (anySlot) {
            for (int i = 0; i < 4; i++) slot(g, mc, font, barX + i * (SLOT + GAP), barY, i, hud, now);
            momentumFx(g, font, barX, barY, barW, now);
            top = barY - 3; // the selection label rides the wheel's right end
            top = selectedLine(g, font, barX + barW, top, hud, now);
        }
        if (hud.rebirths > 0) {
            // With the wheel, the stars sit left of it; without it they hold their own line up top.
            int sw = starsWidth(font, hud.rebirths);
            int sy = anySlot ? barY + 7 : top - 10;
            int sx = anySlot ? barX - sw - 5 : right - sw;
            MasterUi.stars(g, sx, sy, hud.rebirths, hud.rebirths, GOLD);
            if (!anySlot) top = sy - 2;
        }
        if (!hud.comboName.isEmpty() || !hud.loadout.isEmpty() || !hud.ults.isEmpty()) top = comboLine(g, font, right, top, hud, now);
        int left = anySlot ? barX : right;
        if (hud.rebirths > 0) left = Math.min(left, anySlot ? barX - starsWidth(font, hud.rebirths) - 5 : right - starsWidth(font, hud.rebirths));
        left = Math.min(left, Math.min(lastComboX, lastSelX)); // the selection label extends past the wheel's end
        if (!hud.taskName.isEmpty()) { task(g, mc, font, right - TASK_W, top - 4 - TASK_H, hud, now); left = Math.min(left, right - TASK_W); top = top - 4 - TASK_H; }
        boundLeft = left; boundTop = top - 2; boundRight = right + 2; boundBottom = anySlot ? barY + SLOT + 1 : Math.max(top + 12, barY);
        return true;
    }

    /** The server opened a momentum window of the given length. */
    static void momentum(float seconds, String kind) {
        momentumSecs = seconds;
        momentumMs = System.currentTimeMillis();
    }

    /** A streak across the wheel and a rising "combo +Ns" pop when a momentum window opens. */
    private static void momentumFx(GuiGraphics g, Font f, int barX, int barY, int barW, long now) {
        long age = now - momentumMs;
        if (age < 0 || age > 1600) return;

        // the streak sweeping across the wheel (0.42s)
        if (age < 420) {
            float t = age / 420f;
            int sx = barX + (int) ((barW + 30) * t) - 30;
            for (int i = 0; i < 10; i++) {
                int a = Mth.m_14045_((int) (150 * (1 - i / 10f) * (1 - t * 0.5f)), 0, 255);
                int x0 = Math.max(barX, sx - i * 3), x1 = Math.min(barX + barW, sx - i * 3 + 3);
                if (x1 > x0) g.m_280509_(x0, barY, x1, barY + SLOT, (a << 24) | 0xFFE680);
            }
        }

        // fades in over 0.12s, out over the last 0.5s
        float alpha = age > 1100 ? 1 - (age - 1100) / 500f : Math.min(1, age / 120f);
        int a = Mth.m_14045_((int) (alpha * 255), 0, 255);
        if (a < 8) return;

        // "combo +Ns" above the wheel's right end, drifting upward.
        Component combo = Component.m_237110_("evsatec.combo.momentum", new Object[]{Seconds.fmt(momentumSecs)});
        int y = barY - 24 - (int) (age / 90);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(barX + barW - f.m_92852_(combo) * 1.2f, y, 0);
        g.m_280168_().m_85841_(1.2f, 1.2f, 1);
        g.m_280614_(f, combo, 0, 0, (a << 24) | 0xFFD54A, true);
        g.m_280168_().m_85849_();
    }

    /** Seconds with one decimal, e.g. "4.0". */
    private static final class Seconds {
        static String fmt(float s) { return String.format(Locale.ROOT, "%.1f", s); }
    }

    /** Px width of n star glyphs + their 1-gap, for right-aligning the block. */
    private static int starsWidth(Font f, int n) { return n * (f.m_92895_("\u2605") + 1); }

    private static void slot(GuiGraphics g, Minecraft mc, Font font, int x, int y, int i, MasterHudS2C hud, long now) {
        String id = hud.ids[i];
        boolean empty = id.isEmpty();
        boolean isSel = i == hud.selected && !empty;
        // The slot's OWN ability color — the fill, the glyph, the sweep and the border all take it.
        int col = 0xFF000000 | color(id);

        if (empty) {
            // An empty slot: a dim card with a dot and its key hint.
            GalaxyUi.card(g, x, y, SLOT, SLOT, 0x70101018, 0x30FFFFFF);
            g.m_280056_(font, "\u00B7", x + (SLOT - font.m_92895_("\u00B7")) / 2, y + 7, 0x60FFFFFF, false);
            hint(g, font, x, y, i, false);
            return;
        }

        // One sin drives the selected slot's rim, breathing between its colour and gold.
        float pulse = 0.5F + 0.5F * Mth.m_14031_((now % 100000L) / 260F);
        int face = GalaxyColors.lerpArgb(0xD00C0C16, GalaxyColors.fade(col, 0.85F), isSel ? 0.24F : 0.12F);
        int border = isSel ? GalaxyColors.lerpArgb(col, GOLD, 0.35F + 0.3F * pulse) : GalaxyColors.fade(col, 0.55F);
        if (isSel) {
            // A gold outer ring around the selected card and a small notch above it pointing down.
            GalaxyUi.card(g, x - 2, y - 2, SLOT + 4, SLOT + 4, 0, GalaxyColors.fade(GOLD, 0.25F + 0.35F * pulse));
            int mx = x + SLOT / 2 - 2;
            g.m_280509_(mx, y - 6, mx + 4, y - 5, GOLD);
            g.m_280509_(mx + 1, y - 5, mx + 3, y - 4, GOLD);
        }
        GalaxyUi.card(g, x, y, SLOT, SLOT, face, border);
        // The ability colour washes in at the card's top rim.
        GalaxyUi.hGradient(g, x + 1, y + 1, x + SLOT - 1, y + 3, GalaxyColors.fade(col, 0.55F), GalaxyColors.fade(col, 0.0F));

        int remain = remaining(hud, seenAtMs, i, now);
        boolean cooling = remain > 0;
        if (COOLING[i] && !cooling) READY_MS[i] = now; // the ready-pop's edge
        COOLING[i] = cooling;

        // Big glyph in the ability's colour, dimmed while on cooldown.
        String glyph = glyph(id);
        Font mf = mc.f_91062_;
        int gw = mf.m_92895_(glyph);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + SLOT / 2f, y + SLOT / 2f - 6, 0);
        g.m_280168_().m_85841_(1.5F, 1.5F, 1);
        g.m_280056_(mf, glyph, -gw / 2, 0, cooling ? GalaxyColors.lerpArgb(col, 0xFF505060, 0.55F) : col, true);
        g.m_280168_().m_85849_();

        int level = hud.levels[i];
        if (level > 0) {
            // Tiny level number in the bottom-right corner.
            String lv = String.valueOf(level);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + SLOT - 2 - font.m_92895_(lv) * 0.7F, y + SLOT - 7.5F, 0);
            g.m_280168_().m_85841_(0.7F, 0.7F, 1);
            g.m_280056_(font, lv, 0, 0, 0xFFFFFFFF, true);
            g.m_280168_().m_85849_();
        }

        if (cooling) {
            // A dark cover from the bottom, as tall as the share of the cooldown still left, topped by an accent
            // line, with the seconds left over it.
            int total = Math.max(remain, hud.cooldownTotal[i]);
            float frac = Mth.m_14036_((float) remain / Math.max(1, total), 0, 1);
            int cover = Math.round((SLOT - 2) * frac);
            g.m_280509_(x + 1, y + 1 + (SLOT - 2 - cover), x + SLOT - 1, y + SLOT - 1, 0xB0000000);
            g.m_280509_(x + 1, y + 1 + (SLOT - 2 - cover), x + SLOT - 1, y + 2 + (SLOT - 2 - cover),
                    GalaxyColors.fade(col, 0.8F));
            String secs = remain >= 200 ? String.valueOf((remain + 19) / 20)
                    : String.format(Locale.ROOT, "%.1f", remain / 20f);
            g.m_280056_(font, secs, x + (SLOT - font.m_92895_(secs)) / 2, y + SLOT / 2 - 4 + 1, 0xFFFFFFFF, true);
        }

        // The cast flash: a white wash over this slot, fading out.
        long cast = now - CAST_MS[i];
        if (cast >= 0 && cast < 260) {
            float t = 1 - cast / 260F;
            g.m_280509_(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, GalaxyColors.fade(0xFFFFFFFF, 0.55F * t));
        }
        // The ready-pop: a growing ring + wash in the ability's colour that fades out as the cooldown ends.
        long ready = now - READY_MS[i];
        if (ready >= 0 && ready < 450) {
            float t = 1 - ready / 450F;
            int lift = Math.round(3 * (1 - t));
            GalaxyUi.card(g, x - 1 - lift, y - 1 - lift, SLOT + 2 + 2 * lift, SLOT + 2 + 2 * lift, 0, GalaxyColors.fade(col, t));
            g.m_280509_(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, GalaxyColors.fade(col, 0.3F * t));
        }

        hint(g, font, x, y, i, isSel);
    }

    /** The tiny key caption under a slot: its own key, or the cast key on the selected slot when it has none. */
    private static void hint(GuiGraphics g, Font font, int x, int y, int i, boolean isSel) {
        KeyMapping own = MastersClient.SLOTS[i];
        String text = !own.m_90862_() ? shortKey(own) : (isSel && !MastersClient.CAST.m_90862_() ? shortKey(MastersClient.CAST) : "");
        if (text.isEmpty()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + SLOT / 2f - font.m_92895_(text) * 0.35f, y + SLOT + 1.5f, 0);
        g.m_280168_().m_85841_(0.7f, 0.7f, 1);
        g.m_280056_(font, text, 0, 0, isSel ? GOLD : 0xC0B0B0C0, true);
        g.m_280168_().m_85849_();
    }

    private static int selectedLine(GuiGraphics g, Font font, int right, int bottom, MasterHudS2C hud, long now) {
        if (hud.selected < 0 || hud.selected >= 4) return bottom;
        String id = hud.ids[hud.selected];
        if (id.isEmpty()) return bottom;
        long since = now - selectFlashMs;
        float alpha = since < 2200 ? 1 : since < 2700 ? 1 - 0.4F * ((since - 2200) / 500F) : 0.6F;
        int col = 0xFF000000 | color(id);
        // Full ability name, then its level and Ki cost.
        Component name = GalaxyUi.bold(AbilityTexts.name(id));
        Component info = Component.m_237110_("evsatec.masters.hud.slot_info2", new Object[]{hud.levels[hud.selected], Numbers.compact(hud.kiCost[hud.selected])});
        int y = bottom - 10;
        int iw = font.m_92852_(info);
        g.m_280614_(font, info, right - iw, y, GalaxyColors.fade(0xFFB0B0C4, alpha), true);
        // The name POPS on a scroll — scaled up, eased back to 1:1 over 160ms.
        int nw = font.m_92852_(name);
        float pop = since < 160 ? 1 + 0.2F * (1 - since / 160F) : 1;
        g.m_280168_().m_85836_();
        lastSelX = Math.round(right - iw - 5 - nw * pop);
        g.m_280168_().m_252880_(right - iw - 5 - nw * pop, y - (pop - 1) * 4, 0);
        g.m_280168_().m_85841_(pop, pop, 1);
        g.m_280614_(font, name, 0, 0, GalaxyColors.fade(GalaxyColors.lerpArgb(col, 0xFFFFFFFF, 0.35F), alpha), true);
        g.m_280168_().m_85849_();
        return y - 2; // the running top for the line above
    }

    /** The active loadout/ult line: its name in the loadout's colour, its position in the wheel, the combo key and
     *  its cooldown or ready state, on a pill that flashes in the loadout's colour. */
    private static int comboLine(GuiGraphics g, Font f, int right, int bottom, MasterHudS2C hud, long now) {
        if (MastersClient.activeLoadout(hud) < 0 && hud.comboName.isEmpty()) return bottom;
        int y = bottom - 11;
        // An active ult shows the ult cooldown, an inactive ult none, a combo the combo cooldown.
        boolean ult = MastersClient.activeIsUlt(hud);
        int rawRemain = ult && hud.ultActive >= 0 ? hud.ultCooldown : ult ? 0 : hud.comboCooldown;
        int remain = Math.max(0, rawRemain - (int) ((now - seenAtMs) / 50));
        // Remaining ticks shown as whole seconds from 10s up, tenths below.
        Component state;
        if (remain > 0) state = Component.m_237113_(remain >= 200 ? ((remain + 19) / 20) + "s" : String.format(Locale.ROOT, "%.1fs", remain / 20f));
        else state = Component.m_237115_("evsatec.masters.hud.ready");
        int stateColor = remain > 0 ? 0xFF8A8AA0 : 0xFF7CFC72;
        Component key = MastersClient.COMBO.m_90862_() ? Component.m_237113_("[E]") : Component.m_237113_("[" + shortKey(MastersClient.COMBO) + "]");
        // The active loadout's colour tints the name, the icon and the flash.
        int active = MastersClient.activeLoadout(hud);
        var wheelAll = hud.wheel();
        int accent = active >= 0 && active < wheelAll.size()
                ? 0xFF000000 | wheelAll.get(active).color() & 0xFFFFFF : 0xFFFFB84D;
        Component name = GalaxyUi.bold(MastersClient.activeComboName(hud))
                .m_130938_(st -> st.m_178520_(GalaxyColors.lerpArgb(accent, 0xFFFFFFFF, 0.3F) & 0xFFFFFF));
        Component ability = Component.m_237110_(ult ? "evsatec.masters.hud.ult" : "evsatec.masters.hud.combo", new Object[]{name});
        Component count = wheelAll.size() > 1 && active >= 0
                ? Component.m_237113_(" " + (active + 1) + "/" + wheelAll.size()) : Component.m_237119_();
        int cw = f.m_92852_(count), sw = f.m_92852_(state), kw = f.m_92852_(key);
        int lw = Math.min(f.m_92852_(ability), 150);
        int w = lw + cw + kw + sw + 18; // icon + name + count + key + state + paddings
        int x = right - w;
        lastComboX = x;
        // The flash: the frame and a wash take the loadout's colour and drain over 0.6s.
        long flash = now - comboFlashMs;
        float t = flash >= 0 && flash < 600 ? 1 - flash / 600F : 0;
        int border = remain > 0 ? 0x40FFFFFF : GalaxyColors.fade(0xFF7CFC72, 0.6F);
        if (t > 0) border = GalaxyColors.lerpArgb(border, accent, t);
        GalaxyUi.card(g, x, y - 2, w, 12, 0x90101018, border);
        if (t > 0) g.m_280509_(x + 1, y - 1, x + w - 1, y + 9, GalaxyColors.fade(accent, 0.25F * t));
        g.m_280056_(f, "\u2694", x + 3, y, accent, false);
        GalaxyUi.clipped(g, ability, x + 12, y, lw, 0xFFF2F2F7);
        if (cw > 0) g.m_280614_(f, count, x + 12 + lw, y, 0xFF8A8AA0, false);
        g.m_280614_(f, key, x + 14 + lw + cw, y, GOLD, false);
        g.m_280614_(f, state, right - sw - 3, y, stateColor, false);
        return y - 4;
    }

    private static void task(GuiGraphics g, Minecraft mc, Font font, int x, int y, MasterHudS2C hud, long now) {
        int col = 0xFF000000 | hud.taskColor & 0xFFFFFF;
        GalaxyUi.card(g, x, y, TASK_W, TASK_H, 0xB00A0A12, GalaxyColors.fade(col, 0.55F));
        // The task colour as a vertical stripe + a top accent wash.
        g.m_280509_(x + 1, y + 2, x + 3, y + TASK_H - 2, col);
        GalaxyUi.hGradient(g, x + 3, y + 1, x + TASK_W - 1, y + 2, GalaxyColors.fade(col, 0.8F), GalaxyColors.fade(col, 0.0F));

        // Header row: the label, and the clock of a timed task at its right end.
        Component head = GalaxyUi.bold(Component.m_237115_("evsatec.masters.hud.task"));
        g.m_280614_(font, head, x + 7, y + 4, GalaxyColors.fade(col, 0.9F), false);
        if (hud.taskSeconds >= 0) {
            int secs = Math.max(0, hud.taskSeconds - (int) ((now - seenAtMs) / 1000));
            boolean urgent = secs < 60;
            float pulse = urgent ? 0.6F + 0.4F * Mth.m_14031_((now % 100000L) / 120F) : 1F;
            String clock = "\u231A " + MastersScreen.time(secs);
            int cw = mc.f_91062_.m_92895_(clock);
            g.m_280056_(mc.f_91062_, clock, x + TASK_W - 5 - cw, y + 4, urgent ? GalaxyColors.fade(0xFFFF5A5A, pulse) : 0xFF8A8AA0, false);
        }
        // The task's name under the label.
        GalaxyUi.clipped(g, GalaxyUi.bold(MasterText.of(hud.taskKey, hud.taskName)), x + 7, y + 15, TASK_W - 12, 0xFFFFFFFF);
        // The objective line; once done it turns into the ready notice.
        boolean done = hud.taskAmount > 0 && hud.taskProgress >= hud.taskAmount;
        Component objective = done ? Component.m_237115_("evsatec.masters.hud.task_ready") : objective(hud);
        GalaxyUi.clipped(g, objective, x + 7, y + 26, TASK_W - 12, done ? 0xFF7CFC72 : 0xFFB8B8CC);

        // The progress bar at the bottom.
        float p = hud.taskAmount <= 0 ? 0 : (float) Mth.m_14008_(hud.taskProgress / hud.taskAmount, 0, 1);
        Component count = Component.m_237113_(amount(Math.min(hud.taskProgress, hud.taskAmount)) + " / " + amount(hud.taskAmount));
        int c2 = GalaxyColors.lerpArgb(col, 0xFFFFFFFF, 0.35F);
        MasterUi.labeledBar(g, x + 7, y + 37, TASK_W - 13, 10, p, done ? 0xFF7CFC72 : col, done ? 0xFFB8FFB0 : c2, count);
    }

    /** The task's objective line. The task text is "objective\u0001subject"; the built line is cached and rebuilt
     *  only when the text, subject key, amount or resolved machine name changes. */
    private static Component objective(MasterHudS2C hud) {
        int cut = hud.taskText.indexOf('\u0001');
        String obj = cut < 0 ? hud.taskText : hud.taskText.substring(0, cut);
        String subject = cut < 0 ? "" : hud.taskText.substring(cut + 1);
        // A combo objective without a subject key resolves its subject by name each time, so a change shows up.
        String machine = hud.taskSubjectKey.isEmpty() && "master_combo".equals(obj) ? MasterText.machine(subject) : "";
        String key = hud.taskText + "|" + hud.taskSubjectKey + "|" + hud.taskAmount + "|" + machine;
        if (objectiveText == null || !key.equals(objectiveKey)) {
            objectiveText = obj.isEmpty() ? Component.m_237119_()
                    : MasterView.objective(obj, subject, hud.taskSubjectKey, hud.taskAmount);
            objectiveKey = key;
        }
        return objectiveText;
    }

    private static String amount(double v) {
        if (v >= 100 || v == Math.rint(v)) return String.valueOf((long) Math.floor(v)); // floor, never rounded up
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** A short key label: up to 3 chars of the key name, mouse buttons as "M4", a modifier as a one-letter prefix
     *  before up to 2 chars ("S" + "Z" = Shift+Z). */
    static String shortKey(KeyMapping key) {
        InputConstants.Key k = key.getKey();
        String mod = switch (key.getKeyModifier()) {
            case SHIFT -> "S";
            case ALT -> "A";
            case CONTROL -> "C";
            default -> "";
        };
        if (k.m_84868_() == InputConstants.Type.MOUSE) return mod + "M" + (k.m_84873_() + 1);
        String name = mod.isEmpty() ? key.m_90863_().getString() : k.m_84875_().getString();
        int max = mod.isEmpty() ? 3 : 2;
        return mod + (name.length() > max ? name.substring(0, max) : name);
    }

    /** Glyph for a slot — an icon per known ability, else the id's initial. */
    static String glyph(String id) {
        return switch (id) {
            case "z_sword" -> "\u2694";          // ⚔
            case "instant_kamehameha" -> "\u2604"; // ☄
            case "destruction_sphere" -> "\u25C9"; // ◉
            case "god_bind" -> "\u25C8";          // ◈
            case "god_regen" -> "\u271A";         // ✚
            case "zanzoken" -> "\u26A1";          // ⚡
            case "neck_chop" -> "\u2726";         // ✦
            case "angel_guard" -> "\u25C7";       // ◇
            case "god_shot" -> "\u27B6";          // ➶
            case "demon_hand" -> "\u270B";        // ✋
            case "time_cage" -> "\u25A3";         // ▣
            case "time_rewind" -> "\u21BA";       // ↺
            case "time_skip" -> "\u231B";         // ⌛
            case "explosive_wave" -> "\u273A";    // ✺
            case "destroyer_pressure" -> "\u2620"; // ☠
            case "saiyan_rage" -> "\u265B";       // ♛
            case "invisible_strike" -> "\u270A";  // ✊
            case "hellzone" -> "\u2756";          // ❖
            case "mafuba" -> "\u26B1";            // ⚱
            case "kaio_sense" -> "\u25CE";        // ◎
            case "electroshock" -> "\u03DF";      // ϟ
            case "namek_regen" -> "\u267B";       // ♻
            case "kaio_gravity" -> "\u21CA";      // ⇊
            case "genki" -> "\u2600";             // ☀
            case "potential_ritual" -> "\u262F";  // ☯
            case "telekinesis" -> "\u2727";       // ✧
            case "instant_transmission" -> "\u261D"; // ☝
            default -> id.isEmpty() ? "" : id.substring(0, 1).toUpperCase(Locale.ROOT);
        };
    }

    /** Accent (RGB) per ability — from the synced ability view when it lists the ability, else a built-in colour. */
    static int color(String id) {
        MasterView v = MastersClient.view;
        if (v != null) for (MasterView.Ability a : v.abilities) if (a.id.equals(id)) return a.color & 0xFFFFFF;
        return switch (id) {
            case "zanzoken" -> 0xFF9F43;
            case "z_sword" -> 0xFFD54F;
            case "instant_kamehameha" -> 0x40C4FF;
            case "genki" -> 0x4FC3F7;
            case "destruction_sphere" -> 0xA35BFF;
            case "potential_ritual" -> 0xE1BEE7;
            case "telekinesis" -> 0xD58CFF;
            case "instant_transmission" -> 0xFFA726;
            case "god_bind" -> 0xF2E6FF;
            case "god_regen" -> 0x9CFFB0;
            case "neck_chop" -> 0xE1F5FE;
            case "angel_guard" -> 0xB3E5FC;
            case "god_shot" -> 0xE7B8FF;
            case "demon_hand" -> 0x7CB342;
            case "time_cage" -> 0x9575CD;
            case "time_rewind" -> 0x80DEEA;
            case "time_skip" -> 0x8E7CC3;
            case "explosive_wave" -> 0x7AA7FF;
            case "destroyer_pressure" -> 0x9C27B0;
            case "saiyan_rage" -> 0xFFD54F;
            case "invisible_strike" -> 0xB39DDB;
            case "hellzone" -> 0xC6FF00;
            case "mafuba" -> 0x7CFFB2;
            case "kaio_gravity" -> 0xFF7043;
            case "kaio_sense" -> 0x80D8FF;
            case "electroshock" -> 0xFFF176;
            case "namek_regen" -> 0x8BC34A;
            default -> 0xB0B0C0;
        };
    }
}
