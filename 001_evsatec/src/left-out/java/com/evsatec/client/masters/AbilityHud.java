package com.evsatec.client.masters;

import com.evsatec.client.ui.GalaxyUi;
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

/** The master HUD beside the hotbar: four ability slots with cooldown covers and cast/ready
 *  flourishes, the rebirth stars, the selected-ability line, the equipped combo line, and the
 *  mastery-task card. Momentum and selection/combo flashes arrive as pushed events. */
public final class AbilityHud {

    private static final int SLOT   = 22;   // slot size — holds a 1.5× icon
    private static final int GAP    = 3;
    private static final int TASK_W = 156;
    private static final int TASK_H = 50;
    private static final int GOLD = 0xFFFFD54A;

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, width, height);

    // ── client-side visual clocks (animation only — never gameplay) ──
    private static long selectFlashMs = -100_000;
    private static long comboFlashMs  = -100_000;
    private static long momentumMs    = -100_000;
    private static float momentumSecs;

    private static @Nullable MasterHudS2C seen;   // last snapshot applied; new ones are diffed against it
    private static long seenAtMs;                 // client time the current snapshot arrived
    private static final long[] CAST_MS  = new long[4];  // cast flourish clocks
    private static final long[] READY_MS = new long[4];  // cooldown-end flourish clocks
    private static final boolean[] COOLING = new boolean[4];

    static {
        java.util.Arrays.fill(CAST_MS,  -100_000);
        java.util.Arrays.fill(READY_MS, -100_000);
    }

    private static String objectiveKey = "";
    private static @Nullable Component objectiveText;

    private AbilityHud() {}

    /** Local selection flash. */
    static void flashSelect() { selectFlashMs = System.currentTimeMillis(); }

    /** Local combo-cycle flash. */
    static void flashCombo() { comboFlashMs = System.currentTimeMillis(); }

    /** Remaining cooldown ticks, decayed by wall time since the snapshot arrived. */
    private static int remaining(MasterHudS2C hud, long atMs, int slot, long now) {
        if (hud.cooldown[slot] <= 0) return 0;
        return Math.max(0, hud.cooldown[slot] - (int) ((now - atMs) / 50L));
    }

    /** Diffs a new snapshot against the last: a changed selection flashes its label, a cooldown
     *  jumping above the decayed predecessor marks a cast, and an id change clears the cooling
     *  memory so a re-drop is never read as a ready edge. */
    private static void sync(MasterHudS2C hud, long now) {
        if (hud == seen) return;
        MasterHudS2C old = seen;
        long oldAt = seenAtMs;
        seen = hud;
        seenAtMs = MastersClient.hudAtMs;
        if (old == null) return;
        if (old.selected != hud.selected) selectFlashMs = now;
        for (int i = 0; i < 4; i++) {
            if (!hud.ids[i].equals(old.ids[i])) {
                COOLING[i] = false;
            } else if (!hud.ids[i].isEmpty()) {
                int before = remaining(old, oldAt, i, now);
                if (hud.cooldown[i] > before + 5) CAST_MS[i] = now;   // a cast landed
            }
        }
    }

    static void reset() {
        seen = null;
        seenAtMs = 0;
        selectFlashMs = comboFlashMs = -100_000;
        java.util.Arrays.fill(CAST_MS, -100_000);
        java.util.Arrays.fill(READY_MS, -100_000);
        java.util.Arrays.fill(COOLING, false);
        objectiveKey = "";
        objectiveText = null;
    }

    private static boolean anything(MasterHudS2C hud) {
        if (!hud.comboName.isEmpty() || !hud.taskName.isEmpty() || !hud.loadout.isEmpty()) return true;
        for (String id : hud.ids) if (!id.isEmpty()) return true;
        return false;
    }

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        MasterHudS2C hud = MastersClient.hud;
        if (hud == null || !hud.enabled || mc.f_91074_ == null
                || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_
                || mc.f_91074_.m_5833_()) return;
        long now = System.currentTimeMillis();
        sync(hud, now);
        if (!anything(hud)) return;
        Font f = GalaxyUi.font();
        boolean anySlot = false;
        for (String id : hud.ids) anySlot |= !id.isEmpty();
        int barW = SLOT * 4 + GAP * 3;
        int barX = width - 8 - barW;
        int barY = height - 10 - SLOT;
        if (barX < width / 2 + 91 + 32) barY = height - 62 - SLOT;  // dodge the vanilla hotbar

        int top = barY;
        if (anySlot) {
            for (int i = 0; i < 4; i++) {
                slot(g, mc, f, barX + i * (SLOT + GAP), barY, i, hud, now);
            }
            momentumFx(g, f, barX, barY, barW, now);
            top = barY - 3;
            top = selectedLine(g, f, barX + barW, top, hud, now);
        }
        if (hud.rebirths > 0) {
            int sw = starsWidth(f, hud.rebirths);
            int sy = anySlot ? barY + 7 : top - 10;
            int sx = anySlot ? barX - sw - 5 : width - 8 - sw;
            MasterUi.stars(g, sx, sy, hud.rebirths, hud.rebirths, GOLD);
            if (!anySlot) top = sy - 2;                        // only lifts the stack without slots
        }
        if (!hud.comboName.isEmpty() || !hud.loadout.isEmpty()) {
            top = comboLine(g, f, width - 8, top, hud, now);   // above the selected-ability line
        }
        if (!hud.taskName.isEmpty()) task(g, mc, f, width - 8 - TASK_W, top - 4 - TASK_H, hud, now);
    }

    // ── ✦ MOMENTUM: word beside the hotbar + a gold flash sweeping it ──

    /** The server's momentum event arrived; starts the word and the sweep. */
    static void momentum(float seconds, String kind) {
        momentumSecs = seconds;
        momentumMs = System.currentTimeMillis();
    }

    private static void momentumFx(GuiGraphics g, Font f, int barX, int barY, int barW, long now) {
        long t = now - momentumMs;
        if (t < 0 || t > 1600) return;
        if (t < 420) {
            // gold sweep left → right over the slots
            float k = t / 420f;
            int sx = barX + (int) ((barW + 30) * k) - 30;
            for (int i = 0; i < 10; i++) {
                int a = Mth.m_14045_((int) (150 * (1f - i / 10f) * (1f - k * 0.5f)), 0, 255);
                int x0 = Math.max(barX, sx - i * 3), x1 = Math.min(barX + barW, sx - i * 3 + 3);
                if (x1 > x0) g.m_280509_(x0, barY, x1, barY + SLOT, (a << 24) | 0x00FFE680);
            }
        }
        float alpha = t > 1100 ? 1f - (t - 1100) / 500f : Math.min(1f, t / 120f);
        int a = Mth.m_14045_((int) (alpha * 255), 0, 255);
        if (a < 8) return;
        Component text = Component.m_237110_("evsatec.combo.momentum", Formats.fmt(momentumSecs));
        int y = barY - 24 - (int) (t / 90);           // slight upward rise
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(barX + barW - f.m_92852_(text) * 1.2f, y, 0);
        g.m_280168_().m_85841_(1.2f, 1.2f, 1f);
        g.m_280614_(f, text, 0, 0, (a << 24) | 0x00FFD54A, true);
        g.m_280168_().m_85849_();
    }

    private static final class Formats {
        static String fmt(float s) { return String.format(java.util.Locale.ROOT, "%.1f", s); }
    }

    private static int starsWidth(Font f, int n) { return n * (f.m_92895_("★") + 1); }

    private static void slot(GuiGraphics g, Minecraft mc, Font f, int x, int y, int i, MasterHudS2C hud, long now) {
        String id = hud.ids[i];
        boolean empty = id.isEmpty();
        boolean selected = i == hud.selected && !empty;

        if (empty) {
            GalaxyUi.card(g, x, y, SLOT, SLOT, 0x70101018, 0x30FFFFFF);
            g.m_280056_(f, "·", x + (SLOT - f.m_92895_("·")) / 2, y + 7, 0x60FFFFFF, false);  // empty-slot dot
            hint(g, f, x, y, i, false);
            return;
        }

        int c = 0xFF000000 | color(id);
        // selected = breathing gold border, idle = the ability colour at rest
        float pulse = 0.5f + 0.5f * Mth.m_14031_((now % 100000L) / 260f);
        int bg = GalaxyColors.lerpArgb(0xD00C0C16, GalaxyColors.fade(c, 0.85f), selected ? 0.24f : 0.12f);
        int border = selected ? GalaxyColors.lerpArgb(c, GOLD, 0.35f + 0.3f * pulse)
                : GalaxyColors.fade(c, 0.55f);
        if (selected) {
            GalaxyUi.card(g, x - 2, y - 2, SLOT + 4, SLOT + 4, 0x00000000, GalaxyColors.fade(GOLD, 0.25f + 0.35f * pulse));
            // ▼ selection pointer above
            g.m_280509_(x + SLOT / 2 - 2, y - 6, x + SLOT / 2 + 2, y - 5, GOLD);
            g.m_280509_(x + SLOT / 2 - 1, y - 5, x + SLOT / 2 + 1, y - 4, GOLD);
        }
        GalaxyUi.card(g, x, y, SLOT, SLOT, bg, border);
        // top accent stripe
        GalaxyUi.hGradient(g, x + 1, y + 1, x + SLOT - 1, y + 3, GalaxyColors.fade(c, 0.55f), GalaxyColors.fade(c, 0.0f));

        // ICON: the ability glyph at 1.5×, dimmed while cooling
        int remain = remaining(hud, seenAtMs, i, now);
        boolean cooling = remain > 0;
        if (COOLING[i] && !cooling) READY_MS[i] = now;   // the flourish ring follows every ready edge
        COOLING[i] = cooling;
        String glyph = glyph(id);
        Font mf = mc.f_91062_;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + SLOT / 2f, y + SLOT / 2f - 6, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        g.m_280056_(mf, glyph, -mf.m_92895_(glyph) / 2, 0,
                cooling ? GalaxyColors.lerpArgb(c, 0xFF505060, 0.55f) : c, true);
        g.m_280168_().m_85849_();

        // ability level — tiny bottom-right
        int level = hud.levels[i];
        if (level > 0) {
            String lv = String.valueOf(level);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + SLOT - 2 - f.m_92895_(lv) * 0.7f, y + SLOT - 7.5f, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            g.m_280056_(f, lv, 0, 0, 0xFFFFFFFF, true);
            g.m_280168_().m_85849_();
        }

        // COOLDOWN — a dark cover over the remaining fraction, with an accent edge on top
        if (cooling) {
            int total = Math.max(remain, hud.cooldownTotal[i]);
            float frac = Mth.m_14036_(remain / (float) Math.max(1, total), 0f, 1f);
            int cover = Math.round(INNER * frac);
            g.m_280509_(x + 1, y + 1 + (INNER - cover), x + SLOT - 1, y + SLOT - 1, 0xB0000000);
            g.m_280509_(x + 1, y + 1 + (INNER - cover), x + SLOT - 1, y + 2 + (INNER - cover), GalaxyColors.fade(c, 0.8f));
            // REMAINING time — full seconds when ≥10s, one decimal under that
            String secs = remain >= 200 ? String.valueOf((remain + 19) / 20)
                    : String.format(java.util.Locale.ROOT, "%.1f", remain / 20f);
            g.m_280056_(f, secs, x + (SLOT - f.m_92895_(secs)) / 2, y + 7 + 1, 0xFFFFFFFF, true);
        }

        // cast flourish: brief white flash; ready flourish: an expanding ring on cooldown end
        long t = now - CAST_MS[i];
        if (t >= 0 && t < 260) {
            float a = 1f - t / 260f;
            g.m_280509_(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, GalaxyColors.fade(0xFFFFFFFF, 0.55f * a));
        }
        long rt = now - READY_MS[i];
        if (rt >= 0 && rt < 450) {
            float a = 1f - rt / 450f;
            int grow = Math.round(3 * (1f - a));
            GalaxyUi.card(g, x - 1 - grow, y - 1 - grow, SLOT + 2 + grow * 2, SLOT + 2 + grow * 2,
                    0x00000000, GalaxyColors.fade(c, a));
            g.m_280509_(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, GalaxyColors.fade(c, 0.3f * a));
        }

        hint(g, f, x, y, i, selected);
    }

    /** Key hint under a slot: its own binding, else the cast key on the selected slot;
     *  nothing when neither is bound. */
    private static void hint(GuiGraphics g, Font f, int x, int y, int i, boolean selected) {
        KeyMapping own = MastersClient.SLOTS[i];
        String label = !own.m_90862_() ? shortKey(own)
                : selected && !MastersClient.CAST.m_90862_()
                        ? shortKey(MastersClient.CAST) : "";
        if (label.isEmpty()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + SLOT / 2f - f.m_92895_(label) * 0.35f, y + SLOT + 1.5f, 0);
        g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
        g.m_280056_(f, label, 0, 0, selected ? GOLD : 0xC0B0B0C0, true);
        g.m_280168_().m_85849_();
    }

    /** Inner slot height the cooldown cover spans. */
    private static final int INNER = SLOT - 2;

    private static int selectedLine(GuiGraphics g, Font f, int right, int bottom, MasterHudS2C hud, long now) {
        if (hud.selected < 0 || hud.selected >= 4) return bottom;
        String id = hud.ids[hud.selected];
        if (id.isEmpty()) return bottom;
        // full for a moment after a selection change, then fades to 60%
        long since = now - selectFlashMs;
        float alpha = since < 2200 ? 1f : since < 2700 ? 1f - 0.4f * (since - 2200) / 500f : 0.6f;
        int c = 0xFF000000 | color(id);
        Component name = GalaxyUi.bold(Component.m_237115_("evsatec.masters.ability." + id));
        Component info = Component.m_237110_("evsatec.masters.hud.slot_info2",
                hud.levels[hud.selected], Numbers.compact(hud.kiCost[hud.selected]));
        int y = bottom - 10;
        int iw = f.m_92852_(info);
        g.m_280614_(f, info, right - iw, y, GalaxyColors.fade(0xFFB0B0C4, alpha), true);
        // the name pops in after a selection change and settles in 160ms
        int nw = f.m_92852_(name);
        float pop = since < 160 ? 1f + 0.2f * (1f - since / 160f) : 1f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right - iw - 5 - nw * pop, y - (pop - 1f) * 4, 0);
        g.m_280168_().m_85841_(pop, pop, 1f);
        g.m_280614_(f, name, 0, 0, GalaxyColors.fade(GalaxyColors.lerpArgb(c, 0xFFFFFFFF, 0.35f), alpha), true);
        g.m_280168_().m_85849_();
        return y - 2;
    }

    /** The equipped combo chip: name in the active loadout's colour, its page mark when there are
     *  several, the combo key and its cooldown or ready state; a combo cycle flashes the chip. */
    private static int comboLine(GuiGraphics g, Font f, int right, int bottom, MasterHudS2C hud, long now) {
        int y = bottom - 11;
        int remain = Math.max(0, hud.comboCooldown - (int) ((now - seenAtMs) / 50L));
        Component state = remain > 0
                ? Component.m_237113_(remain >= 200 ? (remain + 19) / 20 + "s"
                        : String.format(java.util.Locale.ROOT, "%.1fs", remain / 20f))
                : Component.m_237115_("evsatec.masters.hud.ready");
        int stateColor = remain > 0 ? 0xFF8A8AA0 : 0xFF7CFC72;
        Component key = MastersClient.COMBO.m_90862_() ? Component.m_237113_("[E]")
                : Component.m_237113_("[" + shortKey(MastersClient.COMBO) + "]");
        int active = MastersClient.activeLoadout(hud);
        int accent = active >= 0 ? 0xFF000000 | (hud.loadout.get(active).color() & 0xFFFFFF) : 0xFFFFB84D;
        Component name = GalaxyUi.bold(MastersClient.activeComboName(hud))
                .m_130938_(st -> st.m_178520_(GalaxyColors.lerpArgb(accent, 0xFFFFFFFF, 0.3f) & 0xFFFFFF));
        Component label = Component.m_237110_("evsatec.masters.hud.combo", name);
        // the loadout mark — rendered only when there's more than one page to cycle
        Component count = hud.loadout.size() > 1 && active >= 0
                ? Component.m_237113_(" " + (active + 1) + "/" + hud.loadout.size()) : Component.m_237119_();
        int cw = f.m_92852_(count), sw = f.m_92852_(state), kw = f.m_92852_(key);
        int lw = Math.min(f.m_92852_(label), 150);
        int w = lw + cw + kw + sw + 18, x = right - w;
        // the flash: a brighter border + accent wash that fades over ~600ms
        long flash = now - comboFlashMs;
        float k = flash >= 0 && flash < 600 ? 1f - flash / 600f : 0f;
        int border = remain > 0 ? 0x40FFFFFF : GalaxyColors.fade(0xFF7CFC72, 0.6f);
        if (k > 0f) {
            border = GalaxyColors.lerpArgb(border, accent, k);
        }
        GalaxyUi.card(g, x, y - 2, w, 12, 0x90101018, border);
        if (k > 0f) {
            g.m_280509_(x + 1, y - 1, x + w - 1, y + 9, GalaxyColors.fade(accent, 0.25f * k));
        }
        g.m_280056_(f, "⚔", x + 3, y, accent, false);
        GalaxyUi.clipped(g, label, x + 12, y, lw, 0xFFF2F2F7);
        if (cw > 0) g.m_280614_(f, count, x + 12 + lw, y, 0xFF8A8AA0, false);
        g.m_280614_(f, key, x + 14 + lw + cw, y, GOLD, false);
        g.m_280614_(f, state, right - sw - 3, y, stateColor, false);
        return y - 4;
    }

    // ── mastery-task card ──

    private static void task(GuiGraphics g, Minecraft mc, Font f, int x, int y, MasterHudS2C hud, long now) {
        int c = 0xFF000000 | (hud.taskColor & 0xFFFFFF);
        GalaxyUi.card(g, x, y, TASK_W, TASK_H, 0xB00A0A12, GalaxyColors.fade(c, 0.55f));
        g.m_280509_(x + 1, y + 2, x + 3, y + TASK_H - 2, c);                 // identity stripe
        GalaxyUi.hGradient(g, x + 3, y + 1, x + TASK_W - 1, y + 2,
                GalaxyColors.fade(c, 0.8f), GalaxyColors.fade(c, 0));
        // header: TASK and the task countdown (red under a minute)
        Component head = GalaxyUi.bold(Component.m_237115_("evsatec.masters.hud.task"));
        g.m_280614_(f, head, x + 7, y + 4, GalaxyColors.fade(c, 0.9f), false);
        // the server's remaining seconds, re-based on snapshot arrival and ticked locally between
        if (hud.taskSeconds >= 0) {
            int secs = Math.max(0, hud.taskSeconds - (int) ((now - seenAtMs) / 1000L));
            boolean urgent = secs < 60;
            float pulse = urgent ? 0.6f + 0.4f * Mth.m_14031_((now % 100000L) / 120f) : 1f;
            String clock = "⌚ " + MastersScreen.time(secs);
            int cw = mc.f_91062_.m_92895_(clock);
            g.m_280056_(mc.f_91062_, clock, x + TASK_W - 5 - cw, y + 4,
                    urgent ? GalaxyColors.fade(0xFFFF5A5A, pulse) : 0xFF8A8AA0, false);
        }
        // the goal: task name, then the objective, or the ready line once done
        boolean done = hud.taskAmount > 0 && hud.taskProgress >= hud.taskAmount;
        GalaxyUi.clipped(g, GalaxyUi.bold(MasterText.of(hud.taskKey, hud.taskName)), x + 7, y + 15, TASK_W - 12, 0xFFFFFFFF);
        Component objective = done ? Component.m_237115_("evsatec.masters.hud.task_ready") : objective(hud);
        GalaxyUi.clipped(g, objective, x + 7, y + 26, TASK_W - 12, done ? 0xFF7CFC72 : 0xFFB8B8CC);
        float p = hud.taskAmount <= 0 ? 0f : (float) Mth.m_14008_(hud.taskProgress / hud.taskAmount, 0.0, 1.0);
        Component count = Component.m_237113_(amount(Math.min(hud.taskProgress, hud.taskAmount)) + " / " + amount(hud.taskAmount));
        // a done card turns the bar green
        int c2 = GalaxyColors.lerpArgb(c, 0xFFFFFFFF, 0.35f);
        MasterUi.labeledBar(g, x + 7, y + 37, TASK_W - 13, 10, p,
                done ? 0xFF7CFC72 : c, done ? 0xFFB8FFB0 : c2, count);
    }

    /** The objective component, cached per (text, subject key, amount, machine) so it isn't
     *  rebuilt every frame. */
    private static Component objective(MasterHudS2C hud) {
        int cut = hud.taskText.indexOf('\u0001');
        String obj = cut < 0 ? hud.taskText : hud.taskText.substring(0, cut);
        String subject = cut < 0 ? "" : hud.taskText.substring(cut + 1);
        // master_combo objectives without a subject key fold the machine name into the cache key
        String machine = hud.taskSubjectKey.isEmpty() && "master_combo".equals(obj)
                ? MasterText.machine(subject) : "";
        String key = hud.taskText + '|' + hud.taskSubjectKey + '|' + hud.taskAmount + '|' + machine;
        if (objectiveText == null || !key.equals(objectiveKey)) {
            objectiveText = obj.isEmpty() ? Component.m_237119_()
                    : MasterView.objective(obj, subject, hud.taskSubjectKey, hud.taskAmount);
            objectiveKey = key;
        }
        return objectiveText;
    }

    private static String amount(double v) {
        if (v >= 100 || v == Math.rint(v)) return String.valueOf((long) Math.floor(v));
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    /** Short key label: M1/M2… for mouse buttons, up to three characters otherwise; a modifier
     *  prints its prefix (S/C/A) before up to two characters. */
    static String shortKey(KeyMapping key) {
        com.mojang.blaze3d.platform.InputConstants.Key k = key.getKey();
        String mod = switch (key.getKeyModifier()) {
            case SHIFT -> "S";
            case CONTROL -> "C";
            case ALT -> "A";
            default -> "";
        };
        if (k.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE) return mod + "M" + (k.m_84873_() + 1);
        // bare keys use the binding's translated name, modified ones the key's own name
        String s = mod.isEmpty() ? key.m_90863_().getString() : k.m_84875_().getString();
        int max = mod.isEmpty() ? 3 : 2;
        return mod + (s.length() > max ? s.substring(0, max) : s);
    }

    // ── per-ability colour + HUD glyph ──

    static String glyph(String id) {
        return switch (id) {
            case "god_bind" -> "◈";
            case "god_shot" -> "➶";
            case "god_regen" -> "✚";
            case "time_rewind" -> "↺";
            case "time_skip" -> "⌛";
            case "instant_transmission" -> "☝";
            case "telekinesis" -> "✧";
            case "demon_hand" -> "✋";
            case "explosive_wave" -> "✺";
            case "kaio_sense" -> "◎";
            case "hellzone" -> "❖";
            case "electroshock" -> "ϟ";
            case "zanzoken" -> "⚡";
            case "genki" -> "☀";
            case "namek_regen" -> "♻";
            case "instant_kamehameha" -> "☄";
            case "invisible_strike" -> "✊";
            case "saiyan_rage" -> "♛";
            case "destroyer_pressure" -> "☠";
            case "potential_ritual" -> "☯";
            case "mafuba" -> "⚱";
            case "time_cage" -> "▣";
            case "neck_chop" -> "✦";
            case "kaio_gravity" -> "⇊";
            case "z_sword" -> "⚔";
            case "angel_guard" -> "◇";
            case "destruction_sphere" -> "◉";
            default -> id.isEmpty() ? "" : id.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
        };
    }

    static int color(String id) {
        // the server's colour wins once a view arrived; the table below is the fallback
        var view = MastersClient.view;
        if (view != null) for (var a : view.abilities) if (a.id.equals(id)) return a.color & 0xFFFFFF;
        return switch (id) {
            case "god_bind" -> 0xF2E6FF;
            case "god_shot" -> 0xE7B8FF;
            case "god_regen" -> 0x9CFFB0;
            case "time_rewind" -> 0x80DEEA;
            case "time_skip" -> 0x8E7CC3;
            case "instant_transmission" -> 0xFFA726;
            case "telekinesis" -> 0xD58CFF;
            case "demon_hand" -> 0x7CB342;
            case "explosive_wave" -> 0x7AA7FF;
            case "kaio_sense" -> 0x80D8FF;
            case "hellzone" -> 0xC6FF00;
            case "electroshock" -> 0xFFF176;
            case "zanzoken" -> 0xFF9F43;
            case "genki" -> 0x4FC3F7;
            case "namek_regen" -> 0x8BC34A;
            case "instant_kamehameha" -> 0x40C4FF;
            case "invisible_strike" -> 0xB39DDB;
            case "saiyan_rage" -> 0xFFD54F;
            case "destroyer_pressure" -> 0x9C27B0;
            case "potential_ritual" -> 0xE1BEE7;
            case "mafuba" -> 0x7CFFB2;
            case "time_cage" -> 0x9575CD;
            case "neck_chop" -> 0xE1F5FE;
            case "kaio_gravity" -> 0xFF7043;
            case "z_sword" -> 0xFFD54F;
            case "angel_guard" -> 0xB3E5FC;
            case "destruction_sphere" -> 0xA35BFF;
            default -> 0xB0B0C0;
        };
    }
}
