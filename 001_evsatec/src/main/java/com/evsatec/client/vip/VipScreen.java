/*
 * Builds a tabbed client screen from the latest VipStateS2C snapshot in VipClient.state: a summary
 * page, a shop, an aura list and a training-room page, plus a fifth tab button that hands off to
 * StyleScreen. Each frame clears the pending hit list and the tooltip, redraws the chosen tab from
 * one snapshot, and then swaps pending into hits, so clicks resolve against the rectangles of the
 * last finished frame. Clickable areas register through hit(), which trims them to the band set by
 * clip() and reset by unclip(). Actions go to the server through VipClient.send and VipClient.buy.
 * The only local state that clicks change is the tab, shop category, scroll offsets and the armed
 * confirm id, which confirm() checks against a four-second window.
 */
package com.evsatec.client.vip;

import com.evsatec.client.styles.StyleScreen;
import com.evsatec.client.translate.ServerText;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.evsatec.vip.VipActionC2S;
import com.evsatec.vip.VipAuraStyle;
import com.evsatec.vip.VipStateS2C;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The VIP hub: summary, shop, auras and training tabs, plus a styles tab that
 * opens the style screen. Every click is sent to the server; the screen reads
 * {@code VipClient.state} again on each frame. Purchases need two clicks
 * (click, then "Confirm").
 */
public class VipScreen extends Screen {

    /**
     * Accent ARGB color used for the panel frame, the selected tab underline, gem-colored buttons
     * and every scrollbar thumb.
     */
    private static final int GEM = 0xFFC68CFF;
    /**
     * Tab strip height; the content top cy is placed TAB_H + 6 pixels below the strip's top at py
     * + 50.
     */
    private static final int TAB_H = 16;
    /**
     * Window in milliseconds for the second click. A second click after 4000 ms only re-arms the
     * id and starts a new window.
     */
    private static final long CONFIRM_MS = 4000;
    /**
     * Used by date(), which formats in the system default zone, so expiry dates follow the
     * client's clock zone and not the server's.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("dd/MM/yyyy HH:mm");
    /** Shop categories in display order; -1 = all. */
    private static final byte[] CATEGORIES = {-1, 5, 6, 0, 3, 1, 2, 4};

    /** A clickable rectangle registered during rendering. */
    private record Hit(int x, int y, int w, int h, Runnable run) {
    }

    /**
     * Rectangles from the last finished frame; the click handler walks this list. It is replaced
     * as a whole at the end of each render pass and never edited while drawing.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Filled by hit() while the current frame draws. It is swapped into hits only after every tab,
     * widget and toast has drawn.
     */
    private final List<Hit> pending = new ArrayList<>();
    /**
     * Reset to null at the start of each frame. Any hover check may assign it, and the last
     * assignment in draw order wins.
     */
    private @Nullable List<Component> tooltip;
    /** Active scroll clip; hits and hover checks outside it are ignored. */
    private int clipTop = Integer.MIN_VALUE;
    /**
     * The MIN_VALUE/MAX_VALUE pair means no band is active, so hit() keeps full rectangles and
     * over() accepts any y.
     */
    private int clipBottom = Integer.MAX_VALUE;
    private final VipToasts toasts = new VipToasts();
    /**
     * Cache of built stacks keyed by icon id string, with a null id stored under "". Nothing in
     * this class removes entries, so each distinct id is parsed once per screen instance.
     */
    private final Map<String, ItemStack> icons = new HashMap<>();
    /**
     * Always held in 0..3. The styles button at index 4 calls StyleScreen.request instead of
     * setting this field.
     */
    private byte tab;
    /**
     * Per-tab scroll offsets and measured content heights, indexed by tab. Each tab's draw method
     * writes contentH, and the wheel handler uses it to bound scroll.
     */
    private final double[] scroll = new double[4];
    private final int[] contentH = new int[4];
    /**
     * Scroll state for the training tab's right-hand guest/invite list, which scrolls on its own
     * inside listX..listH.
     */
    private double listScroll;
    private int listContentH;
    /**
     * -1 shows every shop entry; any other value keeps only entries whose type() equals it.
     */
    private byte category = -1;
    /**
     * Empty means nothing is armed. Offer cards prefix the id with "offer:" and member removal
     * with "rm:", while shop and aura buy buttons use the raw shop id.
     */
    private String confirmId = "";
    /**
     * Wall-clock time of the arming click, compared against System.currentTimeMillis().
     */
    private long confirmAt;
    /**
     * Null until the first layout pass; that pass replaces it with a new box each time it runs.
     */
    private @Nullable EditBox invite;
    /**
     * Panel rectangle (px, py, pw, ph) and inner content rectangle (cx, cy, cw, ch), all set by
     * the layout method.
     */
    private int px, py, pw, ph, cx, cy, cw, ch;
    /**
     * Right column of the training tab, holding the scrollable guest and invite list.
     */
    private int listX, listY, listW, listH;
    /**
     * Static, so it survives reopening the screen. It holds the offersEnd value a refresh was
     * already requested for, which limits the request to one per rollover.
     */
    private static long refreshedFor;

    /**
     * The requested tab is clamped to 0..3, so 4 opens shop... no: 4 becomes 3 (training) and -1
     * becomes 0 (summary).
     */
    public VipScreen(byte tab) {
        super(Component.m_237115_("evsatec.vip.title"));
        this.tab = (byte) Mth.m_14045_(tab, 0, 3);
    }

    /**
     * Recomputes every rectangle from the screen size, rebuilds the invite box, and asks for state
     * when no snapshot exists yet.
     */
    @Override
    protected void m_7856_() {
        // Example: a 480x300 screen gives pw 440, ph 288, px 20, py 6, cx 30, cw 420, cy 78 and ch
        // 208.
        pw = Math.min(f_96543_ - 12, 440);
        ph = Math.min(f_96544_ - 12, 292);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        cx = px + 10;
        cw = pw - 20;
        // The content area starts below the 50-pixel header and the tab strip, with 6 pixels of
        // gap.
        cy = py + 50 + TAB_H + 6;
        ch = py + ph - 8 - cy;
        // The training tab splits cw into two columns 8 pixels apart. With cw 420, half is 206,
        // listX is cx + 214, and listW is 206.
        int half = (cw - 8) / 2;
        listX = cx + half + 8;
        listW = cw - half - 8;
        // The list starts 32 pixels under cy, below the header text and the 18-pixel invite card
        // drawn at cy + 12.
        listY = cy + 12 + 20;
        // The floor of 20 keeps the list rectangle usable when the screen is very short; otherwise
        // cy + ch - listY could go negative.
        listH = Math.max(20, cy + ch - listY);
        // Text already typed in the previous box, if one exists, is carried into the new box so a
        // resize does not lose it.
        String keep = invite != null ? invite.m_94155_() : "";
        // The box sits 5 pixels inside the invite card; its width of listW - 74 leaves room for
        // the 62-pixel invite button and margins.
        invite = m_142416_(new EditBox(f_96547_, listX + 5, cy + 12 + 5,
                listW - 64 - 10, 10, Component.m_237115_("evsatec.vip.tr.invite_hint")));
        invite.m_94182_(false);
        // Player names here are limited to 16 characters.
        invite.m_94199_(16);
        invite.m_94202_(0xFFFFFF);
        // The filter rejects any edit whose result has characters other than ASCII letters, digits
        // or underscore, so pasted text with spaces is refused whole.
        invite.m_94153_(s -> s.matches("[A-Za-z0-9_]*"));
        invite.m_257771_(Component.m_237115_("evsatec.vip.tr.invite_hint")
                .m_130938_(s -> s.m_178520_(0x6A6A80)));
        invite.m_94144_(keep);
        // A fresh box starts visible, so visibility is set at once from the current tab and room
        // rights.
        updateInvite();
        // With no snapshot, render shows only the loading text until VipClient.state is filled.
        if (VipClient.state == null) VipClient.send((byte) 1);
    }

    /** Called for every state push; switches tab when the server asks for it. */
    void onState(VipStateS2C msg) {
        // Tab changes only when the push has open set and a non-negative tab. setTab also clears
        // any armed confirm.
        if (msg.open && msg.tab >= 0) setTab((byte) msg.tab);
        // Room rights can change with any push, so invite visibility is recomputed even when the
        // tab stays the same.
        updateInvite();
    }

    void toast(Component text, boolean ok) {
        toasts.add(text, ok);
    }

    private void setTab(byte t) {
        // Clearing confirmId means a purchase armed on one tab needs two fresh clicks after
        // switching.
        tab = (byte) Mth.m_14045_(t, 0, 3);
        confirmId = "";
        updateInvite();
    }

    private boolean canManageRoom(@Nullable VipStateS2C s) {
        // Matches access codes 1 and 2, the two codes training() shows as active or granted by
        // rank, and also requires training to be enabled and a room to exist.
        return s != null && s.trEnabled && s.trRoom
                && (s.trAccess == 1 || s.trAccess == 2);
    }

    private void updateInvite() {
        if (invite == null) return;
        // The box shows only on the training tab for players who can manage a room.
        boolean show = tab == 3 && canManageRoom(VipClient.state);
        invite.f_93624_ = show;
        invite.f_93623_ = show;
        // Hiding also drops focus, so the digit keys go back to switching tabs.
        if (!show) invite.m_93692_(false);
    }

