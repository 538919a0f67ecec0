/*
 * Client-side auction house screen: it reads cached server data from AuctionClient, draws it, and
 * turns clicks, keys and the mouse wheel into AuctionActionC2S requests sent back through
 * AuctionClient. State is shared between drawing and input: each draw pass fills a pending click
 * list and a tooltip, and finish() swaps them in, so input always acts on the last frame that was
 * fully drawn. Server replies reach the screen through onState, onPage, onSell and onNotice, which
 * adjust tab, page, scroll and selection and may call refresh() to re-request the current view.
 * m_7856_ computes the layout fields and builds the three edit boxes that every draw helper and
 * input handler reads.
 */
package com.evsatec.client.ah;

import com.evsatec.ah.AuctionActionC2S;
import com.evsatec.ah.AuctionPageS2C;
import com.evsatec.ah.AuctionSellS2C;
import com.evsatec.ah.AuctionStateS2C;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The auction house screen: browse, own listings, claims and a sell tab, drawn with {@link GalaxyUi}.
 *
 * <p>Everything clickable is registered as a hit while drawing; clicks are resolved in {@code m_6375_} by
 * walking that list from the last entry to the first, so whatever was drawn last receives the click.
 * Tooltips are collected per frame the same way.</p>
 *
 * <p>Scrolling lists are clipped to their viewport, and hits registered inside a clip are cut to it, so
 * content scrolled out of view can neither paint over neighbouring panes nor receive clicks.</p>
 */
public class AuctionScreen extends Screen {
    // ---- Palette / layout constants ----
    private static final int GEM = 0xFFC68CFF;
    /**
     * Height of the tabs, the search and price frames, and the base for the action-bar buttons
     * (TAB_H + 2 = 18 px).
     */
    private static final int TAB_H = 16;
    /**
     * Card height; with GAP it gives the grid's row pitch of 32 px, which contentH is built from.
     */
    private static final int CARD_H = 28;
    private static final int GAP = 4;
    /**
     * Inventory cell size; nine cells make the 162 px column that the technique and combo lists
     * reuse.
     */
    private static final int SLOT = 18;
    /** Row height of the sell pickers. */
    private static final int ROW_H = 18;
    /**
     * Width of the form's left label column; the form's controls start at rightX + LABEL_W.
     */
    private static final int LABEL_W = 56;
    /** Two-stage buttons for the destructive acts: first click arms, second click (within this many ms) commits. */
    private static final long CONFIRM_MS = 4000;
    /**
     * m_86600_ runs the browse search once this much time has passed since the last keystroke.
     */
    private static final long SEARCH_DELAY_MS = 300;
    /**
     * A toast stays fully opaque until TOAST_MS, fades over TOAST_FADE_MS, and is removed once
     * both have passed (4100 ms).
     */
    private static final long TOAST_MS = 3_600;
    private static final long TOAST_FADE_MS = 500;

    /**
     * Values of sellKind; SELL_KI and SELL_COMBO are also passed as the kind argument from the
     * option rows to pickOption.
     */
    private static final int SELL_NONE = 0, SELL_ITEM = 1, SELL_KI = 2, SELL_COMBO = 3;
    private static final ItemStack KI_ICON = new ItemStack(Items.f_42593_);
    private static final ItemStack STRIKE_ICON = new ItemStack(Items.f_42585_);
    private static final ItemStack COMBO_ICON = new ItemStack(Items.f_42686_);

    // ---- Click registry + tooltip of the current frame ----
    private record Hit(int x, int y, int w, int h, Runnable run) {}
    /** One notice line; {@code ok} marks a success. */
    private record Toast(Component text, boolean ok, long at) {}
    /** Resolved sell-tab selection for the form: icon + name + tooltip + stack size (items only). */
    private record Picked(ItemStack icon, Component title, List<Component> tooltip, int count, boolean item) {}

    /**
     * hits is the list clicks search; pending is filled while drawing and copied into hits in
     * finish(), so a click never sees a half-built list.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> pending = new ArrayList<>();
    /**
     * At most three notices, oldest first; onNotice trims and renderToasts expires them.
     */
    private final List<Toast> toasts = new ArrayList<>();
    /**
     * The last assignment in a pass wins, so helpers drawn later (the action bar, the form)
     * override a card's tooltip.
     */
    private @Nullable List<Component> tooltip;
    /**
     * Sentinel values mean no clip is active; while a clip is set, hit() cuts rectangles to the
     * band and over() rejects points outside it.
     */
    private int clipTop = Integer.MIN_VALUE, clipBottom = Integer.MAX_VALUE;

    // ---- Persistent UI state ----
    private byte tab;                       // 0..3
    /**
     * page, selected, scroll and contentH are all indexed by view(): 0 browse, 1 own listings, 2
     * claims.
     */
    private final int[] page = new int[3];  // 0 browse, 1 mine, 2 claims
    /**
     * An empty string means no card is selected; both find overloads return null for it.
     */
    private final String[] selected = {"", "", ""};
    /** Document scroll (px) of the card grid — browse / mine / claims each keep their own. */
    private final double[] scroll = new double[3];
    /** Total content height of each grid from the last frame, so the wheel can clamp. */
    private final int[] contentH = new int[3];
    /**
     * kindFilter is 0..3 and curFilter 0..2, matching the pill loops; sort cycles through 0..3.
     */
    private int kindFilter, curFilter, sort;
    /**
     * Zero means no search is waiting; any other value is when the search text last changed.
     */
    private long searchChangedAt;
    /**
     * Text of the last search sent; it stands in when the box does not exist yet and stops repeat
     * requests for unchanged text.
     */
    private String lastSearch = "";
    /**
     * Id of the armed two-stage button, or empty when none is armed; confirmAt records when it was
     * armed.
     */
    private String confirmId = "";
    private long confirmAt;
    // Sell-tab draft
    private int sellKind = SELL_NONE, sellSlot = -1;
    /**
     * Items are identified by sellSlot (sellId stays empty); techniques and combos by sellId
     * (sellSlot stays -1).
     */
    private String sellId = "";
    /**
     * 0 lists for gems; any other value lists for money, as priceText and affords read it.
     */
    private byte sellCurrency = 0;
    /** Scroll offset of the techniques / combos pane on the sell tab. */
    private double sellScroll;
    /**
     * Measured by sellLists on every draw so the wheel handler can clamp sellScroll.
     */
    private int sellContentH;

    // ---- Widgets ----
    private @Nullable EditBox search;
    private @Nullable EditBox price;
    private @Nullable EditBox amount;

    // ---- Layout (recomputed in m_7856_, read by the renderer) ----
    private int px, py, pw, ph, cx, cy, cw, barY;
    /**
     * Derived rectangles: the sell tab's inventory origin, its list band, and the right-hand form
     * column.
     */
    private int invX, invY, listTop, listBottom, rightX, rightW;
    // Sell-tab form rows and the browse search width
    private int amountY, curY, priceY, searchW;

    /**
     * The requested tab is clamped, so for example 7 opens the sell tab (3) and -1 opens browse.
     */
    public AuctionScreen(byte tab) {
        super(Component.m_237115_("evsatec.ah.title"));
        this.tab = (byte) Mth.m_14045_(tab, 0, 3);
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 460x300 and keeps a 6 px margin on each side of smaller windows;
        // for example a 500 px wide window gives pw 460, px 20, cx 30 and cw 440.
        pw = Math.min(f_96543_ - 12, 460);
        ph = Math.min(f_96544_ - 12, 300);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        cx = px + 10;
        cw = pw - 20;
        // Content starts 58 px below the panel top, below the title, the header row at py + 24 and
        // the tab row at py + 38.
        cy = py + 58;
        // The action bar takes the bottom 26 px; listTab ends the grid GAP above it.
        barY = py + ph - 26;

        // Sell tab: inventory with the technique / combo lists below it in a 162px column, form to the right.
        invX = cx;
        invY = cy + 11;
        // Four rows of 18 px, the 4 px hotbar gap and 6 px of spacing put the lists 82 px below
        // invY.
        listTop = invY + 4 * SLOT + GAP + 6;
        listBottom = py + ph - 8;
        // The form starts 14 px to the right of the 162 px left column and is kept at least 60 px
        // wide.
        rightX = cx + 162 + 14;
        rightW = Math.max(60, (cx + cw) - rightX);
        // Amount, currency and price rows are 20 px apart.
        amountY = cy + 36;
        curY = amountY + 20;
        priceY = curY + 20;

        // Leaves room for the 104 px sort button plus 76 px for the refresh button, clamped to
        // 80..160; cw 440 gives 260 and so 160, while cw 250 gives 70 and so 80.
        searchW = Math.max(80, Math.min(160, cw - 104 - 76));

        // Widgets are rebuilt on every re-init (resize); keep what was typed.
        String keepSearch = search != null ? search.m_94155_() : lastSearch;
        String keepPrice = price != null ? price.m_94155_() : "";
        String keepAmount = amount != null ? amount.m_94155_() : "";

        EditBox s = new EditBox(this.f_96547_, cx + 5, cy + 3, searchW - 10, 10, Component.m_237115_("evsatec.ah.ui.search"));
        s.m_94182_(false);
        s.m_94199_(48);
        s.m_94202_(0xFFFFFF);
        s.m_257771_(Component.m_237115_("evsatec.ah.ui.search").m_130938_(st -> st.m_178520_(0x6A6A80)));
        s.m_94144_(keepSearch);
        // Debounced: the search runs once typing pauses (see m_86600_).
        s.m_94151_(v -> searchChangedAt = System.currentTimeMillis());
        search = m_142416_(s);

        EditBox p = new EditBox(this.f_96547_, rightX + LABEL_W + 5, priceY + 3, Math.max(20, rightW - LABEL_W - 10), 10,
                Component.m_237115_("evsatec.ah.ui.price"));
        p.m_94182_(false);
        p.m_94199_(16);
        p.m_94202_(0xFFFFFF);
        // The predicate accepts only digit strings, including the empty one, so parsePrice sees
        // nothing but digits or an empty box.
        p.m_94153_(v -> v.matches("[0-9]*"));
        p.m_257771_(Component.m_237115_("evsatec.ah.ui.price_hint").m_130938_(st -> st.m_178520_(0x6A6A80)));
        p.m_94144_(keepPrice);
        price = m_142416_(p);

        // Sits between the "-" and "+" buttons that sellForm draws at ax and ax + 48.
        EditBox a = new EditBox(this.f_96547_, rightX + LABEL_W + 20, amountY + 3, 22, 10, Component.m_237115_("evsatec.ah.ui.amount"));
        a.m_94182_(false);
        a.m_94199_(2);
        a.m_94202_(0xFFFFFF);
        a.m_94153_(v -> v.matches("[0-9]*"));
        a.m_94144_(keepAmount);
        amount = m_142416_(a);

        // Hides the boxes the current tab does not use, then fetches data if nothing is cached for
        // this tab.
        updateWidgets();
        requestIfMissing();
    }

