/*
 * Holds the state for the loadout-switch popup and draws it each frame. `show` stores a copy of
 * the loadout with the active index and direction, and `nothing` replaces it with a short note.
 * Both stamp `shownMs`, so whichever ran last decides what `render` draws for the next 1.5 s.
 * `render` draws either the note card or the loadout card with its title, sliding name, color tray
 * and neighbor names. `clear` drops both modes.
 */
package com.evsatec.client.masters;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.masters.MasterHudS2C;
import com.evsatec.util.GalaxyColors;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * Loadout switch popup: the new combo name slides in from the side you switched toward, holds
 * ~1.5s and fades; the whole loadout shows as thin colored segments along the bottom edge with
 * the active one at full color. "Nothing to switch to" shows a smaller note card instead.
 */
public final class ComboSwitchHud {
    private static final long SHOW_MS = 1500;
    private static final long FADE_MS = 400;

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

    @Nullable
    private static List<MasterHudS2C.Loadout> list;
    private static int index, dir; // dir: -1 or 1, the direction of the last switch
    private static long shownMs = -100000;
    private static long soundMs = -100000;
    @Nullable
    private static Component note; // non-null = "nothing to switch to" line instead of the loadout
    private static int noteColor = 0xFFB84D;

    private ComboSwitchHud() {
    }

