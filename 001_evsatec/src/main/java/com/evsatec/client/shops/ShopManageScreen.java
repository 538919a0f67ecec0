/*
 * Draws a management dialog for one shop from a ShopManageS2C snapshot and turns clicks and Enter
 * presses into numbered actions sent through ShopClient.action along with the shop id. update
 * swaps in a new snapshot, and showNotice stores a message that the footer shows for a few
 * seconds. m_7856_ lays out the panel and rebuilds the three number boxes, keeping their text. The
 * tab field decides which boxes are visible and which render method fills the content area.
 * Buttons and tabs are drawn through ShopWidgets between ui.begin and ui.end on each frame, and
 * m_6375_ passes left clicks to ui.click before the base screen sees them.
 */
package com.evsatec.client.shops;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.shops.ShopManageS2C;
import com.evsatec.shops.ShopMode;
import com.evsatec.util.GalaxyColors;

import java.text.DateFormat;
import java.util.Date;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Management dialog for a shop: price, amount, mode, fund and trade history.
 * Only the owner can move money in and out of the fund.
 */
public class ShopManageScreen extends Screen implements ShopClient.NoticeTarget {

    /**
     * The footer shows a notice for this many milliseconds. It fades out over the last 600 of
     * them, and after that the hint line comes back.
     */
    private static final long NOTICE_MS = 4000L;
    /**
     * This is compared squared in m_86600_, so the limit there is 100.
     */
    private static final double CLOSE_RANGE = 10.0D;

    /**
     * The render switch treats any value other than TAB_FUND or TAB_HISTORY as the shop tab.
     */
    private static final int TAB_SHOP = 0;
    private static final int TAB_FUND = 1;
    private static final int TAB_HISTORY = 2;

    /**
     * update replaces the whole snapshot. Render methods copy it into a local so one frame draws
     * from one snapshot. Button callbacks read the field again when they run, so they see the
     * latest snapshot.
     */
    private ShopManageS2C data;
    private int tab = TAB_SHOP;

    private final ShopWidgets ui = new ShopWidgets();
    private final ShopWidgets.Scroll scroll = new ShopWidgets.Scroll();

    /**
     * These stay null until the first m_7856_, and each later m_7856_ rebuilds them. That is why
     * every use checks for null.
     */
    @Nullable private EditBox priceBox;
    @Nullable private EditBox amountBox;
    @Nullable private EditBox fundBox;

    @Nullable private Component notice;
    private boolean noticeGood;
    private long noticeAt;

    /** Armed by the first delete click; a second click within 3 seconds actually deletes the shop. */
    private long deleteArmedUntil;

    private int px, py, pw, ph;
    /** Top of the tab content area. */
    private int contentY;

    public ShopManageScreen(ShopManageS2C data) {
        super(Component.m_237115_("evsatec.shops.ui.manage_title"));
        this.data = data;
    }

    public int shopId() {
        return data.shopId;
    }

    /**
     * Each new snapshot from the server arrives here. The fund box is left alone because its text
     * is the user's own amount, not a server value.
     */
    void update(ShopManageS2C data) {
        this.data = data;
        // Never fight a cursor that is mid‑edit.
        fill(priceBox, data.price);
        fill(amountBox, data.amount);
    }

    /**
     * Only a box for which m_93696_ returns false is overwritten.
     */
    private static void fill(@Nullable EditBox box, long value) {
        if (box != null && !box.m_93696_()) {
            box.m_94144_(String.valueOf(value));
        }
    }

    @Override
    public void showNotice(Component text, boolean good) {
        notice = text;
        noticeGood = good;
        noticeAt = System.currentTimeMillis();
    }

