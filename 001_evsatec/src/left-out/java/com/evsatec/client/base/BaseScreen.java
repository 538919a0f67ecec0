/*
 * Draws the whole base interface from the latest server snapshot held by BaseClient, and turns
 * clicks into numbered actions that BaseClient.send carries back. The init override (m_7856_)
 * works out the panel and content geometry and builds text boxes only for the mode and tab that
 * use them. The render override then draws the header, the tabs or the founding page, the open tab
 * body and the footer, with ui.begin and ui.end around every clickable area so each frame rebuilds
 * its own hit list. Scroll, key and click overrides route input to the same scroll state and tab
 * switching. Two-step confirmations and notices are timestamps checked against the wall clock each
 * frame.
 */
package com.evsatec.client.base;

import com.evsatec.base.BaseActionC2S;
import com.evsatec.base.BaseViewS2C;
import com.evsatec.client.guild.GuildOpsClient;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The base screen: a header bar (tag, name, level, your zeni), a row of tabs (summary, members, upgrades,
 * storage, machines, raids, guide) and the body of the open tab. Without a base the body offers founding and
 * the pending invitations instead.
 * <p>
 * Every tab reads the latest {@link BaseViewS2C snapshot} from {@link BaseClient}; only the player's own
 * inventory is read locally.
 */
public class BaseScreen extends Screen {
    /**
     * Tab indices double as positions in TAB_KEYS and in the scrolls array, and number key 1 maps
     * to index 0, so the order here fixes key bindings, tab order and which scroll each tab keeps.
     */
    private static final int TAB_SUMMARY = 0;
    private static final int TAB_MEMBERS = 1;
    private static final int TAB_UPGRADES = 2;
    private static final int TAB_STORAGE = 3;
    private static final int TAB_MACHINES = 4;
    private static final int TAB_RAIDS = 5;
    private static final int TAB_GUIDE = 6;
    /**
     * Each key builds both a tab label key and a footer hint key, for example
     * "evsatec.base.ui.hint.storage" for index 3.
     */
    private static final String[] TAB_KEYS = { "summary", "members", "upgrades", "storage", "machines",
            "raids", "guide" };

    /** Pages of the in-game base guide. */
    private static final int GUIDE_PAGES = 13;
    /**
     * One icon per guide page: thirteen entries for thirteen pages. Both reads take the page
     * modulo the array length, so a shorter array repeats icons instead of overrunning.
     */
    private static final Item[] GUIDE_ICONS = { Items.f_42676_, Items.f_42340_, Items.f_42341_, Items.f_42614_,
            Items.f_42522_, Items.f_42009_, Items.f_42524_, Items.f_42613_, Items.f_42716_,
            Items.f_42146_, Items.f_42383_, Items.f_42775_, Items.f_151059_ };

    /** The page open right now. Static, so reopening the guide returns to the same page. */
    private static int guidePage = 0;

    /**
     * How long a notice stays in the footer. The last 600 ms of this fade out before the hint line
     * returns.
     */
    private static final long NOTICE_MS = 4500L;

    /** The colours a base can wear. */
    static final int[] PALETTE = { 0xFFB84D, 0xFF5A3D, 0xE53935, 0xFF6FAE, 0xC68CFF, 0x7C4DFF,
            0x2E9BFF, 0x7FE0FF, 0x26C6A0, 0x7CFC72, 0xF2F2F7, 0x9AA4C0 };

    /** The tab last open, restored when the screen is opened again. */
    private static int lastTab = 0;

    /**
     * Collects hit areas, tooltips and the clip band during one render pass. Mouse clicks are
     * answered from what the previous frame registered here.
     */
    private final BaseUi ui = new BaseUi();
    /**
     * One scroll state per tab index, filled in the constructor, so each tab keeps its own offset
     * while others are open.
     */
    private final BaseUi.Scroll[] scrolls = new BaseUi.Scroll[TAB_KEYS.length];
    /**
     * The guide page list scrolls apart from the page text, which uses scrolls[TAB_GUIDE].
     */
    private final BaseUi.Scroll guideIndexScroll = new BaseUi.Scroll();

    /**
     * Starts from the static lastTab, so a fresh screen opens on the tab last used in this
     * session.
     */
    private int tab = lastTab;

    /**
     * The outer panel rectangle, centred on the screen and set in the init override.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    /** The content box under the tabs. */
    private int cx;
    private int cy;
    private int cw;
    private int ch;

    /** Mode and rank the widgets were built for; a change rebuilds them. */
    private byte mode = -1;
    private int rank = -1;

    /**
     * The three boxes stay null unless the current mode and tab need them. Every reader
     * null-checks them or relies on the build rules in the init override.
     */
    @Nullable
    private EditBox nameBox;
    @Nullable
    private EditBox tagBox;
    @Nullable
    private EditBox inviteBox;
    /**
     * Text typed into a box is copied here before a rebuild, because the boxes are then thrown
     * away and created again.
     */
    private String keepName = "";
    private String keepTag = "";
    private String keepInvite = "";
    /**
     * The colour chosen for a new base. It holds a palette entry without alpha, and the swatch
     * picker writes to it.
     */
    private int foundColor = PALETTE[0];

    /**
     * The last message from the server, shown in the footer until NOTICE_MS passes. noticeGood
     * picks green or red.
     */
    @Nullable
    private Component notice;
    private boolean noticeGood;
    private long noticeAt;

    /** Armed destructive action: the player has been warned, a second click goes through. */
    private long confirmDisbandUntil;
    /**
     * The member whose transfer has been armed by a first click. It counts only until
     * confirmTransferUntil.
     */
    @Nullable
    private UUID confirmTransfer;
    private long confirmTransferUntil;

    /** The player's untagged inventory items by id, refreshed at most once a second. */
    private final Map<String, Integer> inventory = new LinkedHashMap<>();
    /**
     * When the inventory map was last refilled. Zero makes the first storage frame fill it at
     * once.
     */
    private long inventoryAt;

    /**
     * Every tab gets its own Scroll before the first frame, because the tab bodies read
     * scrolls[tab] without a null check.
     */
    public BaseScreen() {
        super(Component.m_237115_("evsatec.base.ui.title"));
        for (int i = 0; i < scrolls.length; i++) scrolls[i] = new BaseUi.Scroll();
    }

    /**
     * Null until the first snapshot arrives. Rendering then shows only the loading line, and
     * scroll events are ignored.
     */
    @Nullable
    private static BaseViewS2C view() {
        return BaseClient.view();
    }

    /** A fresh snapshot arrived. Only a mode or rank change rebuilds widgets; data is read every frame. */
    void onView(BaseViewS2C view) {
        // The snapshot fields are read again each frame, so only a change of mode or rank calls
        // for new widgets. For example, a promotion to officer has to add the invite box.
        if (view.mode != mode || view.myRank != rank) m_232761_();
    }

    /**
     * Stores the message with a fresh timestamp, so a second notice restarts the 4.5 second
     * display.
     */
    void notice(Component text, boolean good) {
        notice = text;
        noticeGood = good;
        noticeAt = System.currentTimeMillis();
        // The server's disband warning arms the confirming second click.
        var key = text.m_214077_() instanceof TranslatableContents tc ? tc.m_237508_() : "";
        // The notice's translation key is compared. Any other message, or one that is not
        // translatable, leaves the disband window as it was. The window lasts 25 seconds.
        if ("evsatec.base.confirm.disband".equals(key)) confirmDisbandUntil = System.currentTimeMillis() + 25000L;
    }

    /**
     * Runs on open and on every rebuild. Geometry comes first because both the boxes and every tab
     * body read px, py, cx, cy, cw and ch.
     */
    @Override
    protected void m_7856_() {
        // The panel is capped at 470 by 310 and keeps a 6 px margin on small screens. For example,
        // a 400 px wide screen gives pw = 388 and px = 6.
        pw = Math.min(f_96543_ - 12, 470);
        ph = Math.min(f_96544_ - 12, 310);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        var v = view();
        mode = v == null ? -1 : v.mode;
        rank = v == null ? -1 : v.myRank;
        boolean member = v != null && v.mode == 1;
        // Members get 19 extra px for the tab row drawn at py + 24. Without a base the content
        // starts right under the title.
        int headH = 24 + (member ? 19 : 0);
        cx = px + 8;
        cy = py + headH;
        cw = pw - 16;
        // Leaves 17 px at the bottom for the footer separator and the hint or notice line.
        ch = py + ph - 17 - cy;

        // Carry typed text across a rebuild; the boxes are recreated from scratch below.
        if (nameBox != null) keepName = nameBox.m_94155_();
        if (tagBox != null) keepTag = tagBox.m_94155_();
        if (inviteBox != null) keepInvite = inviteBox.m_94155_();
        nameBox = null;
        tagBox = null;
        inviteBox = null;
        if (v == null) return; // still waiting for the first snapshot

        if (!member) {
            // Two columns once the panel is wide enough; below that the field spans the panel.
            int colW = cw >= 280 ? (cw - 8) / 2 : cw;
            int fx = cx + 6;
            int fw = colW - 12;
            int ny = cy + 26;
            // The max length never drops below 3, even if the snapshot sends a smaller limit. The
            // box sits inside the card that none() draws at cy + 26.
            nameBox = box(fx, ny, fw, Math.max(3, v.nameMax), "evsatec.base.ui.found.name_hint",
                    keepName, null);
            int ty = cy + 52;
            // Letters and digits only, capped at 70 px. The tag is upper-cased only when it is
            // sent, so the box may show lower case.
            tagBox = box(fx, ty, Math.min(fw, 70), Math.max(2, v.tagMax), "evsatec.base.ui.found.tag_hint",
                    keepTag, s -> s.matches("[A-Za-z0-9]*"));
        } else if (tab == TAB_MEMBERS && v.myRank >= 1) {
            // Officers and leaders on the Members tab only. The width leaves room for the invite
            // button, measured the same way members() measures it, so the box and its card line
            // up.
            int bw = BaseUi.buttonWidth(Component.m_237115_("evsatec.base.ui.members.invite"), 60, 100);
            inviteBox = box(cx, cy, Math.min(160, cw - bw - 6), 16, "evsatec.base.ui.members.invite_hint",
                    keepInvite, s -> s.matches("[A-Za-z0-9_]*"));
        }
    }

