/*
 * Edits a guild's base banner locally and sends the result to the server only on save. The edit
 * state is a base colour plus up to six layers. It is loaded from the server's current code and
 * compared with the normalized savedCode baseline to decide whether anything is unsaved. onServer
 * replaces that baseline only when the server reports a save. Each render draws the panel and also
 * registers buttons and hit areas on the SocialUi helper, and left clicks are passed to that
 * helper, so actions run against the state as last drawn.
 */
package com.evsatec.client.social;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.social.BannerCodec;
import com.evsatec.social.BannerEditorS2C;
import com.evsatec.util.GalaxyColors;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;

import org.jetbrains.annotations.Nullable;

/**
 * The guild base-banner editor: a live flag preview on the left; the layer stack, colour palette
 * and pattern grid on the right. Edits are held as a {@link BannerCodec.Banner}, rendered via
 * {@link BannerRender#gui}, and sent to the server on save.
 */
public class BaseBannerScreen extends Screen {
    /**
     * Panel size in GUI pixels; the layout pass centres the panel with these.
     */
    private static final int PW = 360;
    private static final int PH = 240;
    /**
     * Vertical pitch of a layer row; rows are drawn ROW_H - 2 tall, which leaves a 2 px gap.
     */
    private static final int ROW_H = 12;
    /**
     * Pattern thumbnail size; thumbnails sit on a 10 px column pitch and a THUMB_H + 2 row pitch.
     */
    private static final int THUMB_W = 8;
    private static final int THUMB_H = 16;

    private final SocialUi ui = new SocialUi();

    private BannerEditorS2C info;

    private DyeColor base = DyeColor.WHITE;
    private final List<BannerCodec.Layer> layers = new ArrayList<>();
    private int selected = -1;       // -1 = base, else layer index
    private String savedCode = "";  // normalized code last loaded from / saved to the server

    /**
     * Transient status message and its colour flag; it is drawn for 3500 ms after noticeAt.
     */
    private @Nullable Component notice;
    private boolean noticeGood;
    private long noticeAt;

    /**
     * Pattern ids in the order the grid shows them; the first id is the pattern a newly added
     * layer gets.
     */
    private final List<String> patternIds = BannerCodec.patterns();

    private int px;
    private int py;

    /**
     * Field initializers run before this body, so layers and patternIds already exist when load
     * fills them.
     */
    public BaseBannerScreen(BannerEditorS2C info) {
        super(Component.m_237115_("evsatec.social.banner.title"));
        this.info = info;
        load(info.current);
    }

    // ------------------------------------------------------------------- state

    private void load(String code) {
        // A code that fails to decode falls back to a white base with no layers, but savedCode
        // still stores the normalized form of the input.
        BannerCodec.Banner b = BannerCodec.decode(code);
        layers.clear();
        if (b != null) { base = b.base(); layers.addAll(b.layers()); }
        else base = DyeColor.WHITE;
        savedCode = BannerCodec.normalize(code);
        // Keeps the selection inside the list: fewer loaded layers than the selected index moves
        // the selection to the last layer, or to the base (-1) when there are none.
        if (selected >= layers.size()) selected = layers.size() - 1;
    }

    void onServer(BannerEditorS2C msg) {
        // The new info (edit rights, guild name and colour) is always adopted, but only a saved
        // reply resets the edits; other replies leave unsaved work alone.
        info = msg;
        if (msg.saved) {
            load(msg.current); // adopt the authoritative saved code as the new baseline
            notice(Component.m_237115_("evsatec.social.banner.saved_ui"), true);
        }
    }

    private void notice(Component text, boolean good) {
        notice = text;
        noticeGood = good;
        noticeAt = System.currentTimeMillis();
    }

    private String code() { return new BannerCodec.Banner(base, layers).encode(); }

    private boolean dirty() {
        String now = code();
        // Differing codes count as unsaved except in the fully blank case: no layers, no saved
        // code and a white base. Example: a guild with savedCode "" opening the editor on a white
        // base has nothing to save, which matches save() sending "" for that state.
        return !now.equals(savedCode) && (!layers.isEmpty() || !savedCode.isEmpty() || base != DyeColor.WHITE);
    }

