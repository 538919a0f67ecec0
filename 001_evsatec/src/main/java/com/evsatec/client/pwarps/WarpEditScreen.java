/*
 * Builds the form for creating a new warp or editing an existing one, sends it to the server and
 * waits for the reply. The limits come from rules(), so a reply from WarpClient that changes them
 * changes which rows exist and how they are checked. Each render draws the rows, records clickable
 * areas in frameHits and then copies them into hits, which mouse clicks read. submit() validates
 * through problem(), sends one WarpActionC2S and sets pending. pending ends when onNotice answers,
 * when the timeout in m_86600_ passes, or the screen returns to its parent.
 */
package com.evsatec.client.pwarps;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.pwarps.WarpActionC2S;
import com.evsatec.pwarps.WarpCategory;
import com.evsatec.pwarps.WarpMenuS2C;
import com.evsatec.pwarps.WarpView;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Создание и редактирование варпа. Лимиты (длины, цена, приватность) берутся
 * из {@link WarpMenuS2C}; ответ сервера показывается строкой в форме.
 */
public class WarpEditScreen extends Screen implements WarpClient.NoticeTarget {

    /**
     * Used as the typing filter, so it also accepts the empty string; NAME_FULL is the submit-time
     * check and needs at least one character.
     */
    private static final Pattern NAME_CHARS = Pattern.compile("[\\p{L}\\p{N} _-]*");
    private static final Pattern NAME_FULL = Pattern.compile("[\\p{L}\\p{N} _-]+");
    /**
     * How long a sent request may go unanswered before m_86600_ ends pending and shows the
     * no-answer error.
     */
    private static final long PENDING_TIMEOUT_MS = 6000L;
    /**
     * Values for iconMode. KEEP sends neither icon bit, HAND sends bit 2 and RESET sends bit 4 in
     * submit().
     */
    private static final int ICON_KEEP = 0;
    private static final int ICON_HAND = 1;
    private static final int ICON_RESET = 2;

    private final WarpMenuScreen parent;
    private final @Nullable WarpView editing;

    /**
     * Form values. The edit-box responders update them on every keystroke, and render, problem()
     * and submit() read them directly.
     */
    private String name;
    private String desc;
    private String priceText;
    private WarpCategory category;
    private int iconMode = ICON_KEEP;
    private boolean isPublic;

    private @Nullable EditBox nameBox;
    private @Nullable EditBox descBox;
    private @Nullable EditBox priceBox;

    /**
     * True from a send until onNotice or the timeout. While set, submit() does nothing and typing
     * does not clear status.
     */
    private boolean pending;
    private long pendingAt;
    private @Nullable Component status;
    private boolean statusError;

    /**
     * A clickable rectangle and what it runs, recorded by chip() and button() while drawing.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * hits is the previous frame's finished list, used by clicks. frameHits is filled during the
     * current render and replaces hits only at its end, so a click never sees a half-built list.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> frameHits = new ArrayList<>();
    private @Nullable List<FormattedCharSequence> tooltip;

    /**
     * Panel bounds and row positions, computed in m_7856_ and read by render.
     */
    private int px, py, pw, ph;
    private boolean compact;
    private int labelX, fieldX, fieldW;
    private int nameY, descY, catY, iconY, priceY, visY, statusY, buttonsY;

    public WarpEditScreen(final WarpMenuScreen parent, final @Nullable WarpView editing) {
        // The title uses the create key for a new warp and otherwise the edit key with the warp's
        // current name.
        super(editing == null
                ? Component.m_237115_("evsatec.pwarps.edit.create_title")
                : Component.m_237110_("evsatec.pwarps.edit.title", editing.name()));
        this.parent = parent;
        this.editing = editing;
        this.name = editing == null ? "" : editing.name();
        this.desc = editing == null ? "" : editing.desc();
        // A price of zero or less shows as an empty box, which price() reads back as 0.
        this.priceText = editing == null || editing.price() <= 0 ? "" : String.valueOf(editing.price());
        this.category = editing == null ? WarpCategory.OTHER : editing.category();
        // A new warp starts public.
        this.isPublic = editing == null || editing.isPublic();
    }