    /** A borderless text field; the card behind it is drawn by the tab. */
    private EditBox box(int x, int y, int w, int max, String hint, String value, @Nullable Predicate<String> filter) {
        // The box is inset 4 px across and 5 px down inside a card 18 px tall, and the card comes
        // from the tab drawing code.
        var box = new EditBox(f_96547_, x + 4, y + 5, w - 8, 10, Component.m_237115_(hint));
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94202_(0xFFFFFF);
        if (filter != null) box.m_94153_(filter);
        // White text and a faint hint in place of the vanilla frame.
        box.m_257771_(Component.m_237115_(hint).m_130938_(s -> s.m_178520_(0x6A6A80)));
        box.m_94144_(value);
        // The value is set after the filter and max length, so kept text goes through the same
        // limits as typed text.
        return m_142416_(box);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Every existing box gets this call on each tick. The null checks cover modes and tabs
        // that built no box.
        if (nameBox != null) nameBox.m_94120_();
        if (tagBox != null) tagBox.m_94120_();
        if (inviteBox != null) inviteBox.m_94120_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // begin and end bracket every path through rendering, the loading path included. Hit areas
        // from the last frame must be replaced even when nothing clickable is drawn.
        ui.begin();
        // Dim the world behind the panel.
        GalaxyUi.dim(g, f_96543_, f_96544_);
        var view = view();
        GalaxyUi.panel(g, px, py, pw, ph, 20);
        if (view == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.base.ui.loading"), px + pw / 2, py + ph / 2, 0xFF8A8AA0);
            super.m_88315_(g, mouseX, mouseY, partialTick); // widgets
            ui.end(g, mouseX, mouseY);
            return;
        }

        header(g, view, mouseX, mouseY);

        // Any mode other than 1 shows the founding and invitations page, without tabs.
        if (view.mode != 1) {
            none(g, view, mouseX, mouseY);
        } else {
            tabs(g, mouseX, mouseY);
            switch (tab) {
                case TAB_MEMBERS -> members(g, view, mouseX, mouseY);
                case TAB_UPGRADES -> upgrades(g, view, mouseX, mouseY);
                case TAB_STORAGE -> storage(g, view, mouseX, mouseY);
                case TAB_MACHINES -> machines(g, view, mouseX, mouseY);
                case TAB_RAIDS -> raids(g, view, mouseX, mouseY);
                case TAB_GUIDE -> guide(g, mouseX, mouseY);
                default -> summary(g, view, mouseX, mouseY);
            }
        }
        // The footer is drawn last so a notice shows over the foot of any tab.
        footer(g, view);

        // Widgets are drawn after the tab bodies, so the text boxes land on top of the cards drawn
        // for them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    // --- header & navigation ---

    private void header(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        Font font = f_96547_;
        // The header is laid out from the right. The close button is fixed, the zeni readout sits
        // left of it, and the name gets what is left.
        int x = px + 8;
        int y = py + 6;
        int closeX = px + pw - 14;

        // Zeni.
        var zeni = Component.m_237113_(Numbers.compact(view.myZeni));
        // The 12 extra px hold the coin icon and a gap. The readout's right edge sits 6 px before
        // the close button.
        int zw = font.m_92852_(zeni) + 12;
        GalaxyUi.coin(g, closeX - 6 - zw, y);
        g.m_280614_(font, zeni, closeX - 6 - zw + 11, y, 0xFFFFD54A, true);
        // The width left for tag, name and level. It shrinks again below if the guild button is
        // shown.
        int maxW = closeX - 12 - zw - x;

        // Opens the guild terminal.
        if (view.mode == 1) {
            var ops = Component.m_237115_("evsatec.guildops.ui.open_button");
            int ow = BaseUi.buttonWidth(ops, 40, 96);
            // This button has no enabled check. requestOpen is called with -1 on every click.
            ui.button(g, closeX - 12 - zw - ow, py + 4, ow, 11, ops, 0xFFFFB84D, true, mouseX, mouseY,
                    b -> GuildOpsClient.requestOpen(-1));
            maxW -= ow + 6;
        }

        if (view.mode == 1) {
            // pill returns its drawn width. The name starts 4 px after the tag.
            int tw = GalaxyUi.pill(g, Component.m_237113_(view.tag), x, y - 1, 0xC0101018, 0xFF000000 | view.color);
            // Room for the level badge before the name is measured against the clip, or the name runs under it.
            var lvl = Component.m_237110_("evsatec.base.ui.level_short", view.level);
            int lw = font.m_92852_(lvl) + 8;
            var name = GalaxyUi.bold(Component.m_237113_(view.name));
            GalaxyUi.clipped(g, name, x + tw + 4, y, Math.max(10, maxW - tw - lw - 10), 0xFFF2F2F7);
            // The level badge follows the name's real width but is pulled back to stay inside
            // maxW, so a long, clipped name ends under the badge's left edge.
            GalaxyUi.pill(g, lvl, Math.min(x + tw + 8 + font.m_92852_(name), x + maxW - lw), y - 1, 0xC0101018, 0xFFFFB84D);
        } else {
            // No base yet: the plain title.
            GalaxyUi.clipped(g, GalaxyUi.bold(Component.m_237115_("evsatec.base.ui.title")), x, y, maxW, 0xFFF2F2F7);
        }

        // The close button calls the same m_7379_ that the key handler uses.
        ui.button(g, closeX, py + 4, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0, true, mouseX, mouseY, b -> m_7379_());
    }

    private void tabs(GuiGraphics g, int mouseX, int mouseY) {
        int n = TAB_KEYS.length;
        // The seven tabs split the width evenly with 3 px gaps. For example, cw = 454 gives (454 -
        // 18) / 7 = 62 px each, and the remainder is left empty at the right.
        int tw = (cw - (n - 1) * 3) / n;
        int x = cx;
        int y = py + 24;
        for (int i = 0; i < n; i++) {
            final int idx = i;
            ui.tab(g, x, y, tw, 15, Component.m_237115_("evsatec.base.ui.tab." + TAB_KEYS[i]),
                    i == tab, mouseX, mouseY, () -> switchTab(idx));
            x += tw + 3;
        }
    }

    /**
     * Clicking the open tab does nothing, so no rebuild happens. Saving to lastTab makes the
     * choice last past closing the screen.
     */
    private void switchTab(int t) {
        if (t == tab) return;
        tab = t;
        lastTab = t;
        m_232761_(); // text fields only exist on their tabs
    }

    /** One hint line, or the last notice as long as it lives. */
    private void footer(GuiGraphics g, BaseViewS2C view) {
        int fy = py + ph - 13;
        GalaxyUi.separator(g, px + 8, px + pw - 8, fy - 3, 0x40FFFFFF);
        // A notice that was never set has noticeAt 0, so since is huge and the hint line shows.
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // Fade out over the last 600 ms instead of vanishing.
            float a = since > NOTICE_MS - 600 ? (NOTICE_MS - since) / 600f : 1f;
            int color = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A, Math.max(0.1f, a));
            GalaxyUi.clipped(g, notice, px + 8, fy, pw - 16, color);
        } else {
            // Without a base the hint ignores the tab, because tab still holds the last member
            // tab.
            String key = view.mode == 1 ? "evsatec.base.ui.hint." + TAB_KEYS[tab] : "evsatec.base.ui.hint.none";
            GalaxyUi.clipped(g, Component.m_237115_(key), px + 8, fy, pw - 16, 0xFF5A5A70);
        }
    }

    // --- shared plumbing for scrollable bodies ---

    /** Starts a scrollable region; returns the content origin y. Pair with {@link #endScroll}. */
    private int beginScroll(GuiGraphics g, BaseUi.Scroll scroll, int top, int bottom) {
        g.m_280588_(cx, top, cx + cw, bottom); // (left, top, right, bottom) — not W/H
        ui.clip(top, bottom);
        // The returned y is where the first row goes. Content scrolled past the top gets negative
        // offsets relative to top and is cut by the scissor.
        return top - scroll.offset();
    }

    /**
     * Must run after the matching beginScroll in the same frame, to pop the scissor and the clip
     * band it pushed.
     */
    private void endScroll(GuiGraphics g, BaseUi.Scroll scroll, int top, int bottom, int contentBottom) {
        g.m_280618_();
        ui.unclip();
        // Content height is contentBottom minus the content origin. For example, top 60 and offset
        // 30 give origin 30, and a bottom of 200 gives 170 px of content against the visible
        // height.
        scroll.setContent(contentBottom - (top - scroll.offset()), bottom - top);
        scroll.drawBar(g, cx + cw - 2, top, bottom - top);
    }

    /** A titled card background; returns y of the first content line. */
    private int cardTitle(GuiGraphics g, int x, int y, int w, int h, Component title, int accent) {
        // The border takes the accent at 45 % and the title strip fades from 28 % to 2 %.
        GalaxyUi.card(g, x, y, w, h, 0xC0181826, GalaxyColors.fade(accent, 0.45f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 12,
                GalaxyColors.fade(accent, 0.28f), GalaxyColors.fade(accent, 0.02f));
        GalaxyUi.clipped(g, GalaxyUi.medium(title), x + 5, y + 3, w - 10, 0xFFF2F2F7);
        // 15 px below the card top is the first line under the 12 px title strip.
        return y + 15;
    }

    // --- formatting ---

    static MutableComponent time(long ms) {
        // Negative input shows as 0 seconds. Only the two largest units are kept: 90061000 ms is
        // 90061 s, so one day and one hour.
        long s = Math.max(0, ms / 1000);
        // Example: 3725 s falls to the hm branch as 1 hour and (3725 % 3600) / 60 = 2 minutes,
        // with the remaining seconds dropped.
        if (s >= 86400L) return Component.m_237110_("evsatec.base.time.dh", s / 86400L, (s % 86400L) / 3600L);
        if (s >= 3600L) return Component.m_237110_("evsatec.base.time.hm", s / 3600L, (s % 3600L) / 60L);
        if (s >= 60L) return Component.m_237110_("evsatec.base.time.m", s / 60L);
        return Component.m_237110_("evsatec.base.time.s", s);
    }

    /**
     * Wraps the duration from time() in the "ago" phrase, so it takes the same rounding.
     */
    static MutableComponent ago(long ms) {
        return Component.m_237110_("evsatec.base.time.ago", time(ms));
    }

    /** A countdown's remaining time, ticked on from the moment the snapshot arrived. */
    private static long left(long msAtView) {
        // Subtracts the time since BaseClient received the snapshot. A value of 60000 read 15 s
        // after arrival gives 45000, and it goes negative once the moment has passed.
        return msAtView - (System.currentTimeMillis() - BaseClient.viewAt());
    }

    // --- widget helpers ---

    /** One material line: the real item, how much is banked, green once satisfied. */
    private int needRow(GuiGraphics g, BaseViewS2C.Need n, int x, int y, int w, int mouseX, int mouseY) {
        // The item comes from BaseClient.stack by id, and its hover is registered with ui like any
        // other item.
        var s = BaseClient.stack(n.item());
        ui.item(g, s, x, y, mouseX, mouseY);
        // Both have and need are shown compact, and the pair turns green only when have reaches
        // need.
        boolean ok = n.have() >= n.need();
        var amount = Component.m_237113_(Numbers.compact(n.have()) + " / " + Numbers.compact(n.need()));
        int aw = f_96547_.m_92852_(amount);
        GalaxyUi.clipped(g, s.m_41786_(), x + 19, y + 4, w - 19 - aw - 6, 0xFFF2F2F7);
        g.m_280614_(f_96547_, amount, x + w - aw, y + 4, ok ? 0xFF7CFC72 : 0xFFFF5A5A, true);
        // Item rows take 18 px and zeni rows 16. Callers that size cards ahead of time use the
        // same figures.
        return y + 18;
    }

    /** A price line that is not an item: zeni. */
    private int zeniRow(GuiGraphics g, Component label, long have, long need, int x, int y, int w) {
        // The label width takes away the amount's measured width, so a long label is clipped
        // before the right-aligned numbers.
        GalaxyUi.coin(g, x + 4, y + 4);
        var amount = Component.m_237113_(Numbers.compact(have) + " / " + Numbers.compact(need));
        int aw = f_96547_.m_92852_(amount);
        GalaxyUi.clipped(g, label, x + 19, y + 4, w - 19 - aw - 6, 0xFFF2F2F7);
        g.m_280614_(f_96547_, amount, x + w - aw, y + 4, have >= need ? 0xFF7CFC72 : 0xFFFF5A5A, true);
        return y + 16;
    }

    /** Draws the palette as clickable swatches; returns the height used. */
    private int swatches(GuiGraphics g, int x, int y, int w, int selected, int mouseX, int mouseY, IntConsumer pick) {
        // The size and gap here must match swatchSize and swatchRows, because the returned height
        // is worked out through them, not from this loop.
        int size = swatchSize(w);
        int gap = size == 11 ? 3 : 2;
        // Example: w = 81 gives size 11 and gap 3, so (81 + 3) / 14 = 6 per row and the 12 colours
        // take two rows.
        int per = Math.max(1, (w + gap) / (size + gap));
        for (int i = 0; i < PALETTE.length; i++) {
            int col = PALETTE[i];
            int sx = x + (i % per) * (size + gap);
            int sy = y + (i / per) * (size + gap);
            // Alpha is masked off on both sides, so a selected value with alpha bits still matches
            // its swatch.
            boolean sel = (col & 0xFFFFFF) == (selected & 0xFFFFFF);
            GalaxyUi.card(g, sx, sy, size, size, 0xFF000000 | col, sel ? 0xFFFFFFFF : 0x60000000);
            if (sel) g.m_280509_(sx + size / 2 - 1, sy + size / 2 - 1, sx + size / 2 + 1, sy + size / 2 + 1, 0xFF101018);
            final int c = col;
            ui.hit(sx, sy, size, size, b -> pick.accept(c));
        }
        // Rows times cell pitch, minus one trailing gap. For two rows of 11 px swatches that is 2
        // * 14 - 3 = 25 px.
        return swatchRows(w) * (swatchSize(w) + (swatchSize(w) == 11 ? 3 : 2)) - (swatchSize(w) == 11 ? 3 : 2);
    }

    /** The swatch picker shrinks when the field is too narrow to fit them at the preferred size. */
    private static int swatchSize(int w) {
        // Eleven-pixel swatches are used only when six of them fit with 3 px gaps. w = 81 gives 84
        // / 14 = 6 and keeps 11, while w = 80 gives 5 and drops to 9.
        return (w + 3) / 14 >= 6 ? 11 : 9;
    }

    private static int swatchRows(int w) {
        int size = swatchSize(w);
        int gap = size == 11 ? 3 : 2;
        int per = Math.max(1, (w + gap) / (size + gap));
        // Rounds up. For example, 12 colours at 5 per row need 3 rows.
        return (PALETTE.length + per - 1) / per;
    }

    /**
     * The price card rows for founding, as full icon cells. Returns the y after the row.
     */
    private int costCells(GuiGraphics g, BaseViewS2C view, int x, int y, int w, int mouseX, int mouseY) {
        // Cells run left to right and wrap, each holding an icon plus "have/need" text. The
        // returned y is 17 px below the last row.
        Font font = f_96547_;
        int curX = x;
        int curY = y;
        // Zeni first: it is the one cost that is not an item.
        String zt = Numbers.compact(view.myZeni) + "/" + Numbers.compact(view.foundZeni);
        // The zeni cell is placed before any wrap check, so it always starts the first row.
        int zw = 12 + font.m_92895_(zt) + 6;
        GalaxyUi.coin(g, curX, curY + 4);
        g.m_280056_(font, zt, curX + 11, curY + 4, view.myZeni >= view.foundZeni ? 0xFF7CFC72 : 0xFFFF5A5A, true);
        curX += zw;
        for (var n : view.foundItems) {
            String t = Numbers.compact(n.have()) + "/" + Numbers.compact(n.need());
            int cellW = 17 + font.m_92895_(t) + 6;
            // A cell wraps only if it would overflow and the row already has something in it. A
            // single cell wider than w therefore stays on its own row instead of wrapping without
            // end.
            if (curX + cellW > x + w && curX > x) {
                curX = x;
                curY += 17;
            }
            ui.item(g, BaseClient.stack(n.item()), curX, curY, mouseX, mouseY);
            g.m_280056_(font, t, curX + 17, curY + 4, n.have() >= n.need() ? 0xFF7CFC72 : 0xFFFF5A5A, true);
            curX += cellW;
        }
        return curY + 17;
    }

    // --- tab: none ---

    private void none(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        // Shown when the player has no base. The founding form is drawn around the name and tag
        // boxes placed by the init override at cy + 26 and cy + 52, so the offsets here must stay
        // in step with it.
        Font font = f_96547_;
        // Wide: founding and invitations side by side. Narrow: founding on top, invitations below.
        boolean two = cw >= 280;
        // Uses the same 280 px break as the init override, so the box width and the card width
        // agree.
        int colW = two ? (cw - 8) / 2 : cw;
        int x = cx;
        int y = cy;
        // Narrow layout: founding takes two thirds of the height but never less than 140 px, and
        // invitations get what is left below.
        int h = two ? ch : Math.max(140, ch * 2 / 3);
        int iy = cardTitle(g, x, y, colW, h, Component.m_237115_("evsatec.base.ui.found.title"), 0xFFFFB84D);

        g.m_280614_(font, Component.m_237110_("evsatec.base.ui.found.name", view.nameMin, view.nameMax),
                x + 6, iy, 0xFF8A8AA0, false);
        // Background for the name box. Its y offset matches the box position set in the init
        // override.
        GalaxyUi.card(g, x + 6, y + 26, colW - 12, 18, 0xE00C0C14, 0x60FFFFFF);

        g.m_280614_(font, Component.m_237110_("evsatec.base.ui.found.tag", view.tagMin, view.tagMax),
                x + 6, y + 44, 0xFF8A8AA0, false);
        int tagW = Math.min(colW - 12, 70);
        GalaxyUi.card(g, x + 6, y + 52, tagW, 18, 0xE00C0C14, 0x60FFFFFF);

        // Palette next to the tag.
        int sx = x + 6 + tagW + 6;
        // The swatches fill the space right of the tag card. Their height can push the cost rows
        // down when they wrap to more rows than the card is tall.
        int swH = swatches(g, sx, y + 52, x + colW - 6 - sx, foundColor, mouseX, mouseY, c -> foundColor = c);
        int ry = y + 52 + Math.max(18, swH) + 4;

        // The cost label only appears when the card is tall enough.
        int bottomY = y + h - 20;
        // Below 170 px the cost cells move up into the label's place.
        boolean roomy = h >= 170;
        if (roomy) {
            g.m_280614_(font, Component.m_237115_("evsatec.base.ui.found.cost"), x + 6, ry, 0xFF8A8AA0, false);
            ry += 10;
        }

        // The 2 px added here are the gap before the location or reason text.
        ry = costCells(g, view, x + 6, ry, colW - 12, mouseX, mouseY) + 2;

        // Where the base will stand, or the server's reason it cannot be founded.
        boolean fromCore = view.has(512);
        var where = Component.m_237115_(fromCore ? "evsatec.base.ui.found.where_core"
                : "evsatec.base.ui.found.where_here");
        // A non-empty foundReason is a translation key from the server, and it replaces the
        // location line and the button label.
        boolean blocked = !view.foundReason.isEmpty();
        var why = blocked ? Component.m_237115_(view.foundReason) : where;
        // Written only when it fits; otherwise it becomes the button's tooltip.
        int whyH = GalaxyUi.wrappedHeight(why, colW - 12);
        // Fits if the text ends at least 2 px above bottomY, the line kept for the button.
        boolean written = ry + whyH + 2 <= bottomY;
        if (written) ry += GalaxyUi.wrapped(g, why, x + 6, ry, colW - 12, blocked ? 0xFFFF5A5A : 0xFF8A8AA0) + 2;
        // The name is trimmed before its length is checked, so spaces alone cannot satisfy
        // nameMin. The tag needs no trim because its filter allows no spaces.
        boolean can = view.has(1024) && nameBox != null && tagBox != null
                && nameBox.m_94155_().trim().length() >= view.nameMin && tagBox.m_94155_().length() >= view.tagMin;
        int by = Math.min(ry, bottomY);
        var label = Component.m_237115_(blocked ? "evsatec.base.ui.found.cant" : "evsatec.base.ui.found.button");
        // Action 2 carries the trimmed name, the upper-cased tag, the chosen colour and the core
        // position, or 0 when founding here.
        ui.button(g, x + 6, by, colW - 12, 16, label, blocked ? 0xFFFF5A5A : 0xFFFFB84D, can, mouseX, mouseY, b -> BaseClient.send(
                (byte) 2, nameBox.m_94155_().trim(), tagBox.m_94155_().trim().toUpperCase(Locale.ROOT),
                foundColor, fromCore ? view.fromPos : 0L));
        if (!written && ui.hover(mouseX, mouseY, x + 6, by, colW - 12, 16))
            ui.tooltip(why);

        // --- invitations ---
        x = two ? x + colW + 8 : x;
        // Wide: the second column beside founding. Narrow: 6 px below the founding card.
        y = two ? y : y + h + 6;
        // In the narrow layout the card takes whatever remains down to the bottom of the content
        // box.
        h = two ? ch : (cy + ch - y);
        if (h < 30) return; // no room for the invitations card
        iy = cardTitle(g, x, y, colW, h,
                Component.m_237110_("evsatec.base.ui.invites.title", view.invites.size()), 0xFF7FE0FF);

        // This scroll region is set up by hand because it spans only this column, not the full
        // width that beginScroll assumes.
        int bottom = y + h - 3;
        g.m_280588_(x, iy, x + colW, bottom);
        ui.clip(iy, bottom);
        // Each invitation row takes 44 px, a 40 px card plus a 4 px gap, and that 44 px pitch is
        // what later sizes the scroll content.
        int rowY = iy - inviteScroll.offset();
        if (view.invites.isEmpty()) {
            // Empty list: a note and a short guide.
            rowY += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.invites.empty"),
                    x + 6, rowY + 2, colW - 12, 0xFF8A8AA0) + 4;
            rowY += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.invites.guide"),
                    x + 6, rowY + 4, colW - 12, 0xFF5A5A70) + 6;
        }
        for (var inv : view.invites) {
            GalaxyUi.card(g, x + 4, rowY, colW - 8, 40, 0xC0101018, GalaxyColors.fade(0xFF000000 | inv.color(), 0.6f));
            int pillW = GalaxyUi.pill(g, Component.m_237113_(inv.tag()), x + 8, rowY + 4, 0xC0101018, 0xFF000000 | inv.color());
            GalaxyUi.clipped(g, Component.m_237113_(inv.name()), x + 12 + pillW, rowY + 5, colW - 24 - pillW, 0xFFF2F2F7);
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.invites.line",
                            inv.level(), inv.members(), inv.inviter(), time(left(inv.expiresIn()))),
                    x + 8, rowY + 16, colW - 16, 0xFF8A8AA0);
            int bw = (colW - 20) / 2;
            String id = inv.baseId();
            ui.button(g, x + 8, rowY + 26, bw, 12,
                    Component.m_237115_("evsatec.base.ui.invites.accept"), 0xFF7CFC72, true, mouseX, mouseY,
                    b -> BaseClient.send((byte) 5, id, "", 0, 0L));
            ui.button(g, x + 12 + bw, rowY + 26, bw, 12,
                    Component.m_237115_("evsatec.base.ui.invites.decline"), 0xFFFF5A5A, true, mouseX, mouseY,
                    b -> BaseClient.send((byte) 6, id, "", 0, 0L));
            rowY += 44;
        }
        g.m_280618_();
        ui.unclip();
        // Content height is the end of the last row minus the content origin (iy - offset).
        inviteScroll.setContent(rowY + inviteScroll.offset() - (iy), bottom - iy);
        inviteScroll.drawBar(g, x + colW - 3, iy, bottom - iy);
    }

    /**
     * The invitation list's scroll. Mouse wheel events outside member mode always go to it.
     */
    private final BaseUi.Scroll inviteScroll = new BaseUi.Scroll();

    /**
     * Scroll for the player's own items on the Storage tab, kept apart from the base stock's
     * scroll.
     */
    private final BaseUi.Scroll inventoryScroll = new BaseUi.Scroll();

    // --- tab: summary ---

    private void summary(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        // Two columns from 360 px. In one column the right-hand cards stack 6 px under the left
        // ones, and the taller column sets the scroll height.
        var scroll = scrolls[TAB_SUMMARY];
        int top = cy;
        int bottom = cy + ch;
        int y0 = beginScroll(g, scroll, top, bottom);

        boolean two = cw >= 360;
        int colW = two ? (cw - 10) / 2 : cw - 4;
        int left = summaryLeft(g, view, cx, y0, colW, mouseX, mouseY);
        int right = summaryRight(g, view, two ? cx + colW + 6 : cx, two ? y0 : left + 6, colW, mouseX, mouseY);
        endScroll(g, scroll, top, bottom, Math.max(left, right) + 2);
    }

    /**
     * Returns the y after the last control, for summary() to measure scroll content.
     */
    private int summaryLeft(GuiGraphics g, BaseViewS2C view, int x, int y, int w, int mouseX, int mouseY) {
        Font font = f_96547_;
        // Level and XP.
        boolean decaying = view.has(2);
        // The card grows by one 10 px line for the missed-streak warning while decaying.
        int h = 48 + (decaying ? 10 : 0);
        int iy = cardTitle(g, x, y, w, h, Component.m_237115_("evsatec.base.ui.summary.level"), 0xFF000000 | view.color);
        var lvl = GalaxyUi.bold(Component.m_237110_("evsatec.base.ui.level_big", view.level, view.maxLevel));
        g.m_280614_(font, lvl, x + 6, iy, 0xFFFFB84D, true);
        var status = Component.m_237115_(decaying ? "evsatec.base.ui.status.decaying" : "evsatec.base.ui.status.active");
        int sw = font.m_92852_(status) + 8;
        GalaxyUi.pill(g, status, x + w - sw - 6, iy - 1, 0xC0101018, decaying ? 0xFFFF5A5A : 0xFF7CFC72);
        // At max level there is no next threshold: a full bar and a plain label.
        boolean max = view.xpNext <= 0;
        // With xpNext at 0 or below the bar is full. Otherwise, for example, xp 300 of xpNext 1200
        // fills a quarter.
        float prog = max ? 1f : (float) view.xp / Math.max(1, view.xpNext);
        GalaxyUi.bar(g, x + 6, iy + 13, w - 12, 7, prog, 0xFFFFB84D, 0xFFFF5A3D);
        var xpText = max ? Component.m_237115_("evsatec.base.ui.summary.xp_max")
                : Component.m_237110_("evsatec.base.ui.summary.xp", Numbers.compact(view.xp), Numbers.compact(view.xpNext));
        GalaxyUi.clipped(g, xpText, x + 6, iy + 23, w - 12, 0xFF8A8AA0);
        if (decaying) {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.summary.streak",
                            view.missedStreak, Math.max(1, view.levelDropDays)),
                    x + 6, iy + 33, w - 12, 0xFFFF5A5A);
        }
        // Each card is followed by a 5 px gap. The same rule is used throughout the summary
        // columns.
        y += h + 5;

        // Facts about the base.
        boolean anchored = view.has(128);
        List<Component> rows = new ArrayList<>();
        rows.add(Component.m_237110_("evsatec.base.ui.summary.members", view.members.size(), view.memberCap));
        rows.add(Component.m_237110_("evsatec.base.ui.summary.territory", view.territory));
        // corePos is a packed long that BlockPos unpacks into x, y and z for the line.
        var core = BlockPos.m_122022_(view.corePos);
        rows.add(Component.m_237110_("evsatec.base.ui.summary.core", core.m_123341_(), core.m_123342_(), core.m_123343_(),
                shortDim(view.dim)));
        // aura is stored as a fraction and shown as a percentage with one decimal. For example,
        // 0.125 reads 12.5.
        rows.add(Component.m_237110_("evsatec.base.ui.summary.aura", String.format(Locale.ROOT, "%.1f", view.aura * 100)));
        rows.add(Component.m_237110_("evsatec.base.ui.summary.raids", view.raidsWon, view.raidsLost));
        // An unanchored base gets a warning line under the facts.
        int dh = 15 + rows.size() * 11 + (anchored ? 0 : 20) + 36;
        iy = cardTitle(g, x, y, w, dh, Component.m_237115_("evsatec.base.ui.summary.info"), 0xFF7FE0FF);
        for (var r : rows) {
            GalaxyUi.clipped(g, r, x + 6, iy, w - 12, 0xFFF2F2F7);
            iy += 11;
        }
        if (!anchored) {
            iy += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.summary.unanchored"), x + 6, iy, w - 12, 0xFFFF5A5A);
            // Keeps the treasury line at least 20 px below the facts even when the warning wraps
            // to a single line.
            iy = Math.max(iy, y + 15 + rows.size() * 11 + 20);
        }

        // Treasury with quick add buttons.
        GalaxyUi.coin(g, x + 6, iy + 2);
        var tre = Component.m_237110_("evsatec.base.ui.summary.treasury", Numbers.compact(view.treasury));
        g.m_280614_(font, tre, x + 17, iy + 2, 0xFFFFD54A, true);
        int bx = x + 6;
        int by = iy + 13;
        // The amounts are cast to int for the action's integer slot. Each button is enabled only
        // when the player's own zeni covers it.
        for (long amount : new long[] { 1_000, 10_000, 100_000 }) {
            var label = Component.m_237113_("+" + Numbers.compact(amount));
            int bw = BaseUi.buttonWidth(label, 30, 60);
            boolean can = view.myZeni >= amount;
            ui.button(g, bx, by, bw, 13, label, 0xFFFFD54A, can, mouseX, mouseY,
                    b -> BaseClient.send((byte) 16, "", "", (int) amount, 0L));
            bx += bw + 3;
        }
        // dh already includes the treasury area, so the next card starts right under it.
        y += dh + 5;

        // Teleport home, gated by level and cooldown.
        boolean tpLevel = view.has(256);
        var tpLabel = !tpLevel ? Component.m_237110_("evsatec.base.ui.summary.teleport_level", view.teleportLevel)
                : view.teleportCooldown > 0
                        ? Component.m_237110_("evsatec.base.ui.summary.teleport_wait", time(left(view.teleportCooldown * 1000L)))
                        : Component.m_237115_("evsatec.base.ui.summary.teleport");
        // The button is live only at the required level and once the cooldown, counted down
        // locally from the snapshot, reaches zero. The cooldown is multiplied by 1000 because
        // left() works in milliseconds.
        ui.button(g, x, y, w, 16, tpLabel, 0xFF7FE0FF,
                tpLevel && left(view.teleportCooldown * 1000L) <= 0, mouseX, mouseY,
                b -> BaseClient.send(BaseActionC2S.simple((byte) 19)));
        y += 20;

        // The move button sends fromPos with action 3 and is enabled once the treasury covers
        // moveZeni.
        if (view.has(8192)) {
            ui.button(g, x, y, w, 16,
                    Component.m_237110_("evsatec.base.ui.summary.move", Numbers.compact(view.moveZeni)), 0xFFC68CFF,
                    view.treasury >= view.moveZeni, mouseX, mouseY,
                    b -> BaseClient.send((byte) 3, "", "", 0, view.fromPos));
            y += 20;
        }
        return y;
    }

    private int summaryRight(GuiGraphics g, BaseViewS2C view, int x, int y, int w, int mouseX, int mouseY) {
        Font font = f_96547_;
        // Tribute in detail.
        boolean paid = view.has(4);
        // Settings rows are limited to rank 2 and up. The card height must count the same rows
        // drawn below: 27 px fixed, 18 px per item, 16 px for zeni, 20 px for the pay button and
        // 16 px for the auto toggle.
        boolean leader = view.myRank >= 2;
        int h = 27 + view.tribute.size() * 18 + (view.tributeZeni > 0 ? 16 : 0) + 20 + (leader ? 16 : 0);
        int iy = cardTitle(g, x, y, w, h, Component.m_237115_("evsatec.base.ui.tribute.title"),
                paid ? 0xFF7CFC72 : 0xFFFFD54A);
        // tributeIn is counted down from when the snapshot arrived, so the due time moves on
        // between snapshots.
        long due = left(view.tributeIn);
        var when = paid ? Component.m_237110_("evsatec.base.ui.tribute.paid", time(due))
                : due > 0 ? Component.m_237110_("evsatec.base.ui.tribute.due", time(due))
                : Component.m_237115_("evsatec.base.ui.tribute.now");
        GalaxyUi.clipped(g, when, x + 6, iy, w - 12,
                paid ? 0xFF7CFC72 : due < 10800000L ? 0xFFFF5A5A : 0xFFFFD54A);
        iy += 12;

        for (var n : view.tribute) iy = needRow(g, n, x + 6, iy, w - 12, mouseX, mouseY);
        if (view.tributeZeni > 0) {
            iy = zeniRow(g, Component.m_237115_("evsatec.base.ui.tribute.treasury"),
                    view.treasury, view.tributeZeni, x + 6, iy, w - 12);
        }
        boolean debt = view.has(2);
        // The pay button comes back while a debt is flagged even if the current period is paid.
        // Either way the server's permission bit 4096 must be set.
        boolean canPay = (!paid || debt) && view.has(4096);
        ui.button(g, x + 6, iy + 2, w - 12, 15,
                Component.m_237115_(debt ? "evsatec.base.ui.tribute.pay_debt"
                        : paid ? "evsatec.base.ui.tribute.done" : "evsatec.base.ui.tribute.pay"),
                0xFF7CFC72, canPay, mouseX, mouseY,
                b -> BaseClient.send(BaseActionC2S.simple((byte) 17)));
        iy += 20;

        // Toggles only auto-pay and passes the current member-withdraw and friendly-fire values,
        // so one click does not reset the other settings.
        if (leader) {
            boolean auto = view.has(8);
            ui.button(g, x + 6, iy, w - 12, 13,
                    Component.m_237115_(auto ? "evsatec.base.ui.tribute.auto_on" : "evsatec.base.ui.tribute.auto_off"),
                    auto ? 0xFF7CFC72 : 0xFF8A8AA0, true, mouseX, mouseY,
                    b -> sendSettings(view, !auto, view.has(16)));
        }
        y += h + 5;

        // Perks.
        boolean decaying = view.has(2);
        // 15 px of title, 11 px per perk and a 2 px margin.
        int permsH = 15 + view.perks.size() * 11 + 2;
        iy = cardTitle(g, x, y, w, permsH, Component.m_237115_("evsatec.base.ui.perks.title"), 0xFFC68CFF);
        for (var p : view.perks) {
            var name = Component.m_237115_("evsatec.base.perk." + p.id());
            var value = Component.m_237113_(perkValue(p.id(), p.value()));
            int vw = font.m_92852_(value);
            GalaxyUi.clipped(g, name, x + 6, iy, w - 18 - vw, 0xFFF2F2F7);
            g.m_280614_(font, value, x + w - 6 - vw, iy, decaying ? 0xFFFF5A5A : 0xFFFFB84D, true);
            if (decaying && ui.hover(mouseX, mouseY, x + 4, iy - 1, w - 8, 10)) {
                ui.tooltip(Component.m_237110_("evsatec.base.ui.perks.decay",
                        perkValue(p.id(), p.full())));
            }
            iy += 11;
        }
        y += permsH + 5;

        // Recent events: last ten, wrapped, with time since.
        int shown = Math.min(10, view.log.size());
        // Heights are measured in the same loop that builds the lines, so the card is sized before
        // anything is drawn on it.
        var lines = new ArrayList<Component>(shown);
        int lh = 15;
        for (int i = 0; i < shown; i++) {
            var l = view.log.get(i);
            // Walk the event's age forward since the snapshot, so "2h ago" keeps meaning now.
            var line = Component.m_237110_("evsatec.base.ui.log.line",
                    ago(l.ago() + (System.currentTimeMillis() - BaseClient.viewAt())), logText(l));
            lines.add(line);
            // Each wrapped line takes its own height plus 1 px, and the draw loop below adds the
            // same amount.
            lh += GalaxyUi.wrappedHeight(line, w - 12) + 1;
        }
        // An empty log still reserves one 11 px line for the "empty" note.
        if (shown == 0) lh += 11;
        iy = cardTitle(g, x, y, w, lh + 2, Component.m_237115_("evsatec.base.ui.log.title"), 0xFF8A8AA0);
        if (shown == 0) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.base.ui.log.empty"), x + 6, iy, w - 12, 0xFF5A5A70);
        }
        for (var line : lines) {
            iy += GalaxyUi.wrapped(g, line, x + 6, iy, w - 12, 0xFF8A8AA0) + 1;
        }
        // The result matches the card's drawn height, lh + 2.
        return y + lh + 2;
    }

    /**
     * Keeps the current friendly-fire bit, for callers that change only auto-pay or member
     * withdraw.
     */
    private void sendSettings(BaseViewS2C view, boolean autoPay, boolean memberWithdraw) {
        sendSettings(view, autoPay, memberWithdraw, view.has(32768));
    }

    private void sendSettings(BaseViewS2C view, boolean autoPay, boolean memberWithdraw, boolean friendlyFire) {
        // Bits 1, 2 and 4 carry auto-pay, member withdraw and friendly fire, and 8 is always set.
        // All three settings go out in each message, so every caller passes the current values of
        // the ones it is not changing.
        int flags = (autoPay ? 1 : 0)
                | (memberWithdraw ? 2 : 0)
                | (friendlyFire ? 4 : 0)
                | 8;
        BaseClient.send((byte) 20, "", "", flags, 0L);
    }

    /** The friendly-fire state line of the Members tab. Returns the y after the row. */
    private int friendlyFireRow(GuiGraphics g, BaseViewS2C view, int top, boolean leader, int mouseX, int mouseY) {
        // server, toggle and the stored value come from separate snapshot bits. Friendly fire
        // counts as on only while toggling is allowed as well.
        boolean server = view.has(65536);
        boolean toggle = view.has(131072);
        boolean fire = toggle && view.has(32768);
        var state = Component.m_237115_(!server ? "evsatec.base.ui.ff.server_off"
                : fire ? "evsatec.base.ui.ff.on" : "evsatec.base.ui.ff.off");
        int color = !server ? 0xFF8A8AA0 : fire ? 0xFFFFD54A : 0xFF7CFC72;
        // The leader gets a button only when toggling is allowed. Otherwise the state line takes
        // the whole width.
        if (leader && toggle) {
            var label = Component.m_237115_(fire ? "evsatec.base.ui.ff.protect" : "evsatec.base.ui.ff.allow");
            // The button may grow to half the content width, and the state text gets the rest.
            int bw = BaseUi.buttonWidth(label, 60, Math.max(60, cw / 2));
            GalaxyUi.clipped(g, state, cx, top + 3, Math.max(10, cw - bw - 8), color);
            ui.button(g, cx + cw - bw, top, bw, 13, label, fire ? 0xFF7CFC72 : 0xFFFFD54A, true, mouseX, mouseY,
                    b -> sendSettings(view, view.has(8), view.has(16), !fire));
        } else {
            GalaxyUi.clipped(g, state, cx, top + 3, cw, color);
        }
        // Explain the policy on hover, only while the server has it enabled.
        if (server && ui.hover(mouseX, mouseY, cx, top, cw, 13)) {
            var tip = new ArrayList<Component>();
            // The tooltip wraps to between 120 and 260 px, at half the screen width inside that
            // range, and each wrapped piece becomes its own line.
            int tw = Math.max(120, Math.min(260, f_96543_ / 2));
            for (FormattedText t : f_96547_.m_92865_().m_92414_(Component.m_237115_("evsatec.base.ui.ff.tooltip"), tw,
                    Style.f_131099_)) tip.add(Component.m_237113_(t.getString()));
            ui.tooltip(tip);
        }
        return top + 16;
    }

    /** Renders a logged event: the key, with {@code $}-marked arguments translated on the way (see {@link BaseViewS2C.Log}). */
    static Component logText(BaseViewS2C.Log l) {
        // An argument starting with "$" is replaced by the translation of the rest.
        // "$evsatec.base.machine.extractor" becomes that translated name, and other arguments pass
        // through as plain strings.
        Object[] args = new Object[l.args().size()];
        for (int i = 0; i < args.length; i++) {
            var a = l.args().get(i);
            args[i] = a.startsWith("$") ? Component.m_237115_(a.substring(1)) : a;
        }
        return Component.m_237110_(l.key(), args);
    }

    /** A perk's value, formatted the way its effect reads. */
    static String perkValue(String id, double v) {
        // Example outputs: tp_bonus 0.25 gives "+25%", extractor_rate 1.5 gives "x1.50",
        // gravity_max 3.0 gives "x3", and any other id with 4.6 gives "5".
        return switch (id) {
            case "tp_bonus" -> "+" + Math.round(v * 100) + "%";
            case "extractor_rate", "turret_damage" -> "x" + String.format(Locale.ROOT, "%.2f", v);
            case "gravity_max" -> "x" + Math.round(v);
            default -> Long.toString(Math.round(v));
        };
    }

    /**
     * Drops everything up to the first colon, so "minecraft:overworld" shows as "overworld". A
     * name without a colon is returned as it is.
     */
    private static String shortDim(String dim) {
        int c = dim.indexOf(':');
        return c >= 0 ? dim.substring(c + 1) : dim;
    }

    // --- tab: members ---

    private void members(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        // Ranks run 0 for member, 1 for officer and 2 for leader. Officer checks use >= 1, so a
        // leader passes them too.
        boolean officer = view.myRank >= 1;
        boolean leader = view.myRank >= 2;
        int top = cy;

        // The invite box exists only when the init override built it for this tab and rank. A rank
        // change rebuilds through onView, so the null check covers the frames in between.
        if (officer && inviteBox != null) {
            int bw = BaseUi.buttonWidth(Component.m_237115_("evsatec.base.ui.members.invite"), 60, 100);
            int boxW = Math.min(160, cw - bw - 6);
            GalaxyUi.card(g, cx, cy, boxW, 18, 0xE00C0C14, 0x60FFFFFF);
            ui.button(g, cx + boxW + 4, cy + 1, bw, 16,
                    Component.m_237115_("evsatec.base.ui.members.invite"), 0xFFFFB84D,
                    !inviteBox.m_94155_().isBlank(), mouseX, mouseY, b -> {
                        // Sends the trimmed name with action 4 and then empties the box, so the
                        // same name is not sent twice by accident.
                        BaseClient.send((byte) 4, inviteBox.m_94155_().trim(), "", 0, 0L);
                        inviteBox.m_94144_("");
                    });
            // Count on the right, only when it fits beside the button.
            var count = Component.m_237110_("evsatec.base.ui.members.count", view.members.size(), view.memberCap);
            int cw2 = f_96547_.m_92852_(count);
            // Needs room for the box, the button, 12 px of gaps and the count text, all before the
            // right edge.
            if (cx + boxW + bw + 12 + cw2 < cx + cw) {
                g.m_280614_(f_96547_, count, cx + cw - cw2, cy + 5, 0xFF8A8AA0, true);
            }
            top += 22;
        }

        // Base colour and the member-withdraw toggle, leader only.
        if (leader) {
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.base.ui.members.color"),
                    cx, top + 2, 0xFF8A8AA0, false);
            // The label's width plus 6 px sets where the swatches start.
            int lw = f_96547_.m_92852_(Component.m_237115_("evsatec.base.ui.members.color")) + 6;
            boolean withdraw = view.has(16);
            var wl = Component.m_237115_(withdraw ? "evsatec.base.ui.members.withdraw_on"
                    : "evsatec.base.ui.members.withdraw_off");
            int ww = BaseUi.buttonWidth(wl, 60, 160);
            // The swatches get the space between the label and the withdraw button, never less
            // than 14 px.
            int swW = Math.max(14, cw - lw - ww - 8);
            int swH = swatches(g, cx + lw, top, swW, view.color, mouseX, mouseY,
                    c -> BaseClient.send((byte) 21, "", "", c, 0L));
            ui.button(g, cx + cw - ww, top, ww, 13, wl,
                    withdraw ? 0xFF7CFC72 : 0xFF8A8AA0, true, mouseX, mouseY,
                    b -> sendSettings(view, view.has(8), !withdraw));
            // The row is at least 15 px tall and taller when the swatches wrap onto more rows.
            top += Math.max(15, swH) + 3;
        }

        // Friendly fire state; the leader may toggle it when the server allows.
        top = friendlyFireRow(g, view, top, leader, mouseX, mouseY);

        // The 20 px kept below the list hold the disband or leave button.
        int bottom = cy + ch - 20;
        var scroll = scrolls[TAB_MEMBERS];
        int y = beginScroll(g, scroll, top, bottom);
        long sinceView = System.currentTimeMillis() - BaseClient.viewAt();
        // With no local player there is no own UUID, self is false on every row, and all permitted
        // actions are offered.
        var me = Minecraft.m_91087_().f_91074_ == null ? null : Minecraft.m_91087_().f_91074_.m_20148_();
        for (var m : view.members) {
            int rowH = 22;
            boolean hover = ui.hover(mouseX, mouseY, cx, y, cw - 4, rowH);
            GalaxyUi.card(g, cx, y, cw - 4, rowH, hover ? 0xD0242438 : 0xC0181826, 0x30FFFFFF);
            PlayerFaceRenderer.m_280354_(g, skin(m.id()), cx + 3, y + 3, 16);
            g.m_280509_(cx + 15, y + 15, cx + 20, y + 20, m.online() ? 0xFF7CFC72 : 0xFF5A5A70); // presence dot

            // This local rank shadows the field that records which rank the widgets were built
            // for.
            int rank = m.rank();
            int rankColor = rank >= 2 ? 0xFFFFB84D : rank == 1 ? 0xFF7FE0FF : 0xFF8A8AA0;
            var rankText = Component.m_237115_(rank >= 2 ? "evsatec.base.rank.leader"
                    : rank == 1 ? "evsatec.base.rank.officer" : "evsatec.base.rank.member");

            // Actions first, measured from the real edge.
            var actions = new ArrayList<MemberButton>();
            boolean self = m.id().equals(me);
            if (!self && leader && rank == 0) actions.add(new MemberButton("promote", 0xFF7FE0FF, (byte) 8));
            if (!self && leader && rank == 1) actions.add(new MemberButton("demote", 0xFF8A8AA0, (byte) 9));
            if (!self && leader && rank < 2) actions.add(new MemberButton("transfer", 0xFFC68CFF, (byte) 10));
            // Kicking needs officer rank and a target ranked lower. So officers can kick plain
            // members, and leaders can also kick officers.
            if (!self && officer && rank < view.myRank) actions.add(new MemberButton("kick", 0xFFFF5A5A, (byte) 7));

            // Buttons are placed right to left from here, so the first action in the list ends up
            // rightmost. bx finishes as the left edge of the leftmost button.
            int bx = cx + cw - 8;
            for (var b : actions) {
                String key = b.key();
                // Transfer needs a deliberate second click.
                boolean confirming = "transfer".equals(key) && m.id().equals(confirmTransfer)
                        && System.currentTimeMillis() < confirmTransferUntil;
                var label = Component.m_237115_("evsatec.base.ui.members." + key + (confirming ? "_confirm" : ""));
                int bw = BaseUi.buttonWidth(label, 34, 90);
                // Each button's width includes the "_confirm" label while the transfer is armed,
                // so the layout follows the label on show.
                bx -= bw;
                byte action = b.action();
                UUID target = m.id();
                ui.button(g, bx, y + 5, bw, 12, label, b.color(), true, mouseX, mouseY, btn -> {
                    // Transfer needs two clicks. The first sends 0 and arms this target, and a
                    // second click on the same target within 25 seconds sends 1 and disarms.
                    // Clicking a different member re-arms for that member.
                    if (action == 10) {
                        boolean confirm = target.equals(confirmTransfer)
                                && System.currentTimeMillis() < confirmTransferUntil;
                        BaseClient.send(action, target.toString(), "", confirm ? 1 : 0, 0L);
                        // The deadline is reset on both clicks. After a confirmed send it does
                        // nothing, because confirmTransfer is null.
                        confirmTransfer = confirm ? null : target;
                        confirmTransferUntil = System.currentTimeMillis() + 25000L;
                    } else {
                        BaseClient.send(action, target.toString(), "", 0, 0L);
                    }
                });
                // A 3 px gap between buttons. The last subtraction leaves a 3 px margin before the
                // name area.
                bx -= 3;
            }

            // Name and rank pill in what is left, with a gap between them.
            int textW = bx - (cx + 24) - 4;
            // The rank pill follows the name's full width but is clamped to end at the text area's
            // right edge, so it never runs under the buttons.
            int pillW = f_96547_.m_92852_(rankText) + 8;
            GalaxyUi.clipped(g, Component.m_237113_(m.name()), cx + 24, y + 3, Math.max(10, textW - pillW - 4), 0xFFF2F2F7);
            GalaxyUi.pill(g, rankText, Math.min(cx + 28 + f_96547_.m_92895_(m.name()), cx + 24 + textW - pillW), y + 2,
                    0xC0101018, rankColor);
            // Offline ages are moved forward by the time since the snapshot, the same way log and
            // raid ages are.
            var sub = m.online()
                    ? Component.m_237110_("evsatec.base.ui.members.online", Numbers.compact(m.contributed()))
                    : Component.m_237110_("evsatec.base.ui.members.seen",
                            ago(m.seenAgo() + sinceView), Numbers.compact(m.contributed()));
            GalaxyUi.clipped(g, sub, cx + 24, y + 13, Math.max(10, textW), 0xFF8A8AA0);
            y += rowH + 2;
        }
        // The end y of the rows is the content bottom, so the list scrolls between the settings
        // rows and the footer button.
        endScroll(g, scroll, top, bottom, y);

        // Footer action: disband (leader, two-step) or leave.
        boolean confirmDisband = System.currentTimeMillis() < confirmDisbandUntil;
        // Leaders get disband, and the confirm label shows while the server-armed window is open.
        // Everyone else gets leave.
        var label = Component.m_237115_(leader
                ? confirmDisband ? "evsatec.base.ui.members.disband_confirm" : "evsatec.base.ui.members.disband"
                : "evsatec.base.ui.members.leave");
        int bw = BaseUi.buttonWidth(label, 90, cw);
        ui.button(g, cx + cw - bw, cy + ch - 17, bw, 15, label, 0xFFFF5A5A, true, mouseX, mouseY, b -> {
            if (leader) {
                // The confirm flag is 1 only inside the window armed by the server's warning. A
                // confirmed click clears the window so the label returns to its first state.
                BaseClient.send((byte) 12, "", "", confirmDisband ? 1 : 0, 0L);
                if (confirmDisband) confirmDisbandUntil = 0;
            } else {
                BaseClient.send(BaseActionC2S.simple((byte) 11));
            }
        });
    }

    /**
     * One member row action: the label key suffix, the button colour and the action byte to send.
     */
    private record MemberButton(String key, int color, byte action) {}

    /** The face from the player's info entry, or the default skin for whoever is not loaded. */
    private static ResourceLocation skin(UUID id) {
        // Uses the connection's player info when the player is known there. Otherwise it falls
        // back to the default skin for that UUID.
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = conn != null ? conn.m_104949_(id) : null;
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
    }

    // --- tab: upgrades ---

    private void upgrades(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        var scroll = scrolls[TAB_UPGRADES];
        int top = cy;
        int bottom = cy + ch;
        int y0 = beginScroll(g, scroll, top, bottom);

        // Two columns once there is room; below that, one.
        boolean two = cw >= 380;
        // Masonry layout: each card goes into the column whose bottom is higher up. A tie goes
        // left because the test is strictly less-than. For example, bottoms at 120 and 80 put the
        // next card on the right.
        int colW = two ? (cw - 10) / 2 : cw - 4;
        int[] colY = { y0, y0 };
        boolean officer = view.myRank >= 1;
        for (var u : view.upgrades) {
            int col = two && colY[1] < colY[0] ? 1 : 0;
            int x = cx + col * (colW + 6);
            int y = colY[col];
            colY[col] = upgradeCard(g, view, u, x, y, colW, officer, mouseX, mouseY) + 5;
        }
        endScroll(g, scroll, top, bottom, Math.max(colY[0], colY[1]));
    }

    private int upgradeCard(GuiGraphics g, BaseViewS2C view, BaseViewS2C.Upgrade u, int x, int y, int w,
                            boolean officer, int mouseX, int mouseY) {
        Font font = f_96547_;
        // A maxed card shows only effects and a "max" pill, with no price or buy button.
        boolean maxed = u.rank() >= u.maxRank();
        // Effects first: measure, then draw.
        var effects = new ArrayList<Component>();
        for (var e : u.effects()) effects.add(effectText(e));
        int effH = 0;
        for (var e : effects) effH += GalaxyUi.wrappedHeight(e, w - 12);
        boolean reqLine = !u.requires().isEmpty() && !u.requiresMet();
        // This height must match the rows drawn below: 22 px of header, the wrapped effects, and
        // then either 4 px or 12 for the next-rank line, 10 for a missing requirement, 16 for
        // zeni, 18 per item and 20 for the button.
        int h = 22 + effH + (maxed ? 4
                : 12 + (reqLine ? 10 : 0) + (u.zeni() > 0 ? 16 : 0) + u.items().size() * 18 + 20);

        GalaxyUi.card(g, x, y, w, h, 0xC0181826, maxed ? GalaxyColors.fade(0xFF7CFC72, 0.5f) : 0x40FFFFFF);
        // The upgrade item itself, with rank pips on the right.
        ui.item(g, BaseClient.stack(u.icon()), x + 4, y + 3, mouseX, mouseY);
        var name = GalaxyUi.medium(Component.m_237115_("evsatec.base.upgrade." + u.id()));
        // Each rank pip takes 7 px, a 5 px square plus a 2 px gap. Filled pips count the ranks
        // already bought.
        int pipsW = u.maxRank() * 7;
        GalaxyUi.clipped(g, name, x + 23, y + 7, w - 23 - pipsW - 8, 0xFFF2F2F7);
        for (int i = 0; i < u.maxRank(); i++) {
            int pipX = x + w - 6 - pipsW + i * 7;
            g.m_280509_(pipX, y + 8, pipX + 5, y + 13, i < u.rank() ? 0xFFFFB84D : 0x50FFFFFF);
        }

        // What it does.
        int iy = y + 21;
        for (var e : effects) iy += GalaxyUi.wrapped(g, e, x + 6, iy, w - 12, 0xFF7FE0FF);

        // The pill's fixed x offset assumes the label fits in about 50 px.
        if (maxed) {
            GalaxyUi.pill(g, Component.m_237115_("evsatec.base.ui.upgrades.max"), x + w - 50, y + h - 15,
                    0xC0101018, 0xFF7CFC72);
            return y + h;
        }

        // What the next rank needs, listed whether met or not.
        boolean levelOk = view.level >= u.nextLevel();
        // The level line turns red when the base is below the level the next rank needs, but it is
        // drawn either way.
        g.m_280614_(font, Component.m_237110_("evsatec.base.ui.upgrades.next", u.rank() + 1, u.nextLevel(),
                Numbers.compact(u.xp())), x + 6, iy + 1, levelOk ? 0xFF8A8AA0 : 0xFFFF5A5A, false);
        iy += 12;
        if (reqLine) {
            GalaxyUi.clipped(g,
                    Component.m_237110_("evsatec.base.ui.upgrades.requires",
                            Component.m_237115_("evsatec.base.upgrade." + u.requires()), u.requiresRank()),
                    x + 6, iy, w - 12, 0xFFFF5A5A);
            iy += 10;
        }

        // Starts from the treasury check, which passes when zeni is 0. Any short item then clears
        // it in the loop below.
        boolean costOk = view.treasury >= u.zeni();
        if (u.zeni() > 0) {
            iy = zeniRow(g, Component.m_237115_("evsatec.base.ui.tribute.treasury"),
                    view.treasury, u.zeni(), x + 6, iy, w - 12);
        }
        for (var n : u.items()) {
            iy = needRow(g, n, x + 6, iy, w - 12, mouseX, mouseY);
            if (n.have() < n.need()) costOk = false;
        }

        // The button also needs officer rank. Plain members see an "officers only" label on a
        // disabled button.
        boolean can = officer && levelOk && u.requiresMet() && costOk;
        // The target rank is sent with the upgrade id, so the request names the step it was meant
        // for.
        int next = u.rank() + 1;
        String id = u.id();
        ui.button(g, x + 6, iy + 2, w - 12, 14,
                Component.m_237115_(officer ? "evsatec.base.ui.upgrades.buy" : "evsatec.base.ui.upgrades.officers"),
                0xFFFFB84D, can, mouseX, mouseY,
                b -> BaseClient.send((byte) 18, id, "", next, 0L));
        return y + h;
    }

    /** Renders one upgrade effect as a readable line (see {@link BaseViewS2C.Effect}). */
    static Component effectText(BaseViewS2C.Effect e) {
        var key = e.key();
        double v = e.value();
        // Perk effects show as increases. Percentage perks are scaled by 100: "perk:tp_bonus" with
        // 0.1 reads "+10%", while other perks are rounded, so 2.4 reads "+2".
        if (key.startsWith("perk:")) {
            String perk = key.substring(5);
            String val = switch (perk) {
                case "tp_bonus", "extractor_rate", "turret_damage" -> "+" + Math.round(v * 100) + "%";
                default -> "+" + Math.round(v);
            };
            return Component.m_237110_("evsatec.base.effect.line", val, Component.m_237115_("evsatec.base.perk." + perk));
        }
        // The key suffix after "machine:" picks the machine's translated name, and the value is
        // rounded to a count.
        if (key.startsWith("machine:")) {
            return Component.m_237110_("evsatec.base.effect.machine", Math.round(v),
                    Component.m_237115_("evsatec.base.machine." + key.substring("machine:".length())));
        }
        return switch (key) {
            case "members" -> Component.m_237110_("evsatec.base.effect.members", Math.round(v));
            // storage and core_hp are fractions shown as whole percentages. 0.5 reads 50.
            case "storage" -> Component.m_237110_("evsatec.base.effect.storage", Math.round(v * 100));
            case "aura" -> Component.m_237110_("evsatec.base.effect.aura", String.format(Locale.ROOT, "%.1f", v * 100));
            case "core_hp" -> Component.m_237110_("evsatec.base.effect.core_hp", Math.round(v * 100));
            // Unknown keys fall back to the raw key and value, so new effects show up before they
            // have a translation.
            default -> Component.m_237113_(key + " +" + v);
        };
    }

    // --- tab: storage ---

    private void storage(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        // Without the withdraw permission the base grid gets no click handler, and its title
        // switches to the locked label.
        boolean canWithdraw = view.has(32);

        // Capacity readout and the deposit-useful button.
        var sweep = Component.m_237115_("evsatec.base.ui.storage.deposit_useful");
        int sw = BaseUi.buttonWidth(sweep, 70, 150);
        // Action 13 carries no arguments.
        ui.button(g, cx + cw - sw, cy, sw, 15, sweep, 0xFF7CFC72, true, mouseX, mouseY,
                b -> BaseClient.send(BaseActionC2S.simple((byte) 13)));

        int barW = cw - sw - 8;
        var cap = Component.m_237110_("evsatec.base.ui.storage.capacity",
                Numbers.compact(view.storageUsed), Numbers.compact(view.storageCap), view.storage.size(), view.storageMaxTypes);
        GalaxyUi.clipped(g, cap, cx, cy, barW, 0xFF8A8AA0);
        // A capacity of 0 or less draws the bar full instead of dividing by zero.
        GalaxyUi.bar(g, cx, cy + 10, barW, 5,
                view.storageCap <= 0 ? 1f : (float) view.storageUsed / view.storageCap, 0xFF7FE0FF, 0xFF2E9BFF);

        int top = cy + 19;
        int bottom = cy + ch;
        // Two grids side by side from 300 px. Below that they stack with a 6 px gap. The wheel
        // handler repeats these splits to pick which grid scrolls, so both places must change
        // together.
        boolean two = cw >= 300;
        int colW = two ? (cw - 8) / 2 : cw;
        int gridH = two ? (bottom - top) : (bottom - top - 6) / 2;

        // Base stock; clicking withdraws only with the withdraw permission.
        int ty = cardTitle(g, cx, top, colW, gridH, Component.m_237115_(
                canWithdraw ? "evsatec.base.ui.storage.base" : "evsatec.base.ui.storage.base_locked"), 0xFF7FE0FF);
        // Snapshot entries and local inventory entries are both turned into the same cell type, so
        // one grid routine draws both.
        var baseCells = new ArrayList<ItemCell>();
        for (var s : view.storage) baseCells.add(new ItemCell(s.item(), s.count()));
        // Withdrawing sends action 15 with the item id. Shift sends 0 in the amount slot, and a
        // plain click sends the stored count capped at 64.
        grid(g, scrolls[TAB_STORAGE], cx, ty, colW, top + gridH - 3 - ty, baseCells, mouseX, mouseY,
                canWithdraw ? (cell, shift) -> BaseClient.send((byte) 15, cell.id, "",
                        shift ? 0 : Math.min(64, (int) Math.min(64, cell.count)), 0L) : null,
                "evsatec.base.ui.storage.empty");

        // The player's own stock; clicking deposits.
        refreshInventory();
        // The player's grid goes right of the base grid, or below it in the stacked layout.
        int ix = two ? cx + colW + 8 : cx;
        int iy = two ? top : top + gridH + 6;
        ty = cardTitle(g, ix, iy, colW, gridH,
                Component.m_237115_("evsatec.base.ui.storage.inventory"), 0xFFFFB84D);
        var invCells = new ArrayList<ItemCell>();
        for (var e : inventory.entrySet()) invCells.add(new ItemCell(e.getKey(), e.getValue()));
        // Depositing mirrors withdrawing with action 14: shift sends 0, and a plain click sends
        // the held count capped at 64.
        grid(g, inventoryScroll, ix, ty, colW, iy + gridH - 3 - ty, invCells, mouseX, mouseY,
                (cell, shift) -> BaseClient.send((byte) 14, cell.id, "",
                        shift ? 0 : Math.min(64, (int) cell.count), 0L),
                "evsatec.base.ui.storage.inventory_empty");
    }

    /**
     * An item id with a count, used for both the base stock and the local inventory. The count is
     * a long so base stock above int range fits.
     */
    private record ItemCell(String id, long count) {}

    /** A click on a grid tile, with whether shift was held. */
    @FunctionalInterface
    private interface CellClick {
        void click(ItemCell cell, boolean shift);
    }

    /**
     * Draws a clipped, scrolling grid of item tiles and sets the scroll's content size. The scroll
     * is updated only when there is room to draw.
     */
    private void grid(GuiGraphics g, BaseUi.Scroll scroll, int x, int top, int w, int h,
                      List<ItemCell> cells, int mouseX, int mouseY, @Nullable CellClick click, String emptyKey) {
        // A negative height is treated as 0, and anything up to 4 px returns before any clip is
        // pushed.
        int bottom = top + Math.max(0, h);
        if (h <= 4) return;
        g.m_280588_(x + 1, top, x + w - 1, bottom);
        ui.clip(top, bottom);
        // Columns are 20 px wide after 12 px of padding. For example, w = 220 gives 10 per row,
        // and 23 cells then take 3 rows.
        int per = Math.max(1, (w - 12) / 20);
        int y = top + 2 - scroll.offset();
        if (cells.isEmpty()) {
            GalaxyUi.wrapped(g, Component.m_237115_(emptyKey), x + 6, y + 2, w - 12, 0xFF5A5A70);
        }
        for (int i = 0; i < cells.size(); i++) {
            var c = cells.get(i);
            int cellX = x + 5 + (i % per) * 20;
            int cellY = y + (i / per) * 20;
            // Tiles wholly above or below the visible band are skipped, so they neither draw nor
            // register clicks.
            if (cellY + 18 < top || cellY > bottom) continue;
            ui.cell(g, cellX, cellY, BaseClient.stack(c.id()), c.count(), 0x40FFFFFF, mouseX, mouseY,
                    click == null ? null : shift -> click.click(c, shift));
        }
        int rows = (cells.size() + per - 1) / per;
        g.m_280618_();
        ui.unclip();
        // The content height is the rows plus padding, and at least 24 px when empty so the note
        // has room.
        scroll.setContent(Math.max(rows * 20 + 4, cells.isEmpty() ? 24 : 0), h);
        scroll.drawBar(g, x + w - 4, top, h);
    }

    /** Tallies the player's untagged main-inventory items by id, at most once a second. */
    private void refreshInventory() {
        long now = System.currentTimeMillis();
        // Repeat calls within 1000 ms keep the old tally, so the grid may lag a fresh pickup by up
        // to a second.
        if (now - inventoryAt < 1000) return;
        inventoryAt = now;
        // Cleared before the player check, so without a player the grid shows as empty.
        inventory.clear();
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        for (var s : mc.f_91074_.m_150109_().f_35974_) {
            if (s.m_41619_() || s.m_41782_()) continue; // items with NBT are skipped
            var id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
            // Stacks of the same item are added together under one registry id. LinkedHashMap
            // keeps the order in which ids were first met in the slot list.
            if (id != null) inventory.merge(id.toString(), s.m_41613_(), Integer::sum);
        }
    }

    // --- tab: machines ---

    private void machines(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        Font font = f_96547_;
        var scroll = scrolls[TAB_MACHINES];
        int top = cy;
        int bottom = cy + ch;
        int y = beginScroll(g, scroll, top, bottom);
        // 4 px are kept back for the scroll bar.
        int w = cw - 4;

        // Limits per machine type.
        int cols = w >= 360 ? 3 : w >= 220 ? 2 : 1;
        // Three columns of limits from 360 px, two from 220 and one below, with 4 px between
        // columns.
        int colW = (w - (cols - 1) * 4) / cols;
        int rows = (view.limits.size() + cols - 1) / cols;
        // Rows of limit entries round up. For example, 5 types in 2 columns need 3 rows of 20 px.
        int lh = 15 + rows * 20 + 2;
        int iy = cardTitle(g, cx, y, w, lh, Component.m_237115_("evsatec.base.ui.machines.limits"), 0xFFFFB84D);
        for (int i = 0; i < view.limits.size(); i++) {
            var l = view.limits.get(i);
            int lx = cx + 4 + (i % cols) * (colW + 4);
            int ly = iy + (i / cols) * 20;
            ui.item(g, machineIcon(l.type()), lx, ly, mouseX, mouseY);
            var count = Component.m_237113_(l.count() + "/" + l.limit());
            int countW = font.m_92852_(count);
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.base.machine." + l.type()),
                    lx + 19, ly + 4, colW - 26 - countW, 0xFFF2F2F7);
            // Red when over the limit, yellow at it, green below.
            g.m_280614_(font, count, lx + colW - 6 - countW, ly + 4,
                    l.count() > l.limit() ? 0xFFFF5A5A : l.count() == l.limit() ? 0xFFFFD54A : 0xFF7CFC72, true);
        }
        y += lh + 5;

        // Placed machines.
        boolean officer = view.myRank >= 1;
        g.m_280614_(font, GalaxyUi.medium(Component.m_237110_("evsatec.base.ui.machines.list", view.machines.size())),
                cx + 2, y, 0xFFF2F2F7, true);
        y += 12;
        // The empty note is followed by the help text, so the card list is never completely blank.
        if (view.machines.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.machines.empty"), cx + 4, y, w - 8, 0xFF5A5A70) + 4;
        }
        for (var m : view.machines) {
            GalaxyUi.card(g, cx, y, w, 20, 0xC0181826, 0x30FFFFFF);
            ui.item(g, machineIcon(m.type()), cx + 2, y + 2, mouseX, mouseY);
            final int[] stateColor = { 0xFF7CFC72, 0xFF8A8AA0, 0xFFFFD54A, 0xFFFF5A5A };
            // States outside 0 to 3 are clamped, so the colour array and the translation key
            // always have a valid index.
            int st = Math.max(0, Math.min(3, m.state()));
            var state = Component.m_237115_("evsatec.base.ui.machines.state." + st);
            int sw = font.m_92852_(state) + 8;

            // Officers can forget machines in state 2 or 3.
            int right = cx + w - 4;
            // Only states 2 and 3 offer forgetting, and only to officers. The button sends action
            // 22 with the dimension and the block position packed into a long by BlockPos.
            if ((st == 3 || st == 2) && officer) {
                var forget = Component.m_237115_("evsatec.base.ui.machines.forget");
                int fw = BaseUi.buttonWidth(forget, 40, 90);
                right -= fw;
                String dim = m.dim();
                long pos = BlockPos.m_121882_(m.x(), m.y(), m.z());
                ui.button(g, right, y + 4, fw, 12, forget, 0xFFFF5A5A, true, mouseX, mouseY,
                        b -> BaseClient.send((byte) 22, dim, "", 0, pos));
                right -= 4;
            }
            // The state pill sits left of the forget button when there is one, so right has
            // already moved past it.
            GalaxyUi.pill(g, state, right - sw, y + 5, 0xC0101018, stateColor[st]);
            var line = Component.m_237110_("evsatec.base.ui.machines.line",
                    Component.m_237115_("evsatec.base.machine." + m.type()), m.x(), m.y(), m.z());
            // The coordinate line takes the space between the icon and the pill.
            GalaxyUi.clipped(g, line, cx + 21, y + 6, right - sw - 6 - (cx + 21), 0xFFF2F2F7);
            y += 22;
        }
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.machines.help"), cx + 2, y + 2, w - 4, 0xFF5A5A70) + 6;
        endScroll(g, scroll, top, bottom, y);
    }

    /** The mod's own item for a machine, or a vanilla stand-in when it is not registered. */
    private static ItemStack machineIcon(String type) {
        // Machine types are looked up under the "evsatec" namespace first. The switch below is
        // used only when BaseClient reports no such id.
        String id = "evsatec:" + type;
        if (BaseClient.exists(id)) return BaseClient.stack(id);
        return BaseClient.stack(switch (type) {
            case "extractor" -> "minecraft:hopper";
            case "ki_turret" -> "minecraft:dispenser";
            case "robot_pad" -> "minecraft:iron_block";
            case "combat_spawner" -> "minecraft:spawner";
            case "gravity_chamber" -> "minecraft:heavy_weighted_pressure_plate";
            case "workshop" -> "minecraft:smithing_table";
            default -> "minecraft:redstone_block";
        });
    }

    // --- tab: raids ---

    private void raids(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        Font font = f_96547_;
        var scroll = scrolls[TAB_RAIDS];
        int top = cy;
        int bottom = cy + ch;
        int y = beginScroll(g, scroll, top, bottom);
        int w = cw - 4;

        // The current raid, or when the next one comes.
        boolean active = view.has(64);
        // An active raid needs 12 more px for the core health bar.
        int h = active ? 52 : 40;
        int iy = cardTitle(g, cx, y, w, h, Component.m_237115_(
                active ? "evsatec.base.ui.raids.active" : "evsatec.base.ui.raids.next_title"),
                active ? 0xFFFF5A5A : 0xFFFF5A3D);
        if (active) {
            // raidIn is counted down locally like other timers. During a raid it shows in the wave
            // line, and between raids it shows as the next raid time.
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.raids.wave",
                    view.raidWave, view.raidWaves, time(left(view.raidIn))), cx + 6, iy, w - 12, 0xFFF2F2F7);
            g.m_280614_(font, Component.m_237115_("evsatec.base.ui.raids.core"), cx + 6, iy + 13, 0xFF8A8AA0, false);
            int lw = font.m_92852_(Component.m_237115_("evsatec.base.ui.raids.core")) + 10;
            GalaxyUi.bar(g, cx + 6 + lw, iy + 13, w - 12 - lw, 7, view.raidCore, 0xFFFF5A5A, 0xFFFFD54A);
        } else {
            // The next raid time is shown only when the enabling bit is set and raidIn is not
            // negative. Otherwise the disabled text shows.
            var next = view.has(2048) && view.raidIn >= 0
                    ? Component.m_237110_("evsatec.base.ui.raids.next", time(left(view.raidIn)))
                    : Component.m_237115_("evsatec.base.ui.raids.disabled");
            GalaxyUi.clipped(g, next, cx + 6, iy, w - 12, 0xFFF2F2F7);
        }
        // The stats line is placed from the card bottom, so it lands on the last line whichever
        // height is used.
        GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.raids.stats", view.raidsWon, view.raidsLost),
                cx + 6, y + h - 12, w - 12, 0xFF8A8AA0);
        y += h + 5;

        // How raids work.
        var help = Component.m_237115_("evsatec.base.ui.raids.help");
        int hh = GalaxyUi.wrappedHeight(help, w - 12) + 19;
        iy = cardTitle(g, cx, y, w, hh, Component.m_237115_("evsatec.base.ui.raids.how"), 0xFF7FE0FF);
        GalaxyUi.wrapped(g, help, cx + 6, iy, w - 12, 0xFF8A8AA0);
        y += hh + 5;

        g.m_280614_(font, GalaxyUi.medium(Component.m_237115_("evsatec.base.ui.raids.history")), cx + 2, y, 0xFFF2F2F7, true);
        y += 12;
        if (view.raids.isEmpty()) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.base.ui.raids.none"), cx + 4, y, w - 8, 0xFF5A5A70);
            y += 12;
        }
        long since = System.currentTimeMillis() - BaseClient.viewAt();
        for (var r : view.raids) {
            GalaxyUi.card(g, cx, y, w, 24, 0xC0181826, 0x30FFFFFF);
            // Only "won" and "lost" are known results. Anything else is yellow and labelled with
            // the "undefended" key.
            int color = "won".equals(r.result()) ? 0xFF7CFC72 : "lost".equals(r.result()) ? 0xFFFF5A5A : 0xFFFFD54A;
            var res = Component.m_237115_("evsatec.base.ui.raids.result."
                    + ("won".equals(r.result()) || "lost".equals(r.result()) ? r.result() : "undefended"));
            int rw = GalaxyUi.pill(g, res, cx + 4, y + 3, 0xC0101018, color);
            GalaxyUi.clipped(g, ago(r.ago() + since), cx + 8 + rw, y + 5, w - rw - 12, 0xFF8A8AA0);
            // Every result other than "won" uses the lost template, including the undefended ones.
            var detail = "won".equals(r.result())
                    ? Component.m_237110_("evsatec.base.ui.raids.detail_won", r.waves(), r.wavesTotal(),
                            r.kills(), r.defenders(), Numbers.compact(r.xp()))
                    : Component.m_237110_("evsatec.base.ui.raids.detail_lost", r.waves(), r.wavesTotal(),
                            r.kills(), Numbers.compact(r.lost()));
            GalaxyUi.clipped(g, detail, cx + 4, y + 14, w - 8, 0xFFF2F2F7);
            y += 26;
        }
        endScroll(g, scroll, top, bottom, y);
    }

    // --- tab: guide ---

    /** The guide shows a page index beside the page once the content box is wide enough. */
    private boolean guideTwoColumns() {
        // Uses the same 300 px break that the wheel handler checks before scrolling the index.
        return cw >= 300;
    }

    private int guideIndexWidth() {
        // A third of the content width, kept between 110 and 150 px. cw = 454 gives 151 and is cut
        // to 150, while cw = 300 gives 100 and is raised to 110.
        return Math.min(150, Math.max(110, cw / 3));
    }

    private void guidePage(int page) {
        // Clamping makes a prev or next call at either end a no-op. Page text scroll resets only
        // on a real change, so a repeated click keeps the position.
        page = Math.max(0, Math.min(GUIDE_PAGES - 1, page));
        if (page == guidePage) return;
        guidePage = page;
        scrolls[TAB_GUIDE].reset();
    }

    /**
     * Gives the title key for a page, used both by the index rows and by the open page's header.
     */
    private static Component guideTitle(int page) {
        // Translation keys are one-based: page 0 reads "evsatec.guide.ship.1.title".
        return Component.m_237115_("evsatec.guide.ship." + (page + 1) + ".title");
    }

    private void guide(GuiGraphics g, int mouseX, int mouseY) {
        Font font = f_96547_;
        int top = cy;
        int bottom = cy + ch;
        // guidePage is static and clamped again here in case it holds a value outside the current
        // page range.
        int page = Math.max(0, Math.min(GUIDE_PAGES - 1, guidePage));
        int contentX = cx;
        int contentW = cw;

        if (guideTwoColumns()) {
            int iw = guideIndexWidth();
            g.m_280588_(cx, top, cx + iw, bottom);
            ui.clip(top, bottom);
            // Index rows are 18 px tall on a 20 px pitch. The selected page draws no hit area, so
            // clicking it does nothing.
            int y = top - guideIndexScroll.offset();
            for (int i = 0; i < GUIDE_PAGES; i++) {
                final int idx = i;
                boolean sel = i == page;
                boolean hover = ui.hover(mouseX, mouseY, cx, y, iw - 4, 18);
                int bg = sel ? 0xE02A2238 : hover ? 0xD0202030 : 0xC0141420;
                GalaxyUi.card(g, cx, y, iw - 4, 18, bg, sel ? 0xFFFFB84D : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9f : 0.4f));
                if (sel) GalaxyUi.hGradient(g, cx + 1, y + 16, cx + iw - 5, y + 17, 0xFFFFB84D, 0xFFFF5A3D);
                g.m_280480_(new ItemStack(GUIDE_ICONS[i % GUIDE_ICONS.length]), cx + 1, y + 1);
                var label = Component.m_237113_((i + 1) + ". ").m_7220_(guideTitle(i));
                GalaxyUi.clipped(g, label, cx + 19, y + 5, iw - 26, sel ? 0xFFF2F2F7 : hover ? 0xFFDADAE6 : 0xFF8A8AA0);
                if (!sel) ui.hit(cx, y, iw - 4, 18, b -> guidePage(idx));
                y += 20;
            }
            g.m_280618_();
            ui.unclip();
            // Like endScroll, but measured against the index column, which beginScroll cannot draw
            // because it always clips the full content width.
            guideIndexScroll.setContent(y - (top - guideIndexScroll.offset()), bottom - top);
            guideIndexScroll.drawBar(g, cx + iw - 3, top, bottom - top);
            // The page is shifted right by the index width plus 2 px, and keeps the full width
            // when there is no index.
            contentX = cx + iw + 2;
            contentW = cw - iw - 2;
        }

        int navH = 14;
        int navY = bottom - navH;
        var prev = Component.m_237115_("evsatec.guide.ship.prev");
        var next = Component.m_237115_("evsatec.guide.ship.next");
        // Both nav buttons share the wider of the two label widths, so they match.
        int bw = Math.max(BaseUi.buttonWidth(prev, 50, 110), BaseUi.buttonWidth(next, 50, 110));
        // Prev is enabled above page 0 and next below the last page. guidePage clamps anyway.
        ui.button(g, contentX, navY, bw, navH, prev, 0xFFFFB84D, page > 0, mouseX, mouseY, b -> guidePage(guidePage - 1));
        ui.button(g, contentX + contentW - bw - 4, navY, bw, navH, next, 0xFFFFB84D, page < GUIDE_PAGES - 1,
                mouseX, mouseY, b -> guidePage(guidePage + 1));
        var pageOf = Component.m_237110_("evsatec.guide.ship.page", page + 1, GUIDE_PAGES);
        int pw = font.m_92852_(pageOf);
        int mid = contentX + (contentW - 4) / 2;
        // The "page x of y" text is drawn only when it fits between the two buttons with 8 px to
        // spare on each side.
        if (pw < contentW - 2 * bw - 16) {
            g.m_280614_(font, pageOf, mid - pw / 2, navY + 3, 0xFF8A8AA0, false);
        }

        var scroll = scrolls[TAB_GUIDE];
        // The page text scrolls above the nav row, with a 4 px gap.
        int cBottom = navY - 4;
        g.m_280588_(contentX, top, contentX + contentW, cBottom);
        ui.clip(top, cBottom);
        int y = top - scroll.offset();

        int w = contentW - 4;
        int tw = w - 14;
        String k = "evsatec.guide.ship." + (page + 1);
        var paras = new ArrayList<Component>();
        // Up to four paragraphs per page. A paragraph appears only when its key has a translation,
        // so pages can be shorter without code changes.
        for (int i = 1; i <= 4; i++) {
            if (I18n.m_118936_(k + ".p" + i)) paras.add(Component.m_237115_(k + ".p" + i));
        }
        // The height must match the drawing below: 22 px of header, each paragraph's wrapped
        // height plus 6, and 16 more when a command line exists.
        int h = 22;
        for (var p : paras) h += GalaxyUi.wrappedHeight(p, tw) + 6;
        boolean cmd = I18n.m_118936_(k + ".cmd");
        // With no command key an empty component stands in, but the pill is drawn only when cmd is
        // true.
        var cmdText = cmd ? Component.m_237115_(k + ".cmd") : Component.m_237119_();
        if (cmd) h += 16;

        GalaxyUi.card(g, contentX, y, w, h, 0xC0181826, GalaxyColors.fade(0xFF7FE0FF, 0.45f));
        GalaxyUi.hGradient(g, contentX + 1, y + 1, contentX + w - 1, y + 16,
                GalaxyColors.fade(0xFF7FE0FF, 0.28f), GalaxyColors.fade(0xFF7FE0FF, 0.02f));
        g.m_280480_(new ItemStack(GUIDE_ICONS[page % GUIDE_ICONS.length]), contentX + 2, y + 1);
        GalaxyUi.clipped(g, GalaxyUi.medium(guideTitle(page)), contentX + 21, y + 5, w - 26, 0xFFF2F2F7);
        int iy = y + 22;
        boolean first = true;
        for (var p : paras) {
            // The first paragraph gets an amber bar and brighter text, and later ones are dimmer.
            g.m_280509_(contentX + 5, iy + 1, contentX + 7, iy + 8, first ? 0xFFFFB84D : GalaxyColors.fade(0xFF7FE0FF, 0.7f));
            iy += GalaxyUi.wrapped(g, p, contentX + 11, iy, tw, first ? 0xFFF2F2F7 : 0xFFD0D6E4) + 6;
            first = false;
        }
        if (cmd) GalaxyUi.pill(g, cmdText, contentX + 6, iy, 0xC0101018, 0xFFFFB84D);
        y += h + 5;

        // Closing note under every page.
        var where = Component.m_237115_("evsatec.guide.ship.where");
        // The closing note is drawn outside the card but inside the scroll, so it counts toward
        // the content height.
        y += GalaxyUi.wrapped(g, where, contentX + 2, y, w - 4, 0xFF5A5A70) + 4;

        g.m_280618_();
        ui.unclip();
        scroll.setContent(y - (top - scroll.offset()), cBottom - top);
        scroll.drawBar(g, contentX + contentW - 2, top, cBottom - top);
    }

    // --- input ---

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button goes to the ui hit list first. Other buttons and misses fall
        // through to the screen's default handling, which includes the text boxes.
        if (button == 0 && ui.click(mouseX, mouseY, m_96638_())) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Without a snapshot the wheel event is not consumed.
        var view = view();
        if (view == null) return false;
        // Outside member mode the only list is the invitations, which scroll 22 px per step.
        if (view.mode != 1) {
            inviteScroll.scroll(delta, 22);
            return true;
        }
        if (tab == TAB_STORAGE) {
            boolean two = cw >= 300;
            int colW = two ? (cw - 8) / 2 : cw;
            // Must match the storage() layout. Side by side, the boundary is the middle of the 8
            // px gap. Stacked, it is the midpoint of the two grids below the 19 px capacity
            // header.
            boolean inv = two ? mouseX >= cx + colW + 4 : mouseY >= cy + 19 + (ch - 19 - 6) / 2;
            (inv ? inventoryScroll : scrolls[TAB_STORAGE]).scroll(delta, 20);
            return true;
        }
        // Over the guide index the index scrolls instead of the page text.
        if (tab == TAB_GUIDE && guideTwoColumns() && mouseX < cx + guideIndexWidth()) {
            guideIndexScroll.scroll(delta, 20);
            return true;
        }
        // Every other case scrolls the open tab's own region, 22 px per step.
        scrolls[tab].scroll(delta, 22);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Number keys 1..7 switch tabs, unless a text field has focus.
        boolean typing = m_7222_() instanceof EditBox;
        var view = view();
        // Tab keys work only in member mode, since only then are tabs shown. With seven tabs the
        // valid keys are 1 through 7.
        if (!typing && view != null && view.mode == 1 && keyCode >= org.lwjgl.glfw.GLFW.GLFW_KEY_1
                && keyCode < org.lwjgl.glfw.GLFW.GLFW_KEY_1 + TAB_KEYS.length) {
            switchTab(keyCode - org.lwjgl.glfw.GLFW.GLFW_KEY_1);
            return true;
        }
        // The left and right arrows turn guide pages.
        if (!typing && tab == TAB_GUIDE && view != null && view.mode == 1
                && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT)) {
            guidePage(guidePage + (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT ? 1 : -1));
            return true;
        }
        // When not typing, a key that matches this key mapping closes the screen through the same
        // call as the close button. Checking typing first lets that key still be typed into a box.
        if (!typing && f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Action 1 goes out after the default handling, whenever the screen is closed.
        BaseClient.send(BaseActionC2S.simple((byte) 1));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