    // ------------------------------------------------------------------ layout

    @Override
    protected void m_7856_() {
        // Centres the panel; for example, a 480-wide screen gives px = (480 - 360) / 2 = 60.
        px = (f_96543_ - PW) / 2;
        py = (f_96544_ - PH) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // begin() and end() bracket this frame's button, hit-area and tooltip registrations on ui;
        // mouse clicks are later handed to ui.click.
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);
        int x = px;
        int y = py;
        GalaxyUi.panel(g, x, y, PW, PH, 0x14);
        Font font = GalaxyUi.font();

        // ---- header
        MutableComponent title = GalaxyUi.bold(Component.m_237115_("evsatec.social.banner.title"));
        g.m_280614_(font, title, x + 8, y + 6, -855305, true);
        Component guild = Component.m_237113_("[" + info.guildTag + "] " + info.guildName)
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(info.guildColor & 0xFFFFFF)));
        g.m_280614_(font, guild, x + PW - 8 - font.m_92852_(guild), y + 6, 0xFFFFFFFF, true);

        // ---- left: live preview
        int pvX = x + 12;
        int pvY = y + 30;
        // The preview flag is 150 px tall and so 75 px wide, which is why the card is bannerH / 2
        // + 8 wide.
        int bannerH = 150;
        GalaxyUi.card(g, pvX - 4, pvY - 4, bannerH / 2 + 8, bannerH + 8, -1072689128,
                GalaxyColors.fade(-18355, 0.5F));
        BannerRender.gui(g, new BannerCodec.Banner(base, layers).patterns(), pvX, pvY, bannerH);
        GalaxyUi.wrapped(g, Component.m_237115_("evsatec.social.banner.hint"), pvX - 4,
                pvY + bannerH + 10, bannerH / 2 + 12, -7697760);

        // ---- right: layer stack + base colour
        int mx = x + 105;
        int mw = 245;
        int my = y + 26;
        // Without edit rights, every editing button is drawn disabled and no colour or pattern hit
        // areas are registered; cancel and row selection still work.
        boolean locked = !info.canEdit;

        g.m_280614_(font, Component.m_237110_("evsatec.social.banner.layers", layers.size(), 6),
                mx, my, -18355, true);
        my += 10;
        // Row index -1 is the base-colour row, drawn above the layers.
        layerRow(g, -1, mx, my, mw, mouseX, mouseY, !locked);
        my += ROW_H;
        for (int i = 0; i < layers.size(); i++) {
            layerRow(g, i, mx, my, mw, mouseX, mouseY, !locked);
            my += ROW_H;
        }
        // Six is the layer cap, so the add button disappears once six layers exist.
        if (layers.size() < 6) {
            ui.button(g, mx, my, 90, 10, Component.m_237115_("evsatec.social.banner.add"), -8586126,
                    !locked, mouseX, mouseY, () -> {
                        // new layers default to the opposite shade so they're visible on the base
                        DyeColor c = base == DyeColor.BLACK ? DyeColor.WHITE : DyeColor.BLACK;
                        // The id "bs" is used only when the pattern list is empty; the new layer
                        // becomes the selection.
                        layers.add(new BannerCodec.Layer(patternIds.isEmpty() ? "bs" : patternIds.get(0), c));
                        selected = layers.size() - 1;
                    });
        }

        // ---- colour palette for the selected part
        my = y + 26 + 10 + 12 * 7 + 4;
        Component target = selected < 0
                ? Component.m_237115_("evsatec.social.banner.base")
                : Component.m_237110_("evsatec.social.banner.layer", selected + 1);
        g.m_280614_(font, Component.m_237110_("evsatec.social.banner.color", target), mx, my, -18355, true);
        my += 10;
        DyeColor current = selected < 0 ? base : layers.get(selected).color();
        // All 16 dye colours by id at a 15 px pitch take 240 px, which fits the 245 px column.
        for (int i = 0; i < 16; i++) {
            DyeColor c = DyeColor.m_41053_(i);
            int cx = mx + i * 15;
            boolean sel = c == current;
            int rgb = 0xFF000000 | rgb(c);
            GalaxyUi.card(g, cx, my, 13, 13, rgb, sel ? 0xFFFFFFFF
                    : (ui.hover(mouseX, mouseY, cx, my, 13, 13) ? -4144960 : -13619136));
            if (ui.hover(mouseX, mouseY, cx, my, 13, 13))
                ui.tooltip(Component.m_237115_("color.minecraft." + c.m_41065_()));
            if (!locked) {
                DyeColor fc = c;
                // fc is a per-iteration copy for the lambda; the click recolours whatever part is
                // selected when it runs, through setColor.
                ui.hit(cx, my, 13, 13, () -> setColor(fc));
            }
        }
        my += 17;

        // ---- pattern grid for the selected layer
        if (selected >= 0) {
            BannerCodec.Layer layer = layers.get(selected);
            g.m_280614_(font, Component.m_237110_("evsatec.social.banner.pattern",
                    patternName(layer.pattern(), layer.color())), mx, my, -18355, true);
            my += 10;
            // With mw = 245 this gives 24 columns; Math.max keeps the column count from reaching
            // zero.
            int cols = Math.max(1, mw / 10);
            // Each thumbnail draws the pattern over a background chosen to contrast with the layer
            // colour, so the pattern stays visible.
            DyeColor thumbBase = contrast(layer.color());
            for (int i = 0; i < patternIds.size(); i++) {
                String id = patternIds.get(i);
                int tx = mx + (i % cols) * 10;
                int ty = my + (i / cols) * (THUMB_H + 2);
                // Thumbnails fill row by row, so the first one that would reach within 34 px of
                // the panel bottom ends the grid, and later patterns are not shown.
                if (ty + THUMB_H > y + PH - 34) break;
                boolean sel = id.equals(layer.pattern());
                boolean hover = ui.hover(mouseX, mouseY, tx - 1, ty - 1, THUMB_W + 2, THUMB_H + 2);
                if (sel || hover)
                    g.m_280509_(tx - 1, ty - 1, tx + THUMB_W + 1, ty + THUMB_H + 1,
                            sel ? -18355 : -7697760);
                BannerRender.gui(g, thumb(thumbBase, id, layer.color()), tx, ty, THUMB_H);
                if (hover) ui.tooltip(patternName(id, layer.color()));
                if (!locked) {
                    // The index is captured now and rechecked when clicked, because layers can
                    // shrink before the callback runs.
                    int at = selected;
                    ui.hit(tx - 1, ty - 1, THUMB_W + 2, THUMB_H + 2, () -> {
                        if (at < layers.size()) layers.set(at, new BannerCodec.Layer(id, layers.get(at).color()));
                    });
                }
            }
        } else {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.social.banner.pick_layer"), mx, my, mw, -7697760);
        }

        // ---- bottom bar: footer buttons, status line just above them
        int by = y + PH - 20;
        // Footer buttons sit 20 px above the panel bottom, and the status line sits 12 px above
        // them.
        int fy = by - 12;
        // left: copy from hand / clear, widths sized to their labels
        Component copyLbl = Component.m_237115_("evsatec.social.banner.copy_hand");
        int copyW = SocialUi.buttonWidth(copyLbl, 70, 120);
        ui.button(g, x + 8, by, copyW, 14, copyLbl, -8396545, !locked, mouseX, mouseY, this::copyHand);
        Component clearLbl = Component.m_237115_("evsatec.social.banner.clear");
        int clearW = SocialUi.buttonWidth(clearLbl, 50, 90);
        ui.button(g, x + 12 + copyW, by, clearW, 14, clearLbl, -42406, !locked, mouseX, mouseY, () -> {
            // Clearing changes only local state; it reaches the server only through save.
            layers.clear(); base = DyeColor.WHITE; selected = -1;
        });
        // right: save / cancel
        Component saveLbl = Component.m_237115_("evsatec.social.banner.save");
        Component cancelLbl = Component.m_237115_("evsatec.social.banner.cancel");
        int saveW = SocialUi.buttonWidth(saveLbl, 60, 100);
        int cancelW = SocialUi.buttonWidth(cancelLbl, 50, 90);
        // Save is enabled only when editing is allowed and dirty() reports a change.
        ui.button(g, x + PW - 8 - saveW, by, saveW, 14, saveLbl, -8586126, !locked && dirty(),
                mouseX, mouseY, this::save);
        // Cancel closes the screen without sending anything, so unsaved edits are discarded.
        ui.button(g, x + PW - 12 - saveW - cancelW, by, cancelW, 14, cancelLbl, -7697760, true,
                mouseX, mouseY, this::m_7379_);
        // status line
        if (locked) {
            // An editRank of 2 or more picks the leader message; anything lower picks the officer
            // message.
            Component readonly = Component.m_237115_(info.editRank >= 2
                    ? "evsatec.social.banner.readonly_leader" : "evsatec.social.banner.readonly_officer");
            GalaxyUi.centered(g, readonly, x + PW / 2 + 30, fy, -10934);
        } else if (dirty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.social.banner.unsaved"), x + PW / 2 + 30, fy, -10934);
        }
        // A recent notice is drawn at the same spot after the status text, so it lies over that
        // text for 3.5 s.
        if (notice != null && System.currentTimeMillis() - noticeAt < 3500L)
            GalaxyUi.centered(g, notice, x + PW / 2 + 30, fy, noticeGood ? -8586126 : -42406);

        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    /**
     * Draws one row for the base (index -1) or for a layer. It registers the row's selection hit
     * area and, for layers only, the up, down and remove buttons; editable gates only those
     * buttons.
     */
    private void layerRow(GuiGraphics g, int index, int x, int y, int w, int mouseX, int mouseY, boolean editable) {
        boolean sel = index == selected;
        boolean hover = ui.hover(mouseX, mouseY, x, y, w, ROW_H - 2);
        GalaxyUi.card(g, x, y, w, ROW_H - 2, sel ? -802543036 : (hover ? -802937800 : -1072162778),
                sel ? -18355 : 0);
        // swatch of this part's colour
        DyeColor color = index < 0 ? base : layers.get(index).color();
        g.m_280509_(x + 3, y + 2, x + 3 + 8, y + ROW_H - 4, 0xFF000000 | rgb(color));
        g.m_280637_(x + 3, y + 2, 8, ROW_H - 2 - 4, 0x80FFFFFF);

        Component label = index < 0
                ? Component.m_237110_("evsatec.social.banner.base_row",
                        Component.m_237115_("color.minecraft." + color.m_41065_()))
                : Component.m_237110_("evsatec.social.banner.layer_row", index + 1,
                        patternName(layers.get(index).pattern(), color));
        // The label width leaves room for the 48 px button strip on layer rows and a 4 px margin
        // on the base row.
        GalaxyUi.clipped(g, label, x + 15, y + 1, w - 15 - (index >= 0 ? 48 : 4), sel ? -855305 : -3092260);

        // whole-row select hit, left of the small buttons
        int at = index;
        // The selection hit area stops before the button strip, so it does not overlap the
        // buttons; it is registered even when editing is locked.
        ui.hit(x, y, w - (index >= 0 ? 48 : 0), ROW_H - 2, () -> selected = at);

        if (index < 0) return; // base row has no reorder/remove buttons
        // Three 14 px buttons at a 15 px pitch span bx to bx + 44, which leaves a 2 px right
        // margin.
        int bx = x + w - 46;
        ui.button(g, bx, y, 14, ROW_H - 2, Component.m_237113_("▲"), -8396545, editable && index > 0,
                mouseX, mouseY, () -> move(at, -1));
        ui.button(g, bx + 15, y, 14, ROW_H - 2, Component.m_237113_("▼"), -8396545,
                editable && index < layers.size() - 1, mouseX, mouseY, () -> move(at, 1));
        ui.button(g, bx + 30, y, 14, ROW_H - 2, Component.m_237113_("✕"), -42406, editable, mouseX, mouseY, () -> {
            // The guard and the clamp cover changes made since this button was registered;
            // removing the last layer moves the selection to the new last layer, or to the base.
            if (at < layers.size()) layers.remove(at);
            if (selected >= layers.size()) selected = layers.size() - 1;
        });
    }

    // ----------------------------------------------------------------- actions

    private void move(int index, int dir) {
        // Moves a layer one step and keeps it selected; moves out of range do nothing. Example:
        // with three layers, move(2, -1) removes index 2 and reinserts it at 1, so selected
        // becomes 1.
        int to = index + dir;
        if (index < 0 || to < 0 || index >= layers.size() || to >= layers.size()) return;
        BannerCodec.Layer l = layers.remove(index);
        layers.add(to, l);
        selected = to;
    }

    private void setColor(DyeColor c) {
        // A selection of -1 recolours the base; a stale index past the list end is ignored, and a
        // layer is replaced by a new one that keeps its pattern.
        if (selected < 0) base = c;
        else if (selected < layers.size()) {
            BannerCodec.Layer l = layers.get(selected);
            layers.set(selected, new BannerCodec.Layer(l.pattern(), c));
        }
    }

    private void copyHand() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The main-hand item is tried first, then the off-hand item.
        BannerCodec.Banner b = BannerCodec.fromItem(mc.f_91074_.m_21205_());
        if (b == null) b = BannerCodec.fromItem(mc.f_91074_.m_21206_());
        if (b == null) { notice(Component.m_237115_("evsatec.social.banner.copy_hand.none"), false); return; }
        base = b.base();
        layers.clear();
        layers.addAll(b.layers());
        // Selects the first copied layer, or the base when the copied banner has none.
        selected = layers.isEmpty() ? -1 : 0;
        notice(Component.m_237115_("evsatec.social.banner.copied"), true);
    }

    private void save() {
        // an empty stack means "no base banner" (wipes the code) rather than saving a blank white-on-white
        String code = layers.isEmpty() && base == DyeColor.WHITE ? "" : code();
        // Action byte 1 carries the code; the baseline changes only when the server answers with a
        // saved reply through onServer.
        SocialClient.send((byte) 1, code);
    }

    // ----------------------------------------------------------- render helpers

    private static List<Pair<Holder<BannerPattern>, DyeColor>> thumb(DyeColor base, String pattern, DyeColor color) {
        // Builds a list of at most two entries: a background entry from BannerPatterns in the
        // contrast colour, then the pattern in the layer colour if the id resolves. An unknown id
        // yields the background alone.
        List<Pair<Holder<BannerPattern>, DyeColor>> out = new ArrayList<>(2);
        out.add(Pair.of(BuiltInRegistries.f_256878_.m_246971_(BannerPatterns.f_222726_), base));
        Holder<BannerPattern> h = BannerPattern.m_222700_(pattern);
        if (h != null) out.add(Pair.of(h, color));
        return out;
    }

    /** Thumbnail background that stands apart from the given colour: gray behind light colours, white otherwise. */
    private static DyeColor contrast(DyeColor c) {
        int rgb = rgb(c);
        // Weighted channel sum with weights 299, 587 and 114 (total 1000), so 128000 is a mid
        // level of 128. Example: 0xC0C0C0 gives 192 * 1000 = 192000, above the cut, so GRAY;
        // 0x202020 gives 32000, so WHITE.
        int lum = ((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114;
        return lum > 128000 ? DyeColor.GRAY : DyeColor.WHITE;
    }

    /** 0xRRGGBB of a {@link DyeColor}. */
    static int rgb(DyeColor c) {
        float[] f = c.m_41068_();
        // Float channels in 0 to 1 are scaled by 255 and truncated; the result has no alpha, so
        // callers OR in 0xFF000000 for opaque fills.
        return (int) (f[0] * 255) << 16 | (int) (f[1] * 255) << 8 | (int) (f[2] * 255);
    }

    static Component patternName(String hash, DyeColor color) {
        // Resolves the id and builds a translation key from the pattern's registry key path and
        // the colour name. An unresolved id, or a holder without a key, shows the raw id instead.
        Holder<BannerPattern> h = BannerPattern.m_222700_(hash);
        if (h == null) return Component.m_237113_(hash);
        return h.m_203543_()
                .map(k -> Component.m_237115_("block.minecraft.banner."
                        + k.m_135782_().m_214299_() + "." + color.m_41065_()))
                .orElse(Component.m_237113_(hash));
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks go to ui; a click that ui.click doesn't consume falls through to the
        // default handling.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A key matching this key mapping from the client options closes the screen, the same as
        // cancel.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while this screen is open.
        return false;
    }
}
