/*
 * Draws the tutorial's two HUD layers: a guide card on the left edge of the screen, and short
 * timed effects (a step toast, a full-width banner, a warning line and a notice). The
 * package-private event methods, such as stepDone, chapterStart, warn and notice, only write
 * static fields: texts, colours and millisecond deadlines taken from System.currentTimeMillis. The
 * two render methods run every frame, compare the current time with those deadlines, and fade or
 * hide each element as it expires. The card's wrapped text is cached and is only re-wrapped when
 * TutorialText's version or the usable card width changes; clearSession forces that re-wrap by
 * resetting the cached version.
 */
package com.evsatec.client.tutorial;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.tutorial.TutorialCatalog;
import com.evsatec.tutorial.TutorialStateS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * Tutorial overlays (Forge {@link IGuiOverlay}s), split in two layers:
 * <ul>
 *   <li>{@link #PANEL} — the chapter guide card pinned to the left of the screen;</li>
 *   <li>{@link #FX} — transient animated feedback (step confirmations, chapter/final banners,
 *       the defeat card and the warning).</li>
 * </ul>
 */
public final class TutorialHud {

    /**
     * Each overlay ignores the gui and the partial tick and passes only the graphics context and
     * screen size on to its renderer.
     */
    public static final IGuiOverlay PANEL = (gui, g, partialTick, width, height) -> renderPanel(g, width, height);
    public static final IGuiOverlay FX = (gui, g, partialTick, width, height) -> renderFx(g, width, height);

    /**
     * LINE is the pixel height of one wrapped text row. The height sum in renderPanel and the
     * cursor steps while drawing must both use it, or the card's frame and its text stop lining
     * up.
     */
    private static final int LINE = 10;
    private static final int PAD = 6;
    /** The guide panel never reaches below this margin from the bottom of the screen. */
    private static final int PANEL_BOTTOM_MARGIN = 135;

    // — transient FX state —

    private static long pauseUntil;          // brief freeze right after a step completes
    /**
     * progress sets this deadline; until it passes, the progress bar and its count draw in white.
     */
    private static long progressFlashUntil;
    /**
     * toastStart drives the fade-in and the pop-in scale, and toastUntil drives the fade-out and
     * the cut-off. A banner still running hides the toast, because renderFx checks the banner
     * first.
     */
    private static long toastStart, toastUntil;
    private static Component toastTitle = Component.m_237119_(), toastSub = Component.m_237119_();
    private static int toastColor = 0xFF7CFC72;

    /**
     * Each call to banner overwrites every banner field, so a new banner cuts off the one before
     * it. bannerRewards may be null, and then no reward row is drawn.
     */
    private static long bannerStart, bannerUntil;
    private static Component bannerTop = Component.m_237119_(), bannerTitle = Component.m_237119_(),
            bannerSub = Component.m_237119_(), bannerRewards = null;
    private static int bannerColor = 0xFFFFB84D;

    /**
     * A warnEntity of -1 means no entity; warn sets it and clearSession resets it.
     */
    private static long warnUntil;
    private static int warnEntity = -1;

    private static long noticeUntil;          // short transient line under the card
    private static Component notice = Component.m_237119_();

    // — cached, pre-wrapped text —

    private static int cacheVersion = -1;
    /**
     * Both cache keys start at -1, so the first card render always wraps the text.
     */
    private static int cacheWidth = -1;
    private static List<FormattedCharSequence> goalLines = List.of();
    private static List<FormattedCharSequence> tipLines = List.of();
    private static List<FormattedCharSequence> warnLines = List.of();

    private TutorialHud() {
    }

    // ------------------------------------------------------------------ queries

    static boolean pausing() {
        // True during the short freeze after a step completes; renderPanel treats this window as
        // "step done" even before the step's status changes.
        return System.currentTimeMillis() < pauseUntil;
    }

    static boolean warning() {
        return System.currentTimeMillis() < warnUntil;
    }

    static int warnEntity() {
        return warnEntity;
    }

    // ------------------------------------------------------------------ client tick

    static void tick() {
    }

    /**
     * Plays the given sound immediately, passing pitch and then volume in that order.
     */
    private static void sound(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // ------------------------------------------------------------------ events

    /** Count grew toward an objective target — small confirmation. */
    static void progress(int count, int target) {
        // The flash lasts 350 ms. k is the progress fraction, kept between 0 and 1, and a target
        // of 0 or 1 counts as complete. Pitch then rises from 0.9 to 1.5; for example, 2 of 4
        // gives k = 0.5 and a pitch of 1.2.
        progressFlashUntil = System.currentTimeMillis() + 350L;
        float k = target <= 1 ? 1f : Mth.m_14036_(count / (float) target, 0f, 1f);
        sound(SoundEvents.f_11871_, 0.9f + 0.6f * k, 0.35f);
    }

    /**
     * kind 2 only posts a notice, for 5 seconds. kind 0 gives a green toast for 1500 ms and
     * freezes the card for 1400 ms. Any other kind gives a grey toast for 900 ms with a 400 ms
     * freeze. If the catalog has no such step, its title becomes an empty component.
     */
    static void stepDone(int chapter, int step, int kind, String key) {
        var st = TutorialCatalog.step(chapter, step);
        long now = System.currentTimeMillis();
        if (kind == 2) {
            Component name = st == null ? Component.m_237119_() : Component.m_237115_(st.titleKey());
            // An empty key passes an empty component as the second translation argument, so the
            // translation still receives both arguments.
            notice(Component.m_237110_("evsatec.tutorial.hud.na", name,
                    key.isEmpty() ? Component.m_237119_() : Component.m_237115_(key)), 5);
            return;
        }
        // The freeze ends before the toast does (1400 vs 1500 ms, or 400 vs 900 ms), so the card
        // returns to the next step while the toast is still fading.
        pauseUntil = now + (kind == 0 ? 1400L : 400L);
        toastStart = now;
        toastUntil = now + (kind == 0 ? 1500L : 900L);
        toastTitle = GalaxyUi.bold(Component.m_237115_(
                kind == 0 ? "evsatec.tutorial.hud.done" : "evsatec.tutorial.hud.skipped"));
        toastSub = st == null ? Component.m_237119_() : Component.m_237115_(st.titleKey());
        toastColor = kind == 0 ? 0xFF7CFC72 : 0xFF8A8AA0;
        if (kind == 0) {
            sound(SoundEvents.f_12275_, 1.7f, 0.45f);
            sound(SoundEvents.f_144243_, 1.4f, 0.8f);
        } else {
            sound((SoundEvent) SoundEvents.f_12490_.m_203334_(), 0.8f, 0.4f);
        }
    }

    /**
     * Does nothing for a chapter the catalog does not know. The header shows the chapter as
     * 1-based against the catalog size; chapter index 0 in a five-chapter catalog passes 1 and 5.
     * ORing with 0xFF000000 makes the chapter colour fully opaque.
     */
    static void chapterStart(int chapter, boolean resume) {
        var c = TutorialCatalog.chapter(chapter);
        if (c == null) return;
        banner(
                Component.m_237110_(resume ? "evsatec.tutorial.hud.resume" : "evsatec.tutorial.hud.chapter_n",
                        chapter + 1, TutorialCatalog.size()),
                Component.m_237115_(c.nameKey()), Component.m_237115_(c.descKey()),
                null, 0xFF000000 | c.color, 3600L);
        sound(SoundEvents.f_12497_, 1.0f, 0.9f);
        sound(SoundEvents.f_11736_, 1.6f, 0.35f);
    }

    /**
     * The reward line shows the amounts when paid. Otherwise it shows the "skipped" text if
     * skipped, and the "already paid" text if not. A skipped chapter is drawn grey and plays no
     * sound.
     */
    static void chapterDone(int chapter, boolean paid, boolean skipped, long zeni, long tp) {
        var c = TutorialCatalog.chapter(chapter);
        if (c == null) return;
        Component rewards = paid ? rewards(zeni, tp)
                : skipped ? Component.m_237115_("evsatec.tutorial.hud.no_reward_skipped")
                : Component.m_237115_("evsatec.tutorial.hud.already_paid");
        banner(
                Component.m_237115_(skipped ? "evsatec.tutorial.hud.chapter_skipped"
                        : "evsatec.tutorial.hud.chapter_done"),
                Component.m_237115_(c.nameKey()), Component.m_237119_(),
                rewards, skipped ? 0xFF8A8AA0 : 0xFF000000 | c.color, 4200L);
        if (!skipped) {
            sound(SoundEvents.f_12496_, 1.0f, 0.7f);
        }
    }

    /**
     * The final banner stays longest (6500 ms). The sub line depends on perfect, and the reward
     * line appears only when paid.
     */
    static void allDone(boolean paid, boolean perfect, long zeni, long tp) {
        Component sub = Component.m_237115_(perfect
                ? "evsatec.tutorial.hud.all_done.sub" : "evsatec.tutorial.hud.all_done.partial");
        banner(Component.m_237115_("evsatec.tutorial.hud.all_done.top"),
                Component.m_237115_("evsatec.tutorial.hud.all_done"),
                sub, paid ? rewards(zeni, tp) : null, 0xFFFFB84D, 6500L);
        sound(SoundEvents.f_12496_, 1.1f, 0.9f);
        sound(SoundEvents.f_12275_, 1.0f, 0.6f);
    }

    /**
     * The seconds value is passed to the sub line's translation.
     */
    static void defeat(int seconds) {
        banner(Component.m_237115_("evsatec.tutorial.hud.defeat.top"),
                Component.m_237115_("evsatec.tutorial.hud.defeat"),
                Component.m_237110_("evsatec.tutorial.hud.defeat.sub", seconds),
                null, 0xFFFF5A5A, 3200L);
        sound(SoundEvents.f_12557_, 0.6f, 0.4f);
    }

    /**
     * Converts game ticks to milliseconds at 50 ms per tick and adds a 150 ms margin; 20 ticks
     * keep the warning up for 1150 ms. A new warning replaces the previous entity and deadline.
     */
    static void warn(int entityId, int ticks) {
        warnEntity = entityId;
        warnUntil = System.currentTimeMillis() + ticks * 50L + 150L;
        sound((SoundEvent) SoundEvents.f_12210_.m_203334_(), 1.8f, 0.8f);
    }

    static void notice(String key, int seconds) {
        notice(Component.m_237115_(key), seconds);
    }

    /**
     * Replaces any current notice. The duration is at least one second, so 0 or a negative value
     * still shows it for 1 s.
     */
    private static void notice(Component text, int seconds) {
        notice = text;
        noticeUntil = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
    }

    /**
     * The title is bolded here, so callers pass it plain.
     */
    private static void banner(Component top, Component title, Component sub, @Nullable Component rewards,
                               int color, long ms) {
        long now = System.currentTimeMillis();
        bannerTop = top;
        bannerTitle = GalaxyUi.bold(title);
        bannerSub = sub;
        bannerRewards = rewards;
        bannerColor = color;
        bannerStart = now;
        bannerUntil = now + ms;
    }

    /**
     * If tp is zero or negative, only the zeni amount is shown, using the zeni-only key.
     */
    private static Component rewards(long zeni, long tp) {
        if (tp > 0) {
            return Component.m_237110_("evsatec.tutorial.hud.rewards",
                    Numbers.compact(zeni), Numbers.compact(tp));
        }
        return Component.m_237110_("evsatec.tutorial.hud.rewards_zeni", Numbers.compact(zeni));
    }

    /** Resets the per-session client state. */
    static void clearSession() {
        // Setting cacheVersion to -1 makes the next card render re-wrap its text. Toast, banner
        // and notice deadlines are left as they are.
        pauseUntil = 0;
        warnUntil = 0;
        warnEntity = -1;
        progressFlashUntil = 0;
        cacheVersion = -1;
    }

    // ------------------------------------------------------------------ guide panel

    private static void renderPanel(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing unless these client fields allow it and a tutorial session is active.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !TutorialClient.inSession()) {
            return;
        }
        TutorialStateS2C s = TutorialClient.state();
        if (s == null) {
            return;
        }
        // ensure must run before TutorialText's fields are read; a chapter below 0 means there is
        // nothing to show.
        TutorialText.ensure();
        if (TutorialText.chapter < 0) {
            return;
        }
        Font font = mc.f_91062_;
        // Card width is a quarter of the screen plus 40, kept within 150..220, then capped at half
        // the screen minus 10 but not below 120. At width 480 this gives 160; at width 200 it
        // gives 150, capped to 120.
        int w = Mth.m_14045_(width / 4 + 40, 150, 220);
        w = Math.min(w, Math.max(120, width / 2 - 10));
        int inner = w - PAD * 2;
        int version = TutorialText.version();
        // Re-wraps only when the text version or the inner width changes. Goal and tip keep at
        // most 3 lines each and the warning at most 2; a null warning gives no lines.
        if (version != cacheVersion || inner != cacheWidth) {
            cacheVersion = version;
            cacheWidth = inner;
            goalLines = limit(font.m_92923_(TutorialText.goal, inner), 3);
            tipLines = limit(font.m_92923_(TutorialText.tip, inner), 3);
            warnLines = TutorialText.warning == null ? List.of()
                    : limit(font.m_92923_(TutorialText.warning, inner), 2);
        }
        int ch = TutorialText.chapter;
        int st = TutorialText.step;
        int target = TutorialClient.target(ch, st);
        boolean showBar = target > 1;
        // The step counts as done during the freeze or once its status is nonzero.
        boolean done = pausing() || TutorialClient.stepStatus(ch, st) != 0;

        // panel height without the tip lines
        int h0 = PAD + 24 + goalLines.size() * LINE + (showBar ? LINE : 0) + 3
                + (warnLines.isEmpty() ? 0 : 3 + warnLines.size() * LINE) + 4 + LINE + PAD;
        // tip lines are dropped first when the panel would reach past maxBottom
        int maxBottom = height - PANEL_BOTTOM_MARGIN;
        // Tip lines are dropped from the end while the card, placed at its highest y of 44, would
        // pass maxBottom. At height 280, maxBottom is 145; with h0 = 83, keeping 3 tips needs 157
        // and 2 tips needs 147, so only 1 tip (137) remains.
        int tipShown = tipLines.size();
        while (tipShown > 0 && 44 + h0 + tipShown * LINE > maxBottom) {
            tipShown--;
        }
        int h = h0 + tipShown * LINE;
        int x = 6;
        // The card prefers y = height / 4 + 8, but stays no higher than 44 and no lower than
        // maxBottom − h. That upper bound is raised to 44 when the card is too tall to fit.
        int y = Mth.m_14045_(height / 4 + 8, 44, Math.max(44, maxBottom - h));
        int color = 0xFF000000 | TutorialText.color;
        long ms = System.currentTimeMillis();

        GalaxyUi.panel(g, x, y, w, h, 0, color, 0xFFFF5A3D, 0.92f);
        int cy = y + PAD;

        // header: chapter icon + chapter line + step i/n
        TutorialCatalog.Chapter chapter = TutorialCatalog.CHAPTERS.get(ch);
        // The step count is 1-based against the chapter's step total.
        Component count = Component.m_237113_((st + 1) + "/" + chapter.steps.size());
        int cw = font.m_92852_(count);
        g.m_280056_(font, chapter.icon, x + PAD, cy, color, true);
        // The chapter line starts 11 px after the icon and is clipped so it never runs into the
        // right-aligned count.
        GalaxyUi.clipped(g, TutorialText.chapterLine, x + PAD + 11, cy, inner - 15 - cw, color);
        g.m_280614_(font, count, x + w - PAD - cw, cy, 0xFF8A8AA0, true);
        cy += 12;

        // step title
        GalaxyUi.clipped(g, GalaxyUi.bold(TutorialText.title), x + PAD, cy, inner, 0xFFF2F2F7);
        cy += 12;

        // objective / done line
        if (done) {
            // pulse swings between 0.5 and 1.0, so the done line blends green toward white by up
            // to half. The cursor still advances by the goal lines' height, matching h0, so the
            // card keeps the same layout either way.
            float pulse = 0.75f + 0.25f * (float) Math.sin(ms / 120.0);
            g.m_280614_(font, Component.m_237115_("evsatec.tutorial.hud.done_line"),
                    x + PAD, cy, GalaxyColors.lerpArgb(0xFF7CFC72, 0xFFFFFFFF, 1f - pulse), true);
            cy += goalLines.size() * LINE;
        } else {
            for (var line : goalLines) {
                g.m_280649_(font, line, x + PAD, cy, 0xFFF2F2F7, true);
                cy += LINE;
            }
        }

        // progress bar + count
        if (showBar) {
            // A finished step shows a full bar; otherwise the server count is kept within
            // 0..target.
            int c = done ? target : Mth.m_14045_(s.count, 0, target);
            Component nums = Component.m_237113_(c + "/" + target);
            int nw = font.m_92852_(nums);
            boolean flash = ms < progressFlashUntil;
            GalaxyUi.bar(g, x + PAD, cy + 1, inner - nw - 4, 6, c / (float) target,
                    flash ? 0xFFFFFFFF : color, 0xFF7CFC72);
            g.m_280614_(font, nums, x + w - PAD - nw, cy, flash ? 0xFFFFFFFF : 0xFF8A8AA0, true);
            cy += LINE;
        }

        // tip, warning
        cy += 3;
        // Draws only the tip lines that survived the height check above.
        for (int i = 0; i < tipShown; i++) {
            g.m_280649_(font, tipLines.get(i), x + PAD, cy, 0xFF8A8AA0, true);
            cy += LINE;
        }
        if (!warnLines.isEmpty()) {
            cy += 3;
            for (var line : warnLines) {
                g.m_280649_(font, line, x + PAD, cy, 0xFFFF5A5A, true);
                cy += LINE;
            }
        }

        // navigation footer (pulses while an acknowledgement is awaited)
        cy += 4;
        // While an acknowledgement is awaited, the footer switches text and its amber-to-white mix
        // swings between 0 and 0.7.
        boolean ack = TutorialClient.awaitingAck();
        int footColor = ack
                ? GalaxyColors.lerpArgb(0xFFFFB84D, 0xFFFFFFFF, 0.35f + 0.35f * (float) Math.sin(ms / 180.0))
                : 0xFF5A5A70;
        GalaxyUi.clipped(g, ack ? TutorialText.footerAck : TutorialText.footer, x + PAD, cy, inner, footColor);

        // bottom ribbon: chapter progress as a fraction of passed steps
        int total = chapter.steps.size();
        int passed = 0;
        // Any nonzero status counts as passed, the same rule used for the current step's done
        // state.
        for (int i = 0; i < total; i++) {
            if (TutorialClient.stepStatus(ch, i) != 0) passed++;
        }
        int barY = y + h - 4;
        g.m_280509_(x + 3, barY, x + w - 3, barY + 2, 0x60000000);
        // Math.max(1, total) avoids a division by zero for a chapter with no steps. For example, w
        // = 160 with 3 of 6 steps passed fills round(154 × 0.5) = 77 px.
        int fill = Math.round((w - 6) * (passed / (float) Math.max(1, total)));
        if (fill > 0) {
            GalaxyUi.hGradient(g, x + 3, barY, x + 3 + fill, barY + 2, color, 0xFF7CFC72);
        }

        // transient notice under the card
        if (ms < noticeUntil) {
            // The notice is wrapped every frame rather than cached, keeps at most 3 lines, and
            // uses its own width of w − 8.
            var lines = limit(font.m_92923_(notice, w - 8), 3);
            int nh = lines.size() * LINE + 6;
            int ny = y + h + 4;
            if (ny + nh > maxBottom) {
                // no room below: show it above the card if there is room, otherwise keep it on screen
                int above = y - 4 - nh;
                // If there is room above the card (at least 2 px from the top), the notice goes
                // there. Otherwise it moves up only as far as needed to end 42 px above the screen
                // bottom.
                ny = above >= 2 ? above : Math.min(ny, height - 42 - nh);
            }
            GalaxyUi.card(g, x, ny, w, nh, 0xC0101018, GalaxyColors.fade(0xFFFFD54A, 0.6f));
            int ly = ny + 4;
            for (var line : lines) {
                g.m_280649_(font, line, x + 4, ly, 0xFFFFD54A, true);
                ly += LINE;
            }
        }
    }

    private static List<FormattedCharSequence> limit(List<FormattedCharSequence> lines, int max) {
        // Returns the list unchanged when it already fits, and otherwise a view of its first max
        // lines.
        return lines.size() <= max ? lines : lines.subList(0, max);
    }

    // ------------------------------------------------------------------ transient FX

    private static void renderFx(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Banners and toasts draw even outside a session; the warning below also requires an
        // active session.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;

        // A banner replaces the toast on screen for as long as both are active.
        if (now < bannerUntil) {
            drawBanner(g, font, width, height, now);
        } else if (now < toastUntil) {
            drawToast(g, font, width, height, now);
        }

        if (now < warnUntil && TutorialClient.inSession()) {
            TutorialText.ensure();
            // pulse swings between 0.2 and 1.0, so the warning headline blends from red toward
            // white by up to 0.8.
            float pulse = 0.6f + 0.4f * (float) Math.sin(now / 60.0);
            int y = height / 2 + 14;
            Component big = GalaxyUi.bold(Component.m_237115_("evsatec.tutorial.hud.warn"));
            GalaxyUi.centered(g, big, width / 2, y,
                    GalaxyColors.lerpArgb(0xFFFF5A5A, 0xFFFFFFFF, 1f - pulse));
            GalaxyUi.centered(g, TutorialText.warnHint, width / 2, y + 11, 0xFFF2F2F7);
        }
    }

    /** Linear fade over {@code fade} ms at both ends of the window [start,until]. */
    private static int alpha(long now, long start, long until, long fade) {
        // Alpha follows whichever end of the window is nearer. With fade = 300, at 150 ms after
        // start (and far from the end) it is round(255 × 0.5) = 128; it is 0 at both ends.
        float in = Mth.m_14036_((now - start) / (float) fade, 0f, 1f);
        float out = Mth.m_14036_((until - now) / (float) fade, 0f, 1f);
        return Mth.m_14045_(Math.round(255f * Math.min(in, out)), 0, 255);
    }

    private static int withAlpha(int argb, int a) {
        // Alpha is kept between 8 and 255 and the RGB bits are preserved; callers already skip
        // drawing below 10.
        return (Math.max(8, Math.min(255, a)) << 24) | (argb & 0x00FFFFFF);
    }

    /** Screen-wide banner: accent lines grow out of the center around the chapter/final text. */
    private static void drawBanner(GuiGraphics g, Font font, int width, int height, long now) {
        int a = alpha(now, bannerStart, bannerUntil, 300L);
        // Skips the nearly invisible first and last frames of the fade.
        if (a < 10) return;
        float k = a / 255f;
        int cy = Math.max(24, height / 5);
        // The ribbon is 12 px taller when there is a reward line.
        int bh = 54 + (bannerRewards != null ? 12 : 0);
        int top = cy - 8;

        // dark ribbon + accent lines that grow out of the center
        g.m_280024_(0, top, width, top + bh,
                withAlpha(0xC0080810, Math.round(192f * k)), withAlpha(0xC0080810, Math.round(192f * k)));
        int line = withAlpha(bannerColor, a);
        int clear = bannerColor & 0x00FFFFFF;
        int half = width / 2;
        // The accent lines grow from the centre to the full half width over the first 400 ms,
        // fading from clear at the outer ends to the line colour at the middle.
        int span = Math.round(half * Mth.m_14036_((now - bannerStart) / 400f, 0f, 1f));
        GalaxyUi.hGradient(g, half - span, top, half, top + 1, clear, line);
        GalaxyUi.hGradient(g, half, top, half + span, top + 1, line, clear);
        GalaxyUi.hGradient(g, half - span, top + bh - 1, half, top + bh, clear, line);
        GalaxyUi.hGradient(g, half, top + bh - 1, half + span, top + bh, line, clear);

        GalaxyUi.centered(g, bannerTop, half, cy - 2, withAlpha(bannerColor, a));

        // big title (2x when it fits, scaled down otherwise); the width accounts for the pose
        // scale so a long chapter name stays fully on screen.
        int tw = font.m_92852_(bannerTitle);
        // The title is drawn at 2x when that fits in width − 20, and otherwise scaled to fit but
        // never below 1. With width 300: tw 100 gives 2; tw 200 gives 280 / 200 = 1.4.
        float scale = tw * 2 <= width - 20 ? 2f : Math.max(1f, (width - 20) / (float) Math.max(1, tw));
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // The finally block undoes the translation and scaling applied in the try block, even if
        // drawing throws, so later HUD drawing is not left scaled.
        try {
            pose.m_252880_(half, cy + 9, 0f);
            pose.m_85841_(scale, scale, 1f);
            g.m_280614_(font, bannerTitle, -tw / 2, 0, withAlpha(0xFFFFFFFF, a), true);
        } finally {
            pose.m_85849_();
        }
        // The sub line starts under the scaled title: 9 px times the scale, plus 3.
        int sy = cy + 9 + Math.round(9f * scale) + 3;

        if (!bannerSub.getString().isEmpty()) {
            // The sub text is centred but its left edge never goes below x = 4, and it is clipped
            // to width − 8.
            GalaxyUi.clipped(g, bannerSub, Math.max(4, half - font.m_92852_(bannerSub) / 2), sy, width - 8,
                    withAlpha(0xFF8A8AA0, a));
        }
        if (bannerRewards != null) {
            GalaxyUi.centered(g, bannerRewards, half, sy + 12, withAlpha(0xFFFFD54A, a));
        }
    }

    /** Per-step confirmation: a title that pops in at double scale, then fades. */
    private static void drawToast(GuiGraphics g, Font font, int width, int height, long now) {
        int a = alpha(now, toastStart, toastUntil, 180L);
        if (a < 10) return;
        int cy = Math.max(30, height / 4);
        // pop starts at 1.25 and falls to 1 over 220 ms, so the title shrinks from 2.5x to its
        // resting 2x.
        float pop = 1f + 0.25f * Mth.m_14036_(1f - (now - toastStart) / 220f, 0f, 1f);
        int tw = font.m_92852_(toastTitle);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        try {
            pose.m_252880_(width / 2f, cy, 0f);
            pose.m_85841_(2f * pop, 2f * pop, 1f);
            g.m_280614_(font, toastTitle, -tw / 2, -4, withAlpha(toastColor, a), true);
        } finally {
            pose.m_85849_();
        }
        GalaxyUi.centered(g, toastSub, width / 2, cy + 14, withAlpha(0xFFF2F2F7, a));
    }
}
