/*
 * Draws a save-slot panel from the latest SlotStateS2C held in SlotsClient.state and turns clicks
 * into small coded requests sent through SlotsClient.send, so the client only asks and never
 * changes slots itself. Each render lays out a header with the gem balance and one status line, a
 * grid of slot cards and a footer. Each enabled button adds a clickable rectangle to a pending
 * list, and after the frame that list replaces the one mouse clicks are tested against. Unlock,
 * create and delete need two clicks on the same button within CONFIRM_MS, tracked by one shared
 * armed id. A notice from a state update fades over the panel, and the state is requested on open
 * when none is present and again every 40 ticks.
 */
package com.evsatec.client.slots;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.slots.SlotStateS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** Save-slot screen. Every action is decided on the server; the buttons here only send
 *  requests. */
public class SlotsScreen extends Screen {

    // ---------------------------------------------------------------- palette (gold theme)
    /** The theme colour. */
    private static final int GOLD = 0xFFFFB84D;

    /**
     * Window for the second click of a two-click action; renderNotice also uses it as the notice's
     * whole lifetime, so a fade that starts at NOTICE_MS runs down to zero just as this limit is
     * reached.
     */
    private static final long CONFIRM_MS = 4000L;
    /**
     * Notice age in ms at which the fade-out starts; it lasts 400 ms, so at 3800 ms alpha is 1 -
     * 200/400 = 0.5.
     */
    private static final long NOTICE_MS = 3600L;
    /**
     * Pixel gap between cards, used both between columns and between rows.
     */
    private static final int GAP = 6;

    // ---------------------------------------------------------------- frame
    private int px, py, pw, ph;

    /**
     * Click targets from the last finished render, read by the click handler back to front so the
     * target registered last wins an overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Targets built up during the current render; they are copied into hits only once the frame is
     * done, so a click never tests against a half-built list.
     */
    private final List<Hit> pending = new ArrayList<>();
    /**
     * Set by the hovered button drawn last in the frame and painted after everything else; null
     * means no tooltip this frame.
     */
    @Nullable
    private List<Component> tooltip;

    // ---------------------------------------------------------------- confirmation
    private String confirmId = "";
    /**
     * Time at which confirmId was armed; an empty confirmId means no two-click action is waiting.
     */
    private long confirmAt;

    // ---------------------------------------------------------------- notice
    private Component notice = Component.m_237119_();
    /**
     * Selects the accent of the notice: green when true, red when false.
     */
    private boolean noticeOk = true;
    /**
     * Start time of the current notice, which drives its fade-in, hold and fade-out.
     */
    private long noticeAt;

    /**
     * Tick counter used only to space out the periodic state requests.
     */
    private int ticks;

    public SlotsScreen() {
        super(Component.m_237115_("evsatec.slots.title"));
    }

    /**
     * Recomputes the frame each time the screen is set up: a 6 px margin on each side, capped at
     * 468 by 276 and centred. With f_96543_ at 400, pw is 388 and px is 6; with f_96543_ at 1000,
     * pw is 468 and px is 266.
     */
    @Override
    protected void m_7856_() {
        this.pw = Math.min(this.f_96543_ - 12, 468);
        this.ph = Math.min(this.f_96544_ - 12, 276);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;
        // Request the state if none has arrived yet.
        if (SlotsClient.state == null) {
            SlotsClient.send((byte) 1, -1);
        }
    }

    /** Shows the notice carried by a state update, if any. */
    void onState(SlotStateS2C msg) {
        // Only a non-empty notice replaces the current one and restarts its timer, so a plain
        // state refresh lets the notice already showing finish its fade.
        if (msg.notice != null && !msg.notice.getString().isEmpty()) {
            this.notice = msg.notice;
            this.noticeOk = msg.noticeOk;
            this.noticeAt = System.currentTimeMillis();
        }
    }

    // ---------------------------------------------------------------- helpers
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    /**
     * Empty or negative sizes are dropped, since over() could never match them anyway.
     */
    private void hit(int x, int y, int w, int h, Runnable run) {
        if (w <= 0 || h <= 0) return;
        this.pending.add(new Hit(x, y, w, h, run));
    }