    private void hit(int x, int y, int w, int h, Runnable run) {
        // Only the vertical extent is trimmed to the clip band. Example: with a band of 100..200,
        // a button at y 190 and height 16 is stored as y 190, height 10, and one at y 210 is
        // dropped.
        int y0 = Math.max(y, clipTop);
        int y1 = Math.min(y + h, clipBottom);
        if (y1 > y0 && w > 0) pending.add(new Hit(x, y0, w, y1 - y0, run));
    }

    private boolean over(int mx, int my, int x, int y, int w, int h) {
        // The clip check keeps controls scrolled out of view from showing hover or tooltips.
        return mx >= x && mx < x + w && my >= y && my < y + h
                && my >= clipTop && my < clipBottom;
    }

    private void clip(GuiGraphics g, int top, int bottom) {
        // The band spans the panel width; hit() and over() use the stored top and bottom until
        // unclip().
        clipTop = top;
        clipBottom = bottom;
        g.m_280588_(px, top, px + pw, bottom);
    }

    private void unclip(GuiGraphics g) {
        // Resets the sentinels so controls drawn after the band, such as scrollbars, are not
        // trimmed.
        g.m_280618_();
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** Filled or outlined button with a hover frame. {@code action} null =
     *  no click. */
    private void button(GuiGraphics g, int x, int y, int w, int h, Component label,
                        int color, boolean filled, boolean enabled, int mx, int my,
                        @Nullable Runnable action) {
        // Disabled buttons never show hover and use a grey frame color in place of the given
        // color.
        boolean hover = enabled && over(mx, my, x, y, w, h);
        int c = enabled ? color : 0xFF5A5A70;
        int bg;
        if (filled) {
            // Filled buttons blend a dark base toward the color, 42% at rest and 62% on hover.
            // Outlined buttons blend only on hover, by 22%.
            bg = GalaxyColors.lerpArgb(0xE0101418, 0xe0000000 | (c & 0xffffff),
                    hover ? 0.62f : 0.42f);
        } else {
            bg = hover ? GalaxyColors.lerpArgb(0xD8101418,
                    0xd8000000 | (c & 0xffffff), 0.22f) : 0xC8101418;
        }
        GalaxyUi.card(g, x, y, w, h, bg,
                GalaxyColors.fade(0xff000000 | (c & 0xffffff), hover ? 1.0f : filled ? 0.85f : 0.5f));
        // A thin top highlight fades in from transparent on the left, only on filled or hovered
        // buttons.
        if (hover || filled) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(0xff000000 | (c & 0xffffff), 0.0f),
                    GalaxyColors.fade(0xff000000 | (c & 0xffffff), hover ? 1.0f : 0.6f));
        }
        int tc = enabled ? (filled ? 0xffffffff : hover ? 0xffffffff : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = f_96547_.m_92852_(label);
        // Labels wider than w - 6 are drawn left-aligned and cut to fit; shorter ones are
        // centered. A 70-pixel label on a 64-pixel button takes the clipped path.
        if (tw > w - 6) {
            GalaxyUi.clipped(g, label, x + 3, y + (h - 8) / 2, w - 6, tc);
        } else {
            g.m_280614_(f_96547_, label, x + (w - tw) / 2, y + (h - 8) / 2, tc, true);
        }
        // Disabled buttons and null actions register nothing, so a click there reaches any earlier
        // hit under it.
        if (enabled && action != null) hit(x, y, w, h, action);
    }

    /** The gem glyph, drawn from flat fills. */
    private static void gem(GuiGraphics g, int x, int y, int color) {
        int dark = 0xFF000000 | GalaxyColors.shade(color & 0xffffff, 0.55f);
        int light = 0xFF000000 | GalaxyColors.lerp(color & 0xffffff, 0xffffff, 0.55f);
        int c = 0xFF000000 | (color & 0xffffff);
        g.m_280509_(x + 1, y + 1, x + 7, y + 3, dark);
        g.m_280509_(x, y + 2, x + 8, y + 4, dark);
        g.m_280509_(x + 1, y + 4, x + 7, y + 5, dark);
        g.m_280509_(x + 2, y + 5, x + 6, y + 6, dark);
        g.m_280509_(x + 3, y + 6, x + 5, y + 7, dark);
        g.m_280509_(x + 2, y + 2, x + 6, y + 3, c);
        g.m_280509_(x + 1, y + 3, x + 7, y + 4, c);
        g.m_280509_(x + 3, y + 4, x + 5, y + 6, c);
        g.m_280509_(x + 2, y + 1, x + 4, y + 2, light);
        g.m_280509_(x + 2, y + 2, x + 3, y + 3, light);
    }

    /**
     * Returns the width used, 10 for the glyph and gap plus the text width; callers place the
     * struck-through base price after it.
     */
    private int gems(GuiGraphics g, long amount, int x, int y, int color, int textColor) {
        gem(g, x, y, color);
        Component t = Component.m_237113_(Numbers.full(amount));
        g.m_280614_(f_96547_, t, x + 10, y, textColor, true);
        return 10 + f_96547_.m_92852_(t);
    }

    /** Item stack for an icon id, with an optional "#customModelData" suffix. */
    private ItemStack icon(String id) {
        // computeIfAbsent builds each stack once per id. A null id shares the "" entry.
        return icons.computeIfAbsent(id == null ? "" : id, k -> {
            String itemId = k;
            int cmd = 0;
            int hash = k.indexOf('#');
            // A suffix is read only when '#' is past index 0. Example: "minecraft:paper#12" gives
            // the item minecraft:paper with data 12, while an unparsable suffix leaves cmd at 0
            // and adds no data.
            if (hash > 0) {
                itemId = k.substring(0, hash);
                try { cmd = Integer.parseInt(k.substring(hash + 1).trim()); }
                catch (NumberFormatException ignored) { }
            }
            ResourceLocation rl = ResourceLocation.m_135820_(itemId);
            // A null location, or a lookup that yields null or Items.f_41852_, falls back to
            // Items.f_151049_, so every id yields a stack.
            Item item = rl == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(rl);
            ItemStack st = new ItemStack(item == null || item == Items.f_41852_
                    ? Items.f_151049_ : item);
            // The data tag is written only for positive values.
            if (cmd > 0) st.m_41784_().m_128405_("CustomModelData", cmd);
            return st;
        });
    }