    /**
     * Returns -1 for a missing box, blank text or text that does not parse. That fails the amount
     * check (at least 1) and the fund checks (above 0). The box filter already limits input to
     * digits, and the catch covers anything else that gets through.
     */
    private static long parse(@Nullable EditBox box) {
        if (box == null) {
            return -1L;
        }
        String text = box.m_94155_().trim();
        if (text.isEmpty()) {
            return -1L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Action bytes as this screen uses them: 0 is price, 1 is amount, 2 is mode, 3 is deposit, 4
     * is withdraw and 5 is delete.
     */
    private void send(byte action, long value) {
        ShopClient.action(action, data.shopId, value);
    }

    /**
     * Reads the old box text before rebuilding, so typed values survive a re-init. On the first
     * call the boxes start from data.price and data.amount, and the fund box starts empty.
     */
    @Override
    protected void m_7856_() {
        // Example: f_96543_ = 427 and f_96544_ = 240 give pw = min(415, 340) = 340 and ph =
        // min(228, 236) = 228. Then px = 43 and py = 6.
        pw = Math.min(f_96543_ - 12, 340);
        ph = Math.min(f_96544_ - 12, 236);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Leaves 22 pixels above the item card, 26 for the card and its state line, and 18 for the
        // 14-pixel tab row plus a gap. With py = 6 this gives contentY = 72.
        contentY = py + 22 + 26 + 18;
        int x = px + 10;
        int w = pw - 20;

        String priceText = priceBox != null ? priceBox.m_94155_() : String.valueOf(data.price);
        String amountText = amountBox != null ? amountBox.m_94155_() : String.valueOf(data.amount);
        String fundText = fundBox != null ? fundBox.m_94155_() : "";

        int labelW = labelWidth();
        // Must stay the same as the boxW formula in renderShop. Each box sits 5 pixels inside its
        // 18-pixel card and is 10 narrower. Example: w = 320 and labelW = 40 give min(110, 210) =
        // 110.
        int boxW = Math.max(50, Math.min(110, w - labelW - 70));
        priceBox = m_142416_(numberBox(x + labelW + 5, contentY + 5, boxW - 10, priceText,
                "evsatec.shops.ui.price"));
        amountBox = m_142416_(numberBox(x + labelW + 5, contentY + 25, boxW - 10, amountText,
                "evsatec.shops.ui.amount"));
        // The width mirrors renderFund's boxW, so the box lines up with the card drawn there.
        fundBox = m_142416_(numberBox(x + 5, fundRowY() + 5, Math.max(40, Math.min(110, w / 3)) - 10,
                fundText, "evsatec.shops.ui.fund_amount"));

        // The rebuilt boxes are all visible at first, so the ones for other tabs have to be hidden
        // again here.
        updateVisibility();
    }

    /**
     * Both m_7856_ and renderShop use this width, so the boxes and their cards stay aligned beside
     * the price and amount labels.
     */
    private int labelWidth() {
        Font font = this.f_96547_;
        return Math.max(font.m_92852_(Component.m_237115_("evsatec.shops.ui.price_label")),
                font.m_92852_(Component.m_237115_("evsatec.shops.ui.amount_label"))) + 4;
    }

    private int fundRowY() {
        return contentY + 40;
    }

    private EditBox numberBox(int x, int y, int w, String value, String hintKey) {
        EditBox box = new EditBox(f_96547_, x, y, w, 10, Component.m_237115_(hintKey));
        box.m_94182_(false);
        box.m_94199_(13);
        box.m_94202_(0xFFFFFF);
        // The pattern allows the empty string, so a box can be fully cleared. parse then reads it
        // as -1.
        box.m_94153_(s -> s.matches("[0-9]*"));
        box.m_257771_(Component.m_237115_(hintKey).m_130938_(s -> s.m_178520_(0x6A6A80)));
        box.m_94144_(value);
        return box;
    }

    /** Shows only the edit boxes of the current tab and drops focus from hidden ones. */
    private void updateVisibility() {
        if (priceBox != null) {
            priceBox.m_94194_(tab == TAB_SHOP);
        }
        if (amountBox != null) {
            amountBox.m_94194_(tab == TAB_SHOP);
        }
        if (fundBox != null) {
            // The fund box is shown only on the fund tab and only to the owner. For anyone else,
            // renderFund draws an owner-only message instead of the controls.
            fundBox.m_94194_(tab == TAB_FUND && data.owner);
        }
        // Clearing focus here means the Enter handling in m_7933_ and the highlight in boxCard
        // only deal with a box that is shown.
        if (m_7222_() instanceof EditBox box && !box.m_94213_()) {
            m_7522_(null);
        }
    }

    /**
     * Resetting the scroll makes the history list start at its top each time a tab is chosen.
     */
    private void setTab(int tab) {
        this.tab = tab;
        scroll.reset();
        updateVisibility();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (priceBox != null) {
            priceBox.m_94120_();
        }
        if (amountBox != null) {
            amountBox.m_94120_();
        }
        if (fundBox != null) {
            fundBox.m_94120_();
        }

        // The range check needs a player, so it waits while there is none.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // Close when the player dies or walks away from the shop.
        if (!mc.f_91074_.m_6084_() || mc.f_91074_.m_20238_(Vec3.m_82512_(data.pos)) > CLOSE_RANGE * CLOSE_RANGE) {
            m_7379_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: background, header, tabs, content and footer come first. The base
        // screen then draws the edit boxes on top, and ui.end runs last.
        ui.begin();
        GalaxyUi.dim(gfx, f_96543_, f_96544_);

        Font font = this.f_96547_;
        ShopManageS2C shop = data;
        boolean buys = ShopMode.buys(shop.mode);

        int x = px + 10;
        int w = pw - 20;

        GalaxyUi.panel(gfx, px, py, pw, ph, 18);
        GalaxyUi.centered(gfx, GalaxyUi.bold(f_96539_), px + pw / 2, py + 5, 0xFFF2F2F7);
        ui.button(gfx, px + pw - 14, py + 4, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0, true,
                mouseX, mouseY, this::m_7379_);

        // === The item being traded ===
        int y = py + 22;
        GalaxyUi.card(gfx, x, y, 24, 24, 0xC0101018, GalaxyColors.fade(buys ? 0xFF7FE0FF : 0xFFFFB84D, 0.6F));
        ui.item(gfx, shop.item, x + 4, y + 4, mouseX, mouseY);

        Component pill = Component.m_237115_(buys ? "evsatec.shops.ui.mode_buy" : "evsatec.shops.ui.mode_sell");
        int pillW = font.m_92852_(pill) + 8;
        GalaxyUi.pill(gfx, pill, x + w - pillW, y + 1, buys ? 0xC0102030 : 0xC02A2010, buys ? 0xFF7FE0FF : 0xFFFFB84D);

        GalaxyUi.clipped(gfx, GalaxyUi.bold(ShopUiText.itemName(shop.item)), x + 30, y + 2, w - 30 - pillW - 6, 0xFFF2F2F7);

        Component state;
        int stateColor;
        if (buys) {
            // In buy mode the lot count is capacity divided by amount, and the max(1) guards
            // against an amount of zero. Example: capacity 64 and amount 10 give 6 lots. Zero lots
            // switches to the warning text and colour.
            int lots = shop.capacity / Math.max(1, shop.amount);
            state = lots > 0
                    ? Component.m_237110_("evsatec.shops.ui.state_buy", lots, ShopUiText.zeni(shop.fund))
                    : Component.m_237110_("evsatec.shops.ui.state_buy_none", ShopUiText.zeni(shop.fund));
            stateColor = lots > 0 ? 0xFF8A8AA0 : 0xFFFFD54A;
        } else {
            // A negative stock is clamped to 0. Example: stock 25 and amount 10 give 2 lots. Stock
            // 5 gives 0, which shows the red out-of-stock text.
            int stock = Math.max(0, shop.stock);
            int lots = stock / Math.max(1, shop.amount);
            state = lots > 0
                    ? Component.m_237110_("evsatec.shops.ui.state_sell", ShopUiText.zeni(stock), lots)
                    : Component.m_237115_("evsatec.shops.ui.state_out");
            stateColor = lots > 0 ? 0xFF8A8AA0 : 0xFFFF5A5A;
        }
        GalaxyUi.clipped(gfx, state, x + 30, y + 14, w - 30, stateColor);

        // === Tabs ===
        int tabsY = py + 22 + 28;
        // Example: w = 320 gives tw = 104 for the first two tabs. The third gets 320 - 214 = 106,
        // so it takes the rounding leftover.
        int tw = (w - 6) / 3;
        ui.tab(gfx, x, tabsY, tw, 14, Component.m_237115_("evsatec.shops.ui.tab.shop"), tab == TAB_SHOP, mouseX, mouseY, () -> setTab(TAB_SHOP));
        ui.tab(gfx, x + tw + 3, tabsY, tw, 14, Component.m_237115_("evsatec.shops.ui.tab.fund"), tab == TAB_FUND, mouseX, mouseY, () -> setTab(TAB_FUND));
        ui.tab(gfx, x + 2 * (tw + 3), tabsY, w - 2 * (tw + 3), 14,
                Component.m_237110_("evsatec.shops.ui.tab.history", shop.history.size()), tab == TAB_HISTORY, mouseX, mouseY, () -> setTab(TAB_HISTORY));

        // === Content ===
        int footerH = 12;
        int bottom = py + ph - footerH - 4;
        switch (tab) {
            case TAB_FUND -> renderFund(gfx, x, w, bottom, mouseX, mouseY);
            case TAB_HISTORY -> renderHistory(gfx, x, w, bottom, mouseX, mouseY);
            default -> renderShop(gfx, x, w, bottom, mouseX, mouseY);
        }

        // === Footer: notice or hint ===
        int fy = py + ph - footerH - 1;
        // Before any notice arrives, noticeAt is 0, so since is huge and the hint shows. Example:
        // since = 3700 gives alpha = 300 / 600 = 0.5. The 0.1 floor keeps the text from vanishing
        // before the hint returns.
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            float alpha = since > NOTICE_MS - 600L ? (NOTICE_MS - since) / 600.0F : 1.0F;
            int color = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A, Math.max(0.1F, alpha));
            GalaxyUi.clipped(gfx, ShopUiText.localize(notice), x, fy, w, color);
        } else {
            // The hint depends on shop.owner: the owner gets the usage hint, and other viewers get
            // a line naming the owner.
            Component hint = shop.owner
                    ? Component.m_237115_("evsatec.shops.ui.manage_hint")
                    : Component.m_237110_("evsatec.shops.ui.manage_admin", shop.ownerName);
            GalaxyUi.clipped(gfx, hint, x, fy, w, 0xFF5A5A70);
        }

        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        ui.end(gfx, mouseX, mouseY);
    }

    private void renderShop(GuiGraphics gfx, int x, int w, int bottom, int mouseX, int mouseY) {
        Font font = this.f_96547_;
        ShopManageS2C shop = data;
        int y = contentY;

        int labelW = labelWidth();
        int boxW = Math.max(50, Math.min(110, w - labelW - 70));
        // Example: w = 320, labelW = 40 and boxW = 110 give min(64, 162) = 64.
        int saveW = Math.min(64, w - labelW - boxW - 8);

        // Price
        gfx.m_280614_(font, Component.m_237115_("evsatec.shops.ui.price_label"), x, y + 5, 0xFF8A8AA0, true);
        boxCard(gfx, priceBox, x + labelW, y, boxW);
        long price = parse(priceBox);
        // Save is enabled only for an in-range price that differs from the current one. The
        // callback parses the box again at click time instead of using this frame's value.
        boolean priceOk = price >= shop.minPrice && price <= shop.maxPrice && price != shop.price;
        ui.button(gfx, x + labelW + boxW + 4, y + 1, saveW, 16, Component.m_237115_("evsatec.shops.ui.save"),
                0xFFFFB84D, priceOk, mouseX, mouseY, () -> send((byte) 0, parse(priceBox)));
        y += 20;

        // Amount
        gfx.m_280614_(font, Component.m_237115_("evsatec.shops.ui.amount_label"), x, y + 5, 0xFF8A8AA0, true);
        boxCard(gfx, amountBox, x + labelW, y, boxW);
        long amount = parse(amountBox);
        // Example: with maxAmount 64 and a current amount of 10, the value 16 enables Save. Both
        // 10 and 0 leave it disabled.
        boolean amountOk = amount >= 1 && amount <= shop.maxAmount && amount != shop.amount;
        ui.button(gfx, x + labelW + boxW + 4, y + 1, saveW, 16, Component.m_237115_("evsatec.shops.ui.save"),
                0xFFFFB84D, amountOk, mouseX, mouseY, () -> send((byte) 1, parse(amountBox)));

        // Per-unit hint
        if (price > 0 && amount > 0) {
            int ix = x + labelW + boxW + 4 + saveW + 6;
            Component unit = Component.m_237110_("evsatec.shops.ui.per_unit", ShopUiText.perUnit(price, (int) Math.min(Integer.MAX_VALUE, amount)));
            if (ix + font.m_92852_(unit) <= x + w) {
                gfx.m_280614_(font, unit, ix, y + 5, 0xFF5A5A70, false);
            }
        }
        y += 22;

        // Mode toggle
        Component modeLabel = Component.m_237115_("evsatec.shops.ui.mode_label");
        gfx.m_280614_(font, modeLabel, x, y + 4, 0xFF8A8AA0, true);
        // The mode tabs start after whichever is wider: labelW, or the mode label plus 6. Example:
        // w = 320 and an offset of 40 give (320 - 40 - 4) / 2 = 138, capped to 110.
        int mx = x + Math.max(labelW, font.m_92852_(modeLabel) + 6);
        int mw = Math.max(60, Math.min(110, (w - (mx - x) - 4) / 2));
        boolean buys = ShopMode.buys(shop.mode);
        ui.tab(gfx, mx, y, mw, 15, Component.m_237115_("evsatec.shops.ui.mode_sell"), !buys, mouseX, mouseY,
                () -> {
                    // Checking data.mode at click time means clicking the mode that is already
                    // active sends nothing. The value sent is 0 for sell and 1 for buy.
                    if (ShopMode.buys(data.mode)) {
                        send((byte) 2, 0L);
                    }
                });
        ui.tab(gfx, mx + mw + 4, y, mw, 15, Component.m_237115_("evsatec.shops.ui.mode_buy"), buys, mouseX, mouseY,
                () -> {
                    if (!ShopMode.buys(data.mode)) {
                        send((byte) 2, 1L);
                    }
                });
        y += 19;

        // Mode description
        boolean compact = ph < 220;
        if (!compact) {
            GalaxyUi.clipped(gfx, Component.m_237115_(buys ? "evsatec.shops.ui.mode_buy_desc" : "evsatec.shops.ui.mode_sell_desc"),
                    x, y, w, 0xFF5A5A70);
            y += 12;
            GalaxyUi.separator(gfx, x, x + w, y, 0x40FFFFFF);
            y += 5;
        }

        // Statistics
        Component stats = Component.m_237110_("evsatec.shops.ui.stats",
                shop.trades, ShopUiText.zeni(shop.units), ShopUiText.zeni(shop.gross));
        GalaxyUi.clipped(gfx, stats, x, y, w, 0xFFF2F2F7);
        y += 11;
        if (!compact) {
            Component stats2 = Component.m_237110_("evsatec.shops.ui.stats2",
                    ShopUiText.zeni(shop.tax), ShopConfirmScreen.formatPct(shop.taxPercent),
                    shop.created > 0 ? DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(shop.created)) : "-");
            GalaxyUi.clipped(gfx, stats2, x, y, w, 0xFF8A8AA0);
            y += 11;
        }

        // Where it stands
        Component where = Component.m_237110_("evsatec.shops.ui.where",
                ShopUiText.dimension(shop.dimension), shop.pos.m_123341_() + " " + shop.pos.m_123342_() + " " + shop.pos.m_123343_());
        GalaxyUi.clipped(gfx, where, x, y, w, 0xFF5A5A70);

        // Delete, at the bottom; needs a second click to confirm.
        boolean armed = System.currentTimeMillis() < deleteArmedUntil;
        Component del = Component.m_237115_(armed ? "evsatec.shops.ui.delete_confirm" : "evsatec.shops.ui.delete");
        int dw = Math.min(w, Math.max(90, font.m_92852_(del) + 16));
        // The delete button sits 17 above bottom, but never closer than 12 below the location
        // line.
        int dy = Math.max(y + 12, bottom - 17);
        ui.button(gfx, x + w - dw, dy, dw, 16, del, 0xFFFF5A5A, true, mouseX, mouseY, () -> {
            if (System.currentTimeMillis() < deleteArmedUntil) {
                deleteArmedUntil = 0L;
                send((byte) 5, 0L);
            } else {
                deleteArmedUntil = System.currentTimeMillis() + 3000L;
            }
        });
    }