    /**
     * Bounds are half-open: a box at x 10 with width 20 covers 10 to 29, so two buttons that touch
     * never both claim a pixel.
     */
    private static boolean over(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Draws one button and, if it is enabled and has an action, registers its rectangle for
     * clicks. Filled buttons keep a tinted background and top stripe at all times; outline buttons
     * show them only while hovered.
     */
    private void button(GuiGraphics g, int x, int y, int w, int h, Component label,
                        int color, boolean filled, boolean enabled, int mx, int my, @Nullable Runnable action) {
        boolean hover = enabled && over(mx, my, x, y, w, h);
        // Disabled buttons drop their own colour for a fixed grey, which also suppresses hover.
        int c = enabled ? color : 0xFF5A5A70;
        int bg;
        if (filled) {
            // Blends a dark base toward the button colour at a fixed alpha, 42 percent idle and 62
            // percent on hover.
            bg = GalaxyColors.lerpArgb(0xE0101418, (c & 0x00FFFFFF) | 0xE0000000, hover ? 0.62f : 0.42f);
        } else {
            bg = hover
                ? GalaxyColors.lerpArgb(0xD8101418, (c & 0x00FFFFFF) | 0xD8000000, 0.22f)
                : 0xC8101418;
        }
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c | 0xFF000000, hover ? 1f : (filled ? 0.85f : 0.50f)));
        if (hover || filled) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                GalaxyColors.fade(c | 0xFF000000, 0f), GalaxyColors.fade(c | 0xFF000000, hover ? 1f : 0.6f));
        }
        // Text is white on hovered or filled buttons, near-white on idle outlines and grey when
        // disabled.
        int tc = enabled ? (hover || filled ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        // Clip labels wider than the button rather than overflow.
        int tw = this.f_96547_.m_92852_(label);
        // Keeps 3 px of padding each side; a label wider than that is clipped from the left edge
        // instead of centred.
        if (tw > w - 6) {
            GalaxyUi.clipped(g, label, x + 3, y + (h - 8) / 2, w - 6, tc);
        } else {
            g.m_280614_(this.f_96547_, label, x + (w - tw) / 2, y + (h - 8) / 2, tc, true);
        }
        // Disabled buttons are drawn but register no target, so clicking them does nothing.
        if (enabled && action != null) hit(x, y, w, h, action);
    }

    /** First click arms {@code id}, a second click within {@link #CONFIRM_MS} runs the action. */
    private void confirm(String id, Runnable action) {
        // Clicking "unlock:2" at 0 ms arms it; clicking it again at 3000 ms runs the action and
        // disarms it; a click at 4500 ms instead arms it afresh. Arming a different id replaces
        // the armed one.
        long now = System.currentTimeMillis();
        if (id.equals(this.confirmId) && now - this.confirmAt < CONFIRM_MS) {
            this.confirmId = "";
            action.run();
        } else {
            this.confirmId = id;
            this.confirmAt = now;
        }
    }

    /**
     * Used while drawing to switch a button label to its confirm text for the duration of the
     * window.
     */
    private boolean confirming(String id) {
        return id.equals(this.confirmId) && System.currentTimeMillis() - this.confirmAt < CONFIRM_MS;
    }

    /** A small faceted gem, drawn from rectangles in a dark, a body and a light tone. */
    private static void gem(GuiGraphics g, int x, int y, int color) {
        // Three tones derived from one RGB: a darkened edge, the colour at full alpha, and a
        // highlight lerped 55 percent toward white.
        int dark = 0xFF000000 | GalaxyColors.shade(color & 0x00FFFFFF, 0.55f);
        int light = 0xFF000000 | GalaxyColors.lerp(color & 0x00FFFFFF, 0x00FFFFFF, 0.55f);
        int c = 0xFF000000 | (color & 0x00FFFFFF);
        // outline
        g.m_280509_(x + 1, y + 1, x + 7, y + 3, dark);
        g.m_280509_(x + 0, y + 2, x + 8, y + 4, dark);
        g.m_280509_(x + 1, y + 4, x + 7, y + 5, dark);
        g.m_280509_(x + 2, y + 5, x + 6, y + 6, dark);
        g.m_280509_(x + 3, y + 6, x + 5, y + 7, dark);
        // body
        g.m_280509_(x + 2, y + 2, x + 6, y + 3, c);
        g.m_280509_(x + 1, y + 3, x + 7, y + 4, c);
        g.m_280509_(x + 3, y + 4, x + 5, y + 6, c);
        // highlight
        g.m_280509_(x + 2, y + 1, x + 4, y + 2, light);
        g.m_280509_(x + 2, y + 2, x + 3, y + 3, light);
    }

    /** A padlock, also drawn from rectangles, with a darker body inset. */
    private static void lock(GuiGraphics g, int cx, int y, int color) {
        int c = 0xFF000000 | (color & 0x00FFFFFF);
        int dark = 0xFF000000 | GalaxyColors.shade(color & 0x00FFFFFF, 0.5f);
        // The padlock is 14 px wide, so cx - 7 centres it on cx; its height is 16 px from y.
        int x = cx - 7;
        g.m_280509_(x + 3, y + 0, x + 11, y + 2, c);      // shackle top
        g.m_280509_(x + 2, y + 1, x + 4, y + 7, c);       // shackle left
        g.m_280509_(x + 10, y + 1, x + 12, y + 7, c);     // shackle right
        g.m_280509_(x + 0, y + 7, x + 14, y + 16, c);     // body
        g.m_280509_(x + 1, y + 8, x + 13, y + 15, dark);  // body inset
        g.m_280509_(x + 6, y + 10, x + 8, y + 14, c);     // keyhole
    }

    /** Race accent colour. */
    private static int raceColor(String race) {
        // Lower-cased with Locale.ROOT so matching ignores case and system locale; null or any
        // unlisted race falls back to GOLD.
        return switch (race == null ? "" : race.toLowerCase(Locale.ROOT)) {
            case "saiyan" -> 0xFFFFD54A;
            case "human" -> 0xFF7FB8FF;
            case "namekian" -> 0xFF7CFC72;
            case "frostdemon" -> 0xFFC68CFF;
            case "majin" -> 0xFFFF8AD8;
            case "bioandroid" -> 0xFF5ED6A0;
            case "jiren" -> 0xFFFF4A3A;
            case "glind" -> 0xFFC8A2F0;
            case "android" -> 0xFF7FE0FF;
            default -> GOLD;
        };
    }

    /**
     * Formats a server timestamp as a coarse age; 0 or less means never and shows a dash. At 150 s
     * the age shows 2 minutes, at 5400 s one hour, since each step uses integer division.
     */
    private static Component ago(long ms) {
        if (ms <= 0L) return Component.m_237113_("-");
        // Measured against the server clock from SlotsClient; a timestamp ahead of it is clamped
        // to zero and reads as just now.
        long s = Math.max(0L, (SlotsClient.serverNow() - ms) / 1000L);
        if (s < 60L) return Component.m_237115_("evsatec.slots.ui.ago_now");
        if (s < 3600L) return Component.m_237110_("evsatec.slots.ui.ago_min", s / 60L);
        if (s < 86400L) return Component.m_237110_("evsatec.slots.ui.ago_hours", s / 3600L);
        return Component.m_237110_("evsatec.slots.ui.ago_days", s / 86400L);
    }

    /**
     * The race string is used as the suffix of a translation key; an empty race shows a literal
     * question mark.
     */
    private static MutableComponent raceName(SlotStateS2C.Card c) {
        return c.race().isEmpty() ? Component.m_237113_("?")
            : Component.m_237115_("race.dragonminez." + c.race());
    }

    // ---------------------------------------------------------------- render
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Both lists are rebuilt every frame, so nothing from the previous frame leaks into the
        // new hit targets or tooltip.
        this.pending.clear();
        this.tooltip = null;

        // backdrop
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(g, this.px, this.py, this.pw, this.ph, 18, GOLD, 0xFFFF5A3D, 1f);

        // title
        GalaxyUi.centered(g, GalaxyUi.bold(this.f_96539_), this.px + this.pw / 2, this.py + 5, 0xFFF2F2F7);

        // Until the first state arrives only a loading line is drawn, so no buttons register and
        // clicks do nothing.
        SlotStateS2C s = SlotsClient.state;
        if (s == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.slots.ui.loading"),
                this.px + this.pw / 2, this.py + this.ph / 2, 0xFF8A8AA0);
        } else {
            header(g, s);
            cards(g, s, mouseX, mouseY);
            footer(g);
        }

        // The inherited render runs after the panel so its own widgets sit above it, and before
        // the notice and tooltip.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        renderNotice(g);

        // Publishes this frame's targets for the click handler only after every button has been
        // drawn.
        this.hits.clear();
        this.hits.addAll(this.pending);

        // Pushed forward on z so the tooltip sits above the notice, which is drawn at 300.
        if (this.tooltip != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            g.m_280666_(this.f_96547_, this.tooltip, mouseX, mouseY);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Returns the remaining cooldown in whole seconds, rounded up: 1001 ms left gives 2, exactly
     * 1000 ms gives 1, and a passed or unset cooldown gives 0.
     */
    private static long cooldownLeft(SlotStateS2C s) {
        if (s.cooldownUntil <= 0L) return 0L;
        long left = s.cooldownUntil - SlotsClient.serverNow();
        return left <= 0L ? 0L : (left + 999L) / 1000L;
    }

    /**
     * Draws the gem icon and balance on the left and one status line on the right, then a
     * separator under both.
     */
    private void header(GuiGraphics g, SlotStateS2C s) {
        int x = this.px + 10;
        int y = this.py + 25;
        gem(g, x, y, s.gemColor);
        Component amount = GalaxyUi.medium(Component.m_237113_(Numbers.full(s.gems)));
        // The label after the amount is placed from the measured width of the amount so the two
        // never overlap.
        g.m_280614_(this.f_96547_, amount, x + 11, y, 0xFF000000 | s.gemColor, true);
        g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.slots.ui.gems"),
            x + 14 + this.f_96547_.m_92852_(amount), y, 0xFF8A8AA0, true);

        // The one status line that says why other buttons are off, if any are.
        long left = cooldownLeft(s);
        // Priority is disabled, then blocked, then cooldown, then ready; buttons() builds its
        // tooltip reasons in the same order so both always agree.
        Component status;
        int color;
        if (!s.enabled) {
            status = Component.m_237115_("evsatec.slots.err.disabled");
            color = 0xFFFF5A5A;
        } else if (!s.blocked.isEmpty()) {
            status = Component.m_237115_(s.blocked);
            color = 0xFFFF5A5A;
        } else if (left > 0L) {
            status = Component.m_237110_("evsatec.slots.ui.cooldown",
                String.format(Locale.ROOT, "%d:%02d", left / 60L, left % 60L));
            color = 0xFFFFD54A;
        } else {
            status = Component.m_237115_("evsatec.slots.ui.ready");
            color = 0xFF7CFC72;
        }
        int right = this.px + this.pw - 10;
        // Clip rather than overflow leftward.
        int maxW = this.pw / 2 - 10;
        // Right-aligns the status by its measured width, but never lets it take more than half the
        // panel; longer text is clipped.
        int sw = Math.min(maxW, this.f_96547_.m_92852_(status));
        GalaxyUi.clipped(g, status, right - sw, y, maxW, color);

        GalaxyUi.separator(g, this.px + 8, this.px + this.pw - 8, this.py + 37, GalaxyColors.fade(GOLD, 0.35f));
    }

    /**
     * Wraps the shared-data notice to the panel width less 20 and centres each line; at most two
     * lines are shown, 9 px apart.
     */
    private void footer(GuiGraphics g) {
        int y = this.py + this.ph - 20;
        GalaxyUi.separator(g, this.px + 8, this.px + this.pw - 8, y - 3, GalaxyColors.fade(GOLD, 0.25f));
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(
            Component.m_237115_("evsatec.slots.ui.shared"), this.pw - 20);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.m_280649_(this.f_96547_, lines.get(i),
                this.px + (this.pw - this.f_96547_.m_92724_(lines.get(i))) / 2, y + i * 9, 0xFF5A5A70, false);
        }
    }

    /**
     * Hidden when empty or older than CONFIRM_MS; otherwise the box sits just above the footer and
     * grows upward with the number of wrapped lines.
     */
    private void renderNotice(GuiGraphics g) {
        long age = System.currentTimeMillis() - this.noticeAt;
        if (this.notice.getString().isEmpty() || age > CONFIRM_MS) return;
        // Fades in over the first 120 ms (60 ms gives 0.5), holds at full, then fades out from
        // NOTICE_MS; below 0.1 nothing is drawn.
        float alpha = age < 120 ? age / 120f : (age > NOTICE_MS ? 1f - (age - NOTICE_MS) / 400f : 1f);
        if (alpha < 0.1f) return;

        int w = Math.min(this.pw - 40, 300);
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(this.notice, w - 14);
        int h = lines.size() * 10 + 6;
        int x = this.px + (this.pw - w) / 2;
        int y = this.py + this.ph - 28 - h;
        int color = this.noticeOk ? 0xFF7CFC72 : 0xFFFF5A5A;
        g.m_280168_().m_85836_();
        // Drawn at z 300 so it covers the cards but stays under the tooltip.
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        GalaxyUi.card(g, x, y, w, h, GalaxyColors.fade(0xF0101018, alpha),
            GalaxyColors.fade(color, 0.6f * alpha));
        // A 2 px stripe down the left edge in the success or error colour.
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, GalaxyColors.fade(color, alpha));
        for (int i = 0; i < lines.size(); i++) {
            g.m_280649_(this.f_96547_, lines.get(i), x + 8, y + 4 + i * 10,
                GalaxyColors.fade(0xFFF2F2F7, alpha), true);
        }
        g.m_280168_().m_85849_();
    }

    // ---------------------------------------------------------------- cards
    private void cards(GuiGraphics g, SlotStateS2C s, int mx, int my) {
        // At least one so the layout maths never divides by zero; with no cards the loop below
        // simply draws nothing.
        int n = Math.max(1, s.cards.size());
        int top = this.py + 44;
        int bottom = this.py + this.ph - 26;
        int areaW = this.pw - 20;
        int areaH = bottom - top;
        // One row when they fit, otherwise at most two columns.
        int cols = (areaW >= n * 96 + (n - 1) * GAP) ? n : Math.min(2, n);
        int rows = (n + cols - 1) / cols;
        int cw = (areaW - (cols - 1) * GAP) / cols;
        // With ph 276 the area is 206 high: one row gives cards 206 high, three rows give (206 -
        // 12) / 3 = 64.
        int ch = (areaH - (rows - 1) * GAP) / rows;

        for (int i = 0; i < s.cards.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int x = this.px + 10 + col * (cw + GAP);
            int y = top + row * (ch + GAP);
            card(g, s, i, s.cards.get(i), x, y, cw, ch, mx, my);
        }
    }

    /**
     * Lays out one card top to bottom: frame, slot number and status pill, a picture area unless
     * compact, info lines, then the buttons reserved at the bottom.
     */
    private void card(GuiGraphics g, SlotStateS2C s, int index, SlotStateS2C.Card c,
                      int x, int y, int w, int h, int mx, int my) {
        boolean active = c.state() == 2;
        boolean stored = c.state() == 3;
        boolean locked = c.state() == 0;
        // Lock and empty cards use neutral greys instead of a race accent.
        int accent = active || stored
            ? (c.created() ? raceColor(c.race()) : 0xFF8A8AA0)
            : (locked ? 0xFF5A5A70 : 0xFF8A8AA0);
        // Hover here only brightens the frame; it registers no click target.
        boolean hover = over(mx, my, x, y, w, h);

        // frame
        int bg = active ? 0xD02A2A44 : (hover ? 0xD0242438 : 0xC0181826);
        GalaxyUi.card(g, x, y, w, h, bg,
            GalaxyColors.fade(active ? GOLD : accent, active ? 0.95f : (hover ? 0.7f : 0.4f)));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 3,
            GalaxyColors.fade(active ? GOLD : accent, active ? 0.9f : 0.5f));

        // badge: the number of this slot, top left
        g.m_280614_(this.f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.slots.ui.slot", index + 1)),
            x + 6, y + 7, 0xFFF2F2F7, true);

        // state badge, top right
        if (active) {
            Component tag = Component.m_237115_("evsatec.slots.ui.playing");
            int tw = this.f_96547_.m_92852_(tag) + 8;
            GalaxyUi.pill(g, tag, x + w - tw - 5, y + 6, 0xC0302410, GOLD);
        } else if (c.mutant() && stored) {
            Component tag = Component.m_237115_("evsatec.slots.ui.mutant");
            int tw = this.f_96547_.m_92852_(tag) + 8;
            GalaxyUi.pill(g, tag, x + w - tw - 5, y + 6, 0xC0281030, 0xFFC68CFF);
        }

        // Cards under 150 px high skip the picture area entirely; the 64 px cards of a three-row
        // grid are compact.
        boolean compact = h < 150;
        // When a delete button is present the body has to make room for it; computing that here
        // keeps the model, the stats and the buttons from fighting over the same pixels.
        int buttonsH = active ? 0 : (stored && s.allowDelete ? 34 : 18);
        // Info lines must end above this line so they never overlap the buttons reserved below.
        int infoBottom = y + h - 6 - buttonsH;
        int cy = y + 22;

        if (!compact) {
            // Picture height is clamped to 40..92 after reserving title, info and button space: a
            // 206 px stored card with a delete button gets 206 - 22 - 46 - 34 = 104, clamped to
            // 92.
            int vh = Math.max(40, Math.min(92, h - 22 - 46 - buttonsH));
            int cx = x + w / 2;
            if (active) {
                // Model scale follows picture height in a 36:92 ratio, clamped to 20..34: vh 92
                // gives 36, clamped to 34.
                model(g, cx, cy + vh - 4, Math.max(20, Math.min(34, vh * 36 / 92)), mx, my);
            } else if (stored) {
                // A framed disc in the race accent with the race initial.
                int r = Math.min(vh, w - 20) / 2 - 4;
                // Disc radius is half the smaller of picture height and card width less 20, minus
                // 4: vh 92 on a 145 px card gives 42.
                int ey = cy + vh / 2;
                GalaxyUi.card(g, cx - r, ey - r, r * 2, r * 2,
                    GalaxyColors.fade(accent, 0.18f), GalaxyColors.fade(accent, 0.8f));
                String initial = c.created() && !c.race().isEmpty()
                    ? raceName(c).getString() : "?";
                // Takes the first character of the translated race name in upper case, or a
                // question mark when none is available.
                initial = initial.isEmpty() ? "?" : initial.substring(0, 1).toUpperCase(Locale.ROOT);
                g.m_280168_().m_85836_();
                // Translates to the disc centre and doubles the scale, so the half-width offset
                // below is in unscaled units and the letter stays centred.
                g.m_280168_().m_252880_(cx, ey - 7, 0.0F);
                g.m_280168_().m_85841_(2f, 2f, 1f);
                Component ic = GalaxyUi.bold(initial);
                g.m_280614_(this.f_96547_, ic, -this.f_96547_.m_92852_(ic) / 2, 0, accent, true);
                g.m_280168_().m_85849_();
            } else if (locked) {
                // An unlockable slot shows the padlock in the gem colour; one with no price shows
                // it grey.
                lock(g, cx, cy + vh / 2 - 8, c.price() > 0 ? (s.gemColor) : 0x5A5A70);
            } else {
                // A faint plus marks an open slot.
                int ey = cy + vh / 2;
                g.m_280509_(cx - 1, ey - 9, cx + 2, ey + 10, GalaxyColors.fade(0xFF8A8AA0, 0.7f));
                g.m_280509_(cx - 9, ey - 1, cx + 10, ey + 2, GalaxyColors.fade(0xFF8A8AA0, 0.7f));
            }
            // Moves the text cursor past the picture area; compact cards keep the cursor just
            // under the title.
            cy += vh + 4;
        }

        // info lines, bounded by the buttons below and by their own block width
        int tx = x + 6;
        // Each text block is clipped to the card width less 6 px padding per side.
        int tw = w - 12;
        if (!active && !stored) {
            if (locked) {
                if (c.price() > 0L) {
                    // Compares the balance with the price; the price turns red when it cannot be
                    // paid.
                    boolean afford = s.gems >= c.price();
                    gem(g, tx, cy + 1, s.gemColor);
                    GalaxyUi.clipped(g, Component.m_237113_(Numbers.full(c.price())),
                        tx + 11, cy + 1, tw - 11, afford ? 0xFFF2F2F7 : 0xFFFF5A5A);
                    cy += 12;
                    // Each later info line is drawn only if its 9 px height still ends above
                    // infoBottom.
                    if (cy + 9 <= infoBottom) {
                        GalaxyUi.clipped(g, Component.m_237115_("evsatec.slots.ui.locked"),
                            tx, cy, tw, 0xFF8A8AA0);
                    }
                } else {
                    // No price: the slot cannot be unlocked and gets no unlock button.
                    GalaxyUi.clipped(g, Component.m_237115_("evsatec.slots.ui.unavailable"),
                        tx, cy, tw, 0xFF5A5A70);
                }
            } else {
                GalaxyUi.clipped(g, GalaxyUi.medium(Component.m_237115_("evsatec.slots.ui.empty")),
                    tx, cy, tw, 0xFF8A8AA0);
                cy += 11;
                // The hint is wrapped text, so it needs 18 px of room, about two lines.
                if (cy + 18 <= infoBottom) {
                    GalaxyUi.wrapped(g, Component.m_237115_("evsatec.slots.ui.empty_hint"),
                        tx, cy, tw, 0xFF5A5A70);
                }
            }
        } else {
            if (c.created()) {
                GalaxyUi.clipped(g, GalaxyUi.medium(raceName(c)), tx, cy, tw, accent);
                cy += 11;
                if (!c.cls().isEmpty() && cy + 9 <= infoBottom) {
                    GalaxyUi.clipped(g, Component.m_237115_("class.dragonminez." + c.cls()),
                        tx, cy, tw, 0xFF8A8AA0);
                    cy += 10;
                }
                if (cy + 9 <= infoBottom) {
                    // Rebirths are appended to the level line when above zero rather than using a
                    // line of their own.
                    MutableComponent lv = Component.m_237110_("evsatec.slots.ui.level", c.level());
                    if (c.rebirths() > 0) {
                        lv.m_7220_(Component.m_237110_("evsatec.slots.ui.rebirths", c.rebirths()));
                    }
                    GalaxyUi.clipped(g, lv, tx, cy, tw, 0xFFF2F2F7);
                    cy += 10;
                }
            } else {
                GalaxyUi.clipped(g, Component.m_237115_("evsatec.slots.ui.not_created"),
                    tx, cy, tw, 0xFFFFD54A);
                cy += 11;
                if (c.rebirths() > 0 && cy + 9 <= infoBottom) {
                    GalaxyUi.clipped(g, Component.m_237110_("evsatec.slots.ui.rebirths_line", c.rebirths()),
                        tx, cy, tw, 0xFF8A8AA0);
                    cy += 10;
                }
            }
            // Only stored cards show the last-played age; the active card leaves it out.
            if (stored && cy + 9 <= infoBottom) {
                GalaxyUi.clipped(g, Component.m_237110_("evsatec.slots.ui.last_played", ago(c.lastPlayed())),
                    tx, cy, tw, 0xFF5A5A70);
            }
        }

        // buttons, bottom
        buttons(g, s, index, c, x + 5, y + h - 5 - buttonsH, w - 10, mx, my);
    }

    /**
     * Draws the local player as a model at the given point with the given scale; nothing is drawn
     * if there is no player.
     */
    private void model(GuiGraphics g, int x, int y, int scale, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        try {
            // Look direction is the offset from the mouse to the model's position and to a point
            // 1.5 scales above its feet.
            InventoryScreen.m_274545_(g, x, y, scale,
                (float) x - mouseX, (float) (y - scale * 3 / 2) - mouseY, mc.f_91074_);
        } catch (RuntimeException ignored) {
            // A failed model render leaves the area empty.
        }
    }

    /**
     * Draws the card's buttons and sets the tooltip when one is hovered. Switch and create are
     * gated by enabled, blocked and cooldown; unlock needs only enabled and enough gems; delete
     * needs only enabled.
     */
    private void buttons(GuiGraphics g, SlotStateS2C s, int index, SlotStateS2C.Card c,
                         int x, int y, int w, int mx, int my) {
        long left = cooldownLeft(s);
        // Changes are allowed only when enabled, not blocked and with no cooldown; why holds the
        // one reason that fails, shown in the tooltip.
        boolean canChange = s.enabled && s.blocked.isEmpty() && left <= 0L;
        List<Component> why = new ArrayList<>();
        if (!s.enabled) {
            why.add(Component.m_237115_("evsatec.slots.err.disabled").m_130940_(ChatFormatting.RED));
        } else if (!s.blocked.isEmpty()) {
            why.add(Component.m_237115_(s.blocked).m_130940_(ChatFormatting.RED));
        } else if (left > 0L) {
            why.add(Component.m_237110_("evsatec.slots.err.cooldown", left)
                .m_130940_(ChatFormatting.YELLOW));
        }

        switch (c.state()) {
            case 0 -> {
                // A locked slot with no price gets no button at all.
                if (c.price() <= 0L) return;
                String id = "unlock:" + index;
                boolean conf = confirming(id);
                boolean afford = s.gems >= c.price();
                // The confirmed action sends code 4 with the slot index; the first click only arms
                // it.
                button(g, x, y, w, 16,
                    Component.m_237115_(conf ? "evsatec.slots.ui.confirm" : "evsatec.slots.ui.unlock"),
                    s.gemColor, true, s.enabled && afford, mx, my,
                    () -> confirm(id, () -> SlotsClient.send((byte) 4, index)));
                // The tooltip shows the missing gem count when unaffordable, otherwise a hint that
                // depends on whether the button is armed.
                if (over(mx, my, x, y, w, 16)) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.m_237110_("evsatec.slots.ui.unlock_hint",
                        index + 1, Numbers.full(c.price())));
                    if (!afford) {
                        tip.add(Component.m_237110_("evsatec.slots.ui.missing",
                            Numbers.full(c.price() - s.gems)).m_130940_(ChatFormatting.RED));
                    } else {
                        tip.add(Component.m_237115_(conf ? "evsatec.slots.ui.confirm_hint2"
                            : "evsatec.slots.ui.confirm_hint")
                            .m_130940_(ChatFormatting.DARK_GRAY));
                    }
                    this.tooltip = tip;
                }
            }
            case 1 -> {
                String id = "create:" + index;
                boolean conf = confirming(id);
                // The confirmed action sends code 3 with the slot index.
                button(g, x, y, w, 16,
                    Component.m_237115_(conf ? "evsatec.slots.ui.confirm" : "evsatec.slots.ui.create"),
                    0xFF7CFC72, true, canChange, mx, my,
                    () -> confirm(id, () -> SlotsClient.send((byte) 3, index)));
                if (over(mx, my, x, y, w, 16)) {
                    List<Component> tip = new ArrayList<>();
                    // Shown slot numbers are 1-based, so the active index is raised by one for the
                    // hint.
                    tip.add(Component.m_237110_("evsatec.slots.ui.create_hint", s.active + 1));
                    tip.addAll(why);
                    if (canChange) {
                        tip.add(Component.m_237115_(conf ? "evsatec.slots.ui.confirm_hint2"
                            : "evsatec.slots.ui.confirm_hint")
                            .m_130940_(ChatFormatting.DARK_GRAY));
                    }
                    this.tooltip = tip;
                }
            }
            case 3 -> {
                // Switch runs on a single click with no confirm step, sending code 2 with the
                // index.
                button(g, x, y, w, 16, Component.m_237115_("evsatec.slots.ui.switch"),
                    GOLD, true, canChange, mx, my,
                    () -> SlotsClient.send((byte) 2, index));
                if (over(mx, my, x, y, w, 16)) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.m_237110_("evsatec.slots.ui.switch_hint",
                        index + 1, s.active + 1));
                    tip.addAll(why);
                    this.tooltip = tip;
                }
                // The delete button sits 18 px below switch, inside the 34 px reserved for stored
                // cards when deletion is allowed.
                if (s.allowDelete) {
                    String id = "delete:" + index;
                    boolean conf = confirming(id);
                    // Drawn as an outline until armed and filled once armed; its confirmed action
                    // sends code 5 with the index.
                    button(g, x, y + 18, w, 14,
                        Component.m_237115_(conf ? "evsatec.slots.ui.confirm" : "evsatec.slots.ui.delete"),
                        0xFFFF5A5A, conf, s.enabled, mx, my,
                        () -> confirm(id, () -> SlotsClient.send((byte) 5, index)));
                    if (over(mx, my, x, y + 18, w, 14)) {
                        // This tooltip replaces any set by the switch button, since the two
                        // rectangles never overlap.
                        this.tooltip = List.of(
                            Component.m_237115_("evsatec.slots.ui.delete_hint")
                                .m_130940_(ChatFormatting.RED),
                            Component.m_237115_(conf ? "evsatec.slots.ui.confirm_hint2"
                                : "evsatec.slots.ui.confirm_hint")
                                .m_130940_(ChatFormatting.DARK_GRAY));
                    }
                }
            }
            default -> { }
        }
    }

    // ---------------------------------------------------------------- input / lifecycle
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Inherited handlers get the click first; only the primary button reaches the slot
        // targets.
        if (super.m_6375_(mx, my, button)) return true;
        if (button != 0) return false;
        // Scans from the last registered target back, so a button added later takes the click if
        // rectangles overlap.
        for (int i = this.hits.size() - 1; i >= 0; i--) {
            Hit h = this.hits.get(i);
            if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                // Plays a click sound before the action, and the first matching target consumes
                // the click.
                Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1f, 0.6f));
                h.run.run();
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_86600_() {
        // Sends the state request on every 40th tick, so the cooldown and balance refresh while
        // the screen stays open.
        super.m_86600_();
        // Re-request the state every 40 ticks.
        if (++this.ticks % 40 == 0) SlotsClient.send((byte) 1, -1);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
