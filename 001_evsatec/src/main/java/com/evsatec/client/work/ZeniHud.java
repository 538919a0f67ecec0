/*
 * Draws a client overlay with the player's Zeni, level chip, optional XP bar and active boost
 * chips from WorkClient.status(), plus floating Zeni popups and a timed rank-up banner. onStatus
 * feeds the popup list and banner fields from each status frame. render, reached through OVERLAY,
 * draws the banner and then the body via drawHud, which draws the popups anchored to the body's
 * box. drawHud stores that box in placed, and the chat-screen mouse handlers and edit hooks
 * hit-test it to toggle, drag or rescale the body. Those handlers write a fractional position and
 * a scale back into WorkClientConfig; all state is static and shared across these calls.
 */
package com.evsatec.client.work;

import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.evsatec.work.net.BoostView;
import com.evsatec.work.net.WorkStatusS2C;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Draggable work HUD (Zeni + level chip + optional XP bar + active boost chips),
 * with smoothly animated Zeni, floating +/-Zeni popups and a rank-up banner.
 * Positioning normalized through {@link WorkClientConfig} so it survives resolutions.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ZeniHud {
    private ZeniHud() {}

    /**
     * Gap in GUI pixels kept between the body and each screen edge; both the layout and moveTo
     * subtract it twice from the screen size to get the free travel range.
     */
    private static final int MARGIN = 4;
    /**
     * Popup lifetime in ms; renderPopups divides elapsed time by it into a 0..1 progress and drops
     * the entry at 1.
     */
    private static final long POPUP_MS = 1800L;
    /**
     * Total banner time in ms; renderBanner turns elapsed time into a 0..1 progress against it.
     */
    private static final long BANNER_MS = 4200L;

    /**
     * startMs is the clock time the animation counts from, and it is reset when a burst is merged
     * into the popup.
     */
    private record Popup(long amount, Component reason, long startMs) {}

    /**
     * Screen position of the body plus its unscaled size and the scale it was drawn at, so the
     * drawn box is w*scale by h*scale.
     */
    record Placed(int x, int y, int w, int h, float scale) {
        boolean contains(double mx, double my) {
            // Left and top edges are inclusive, right and bottom exclusive: a 95-wide body at
            // scale 1.5 from x 10 accepts mx up to just below 152.5. The box covers h only, so the
            // boost chip row below it is outside.
            return mx >= x && mx < x + w * scale && my >= y && my < y + h * scale;
        }
    }

    /**
     * Live popups, oldest first; onStatus caps the list at four and renderPopups removes expired
     * entries while drawing.
     */
    private static final List<Popup> POPUPS = new ArrayList<>();
    // cached text (avoid rebuilding Components every render call)
    @Nullable private static Component zeniText; private static long zeniTextFor;
    /**
     * zeniTextFor and levelTextFor record the value each cached Component was built for, and
     * drawHud rebuilds a cache only when that value changes.
     */
    @Nullable private static Component levelText; private static int levelTextFor;

    // smooth display
    private static double shownZeni = -1;
    /**
     * Zero means no frame yet, so the first drawHud uses a 16 ms step. shownZeni at -1 means
     * unset, so the next drawHud snaps straight to the target instead of counting up from zero.
     */
    private static long lastFrameMs;

    // rank-up banner
    private static long bannerStartMs;
    /**
     * Copied from the status by onStatus so the banner outlives later frames; bannerStartMs of 0
     * means no banner is showing.
     */
    private static int bannerLevel;
    private static String bannerRank = "";
    private static int bannerColor = 0xFFE27A;

    /**
     * Set to null whenever the body is not drawn, so clicks and scrolls then fall through to the
     * screen.
     */
    @Nullable static Placed placed;     // last rendered bounds (for drag hit-testing)
    /**
     * editBounds rejects the box once this is 500 ms or more in the past.
     */
    private static long drawnMs;        // when placed was last drawn
    private static boolean dragging;
    /**
     * Offset from the body's top-left corner to the grab point, so the point under the cursor
     * stays put while dragging.
     */
    private static double dragDX, dragDY;

    /**
     * Ignores the gui and partial-tick arguments; only the graphics context and the screen size
     * reach render.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) ->
            render(g, width, height);

    /**
     * Drops popups, the banner, the smoothed Zeni and drag state; the text caches and lastFrameMs
     * are kept, and the next drawHud snaps the Zeni display to the current total.
     */
    static void reset() {
        POPUPS.clear();
        shownZeni = -1;
        bannerStartMs = 0L;
        placed = null;
        dragging = false;
    }

    static void tick() {}

    /** Handles a new status frame: queues Zeni popups and starts the rank-up banner. */
    static void onStatus(@Nullable WorkStatusS2C before, WorkStatusS2C now) {
        WorkClientConfig.Data cfg = WorkClientConfig.get();
        long ms = System.currentTimeMillis();
        // Nothing is queued when gained is zero; an empty reasonKey gives an empty reason, which
        // renderPopups then leaves off.
        if (now.gained != 0 && cfg.popups) {
            Component reason = now.reasonKey.isEmpty()
                    ? Component.m_237119_() : WorkText.of(now.reasonKey);
            // coalesce a tight burst of the same-sign gains into one bigger popup
            Popup last = POPUPS.isEmpty() ? null : POPUPS.get(POPUPS.size() - 1);
            // Merges into the newest popup only when it started under 450 ms ago and has the same
            // sign and reason text: +50 then +30 for the same reason 200 ms apart become one +80
            // popup whose timer restarts. A loss after a gain starts a new popup.
            if (last != null && ms - last.startMs < 450
                    && Long.signum(last.amount) == Long.signum(now.gained)
                    && last.reason.getString().equals(reason.getString())) {
                POPUPS.set(POPUPS.size() - 1,
                        new Popup(last.amount + now.gained, reason, ms));
            } else {
                // Past four entries the oldest are dropped from the front, so a long run of
                // differing gains shows only the latest four.
                POPUPS.add(new Popup(now.gained, reason, ms));
                while (POPUPS.size() > 4) POPUPS.remove(0);
            }
        }
        // A new level-up replaces any banner still showing and restarts its timer; the alpha byte
        // of rankColor is masked off here and forced opaque when drawn.
        if (now.levelUp && cfg.levelUpBanner) {
            bannerStartMs = ms;
            bannerLevel = now.level;
            bannerRank = now.rankKey;
            bannerColor = now.rankColor & 0xFFFFFF;
        }
    }

    /** Draws the banner and the HUD body (faded in chat when the HUD is toggled off). */
    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Clears placed and draws nothing when mc.f_91066_.f_92062_ is set, mc.f_91074_ is null or
        // a HudEditScreen is open, leaving the drag handlers no stale box to hit.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91080_ instanceof HudEditScreen) {
            placed = null;
            return;
        }
        WorkStatusS2C st = WorkClient.status();
        // Without a status frame nothing is drawn, banner and popups included.
        if (st == null) { placed = null; return; }

        WorkClientConfig.Data cfg = WorkClientConfig.get();
        boolean chat = mc.f_91080_ instanceof ChatScreen;

        // Drawn before the HUD setting is checked, so the banner shows even while the body is
        // turned off.
        renderBanner(g, width, height);

        // With the HUD off and chat closed, only the popups are drawn. Inside chat the body still
        // draws at 35% alpha with the bright border, so it can be right-clicked back on.
        if (!cfg.hud && !chat) {
            placed = null;
            renderPopupsAlone(g, width, height);
            return;
        }
        placed = drawHud(g, width, height, cfg, cfg.hud ? 1f : 0.35f, chat);
        drawnMs = System.currentTimeMillis();
    }

    /** Screen box of the body as last drawn (x, y, w, h), or null if not drawn within 500 ms; for the HUD edit mode. */
    @Nullable
    public static float[] editBounds() {
        Placed p = placed;
        return p == null || System.currentTimeMillis() - drawnMs >= 500 ? null
                : new float[] {p.x, p.y, p.w * p.scale, p.h * p.scale};
    }

    /** Core body renderer. Returns its bounds. */
    static Placed drawHud(GuiGraphics g, int width, int height, WorkClientConfig.Data cfg,
                          float alpha, boolean outline) {
        // A null status falls back to 0 Zeni, level 1, a grey rank color and no boosts.
        WorkStatusS2C st = WorkClient.status();
        Font font = GalaxyUi.font();

        // ---- smooth Zeni display ----
        long now = System.currentTimeMillis();
        long target = st == null ? 0 : st.zeni;
        // Frame time in seconds, capped at 0.25 s so a long pause cannot overshoot the target.
        float dt = lastFrameMs == 0 ? 0.016f : Math.min(0.25f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;
        if (shownZeni < 0) shownZeni = target;
        double diff = target - shownZeni;
        // Exponential approach at rate 6 per second: at 60 fps the step is 0.016*6 = 0.096 of the
        // gap, so going from 0 to 1000 the first frame shows 96. At dt of about 0.167 s or more
        // the factor caps at 1 and it jumps to the target, and a gap under 1 snaps too.
        shownZeni = Math.abs(diff) < 1 ? target : shownZeni + diff * Math.min(1.0, dt * 6.0);
        long shown = Math.round(shownZeni);
        if (zeniText == null || shown != zeniTextFor) {
            // Totals from 100000 upward use the compact form.
            zeniText = Component.m_237113_(shown >= 100_000 ? Numbers.compact(shown) : Numbers.full(shown));
            zeniTextFor = shown;
        }
        Component zeni = zeniText;

        int level = st == null ? 1 : st.level;
        int rankColor = 0xFF000000 | (st == null ? 0xB8B8C8 : st.rankColor & 0xFFFFFF);
        if (levelText == null || level != levelTextFor) {
            levelText = Component.m_237110_("evsatec.work.hud.level", level);
            levelTextFor = level;
        }
        Component lv = levelText;

        // ---- layout (unscaled metrics) ----
        int pad = 4;
        int zw = font.m_92852_(zeni);
        int lw = font.m_92852_(lv) + 8;
        // Padding, 11 for the coin, the Zeni text, a 6 gap and the level chip (text plus 8): Zeni
        // text 30 and level text 32 give 4+11+30+6+40+4 = 95. Height is 17 with the XP bar and 15
        // without.
        int w = pad + 11 + zw + 6 + lw + pad;
        int h = 10 + (cfg.xpBar ? 7 : 5);

        List<BoostView> boosts = st == null || !cfg.boosts ? List.of() : st.boosts;
        // The boost row counts toward the placement height here but not toward Placed.h.
        int boostH = boosts.isEmpty() ? 0 : 12;

        float scale = cfg.scale;
        int sw = Math.round(w * scale);
        int sh = Math.round((h + boostH) * scale);
        // cfg.x and cfg.y are fractions of the free travel range, so the spot survives resolution
        // changes: width 400, scaled width 95 and cfg.x 0.5 give 4 + 0.5*297 = 152.5, rounded to
        // 153.
        int x = Math.round(MARGIN + cfg.x * Math.max(0, width - MARGIN * 2 - sw));
        int y = Math.round(MARGIN + cfg.y * Math.max(0, height - MARGIN * 2 - sh));
        // gentle nudge above the hotbar row so it never hides under it
        int hotbarL = width / 2 - 93, hotbarR = width / 2 + 93;
        // The hotbar span is 186 pixels centred on the screen. A box overlapping it horizontally
        // whose bottom passes height-42 is lifted to end at height-44, but not above MARGIN.
        if (x < hotbarR && x + sw > hotbarL && y + sh > height - 42) {
            y = Math.max(MARGIN, height - 44 - sh);
        }

        // ---- draw: quads batched by PanelRenderer ----
        g.m_280168_().m_85836_();
        // Paired with the call in finally, so the translate and scale below are undone even if
        // drawing throws, before the popups are drawn in screen coordinates.
        try {
            g.m_280168_().m_252880_(x, y, 0.0F);
            g.m_280168_().m_85841_(scale, scale, 1f);

            final float fa = alpha;
            final boolean out = outline;
            final int fh = h, fw = w, frank = rankColor;
            PanelRenderer.batch(g, () -> {
                int bg = GalaxyColors.fade(0xD00C0C16, fa);
                // outline is true in chat, where the border switches to a brighter opaque color to
                // mark the body as editable.
                int border = GalaxyColors.fade(out ? 0xFFFFD86B : 0x90FFB84D, fa);
                GalaxyUi.card(g, 0, 0, fw, fh, bg, border);
                // top accent gradient
                GalaxyUi.hGradient(g, 1, 1, fw - 1, 2,
                        GalaxyColors.fade(0x00FFB84D, fa), GalaxyColors.fade(0x80FF5A3D, fa));

                // Centres the text row above the XP bar: with the bar (17-3)/2-3 = 4, without it
                // 15/2-3 = 4.
                int ty = (fh - (cfg.xpBar ? 3 : 0)) / 2 - 3;
                // The coin is drawn only at full alpha, so the 35% chat preview shows the text
                // without it.
                if (fa >= 0.99f) GalaxyUi.coin(g, pad, ty);
                g.m_280614_(font, zeni, pad + 11, ty,
                        GalaxyColors.fade(0xFFFFE27A, fa), true);

                // rank chip
                int px = pad + 11 + zw + 6;
                GalaxyUi.card(g, px, ty - 2, lw, 11, GalaxyColors.fade(0x60000000, fa),
                        GalaxyColors.fade(frank, fa * 0.8f));
                g.m_280614_(font, lv, px + 4, ty, GalaxyColors.fade(frank, fa), false);

                // XP bar (level progress)
                if (cfg.xpBar && st != null) {
                    // Progress clamps to 0..1, and a non-positive xpNeed shows a full bar: xp 30
                    // of 120 on a 95-wide body gives bw 87 and fill round(21.75) = 22.
                    float p = st.xpNeed <= 0 ? 1f : Mth.m_14036_((float) st.xp / st.xpNeed, 0f, 1f);
                    int bw = fw - pad * 2;
                    g.m_280509_(pad, fh - 4, pad + bw, fh - 2, GalaxyColors.fade(0xA0000000, fa));
                    int fill = Math.round(bw * p);
                    if (fill > 0) {
                        GalaxyUi.hGradient(g, pad, fh - 4, pad + fill, fh - 2,
                                GalaxyColors.fade(frank, fa), GalaxyColors.fade(0xFFFFFFFF, fa * 0.9f));
                    }
                }

                // active boost chips below the panel
                int bx = 0;
                for (BoostView b : boosts) {
                    // WorkClient.boostSecondsLeft turns the sent value into seconds left. Chips at
                    // zero or below are skipped and leave no gap, since bx advances only for drawn
                    // chips.
                    int left = WorkClient.boostSecondsLeft(b.secondsLeft());
                    if (left <= 0) continue;
                    Component t = Component.m_237113_(boostLetter(b.type()) + " +"
                            + WorkText.pct(b.bonus()) + " " + WorkText.time(left));
                    int pw = font.m_92852_(t) + 6;
                    GalaxyUi.card(g, bx, fh + 1, pw, 10, GalaxyColors.fade(0xC0101020, fa),
                            GalaxyColors.fade(boostColor(b.type()), fa * 0.8f));
                    g.m_280614_(font, t, bx + 3, fh + 2,
                            GalaxyColors.fade(boostColor(b.type()), fa), false);
                    // Chips run left to right with a 2-pixel gap and no wrapping, so several
                    // boosts can reach past the body's width.
                    bx += pw + 2;
                }
            });
        } finally {
            g.m_280168_().m_85849_();
        }

        Placed p = new Placed(x, y, w, h, scale);
        // Popups are drawn after the finally block, so they use screen coordinates and the scaled
        // size taken from Placed.
        renderPopups(g, p, height);
        return p;
    }

    private static String boostLetter(String type) {
        return switch (type) {
            case "tp" -> "TP";
            case "zeni" -> "Z";
            case "loot" -> "\u2692";
            // Unknown boost types show their type string upper-cased.
            default -> type.toUpperCase(Locale.ROOT);
        };
    }

    static int boostColor(String type) {
        return switch (type) {
            case "tp" -> 0xFFC68CFF;
            case "zeni" -> 0xFFFFD54A;
            case "loot" -> 0xFF7FE0FF;
            // Unknown boost types use this pale color for both chip border and text.
            default -> 0xFFF2F2F7;
        };
    }

    /** Floating +/-Zeni numbers rising away from the HUD, fading out. */
    private static void renderPopups(GuiGraphics g, Placed p, int height) {
        if (POPUPS.isEmpty()) return;
        long now = System.currentTimeMillis();
        Font font = GalaxyUi.font();
        // anchor above the body when there is room, otherwise below
        boolean up = p.y > 60;
        int i = 0;
        Iterator<Popup> it = POPUPS.iterator();
        while (it.hasNext()) {
            Popup pop = it.next();
            float t = (now - pop.startMs) / (float) POPUP_MS;
            if (t >= 1f) { it.remove(); continue; }
            // Fades in over the first 12% (216 ms), holds, then falls linearly over the last 30%;
            // at t 0.85 alpha is 0.5.
            float alpha = t < 0.12f ? t / 0.12f : (t > 0.7f ? 1f - (t - 0.7f) / 0.3f : 1f);
            // Rises from 6 to 22 pixels with an ease-out: at t 0.5 it is 6+16*0.75 = 18.
            float rise = 6f + 16f * (1f - (1f - t) * (1f - t)); // ease-out
            boolean gain = pop.amount > 0;
            Component text = Component.m_237113_((gain ? "+" : "-")
                    + Numbers.full(Math.abs(pop.amount)) + " Zeni");
            // A non-empty reason is appended after two spaces in grey.
            if (!pop.reason.getString().isEmpty()) {
                text = text.m_6881_().m_7220_(Component.m_237113_("  ")
                        .m_7220_(pop.reason.m_6881_()
                                .m_130938_(s -> s.m_178520_(0xC8C8D8))));
            }
            int tw = font.m_92852_(text);
            // Right-aligned to the scaled body's right edge minus 2, but kept at least 2 pixels
            // from the left screen edge.
            int x = Math.round(p.x + p.w * p.scale - tw - 2.0F);
            x = Math.max(2, x);
            // Each later popup sits 11 pixels further from the body than the one before it, plus
            // its own rise.
            float baseY = up ? p.y - 10 - i * 11 - rise : p.y + p.h * p.scale + 4 + i * 11 + rise;
            int color = GalaxyColors.fade(gain ? 0xFFFFE27A : 0xFFFF7A7A,
                    Mth.m_14036_(alpha, 0.05f, 1f));
            // Pop-in scale starts at 1.3 and eases to 1 by t 0.12; the text is drawn centred on
            // the translated point so it grows from its middle.
            float scale = t < 0.12f ? 1f + (0.12f - t) * 2.5f : 1f;
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x + tw / 2f, baseY + 4, 200);
                g.m_280168_().m_85841_(scale, scale, 1f);
                g.m_280614_(font, text, -tw / 2, -4, color, true);
            } finally {
                g.m_280168_().m_85849_();
            }
            i++;
        }
    }

    /** Popups still fade when the HUD body itself is toggled off. */
    private static void renderPopupsAlone(GuiGraphics g, int width, int height) {
        if (POPUPS.isEmpty()) return;
        WorkClientConfig.Data cfg = WorkClientConfig.get();
        // With no drawn body, popups anchor to a nominal 80 by 16 box placed by the same
        // fractional formula drawHud uses.
        int x = Math.round(MARGIN + cfg.x * Math.max(0, width - MARGIN * 2 - 80));
        int y = Math.round(MARGIN + cfg.y * Math.max(0, height - MARGIN * 2 - 16));
        renderPopups(g, new Placed(x, y, 80, 16, 1f), height);
    }

    /** "RANK UP" banner with pop + fade. */
    private static void renderBanner(GuiGraphics g, int width, int height) {
        if (bannerStartMs == 0L) return;
        float t = (System.currentTimeMillis() - bannerStartMs) / (float) BANNER_MS;
        // Reaching the end clears bannerStartMs, so later frames return at once.
        if (t >= 1f) { bannerStartMs = 0L; return; }
        // Fades in over the first 8% (336 ms) and out over the last 20% (840 ms); frames under
        // 0.02 alpha are skipped.
        float alpha = t < 0.08f ? t / 0.08f : (t > 0.8f ? 1f - (t - 0.8f) / 0.2f : 1f);
        alpha = Mth.m_14036_(alpha, 0f, 1f);
        if (alpha <= 0.02f) return;

        Font font = GalaxyUi.font();
        Component head = GalaxyUi.bold(Component.m_237115_("evsatec.work.hud.rank_up"));
        Component rank = GalaxyUi.bold(WorkText.rank(bannerRank));
        Component lv = Component.m_237110_("evsatec.work.hud.level_long", bannerLevel);

        int cx = width / 2;
        int cy = Math.round(height * 0.2f);
        // Scale starts at 1.25 and settles to 1 over the same first 8% as the fade-in.
        float pop = t < 0.08f ? 1.25f - 0.25f * (t / 0.08f) : 1f; // pop then settle

        // Wide enough for the header or the doubled rank width (it is drawn at 1.6x), plus 40 and
        // at least 160, but capped at width-20, which wins on screens narrower than 180.
        int boxW = Math.min(width - 20, Math.max(160,
                Math.max(font.m_92852_(head), font.m_92852_(rank) * 2) + 40));
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(cx, cy, 300);
            g.m_280168_().m_85841_(pop, pop, 1f);

            GalaxyUi.panel(g, -boxW / 2, -6, boxW, 50, 0, 0xFFFFB84D, 0xFFFF5A3D, alpha);
            // decorative sub-rule between header and the bold rank line
            GalaxyUi.separator(g, -boxW / 2 + 10, boxW / 2 - 10, 9, GalaxyColors.fade(0xC0FFD86B, alpha));
            g.m_280614_(font, head, -font.m_92852_(head) / 2, -2,
                    GalaxyColors.fade(0xFFFFE27A, alpha), true);
            // big rank name (scaled 1.6x)
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(0, 18, 0);
                g.m_280168_().m_85841_(1.6f, 1.6f, 1f);
                g.m_280614_(font, rank, -font.m_92852_(rank) / 2, -4,
                        GalaxyColors.fade(0xFF000000 | bannerColor, alpha), true);
            } finally {
                g.m_280168_().m_85849_();
            }
            g.m_280614_(font, lv, -font.m_92852_(lv) / 2, 32,
                    GalaxyColors.fade(0xFFC8C8D8, alpha), true);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    // ---------------- drag / resize UX inside the chat screen ----------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen)) return;
        Placed p = placed;
        // Acts only in chat and only on the body's box. Right click toggles the HUD setting and
        // saves at once, left click starts a drag, and other buttons fall through uncancelled.
        if (p == null || !p.contains(event.getMouseX(), event.getMouseY())) return;
        WorkClientConfig.Data cfg = WorkClientConfig.get();
        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            cfg.hud = !cfg.hud;
            WorkClientConfig.save();
        } else if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            dragging = true;
            dragDX = event.getMouseX() - p.x;
            dragDY = event.getMouseY() - p.y;
        } else {
            return;
        }
        // Cancelling keeps the click from reaching the chat screen.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (!dragging) return;
        // A drag continuing on any other screen is dropped without saving.
        if (!(event.getScreen() instanceof ChatScreen) && !(event.getScreen() instanceof HudEditScreen)) {
            dragging = false;
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // moveTo changes the config in memory only; it is saved once, on release or screen close.
        moveTo(event.getMouseX() - dragDX, event.getMouseY() - dragDY,
                mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        if (!dragging) return;
        dragging = false;
        WorkClientConfig.save();
        // A release on HudEditScreen ends the drag but is left uncancelled for that screen.
        if (event.getScreen() instanceof ChatScreen) event.setCanceled(true);
    }

    /** Ends any pending drag when a screen closes mid-drag and saves the position. */
    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        // Without this, a drag could stay active after its screen closes, and the moved position
        // would not be saved.
        if (!dragging) return;
        dragging = false;
        WorkClientConfig.save();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen)) return;
        Placed p = placed;
        if (p == null || !p.contains(event.getMouseX(), event.getMouseY())) return;
        // Scroll up adds 0.1 and scroll down subtracts 0.1, whatever the size of the delta.
        scaleBy(event.getScrollDelta() > 0 ? 0.1f : -0.1f);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // Shows the hint tooltip while hovering the body in chat, except during a drag.
        if (!(event.getScreen() instanceof ChatScreen) || dragging) return;
        Placed p = placed;
        if (p == null || !p.contains(event.getMouseX(), event.getMouseY())) return;
        event.getGuiGraphics().m_280557_(GalaxyUi.font(),
                Component.m_237115_("evsatec.work.hud.hint"),
                event.getMouseX(), event.getMouseY());
    }

    // ---------- drag / scale hooks ----------

    static void startDrag(double mx, double my) {
        Placed p = placed;
        // Needs a box from a recent draw, so it does nothing while placed is null.
        if (p == null) return;
        dragging = true;
        dragDX = mx - p.x;
        dragDY = my - p.y;
    }

    static boolean isDragging() {
        return dragging;
    }

    static void stopDrag() {
        // Saves only if a drag was active, so repeated calls write once.
        if (dragging) {
            dragging = false;
            WorkClientConfig.save();
        }
    }

    static void scaleBy(float delta) {
        WorkClientConfig.Data cfg = WorkClientConfig.get();
        // snap to tenths
        float next = Math.round((cfg.scale + delta) * 10f) / 10f;
        cfg.scale = Mth.m_14036_(next, 0.5f, 2.0f);
        WorkClientConfig.save();
    }

    static void moveTo(double x, double y, int screenW, int screenH) {
        Placed p = placed;
        if (p == null) return;
        WorkClientConfig.Data cfg = WorkClientConfig.get();
        WorkStatusS2C st = WorkClient.status();
        // Adds the boost row the same way drawHud does, so dragging maps onto the same free range
        // the layout uses.
        int boostH = st == null || !cfg.boosts || st.boosts.isEmpty() ? 0 : 12;
        float sw = p.w * p.scale, sh = Math.round((p.h + boostH) * p.scale);
        // Free ranges are at least 1, so the division stays defined when the body is as large as
        // the screen.
        float freeW = Math.max(1, screenW - MARGIN * 2 - sw);
        float freeH = Math.max(1, screenH - MARGIN * 2 - sh);
        // Inverts the layout formula: with 297 pixels free, a top-left x of 152.5 gives
        // (152.5-4)/297 = 0.5. Positions past either edge clamp to 0 or 1.
        cfg.x = Mth.m_14036_((float) ((x - MARGIN) / freeW), 0f, 1f);
        cfg.y = Mth.m_14036_((float) ((y - MARGIN) / freeH), 0f, 1f);
    }
}