    private static String date(long epochMs) {
        return DATE.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()));
    }

    private static MutableComponent expiry(long expires) {
        // 0 means permanent; callers treat negative values as no rank before calling.
        if (expires == 0) return Component.m_237115_("evsatec.vip.ui.permanent");
        // The remaining time is taken against VipClient.serverNow(), so the countdown follows the
        // server clock.
        long left = expires - VipClient.serverNow();
        if (left <= 0) return Component.m_237115_("evsatec.vip.ui.expired");
        long hours = left / 3_600_000L;
        // Under 72 hours the text shows hours, with a floor of 1. Example: 20 minutes left shows 1
        // hour, and 100 hours left takes the days branch as 4 days.
        if (hours < 72) {
            return Component.m_237110_("evsatec.vip.ui.left_hours",
                    Math.max(1, hours), date(expires));
        }
        return Component.m_237110_("evsatec.vip.ui.left_days",
                hours / 24, date(expires));
    }

    private static String clock(long ms) {
        // Negative spans clamp to zero, and hours do not wrap. Example: 3,725,000 ms prints
        // 01:02:05, and 90,000 s prints 25:00:00.
        long s = Math.max(0, ms / 1000);
        return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** First click arms, second (within {@link #CONFIRM_MS}) executes. */
    private void confirm(String id, Runnable action) {
        long now = System.currentTimeMillis();
        // A second click on the same id within the window runs the action and disarms. Any other
        // click arms this id, replacing whatever was armed before.
        if (id.equals(confirmId) && now - confirmAt < CONFIRM_MS) {
            confirmId = "";
            action.run();
        } else {
            confirmId = id;
            confirmAt = now;
        }
    }

    private boolean confirming(String id) {
        // The armed state lapses by time alone, with no event, so cards stop showing it on the
        // first frame past 4000 ms.
        return id.equals(confirmId)
                && System.currentTimeMillis() - confirmAt < CONFIRM_MS;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Per-frame state is reset before anything draws, so hits and tooltips never carry over
        // from a frame that no longer matches the screen.
        pending.clear();
        tooltip = null;
        GalaxyUi.dim(g, f_96543_, f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 18, GEM, 0xFFFFB84D, 1.0f);
        GalaxyUi.centered(g, GalaxyUi.bold(f_96539_), px + pw / 2, py + 5, 0xFFF2F2F7);

        // The snapshot is read once, so the whole frame draws from one state object even if a push
        // arrives later.
        VipStateS2C s = VipClient.state;
        if (s == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.vip.ui.loading"),
                    px + pw / 2, py + ph / 2, 0xFF8A8AA0);
        } else {
            header(g, s);
            tabs(g, mouseX, mouseY);
            // Any tab value outside 1..3 draws the summary.
            switch (tab) {
                case 1 -> shop(g, s, mouseX, mouseY);
                case 2 -> auras(g, s, mouseX, mouseY);
                case 3 -> training(g, s, mouseX, mouseY);
                default -> summary(g, s, mouseX, mouseY);
            }
        }
        // The inherited call and the toasts come after the tab content, so they draw over it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        toasts.render(g, px + pw / 2 - 110, py + ph - 60, 220);
        // The swap happens after every draw call of the frame, so hits then holds each rectangle
        // registered this frame.
        hits.clear();
        hits.addAll(pending);
        // The tooltip is drawn last, inside its own pose push/pop with a z value of 400, so it
        // covers toasts and controls.
        if (tooltip != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 400);
            g.m_280666_(f_96547_, tooltip, mouseX, mouseY);
            g.m_280168_().m_85849_();
        }
    }

    private void header(GuiGraphics g, VipStateS2C s) {
        // Gem balance sits at the left of the header line. The rank chip or the no-rank text sits
        // at the right edge of the content area.
        int y = py + 24;
        int x = cx;
        gem(g, x, y + 2, s.currencyColor);
        Component amount = GalaxyUi.medium(Component.m_237113_(Numbers.full(s.gems)));
        g.m_280614_(f_96547_, amount, x + 11, y + 2, 0xff000000 | s.currencyColor, true);
        // The currency name starts 3 pixels past the end of the amount's width.
        g.m_280614_(f_96547_, s.currency, x + 14 + f_96547_.m_92852_(amount), y + 2, 0xFF8A8AA0, true);
        int right = cx + cw;
        // A negative rankExpires means no rank. The chip width is the name plus 10 pixels, with
        // the expiry text right-aligned under it.
        if (s.rankExpires >= 0) {
            Component exp = expiry(s.rankExpires);
            int ew = f_96547_.m_92852_(exp);
            g.m_280614_(f_96547_, exp, right - ew, y + 13, 0xFF8A8AA0, false);
            Component name = s.rankName;
            int nw = f_96547_.m_92852_(name) + 10;
            GalaxyUi.card(g, right - nw, y, nw, 12, 0xC0101018,
                    GalaxyColors.fade(0xff000000 | s.rankColor, 0.8f));
            g.m_280614_(f_96547_, name, right - nw + 5, y + 2, 0xff000000 | s.rankColor, true);
        } else {
            Component none = Component.m_237115_("evsatec.vip.ui.no_rank");
            g.m_280614_(f_96547_, none, right - f_96547_.m_92852_(none), y + 2, 0xFF5A5A70, true);
        }
    }

    private void tabs(GuiGraphics g, int mx, int my) {
        String[] keys = {"summary", "shop", "auras", "training", "styles"};
        int y = py + 50;
        // Five equal tabs with 3-pixel gaps. With cw 420 each is 81 wide, and the fifth spans cx +
        // 336 to cx + 417.
        int w = (cw - 12) / 5;
        for (int i = 0; i < 5; i++) {
            int x = cx + i * (w + 3);
            boolean sel = tab == i;
            boolean hover = over(mx, my, x, y, w, TAB_H);
            GalaxyUi.card(g, x, y, w, TAB_H,
                    sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                    sel ? GalaxyColors.fade(GEM, 0.95f) : 0x30ffffff);
            if (sel) g.m_280509_(x + 1, y + TAB_H - 2, x + w - 1, y + TAB_H - 1, GEM);
            Component label = Component.m_237115_("evsatec.vip.tab." + keys[i]);
            GalaxyUi.centered(g, label, x + w / 2, y + 4, sel ? 0xffffffff : 0xFF8A8AA0);
            // The index is copied into a byte local so the lambda captures a fixed value per tab.
            byte t = (byte) i;
            // The fifth tab asks StyleScreen for its page and never changes tab here.
            if (i == 4) hit(x, y, w, TAB_H, StyleScreen::request);
            else hit(x, y, w, TAB_H, () -> setTab(t));
        }
    }

    /** Top y of a tab's content, shifted by its scroll offset. */
    private int top(int tab) {
        // Content slides up by the tab's scroll offset; callers clip to the content rectangle so
        // the moved-out part is hidden.
        return cy - (int) scroll[tab];
    }

    private void scrollbar(GuiGraphics g, int x, int top, int h, int content, double offset) {
        // No bar is drawn while the content fits.
        if (content <= h) return;
        g.m_280509_(x, top, x + 3, top + h, 0x40000000);
        // The thumb is proportional to the visible share, with a minimum of 12. Example: h 200 and
        // content 500 give a 80-pixel thumb, and an offset of 150 places it at top + 60.
        int thumb = Math.max(12, h * h / content);
        int ty = top + (int) ((h - thumb) * (offset / Math.max(1, content - h)));
        g.m_280509_(x, ty, x + 3, ty + thumb, GalaxyColors.fade(GEM, 0.8f));
    }

    // ---------------- Tab 0: summary ----------------

    private void summary(GuiGraphics g, VipStateS2C s, int mx, int my) {
        // The whole summary scrolls as one block inside the content rectangle.
        clip(g, cy, cy + ch);
        int x = cx;
        int w = cw - 6;
        int y = top(0);
        // The start position is kept so the content height measured at the end does not depend on
        // the scroll offset.
        int start = y;
        long nowServer = VipClient.serverNow();

        // Global event banner, pulsing.
        if (s.eventUntil > nowServer && s.eventMult > 1.0f) {
            // The pulse swings between 0.1 and 1.0 about every 1.6 seconds and drives the frame
            // and highlight alpha.
            float pulse = 0.55f + 0.45f * (float) Math.sin(System.currentTimeMillis() / 260.0);
            GalaxyUi.card(g, x, y, w, 22, 0xD02A1240, GalaxyColors.fade(0xFFFFC44D, 0.5f + 0.5f * pulse));
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(0xFFFFC44D, 0f), GalaxyColors.fade(0xFFFFC44D, pulse));
            Component ev = GalaxyUi.bold(Component.m_237110_("evsatec.vip.ui.event",
                    eventMult(s)));
            g.m_280614_(f_96547_, ev, x + 8, y + 3, 0xFFFFC44D, true);
            List<String> to = new ArrayList<>();
            // Flag bits 1, 2 and 4 each add one label; with no bits set the joined line is empty.
            if ((s.eventFlags & 1) != 0) to.add(Component.m_237115_("evsatec.vip.ui.event_store").getString());
            if ((s.eventFlags & 2) != 0) to.add(Component.m_237115_("evsatec.vip.ui.event_daily").getString());
            if ((s.eventFlags & 4) != 0) to.add(Component.m_237115_("evsatec.vip.ui.event_rewards").getString());
            GalaxyUi.clipped(g, Component.m_237113_(String.join(" · ", to)),
                    x + 8, y + 12, w - 120, 0xFFF2F2F7);
            Component left = Component.m_237110_("evsatec.vip.ui.event_left",
                    clock(s.eventUntil - nowServer));
            g.m_280614_(f_96547_, left, x + w - 8 - f_96547_.m_92852_(left), y + 8, 0xFF8A8AA0, false);
            y += 28;
        }

        // Active rank card with its full perk list.
        int perksH = Math.max(1, s.perks.size()) * 11;
        int cardH = 22 + perksH + 4;
        GalaxyUi.card(g, x, y, w, cardH, 0xC0181826,
                GalaxyColors.fade(0xff000000 | (s.rankExpires >= 0 ? s.rankColor : 0x8A8AA0), 0.6f));
        if (s.rankExpires >= 0) {
            g.m_280614_(f_96547_, GalaxyUi.bold(s.rankName), x + 8, y + 6, 0xff000000 | s.rankColor, true);
            Component exp = expiry(s.rankExpires);
            g.m_280614_(f_96547_, exp, x + w - 8 - f_96547_.m_92852_(exp), y + 7, 0xFF8A8AA0, false);
            int ly = y + 20;
            for (Component perk : s.perks) {
                g.m_280614_(f_96547_, Component.m_237113_("• ").m_7220_(perk), x + 10, ly, 0xFFF2F2F7, false);
                ly += 11;
            }
        } else {
            g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.vip.ui.no_rank")),
                    x + 8, y + 6, 0xFF8A8AA0, true);
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.vip.ui.no_rank_hint"),
                    x + 10, y + 20, w - 20, 0xFF8A8AA0);
        }
        y += cardH + 6;

        // Daily gems.
        GalaxyUi.card(g, x, y, w, 30, 0xC0181826, 0x30ffffff);
        g.m_280614_(f_96547_, GalaxyUi.medium(Component.m_237115_("evsatec.vip.ui.daily")),
                x + 8, y + 5, 0xFFF2F2F7, true);
        // Zero daily gems shows a note in place of the amount and the claim button.
        if (s.dailyGems > 0) {
            gems(g, s.dailyGems, x + 8, y + 17, s.currencyColor, 0xFF8A8AA0);
            // When not ready, the text counts down to nextDailyAt on the server clock.
            if (s.dailyReady) {
                button(g, x + w - 98, y + 7, 90, 16,
                        Component.m_237115_("evsatec.vip.ui.claim"),
                        GEM, true, true, mx, my, () -> VipClient.send((byte) 2));
            } else {
                Component wait = Component.m_237110_("evsatec.vip.ui.daily_wait",
                        clock(s.nextDailyAt - VipClient.serverNow()));
                g.m_280614_(f_96547_, wait, x + w - 8 - f_96547_.m_92852_(wait), y + 11, 0xFF8A8AA0, false);
            }
        } else {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.vip.ui.daily_none"),
                    x + 8, y + 17, w - 16, 0xFF5A5A70);
        }
        y += 36;

        // Rotating deals — each links to its shop entry / style page.
        if (!s.offers.isEmpty() && s.offersEnd > 0 && s.offersEnd <= nowServer
                && refreshedFor != s.offersEnd) {
            refreshedFor = s.offersEnd;
            VipClient.send((byte) 1); // the deal just rolled over
        }
        if (!s.offers.isEmpty()) {
            g.m_280614_(f_96547_, GalaxyUi.medium(Component.m_237115_("evsatec.vip.ui.offers")),
                    x + 2, y, 0xFFFFC44D, true);
            Component ends = Component.m_237110_("evsatec.vip.ui.offers_end",
                    clock(s.offersEnd - nowServer));
            g.m_280614_(f_96547_, ends, x + w - f_96547_.m_92852_(ends) - 2, y + 1, 0xFF8A8AA0, false);
            y += 12;
            int n = s.offers.size();
            // Up to three cards per row. Example: 4 offers give perRow 3, card width (w - 8) / 3
            // and two rows, so y advances by 98.
            int perRow = Math.min(3, n);
            int ow = (w - (perRow - 1) * 4) / perRow;
            for (int i = 0; i < n; i++) {
                offerCard(g, s, s.offers.get(i), x + (i % perRow) * (ow + 4),
                        y + (i / perRow) * 48, ow, 44, mx, my);
            }
            // Ceiling division counts rows; each row is 44 pixels tall plus a 4-pixel gap.
            y += ((n + perRow - 1) / perRow) * 48 + 2;
        }

        // Tab shortcuts, store button and notes.
        int bw = (w - 12) / 4;
        button(g, x, y, bw, 16, Component.m_237115_("evsatec.vip.tab.shop"),
                0xFFFFB84D, false, true, mx, my, () -> setTab((byte) 1));
        button(g, x + bw + 4, y, bw, 16, Component.m_237115_("evsatec.vip.tab.auras"),
                0xFFFFB84D, false, true, mx, my, () -> setTab((byte) 2));
        button(g, x + 2 * (bw + 4), y, bw, 16, Component.m_237115_("evsatec.vip.tab.training"),
                0xFFFFB84D, false, true, mx, my, () -> setTab((byte) 3));
        // With no store URL the button is drawn disabled and registers no hit.
        boolean store = !s.storeUrl.isEmpty();
        button(g, x + 3 * (bw + 4), y, w - 3 * (bw + 4), 16,
                Component.m_237115_("evsatec.vip.ui.get_gems"), GEM, true, store, mx, my,
                () -> openStore(s.storeUrl));
        y += 24;
        if (store) {
            List<String> parts = new ArrayList<>();
            if (s.firstBonus > 0) parts.add(Component.m_237110_("evsatec.vip.ui.bonus_first",
                    s.firstBonus + "%").getString());
            for (VipStateS2C.Pack pk : s.packs) {
                parts.add(Component.m_237110_("evsatec.vip.ui.bonus_pack",
                        Numbers.full(pk.minGems()), pk.percent() + "%").getString());
            }
            // The event multiplier joins the bonus list only when flag bit 1 is set and the event
            // is still running.
            if ((s.eventFlags & 1) != 0 && s.eventUntil > nowServer) {
                parts.add(Component.m_237110_("evsatec.vip.ui.event", eventMult(s)).getString());
            }
            if (!parts.isEmpty()) {
                // wrapped() returns the height used, and the bonus line adds 4 pixels of spacing
                // after it.
                y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.vip.ui.bonus",
                        String.join(" · ", parts)), x + 2, y, w - 4, GEM) + 4;
            }
        }
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.vip.ui.info"),
                x + 2, y, w - 4, 0xFF5A5A70) + 4;
        // Both y and start carry the scroll shift, so the difference is the true content height
        // used to bound scrolling.
        contentH[0] = y - start;
        unclip(g);
        // Drawn after unclip(), so the bar sits on the right edge outside the band bookkeeping.
        scrollbar(g, cx + cw - 3, cy, ch, contentH[0], scroll[0]);
    }

    private static String eventMult(VipStateS2C s) {
        // Whole multipliers print without decimals: 2.0 gives "2" and 1.5 gives "1.5".
        // String.format uses the default locale, so the decimal mark may be a comma.
        return s.eventMult == Math.round(s.eventMult)
                ? String.valueOf(Math.round(s.eventMult))
                : String.format("%.1f", s.eventMult);
    }

    private void offerCard(GuiGraphics g, VipStateS2C s, VipStateS2C.Offer o,
                           int x, int y, int w, int h, int mx, int my) {
        int color = 0xff000000 | o.color();
        // Owned offers never show hover, and they return before any hit is registered, so they
        // take no clicks.
        boolean hover = !o.owned() && over(mx, my, x, y, w, h);
        GalaxyUi.card(g, x, y, w, h, hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(color, hover ? 0.9f : 0.45f));
        g.m_280480_(icon(o.icon()), x + 4, y + 4);
        GalaxyUi.clipped(g, ServerText.named(o.name()), x + 23, y + 4, w - 27, color);
        Component tag = Component.m_237115_(o.kind() == 1
                ? "evsatec.vip.ui.offer_style" : "evsatec.vip.ui.offer_shop");
        GalaxyUi.clipped(g, tag, x + 23, y + 13, w - 60, 0xFF5A5A70);
        // "-30%" chip hugging the top-right corner.
        Component pct = Component.m_237113_("-" + o.percent() + "%");
        // This local pw hides the panel width field for the rest of the method; py below hides the
        // panel y the same way.
        int pw = f_96547_.m_92852_(pct) + 6;
        g.m_280509_(x + w - pw - 3, y + 13, x + w - 3, y + 23, 0xE0B83A2E);
        g.m_280614_(f_96547_, pct, x + w - pw, y + 14, 0xffffffff, false);
        // Bottom line: final price + crossed-out base, or "owned".
        int py = y + h - 13;
        if (o.owned()) {
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.vip.ui.owned"),
                    x + 5, py + 2, 0xFF7CFC72, false);
            return;
        }
        boolean afford = s.gems >= o.finalPrice();
        int gw = gems(g, o.finalPrice(), x + 5, py + 2, s.currencyColor,
                afford ? 0xFFF2F2F7 : 0xffff5a5a);
        Component old = Component.m_237113_(Numbers.full(o.price()))
                .m_130940_(ChatFormatting.STRIKETHROUGH);
        // The struck base price is drawn only when it fits beside the final price inside the card
        // width.
        if (gw + 10 + f_96547_.m_92852_(old) < w) {
            g.m_280614_(f_96547_, old, x + 5 + gw + 4, py + 2, 0xFF5A5A70, false);
        }
        // Style offers open the style page; other offers buy the entry after
        // a confirm click.
        String cid = "offer:" + o.ref();
        if (o.kind() == 1) {
            // Style offers open the style page directly, with no confirm step.
            hit(x, y, w, h, () -> StyleScreen.request(o.ref()));
            if (hover) {
                tooltip = List.of(ServerText.named(o.name()),
                        Component.m_237115_("evsatec.vip.ui.offer_open_style")
                                .m_130940_(ChatFormatting.GRAY));
            }
        } else {
            boolean conf = confirming(cid);
            if (conf) {
                // A zero background draws only the red frame over the card, marking it as armed.
                GalaxyUi.card(g, x, y, w, h, 0, 0xFFFF5A3D);
            }
            // The hit covers the whole card, and the buy sends the discounted final price.
            hit(x, y, w, h, () -> confirm(cid, () -> VipClient.buy(o.ref(), o.finalPrice())));
            if (hover) {
                List<Component> tip = new ArrayList<>();
                tip.add(ServerText.named(o.name()));
                if (!afford) {
                    tip.add(Component.m_237110_("evsatec.vip.ui.missing",
                            Numbers.full(o.finalPrice() - s.gems)).m_130940_(ChatFormatting.RED));
                }
                tip.add(Component.m_237115_(conf ? "evsatec.vip.ui.confirm_hint2"
                        : "evsatec.vip.ui.offer_hint").m_130940_(ChatFormatting.DARK_GRAY));
                tooltip = tip;
            }
        }
    }

    private void openStore(String url) {
        Minecraft mc = Minecraft.m_91087_();
        Screen back = this;
        // The link screen opens the URL only on a yes. Either answer returns to this same
        // instance, so tab, scroll and confirm state survive.
        mc.m_91152_(new ConfirmLinkScreen(yes -> {
            if (yes) Util.m_137581_().m_137646_(url);
            mc.m_91152_(back);
        }, url, true));
    }

    // ---------------- Tab 1: shop ----------------

    private boolean hasCategory(VipStateS2C s, byte type) {
        // -1 (all) always gets a pill. Other categories get one only when some entry has that
        // type, so empty categories are hidden.
        if (type < 0) return true;
        for (VipStateS2C.Shop it : s.shop) if (it.type() == type) return true;
        return false;
    }

    private void shop(GuiGraphics g, VipStateS2C s, int mx, int my) {
        // Category pills.
        int x = cx;
        int pillY = cy;
        // Pills are placed left to right in one row in CATEGORIES order, each as wide as its label
        // plus 12 pixels.
        for (byte cat : CATEGORIES) {
            if (!hasCategory(s, cat)) continue;
            Component label = Component.m_237115_("evsatec.vip.cat."
                    + (cat < 0 ? "all" : String.valueOf(cat)));
            int w = f_96547_.m_92852_(label) + 12;
            boolean sel = category == cat;
            button(g, x, pillY, w, 13, label, sel ? GEM : 0xFF8A8AA0, sel, true, mx, my,
                    () -> {
                        category = cat;
                        // Changing category resets the shop scroll, since the old offset may pass
                        // the end of the shorter list.
                        scroll[1] = 0;
                    });
            x += w + 3;
        }
        // The discount is a fraction; 0.15 shows as 15%.
        if (s.discount > 0) {
            Component off = Component.m_237110_("evsatec.vip.ui.discount",
                    Math.round(s.discount * 100) + "%");
            g.m_280614_(f_96547_, off, cx + cw - f_96547_.m_92852_(off), pillY + 3, 0xFF7CFC72, false);
        }
        // The grid starts 18 pixels below cy, matching the ch - 18 view height used by the wheel
        // handler.
        int top = cy + 18;
        int h = cy + ch - top;
        clip(g, top, top + h);
        int colW = (cw - 6 - 4) / 2;
        int cardH = 52;
        int y0 = top - (int) scroll[1];
        int i = 0;
        for (VipStateS2C.Shop it : s.shop) {
            if (category >= 0 && it.type() != category) continue;
            int col = i % 2;
            int row = i / 2;
            int x0 = cx + col * (colW + 4);
            int y = y0 + row * (cardH + 4);
            // The counter advances before culling, so off-screen cards still take grid slots and
            // count toward the content height.
            i++;
            // Cards wholly above or below the band are skipped and draw nothing, so they register
            // no hits.
            if (y + cardH < top || y > top + h) continue;
            shopCard(g, s, it, x0, y, colW, cardH, mx, my);
        }
        if (i == 0) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.vip.ui.shop_empty"),
                    cx + cw / 2, top + 10, 0xFF5A5A70);
        }
        // Rows round up. Example: 5 visible entries give 3 rows of 56 pixels, 168 in all.
        contentH[1] = ((i + 1) / 2) * (cardH + 4);
        unclip(g);
        scrollbar(g, cx + cw - 3, top, h, contentH[1], scroll[1]);
    }

    private void shopCard(GuiGraphics g, VipStateS2C s, VipStateS2C.Shop it,
                          int x, int y, int w, int h, int mx, int my) {
        int color = 0xff000000 | it.color();
        boolean hover = over(mx, my, x, y, w, h);
        GalaxyUi.card(g, x, y, w, h, hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(color, hover ? 0.8f : 0.4f));
        // Edge stripe in the entry's color.
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, GalaxyColors.fade(color, 0.9f));
        g.m_280480_(icon(it.icon()), x + 6, y + 5);
        int nameW = w - 30;
        // A discount chip narrows the name area by its width plus 2 pixels.
        if (it.offer() > 0) {
            Component pct = Component.m_237113_("-" + it.offer() + "%");
            int pw0 = f_96547_.m_92852_(pct) + 6;
            g.m_280509_(x + w - pw0 - 3, y + 4, x + w - 3, y + 14, 0xE0B83A2E);
            g.m_280614_(f_96547_, pct, x + w - pw0, y + 5, 0xffffffff, false);
            nameW -= pw0 + 2;
        }
        GalaxyUi.clipped(g, ServerText.named(it.name()), x + 26, y + 5, nameW, color);
        // The description wraps to the card's text width, and only its first two lines are shown.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(ServerText.named(it.desc()), w - 30);
        for (int l = 0; l < Math.min(2, lines.size()); l++) {
            g.m_280649_(f_96547_, lines.get(l), x + 26, y + 15 + l * 9, 0xFF8A8AA0, false);
        }
        // Bottom line: price (+ struck-through base) and the state button.
        int py = y + h - 13;
        boolean afford = s.gems >= it.finalPrice();
        // Gem amounts turn red when the balance is short of the final price.
        int pw = gems(g, it.finalPrice(), x + 6, py + 2, s.currencyColor,
                afford ? 0xFFF2F2F7 : 0xffff5a5a);
        if (it.finalPrice() < it.price()) {
            Component old = Component.m_237113_(Numbers.full(it.price()))
                    .m_130940_(ChatFormatting.STRIKETHROUGH);
            g.m_280614_(f_96547_, old, x + 6 + pw + 4, py + 2, 0xFF5A5A70, false);
        }
        int bw = 64;
        int bx = x + w - bw - 5;
        // Preview button for items the armor preview can show.
        if (ArmorPreviewScreen.available(it.icon())) {
            int vx = bx - 18;
            button(g, vx, py, 15, 12, Component.m_237113_("\ud83d\udc41"),
                    0xFFFFB84D, false, true, mx, my,
                    () -> ArmorPreviewScreen.open(this, ServerText.named(it.name()), it.icon()));
            if (over(mx, my, vx, py, 15, 12)) {
                tooltip = List.of(Component.m_237115_("evsatec.vip.preview.button"));
            }
        }
        // Statuses 1, 3 and 4 draw disabled buttons with no action. Any other status, including 0
        // and 2, gets a buy button, labelled "extend" for 2.
        switch (it.status()) {
            case 1 -> button(g, bx, py, bw, 12,
                    Component.m_237115_("evsatec.vip.ui.owned"),
                    0xFF7CFC72, false, false, mx, my, null);
            case 3 -> {
                button(g, bx, py, bw, 12,
                        Component.m_237115_("evsatec.vip.ui.locked"),
                        0xFF8A8AA0, false, false, mx, my, null);
                // The tooltip still shows on the disabled locked button, since over() does not
                // check whether a button is enabled.
                if (over(mx, my, bx, py, bw, 12)) {
                    tooltip = List.of(Component.m_237115_("evsatec.vip.ui.rank_lower"));
                }
            }
            case 4 -> button(g, bx, py, bw, 12,
                    Component.m_237115_("evsatec.vip.ui.permanent_short"),
                    0xFF7CFC72, false, false, mx, my, null);
            default -> {
                boolean conf = confirming(it.id());
                Component label = conf ? Component.m_237115_("evsatec.vip.ui.confirm")
                        : Component.m_237115_(it.status() == 2
                                ? "evsatec.vip.ui.extend" : "evsatec.vip.ui.buy");
                // The button turns red while armed. Its click goes through confirm(), so the first
                // click only arms it.
                button(g, bx, py, bw, 12, label, conf ? 0xFFFF5A3D : 0xFFFFB84D,
                        true, true, mx, my, () -> confirm(it.id(),
                                () -> VipClient.buy(it.id(), it.finalPrice())));
                if (over(mx, my, bx, py, bw, 12)) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(ServerText.named(it.name()));
                    if (it.days() > 0) {
                        tip.add(Component.m_237110_("evsatec.vip.ui.days", it.days())
                                .m_130940_(ChatFormatting.GRAY));
                    }
                    // Warns that buying replaces the current rank, only for type 0 entries not yet
                    // owned while a rank is active.
                    if (it.type() == 0 && s.rankExpires >= 0 && it.status() == 0) {
                        tip.add(Component.m_237115_("evsatec.vip.ui.rank_replace")
                                .m_130940_(ChatFormatting.GOLD));
                    }
                    if (!afford) {
                        tip.add(Component.m_237110_("evsatec.vip.ui.missing",
                                Numbers.full(it.finalPrice() - s.gems))
                                .m_130940_(ChatFormatting.RED));
                    }
                    tip.add(Component.m_237115_(conf
                            ? "evsatec.vip.ui.confirm_hint2"
                            : "evsatec.vip.ui.confirm_hint")
                            .m_130940_(ChatFormatting.DARK_GRAY));
                    tooltip = tip;
                }
            }
        }
    }

    // ---------------- Tab 2: auras ----------------

    private void auras(GuiGraphics g, VipStateS2C s, int mx, int my) {
        int x = cx;
        GalaxyUi.clipped(g, Component.m_237115_("evsatec.vip.ui.auras_hint"),
                x, cy + 3, cw - 90, 0xFF8A8AA0);
        // The "no aura" button is enabled only while something is equipped; it sends action 4 with
        // an empty id.
        boolean wearing = !s.equipped.isEmpty();
        button(g, cx + cw - 84, cy, 84, 14,
                Component.m_237115_("evsatec.vip.ui.aura_none"),
                0xFF8A8AA0, false, wearing, mx, my,
                () -> VipClient.send((byte) 4, ""));

        // The grid starts 20 pixels below cy, matching the ch - 20 view height in the wheel
        // handler.
        int top = cy + 20;
        int h = cy + ch - top;
        clip(g, top, top + h);
        int colW = (cw - 6 - 4) / 2;
        int cardH = 44;
        int y0 = top - (int) scroll[2];
        // One timestamp per frame keeps every swatch's animated colors in step.
        long now = System.currentTimeMillis();
        int i = 0;
        for (VipStateS2C.Aura a : s.auras) {
            int col = i % 2;
            int row = i / 2;
            int cx0 = cx + col * (colW + 4);
            int y = y0 + row * (cardH + 4);
            i++;
            if (y + cardH < top || y > top + h) continue;
            auraCard(g, s, a, cx0, y, colW, cardH, mx, my, now);
        }
        if (i == 0) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.vip.ui.auras_empty"),
                    cx + cw / 2, top + 10, 0xFF5A5A70);
        }
        contentH[2] = ((i + 1) / 2) * (cardH + 4);
        unclip(g);
        scrollbar(g, cx + cw - 3, top, h, contentH[2], scroll[2]);
    }

    /** One aura card: color swatch, name, mode and the use/buy button. */
    private void auraCard(GuiGraphics g, VipStateS2C s, VipStateS2C.Aura a,
                          int x, int y, int w, int h, int mx, int my, long now) {
        VipAuraStyle st = a.style();
        // The color seed is the local player's entity id, or 0 with no player, so the swatch
        // matches that player's own colors.
        int seed = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.m_19879_() : 0;
        int c1 = 0xff000000 | st.colorAt(now, seed);
        int c2 = 0xff000000 | st.secondaryAt(now, seed);
        // The button branches are checked in order: equipped, owned or rank-granted, for sale, not
        // sold.
        boolean on = st.id().equals(s.equipped);
        boolean hover = over(mx, my, x, y, w, h);
        GalaxyUi.card(g, x, y, w, h, on ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(c1, on ? 1.0f : hover ? 0.7f : 0.35f));

        // The swatch: a gradient pill with a light core and a frame.
        int sx = x + 6;
        int sy = y + 6;
        g.m_280024_(sx, sy, sx + 22, sy + 32, GalaxyColors.fade(c2, 0.35f),
                GalaxyColors.fade(c1, 0.95f));
        g.m_280509_(sx + 7, sy + 4, sx + 15, sy + 30, GalaxyColors.fade(0xffffffff, 0.45f));
        GalaxyUi.card(g, sx - 1, sy - 1, 24, 34, 0, GalaxyColors.fade(c1, 0.8f));

        int tx = x + 34;
        GalaxyUi.clipped(g, ServerText.named(a.name()), tx, y + 6, w - 40, c1);
        Component kind = Component.m_237115_("evsatec.vip.ui.aura_mode." + st.mode())
                .m_7220_(Component.m_237113_(" · "))
                .m_7220_(Component.m_237115_("evsatec.vip.ui.aura_part." + st.particles()));
        GalaxyUi.clipped(g, kind, tx, y + 16, w - 40, 0xFF8A8AA0);

        // Bottom line: price or state, plus the one button that matters here.
        int by = y + h - 15;
        int bw = 62;
        int bx = x + w - bw - 5;
        Component status;
        int statusColor;
        if (on) {
            status = Component.m_237115_("evsatec.vip.ui.aura_on");
            statusColor = 0xFF7CFC72;
            button(g, bx, by, bw, 12, Component.m_237115_("evsatec.vip.ui.aura_off"),
                    0xFF8A8AA0, false, true, mx, my,
                    () -> VipClient.send((byte) 4, ""));
        } else if (a.status() != 0) {
            status = Component.m_237115_(a.status() == 2
                    ? "evsatec.vip.ui.by_rank" : "evsatec.vip.ui.owned");
            statusColor = a.status() == 2 ? GEM : 0xFFF2F2F7;
            button(g, bx, by, bw, 12, Component.m_237115_("evsatec.vip.ui.aura_use"),
                    GEM, true, true, mx, my,
                    () -> VipClient.send((byte) 4, st.id()));
        } else if (a.price() >= 0 && !a.shopId().isEmpty()) {
            // An empty status skips the text below, because the price is drawn in its place.
            status = Component.m_237119_();
            statusColor = 0xFFF2F2F7;
            gems(g, a.price(), tx, by + 2, s.currencyColor,
                    s.gems >= a.price() ? 0xFFF2F2F7 : 0xffff5a5a);
            // Aura purchases use the raw shop id, so arming here and on the shop card for the same
            // entry is one armed state.
            boolean conf = confirming(a.shopId());
            button(g, bx, by, bw, 12, Component.m_237115_(conf
                            ? "evsatec.vip.ui.confirm" : "evsatec.vip.ui.buy"),
                    conf ? 0xFFFF5A3D : 0xFFFFB84D, true, true, mx, my,
                    () -> confirm(a.shopId(), () -> VipClient.buy(a.shopId(), a.price())));
        } else {
            status = Component.m_237115_("evsatec.vip.ui.not_sold");
            statusColor = 0xFF5A5A70;
        }
        if (!status.getString().isEmpty()) {
            g.m_280614_(f_96547_, status, tx, by + 2, statusColor, false);
        }
    }

    // ---------------- Tab 3: master's training ----------------

    private void training(GuiGraphics g, VipStateS2C s, int mx, int my) {
        int half = (cw - 8) / 2;
        int x = cx;
        int y = cy;
        // With no local player, the sentinel VipActionC2S.NONE stands in for the player's id.
        UUID self = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.m_20148_() : VipActionC2S.NONE;
        // s.inside names the owner of the room the player is in; NONE means the player is in no
        // room.
        boolean insideAny = !VipActionC2S.NONE.equals(s.inside);
        boolean insideOwn = self.equals(s.inside);

        // ---- Left column: access + room management ----
        clip(g, cy, cy + ch);
        GalaxyUi.card(g, x, y, half, 34, 0xC0181826, GalaxyColors.fade(GEM, 0.5f));
        g.m_280614_(f_96547_, GalaxyUi.medium(Component.m_237115_("evsatec.vip.tr.title")),
                x + 7, y + 5, 0xFFF2F2F7, true);
        MutableComponent status;
        int sc;
        // Access codes: 1 active, 2 granted by rank, 3 suspended, anything else none. Only 1 and 2
        // open the room controls below.
        switch (s.trAccess) {
            case 1 -> {
                status = Component.m_237110_("evsatec.vip.tr.status_active",
                        expiry(s.trExpires));
                sc = 0xFF7CFC72;
            }
            case 2 -> {
                status = Component.m_237110_("evsatec.vip.tr.status_rank",
                        expiry(s.trExpires));
                sc = GEM;
            }
            case 3 -> {
                status = Component.m_237115_("evsatec.vip.tr.status_suspended");
                sc = 0xffff5a5a;
            }
            default -> {
                status = Component.m_237115_("evsatec.vip.tr.status_none");
                sc = 0xFF8A8AA0;
            }
        }
        GalaxyUi.clipped(g, status, x + 7, y + 19, half - 14, sc);
        y += 40;

        boolean access = s.trAccess == 1 || s.trAccess == 2;
        // The disabled branch does not advance y, since nothing is drawn after it in the left
        // column.
        if (!s.trEnabled) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.vip.tr.disabled"),
                    x + 2, y, half - 4, 0xFF8A8AA0);
        } else if (!access) {
            y += GalaxyUi.wrapped(g, Component.m_237115_(s.trAccess == 3
                    ? "evsatec.vip.tr.suspended_hint" : "evsatec.vip.tr.none_hint"),
                    x + 2, y, half - 4, 0xFF8A8AA0) + 6;
            if (!s.trShopId.isEmpty()) {
                button(g, x, y, half, 16, Component.m_237115_("evsatec.vip.tr.buy"),
                        0xFFFFB84D, true, true, mx, my, () -> { category = 3; scroll[1] = 0; setTab((byte) 1); });
            }
            if (insideAny) {
                y += 20;
                button(g, x, y, half, 16, Component.m_237115_("evsatec.vip.tr.leave"),
                        0xffff5a5a, false, true, mx, my, () -> VipClient.send((byte) 12));
                if (s.wvEnabled) { // still inside a room: waves stay reachable
                    y += 20;
                    wavesButton(g, s, x, y, half, mx, my);
                    wavesLine(g, s, x, y + 19, half);
                }
            }
        } else if (!s.trRoom) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.vip.tr.create_hint"),
                    x + 2, y, half - 4, 0xFF8A8AA0) + 6;
            button(g, x, y, half, 18, Component.m_237115_("evsatec.vip.tr.create"),
                    GEM, true, true, mx, my, () -> VipClient.send((byte) 10));
            if (insideAny && s.wvEnabled) {
                y += 22;
                wavesButton(g, s, x, y, half, mx, my);
                wavesLine(g, s, x, y + 19, half);
            }
        } else {
            // Enter / leave.
            if (insideAny) {
                button(g, x, y, half, 18, Component.m_237115_("evsatec.vip.tr.leave"),
                        0xffff5a5a, true, true, mx, my, () -> VipClient.send((byte) 12));
            } else {
                button(g, x, y, half, 18, Component.m_237115_("evsatec.vip.tr.enter"),
                        GEM, true, true, mx, my, () -> VipClient.send((byte) 11));
            }
            // While in someone else's room, an extra button enters the player's own room.
            if (insideAny && !insideOwn) {
                y += 20;
                button(g, x, y, half, 14, Component.m_237115_("evsatec.vip.tr.enter_own"),
                        GEM, false, true, mx, my, () -> VipClient.send((byte) 11));
            }
            y += 22;
            // Room toggles.
            int bw = (half - 4) / 2;
            button(g, x, y, bw, 15, Component.m_237115_(s.trOpen
                            ? "evsatec.vip.tr.open_on" : "evsatec.vip.tr.open_off"),
                    s.trOpen ? 0xFF7CFC72 : 0xffff5a5a, false, true, mx, my,
                    () -> VipClient.send((byte) 16));
            if (over(mx, my, x, y, bw, 15)) {
                tooltip = List.of(Component.m_237115_("evsatec.vip.tr.open_hint"));
            }
            button(g, x + bw + 4, y, half - bw - 4, 15, Component.m_237115_(s.trPvp
                            ? "evsatec.vip.tr.pvp_on" : "evsatec.vip.tr.pvp_off"),
                    s.trPvp ? 0xFFFFD54A : 0xFF8A8AA0, false, true, mx, my,
                    () -> VipClient.send((byte) 17));
            y += 19;
            // Drill row: the dummy toggle and the waves button.
            boolean waves = s.wvEnabled;
            if (s.trDummyAllowed || waves) {
                // With both the dummy and waves available, the row splits in two; otherwise one
                // control takes the full width.
                int dw = s.trDummyAllowed && waves ? (half - 4) / 2 : half;
                int bx = x;
                if (s.trDummyAllowed) {
                    // The dummy can't be toggled while its owner runs waves.
                    boolean busy = insideOwn && s.wvState == 2;
                    // An existing dummy can be removed unless waves are running. A new one can be
                    // spawned only from inside the player's own room.
                    boolean canSpawn = (s.trDummy || insideOwn) && !busy;
                    button(g, bx, y, dw, 15, Component.m_237115_(s.trDummy
                                    ? "evsatec.vip.tr.dummy_off" : "evsatec.vip.tr.dummy_on"),
                            0xFF7FE0FF, false, canSpawn, mx, my,
                            () -> VipClient.send((byte) 19));
                    // Only the disabled state gets an explanation tooltip.
                    if (!canSpawn && over(mx, my, bx, y, dw, 15)) {
                        tooltip = List.of(Component.m_237115_(busy
                                ? "evsatec.vip.wv.msg.dummy_busy" : "evsatec.vip.tr.dummy_hint"));
                    }
                    bx += dw + 4;
                }
                if (waves) {
                    wavesButton(g, s, bx, y, s.trDummyAllowed ? half - dw - 4 : half, mx, my);
                }
                y += 19;
                // Waves status line under the row.
                if (waves) {
                    wavesLine(g, s, x, y, half);
                    y += 13;
                }
            }
            // Theme swatches.
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.vip.tr.theme"),
                    x + 2, y + 2, 0xFF8A8AA0, false);
            y += 13;
            // Swatches are 18 pixels on a 21-pixel stride and wrap to a new 20-pixel row when the
            // next one would pass the column width.
            int sx = x;
            for (VipStateS2C.Theme t : s.themes) {
                if (sx + 18 > x + half) {
                    sx = x;
                    y += 20;
                }
                boolean sel = t.id().equals(s.trTheme);
                // Status 0 means not usable; the tooltip maps 1, 2 and 3 to owned, rank and free.
                boolean usable = t.status() != 0;
                boolean hover = GalaxyUi.inside(mx, my, sx, y, 18, 18);
                int col = 0xff000000 | t.color();
                // Themes not yet usable still show their color, dimmed.
                GalaxyUi.card(g, sx, y, 18, 18,
                        usable ? col : GalaxyColors.fade(GalaxyColors.lerpArgb(col, 0xFF202028, 0.6f), 1f),
                        sel ? 0xffffffff : hover ? GalaxyColors.fade(GEM, 1f) : 0x60ffffff);
                if (sel) g.m_280509_(sx + 6, y + 6, sx + 12, y + 12, 0xFF101018);
                if (!usable) g.m_280056_(f_96547_, "×", sx + 6, y + 5, 0xffffffff, true);
                if (hover) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(ServerText.named(t.name()));
                    switch (t.status()) {
                        case 1 -> tip.add(Component.m_237115_("evsatec.vip.ui.owned")
                                .m_130940_(ChatFormatting.GREEN));
                        case 2 -> tip.add(Component.m_237115_("evsatec.vip.ui.by_rank")
                                .m_130940_(ChatFormatting.LIGHT_PURPLE));
                        case 3 -> tip.add(Component.m_237115_("evsatec.vip.ui.free")
                                .m_130940_(ChatFormatting.GREEN));
                        default -> tip.add(t.price() >= 0
                                ? Component.m_237110_("evsatec.vip.ui.theme_price",
                                        Numbers.full(t.price())).m_130940_(ChatFormatting.GOLD)
                                : Component.m_237115_("evsatec.vip.ui.not_sold")
                                        .m_130940_(ChatFormatting.GRAY));
                    }
                    tooltip = tip;
                }
                // A usable, unselected theme is applied with action 18. An unusable one with a
                // shop id jumps to the shop filtered to category 2. Any other swatch has no click.
                if (usable && !sel) {
                    hit(sx, y, 18, 18, () -> VipClient.send((byte) 18, t.id()));
                } else if (!usable && !t.shopId().isEmpty()) {
                    hit(sx, y, 18, 18, () -> { category = 2; scroll[1] = 0; setTab((byte) 1); });
                }
                sx += 21;
            }
        }
        // Unclipped before the right column, which sets its own band.
        unclip(g);
        trainingRight(g, s, mx, my, self);
    }

    /** Current wave over the total, or over ∞ when the run is unlimited. */
    private static String waveLabel(VipStateS2C s) {
        // A non-positive wvMax counts as unlimited: wave 7 shows as 7/20 or as 7/∞.
        return s.wvMax > 0 ? s.wvWave + "/" + s.wvMax : s.wvWave + "/∞";
    }

    /** The start/stop waves button. */
    private void wavesButton(GuiGraphics g, VipStateS2C s, int x, int y, int w, int mx, int my) {
        // State 2 is running. A running button is enabled only with stop rights; an idle one only
        // with start rights.
        boolean running = s.wvState == 2;
        Component label;
        boolean enabled;
        if (running) {
            label = s.wvCanStop
                    ? Component.m_237115_("evsatec.vip.wv.button_stop")
                    // Without stop rights the button shows the current wave.
                    : Component.m_237110_("evsatec.vip.wv.button_running", waveLabel(s));
            enabled = s.wvCanStop;
        } else {
            label = Component.m_237115_("evsatec.vip.wv.button");
            enabled = s.wvCanStart;
        }
        // The action sends 2 to stop or 1 to start with code 20, chosen from the state seen when
        // the frame was drawn.
        int what = running ? 2 : 1;
        button(g, x, y, w, 15, label,
                running ? 0xffff5a5a : 0xFFFFD54A, running, enabled, mx, my,
                () -> VipClient.send((byte) 20, what));
        // The tooltip shows even when the button is disabled, so the reason lines in wavesTip can
        // be read.
        if (over(mx, my, x, y, w, 15)) tooltip = wavesTip(s);
    }

    /** Waves status: today's points against the cap, plus the current wave
     *  while running or the best clear otherwise. */
    private void wavesLine(GuiGraphics g, VipStateS2C s, int x, int y, int w) {
        boolean running = s.wvState == 2;
        // Points use the compact number format here and the full format in the tooltip.
        Component line = running
                ? Component.m_237110_("evsatec.vip.wv.status_running", waveLabel(s),
                        Numbers.compact(s.wvTpToday), Numbers.compact(s.wvTpCap))
                : Component.m_237110_("evsatec.vip.wv.status", Numbers.compact(s.wvTpToday),
                        Numbers.compact(s.wvTpCap), s.wvBest);
        GalaxyUi.clipped(g, line, x + 2, y, w - 4, running ? 0xFFFFD54A : 0xFF8A8AA0);
    }

    private List<Component> wavesTip(VipStateS2C s) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.m_237115_("evsatec.vip.wv.tip_title").m_130940_(ChatFormatting.GOLD));
        tip.add(Component.m_237110_(s.wvMax > 0 ? "evsatec.vip.wv.tip_max"
                : "evsatec.vip.wv.tip_infinite", s.wvMax)
                .m_130940_(ChatFormatting.GRAY));
        if (s.wvBossEvery > 0) {
            tip.add(Component.m_237110_("evsatec.vip.wv.tip_boss", s.wvBossEvery)
                    .m_130940_(ChatFormatting.GRAY));
        }
        tip.add(Component.m_237115_("evsatec.vip.wv.tip_down")
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("evsatec.vip.wv.tip_reward")
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237110_("evsatec.vip.wv.tip_cap",
                Numbers.full(s.wvTpToday), Numbers.full(s.wvTpCap))
                .m_130940_(ChatFormatting.AQUA));
        if (s.wvShared) {
            tip.add(Component.m_237115_("evsatec.vip.wv.tip_shared")
                    .m_130940_(ChatFormatting.DARK_AQUA));
        }
        if (s.wvBest > 0) {
            tip.add(Component.m_237110_("evsatec.vip.wv.tip_best", s.wvBest)
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Explain why the button is disabled.
        if (s.wvState == 0) {
            tip.add(Component.m_237115_("evsatec.vip.wv.msg.inside")
                    .m_130940_(ChatFormatting.RED));
        } else if (s.wvState == 1 && !s.wvCanStart && !s.wvWhy.isEmpty()) {
            tip.add(Component.m_237110_(s.wvWhy, s.wvCooldown)
                    .m_130940_(ChatFormatting.RED));
        } else if (s.wvState == 2 && !s.wvCanStop) {
            tip.add(Component.m_237115_("evsatec.vip.wv.msg.owner_only")
                    .m_130940_(ChatFormatting.RED));
        }
        return tip;
    }

    private void trainingRight(GuiGraphics g, VipStateS2C s, int mx, int my, UUID self) {
        int x = listX;
        int w = listW;
        boolean manage = canManageRoom(s);
        // Managers see the member count against the guest limit; others see a plain title.
        Component header = manage
                ? Component.m_237110_("evsatec.vip.tr.guests", s.members.size(), s.guestLimit)
                : Component.m_237115_("evsatec.vip.tr.guests_title");
        g.m_280614_(f_96547_, GalaxyUi.medium(header), x, cy + 1, 0xFFF2F2F7, true);
        if (manage) {
            // The card drawn behind the edit box brightens its frame while the box has focus.
            boolean focused = invite != null && invite.m_93696_();
            GalaxyUi.card(g, x, cy + 12, w - 66, 18, 0xE0080810, GalaxyColors.fade(GEM, focused ? 0.9f : 0.4f));
            button(g, x + w - 62, cy + 12, 62, 18,
                    Component.m_237115_("evsatec.vip.tr.invite"),
                    GEM, true, true, mx, my, this::sendInvite);
        } else {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.vip.tr.guests_none"),
                    x, cy + 17, w, 0xFF5A5A70);
        }

        // The list scrolls inside its own band with listScroll, independent of the tab scroll
        // array.
        clip(g, listY, listY + listH);
        int y = listY - (int) listScroll;
        int start = y;
        final int rowW = w - 6;

        if (manage) {
            if (s.members.isEmpty()) {
                // With no members, a wrapped note takes their place and its height advances y.
                y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.vip.tr.members_empty"),
                        x + 2, y + 2, rowW - 4, 0xFF5A5A70) + 6;
            }
            for (VipStateS2C.Member m : s.members) {
                memberRow(g, m, x, y, rowW, mx, my);
                y += 22;
            }
            // The invites section follows members in the same scrolled block, so both share one
            // scroll offset.
            y += 4;
        }

        g.m_280614_(f_96547_, GalaxyUi.medium(Component.m_237115_("evsatec.vip.tr.invites")),
                x, y + 2, 0xFFF2F2F7, true);
        y += 14;
        if (s.invites.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.vip.tr.invites_empty"),
                    x + 2, y, rowW - 4, 0xFF5A5A70) + 4;
        }
        for (VipStateS2C.Invite inv : s.invites) {
            inviteRow(g, s, inv, x, y, rowW, mx, my);
            y += 22;
        }

        // Measured from the scrolled start, which gives the list height used to bound listScroll.
        listContentH = y - start;
        unclip(g);
        scrollbar(g, x + w - 3, listY, listH, listContentH, listScroll);
    }

    private void memberRow(GuiGraphics g, VipStateS2C.Member m, int x, int y, int w,
                           int mx, int my) {
        boolean hover = over(mx, my, x, y, w, 20);
        GalaxyUi.card(g, x, y, w, 20, hover ? 0xD0242438 : 0xC0181826, 0x30ffffff);
        PlayerFaceRenderer.m_280354_(g, skin(m.id()), x + 3, y + 2, 16);
        // The kick button takes width only for members inside the room.
        int removeW = f_96547_.m_92852_(Component.m_237115_("evsatec.vip.tr.remove")) + 10;
        int kickW = m.inside() ? f_96547_.m_92852_(Component.m_237115_("evsatec.vip.tr.kick")) + 10 : 0;
        // The name gets what remains. Example: w 200 with remove 50 and kick 40 leaves 74 pixels.
        int nameW = w - 24 - removeW - kickW - 12;
        GalaxyUi.clipped(g, Component.m_237113_(m.name()), x + 23, y + 2, nameW, 0xFFF2F2F7);
        // Presence dot + where they are.
        g.m_280509_(x + 23, y + 13, x + 27, y + 17, m.online() ? 0xFF7CFC72 : 0xFF5A5A70);
        Component where = Component.m_237115_(m.inside() ? "evsatec.vip.tr.inside"
                : m.online() ? "evsatec.vip.tr.online" : "evsatec.vip.tr.offline");
        GalaxyUi.clipped(g, where, x + 30, y + 11, nameW - 7,
                m.inside() ? GEM : 0xFF8A8AA0);
        // Remove needs a confirm click.
        int rx = x + w - removeW - 3;
        button(g, rx, y + 3, removeW, 14, Component.m_237115_("evsatec.vip.tr.remove"),
                0xffff5a5a, false, true, mx, my,
                () -> confirm("rm:" + m.id(), () -> VipClient.send((byte) 14, m.id())));
        // The confirm hint shows only while this row is armed and the pointer is on its remove
        // button.
        if (confirming("rm:" + m.id()) && over(mx, my, rx, y + 3, removeW, 14)) {
            tooltip = List.of(Component.m_237115_("evsatec.vip.ui.confirm_hint2")
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (m.inside()) {
            // Kick needs no confirm and sits directly left of the remove button.
            button(g, rx - kickW - 3, y + 3, kickW, 14,
                    Component.m_237115_("evsatec.vip.tr.kick"), 0xFFFFD54A, false, true, mx, my,
                    () -> VipClient.send((byte) 15, m.id()));
        }
    }

    private void inviteRow(GuiGraphics g, VipStateS2C s, VipStateS2C.Invite inv,
                           int x, int y, int w, int mx, int my) {
        boolean hover = over(mx, my, x, y, w, 20);
        GalaxyUi.card(g, x, y, w, 20, hover ? 0xD0242438 : 0xC0181826, 0x30ffffff);
        PlayerFaceRenderer.m_280354_(g, skin(inv.owner()), x + 3, y + 2, 16);
        // The player counts as here when the room they are in belongs to this invite's owner.
        boolean here = inv.owner().equals(s.inside);
        Component action = Component.m_237115_(here
                ? "evsatec.vip.tr.leave_short" : "evsatec.vip.tr.enter_short");
        int bw = f_96547_.m_92852_(action) + 12;
        GalaxyUi.clipped(g, Component.m_237110_("evsatec.vip.tr.room_of", inv.name()),
                x + 23, y + 2, w - 30 - bw, 0xFFF2F2F7);
        Component state = !inv.usable()
                ? Component.m_237115_("evsatec.vip.tr.room_off")
                : !inv.open() ? Component.m_237115_("evsatec.vip.tr.room_closed")
                : Component.m_237110_("evsatec.vip.tr.room_open", inv.inside());
        GalaxyUi.clipped(g, state, x + 23, y + 11, w - 30 - bw,
                inv.usable() && inv.open() ? 0xFF7CFC72 : 0xFF8A8AA0);
        // Leaving is always allowed; entering needs a usable, open room. The button is outlined
        // while here and filled otherwise.
        boolean can = here || (inv.usable() && inv.open());
        button(g, x + w - bw - 3, y + 3, bw, 14, action,
                here ? 0xffff5a5a : GEM, !here, can, mx, my,
                () -> {
                    if (here) VipClient.send((byte) 12);
                    else VipClient.send((byte) 11, inv.owner());
                });
    }

    private static ResourceLocation skin(UUID id) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = conn != null ? conn.m_104949_(id) : null;
        // Uses the skin of a player the connection knows about, and falls back to the default skin
        // for the UUID when there is no connection or no entry.
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
    }

    private void sendInvite() {
        if (invite == null) return;
        // Surrounding spaces are trimmed, and an empty name sends nothing and keeps the box as is.
        String name = invite.m_94155_().trim();
        if (name.isEmpty()) return;
        VipClient.send((byte) 13, name);
        // The box is cleared only after a send.
        invite.m_94144_("");
    }

    // ---------------- input ----------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The inherited handler runs first, so a claimed click never reaches the hit list.
        if (super.m_6375_(mx, my, button)) return true;
        if (button != 0) return false;
        // Clicking outside the invite field takes its focus away.
        if (invite != null && invite.m_93696_()
                && !GalaxyUi.inside(mx, my, invite.m_252754_(), invite.m_252907_() - 5, invite.m_5711_(), 18)) {
            invite.m_93692_(false);
        }
        // Last registered hit first: the control drawn last is on top.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                // The click sound plays only when a hit matched.
                Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.0F, 0.6F));
                h.run().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // On the training tab only the right-hand list scrolls, 14 pixels per wheel step, clamped
        // to its content height.
        if (tab == 3) {
            if (GalaxyUi.inside(mx, my, listX, listY, listW, listH)) {
                listScroll = Mth.m_14008_(listScroll - delta * 14, 0,
                        Math.max(0, listContentH - listH));
                return true;
            }
            return super.m_6050_(mx, my, delta);
        }
        if (GalaxyUi.inside(mx, my, cx, cy, cw, ch)) {
            // The view height matches each tab's visible area: ch for summary, ch - 18 for shop,
            // ch - 20 for auras. Example: content 500 and view 190 allow offsets 0..310.
            int view = tab == 0 ? ch : tab == 2 ? ch - 20 : ch - 18;
            scroll[tab] = Mth.m_14008_(scroll[tab] - delta * 16, 0,
                    Math.max(0, contentH[tab] - view));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the invite box has focus, key codes 257 and 335 send the invite.
        if (invite != null && invite.m_93696_()
                && (keyCode == 257 || keyCode == 335)) {
            sendInvite();
            return true;
        }
        // 1-4 switch tabs unless the invite field has focus.
        if (invite != null && invite.m_93696_()) return super.m_7933_(keyCode, scanCode, modifiers);
        if (keyCode >= 49 && keyCode <= 52) {
            // Key codes 49..52 map to tabs 0..3; code 50 gives tab 1, the shop.
            setTab((byte) (keyCode - 49));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (invite != null) invite.m_94120_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