    /** The search box lives on browse, the price box on the sell tab; the amount box only while an item is the pick. */
    private void updateWidgets() {
        // Tab 0 is browse and tab 3 the sell tab; tabs 1 and 2 show no edit box.
        boolean browse = tab == 0;
        boolean sell = tab == 3;
        show(search, browse);
        show(price, sell);
        show(amount, sell && sellKind == SELL_ITEM);
    }

    private static void show(@Nullable EditBox box, boolean on) {
        if (box == null) return;
        // Visibility and activity are switched together; hiding also drops focus, so a hidden box
        // does not count as typing in m_7933_.
        box.f_93624_ = on;
        box.f_93623_ = on;
        if (!on) box.m_93692_(false);
    }

    // =======================================================================
    //  Server messages (wired from AuctionClient)
    // =======================================================================

    void onState(AuctionStateS2C msg) {
        // Sends no request (request = false): the message itself drives the tab change. A negative
        // tab or a closed state leaves the tab alone.
        if (msg.open && msg.tab >= 0) setTab(msg.tab, false);
    }

    void onPage(AuctionPageS2C msg) {
        // Views outside 0..2 are ignored; the scroll is clamped between 0 and the content height
        // measured on the last frame for that view.
        if (msg.view < 0 || msg.view >= 3) return;
        page[msg.view] = msg.page;
        scroll[msg.view] = Mth.m_14008_(scroll[msg.view], 0, Math.max(0, contentH[msg.view]));
    }

    void onSell(AuctionSellS2C msg) {
        // Drop a selection the server no longer offers or now blocks.
        if (sellKind == SELL_KI && find(msg.techniques, sellId) == null) clearSell();
        if (sellKind == SELL_COMBO && find(msg.combos, sellId) == null) clearSell();
        // Slot n corresponds to bit n of blockedSlots; slot 5, for example, tests 1L << 5 = 32. A
        // slot of -1 is skipped by the sellSlot >= 0 check.
        if (sellKind == SELL_ITEM && sellSlot >= 0 && (msg.blockedSlots & (1L << sellSlot)) != 0) clearSell();
    }

    /**
     * A notice toast from the server. On success the sell draft (or the selection on the other tabs) is
     * cleared; the current view is always refreshed.
     */
    void onNotice(Component text, boolean ok) {
        long now = System.currentTimeMillis();
        // A repeated notice replaces its older copy instead of stacking.
        toasts.removeIf(t -> t.ok() == ok && t.text().getString().equals(text.getString()));
        toasts.add(new Toast(text, ok, now));
        while (toasts.size() > 3) toasts.remove(0);

        // Forget the draft (or the selection on the other tabs) so a second click can never hit a card
        // that no longer exists.
        if (ok) {
            if (tab == 3) {
                clearSell();
                // Only the price is wiped; the amount box keeps its value until the next pick.
                if (price != null) price.m_94144_("");
            } else {
                selected[view()] = "";
            }
        }
        // Runs for failures too, so the view reflects the server after every notice.
        refresh();
    }

    private byte view() {
        // Clamping maps the sell tab (3) to view 2; callers that care about the sell tab test tab
        // == 3 first.
        return (byte) Mth.m_14045_(tab, 0, 2);
    }

    // =======================================================================
    //  Data requests
    // =======================================================================

    private int filters() {
        // Combines the three browse filter indices into the single int field of the request.
        return AuctionActionC2S.filters(kindFilter, curFilter, sort);
    }

    private String searchText() {
        // Trimmed, so leading or trailing spaces do not change the search.
        return search == null ? lastSearch : search.m_94155_().trim();
    }

    private void requestBrowse() {
        // Carries the current browse page, the combined filters and the search text.
        AuctionClient.send(new AuctionActionC2S((byte) 1, page[0], filters(), 0, 0L, searchText()));
    }

    private void refresh() {
        // One request per tab, using that view's stored page; the sell tab sends a request with no
        // page.
        switch (tab) {
            case 0 -> requestBrowse();
            case 1 -> AuctionClient.send(new AuctionActionC2S((byte) 2, page[1], 0, 0, 0L, ""));
            case 2 -> AuctionClient.send(new AuctionActionC2S((byte) 3, page[2], 0, 0, 0L, ""));
            case 3 -> AuctionClient.send(AuctionActionC2S.of((byte) 4));
        }
    }

    /** Asks for the current view's data when nothing is cached and no request is in flight. */
    private void requestIfMissing() {
        // AuctionClient.expectingList marks a request still awaiting its reply, so re-entering the
        // screen does not send a second one.
        if (AuctionClient.expectingList) return; // a reply is already on its way
        if (tab == 3) {
            if (AuctionClient.sell == null) refresh();
        } else if (AuctionClient.pages[view()] == null) {
            refresh();
        }
    }

    private void setTab(byte t, boolean request) {
        // Any tab switch disarms a pending confirm. Re-selecting the sell tab still refreshes,
        // while re-selecting a list tab does not.
        byte nt = (byte) Mth.m_14045_(t, 0, 3);
        boolean changed = nt != tab;
        tab = nt;
        confirmId = "";
        updateWidgets();
        if (request && (changed || tab == 3)) refresh();
    }

    private void changePage(byte view, int p) {
        // Negative pages are clamped to 0; scroll and selection are reset because the new page
        // holds different cards.
        page[view] = Math.max(0, p);
        scroll[view] = 0;
        selected[view] = "";
        refresh();
    }

    // =======================================================================
    //  Primitives
    // =======================================================================

    /** Registers a clickable rect for the next clicks, cut to the current clip band. */
    private void hit(int x, int y, int w, int h, Runnable run) {
        // For y 90, h 28 and a clip of 100..200 the stored rect is y 100, h 18; a rect lying
        // wholly outside the band, or with zero width, is dropped.
        int y0 = Math.max(y, clipTop), y1 = Math.min(y + h, clipBottom);
        if (y1 <= y0 || w <= 0) return;
        pending.add(new Hit(x, y0, w, y1 - y0, run));
    }

    private boolean over(int mx, int my, int x, int y, int w, int h) {
        // Also requires the point to be inside the active clip band, so a card scrolled under the
        // pane edge shows no hover.
        return mx >= x && mx < x + w && my >= y && my < y + h && my >= clipTop && my < clipBottom;
    }

    private void clip(GuiGraphics g, int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
        // The clip spans the full panel width; only its vertical band is also recorded for hit()
        // and over().
        g.m_280588_(px, top, px + pw, bottom);
    }