    /**
     * Uses the last menu from WarpClient. Before one arrives it builds a fallback from fixed
     * defaults, so the form still has limits to check against.
     */
    private WarpMenuS2C rules() {
        final WarpMenuS2C menu = WarpClient.menu();
        return menu != null ? menu
                : new WarpMenuS2C(0, 0, 0, 0L, 0L, 0, 0L, 0, 3, 3, 20, 80, 0, List.of());
    }

    private boolean prices() {
        return this.rules().has(8);
    }

    private boolean privates() {
        return this.rules().has(16);
    }

    @Override
    protected void m_7856_() {
        // Centres a panel of at most 380×250 that keeps 6 pixels free on each side. Below 215
        // pixels of height the layout switches to compact, with smaller gaps.
        this.pw = Math.min(this.f_96543_ - 12, 380);
        this.ph = Math.min(this.f_96544_ - 12, 250);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;
        this.compact = this.ph < 215;
        final int gap = this.compact ? 3 : 6;
        final int x0 = this.px + 10;
        final int w = this.pw - 20;
        int labelW = 0;
        for (final String k : List.of("name", "desc", "category", "icon", "price", "visibility")) {
            labelW = Math.max(labelW, this.f_96547_.m_92852_(Component.m_237115_("evsatec.pwarps.edit." + k)));
        }
        // The label column is as wide as the widest label plus 8, but at least 50 and at most a
        // third of the inner width. The fields take the rest.
        labelW = Math.min(Math.max(labelW + 8, 50), w / 3);
        this.labelX = x0;
        this.fieldX = x0 + labelW;
        this.fieldW = w - labelW;

        // Rows are placed top to bottom with heights 14, 14, 13 and 18 plus the gap. The price and
        // visibility rows only take space when their rules().has checks pass, so the rows below
        // move up.
        int y = this.py + 18 + (this.compact ? 5 : 9);
        this.nameY = y;
        y += 14 + gap;
        this.descY = y;
        y += 14 + gap;
        this.catY = y;
        y += 13 + gap;
        this.iconY = y;
        y += 18 + gap;
        this.priceY = y;
        if (this.prices()) {
            y += 14 + gap;
        }
        this.visY = y;
        if (this.privates()) {
            y += 14 + gap;
        }
        // The buttons sit 24 pixels above the panel bottom, and the status line sits 12 (compact)
        // or 14 pixels above the buttons. Neither depends on how many rows are shown.
        this.buttonsY = this.py + this.ph - 8 - 16;
        this.statusY = this.buttonsY - (this.compact ? 12 : 14);

        final WarpMenuS2C menu = this.rules();
        // Room is reserved at the right of the name and description boxes for the counter drawn by
        // counter(), sized as the width of "00/00" plus 4.
        final String counter = "00/00";
        final int counterW = this.f_96547_.m_92895_(counter) + 4;
        // Max lengths are forced to at least 1. The name filter blocks characters outside letters,
        // digits, space, underscore and hyphen while typing.
        this.nameBox = this.box(this.fieldX, this.nameY, this.fieldW - counterW, Math.max(1, menu.nameMax),
                this.name, "evsatec.pwarps.edit.name_hint", s -> NAME_CHARS.matcher(s).matches(), s -> this.name = s);
        this.descBox = this.box(this.fieldX, this.descY, this.fieldW - counterW, Math.max(1, menu.descMax),
                this.desc, "evsatec.pwarps.edit.desc_hint", s -> s.indexOf('§') < 0, s -> this.desc = s);
        // Reset first, because this method can run again and the price row may now be turned off.
        this.priceBox = null;
        if (this.prices()) {
            // The filter allows digits only, and the length is capped at 13 characters.
            this.priceBox = this.box(this.fieldX, this.priceY, Math.min(90, this.fieldW / 3), 13,
                    this.priceText, "evsatec.pwarps.edit.price_hint", s -> s.matches("\\d*"), s -> this.priceText = s);
        }
        // Only a new warp starts with the name box focused.
        if (this.editing == null) {
            this.m_264313_(this.nameBox);
        }
    }