    /**
     * The card is 18 high, and its border brightens while the box has focus by m_93696_.
     */
    private void boxCard(GuiGraphics gfx, @Nullable EditBox box, int x, int y, int w) {
        boolean focused = box != null && box.m_93696_();
        GalaxyUi.card(gfx, x, y, w, 18, 0xE0080810, GalaxyColors.fade(0xFFFFB84D, focused ? 0.9F : 0.4F));
    }

    private void renderFund(GuiGraphics gfx, int x, int w, int bottom, int mouseX, int mouseY) {
        Font font = this.f_96547_;
        ShopManageS2C shop = data;
        int y = contentY;

        // The balance this shop holds as money.
        Component label = GalaxyUi.medium(Component.m_237115_("evsatec.shops.ui.fund"));
        gfx.m_280614_(font, label, x, y + 2, 0xFFF2F2F7, true);
        int fx0 = x + font.m_92852_(label) + 6;
        GalaxyUi.zeni(gfx, shop.fund, fx0, y + 2, 0xFFFFD54A);

        // The player's own zeni.
        Component bal = Component.m_237115_("evsatec.shops.ui.your_zeni");
        String balText = ShopUiText.zeni(shop.balance);
        // The balance block is right-aligned. Its width is the label, a 4-pixel gap, a 10-pixel
        // coin and the amount text.
        int bw = font.m_92852_(bal) + 4 + 10 + font.m_92895_(balText);
        gfx.m_280614_(font, bal, x + w - bw, y + 2, 0xFF8A8AA0, true);
        GalaxyUi.coin(gfx, x + w - 10 - font.m_92895_(balText), y + 2);
        gfx.m_280056_(font, balText, x + w - font.m_92895_(balText), y + 2, 0xFFFFD54A, true);
        y += 14;

        // How many trades the fund covers.
        boolean buys = ShopMode.buys(shop.mode);
        // Example: fund 1000 and price 30 give 33 lots, and the units shown are 33 times the
        // amount. A price of 0 or less gives 0 lots so there is no division by zero.
        long lots = shop.price > 0 ? shop.fund / shop.price : 0;
        Component can = buys
                ? Component.m_237110_("evsatec.shops.ui.fund_can", lots, ShopUiText.zeni(lots * shop.amount))
                : Component.m_237115_("evsatec.shops.ui.fund_sell_mode");
        GalaxyUi.clipped(gfx, can, x, y, w, buys ? 0xFF8A8AA0 : 0xFFFFD54A);
        y += 10;

        int fy = fundRowY();
        if (shop.owner) {
            int boxW = Math.max(40, Math.min(110, w / 3));
            boxCard(gfx, fundBox, x, fy, boxW);
            long value = parse(fundBox);

            int bx = x + boxW + 4;
            // Example: w = 320 gives boxW = 106 and btnW = min(80, (320 - 152) / 2) = 80. The All
            // button takes what is left, but at least 30.
            int btnW = Math.max(56, Math.min(80, (w - boxW - 4 - 8 - 34) / 2));
            // Deposit needs a value from 1 up to the player's balance, with the fund below
            // maxFund. Withdraw only checks that the value is positive and the fund is not empty.
            ui.button(gfx, bx, fy + 1, btnW, 16, Component.m_237115_("evsatec.shops.ui.deposit"),
                    0xFF7CFC72, value > 0 && value <= shop.balance && shop.fund < shop.maxFund, mouseX, mouseY,
                    () -> send((byte) 3, parse(fundBox)));
            bx += btnW + 4;
            ui.button(gfx, bx, fy + 1, btnW, 16, Component.m_237115_("evsatec.shops.ui.withdraw"),
                    0xFFFFD54A, value > 0 && shop.fund > 0, mouseX, mouseY,
                    () -> send((byte) 4, parse(fundBox)));
            bx += btnW + 4;
            int allW = Math.max(30, x + w - bx);
            ui.button(gfx, bx, fy + 1, allW, 16, Component.m_237115_("evsatec.shops.ui.all"),
                    0xFF8A8AA0, shop.fund > 0, mouseX, mouseY, () -> {
                        if (fundBox != null) {
                            fundBox.m_94144_(String.valueOf(data.fund));
                        }
                    });
        } else {
            GalaxyUi.clipped(gfx, Component.m_237115_("evsatec.shops.ui.fund_owner_only"),
                    x, fy + 5, w, 0xFFFF5A5A);
        }

        int ty = fy + 24;
        GalaxyUi.wrapped(gfx, Component.m_237110_("evsatec.shops.ui.fund_help",
                ShopConfirmScreen.formatPct(shop.taxPercent)), x, ty, w, 0xFF5A5A70);
    }