    static void show(List<MasterHudS2C.Loadout> loadout, int at, int direction) {
        // A null list or out-of-range index is ignored, leaving any popup already showing
        // untouched.
        if (loadout == null || at < 0 || at >= loadout.size()) return;
        // Copied so later changes to the caller's list cannot alter what is rendered.
        list = List.copyOf(loadout);
        index = at;
        // Any non-negative direction, zero included, counts as a switch to the right.
        dir = direction < 0 ? -1 : 1;
        note = null;
        long now = System.currentTimeMillis();
        shownMs = now;
        // The popup still restarts, but sounds play at most once per 60 ms; the tones rise with
        // the slot, e.g. slot 2 gives 1.15 + 0.2 = 1.35.
        if (now - soundMs < 60) return;
        soundMs = now;
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11675_, 1.15f + 0.1f * at, 0.7f));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12215_.m_203334_(), 1.3f + 0.12f * at, 0.45f));
    }

    /**
     * Nothing to switch to: show a short note instead of the loadout.
     */
    static void nothing(MasterHudS2C hud) {
        long now = System.currentTimeMillis();
        // Repeated presses within 700 ms of a fresh note neither restart its timer nor replay the
        // sound; after a `show` the note is null, so this guard does not apply.
        if (note != null && now - shownMs < 700) return; // no spam while the note is still fresh
        list = null;
        // `&&` binds first: a single loadout, or no loadout sent but a non-empty combo name,
        // counts as "one".
        boolean one = hud.loadout.size() == 1 || !hud.hasLoadout && !hud.comboName.isEmpty();
        note = one
                ? Component.m_237115_(hud.hasLoadout ? "evsatec.masters.hud.switch_one"
                : "evsatec.masters.hud.switch_old_server") : Component.m_237115_("evsatec.masters.hud.switch_none");
        // The first loadout's color, forced opaque, is used only in the "one" case with a
        // non-empty loadout; otherwise a fixed grey.
        noteColor = one && !hud.loadout.isEmpty() ? (0xFF000000 | (hud.loadout.get(0).color() & 0xFFFFFF)) : 0xFF8A8AA0;
        shownMs = now;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12209_.m_203334_(), 0.9f, 0.4f));
    }

    static void clear() {
        list = null;
        note = null;
        shownMs = -100000;
    }

    // scale the alpha byte of argb by a
    private static int alpha(int argb, float a) {
        // Example: base 0xC0 (192) at a = 0.5 gives 96, i.e. 0x60; the clamp keeps the byte within
        // 0–255.
        int base = (argb >>> 24) & 0xFF;
        return (Mth.m_14045_((int) (base * a), 0, 255) << 24) | (argb & 0xFFFFFF);
    }

    private static void render(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long age = System.currentTimeMillis() - shownMs;
        // A negative age (clock stepped back) draws nothing rather than a half-faded card.
        if (age < 0 || age > SHOW_MS) return;
        float fadeIn = Mth.m_14036_(age / 110f, 0f, 1f); // snap in
        // Fades in over 110 ms and out over the last 400 ms; at age 1300 `fadeOut` is 1 - 200/400
        // = 0.5.
        float fadeOut = age > SHOW_MS - FADE_MS ? 1f - (age - (SHOW_MS - FADE_MS)) / (float) FADE_MS : 1f;
        float opacity = Math.min(fadeIn, fadeOut);
        if (opacity < 0.04f) return;
        Font font = GalaxyUi.font();
        int cx = width / 2;
        int h = note != null ? 16 : 40;
        // When the upper area is busy, the card goes below center (capped at height - 96);
        // otherwise it ends 16 px above center, e.g. height 480 and h 40 give top 184.
        int top = MasterFxClient.upperBusy() ? Math.min(height / 2 + 14, height - 96) : Math.max(4, height / 2 - 16 - h);

        if (note != null) {
            int w = font.m_92852_(note) + 16;
            GalaxyUi.card(graphics, cx - w / 2, top, w, 16, alpha(0xC00C0C14, opacity), alpha(GalaxyColors.fade(noteColor, 0.8f), opacity));
            if (opacity > 0.1f)
                graphics.m_280614_(font, note, cx - font.m_92852_(note) / 2, top + 4, alpha(0xFFE6E6F0, opacity), true);
            return;
        }
        List<MasterHudS2C.Loadout> loadouts = list;
        // Guards again because the list and index can be replaced between frames.
        if (loadouts == null || index < 0 || index >= loadouts.size()) return;
        MasterHudS2C.Loadout cur = loadouts.get(index);
        int color = 0xFF000000 | (cur.color() & 0xFFFFFF);
        Component name = GalaxyUi.bold(MasterText.of(cur.key(), cur.name()));
        Component head = Component.m_237110_("evsatec.masters.hud.switch_title", index + 1, loadouts.size());

        // the card fits the wider of the scaled name and the title; long names are clipped
        float scale = 1.3f;
        // Measured in unscaled font units: width 480 gives 420 / 1.3 = 323, never below 40.
        int maxName = Math.max(40, (int) ((width - 60) / scale));
        int nameW = (int) (Math.min(font.m_92852_(name), maxName) * scale);
        int headW = font.m_92852_(head);
        int w = Math.max(nameW, headW) + 30;
        int x = cx - w / 2;
        // Scales from 1.1 down to 1.0 over the first 110 ms, around the card's center via
        // translate, scale and translate back.
        float pop = 1f + 0.1f * (1f - fadeIn);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, top + h / 2f, 0f);
        graphics.m_280168_().m_85841_(pop, pop, 1f);
        graphics.m_280168_().m_252880_(-cx, -(top + h / 2f), 0f);

        GalaxyUi.card(graphics, x, top, w, h, alpha(0xD00A0A12, opacity), alpha(GalaxyColors.fade(color, 0.85f), opacity));
        graphics.m_280509_(x + 1, top + 2, x + 3, top + h - 2, alpha(color, opacity)); // color band
        GalaxyUi.hGradient(graphics, x + 3, top + 1, x + w - 1, top + 12,
                alpha(GalaxyColors.fade(color, 0.3f), opacity), alpha(GalaxyColors.fade(color, 0f), opacity));
        if (opacity > 0.1f) {
            graphics.m_280614_(font, head, cx - headW / 2, top + 4, alpha(GalaxyColors.lerpArgb(color, -1, 0.25f), opacity), true);

            // the name slides in along the switch direction
            float slide = (1f - Mth.m_14036_(age / 140f, 0f, 1f)) * 14f * dir;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(cx - nameW / 2f + slide, top + 15, 0f);
            graphics.m_280168_().m_85841_(scale, scale, 1f);
            GalaxyUi.clipped(graphics, name, 0, 0, maxName, alpha(-1, opacity));
            graphics.m_280168_().m_85849_();
        }

        // the tray: whole loadout as thin segments, active one at full color
        int n = loadouts.size(), pw = 10, pg = 3;
        // The tray is centered: n = 3 spans 3·10 + 2·3 = 36 px, so it starts at cx - 18, 6 px
        // above the card's bottom.
        int px = cx - (n * pw + (n - 1) * pg) / 2, py = top + h - 6;
        for (int i = 0; i < n; i++) {
            int pc = 0xFF000000 | (loadouts.get(i).color() & 0xFFFFFF);
            boolean on = i == index;
            graphics.m_280509_(px + i * (pw + pg), py, px + i * (pw + pg) + pw, py + 3,
                    alpha(on ? pc : GalaxyColors.fade(pc, 0.3f), opacity));
        }
        // Ends the pop scale, so the neighbor names are drawn unscaled.
        graphics.m_280168_().m_85849_();

        // neighbor names beside the card; with two slots only on the side switched toward
        if (n >= 2 && opacity > 0.1f) {
            int side = (int) (opacity * 150);
            // With two slots both neighbors are the same loadout, so it shows only on the side
            // switched toward; `floorMod` wraps index 0 back to n - 1.
            if (n >= 3 || dir < 0)
                neighbor(graphics, font, loadouts.get(Math.floorMod(index - 1, n)), x - 6, top + 16, true, side, width);
            if (n >= 3 || dir > 0)
                neighbor(graphics, font, loadouts.get(Math.floorMod(index + 1, n)), x + w + 6, top + 16, false, side, width);
        }
    }

    private static void neighbor(GuiGraphics graphics, Font font, MasterHudS2C.Loadout l,
                                 int edge, int y, boolean left, int alpha, int width) {
        Component text = left
                ? Component.m_237113_("‹ ").m_7220_(MasterText.of(l.key(), l.name()))
                : MasterText.of(l.key(), l.name()).m_130946_(" ›");
        float textScale = 0.8f; // small text, no background
        // Space to the screen edge, minus a 4 px margin, capped at 110; under 30 px the name is
        // skipped.
        int room = left ? edge - 4 : (width - 4 - edge);
        int maxW = Math.min(110, room);
        if (maxW < 30) return;
        int textWidth = Math.min(maxW, (int) (font.m_92852_(text) * textScale));
        int argb = (Mth.m_14045_(alpha, 8, 255) << 24)
                | (GalaxyColors.lerpArgb(0xFF000000 | (l.color() & 0xFFFFFF), -1, 0.4f) & 0xFFFFFF);
        graphics.m_280168_().m_85836_();
        // Left names are right-aligned to the card edge by starting `textWidth` before it.
        graphics.m_280168_().m_252880_(left ? (float) (edge - textWidth) : edge, y, 0f);
        graphics.m_280168_().m_85841_(textScale, textScale, 1f);
        // The clip width is divided by the scale because it is applied inside the scaled pose: 110
        // px becomes 137 font units.
        GalaxyUi.clipped(graphics, text, 0, 0, (int) (maxW / textScale), argb);
        graphics.m_280168_().m_85849_();
    }
}