    private void unclip(GuiGraphics g) {
        g.m_280618_();
        // Restores the sentinels so later hits and hover tests are not cut.
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /**
     * A framed button: filled or outlined in its color, brighter on hover, grey when disabled. An enabled
     * button with an action registers it as a hit.
     */
    private void button(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
                        boolean filled, boolean enabled, int mx, int my, @Nullable Runnable action) {
        // Disabled buttons never show hover; the colour passed in is replaced by grey.
        boolean hover = enabled && over(mx, my, x, y, w, h);
        int c = enabled ? color : 0xFF5A5A70;
        int bg;
        // Filled buttons blend 42% of the way toward their colour, 62% on hover; outlined ones get
        // a 22% tint only while hovered.
        if (filled) bg = GalaxyColors.lerpArgb(0xE0101418, c & 0xFFFFFF | 0xE0000000, hover ? 0.62f : 0.42f);
        else bg = hover ? GalaxyColors.lerpArgb(0xD8101418, c & 0xFFFFFF | 0xD8000000, 0.22f)
                : 0xC8101418;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c | 0xFF000000, hover ? 1f : filled ? 0.85f : 0.5f));
        if (hover || filled) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(c | 0xFF000000, 0f),
                    GalaxyColors.fade(c | 0xFF000000, hover ? 1f : 0.6f));
        }
        int tc = enabled ? (hover || filled ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        // Long labels are clipped to the button instead of bleeding past its edge.
        int tw = f_96547_.m_92852_(label);
        // A label wider than the button minus 6 px is clipped from the left edge; a shorter one is
        // centred.
        if (tw > w - 6) GalaxyUi.clipped(g, label, x + 3, y + (h - 8) / 2, w - 6, tc);
        else g.m_280614_(f_96547_, label, x + (w - tw) / 2, y + (h - 8) / 2, tc, true);
        // Disabled buttons or buttons without an action register nothing, so a click there falls
        // through to any earlier hit underneath.
        if (enabled && action != null) hit(x, y, w, h, action);
    }

    /** Two-stage commit: the first call arms {@code id}, a second one within {@link #CONFIRM_MS} runs the action. */
    private void confirm(String id, Runnable action) {
        long now = System.currentTimeMillis();
        // First click at time t arms the id; a second click at t + 3 s runs the action, while one
        // at t + 5 s only re-arms it. Clicking another id also re-arms.
        if (id.equals(confirmId) && now - confirmAt < CONFIRM_MS) {
            confirmId = "";
            action.run();
        } else {
            confirmId = id;
            confirmAt = now;
        }
    }

    private boolean confirming(String id) {
        // Lets the renderers swap labels to the confirm text; after 4 s without a second click the
        // label reverts on its own.
        return id.equals(confirmId) && System.currentTimeMillis() - confirmAt < CONFIRM_MS;
    }

    /** Draws the small pixel gem icon (8x7) in {@link #GEM}. */
    private static void gem(GuiGraphics g, int x, int y) {
        // Darker and lighter variants of GEM give the outline and highlight of the pixel icon.
        int dark = 0xFF000000 | GalaxyColors.shade(GEM & 0xFFFFFF, 0.55f);
        int light = 0xFF000000 | GalaxyColors.lerp(GEM & 0xFFFFFF, 0xFFFFFF, 0.55f);
        g.m_280509_(x + 1, y + 1, x + 7, y + 3, dark);
        g.m_280509_(x, y + 2, x + 8, y + 4, dark);
        g.m_280509_(x + 1, y + 4, x + 7, y + 5, dark);
        g.m_280509_(x + 2, y + 5, x + 6, y + 6, dark);
        g.m_280509_(x + 3, y + 6, x + 5, y + 7, dark);
        g.m_280509_(x + 2, y + 2, x + 6, y + 3, GEM);
        g.m_280509_(x + 1, y + 3, x + 7, y + 4, GEM);
        g.m_280509_(x + 3, y + 4, x + 5, y + 6, GEM);
        g.m_280509_(x + 2, y + 1, x + 4, y + 2, light);
        g.m_280509_(x + 2, y + 2, x + 3, y + 3, light);
    }

    /** Draw {@code <icon> <amount>} and return the advance. */
    private int priceTag(GuiGraphics g, byte currency, long amount, int x, int y, int textColor) {
        // Currency 0 draws the gem icon and any other value the coin; the returned advance is 10
        // px of icon plus the text width.
        if (currency == 0) gem(g, x, y);
        else GalaxyUi.coin(g, x, y);
        Component t = Component.m_237113_(Numbers.full(amount));
        g.m_280614_(f_96547_, t, x + 10, y, textColor, true);
        return 10 + f_96547_.m_92852_(t);
    }

    private static MutableComponent priceText(byte currency, long amount) {
        // Currency 0 picks the gems key and colour; everything else is shown as money.
        boolean gems = currency == 0;
        return Component.m_237110_(gems ? "evsatec.ah.price.gems" : "evsatec.ah.price.money", Numbers.full(amount))
                .m_130938_(st -> st.m_178520_(gems ? 0xC68CFF : 0xFFD54A));
    }

    private static MutableComponent timeLeft(long ms) {
        if (ms <= 0) return Component.m_237115_("evsatec.ah.time.ended");
        // 3,720,000 ms is 62 min and gives the hours-minutes key with 1 and 2; 90,000,000 ms is
        // 1500 min and gives days-hours with 1 and 1; 30,000 ms rounds down to 0 min but shows as
        // 1.
        long min = Math.max(0, ms / 60_000L);
        if (min >= 24 * 60) return Component.m_237110_("evsatec.ah.time.dh", min / (24 * 60), (min / 60) % 24);
        if (min >= 60) return Component.m_237110_("evsatec.ah.time.hm", min / 60, min % 60);
        return Component.m_237110_("evsatec.ah.time.m", Math.max(1, min));
    }

    /** Item / technique / combo accent, shared by card stripes and browse filter pills. */
    private static int kindColor(byte kind) {
        // Kind 1 and kind 2 get their own accents; kind 0 and any other value share the default.
        return switch (kind) {
            case 1 -> 0xFF7FE0FF;
            case 2 -> GEM;
            default -> 0xFFFFB84D;
        };
    }

    private boolean affords(AuctionStateS2C s, byte currency, long amount) {
        // Currency 0 compares against gems on hand, any other value against zeni.
        return currency == 0 ? s.gems >= amount : s.zeni >= amount;
    }

    private void scrollbar(GuiGraphics g, int x, int top, int h, int content, double offset, int color) {
        // Nothing is drawn when the content fits. For h 100 and content 400 the thumb is 25 px; at
        // offset 150 of the 300 px range it sits 37 px below top.
        if (content <= h) return;
        g.m_280509_(x, top, x + 3, top + h, 0x40000000);
        int thumb = Math.max(12, h * h / content);
        int ty = top + (int) ((h - thumb) * (offset / Math.max(1, content - h)));
        g.m_280509_(x, ty, x + 3, ty + thumb, GalaxyColors.fade(color, 0.8f));
    }

    private static @Nullable AuctionPageS2C.Entry find(@Nullable AuctionPageS2C page, String id) {
        // Returns null for a missing page or an empty id, so an empty selection never matches a
        // card.
        if (page == null || id == null || id.isEmpty()) return null;
        for (AuctionPageS2C.Entry e : page.entries) if (e.id().equals(id)) return e;
        return null;
    }

    private static @Nullable AuctionSellS2C.Option find(List<AuctionSellS2C.Option> list, String id) {
        // Same matching by id over the sell options; an empty draft id never matches.
        if (id == null || id.isEmpty()) return null;
        for (AuctionSellS2C.Option o : list) if (o.id().equals(id)) return o;
        return null;
    }

    // =======================================================================
    //  Render
    // =======================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The pending hits and the tooltip are rebuilt from nothing on every pass.
        pending.clear();
        tooltip = null;

        GalaxyUi.dim(g, f_96543_, f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 18, 0xFFFFB84D, GEM, 1f);
        GalaxyUi.centered(g, GalaxyUi.bold(f_96539_), px + pw / 2, py + 5, 0xFFF2F2F7);

        AuctionStateS2C s = AuctionClient.state;
        // While no state has arrived, only the title and a loading line are drawn; finish() then
        // replaces the hit list with an empty one, so nothing but the edit boxes reacts to clicks.
        if (s == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.ah.ui.loading"), px + pw / 2, py + ph / 2,
                    0xFF8A8AA0);
            finish(g, mouseX, mouseY, partialTick);
            return;
        }

        header(g, s);
        tabs(g, s, mouseX, mouseY);
        // Content is drawn after the tabs, so its hits are registered later and take precedence
        // where they overlap.
        if (tab == 3) sellTab(g, s, mouseX, mouseY);
        else listTab(g, s, mouseX, mouseY);
        finish(g, mouseX, mouseY, partialTick);
    }

    /** Widgets + notice toasts over a completed frame, commit this frame's hit list, then the tooltip. */
    private void finish(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // The edit boxes are drawn over the finished panel before the toasts.
        super.m_88315_(g, mouseX, mouseY, pt);
        // Notices sit in the lower part of the panel and stack downward.
        renderToasts(g, px + pw / 2 - 120, py + ph - 70, 240);
        // Replaces last frame's hits with this frame's in one step; clicks between passes use this
        // list.
        hits.clear();
        hits.addAll(pending);
        if (tooltip != null && !tooltip.isEmpty()) {
            // Above every rendered widget and card of this frame.
            g.m_280168_().m_85836_();
            // Pushed forward past the toasts (300) and the blocked-slot overlay (250).
            g.m_280168_().m_252880_(0, 0, 400);
            g.m_280666_(f_96547_, tooltip, mouseX, mouseY);
            g.m_280168_().m_85849_();
        }
    }

    /** Notices, oldest first, fading in and out; expired ones drop off the list. */
    private void renderToasts(GuiGraphics g, int x, int y, int w) {
        long now = System.currentTimeMillis();
        // Expired notices are dropped here, on the draw pass, rather than on a timer.
        toasts.removeIf(t -> now - t.at() > TOAST_MS + TOAST_FADE_MS);
        if (toasts.isEmpty()) return;
        // Drawn above the rest of the frame.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        int cy0 = y;
        for (Toast t : toasts) {
            long age = now - t.at();
            // Fades in over the first 120 ms and out after TOAST_MS; at age 60 alpha is 0.5, and
            // at age 3850 it is 1 - 250/500 = 0.5.
            float a = age < 120 ? age / 120f : age > TOAST_MS ? 1f - (age - TOAST_MS) / (float) TOAST_FADE_MS : 1f;
            // Nearly invisible toasts are skipped without taking space, so the ones below move up.
            if (a < 0.12f) continue;
            // Wrapped, and the card grows to fit.
            List<FormattedCharSequence> lines = f_96547_.m_92923_(t.text(), w - 14);
            // 10 px per wrapped line plus 6 px of padding; two lines give a 26 px card.
            int h = lines.size() * 10 + 6;
            int color = t.ok() ? 0xFF7CFC72 : 0xFFFF5A5A;
            GalaxyUi.card(g, x, cy0, w, h, GalaxyColors.fade(0xF0101018, a), GalaxyColors.fade(color, 0.55f * a));
            g.m_280509_(x + 1, cy0 + 1, x + 3, cy0 + h - 1, GalaxyColors.fade(color, a));
            int textColor = GalaxyColors.fade(0xFFF2F2F7, a);
            for (int i = 0; i < lines.size(); i++)
                g.m_280649_(f_96547_, lines.get(i), x + 8, cy0 + 4 + i * 10, textColor, true);
            // Toasts stack downward with 3 px between them.
            cy0 += h + 3;
        }
        g.m_280168_().m_85849_();
    }

    /** Zeni / gems on hand, slot usage, items waiting to be collected. */
    private void header(GuiGraphics g, AuctionStateS2C s) {
        // Gems on the left, then zeni placed after the measured width of the gem amount plus 12
        // px.
        int y = py + 24;
        int x = cx;
        gem(g, x, y + 1);
        Component gems = GalaxyUi.medium(Component.m_237113_(Numbers.full(s.gems)));
        g.m_280614_(f_96547_, gems, x + 11, y + 1, GEM, true);
        x += 11 + f_96547_.m_92852_(gems) + 12;
        GalaxyUi.coin(g, x, y + 1);
        Component zeni = GalaxyUi.medium(Component.m_237113_(Numbers.full(s.zeni)));
        g.m_280614_(f_96547_, zeni, x + 11, y + 1, 0xFFFFD54A, true);

        // Right side: listing slots + pending claims.
        int right = cx + cw;
        Component info = Component.m_237110_("evsatec.ah.ui.header", s.myListings, s.maxListings, s.claims);
        // Right-aligned by measuring the text against the content's right edge.
        g.m_280614_(f_96547_, info, right - f_96547_.m_92852_(info), y + 1, 0xFF8A8AA0, false);

        // The closed notice is centred in the same row, between the balances and the slot info.
        if (!s.enabled) {
            Component off = Component.m_237115_("evsatec.ah.ui.closed");
            GalaxyUi.centered(g, off, px + pw / 2, y + 1, 0xFFFF5A5A);
        }
    }

    /** Four tabs; the active one is highlighted and underlined. */
    private void tabs(GuiGraphics g, AuctionStateS2C s, int mx, int my) {
        int y = py + 38;
        // Four tabs and three 3 px gaps fill cw; cw 440 gives 107 px tabs.
        int w = (cw - 9) / 4;
        for (int i = 0; i < 4; i++) {
            int x = cx + i * (w + 3);
            boolean sel = tab == i;
            boolean hover = over(mx, my, x, y, w, TAB_H);
            GalaxyUi.card(g, x, y, w, TAB_H,
                    sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                    sel ? GalaxyColors.fade(0xFFFFB84D, 0.95f) : 0x30FFFFFF);
            if (sel) g.m_280509_(x + 1, y + TAB_H - 2, x + w - 1, y + TAB_H - 1, 0xFFFFB84D);

            Component label = switch (i) {
                case 0 -> Component.m_237115_("evsatec.ah.tab.browse");
                case 1 -> Component.m_237110_("evsatec.ah.tab.mine", s.myListings);
                case 2 -> Component.m_237110_("evsatec.ah.tab.claims", s.claims);
                default -> Component.m_237115_("evsatec.ah.tab.sell");
            };
            // An unselected claims tab turns yellow while anything is waiting to be collected.
            int color = sel ? 0xFFFFFFFF : i == 2 && s.claims > 0 ? 0xFFFFD54A : 0xFF8A8AA0;
            // Labels are clipped to the tab instead of overflowing it.
            GalaxyUi.clipped(g, label, x + Math.max(3, (w - f_96547_.m_92852_(label)) / 2), y + 4, w - 6, color);
            byte t = (byte) i;
            // Each tab click switches tabs and asks for that tab's data.
            hit(x, y, w, TAB_H, () -> setTab(t, true));
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Browse / My listings / Claims (one card grid)
    // ---------------------------------------------------------------------------------------

    private void listTab(GuiGraphics g, AuctionStateS2C s, int mx, int my) {
        byte view = view();
        AuctionPageS2C page = AuctionClient.pages[view];

        // Search + filters live on the browse view only.
        if (tab == 0) browseControls(g, mx, my);
        // Browse reserves 36 px for the search row (cy..cy+16) and the pill row (cy+19..cy+32).
        int top = tab == 0 ? cy + 36 : cy;
        int bottom = barY - GAP;

        if (page == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.ah.ui.loading"), cx + cw / 2, top + 12, 0xFF8A8AA0);
        } else if (page.entries.isEmpty()) {
            String key = switch (view) {
                case 1 -> "evsatec.ah.ui.empty_mine";
                case 2 -> "evsatec.ah.ui.empty_claims";
                // Browse chooses between two empty messages: one with no search text and both
                // filters at 0, another whenever any filter or search is set.
                default -> searchText().isEmpty() && kindFilter == 0 && curFilter == 0
                        ? "evsatec.ah.ui.empty_browse" : "evsatec.ah.ui.empty_search";
            };
            GalaxyUi.centered(g, Component.m_237115_(key), cx + cw / 2, top + 12, 0xFF5A5A70);
        } else {
            grid(g, s, page, view, top, bottom, mx, my);
        }

        // Drawn even while loading; with no page the pager shows page 1 of 1 and both arrows stay
        // disabled.
        actionBar(g, s, page, view, mx, my);
    }

    /** Search box + sort toggle + kind / currency filter pills (browse only). */
    private void browseControls(GuiGraphics g, int mx, int my) {
        // Search box chrome (the EditBox itself is positioned in m_7856_).
        boolean focused = search != null && search.m_93696_();
        // The frame border lights up while the search box is focused.
        GalaxyUi.card(g, cx, cy, searchW, TAB_H, 0xC0101018, focused ? GalaxyColors.fade(0xFFFFB84D, 0.9f) : 0x40FFFFFF);

        // Sort toggle top-right, explicit refresh beside it.
        int sortW = 104;
        int sx = cx + cw - sortW;
        Component sortLabel = Component.m_237110_("evsatec.ah.ui.sort",
                Component.m_237115_("evsatec.ah.ui.sort." + sort));
        button(g, sx, cy, sortW, TAB_H, sortLabel, 0xFFFFB84D, false, true, mx, my, () -> {
            // Cycles 0, 1, 2, 3, 0; any filter or sort change goes back to page 0 and the top of
            // the grid.
            sort = (sort + 1) & 3;
            page[0] = 0;
            scroll[0] = 0;
            requestBrowse();
        });
        Component refresh = Component.m_237115_("evsatec.ah.ui.refresh");
        int rw = f_96547_.m_92852_(refresh) + 12;
        button(g, sx - rw - GAP, cy, rw, TAB_H, refresh, 0xFF8A8AA0, false, true, mx, my, this::refresh);

        // Filter pills: kind, then currency.
        int x = cx;
        int y = cy + 19;
        for (int k = 0; k < 4; k++) {
            Component label = Component.m_237115_("evsatec.ah.ui.kind." + k);
            int w = f_96547_.m_92852_(label) + 12;
            boolean sel = kindFilter == k;
            int kk = k;
            // Selected pill 0 uses the panel accent and selected pill k (k >= 1) uses the accent
            // of kind k - 1; unselected pills are grey outlines.
            button(g, x, y, w, 13, label, sel ? (k == 0 ? 0xFFFFB84D : kindColor((byte) (k - 1))) : 0xFF8A8AA0,
                    sel, true, mx, my, () -> {
                        kindFilter = kk;
                        page[0] = 0;
                        scroll[0] = 0;
                        requestBrowse();
                    });
            // Each pill is its label width plus 12 px, with 3 px between pills.
            x += w + GAP - 1;
        }
        x += 10; // second group
        for (int c = 0; c < 3; c++) {
            Component label = Component.m_237115_("evsatec.ah.ui.cur." + c);
            int w = f_96547_.m_92852_(label) + 12;
            boolean sel = curFilter == c;
            int cc = c;
            // Pill 1 uses the gem colour, pill 2 gold and pill 0 the panel accent.
            int color = c == 1 ? GEM : c == 2 ? 0xFFFFD54A : 0xFFFFB84D;
            button(g, x, y, w, 13, label, sel ? color : 0xFF8A8AA0, sel, true, mx, my, () -> {
                curFilter = cc;
                page[0] = 0;
                scroll[0] = 0;
                requestBrowse();
            });
            x += w + GAP - 1;
        }
    }

    private void grid(GuiGraphics g, AuctionStateS2C s, AuctionPageS2C page, byte view,
                      int top, int bottom, int mx, int my) {
        // Column count follows the pane width.
        int cols = cw >= 400 ? 4 : cw >= 290 ? 3 : 2;
        int colW = (cw - 6 - GAP * (cols - 1)) / cols;
        clip(g, top, bottom);
        // All card positions are shifted up by the view's own scroll.
        int y0 = top - (int) scroll[view];
        long now = AuctionClient.serverNow();
        for (int i = 0; i < page.entries.size(); i++) {
            AuctionPageS2C.Entry e = page.entries.get(i);
            int x = cx + (i % cols) * (colW + GAP);
            int y = y0 + (i / cols) * (CARD_H + GAP);
            // Partly visible cards are still drawn and left to the clip; only wholly hidden ones
            // are skipped, and they register no hits.
            if (y + CARD_H < top || y > bottom) continue; // scrolled out of view
            card(g, s, e, view, x, y, colW, mx, my, now);
        }
        // Ten entries in four columns make (10 + 3) / 4 = 3 rows, so contentH is 96 px.
        int rows = (page.entries.size() + cols - 1) / cols;
        contentH[view] = rows * (CARD_H + GAP);
        unclip(g);
        // Drawn after unclip so the bar is not cut by the band.
        scrollbar(g, cx + cw - 3, top, bottom - top, contentH[view], scroll[view], 0xFFFFB84D);
    }

    private void card(GuiGraphics g, AuctionStateS2C s, AuctionPageS2C.Entry e, byte view,
                      int x, int y, int w, int mx, int my, long now) {
        // Selection is by id, so it survives a refreshed page that still holds the same entry.
        boolean sel = e.id().equals(selected[view]);
        boolean hover = over(mx, my, x, y, w, CARD_H);
        int accent = kindColor(e.kind());

        GalaxyUi.card(g, x, y, w, CARD_H,
                sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(accent, sel ? 1f : hover ? 0.7f : 0.3f));
        // Kind accent stripe on the left edge.
        g.m_280509_(x + 1, y + 2, x + 3, y + CARD_H - 2, GalaxyColors.fade(accent, 0.9f));

        // Icon, with the stack count when there is more than one.
        g.m_280480_(e.icon(), x + 6, y + 6);
        // The count overlay is drawn only for stacks of two or more.
        if (e.icon().m_41613_() > 1) g.m_280370_(f_96547_, e.icon(), x + 6, y + 6);

        int tx = x + 26;
        int tw = w - 30;
        GalaxyUi.clipped(g, e.title(), tx, y + 5, tw, 0xFFF2F2F7);

        if (view == 2) {
            // Claims show their last detail line instead of a price.
            Component why = e.lines().isEmpty() ? Component.m_237119_() : e.lines().get(e.lines().size() - 1);
            GalaxyUi.clipped(g, why, tx, y + 16, tw, 0xFF8A8AA0);
        } else {
            // Price in the currency's own icon, red when unaffordable; time left or "yours" on the right.
            boolean afford = e.own() || affords(s, e.currency(), e.price());
            int tw2 = priceTag(g, e.currency(), e.price(), tx, y + 16, afford ? 0xFFF2F2F7 : 0xFFFF5A5A);
            Component extra = view == 1 ? timeLeft(e.expires() - now)
                    : e.own() ? Component.m_237115_("evsatec.ah.ui.yours") : Component.m_237119_();
            int ew = f_96547_.m_92852_(extra);
            // The right-hand text is drawn only if it fits 4 px inside the card after the price
            // tag and a 6 px gap; an empty text has width 0 and is skipped.
            if (ew > 0 && tx + tw2 + 6 + ew < x + w - 4) {
                g.m_280614_(f_96547_, extra, x + w - 5 - ew, y + 16, 0xFF5A5A70, false);
            }
        }

        if (hover) {
            // Full untruncated detail under the cursor, via the shared tooltip.
            tooltip = entryTooltip(e, view, now);
        }
        // Clicking a card only selects it; buying, cancelling or claiming happens in the action
        // bar.
        hit(x, y, w, CARD_H, () -> {
            if (!e.id().equals(selected[view])) confirmId = ""; // a different card disarms the pending confirm
            selected[view] = e.id();
        });
    }

    /** Full, untruncated detail for a card (title, the custom lines, price, seller, expiry). */
    private List<Component> entryTooltip(AuctionPageS2C.Entry e, byte view, long now) {
        // Item cards with a real stack use the game's item tooltip; all other cards start from
        // their title.
        List<Component> tip = new ArrayList<>();
        // Real items keep their own tooltip; everything else gets the title + custom lines.
        if (e.kind() == 0 && !e.icon().m_41619_()
                && !e.icon().m_150930_(Items.f_42127_) && f_96541_ != null) {
            tip.addAll(m_280152_(f_96541_, e.icon()));
        } else {
            tip.add(e.title());
        }
        tip.addAll(e.lines());
        // Claims skip the price, seller, time and id block and show only the lines and a click
        // hint.
        if (view != 2) {
            tip.add(Component.m_237119_());
            tip.add(Component.m_237110_("evsatec.ah.ui.tip.price", priceText(e.currency(), e.price()))
                    .m_130940_(ChatFormatting.GRAY));
            if (!e.seller().isEmpty()) {
                tip.add(Component.m_237110_("evsatec.ah.ui.tip.seller", e.seller())
                        .m_130940_(ChatFormatting.GRAY));
            }
            tip.add(Component.m_237110_("evsatec.ah.ui.tip.left", timeLeft(e.expires() - now))
                    .m_130940_(ChatFormatting.GRAY));
            // Listing id.
            tip.add(Component.m_237110_("evsatec.ah.ui.tip.id", e.id()).m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Browse cards owned by the player get a separate hint from the buy hint.
        String hint = switch (view) {
            case 1 -> "evsatec.ah.ui.tip.click_cancel";
            case 2 -> "evsatec.ah.ui.tip.click_claim";
            default -> e.own() ? "evsatec.ah.ui.tip.own" : "evsatec.ah.ui.tip.click_buy";
        };
        tip.add(Component.m_237115_(hint).m_130940_(ChatFormatting.DARK_GRAY));
        return tip;
    }

    /** The bottom action bar: page navigation always; claims' claim-all / the buy / cancel button. */
    private void actionBar(GuiGraphics g, AuctionStateS2C s, @Nullable AuctionPageS2C page, byte view, int mx, int my) {
        int y = barY;
        int h = TAB_H + 2;
        // Separator above the bar.
        GalaxyUi.separator(g, cx, cx + cw, y - 3, GalaxyColors.fade(0xFFFFB84D, 0.4f));

        // Page navigation, right side: [<] i / n [>].
        int pagerW = 104;
        int px0 = cx + cw - pagerW;
        // With no page, the pager acts as page 0 of 1.
        int pg = page == null ? 0 : page.page;
        int pages = page == null ? 1 : page.pages;
        // The lambdas capture pg at draw time, so a click always moves exactly one page from what
        // was shown.
        button(g, px0, y, h, h, Component.m_237113_("<"), 0xFFFFB84D, false, page != null && pg > 0, mx, my,
                () -> changePage(view, pg - 1));
        button(g, px0 + pagerW - h, y, h, h, Component.m_237113_(">"), 0xFFFFB84D, false,
                page != null && pg < pages - 1, mx, my, () -> changePage(view, pg + 1));
        GalaxyUi.centered(g, Component.m_237110_("evsatec.ah.ui.page", pg + 1, pages), px0 + pagerW / 2,
                y + 5, 0xFF8A8AA0);

        // Left side: view-specific action.
        int lw = cw - pagerW - GAP * 2;
        // Resolves the stored id against the cached page; a selection that is no longer on the
        // page yields null and the hint is shown instead.
        AuctionPageS2C.Entry sel = find(page, selected[view]);
        int x = cx;
        if (view == 2) {
            // Claim-all is disabled when the page reports nothing waiting.
            int total = page == null ? 0 : page.total;
            Component all = Component.m_237110_("evsatec.ah.ui.claim_all", total);
            // At most half the action area, or the label width plus 16 px if that is smaller.
            int aw = Math.min(lw / 2, f_96547_.m_92852_(all) + 16);
            button(g, x, y, aw, h, all, 0xFF7CFC72, true, total > 0, mx, my,
                    () -> AuctionClient.send(AuctionActionC2S.of((byte) 13)));
            x += aw + GAP;
            if (sel != null) {
                Component one = Component.m_237115_("evsatec.ah.ui.claim_one");
                int ow = Math.min(lw - aw - GAP, f_96547_.m_92852_(one) + 16);
                button(g, x, y, ow, h, one, 0xFFFFB84D, false, true, mx, my, () -> {
                    try {
                        // Claim ids are sent as a long; an id that is not numeric sends nothing.
                        long uid = Long.parseLong(sel.id());
                        AuctionClient.send(new AuctionActionC2S((byte) 12, 0, 0, 0, uid, ""));
                    } catch (NumberFormatException ignored) {}
                });
                x += ow + 6;
                GalaxyUi.clipped(g, sel.title(), x, y + 5, cx + lw - x, 0xFFF2F2F7);
            }
            // Claims stop here; the buy and cancel controls below are for browse and own listings
            // only.
            return;
        }
        if (sel == null) {
            Component hint = Component.m_237115_(view == 1 ? "evsatec.ah.ui.pick_mine" : "evsatec.ah.ui.pick_browse");
            GalaxyUi.clipped(g, hint, x, y + 5, lw, 0xFF5A5A70);
            return;
        }
        // Every card on the own-listings view counts as own, as does any browse card flagged as
        // the player's.
        boolean own = sel.own() || view == 1;
        int bw = Math.min(160, lw / 2);
        // The prefix keeps a buy and a cancel on the same id from sharing one armed state.
        String cid = (own ? "cancel:" : "buy:") + sel.id();
        boolean conf = confirming(cid);
        Component label;
        int color;
        boolean enabled = true;
        if (own) {
            label = Component.m_237115_(conf ? "evsatec.ah.ui.confirm" : "evsatec.ah.ui.cancel");
            color = 0xFFFF5A5A;
        } else {
            label = conf ? Component.m_237115_("evsatec.ah.ui.confirm")
                    : Component.m_237110_("evsatec.ah.ui.buy_for", Numbers.full(sel.price()));
            color = conf ? 0xFFFF5A3D : 0xFF7CFC72;
            // Buying needs the house to be open and enough of the listing's currency; cancel is
            // always enabled.
            enabled = s.enabled && affords(s, sel.currency(), sel.price());
        }
        // The first click arms; a second click within CONFIRM_MS sends the cancel (id only) or the
        // buy, which carries the listing's currency and displayed price along with its id.
        button(g, x, y, bw, h, label, color, true, enabled, mx, my, () -> confirm(cid, () -> {
            if (own) AuctionClient.send(new AuctionActionC2S((byte) 11, 0, 0, 0, 0L, sel.id()));
            else AuctionClient.send(new AuctionActionC2S((byte) 10, 0, sel.currency(), 0, sel.price(), sel.id()));
        }));
        // The hover hint explains a disabled buy or the two-click confirm, and replaces any card
        // tooltip of this pass.
        if (over(mx, my, x, y, bw, h)) {
            List<Component> tip = new ArrayList<>();
            if (!own && !affords(s, sel.currency(), sel.price())) {
                tip.add(Component.m_237110_("evsatec.ah.ui.cant_afford", priceText(sel.currency(), sel.price()))
                        .m_130940_(ChatFormatting.RED));
            } else {
                tip.add(Component.m_237115_(conf ? "evsatec.ah.ui.confirm_hint2" : "evsatec.ah.ui.confirm_hint")
                        .m_130940_(ChatFormatting.GOLD));
            }
            tooltip = tip;
        }
        // Icon, title and price line of the selected card follow the button, so the confirm names
        // what it acts on.
        x += bw + 6;
        // Selected subject, so the confirm always names what it acts on.
        g.m_280480_(sel.icon(), x, y + 1);
        x += 20;
        int tw = cx + lw - x;
        GalaxyUi.clipped(g, sel.title(), x, y + 1, tw, 0xFFF2F2F7);
        MutableComponent sub = Component.m_237119_().m_7220_(priceText(sel.currency(), sel.price()));
        // The seller is appended only for listings that are not the player's own.
        if (!sel.seller().isEmpty() && !own) {
            sub.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(sel.seller()));
        }
        GalaxyUi.clipped(g, sub, x, y + 10, tw, 0xFF8A8AA0);
    }

    // ---------------------------------------------------------------------------------------
    //  Sell tab — inventory grid + technique / combo lists + listing form
    // ---------------------------------------------------------------------------------------

    private void clearSell() {
        // Resets both draft keys and the armed confirm, then hides the amount box.
        sellKind = SELL_NONE;
        sellSlot = -1;
        sellId = "";
        confirmId = "";
        updateWidgets();
    }

    private void pickItem(int slot, ItemStack stack) {
        sellKind = SELL_ITEM;
        sellSlot = slot;
        sellId = "";
        confirmId = "";
        // A new item pick starts with its whole stack in the amount box.
        if (amount != null) amount.m_94144_(String.valueOf(stack.m_41613_()));
        updateWidgets();
    }

    /**
     * Clears sellSlot so picked() and doSell() use only the option id.
     */
    private void pickOption(int kind, String id) {
        sellKind = kind;
        sellSlot = -1;
        sellId = id;
        confirmId = "";
        updateWidgets();
    }

    /** Resolve the current selection into displayable form data, or {@code null} if it no longer exists. */
    private @Nullable Picked picked(@Nullable AuctionSellS2C sell) {
        switch (sellKind) {
            case SELL_ITEM -> {
                // Only the 36 main inventory slots are accepted; any other slot or a missing
                // player gives no pick.
                if (f_96541_ == null || f_96541_.f_91074_ == null || sellSlot < 0 || sellSlot >= 36) return null;
                // Reads the live inventory, so a stack moved or used up since it was picked makes
                // the pick vanish and the form ask for a new one.
                ItemStack st = f_96541_.f_91074_.m_150109_().f_35974_.get(sellSlot);
                if (st.m_41619_()) return null;
                return new Picked(st, st.m_41786_(), m_280152_(f_96541_, st), st.m_41613_(), true);
            }
            case SELL_KI -> {
                AuctionSellS2C.Option o = sell == null ? null : find(sell.techniques, sellId);
                if (o == null) return null;
                List<Component> tip = new ArrayList<>();
                tip.add(o.title());
                tip.addAll(o.lines());
                // Techniques flagged strike use the strike icon; others use the ki icon.
                return new Picked(o.strike() ? STRIKE_ICON : KI_ICON, o.title(), tip, 1, false);
            }
            case SELL_COMBO -> {
                AuctionSellS2C.Option o = sell == null ? null : find(sell.combos, sellId);
                if (o == null) return null;
                List<Component> tip = new ArrayList<>();
                tip.add(o.title());
                tip.addAll(o.lines());
                return new Picked(COMBO_ICON, o.title(), tip, 1, false);
            }
            default -> {
                return null;
            }
        }
    }

    private long parsePrice() {
        String v = price == null ? "" : price.m_94155_().trim();
        // An empty box reads as 0; text that does not parse as a long reads as -1. Both fail the p
        // <= 0 and range checks later.
        if (v.isEmpty()) return 0;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int parseAmount(int max) {
        String v = amount == null ? "" : amount.m_94155_().trim();
        // Empty or unparsable input means the whole stack; other values are clamped to 1..max, so
        // with max 16 typing 40 gives 16 and typing 0 gives 1.
        if (v.isEmpty()) return max;
        try {
            return Mth.m_14045_(Integer.parseInt(v), 1, Math.max(1, max));
        } catch (NumberFormatException e) {
            return max;
        }
    }

    private void setAmount(int v, int max) {
        // Same 1..max clamp, written back as text into the amount box.
        if (amount != null) amount.m_94144_(String.valueOf(Mth.m_14045_(v, 1, Math.max(1, max))));
    }

    private void sellTab(GuiGraphics g, AuctionStateS2C s, int mx, int my) {
        AuctionSellS2C sell = AuctionClient.sell;

        // The form is drawn last, so its tooltip wins over a hovered slot or row.
        inventoryGrid(g, s, sell, mx, my);
        sellLists(g, s, sell, mx, my);
        sellForm(g, s, sell, mx, my);
    }

    private void inventoryGrid(GuiGraphics g, AuctionStateS2C s, @Nullable AuctionSellS2C sell, int mx, int my) {
        g.m_280614_(f_96547_, GalaxyUi.medium(Component.m_237115_("evsatec.ah.ui.inventory")), invX, cy, 0xFFFFB84D, false);
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        Inventory inv = f_96541_.f_91074_.m_150109_();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 9; c++) {
                // Rows 0..2 show slots 9..35 and the fourth row shows hotbar slots 0..8, like the
                // vanilla inventory layout.
                int slot = r < 3 ? 9 + r * 9 + c : c;
                int x = invX + c * SLOT;
                int y = invY + r * SLOT + (r == 3 ? 4 : 0); // hotbar separated like the vanilla UI
                ItemStack st = inv.f_35974_.get(slot);
                // A slot is blocked when item selling is off, or when its bit is set in the sell
                // data.
                boolean blocked = !s.items || (sell != null && (sell.blockedSlots & (1L << slot)) != 0);
                boolean sel = sellKind == SELL_ITEM && sellSlot == slot;
                boolean hover = over(mx, my, x, y, SLOT, SLOT);

                GalaxyUi.card(g, x, y, SLOT, SLOT,
                        sel ? 0xD02A2A44 : hover && !st.m_41619_() ? 0xD0242438 : 0xC0101018,
                        sel ? 0xFFFFB84D : 0x30FFFFFF);
                if (!st.m_41619_()) {
                    g.m_280480_(st, x + 1, y + 1);
                    g.m_280370_(f_96547_, st, x + 1, y + 1);
                    if (blocked) {
                        // Blocked slots are shaded and register no click.
                        g.m_280168_().m_85836_();
                        // Pushed forward so the shade covers the item and its count drawn just
                        // before.
                        g.m_280168_().m_252880_(0, 0, 250);
                        g.m_280509_(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 0x80301010);
                        g.m_280168_().m_85849_();
                    }
                    if (hover) {
                        // Item tooltip plus whether it can be sold.
                        List<Component> tip = new ArrayList<>(m_280152_(f_96541_, st));
                        tip.add(Component.m_237119_());
                        tip.add(Component.m_237115_(blocked ? "evsatec.ah.ui.cant_sell" : "evsatec.ah.ui.click_sell")
                                .m_130940_(blocked ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));
                        tooltip = tip;
                    }
                    if (!blocked) {
                        int sl = slot;
                        // The stack is read again when the click lands, so the amount box gets the
                        // current count.
                        hit(x, y, SLOT, SLOT, () -> pickItem(sl, inv.f_35974_.get(sl)));
                    }
                }
            }
        }
    }

    /** The techniques and combos lists share one scroll and one clip. */
    private void sellLists(GuiGraphics g, AuctionStateS2C s, @Nullable AuctionSellS2C sell, int mx, int my) {
        int top = listTop;
        int bottom = listBottom;
        int lw = 162; // same width as the inventory grid
        clip(g, top, bottom);
        // Both sections scroll together from one offset; start keeps the unscrolled origin for
        // measuring.
        int y = top - (int) sellScroll;
        int start = y;

        // Techniques
        int nt = sell == null ? 0 : sell.techniques.size();
        g.m_280614_(f_96547_, GalaxyUi.medium(Component.m_237110_("evsatec.ah.ui.techniques", nt)),
                invX, y + 2, 0xFF7FE0FF, false);
        y += 13;
        if (!s.techniques) {
            // The wrapped message's returned height plus 2 px advances y, so long messages push
            // the combos down.
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.ah.ui.techniques_off"), invX + 2, y, lw - 4, 0xFF5A5A70) + 2;
        } else if (sell == null) {
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.ah.ui.loading"), invX + 2, y, 0xFF5A5A70, false);
            y += 12;
        } else if (sell.techniques.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.ah.ui.no_techniques"), invX + 2, y, lw - 4, 0xFF5A5A70) + 2;
        } else {
            for (AuctionSellS2C.Option o : sell.techniques) {
                optionRow(g, o, o.strike() ? STRIKE_ICON : KI_ICON, SELL_KI, invX, y, lw, 0xFF7FE0FF, mx, my);
                // Rows are 18 px tall with 2 px between them.
                y += ROW_H + 2;
            }
        }

        // Combos
        y += 6;
        int nc = sell == null ? 0 : sell.combos.size();
        g.m_280614_(f_96547_, GalaxyUi.medium(Component.m_237110_("evsatec.ah.ui.combos", nc)),
                invX, y + 2, GEM, false);
        y += 13;
        if (!s.combos) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.ah.ui.combos_off"), invX + 2, y, lw - 4, 0xFF5A5A70) + 2;
        } else if (sell == null) {
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.ah.ui.loading"), invX + 2, y, 0xFF5A5A70, false);
            y += 12;
        } else if (sell.combos.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.ah.ui.no_combos"), invX + 2, y, lw - 4, 0xFF5A5A70) + 2;
        } else {
            for (AuctionSellS2C.Option o : sell.combos) {
                optionRow(g, o, COMBO_ICON, SELL_COMBO, invX, y, lw, GEM, mx, my);
                y += ROW_H + 2;
            }
        }

        // Height from the first header to the end of the combos, including all messages; the wheel
        // handler clamps against it.
        sellContentH = y - start;
        unclip(g);
        // Sits 3 px right of the 162 px column, inside the 168 px band the wheel handler listens
        // on.
        scrollbar(g, invX + lw + 3, top, bottom - top, sellContentH, sellScroll, 0xFF7FE0FF);
    }

    private void optionRow(GuiGraphics g, AuctionSellS2C.Option o, ItemStack icon, int kind,
                           int x, int y, int w, int accent, int mx, int my) {
        // Both kind and id must match, so a technique and a combo with the same id are not both
        // highlighted.
        boolean sel = sellKind == kind && o.id().equals(sellId);
        boolean hover = over(mx, my, x, y, w, ROW_H);
        GalaxyUi.card(g, x, y, w, ROW_H,
                sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(accent, sel ? 1f : hover ? 0.6f : 0.25f));
        g.m_280480_(icon, x + 1, y + 1);
        GalaxyUi.clipped(g, o.title(), x + 20, y + 5, w - 24, 0xFFF2F2F7);
        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(o.title());
            tip.addAll(o.lines());
            tip.add(Component.m_237115_("evsatec.ah.ui.click_sell").m_130940_(ChatFormatting.DARK_GRAY));
            tooltip = tip;
        }
        // Registered even for rows outside the band; hit() cuts or drops them against the clip.
        hit(x, y, w, ROW_H, () -> pickOption(kind, o.id()));
    }

    /** Right pane: chosen thing, quantity, currency, price + computed economics, fee, limits, action. */
    private void sellForm(GuiGraphics g, AuctionStateS2C s, @Nullable AuctionSellS2C sell, int mx, int my) {
        int x = rightX;
        int w = rightW;
        int y = cy;

        // ---- Chosen thing
        Picked pk = picked(sell);
        // The 30 px pick card shows the full tooltip only when something is picked.
        boolean hoverPick = pk != null && over(mx, my, x, y, w, 30);
        GalaxyUi.card(g, x, y, w, 30, 0xC0181826, pk == null ? 0x30FFFFFF : GalaxyColors.fade(0xFFFFB84D, 0.7f));
        if (pk == null) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.ah.ui.pick_sell"), x + 8, y + 6, w - 16, 0xFF5A5A70);
        } else {
            g.m_280480_(pk.icon(), x + 7, y + 7);
            if (pk.item() && pk.count() > 1) g.m_280370_(f_96547_, pk.icon(), x + 7, y + 7);
            GalaxyUi.clipped(g, pk.title(), x + 28, y + 6, w - 34, 0xFFF2F2F7);
            String kindKey = switch (sellKind) {
                case SELL_KI -> "evsatec.ah.ui.what.ki";
                case SELL_COMBO -> "evsatec.ah.ui.what.combo";
                default -> "evsatec.ah.ui.what.item";
            };
            GalaxyUi.clipped(g, Component.m_237115_(kindKey), x + 28, y + 17, w - 34, 0xFF8A8AA0);
            // Full detail on hover.
            if (hoverPick) tooltip = pk.tooltip();
        }

        boolean isItem = pk != null && pk.item();
        // Non-item picks are fixed at a quantity of 1.
        int max = isItem ? pk.count() : 1;

        // ---- Amount (items only)
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.ah.ui.amount"), x, amountY + 4,
                isItem ? 0xFF8A8AA0 : 0xFF5A5A70, false);
        int ax = x + LABEL_W;
        // The step and All buttons capture amt and max at draw time; each click writes the new
        // clamped value into the box.
        int amt = parseAmount(max);
        button(g, ax, amountY, 14, 14, Component.m_237113_("-"), 0xFFFFB84D, false, isItem && amt > 1, mx, my,
                () -> setAmount(amt - 1, max));
        GalaxyUi.card(g, ax + 16, amountY, 30, 14, 0xC0101018, isItem ? 0x40FFFFFF : 0x20FFFFFF);
        // For non-items a fixed grey 1 is drawn in the frame, where the hidden amount box would
        // sit.
        if (!isItem) g.m_280614_(f_96547_, Component.m_237113_("1"), ax + 20, amountY + 3, 0xFF5A5A70, false);
        button(g, ax + 48, amountY, 14, 14, Component.m_237113_("+"), 0xFFFFB84D, false, isItem && amt < max, mx, my,
                () -> setAmount(amt + 1, max));
        Component all = Component.m_237115_("evsatec.ah.ui.all");
        button(g, ax + 64, amountY, f_96547_.m_92852_(all) + 10, 14, all, 0xFFFFB84D, false, isItem && amt < max,
                mx, my, () -> setAmount(max, max));

        // ---- Currency
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.ah.ui.currency"), x, curY + 4, 0xFF8A8AA0, false);
        // Two buttons share the width right of the labels, each at least 40 px.
        int bw = Math.max(40, (w - LABEL_W - GAP) / 2);
        boolean gemsSel = sellCurrency == 0;
        // A currency the server disables gets a grey button; sellCurrency itself is left
        // unchanged.
        button(g, ax, curY, bw, 14, Component.m_237115_("evsatec.ah.ui.cur.1"), GEM, gemsSel, s.gemsOn, mx, my,
                () -> sellCurrency = 0);
        button(g, ax + bw + GAP, curY, bw, 14, Component.m_237115_("evsatec.ah.ui.cur.2"), 0xFFFFD54A, !gemsSel, s.moneyOn, mx, my,
                () -> sellCurrency = 1);

        // ---- Price box (numeric box + live breakdown)
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.ah.ui.price"), x, priceY + 4, 0xFF8A8AA0, false);
        boolean focused = price != null && price.m_93696_();
        long p = parsePrice();
        // Range limits follow the chosen currency.
        long min = gemsSel ? s.minGems : s.minMoney;
        long maxPrice = gemsSel ? s.maxGems : s.maxMoney;
        // An empty box (0) or unparsable text (-1) fails the range whenever the minimum is
        // positive.
        boolean priceOk = p >= min && p <= maxPrice;
        // Red only when something non-zero is typed and out of range; an empty box stays neutral.
        int border = focused ? GalaxyColors.fade(0xFFFFB84D, 0.9f)
                : p != 0 && !priceOk ? GalaxyColors.fade(0xFFFF5A5A, 0.8f) : 0x40FFFFFF;
        GalaxyUi.card(g, ax, priceY, w - LABEL_W, TAB_H, 0xC0101018, border);

        // Range, fee, net after tax and duration, all derived from the typed price.
        int iy = priceY + TAB_H + 6;
        long fee = gemsSel ? s.feeGems : s.feeMoney;
        int taxPct = gemsSel ? s.taxGems : s.taxMoney;
        // Tax is split so no step multiplies the full price: 250 at 5% gives 2*5 + 50*5/100 = 12,
        // so you get 238. It is kept between 0 and the price itself.
        long tax = p > 0 ? Math.max(0, Math.min(p, p / 100 * taxPct + p % 100 * taxPct / 100)) : 0;
        byte cur = sellCurrency;
        List<Component> info = new ArrayList<>();
        info.add(Component.m_237110_("evsatec.ah.ui.range", priceText(cur, min), priceText(cur, maxPrice)));
        info.add(fee > 0 ? Component.m_237110_("evsatec.ah.ui.fee", priceText(cur, fee))
                : Component.m_237115_("evsatec.ah.ui.no_fee"));
        // The net amount is shown only for a positive in-range price; otherwise just the tax rate.
        info.add(p > 0 && priceOk
                ? Component.m_237110_("evsatec.ah.ui.you_get", taxPct, priceText(cur, p - tax))
                : Component.m_237110_("evsatec.ah.ui.tax", taxPct));
        info.add(Component.m_237110_("evsatec.ah.ui.duration", s.hours, s.myListings, s.maxListings));
        for (Component line : info) {
            GalaxyUi.clipped(g, line, x, iy, w, 0xFF8A8AA0);
            iy += 10;
        }

        // ---- Why the submit is blocked (first applicable reason wins).
        Component why = null;
        // Checks run in a fixed order and only the first failing one is shown, so for example a
        // closed house hides every other reason.
        if (!s.enabled) why = Component.m_237115_("evsatec.ah.ui.closed");
        else if (pk == null) why = Component.m_237115_("evsatec.ah.ui.why.pick");
        else if (gemsSel ? !s.gemsOn : !s.moneyOn) why = Component.m_237115_("evsatec.ah.ui.why.currency");
        else if (s.myListings >= s.maxListings) why = Component.m_237110_("evsatec.ah.ui.why.max", s.maxListings);
        else if (s.claims >= s.maxClaims) why = Component.m_237115_("evsatec.ah.ui.why.box");
        else if (p <= 0) why = Component.m_237115_("evsatec.ah.ui.why.price");
        else if (!priceOk) why = Component.m_237115_("evsatec.ah.ui.why.range");
        else if (fee > 0 && !affords(s, cur, fee)) why = Component.m_237115_("evsatec.ah.ui.why.fee");
        if (why != null) {
            iy += GalaxyUi.wrapped(g, why, x, iy + 2, w, 0xFFFF8A8A) + 2;
        }

        // ---- Action (two-stage)
        int by = Math.max(iy + 6, priceY + TAB_H + 6 + 40 + 14);
        by = Math.min(by, py + ph - 8 - (TAB_H + 2));
        boolean conf = confirming("sell");
        Component label = Component.m_237115_(conf ? "evsatec.ah.ui.confirm" : "evsatec.ah.ui.list");
        // Enabled only when no blocking reason was found; the two clicks go through confirm with
        // the id "sell".
        button(g, x, by, w, TAB_H + 2, label, conf ? 0xFFFF5A3D : 0xFF7CFC72, true, why == null, mx, my,
                () -> confirm("sell", this::doSell));
        if (why == null && over(mx, my, x, by, w, TAB_H + 2)) {
            tooltip = List.of(Component.m_237115_(conf ? "evsatec.ah.ui.confirm_hint2" : "evsatec.ah.ui.confirm_hint")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    private void doSell() {
        long p = parsePrice();
        // Re-reads the price when the second click commits, so an edit made between the two clicks
        // is what gets sent.
        if (p <= 0) return;
        switch (sellKind) {
            case SELL_ITEM -> {
                if (f_96541_ == null || f_96541_.f_91074_ == null || sellSlot < 0) return;
                ItemStack st = f_96541_.f_91074_.m_150109_().f_35974_.get(sellSlot);
                if (st.m_41619_()) return;
                // The item is also sent by its registry id string, together with the slot.
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_());
                // The amount is clamped to the live stack count, not to the count at pick time.
                AuctionClient.send(new AuctionActionC2S((byte) 20, sellSlot, sellCurrency,
                        parseAmount(st.m_41613_()), p, id.toString()));
            }
            case SELL_KI -> AuctionClient.send(new AuctionActionC2S((byte) 21, 0, sellCurrency, 0, p, sellId));
            case SELL_COMBO -> AuctionClient.send(new AuctionActionC2S((byte) 22, 0, sellCurrency, 0, p, sellId));
            default -> {}
        }
    }

    // =======================================================================
    //  Input
    // =======================================================================

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The edit boxes get first chance at any click, before the custom hits.
        if (super.m_6375_(mx, my, button)) return true; // widgets (search / price / amount boxes)
        // Only the primary button activates hits.
        if (button != 0) return false;

        // Clicking outside a box drops its focus (like an ordinary text field).
        unfocusOutside(search, mx, my);
        unfocusOutside(price, mx, my);
        unfocusOutside(amount, mx, my);

        // The last registered hit under the cursor wins (registry order, reversed).
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                // Every resolved hit plays the same click sound at pitch 0.6, then runs its
                // action.
                Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1f, 0.6f));
                h.run().run();
                return true;
            }
        }
        return false;
    }

    private static void unfocusOutside(@Nullable EditBox box, double mx, double my) {
        // The padded rectangle matches the drawn frame: the search box starts 5 px right of its
        // card and 3 px below it, so x - 5 and y - 4 cover the whole card.
        if (box != null && box.m_93696_()
                && !GalaxyUi.inside(mx, my, box.m_252754_() - 5, box.m_252907_() - 4, box.m_5711_() + 10, TAB_H + 2)) {
            box.m_93692_(false);
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The list under the cursor is the one that scrolls.
        if (tab == 3) {
            // 168 px covers the 162 px list column plus its scrollbar at +3..+6.
            if (GalaxyUi.inside(mx, my, invX, listTop, 168, listBottom - listTop)) {
                int view = listBottom - listTop;
                // Each wheel step moves 16 px, clamped to 0..(content - view); content shorter
                // than the view pins the scroll at 0.
                sellScroll = Mth.m_14008_(sellScroll - delta * 16, 0, Math.max(0, sellContentH - view));
                return true;
            }
            return super.m_6050_(mx, my, delta);
        }
        byte view = view();
        // Same band as listTab and grid use, so the wheel acts only over the card grid.
        int top = tab == 0 ? cy + 36 : cy;
        int bottom = barY - GAP;
        if (GalaxyUi.inside(mx, my, cx, top, cw, bottom - top)) {
            // Clamped the same way using contentH from the last frame.
            scroll[view] = Mth.m_14008_(scroll[view] - delta * 16, 0, Math.max(0, contentH[view] - (bottom - top)));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter runs the search now (not just after the debounce).
        if ((keyCode == 257 || keyCode == 335) && search != null && search.m_93696_()) {
            // Clearing the stamp keeps m_86600_ from sending the same search again after the
            // delay.
            searchChangedAt = 0;
            lastSearch = searchText();
            page[0] = 0;
            scroll[0] = 0;
            requestBrowse();
            return true;
        }
        // Enter commits the price / amount edit.
        if ((keyCode == 257 || keyCode == 335) && (price != null && price.m_93696_()
                || amount != null && amount.m_93696_())) {
            // Both boxes lose focus; the typed values stay, and the form reads them on the next
            // pass.
            if (price != null) price.m_93692_(false);
            if (amount != null) amount.m_93692_(false);
            return true;
        }
        // Number keys switch tabs, unless a box is capturing them.
        boolean typing = (search != null && search.m_93696_()) || (price != null && price.m_93696_())
                || (amount != null && amount.m_93696_());
        if (!typing && keyCode >= 49 && keyCode <= 52) {
            // keyCode 49 selects tab 0 and 52 selects tab 3.
            setTab((byte) (keyCode - 49), true);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Each existing edit box is passed on to once per tick.
        if (search != null) search.m_94120_();
        if (price != null) price.m_94120_();
        if (amount != null) amount.m_94120_();
        // Every keystroke restamps the time, so only a 300 ms pause lets this branch run.
        if (searchChangedAt > 0 && System.currentTimeMillis() - searchChangedAt >= SEARCH_DELAY_MS) {
            searchChangedAt = 0;
            String now = searchText();
            if (!now.equals(lastSearch)) {
                lastSearch = now;
                page[0] = 0;
                scroll[0] = 0;
                // lastSearch and the page reset apply even off the browse tab; only the request
                // itself is limited to browse.
                if (tab == 0) requestBrowse();
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