    private EditBox box(final int x, final int y, final int w, final int max,
            final String value, final String hintKey,
            final Predicate<String> filter, final Consumer<String> responder) {
        // The box sits inside a card drawn by field(), inset 5 pixels across and 3 down. Its width
        // is never below 10.
        final EditBox box = new EditBox(this.f_96547_, x + 5, y + 3, Math.max(10, w - 10), 10,
                Component.m_237115_(hintKey));
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94202_(0xFFFFFF);
        box.m_94153_(filter);
        box.m_257771_(Component.m_237115_(hintKey)
                .m_130938_(s -> s.m_178520_(0x6A6A80)));
        // A starting value longer than max is cut to max before it is shown.
        box.m_94144_(value.length() > max ? value.substring(0, max) : value);
        // Each edit updates the form value and clears any old status message, unless a request is
        // still waiting for a reply.
        box.m_94151_(s -> {
            responder.accept(s);
            if (!this.pending) {
                this.status = null;
            }
        });
        return this.m_142416_(box);
    }

    /**
     * Trims the text and collapses whitespace runs into single spaces; null gives "". For example
     * "  my   warp " becomes "my warp". Lengths are checked on this cleaned text.
     */
    private static String clean(final @Nullable String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    /**
     * An empty box means 0. Text that does not parse as a long, such as a digit string past the
     * long range, gives Long.MAX_VALUE, so problem() reports it as over maxPrice rather than
     * sending a wrong number.
     */
    private long price() {
        if (this.priceText.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(this.priceText);
        } catch (final NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /** Ошибка формы, если варп сейчас нельзя отправить; иначе null. */
    private @Nullable Component problem() {
        // Checks run in order and the first failure is returned: name length, name characters,
        // description length, price (only when the price row is on), then an empty hand in HAND
        // icon mode.
        final WarpMenuS2C menu = this.rules();
        final String n = clean(this.name);
        if (n.length() < menu.nameMin || n.length() > menu.nameMax) {
            return Component.m_237110_("evsatec.pwarps.err.name_length", menu.nameMin, menu.nameMax);
        }
        if (!NAME_FULL.matcher(n).matches()) {
            return Component.m_237115_("evsatec.pwarps.err.name_chars");
        }
        if (clean(this.desc).length() > menu.descMax) {
            return Component.m_237110_("evsatec.pwarps.err.desc_length", menu.descMax);
        }
        if (this.prices() && this.price() > menu.maxPrice) {
            return Component.m_237110_("evsatec.pwarps.err.price", Numbers.full(menu.maxPrice));
        }
        if (this.iconMode == ICON_HAND && this.handStack().m_41619_()) {
            return Component.m_237115_("evsatec.pwarps.err.icon_empty");
        }
        return null;
    }

    /**
     * Returns a new stack of the held item type only, so the preview shows the type and not the
     * stack's count or extra data. Returns the empty stack when there is no player or the hand is
     * empty.
     */
    private ItemStack handStack() {
        final Player p = Minecraft.m_91087_().f_91074_;
        if (p == null || p.m_21205_().m_41619_()) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(p.m_21205_().m_41720_());
    }

    private ItemStack previewIcon() {
        // HAND falls back to a fixed placeholder item while the hand is empty. KEEP shows the
        // warp's saved icon when it has one, and otherwise the category default.
        return switch (this.iconMode) {
            case ICON_HAND -> {
                final ItemStack hand = this.handStack();
                yield hand.m_41619_() ? new ItemStack(Items.f_42127_) : hand;
            }
            case ICON_RESET -> WarpUi.icon(this.category.defaultIcon());
            default -> this.editing != null && !this.editing.icon().isEmpty()
                    ? WarpUi.icon(this.editing.icon())
                    : WarpUi.icon(this.category.defaultIcon());
        };
    }

    private void submit() {
        if (this.pending) {
            return;
        }
        // On failure the reason becomes the error status and nothing is sent.
        final Component bad = this.problem();
        if (bad != null) {
            this.status = bad;
            this.statusError = true;
            return;
        }
        // Bit 1 means public. It is also set when the visibility row is off, because that row is
        // the only way to clear isPublic. For example, a public warp in HAND mode sends 1|2 = 3.
        final int flags = (this.isPublic || !this.privates() ? 1 : 0)
                | (this.iconMode == ICON_HAND ? 2 : 0)
                | (this.iconMode == ICON_RESET ? 4 : 0);
        // When the price row is off, 0 is sent whatever is in the box.
        final long price = this.prices() ? this.price() : 0;
        // Action 6 for a new warp, 5 with the warp's id for an edit. New warps send id 0.
        final byte action = this.editing == null ? (byte) 6 : (byte) 5;
        final int id = this.editing == null ? 0 : this.editing.id();
        WarpClient.send(new WarpActionC2S(action, id, price, clean(this.name), clean(this.desc),
                this.category.ordinal(), flags));
        this.pending = true;
        this.pendingAt = Util.m_137550_();
        this.status = Component.m_237115_("evsatec.pwarps.edit.saving");
        this.statusError = false;
    }

    /**
     * A success that answers a request from this screen shows a toast on the parent and returns
     * there. Anything else, including a success arriving after the timeout already ended pending,
     * only updates the status line.
     */
    @Override
    public void onNotice(final boolean ok, final Supplier<Component> text) {
        final boolean wasPending = this.pending;
        this.pending = false;
        if (ok && wasPending && this.f_96541_ != null) {
            this.parent.toast(true, text);
            this.f_96541_.m_91152_(this.parent);
            return;
        }
        this.status = text.get();
        this.statusError = !ok;
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // frameHits is rebuilt from empty each frame. Everything drawn below adds its clickable
        // area to it.
        this.frameHits.clear();
        this.tooltip = null;
        GalaxyUi.dim(graphics, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(graphics, this.px, this.py, this.pw, this.ph, 18);
        GalaxyUi.clipped(graphics, GalaxyUi.bold(this.f_96539_), this.px + 10, this.py + 5, this.pw - 20, 0xFFF2F2F7);

        final WarpMenuS2C menu = this.rules();
        this.label(graphics, "name", this.nameY, 14);
        this.field(graphics, this.nameBox, this.nameY);
        // The name counter turns yellow while the cleaned length is above 0 and below nameMin.
        this.counter(graphics, clean(this.name).length(), menu.nameMax, this.nameY,
                clean(this.name).length() < menu.nameMin);
        this.label(graphics, "desc", this.descY, 14);
        this.field(graphics, this.descBox, this.descY);
        // This counter uses the raw description length, while problem() checks the cleaned length.
        this.counter(graphics, this.desc.length(), menu.descMax, this.descY, false);

        this.label(graphics, "category", this.catY, 13);
        this.renderCategories(graphics, mouseX, mouseY);

        this.label(graphics, "icon", this.iconY, 18);
        GalaxyUi.card(graphics, this.fieldX, this.iconY, 18, 18, 0xC0000000,
                GalaxyColors.fade(this.category.color(), 0.6F));
        final ItemStack icon = this.previewIcon();
        graphics.m_280480_(icon, this.fieldX + 1, this.iconY + 1);
        if (over(mouseX, mouseY, this.fieldX, this.iconY, 18, 18) && !icon.m_41619_()) {
            this.tooltip = new ArrayList<>();
            this.tooltip.addAll(this.f_96547_.m_92923_(icon.m_41786_(), 200));
        }
        final Component hand = Component.m_237115_("evsatec.pwarps.edit.icon_hand");
        final Component reset = Component.m_237115_("evsatec.pwarps.edit.icon_reset");
        final int bx = this.fieldX + 22;
        final int avail = this.fieldW - 22;
        // The two icon buttons share the width to the right of the 18-pixel preview plus a 4-pixel
        // gap. Each is its text width plus 12, capped so both fit.
        final int bw1 = Math.min(this.f_96547_.m_92852_(hand) + 12, (avail / 2) - 2);
        final int bw2 = Math.min(this.f_96547_.m_92852_(reset) + 12, avail - bw1 - 4);
        // button() reports hover, which is used here to set a tooltip for the button under the
        // cursor.
        if (this.button(graphics, bx, this.iconY + 2, bw1, 14, hand,
                this.iconMode == ICON_HAND ? 0xFF7CFC72 : 0xFF7FE0FF, true, mouseX, mouseY, () -> this.iconMode = ICON_HAND)) {
            this.tip(Component.m_237115_("evsatec.pwarps.edit.icon_hand_tip"));
        }
        if (this.button(graphics, bx + bw1 + 4, this.iconY + 2, bw2, 14, reset,
                this.iconMode == ICON_RESET ? 0xFF7CFC72 : 0xFF8A8AA0, true, mouseX, mouseY, () -> this.iconMode = ICON_RESET)) {
            this.tip(Component.m_237115_("evsatec.pwarps.edit.icon_reset_tip"));
        }

        if (this.prices()) {
            this.label(graphics, "price", this.priceY, 14);
            final int boxW = Math.min(90, this.fieldW / 3);
            GalaxyUi.card(graphics, this.fieldX, this.priceY, boxW, 14, 0xE0080810,
                    GalaxyColors.fade(0xFFFFD54A, this.priceBox != null && this.priceBox.m_93696_() ? 0.9F : 0.35F));
            final long price = this.price();
            final int ix = this.fieldX + boxW + 5;
            GalaxyUi.coin(graphics, ix, this.priceY + 3);
            final MutableComponent info;
            int color = 0xFF8A8AA0;
            // The note beside the price shows free for 0, an error for more than maxPrice, or
            // otherwise the owner's share after tax. For example, 1000 at 10% tax gives
            // 1000*90/100 = 900.
            if (price <= 0) {
                info = Component.m_237115_("evsatec.pwarps.edit.price_free");
            } else if (price > menu.maxPrice) {
                info = Component.m_237110_("evsatec.pwarps.err.price", Numbers.full(menu.maxPrice));
                color = 0xFFFF5A5A;
            } else {
                final long share = price * (100 - menu.taxPercent) / 100;
                info = Component.m_237110_("evsatec.pwarps.edit.price_share",
                        Numbers.full(share), menu.taxPercent);
                color = 0xFFFFD54A;
            }
            GalaxyUi.clipped(graphics, info, ix + 11, this.priceY + 3, this.fieldX + this.fieldW - ix - 11, color);
        }

        if (this.privates()) {
            this.label(graphics, "visibility", this.visY, 14);
            final Component pub = Component.m_237115_("evsatec.pwarps.edit.public");
            final Component priv = Component.m_237115_("evsatec.pwarps.edit.private");
            // Both visibility buttons take the width of the longer label plus 14. The hint text
            // starts after them, 2*tw+9 from fieldX.
            final int tw = Math.max(this.f_96547_.m_92852_(pub), this.f_96547_.m_92852_(priv)) + 14;
            this.button(graphics, this.fieldX, this.visY, tw, 14, pub, 0xFF7CFC72,
                    this.isPublic, mouseX, mouseY, () -> this.isPublic = true);
            this.button(graphics, this.fieldX + tw + 3, this.visY, tw, 14, priv, 0xFFC68CFF,
                    !this.isPublic, mouseX, mouseY, () -> this.isPublic = false);
            if (!this.isPublic) {
                WarpUi.lock(graphics, this.fieldX + tw + 3 + 4, this.visY + 4, 0xFFC68CFF);
            }
            final Component hint = Component.m_237115_(this.isPublic
                    ? "evsatec.pwarps.edit.public_hint" : "evsatec.pwarps.edit.private_hint");
            final int hx = this.fieldX + 2 * tw + 9;
            GalaxyUi.clipped(graphics, hint, hx, this.visY + 3, this.fieldX + this.fieldW - hx, 0xFF5A5A70);
        }

        GalaxyUi.separator(graphics, this.px + 10, this.px + this.pw - 10, this.statusY - 3, 0x30FFFFFF);
        // An explicit status wins. Otherwise a form problem shows in yellow, but only once
        // touched() holds; failing that, a new warp shows where it will be placed and an edit
        // shows a fixed info line.
        Component line = this.status;
        int lineColor = this.statusError ? 0xFFFF5A5A : 0xFF8A8AA0;
        if (line == null) {
            final Component bad = this.problem();
            if (bad != null && this.touched()) {
                line = bad;
                lineColor = 0xFFFFD54A;
            } else if (this.editing == null) {
                line = this.whereText(menu);
            } else {
                line = Component.m_237115_("evsatec.pwarps.edit.edit_info");
            }
        }
        GalaxyUi.clipped(graphics, line, this.px + 10, this.statusY, this.pw - 20, lineColor);

        final int bw = Math.min(120, (this.pw - 30) / 2);
        final int gx = this.px + this.pw / 2 - bw - 5;
        final Component save = this.pending ? Component.m_237115_("evsatec.pwarps.edit.saving")
                : Component.m_237115_(this.editing == null ? "evsatec.pwarps.edit.create" : "evsatec.pwarps.edit.save");
        // The save button is drawn disabled while pending, but its hit area is still recorded;
        // submit() ignores the click through its own pending check.
        this.button(graphics, gx, this.buttonsY, bw, 16, GalaxyUi.bold(save), 0xFFFFB84D,
                !this.pending, mouseX, mouseY, this::submit);
        this.button(graphics, gx + bw + 10, this.buttonsY, bw, 16,
                Component.m_237115_("evsatec.pwarps.ui.cancel"), 0xFF8A8AA0,
                true, mouseX, mouseY, this::m_7379_);

        // The edit boxes are drawn by super after the custom cards, so they appear on top. The
        // tooltip is drawn last, above everything.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Only now, after drawing is finished, does hits take this frame's areas.
        this.hits.clear();
        this.hits.addAll(this.frameHits);
        if (this.tooltip != null) {
            graphics.m_280245_(this.f_96547_, this.tooltip, mouseX, mouseY);
        }
    }

    /** Трогал ли игрок форму — чтобы предупреждение не показывалось на пустой форме. */
    private boolean touched() {
        // True once a name is typed, or always when editing. An empty new form therefore shows
        // placement info instead of the name-length warning.
        return !this.name.isEmpty() || this.editing != null;
    }

    /** Куда встаёт варп — игроку до отправки: мир, координаты, остаток лимита. */
    private Component whereText(final WarpMenuS2C menu) {
        final Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return Component.m_237119_();
        }
        final Component dim = WarpUi.place(p.m_9236_().m_46472_().m_135782_().toString(), "");
        // Never negative. For example, 3 tokens with 5 used shows 0 free.
        final int free = Math.max(0, menu.tokens - menu.used);
        return Component.m_237110_("evsatec.pwarps.edit.where",
                p.m_146903_(), p.m_146904_(), p.m_146907_(), dim, free);
    }

    private void label(final GuiGraphics graphics, final String key, final int y, final int h) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_("evsatec.pwarps.edit." + key),
                this.labelX, y + (h - 8) / 2 + 1, 0xFF8A8AA0, false);
    }

    private void field(final GuiGraphics graphics, final @Nullable EditBox box, final int y) {
        final boolean focused = box != null && box.m_93696_();
        GalaxyUi.card(graphics, this.fieldX, y, this.fieldW, 14, 0xE0080810,
                GalaxyColors.fade(0xFFFFB84D, focused ? 0.9F : 0.35F));
    }

    private void counter(final GuiGraphics graphics, final int n, final int max, final int y, final boolean low) {
        // Red once n is past max. Yellow when low and n is above 0, so an empty field stays grey.
        final String text = n + "/" + max;
        int color = 0xFF5A5A70;
        if (n > max) {
            color = 0xFFFF5A5A;
        } else if (low && n > 0) {
            color = 0xFFFFD54A;
        }
        graphics.m_280056_(this.f_96547_, text,
                this.fieldX + this.fieldW - 4 - this.f_96547_.m_92895_(text), y + 3,
                color, false);
    }

    private void renderCategories(final GuiGraphics graphics, final int mx, final int my) {
        // Each chip is its label width plus 15, with 3 pixels after it. The last gap is subtracted
        // before comparing with the field width.
        int total = 0;
        for (final WarpCategory c : WarpCategory.values()) {
            total += this.f_96547_.m_92852_(WarpUi.category(c)) + 15 + 3;
        }
        if (total - 3 <= this.fieldW) {
            int x = this.fieldX;
            for (final WarpCategory c : WarpCategory.values()) {
                final WarpCategory cat = c;
                x += this.chip(graphics, x, this.catY, WarpUi.category(c), c.color(), c == this.category,
                        mx, my, () -> this.category = cat) + 3;
            }
            return;
        }
        /* Не влезает — категории листаются стрелками, выбранная посередине. */
        final int n = WarpCategory.count();
        final int idx = this.category.ordinal();
        this.button(graphics, this.fieldX, this.catY, 13, 13, Component.m_237113_("‹"),
                0xFF8A8AA0, true, mx, my, () -> this.category = WarpCategory.byId((idx + n - 1) % n));
        int cw = 0;
        for (final WarpCategory c : WarpCategory.values()) {
            cw = Math.max(cw, this.f_96547_.m_92852_(WarpUi.category(c)) + 15);
        }
        // The chip width is capped so that the left arrow and gap (16) and the right gap and arrow
        // (16) still fit in the field.
        cw = Math.min(cw, this.fieldW - 32);
        this.chip(graphics, this.fieldX + 16, this.catY, WarpUi.category(this.category), this.category.color(),
                true, mx, my, () -> this.category = WarpCategory.byId((idx + 1) % n), cw);
        this.button(graphics, this.fieldX + 16 + cw + 3, this.catY, 13, 13, Component.m_237113_("›"),
                0xFF8A8AA0, true, mx, my, () -> this.category = WarpCategory.byId((idx + 1) % n));
    }

    private int chip(final GuiGraphics graphics, final int x, final int y, final Component label, final int color,
            final boolean selected, final int mx, final int my, final Runnable action) {
        return this.chip(graphics, x, y, label, color, selected, mx, my, action, this.f_96547_.m_92852_(label) + 15);
    }

    private int chip(final GuiGraphics graphics, final int x, final int y, final Component label, final int color,
            final boolean selected, final int mx, final int my, final Runnable action, final int w) {
        final int h = 13;
        final boolean hover = over(mx, my, x, y, w, h);
        // A selected chip's background is blended 28% toward its colour, with alpha E0. Hover only
        // brightens the grey and the border.
        final int bg = selected ? GalaxyColors.lerpArgb(0xE0141420, color & 0x00FFFFFF | 0xE0000000, 0.28F)
                : hover ? 0xD0202030 : 0xC0141420;
        GalaxyUi.card(graphics, x, y, w, h, bg, GalaxyColors.fade(color, selected ? 1.0F : hover ? 0.8F : 0.4F));
        graphics.m_280509_(x + 5, y + h / 2 - 2, x + 9, y + h / 2 + 2, color);
        GalaxyUi.clipped(graphics, label, x + 11, y + (h - 8) / 2 + 1, w - 13,
                selected ? 0xFFFFFFFF : hover ? 0xFFF2F2F7 : 0xFF8A8AA0);
        // Returns the chip width so that the caller can advance x.
        this.frameHits.add(new Hit(x, y, w, h, action));
        return w;
    }

    private boolean button(final GuiGraphics graphics, final int x, final int y, final int w, final int h,
            final Component label, final int color, final boolean enabled,
            final int mx, final int my, final Runnable action) {
        final boolean hover = over(mx, my, x, y, w, h);
        // Disabled buttons are grey and never light up. They still record a hit area and still
        // return hover.
        final boolean lit = enabled && hover;
        final int c = enabled ? color : 0xFF5A5A70;
        final int bg = lit ? GalaxyColors.lerpArgb(0xE0141420, c & 0x00FFFFFF | 0xE0000000, 0.28F) : 0xE0141420;
        GalaxyUi.card(graphics, x, y, w, h, bg, GalaxyColors.fade(c, lit ? 1.0F : 0.7F));
        if (lit) {
            GalaxyUi.hGradient(graphics, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(c, 0.0F), GalaxyColors.fade(c, 0.9F));
        }
        final int textColor = enabled ? (lit ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        final int tw = this.f_96547_.m_92852_(label);
        // A label too wide for the button is clipped from its left edge; one that fits is centred
        // with a shadow.
        if (tw > w - 4) {
            GalaxyUi.clipped(graphics, label, x + 2, y + (h - 8) / 2 + 1, w - 4, textColor);
        } else {
            graphics.m_280614_(this.f_96547_, label, x + (w - tw) / 2, y + (h - 8) / 2 + 1, textColor, true);
        }
        this.frameHits.add(new Hit(x, y, w, h, action));
        return hover;
    }

    private void tip(final Component line) {
        this.tooltip = new ArrayList<>(this.f_96547_.m_92923_(line, 220));
    }

    /**
     * The right and bottom edges are exclusive, matching the check on hits when clicking.
     */
    private static boolean over(final int mx, final int my, final int x, final int y, final int w, final int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // The superclass gets the click first, so a click on an edit box is handled there and
        // stops here.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        for (final EditBox box : new EditBox[]{this.nameBox, this.descBox, this.priceBox}) {
            // A click elsewhere removes focus from any edit box it did not land on.
            if (box != null && box.m_93696_() && !box.m_5953_(mouseX, mouseY)) {
                box.m_93692_(false);
            }
        }
        this.m_7522_(null);
        // Only button 0 runs hit actions.
        if (button != 0) {
            return false;
        }
        // Searched newest first, so where areas overlap, the one drawn later wins.
        for (int i = this.hits.size() - 1; i >= 0; i--) {
            final Hit h = this.hits.get(i);
            if (mouseX >= h.x() && mouseX < h.x() + h.w() && mouseY >= h.y() && mouseY < h.y() + h.h()) {
                WarpUi.click();
                h.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        // Enter submits from any field, and the key is consumed even when submit() does nothing.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            this.submit();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Each existing edit box gets m_94120_ called. The price box is skipped when it is null.
        for (final EditBox box : new EditBox[]{this.nameBox, this.descBox, this.priceBox}) {
            if (box != null) {
                box.m_94120_();
            }
        }
        // Ends a wait that has gone past PENDING_TIMEOUT_MS and shows a red no-answer error, so
        // the save button works again.
        if (this.pending && Util.m_137550_() - this.pendingAt > PENDING_TIMEOUT_MS) {
            this.pending = false;
            this.status = Component.m_237115_("evsatec.pwarps.edit.no_answer")
                    .m_130940_(ChatFormatting.RED);
            this.statusError = true;
        }
        // Once there is no player, the screen returns to its parent.
        if (Minecraft.m_91087_().f_91074_ == null) {
            this.m_7379_();
        }
    }

    @Override
    public void m_7379_() {
        // Returns to the parent screen instead of closing the menu outright.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
