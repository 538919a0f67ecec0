/*
 * Shows a confirmation panel for one shop offer, where the player picks how many lots to trade and
 * then sends the trade. ShopClient drives it through update, onShopChanged, onShopRemoved and
 * showNotice, which replace or check the stored offer. The render method reads that offer on every
 * frame to lay out the item card, quantity row, totals and footer. Quantity changes from buttons,
 * scroll and keys all pass through setLots. Every confirmation path goes through confirm, whose
 * 1.5 second debounce in pendingUntil is cleared by any fresh offer or notice. Each tick the
 * player is checked against the offer position, and m_7379_ is called when out of range.
 */
package com.evsatec.client.shops;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.shops.ShopMode;
import com.evsatec.shops.ShopOfferS2C;
import com.evsatec.shops.ShopView;
import com.evsatec.util.GalaxyColors;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Confirmation for a shop offer. Layout:
 * <pre>
 *   title            "Confirm Purchase"
 *   item card        [icon] name + seller/buyer, price/each, per-unit
 *   quantity row     [-] [n] [+]  MAX        (units)
 *   availability     "Available: n  (z) total"
 *   summary          You give/You get, Balance, any problem
 *   footer           [ Cancel ]  [ Confirm purchase ]
 *                    notice or hint line
 * </pre>
 *
 * <p>{@link #m_7043_()} returns {@code false} so the game keeps running behind, the
 * backdrop is only a dimmer, and as a {@link ShopClient.NoticeTarget} the screen shows
 * one-line notices it receives.</p>
 */
public class ShopConfirmScreen extends Screen implements ShopClient.NoticeTarget {

    /**
     * Milliseconds a notice stays visible; the render method fades it out over the last 600 of
     * them.
     */
    private static final long NOTICE_MS = 4000L;

    /** Distance from the shop beyond which the screen closes. */
    private static final double CLOSE_RANGE = 9.0;

    /**
     * Latest offer from ShopClient, replaced wholesale by update; every price, stock and balance
     * figure on screen is read from it.
     */
    private ShopOfferS2C offer;
    /** Number of lots to trade. */
    private int lots = 1;

    /**
     * begin is called at the start of each render and end at its finish; buttons are declared to
     * it while drawing, each with the action to run, and left presses are handed to its click.
     */
    private final ShopWidgets ui = new ShopWidgets();
    /**
     * Current notice text, its colour choice and the time it was set; the footer shows it for
     * NOTICE_MS after noticeAt and otherwise falls back to the hint line.
     */
    @Nullable private Component notice;
    private boolean noticeGood;
    private long noticeAt;
    /** Debounce: stops a double-click sending the trade twice. */
    private long pendingUntil;

    /**
     * Panel bounds, computed in m_7856_ from the screen size and used as the origin for all
     * drawing.
     */
    private int px, py, pw, ph;

    public ShopConfirmScreen(ShopOfferS2C offer) {
        super(Component.m_237115_(ShopMode.buys(offer.mode)
                ? "evsatec.shops.ui.confirm_sell" : "evsatec.shops.ui.confirm_buy"));
        this.offer = offer;
        // Starts at one lot, or at zero when the offer allows none, which keeps confirm and the
        // quantity buttons inactive.
        this.lots = offer.maxLots > 0 ? 1 : 0;
    }

    public int shopId() { return offer.shopId; }

    private boolean buys() { return ShopMode.buys(offer.mode); }

    // ---------- driven by ShopClient ----------

    void update(ShopOfferS2C fresh) {
        // Only price, amount and mode count as a change of terms; stock or balance moving alone
        // keeps the chosen quantity.
        boolean changed = fresh.price != offer.price || fresh.amount != offer.amount
                || fresh.mode != offer.mode;
        this.offer = fresh;
        // Clearing the debounce lets the player confirm again as soon as a fresh offer arrives.
        // For example, with lots 8 and the new maxLots 5, unchanged terms give the candidate 8 and
        // changed terms give 1, which is then passed with bounds 1 and 5 to Mth.m_14045_.
        this.pendingUntil = 0L;
        // Keep the quantity if it still fits; reset to one lot when the terms changed.
        this.lots = fresh.maxLots <= 0 ? 0 : Mth.m_14045_(changed ? 1 : Math.max(1, lots), 1, fresh.maxLots);
    }

    void onShopChanged(ShopView view) {
        // The old offer stays in place, and confirm keeps sending its terms, until update replaces
        // it.
        if (view.price != offer.price || view.amount != offer.amount || view.mode != offer.mode) {
            // The terms changed while the screen is open: request a fresh offer and warn.
            ShopClient.action((byte) 8, offer.shopId, 0L);
            showNotice(Component.m_237115_("evsatec.shops.ui.changed_live"), false);
        }
    }

    void onShopRemoved() {
        // The message goes through ShopClient.overlay rather than showNotice, since the notice
        // line belongs to this screen, which m_7379_ then leaves.
        ShopClient.overlay(Component.m_237115_("evsatec.shops.err.gone"), false);
        m_7379_();
    }

    @Override
    public void showNotice(Component text, boolean good) {
        this.notice = text;
        this.noticeGood = good;
        this.noticeAt = System.currentTimeMillis();
        // Clearing pendingUntil re-enables Confirm, so any reply that arrives as a notice lets the
        // player retry at once.
        this.pendingUntil = 0L;
    }

    /**
     * Price of one lot times the chosen lot count, computed through ShopUiText.mul.
     */
    private long total() { return ShopUiText.mul(offer.price, lots); }

    /** The payout tax on a gross amount, clamped to the range 0..gross. */
    private long tax(long gross) {
        if (!offer.taxOnPayout || offer.taxPercent <= 0f) return 0;
        // Floors the percentage share and clamps it, so a negative gross gives 0 and a percentage
        // over 100 cannot exceed the gross; 12.5 percent of 1000 gives 125.
        return (long) Math.max(0, Math.min(gross, Math.floor(gross * (offer.taxPercent / 100.0))));
    }

    /** Why Confirm would fail if pressed right now, or {@code null} when it would go through. */
    @Nullable
    private Component problem() {
        // Checks run in a fixed order and only the first failing one is returned; the maxLots
        // check comes last, so a more specific reason wins when both apply.
        ShopOfferS2C o = offer;
        if (buys()) {
            if (o.shopLots <= 0) return Component.m_237115_("evsatec.shops.ui.problem.shop_cant_buy");
            if (o.playerUnits < o.amount) {
                return Component.m_237110_("evsatec.shops.ui.problem.not_enough",
                        o.amount, ShopUiText.itemName(o.item));
            }
        } else {
            if (o.shopLots <= 0) return Component.m_237115_("evsatec.shops.ui.problem.no_stock");
            if (o.balance < o.price) return Component.m_237115_("evsatec.shops.ui.problem.no_zeni");
            if (o.playerUnits < o.amount) return Component.m_237115_("evsatec.shops.ui.problem.no_space");
        }
        if (o.maxLots <= 0) return Component.m_237115_("evsatec.shops.ui.problem.cant");
        return null;
    }

    private void setLots(int n) {
        // All quantity changes from buttons, scroll and keys land here; with no lots allowed the
        // count is pinned at zero, otherwise it is passed with bounds 1 and maxLots to
        // Mth.m_14045_.
        this.lots = offer.maxLots <= 0 ? 0 : Mth.m_14045_(n, 1, offer.maxLots);
    }

    private void confirm() {
        // Nothing is sent while the debounce window is open. Each accepted press opens a 1500 ms
        // window, and ShopClient.trade carries the offer's price, amount and mode along with the
        // lot count.
        if (lots > 0 && offer.maxLots > 0 && System.currentTimeMillis() >= pendingUntil) {
            pendingUntil = System.currentTimeMillis() + 1500L;
            ShopClient.trade(offer.shopId, lots, offer.price, offer.amount, offer.mode);
        }
    }

    // ---------- screen ----------

    @Override
    protected void m_7856_() {
        // The panel is at most 300 by 200 and keeps a 6 pixel margin on each side of small
        // screens; on a screen 400 wide, pw is 300 and px is 50.
        pw = Math.min(f_96543_ - 12, 300);
        ph = Math.min(f_96544_ - 12, 200);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The range check uses squared values: the value from m_20238_ for the centre of the offer
        // position is compared against 81, the square of CLOSE_RANGE.
        Vec3 center = Vec3.m_82512_(offer.pos);
        if (!mc.f_91074_.m_6084_() || mc.f_91074_.m_20238_(center) > CLOSE_RANGE * CLOSE_RANGE) {
            m_7379_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);
        Font font = f_96547_;
        ShopOfferS2C o = offer;
        boolean buys = buys();
        // Panels shorter than 190 use the compact layout: a smaller card and icon, tighter line
        // spacing and no separators.
        boolean compact = ph < 190;

        int x = px + 10;
        int w = pw - 20;
        GalaxyUi.panel(g, px, py, pw, ph, 18);

        // ---- header ----
        GalaxyUi.centered(g, GalaxyUi.bold(f_96539_), px + pw / 2, py + 5, -855305);
        ui.button(g, px + pw - 14, py + 4, 11, 11, Component.m_237113_("×"),
                -7697760, true, mouseX, mouseY, this::m_7379_);

        int y = py + 23;

        // ---- item card ----
        int cardH = compact ? 34 : 40;
        float itemScale = compact ? 1.75f : 2.0f;
        GalaxyUi.card(g, x, y, cardH, cardH, -1072689128, GalaxyColors.fade(
                buys ? -8396545 : -18355, 0.6f));
        // The icon is 16 pixels times the scale, so 32 at scale 2 and 28 at 1.75, and is centred
        // inside the square card.
        int itemSize = Math.round(16 * itemScale);
        ui.bigItem(g, o.item, x + (cardH - itemSize) / 2, y + (cardH - itemSize) / 2,
                itemScale, mouseX, mouseY);
        int tx = x + cardH + 8;
        int tw = w - cardH - 8;
        GalaxyUi.clipped(g, GalaxyUi.bold(ShopUiText.itemName(o.item)), tx, y + 1, tw, -855305);
        GalaxyUi.clipped(g, Component.m_237110_(buys
                        ? "evsatec.shops.ui.buyer" : "evsatec.shops.ui.seller", o.owner),
                tx, y + (compact ? 11 : 13), tw, -7697760);
        int dealY = y + (compact ? 22 : 26);
        int zw = GalaxyUi.zeni(g, o.price, tx, dealY, -10934);
        Component perLot = Component.m_237110_("evsatec.shops.ui.per_lot", o.amount);
        g.m_280614_(font, perLot, tx + zw + 3, dealY, -855305, true);
        if (o.amount > 1) {
            Component unit = Component.m_237110_("evsatec.shops.ui.per_unit",
                    ShopUiText.perUnit(o.price, o.amount));
            // The per-unit price is only drawn when a lot holds more than one unit and the text
            // still fits before the panel's right edge, after the price and per-lot text.
            int ux = tx + zw + 3 + font.m_92852_(perLot) + 6;
            if (ux + font.m_92852_(unit) <= x + w) {
                g.m_280614_(font, unit, ux, dealY, -10855824, false);
            }
        }
        y += cardH + (compact ? 4 : 6);
        if (!compact) { GalaxyUi.separator(g, x, x + w, y, 0x40FFFFFF); y += 6; }

        // ---- quantity ----
        boolean can = o.maxLots > 0;
        Component qty = Component.m_237115_("evsatec.shops.ui.quantity");
        g.m_280614_(font, qty, x, y + 4, -7697760, true);
        int bx = x + font.m_92852_(qty) + 6;
        // Shift steps by ten.
        boolean shift = Screen.m_96638_();
        int step = shift ? 10 : 1;
        ui.button(g, bx, y, 16, 16, Component.m_237113_(shift ? "-10" : "−"),
                -7697760, can && lots > 1, mouseX, mouseY, () -> setLots(lots - step));
        bx += 18;
        int valW = 36;
        GalaxyUi.card(g, bx, y, valW, 16, -536344560, GalaxyColors.fade(-18355, 0.5f));
        Component val = GalaxyUi.medium(String.valueOf(lots));
        g.m_280614_(font, val, bx + (valW - font.m_92852_(val)) / 2, y + 4,
                can ? -855305 : -10855824, true);
        bx += valW + 2;
        ui.button(g, bx, y, 16, 16, Component.m_237113_(shift ? "+10" : "+"),
                -7697760, can && lots < o.maxLots, mouseX, mouseY, () -> setLots(lots + step));
        bx += 20;
        Component maxLabel = Component.m_237115_("evsatec.shops.ui.max");
        int mw = Math.max(26, font.m_92852_(maxLabel) + 8);
        ui.button(g, bx, y, mw, 16, maxLabel, -18355, can && lots < o.maxLots,
                mouseX, mouseY, () -> setLots(offer.maxLots));
        bx += mw + 6;
        Component units = Component.m_237110_("evsatec.shops.ui.units",
                ShopUiText.zeni((long) lots * o.amount));
        GalaxyUi.clipped(g, units, bx, y + 4, x + w - bx, -855305);
        y += 20;

        // ---- availability ----
        Component avail = buys
                ? Component.m_237110_("evsatec.shops.ui.shop_wants", o.shopLots,
                        ShopUiText.zeni((long) o.shopLots * o.amount))
                : Component.m_237110_("evsatec.shops.ui.available", o.shopLots,
                        ShopUiText.zeni((long) o.shopLots * o.amount));
        GalaxyUi.clipped(g, avail, x, y, w, -7697760);
        y += compact ? 12 : 14;
        if (!compact) { GalaxyUi.separator(g, x, x + w, y, 0x40FFFFFF); y += 6; }

        // ---- the numbers that matter ----
        long total = total();
        Component give = GalaxyUi.medium(Component.m_237115_(buys
                ? "evsatec.shops.ui.you_get" : "evsatec.shops.ui.total"));
        g.m_280614_(font, give, x, y, -855305, true);
        // When selling to the shop, show the payout after tax.
        long shown = buys ? total - tax(total) : total;
        // When the player is buying from the shop, the total takes the same colour as problem
        // lines once it exceeds the balance.
        int totalColor = !buys && o.balance < total ? -42406 : -10934;
        String totalText = ShopUiText.zeni(shown);
        int totalW = 10 + font.m_92895_(totalText);
        GalaxyUi.coin(g, x + w - totalW, y);
        g.m_280056_(font, totalText, x + w - totalW + 10, y, totalColor, true);
        y += 12;
        if (buys) {
            long tax = tax(total);
            if (tax > 0) {
                Component taxLine = Component.m_237110_("evsatec.shops.ui.tax_line",
                        ShopUiText.zeni(total), formatPct(o.taxPercent), ShopUiText.zeni(tax));
                GalaxyUi.clipped(g, taxLine, x, y, w, -10855824);
                y += 11;
            }
        }
        // Balance after the trade: selling adds the taxed payout through ShopUiText.add, while
        // buying subtracts the gross total. The printed figure is floored at 0, but the colour
        // still reacts to a negative value.
        long after = buys ? ShopUiText.add(o.balance, shown) : o.balance - total;
        Component bal = Component.m_237110_("evsatec.shops.ui.balance",
                ShopUiText.zeni(o.balance), ShopUiText.zeni(Math.max(0, after)));
        GalaxyUi.clipped(g, bal, x, y, w, !buys && after < 0 ? -42406 : -7697760);
        y += 12;
        Component problem = problem();
        if (problem != null) {
            GalaxyUi.clipped(g, problem, x, y, w, -42406);
        }

        // ---- footer ----
        int footerH = 12;
        // Buttons sit 34 pixels above the panel bottom: 16 for the button, a 6 pixel gap and 12
        // for the notice line at fy.
        int by = py + ph - footerH - 6 - 16;
        int half = (w - 6) / 2;
        // While the debounce runs, the Confirm label reads "..." and the button is disabled.
        boolean waiting = System.currentTimeMillis() < pendingUntil;
        ui.button(g, x, by, half, 16, Component.m_237115_("evsatec.shops.ui.cancel"),
                -7697760, true, mouseX, mouseY, this::m_7379_);
        Component confirmLabel = waiting
                ? Component.m_237113_("...")
                : Component.m_237110_(buys ? "evsatec.shops.ui.do_sell" : "evsatec.shops.ui.do_buy",
                        ShopUiText.zeni(shown));
        int confirmColor = buys ? -8396545 : -8586126;
        ui.button(g, x + w - half, by, half, 16, confirmLabel, confirmColor,
                can && lots > 0 && !waiting, mouseX, mouseY, this::confirm);

        int fy = py + ph - footerH - 1;
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // Alpha stays at 1 until the last 600 ms, then falls linearly, reaching 0.5 at 3700
            // ms; it never goes below 0.1.
            float a = since > NOTICE_MS - 600 ? (NOTICE_MS - since) / 600f : 1f;
            int color = GalaxyColors.fade(noticeGood ? -8586126 : -42406, Math.max(0.1f, a));
            GalaxyUi.clipped(g, ShopUiText.localize(notice), x, fy, w, color);
        } else {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.shops.ui.confirm_hint"),
                    x, fy, w, -10855824);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    static String formatPct(float pct) {
        // Percentages within 0.05 of a whole number print without decimals, others with one
        // decimal in Locale.ROOT so the separator is a dot: 12.02 gives 12% and 12.5 gives 12.5%.
        return Math.abs(pct - Math.round(pct)) < 0.05f
                ? Math.round(pct) + "%"
                : String.format(Locale.ROOT, "%.1f%%", pct);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks reach the widget buttons; other buttons, and left clicks that hit no
        // button, go to the default handling.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling up adds lots and scrolling down removes them; the event is consumed only when
        // the offer allows trading, otherwise it goes to the default handler.
        if (offer.maxLots > 0 && delta != 0) {
            // Shift-scroll moves by ten.
            int step = Screen.m_96638_() ? 10 : 1;
            setLots(lots + (delta > 0 ? step : -step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        int step = Screen.m_96638_() ? 10 : 1;
        switch (keyCode) {
            // Arrow and keypad keys use the same step as the on-screen buttons, and Enter goes
            // through confirm, so the debounce also guards keyboard confirmation.
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_KP_ADD, GLFW.GLFW_KEY_UP -> { setLots(lots + step); return true; }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_KP_SUBTRACT, GLFW.GLFW_KEY_DOWN -> { setLots(lots - step); return true; }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { confirm(); return true; }
            default -> {}
        }
        // A key matching the f_92092_ mapping calls m_7379_; this check runs after the switch, so
        // arrow and Enter keys never reach it.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** The game keeps running behind this screen; it is a panel, not a pause. */
    @Override
    public boolean m_7043_() { return false; }

    /** The offered item. */
    public ItemStack item() { return offer.item; }
}