    private void renderHistory(GuiGraphics gfx, int x, int w, int bottom, int mouseX, int mouseY) {
        Font font = this.f_96547_;
        ShopManageS2C shop = data;
        int top = contentY;
        // The list is at least one 13-pixel row tall even when bottom is close to top.
        int h = Math.max(13, bottom - top);

        if (shop.history.isEmpty()) {
            GalaxyUi.centered(gfx, Component.m_237115_("evsatec.shops.ui.history_empty"),
                    x + w / 2, top + h / 2 - 4, 0xFF8A8AA0);
            return;
        }

        final int row = 13;
        // The scroll is given the content height and the view height each frame, so a longer
        // history from update is picked up straight away.
        scroll.setContent(shop.history.size() * row, h);
        int off = scroll.offset();

        int agoW = Math.min(70, w / 4);
        int zeniW = Math.min(90, w / 4);

        // The scissor and ui.clip are undone in the finally block, so a failure while drawing a
        // row cannot leave the clipping active.
        gfx.m_280588_(x, top, x + w, top + h);
        ui.clip(top, top + h);
        try {
            for (int i = 0; i < shop.history.size(); i++) {
                // Example: row index 3 with off = 20 draws at top + 39 - 20 = top + 19. Rows
                // wholly above or below the view are skipped.
                int ry = top + i * row - off;
                if (ry + row < top || ry > top + h) {
                    continue;
                }
                ShopManageS2C.Entry entry = shop.history.get(i);
                if ((i & 1) == 0) {
                    gfx.m_280509_(x, ry, x + w - 4, ry + row - 1, 0x20FFFFFF);
                }

                GalaxyUi.clipped(gfx, ShopUiText.ago(entry.time()), x + 2, ry + 2, agoW - 4, 0xFF5A5A70);

                // A dir of 0 shows the bought text with a green plus sign. Any other value shows
                // the sold text with a yellow minus sign.
                Component what = Component.m_237110_(entry.dir() == 0
                                ? "evsatec.shops.ui.history_bought" : "evsatec.shops.ui.history_sold",
                        entry.name(), ShopUiText.zeni(entry.units()));
                GalaxyUi.clipped(gfx, what, x + agoW, ry + 2, w - agoW - zeniW - 8, 0xFFF2F2F7);

                String zeniText = (entry.dir() == 0 ? "+" : "-") + ShopUiText.zeni(entry.zeni()) + " Z";
                gfx.m_280056_(font, zeniText, x + w - 6 - font.m_92895_(zeniText), ry + 2,
                        entry.dir() == 0 ? 0xFF7CFC72 : 0xFFFFD54A, false);
            }
        } finally {
            ui.unclip();
            gfx.m_280618_();
        }
        scroll.drawBar(gfx, x + w - 2, top, h);
    }

    /**
     * Only the left button reaches the ShopWidgets buttons and tabs. Other buttons, and left
     * clicks they do not take, go to the base screen.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && ui.click(mouseX, mouseY)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // On the history tab every wheel event is consumed and moves the list with a step of 26.
        // Other tabs pass the wheel on.
        if (tab == TAB_HISTORY) {
            scroll.scroll(delta, 26);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Typing means a visible EditBox has focus. The close key mapping is ignored while typing,
        // so pressing it inside a box does not close the screen.
        boolean typing = m_7222_() instanceof EditBox box && box.m_94213_();
        if (!typing && f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }

        // 257 = Enter, 335 = keypad Enter
        if (typing && (keyCode == 257 || keyCode == 335)) {
            // Return saves the field that currently has focus.
            if (m_7222_() == priceBox) {
                long value = parse(priceBox);
                if (value >= data.minPrice && value <= data.maxPrice) {
                    send((byte) 0, value);
                }
            } else if (m_7222_() == amountBox) {
                long value = parse(amountBox);
                if (value >= 1 && value <= data.maxAmount) {
                    send((byte) 1, value);
                }
            }
            m_7522_(null);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
