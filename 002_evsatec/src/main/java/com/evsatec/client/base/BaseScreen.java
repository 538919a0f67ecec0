/*
 * Draws the base panel from the latest server view and turns clicks, the mouse wheel and keys into
 * numbered actions sent through BaseClient. When the view's mode is not 1, the body is a founding
 * form beside an invitation list. In mode 1 it shows a header, a row of eight tabs and the
 * selected tab's body, and each tab method stacks its cards top-down and returns the next free y.
 * m_7856_ computes the panel and content rectangles and recreates the text fields, and onView
 * triggers that rebuild whenever the mode or own rank changes. Each render pass registers buttons,
 * hit areas, clips and tooltips with one BaseUi between ui.begin and ui.end, and m_6375_ hands
 * left clicks to it. Scroll state is kept per tab plus three extra areas, and m_6050_ repeats the
 * drawing code's column splits to choose which area the wheel moves.
 */
package com.evsatec.client.base;

import com.evsatec.base.BaseActionC2S;
import com.evsatec.base.BaseViewS2C;
import com.evsatec.client.guild.GuildOpsClient;
import com.evsatec.client.guildplanet.GpClient;
import com.evsatec.client.guildworks.GwMenuLinks;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildplanet.GpViewS2C;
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
import net.minecraft.client.gui.screens.ChatScreen;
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
 * The base UI: a founding form for players without a base, a tabbed panel for members.
 */
public class BaseScreen extends Screen {

    /**
     * How long a notice replaces the footer hint, in milliseconds; footer fades it out over the
     * last 600 ms of this span.
     */
    private static final long NOTICE_MS = 4500L;

    // Tab ids - the number keys follow this order, DON'T reorder.
    private static final int TAB_SUMMARY = 0, TAB_MEMBERS = 1, TAB_UPGRADES = 2,
            TAB_STORAGE = 3, TAB_MACHINES = 4, TAB_RAIDS = 5, TAB_GUIDE = 6, TAB_PLANETS = 7;
    /**
     * Index equals tab id. The entries also build the keys "evsatec.base.ui.tab.<key>" and
     * "evsatec.base.ui.hint.<key>". The length sizes scrolls[] and the number-key range: 8
     * entries map keys 1 to 8.
     */
    private static final String[] TAB_KEYS =
            {"summary", "members", "upgrades", "storage", "machines", "raids", "guide", "planets"};

    /** Ship guide: 13 pages, one per chapter. */
    private static final int GUIDE_PAGES = 13;

    /** One icon per guide page. */
    private static final Item[] GUIDE_ICONS = {
            Items.f_42676_,
            Items.f_42340_,
            Items.f_42341_,
            Items.f_42614_,
            Items.f_42522_,
            Items.f_42009_,
            Items.f_42524_,
            Items.f_42613_,
            Items.f_42716_,
            Items.f_42146_,
            Items.f_42383_,
            Items.f_42775_,
            Items.f_151059_
    };

    /** Static, so re-opening continues where you left off. */
    private static int guidePage = 0;

    // -- Palette: banner colors for founding and the leader's color picker --
    static final int[] PALETTE = {
            0xFFB84D,
            0xFF5A3D,
            0xE53935,
            0xFF6FAE,
            0xC68CFF,
            0x7C4DFF,
            0x2E9BFF,
            0x7FE0FF,
            0x26C6A0,
            0x7CFC72,
            0xF2F2F7,
            0x9AA4C0,
    };

    // -- State --
    private static int lastTab = TAB_SUMMARY; // the tab the panel reopens on

    /**
     * The single BaseUi instance used by every drawing method: buttons, hit areas, hovers,
     * tooltips and clip ranges all go through it, and m_6375_ asks it to resolve left clicks.
     */
    private final BaseUi ui = new BaseUi();
    /**
     * One scroll state per tab, indexed by tab id; sizing it from TAB_KEYS keeps scrolls[tab] in
     * range for every id that switchTab or the number keys can set. The constructor fills each
     * slot.
     */
    private final BaseUi.Scroll[] scrolls = new BaseUi.Scroll[TAB_KEYS.length];
    /**
     * Separate scroll state for the guide's chapter index column, independent of the chapter text,
     * which uses scrolls[TAB_GUIDE].
     */
    private final BaseUi.Scroll guideIndexScroll = new BaseUi.Scroll();
    /**
     * Scroll state for the invitation column in the founding layout; m_6050_ moves it whenever the
     * mode is not 1.
     */
    private final BaseUi.Scroll inviteScroll = new BaseUi.Scroll();
    /**
     * Scroll state for the player-inventory grid in the storage tab; the base-storage grid beside
     * it uses scrolls[TAB_STORAGE].
     */
    private final BaseUi.Scroll invScroll = new BaseUi.Scroll();
    /**
     * Starts from the static lastTab, so a newly built screen opens on the last tab used or on the
     * one openOnPlanets chose.
     */
    private int tab = lastTab;

    // All filled in on init - after a resize, panel and fields must line up.
    private int px; private int py; private int pw; private int ph;
    /**
     * Content rectangle inside the panel, below the header (and the tab row for members) and above
     * the footer strip. Every tab body and scroll frame positions itself from these values.
     */
    private int cx; private int cy; private int cw; private int ch;

    // Panel mode and rank the fields were built for - re-laid out when they change.
    private byte mode = -1;
    /**
     * Together with mode, compared by onView against each new view; both are -1 before any view
     * has been seen, so the first real view always differs.
     */
    private int rank = -1;

    // Fields (rebuilt on init, so their text is saved/restored by hand).
    @Nullable private EditBox nameBox;
    /**
     * nameBox and tagBox exist only in the founding layout, and inviteBox only on the members tab
     * for rank 1 and up; all three are null otherwise, and every use checks for that.
     */
    @Nullable private EditBox tagBox;
    @Nullable private EditBox inviteBox;
    /**
     * Text copied out of the old fields at the start of m_7856_ and passed back as the initial
     * value of the recreated ones, so a resize or a rank change keeps what was typed.
     */
    private String keepName = "";
    private String keepTag = "";
    private String keepInvite = "";

    // Founding form selection.
    private int foundColor = PALETTE[0];

    // Notice line at the bottom.
    @Nullable private Component notice;
    /**
     * Selects the footer color for the notice: the success color when true, the warning color when
     * false.
     */
    private boolean noticeGood;
    /**
     * Time the notice was set; footer compares it with the current time to decide whether to show,
     * fade or drop the notice.
     */
    private long noticeAt;

    // Two-click confirms (time in ms where the second click counts).
    private long confirmDisbandUntil;
    // The transfer confirm is per target (two clicks on the same row) - id + deadline.
    @Nullable private UUID confirmTransfer;
    /**
     * Deadline for the transfer confirm on the row stored in confirmTransfer; each transfer click
     * resets it to 25 s ahead.
     */
    private long confirmTransferUntil;

    // The player's own inventory by item id, refreshed once a second.
    private final Map<String, Integer> inventory = new LinkedHashMap<>();
    /**
     * Time of the last inventory rebuild; it starts at 0, so the first storage-tab frame always
     * rebuilds.
     */
    private long inventoryAt;

    /**
     * Titles the screen with a translation key and fills every scroll slot, so the tab methods can
     * use scrolls[i] without null checks.
     */
    public BaseScreen() {
        super(Component.m_237115_("evsatec.base.ui.title"));
        for (int i = 0; i < scrolls.length; i++) scrolls[i] = new BaseUi.Scroll();
    }

    /**
     * Current view from BaseClient. It can be null before the first view arrives, and each caller
     * checks for that before drawing or reacting.
     */
    @Nullable private static BaseViewS2C v() { return BaseClient.view(); }

    /**
     * Only a change of mode or own rank needs new widgets. Other view changes show up on the next
     * frame, because rendering reads v() each time.
     */
    void onView(BaseViewS2C view) {
        // Mode or rank changed -> rebuild the widgets.
        if (view.mode != mode || view.myRank != rank) m_232761_();
    }

    /**
     * Stores the message, its tone and the time it was set; footer draws it for NOTICE_MS
     * afterwards.
     */
    void notice(Component text, boolean good) {
        notice = text;
        noticeGood = good;
        noticeAt = System.currentTimeMillis();
        // The disband confirm window opens after the server's "are you sure?".
        String key = text.m_214077_() instanceof TranslatableContents tc ? tc.m_237508_() : "";
        // Only a translatable notice whose key is exactly the disband confirm opens the window; a
        // literal notice yields the empty key and leaves the window alone. For the next 25 s the
        // disband button shows its confirm label and sends 1 instead of 0.
        if ("evsatec.base.confirm.disband".equals(key))
            confirmDisbandUntil = System.currentTimeMillis() + 25_000L;
    }

    // ---- Layout ----

    @Override
    protected void m_7856_() {
        // The panel is capped at 470 by 310, kept at least 6 px from each window edge, and
        // centered. Example: a 400-wide window gives pw 388 and px 6; a 1000-wide one gives pw 470
        // and px 265.
        pw = Math.min(f_96543_ - 12, 470);
        ph = Math.min(f_96544_ - 12, 310);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        BaseViewS2C view = v();
        // Records what the fields are built for even when there is no view (-1), so the first view
        // passed to onView triggers a rebuild.
        mode = view == null ? (byte) -1 : view.mode;
        rank = view == null ? -1 : view.myRank;

        // Members get the tab row, which pushes the content area down.
        boolean member = view != null && view.mode == 1;
        // The header takes 24 px, and members add 19 for the tab row; the bottom 17 px stay free
        // for the footer. Example: py 10 and ph 310 for a member give cy 53 and ch 303 − 53 = 250.
        int top = py + 24 + (member ? 19 : 0);
        cx = px + 8;
        cy = top;
        cw = pw - 16;
        ch = (py + ph - 17) - top;

        // Preserve whatever was typed before the rebuild.
        if (nameBox != null) keepName = nameBox.m_94155_();
        if (tagBox != null) keepTag = tagBox.m_94155_();
        if (inviteBox != null) keepInvite = inviteBox.m_94155_();
        // Clears the references so a field from another layout is never used; box() registers the
        // replacements.
        nameBox = null; tagBox = null; inviteBox = null;

        // Without a view there is nothing to lay out, and render shows the loading text instead.
        if (view == null) return;

        if (!member) {
            // ---- Founding form: fields in the left (or top) half ----
            int colW = cw >= 280 ? (cw - 8) / 2 : cw;
            // Uses the same two-column rule (cw >= 280) and offsets as none(), so the fields sit
            // exactly on the cards drawn there at y+26 and y+52.
            int fx = cx + 6;
            int fw = colW - 12;
            // Field lengths come from the server's limits but never drop below 3 characters for
            // the name or 2 for the tag.
            nameBox = box(fx, cy + 26, fw, Math.max(3, view.nameMax), "evsatec.base.ui.found.name_hint", keepName, null);
            // The tag accepts only ASCII letters and digits; the founding button upper-cases it
            // when sending.
            tagBox = box(fx, cy + 52, Math.min(fw, 70), Math.max(2, view.tagMax),
                    "evsatec.base.ui.found.tag_hint", keepTag, s -> s.matches("[A-Za-z0-9]*"));
        } else if (tab == TAB_MEMBERS && view.myRank >= 1) {
            // ---- Invite field ----
            int bw = BaseUi.buttonWidth(Component.m_237115_("evsatec.base.ui.members.invite"), 60, 100);
            // The width uses the same button bounds (60 to 100 px) and the 160 px cap as
            // members(), so the box lines up with the card and invite button drawn there.
            inviteBox = box(cx, cy, Math.min(160, cw - bw - 6), 16,
                    "evsatec.base.ui.members.invite_hint", keepInvite, s -> s.matches("[A-Za-z0-9_]*"));
        }
    }

    /**
     * Creates a field inset 4 px right and 5 px down inside an 18-px card that the caller draws.
     * It gets the hint in a dim style, the given length limit, an optional character filter and
     * then the kept text, and it is registered through m_142416_, whose result is returned.
     */
    private EditBox box(int x, int y, int w, int max, String hintKey, String value,
                        @Nullable Predicate<String> filter) {
        EditBox box = new EditBox(f_96547_, x + 4, y + 5, w - 8, 10, Component.m_237115_(hintKey));
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94202_(0xFFFFFF);
        if (filter != null) box.m_94153_(filter);
        box.m_257771_(Component.m_237115_(hintKey).m_130938_(s -> s.m_178520_(0x6A6A80)));
        box.m_94144_(value);
        return m_142416_(box);
    }

    /**
     * Ticks each text field that currently exists, after the base tick.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (nameBox != null) nameBox.m_94120_();
        if (tagBox != null) tagBox.m_94120_();
        if (inviteBox != null) inviteBox.m_94120_();
    }

    // ---- Rendering ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Every path through this method must reach ui.end, including the loading case below,
        // since begin and end bracket one frame's registrations.
        ui.begin();

        GalaxyUi.dim(g, f_96543_, f_96544_);
        BaseViewS2C view = v();
        // Panel on top of the dim (shared frame style).
        GalaxyUi.panel(g, px, py, pw, ph, 20);

        // No view yet: only the dimmed panel and a centered loading line are drawn.
        if (view == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.base.ui.loading"),
                    px + pw / 2, py + ph / 2, -7697760);
            // The super render runs after the panel, so the text fields appear on top of the cards
            // beneath them.
            super.m_88315_(g, mouseX, mouseY, partialTick);
            ui.end(g, mouseX, mouseY);
            return;
        }

        header(g, view, mouseX, mouseY);

        // Mode 1 means the player belongs to a base. The switch falls back to summary for
        // TAB_SUMMARY and for any other value.
        if (view.mode == 1) {
            tabs(g, mouseX, mouseY);
            switch (tab) {
                case TAB_MEMBERS -> members(g, view, mouseX, mouseY);
                case TAB_UPGRADES -> upgrades(g, view, mouseX, mouseY);
                case TAB_STORAGE -> storage(g, view, mouseX, mouseY);
                case TAB_MACHINES -> machines(g, view, mouseX, mouseY);
                case TAB_RAIDS -> raids(g, view, mouseX, mouseY);
                case TAB_GUIDE -> guide(g, mouseX, mouseY);
                case TAB_PLANETS -> planets(g, mouseX, mouseY);
                default -> summary(g, view, mouseX, mouseY);
            }
        } else {
            none(g, view, mouseX, mouseY);
        }

        // The footer is drawn after the body, in the strip that m_7856_ leaves below the content
        // area.
        footer(g, view);

        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    /** Title row: tag, name and level on the left; buttons, Zeni and close on the right. */
    private void header(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        // The header is laid out right to left: the close button at closeX, the Zeni amount before
        // it, and for members the ops, professions and patrol buttons. maxW shrinks by each of
        // these so the name stops short of them.
        Font f = f_96547_;
        int x = px + 8;
        int y = py + 6;

        // Zeni on the right border (drawn first so long names are clipped before it).
        int closeX = px + pw - 14;
        // The Zeni width is the text plus 12 px for the coin and spacing, placed to end 6 px
        // before the close button.
        Component zeni = Component.m_237113_(Numbers.compact(view.myZeni));
        int zw = f.m_92852_(zeni) + 12;
        GalaxyUi.coin(g, closeX - 6 - zw, y);
        g.m_280614_(f, zeni, closeX - 6 - zw + 11, y, -10934, true);

        // Width left for the title on the left. Example: px 0 and pw 470 give closeX 456; with zw
        // 40 and x 8, maxW = 456 − 12 − 40 − 8 = 396.
        int maxW = closeX - 12 - zw - x;

        // Run the guild: a member can open the ops panel straight from the base UI.
        if (view.mode == 1) {
            Component ops = Component.m_237115_("evsatec.guildops.ui.open_button");
            int ow = BaseUi.buttonWidth(ops, 40, 96);
            ui.button(g, closeX - 12 - zw - ow, py + 4, ow, 11, ops, -18355, true,
                    mouseX, mouseY, withLeftClick -> GuildOpsClient.requestOpen(-1));
            // Subtracts the ops button and its 6 px gap from the room for the name.
            maxW -= ow + 6;

            // Professions button, left of the ops button.
            Component prof = Component.m_237115_("evsatec.base.ui.open_professions");
            int profW = BaseUi.buttonWidth(prof, 40, 80);
            // Professions and patrol are placed by walking bx leftward from the ops button's x,
            // each with a 4 px gap.
            int bx = closeX - 12 - zw - ow;
            bx -= profW + 4;
            ui.button(g, bx, py + 4, profW, 11, prof, -8586126, true,
                    mouseX, mouseY, withLeftClick -> GwMenuLinks.openProfessions());

            // Patrol button, left of the professions button.
            Component patrol = Component.m_237115_("evsatec.base.ui.open_patrol");
            int patrolW = BaseUi.buttonWidth(patrol, 40, 80);
            bx -= patrolW + 4;
            ui.button(g, bx, py + 4, patrolW, 11, patrol, -10496001, true,
                    mouseX, mouseY, withLeftClick -> GwMenuLinks.openPatrol());

            // Removes both buttons plus their two 4 px gaps from the title room.
            maxW -= profW + patrolW + 8;
        }

        // Banner + name + level (members only).
        if (view.mode == 1) {
            // view.color is used as RGB, and the alpha byte is forced opaque for the banner pill.
            int color = 0xFF000000 | view.color;
            int tw = GalaxyUi.pill(g, Component.m_237113_(view.tag), x, y - 1, -1072689128, color);
            Component lvl = Component.m_237110_("evsatec.base.ui.level_short", view.level);
            int lw = f.m_92852_(lvl) + 8;
            Component nameC = GalaxyUi.bold(Component.m_237113_(view.name));
            // The name gets whatever remains after the tag pill, the level pill and padding, but
            // at least 10 px.
            GalaxyUi.clipped(g, nameC, x + tw + 4, y, Math.max(10, maxW - tw - lw - 10), -855305);
            // The level pill follows the name directly, but its x is clamped so it ends at the
            // right edge of the title room even when the name was clipped.
            GalaxyUi.pill(g, lvl, Math.min(x + tw + 8 + f.m_92852_(nameC), x + maxW - lw), y - 1,
                    -1072689128, -18355);
        } else {
            GalaxyUi.clipped(g, GalaxyUi.bold(Component.m_237115_("evsatec.base.ui.title")),
                    x, y, maxW, -855305);
        }
        // The close button at closeX is drawn in both modes.
        ui.button(g, closeX, py + 4, 11, 11, Component.m_237113_("\u00d7"), -7697760, true,
                mouseX, mouseY, withLeftClick -> m_7379_());
    }

    private void tabs(GuiGraphics g, int mouseX, int mouseY) {
        int n = TAB_KEYS.length;
        // Eight tabs share the content width with 3 px gaps. Example: cw 454 gives (454 − 21) / 8
        // = 54 px per tab; the division rounds down, so the row can end a few pixels short.
        int tw = (cw - (n - 1) * 3) / n;
        int x = cx;
        int y = py + 24;
        for (int i = 0; i < n; i++) {
            // A copy of i for the click lambda, since the changing loop variable cannot be
            // captured.
            int idx = i;
            ui.tab(g, x, y, tw, 15, Component.m_237115_("evsatec.base.ui.tab." + TAB_KEYS[i]),
                    i == tab, mouseX, mouseY, () -> switchTab(idx));
            x += tw + 3;
        }
    }

    /**
     * Clicking the current tab does nothing. Otherwise the tab is stored both here and in lastTab,
     * so the next opening starts on it.
     */
    private void switchTab(int t) {
        if (t == tab) return;
        tab = t;
        lastTab = t;
        // Planets: pull fresh state the moment it opens.
        if (t == TAB_PLANETS) GpClient.request();
        m_232761_(); // tab dependencies (invite box etc.)
    }

    /** Makes the panel open on the Planets tab next time and requests fresh planet state. */
    public static void openOnPlanets() {
        // Only sets the tab a new screen will start on; a screen that is already open keeps its
        // own tab field.
        lastTab = TAB_PLANETS;
        GpClient.request();
    }

    /** Notice line at the very bottom - or the current tab's hint. */
    private void footer(GuiGraphics g, BaseViewS2C view) {
        // The footer line sits 13 px above the panel bottom, inside the 17-px strip below the
        // content area.
        int fy = py + ph - 13;
        GalaxyUi.separator(g, px + 8, px + pw - 8, fy - 3, 0x40FFFFFF);

        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // Full opacity until the last 600 ms, then a linear fade. Example: 4200 ms after the
            // notice, a = (4500 − 4200) / 600 = 0.5.
            float a = since > NOTICE_MS - 600 ? (NOTICE_MS - since) / 600f : 1f;
            // Alpha never drops below 0.1, so the text stays visible until the notice expires.
            int color = GalaxyColors.fade(noticeGood ? -8586126 : -42406, Math.max(0.1f, a));
            GalaxyUi.clipped(g, notice, px + 8, fy, pw - 16, color);
        } else {
            // Without a live notice the footer shows the hint for the current tab, or the founding
            // hint for non-members.
            String key = view.mode == 1 ? "evsatec.base.ui.hint." + TAB_KEYS[tab] : "evsatec.base.ui.hint.none";
            GalaxyUi.clipped(g, Component.m_237115_(key), px + 8, fy, pw - 16, -10855824);
        }
    }

    // ---- Scroll frame (shared: scissor -> clip area -> draw -> measure) ----

    private int beginScroll(GuiGraphics g, BaseUi.Scroll scroll, int top, int bottom) {
        // Scissors and clips to the given vertical band at the content width, then returns the
        // first row's y shifted up by the scroll offset. It must be paired with endScroll.
        g.m_280588_(cx, top, cx + cw, bottom);
        ui.clip(top, bottom);
        return top - scroll.offset();
    }

    private void endScroll(GuiGraphics g, BaseUi.Scroll scroll, int top, int bottom, int contentBottom) {
        g.m_280618_();
        ui.unclip();
        // Content height is the bottom the caller reached minus the unscrolled top. Example: top
        // 50 and offset 30 give y0 20; a contentBottom of 400 then means 380 px of content against
        // the band bottom − top.
        scroll.setContent(contentBottom - (top - scroll.offset()), bottom - top);
        scroll.drawBar(g, cx + cw - 2, top, bottom - top);
    }

    // ---- Panel card: tinted bar + clamped title (shared) ----

    private int cardTitle(GuiGraphics g, int x, int y, int w, int h, Component title, int accent) {
        // Draws the card frame and its tinted title band and returns y + 15, the first line under
        // the title; callers size h to include those 15 px.
        GalaxyUi.card(g, x, y, w, h, -1072162778, GalaxyColors.fade(accent, 0.45f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 12,
                GalaxyColors.fade(accent, 0.28f), GalaxyColors.fade(accent, 0.02f));
        GalaxyUi.clipped(g, GalaxyUi.medium(title), x + 5, y + 3, w - 10, -855305);
        return y + 15;
    }

    // -----------------------------------------------------------------------------------
    // Shared helpers
    // -----------------------------------------------------------------------------------

    /** Remaining time, compact ("3 h 20 min" - only the two largest units). */
    static MutableComponent time(long ms) {
        // Negative input clamps to zero, and only the two largest units are shown. Example:
        // 12,000,000 ms is 12,000 s, which is at least 3600, so it reads 3 h and (12,000 % 3600) /
        // 60 = 20 min.
        long s = Math.max(0L, ms / 1000L);
        if (s >= 86_400L) return Component.m_237110_("evsatec.base.time.dh", s / 86_400L, (s % 86_400L) / 3_600L);
        if (s >= 3_600L) return Component.m_237110_("evsatec.base.time.hm", s / 3_600L, (s % 3_600L) / 60L);
        if (s >= 60L) return Component.m_237110_("evsatec.base.time.m", s / 60L);
        return Component.m_237110_("evsatec.base.time.s", s);
    }

    /** Relative age ("2 h 5 min ago"). */
    static MutableComponent ago(long ms) {
        return Component.m_237110_("evsatec.base.time.ago", time(ms));
    }

    /** Remaining milliseconds of a value that was the time left when the view arrived. */
    private static long left(long msAtView) {
        // Server durations are measured when the view arrived, so subtracting the time since then
        // makes them count down between views. Example: 60,000 at the view and 15 s later returns
        // 45,000. The result goes negative once the time has passed.
        return msAtView - (System.currentTimeMillis() - BaseClient.viewAt());
    }

    /** Item + have/need row, red when short - the compressed cost layout. */
    private int needRow(GuiGraphics g, BaseViewS2C.Need n, int x, int y, int w, int mouseX, int mouseY) {
        // Each row is 18 px: the item icon, then the name clipped to leave room for the
        // right-aligned "have / need", which turns to the warning color when have is below need.
        ItemStack s = BaseClient.stack(n.item());
        ui.item(g, s, x, y, mouseX, mouseY);
        boolean ok = n.have() >= n.need();
        Component amount = Component.m_237113_(Numbers.compact(n.have()) + " / " + Numbers.compact(n.need()));
        int aw = f_96547_.m_92852_(amount);
        GalaxyUi.clipped(g, s.m_41786_(), x + 19, y + 4, w - 19 - aw - 6, -855305);
        g.m_280614_(f_96547_, amount, x + w - aw, y + 4, ok ? -8586126 : -42406, true);
        return y + 18;
    }

    /** Zeni amount row (green, red when short), same layout as the item rows. */
    private int zeniRow(GuiGraphics g, Component label, long have, long need, int x, int y, int w) {
        // Same column layout as needRow, but with a coin instead of an item and a 16 px row.
        GalaxyUi.coin(g, x + 4, y + 4);
        Component amount = Component.m_237113_(Numbers.compact(have) + " / " + Numbers.compact(need));
        int aw = f_96547_.m_92852_(amount);
        GalaxyUi.clipped(g, label, x + 19, y + 4, w - 19 - aw - 6, -855305);
        g.m_280614_(f_96547_, amount, x + w - aw, y + 4, have >= need ? -8586126 : -42406, true);
        return y + 16;
    }

    /** Swatch grid (square, wrapping) - used by founding and changing the banner color. */
    private int swatches(GuiGraphics g, int x, int y, int w, int selected, int mouseX, int mouseY, IntConsumer pick) {
        // Wraps automatically: swatches per row adapt to the width -
        // so the color field can share a row with the withdrawal switch without clipping.
        int size = swatchSize(w);
        // Larger swatches get a 3 px gap and smaller ones 2 px, and per is how many fit in w.
        // Example: w 100 gives size 11, gap 3 and per (100 + 3) / 14 = 7, so the 12 colors take
        // two rows.
        int gap = size == 11 ? 3 : 2;
        int per = Math.max(1, (w + gap) / (size + gap));
        for (int i = 0; i < PALETTE.length; i++) {
            int col = PALETTE[i];
            int sx = x + (i % per) * (size + gap);
            int sy = y + (i / per) * (size + gap);
            // Compares only the RGB bits, so a selected value with or without alpha still marks
            // its swatch.
            boolean sel = (col & 0xFFFFFF) == (selected & 0xFFFFFF);
            GalaxyUi.card(g, sx, sy, size, size, 0xFF000000 | col, sel ? 0xFFFFFFFF : 0x60000000);
            if (sel) g.m_280509_(sx + size / 2 - 1, sy + size / 2 - 1, sx + size / 2 + 1, sy + size / 2 + 1, -15724520);
            // Each swatch registers a hit area that passes its color to pick; the caller decides
            // whether that updates foundColor or goes to the server.
            ui.hit(sx, sy, size, size, withLeftClick -> pick.accept(col));
        }
        // Returns the grid height from swatchRows, which repeats the same size and per-row math.
        // Example: two rows of 11 px with a 3 px gap give 2 × 14 − 3 = 25.
        return swatchRows(w) * (size + gap) - gap;
    }

    /** Swatch size for a given row width (fewer than 6 fitting swatches -> smaller swatches). */
    private static int swatchSize(int w) {
        // (w + 3) / 14 is how many 11-px swatches with 3-px gaps fit. Example: w 80 gives 5, so
        // the smaller 9-px size is used, while w 81 gives 6 and keeps 11.
        return (w + 3) / 14 >= 6 ? 11 : 9;
    }

    private static int swatchRows(int w) {
        int size = swatchSize(w);
        int gap = size == 11 ? 3 : 2;
        int per = Math.max(1, (w + gap) / (size + gap));
        // Ceiling division, for example 12 colors at 5 per row give 3 rows.
        return (PALETTE.length + per - 1) / per;
    }

    /** Zeni + founding items with have/need - wrapping to a new row when a cell doesn't fit. */
    private int costCells(GuiGraphics g, BaseViewS2C view, int x, int y, int w, int mouseX, int mouseY) {
        Font f = f_96547_;
        int curX = x;
        int curY = y;
        // The first cell is own Zeni against the founding cost: 12 px for the coin, then the text,
        // then 6 px of spacing.
        String zt = Numbers.compact(view.myZeni) + "/" + Numbers.compact(view.foundZeni);
        int zw = 12 + f.m_92895_(zt) + 6;
        GalaxyUi.coin(g, curX, curY + 4);
        g.m_280056_(f, zt, curX + 11, curY + 4,
                view.myZeni >= view.foundZeni ? -8586126 : -42406, true);
        curX += zw;
        for (BaseViewS2C.Need n : view.foundItems) {
            String t = Numbers.compact(n.have()) + "/" + Numbers.compact(n.need());
            int cellW = 17 + f.m_92895_(t) + 6;
            // A cell moves to a new line only when it would pass the right edge and is not already
            // at the line start. A cell wider than w therefore still draws, alone on its own line.
            if (curX + cellW > x + w && curX > x) { curX = x; curY += 17; }
            ui.item(g, BaseClient.stack(n.item()), curX, curY, mouseX, mouseY);
            g.m_280056_(f, t, curX + 17, curY + 4, n.have() >= n.need() ? -8586126 : -42406, true);
            curX += cellW;
        }
        // Returns the bottom of the last line, each line being 17 px tall.
        return curY + 17;
    }

    // -----------------------------------------------------------------------------------
    // No base yet: founding + invitations
    // -----------------------------------------------------------------------------------

    private void none(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        // Two columns when there's room: left = founding, right = invitations (full height).
        // In a thin panel the columns stack instead.
        boolean two = cw >= 280;
        // Columns split at cw >= 280 with an 8 px gap; m_7856_ uses the same rule to place the
        // text fields.
        int colW = two ? (cw - 8) / 2 : cw;
        int x = cx;
        int y = cy;
        // When the columns stack, the founding card takes two thirds of the height but at least
        // 140 px, and the invitations get what remains.
        int h = two ? ch : Math.max(140, ch * 2 / 3);

        // ---- Founding: name / tag / banner color, costs, button ----
        int iy = cardTitle(g, x, y, colW, h, Component.m_237115_("evsatec.base.ui.found.title"), -18355);
        Font f = f_96547_;
        g.m_280614_(f, Component.m_237110_("evsatec.base.ui.found.name", view.nameMin, view.nameMax),
                x + 6, iy, -7697760, false);
        // The dark card behind the name field; its position matches nameBox at y+26.
        GalaxyUi.card(g, x + 6, y + 26, colW - 12, 18, -536081388, 1627389951);
        g.m_280614_(f, Component.m_237110_("evsatec.base.ui.found.tag", view.tagMin, view.tagMax),
                x + 6, y + 44, -7697760, false);
        // Tag box + color side by side: swatches wrap (two rows on small screens) instead of clipping off the right edge.
        int tagW = Math.min(colW - 12, 70);
        // The tag card is at most 70 px wide, like tagBox. The swatches use the width to its
        // right, up to 6 px from the column edge.
        GalaxyUi.card(g, x + 6, y + 52, tagW, 18, -536081388, 1627389951);
        int sx = x + 6 + tagW + 6;
        // Picking a swatch only changes foundColor locally; the color reaches the server with the
        // founding request.
        int swH = swatches(g, sx, y + 52, x + colW - 6 - sx, foundColor, mouseX, mouseY, c -> foundColor = c);
        // The next row starts below whichever is taller, the 18-px tag card or the wrapped
        // swatches, plus 4 px.
        int ry = y + 52 + Math.max(18, swH) + 4;

        // Keeps 20 px at the card bottom for the founding button.
        int bottomY = y + h - 20;
        // The cost caption is shown only when the card is at least 170 px tall.
        boolean roomy = h >= 170;
        if (roomy) { g.m_280614_(f, Component.m_237115_("evsatec.base.ui.found.cost"), x + 6, ry, -7697760, false); ry += 10; }
        ry = costCells(g, view, x + 6, ry, colW - 12, mouseX, mouseY) + 2;

        // Origin line or block reason - wraps; only if it fits above the button, otherwise hover tooltip.
        boolean fromCore = view.has(512);
        // Flag 512 chooses the core-origin text and decides whether view.fromPos or 0 is sent with
        // the founding request.
        Component where = Component.m_237115_(fromCore
                ? "evsatec.base.ui.found.where_core" : "evsatec.base.ui.found.where_here");
        // A non-empty foundReason is a translation key saying why founding is blocked. It replaces
        // the origin line and switches the button label and color to the blocked variant.
        boolean blocked = !view.foundReason.isEmpty();
        Component why = blocked ? Component.m_237115_(view.foundReason) : where;
        int whyH = GalaxyUi.wrappedHeight(why, colW - 12);
        // The explanation is written only if it fits above the button; otherwise it appears as a
        // tooltip when the button is hovered.
        boolean written = ry + whyH + 2 <= bottomY;
        if (written) ry += GalaxyUi.wrapped(g, why, x + 6, ry, colW - 12, blocked ? -42406 : -7697760) + 2;

        // Enabled only with flag 1024, both fields present, and the trimmed name and the tag at
        // their minimum lengths or longer. The tag filter allows no spaces, so trimming the tag
        // would change nothing.
        boolean can = view.has(1024) && nameBox != null && tagBox != null
                && nameBox.m_94155_().trim().length() >= view.nameMin
                && tagBox.m_94155_().length() >= view.tagMin;
        // The button follows the last line but never goes below bottomY.
        int by = Math.min(ry, bottomY);
        Component label = Component.m_237115_(
                blocked ? "evsatec.base.ui.found.cant" : "evsatec.base.ui.found.button");
        // Action 2 carries the trimmed name, the trimmed tag upper-cased with the root locale, the
        // chosen color and the origin position or 0.
        ui.button(g, x + 6, by, colW - 12, 16, label,
                blocked ? -42406 : -18355, can, mouseX, mouseY, withLeftClick ->
                        BaseClient.send((byte) 2, nameBox.m_94155_().trim(),
                                tagBox.m_94155_().trim().toUpperCase(Locale.ROOT),
                                foundColor, fromCore ? view.fromPos : 0L));
        if (!written && ui.hover(mouseX, mouseY, x + 6, by, colW - 12, 16)) ui.tooltip(why);

        // ---- Invitations - the whole right column (or bottom half when stacked) ----
        int ix = two ? x + colW + 8 : x;
        // The stacked layout puts the invitations 6 px below the founding card and gives them the
        // rest of the content height.
        int iy0 = two ? y : y + h + 6;
        int ih = two ? ch : (cy + ch) - iy0;
        // Below 30 px there is no room for a card, so the list is skipped.
        if (ih < 30) return;
        int top = cardTitle(g, ix, iy0, colW, ih,
                Component.m_237110_("evsatec.base.ui.invites.title", view.invites.size()), -8396545);
        // The scrolled area runs from under the title to 3 px above the card bottom.
        int bottom = iy0 + ih - 3;
        g.m_280588_(ix, top, ix + colW, bottom);
        ui.clip(top, bottom);
        int yy = top - inviteScroll.offset();

        // With no invitations, two wrapped lines are drawn, and yy advances by their measured
        // heights so the second line never overlaps the first.
        if (view.invites.isEmpty()) {
            yy += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.invites.empty"),
                    ix + 6, yy + 2, colW - 12, -7697760) + 4;
            // A long line in a narrow column would otherwise overlap the note below.
            yy += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.invites.guide"),
                    ix + 6, yy + 4, colW - 12, -10855824) + 6;
        }
        // Each invitation is a 40-px card stepped 44 px, with the tag pill colored from the
        // invite's RGB color.
        for (BaseViewS2C.Invite inv : view.invites) {
            GalaxyUi.card(g, ix + 4, yy, colW - 8, 40, -1072689128,
                    GalaxyColors.fade(0xFF000000 | inv.color(), 0.6f));
            int pillW = GalaxyUi.pill(g, Component.m_237113_(inv.tag()),
                    ix + 8, yy + 4, -1072689128, 0xFF000000 | inv.color());
            GalaxyUi.clipped(g, Component.m_237113_(inv.name()), ix + 12 + pillW,
                    yy + 5, colW - 24 - pillW, -855305);
            // The expiry passes through left(), so the remaining time counts down between views.
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.invites.line",
                            inv.level(), inv.members(), inv.inviter(), time(left(inv.expiresIn()))),
                    ix + 8, yy + 16, colW - 16, -7697760);
            // Buttons in a FIXED position under both texts - never behind the long inviter line.
            int bw = (colW - 20) / 2;
            // The id is captured for both buttons: action 5 accepts and action 6 declines that
            // base's invitation.
            String id = inv.baseId();
            ui.button(g, ix + 8, yy + 26, bw, 12, Component.m_237115_("evsatec.base.ui.invites.accept"),
                    -8586126, true, mouseX, mouseY, withLeftClick ->
                            BaseClient.send((byte) 5, id, "", 0, 0L));
            ui.button(g, ix + 12 + bw, yy + 26, bw, 12, Component.m_237115_("evsatec.base.ui.invites.decline"),
                    -42406, true, mouseX, mouseY, withLeftClick ->
                            BaseClient.send((byte) 6, id, "", 0, 0L));
            yy += 44;
        }
        g.m_280618_();
        ui.unclip();
        // yy plus the offset gives the unscrolled bottom, and subtracting top gives the content
        // height.
        inviteScroll.setContent(yy + inviteScroll.offset() - top, bottom - top);
        inviteScroll.drawBar(g, ix + colW - 3, top, bottom - top);
    }

    // -----------------------------------------------------------------------------------
    // Tab: summary (level, info, treasury, tribute, perks, log)
    // -----------------------------------------------------------------------------------

    private void summary(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        BaseUi.Scroll scroll = scrolls[TAB_SUMMARY];
        int top = cy;
        int bottom = cy + ch;
        int y0 = beginScroll(g, scroll, top, bottom);

        // The summary splits into two columns at cw >= 360, each (cw − 10) / 2 wide with 6 px
        // between them.
        boolean two = cw >= 360;
        int colW = two ? (cw - 10) / 2 : cw - 4;

        int left = summaryLeft(g, view, cx, y0, colW, mouseX, mouseY);
        // In one column, the right half's cards follow 6 px below the left half's bottom.
        int right = summaryRight(g, view, two ? cx + colW + 6 : cx, two ? y0 : left + 6, colW, mouseX, mouseY);

        // Content ends at the lower of the two column bottoms plus 2 px.
        endScroll(g, scroll, top, bottom, Math.max(left, right) + 2);
    }

    /** Level + XP + streak, info, treasury (+ deposit), teleport, core move. */
    private int summaryLeft(GuiGraphics g, BaseViewS2C view, int x, int y, int w, int mouseX, int mouseY) {
        Font f = f_96547_;
        // Level & XP
        boolean decaying = view.has(2);
        // Flag 2 marks decay: the level card grows 10 px for the missed-streak line, and the
        // status pill switches.
        int h = 48 + (decaying ? 10 : 0);
        int iy = cardTitle(g, x, y, w, h, Component.m_237115_("evsatec.base.ui.summary.level"), 0xFF000000 | view.color);

        Component lvl = GalaxyUi.bold(Component.m_237110_(
                "evsatec.base.ui.level_big", view.level, view.maxLevel));
        g.m_280614_(f, lvl, x + 6, iy, -18355, true);
        Component status = Component.m_237115_(decaying ? "evsatec.base.ui.status.decaying"
                : "evsatec.base.ui.status.active");
        int sw = f.m_92852_(status) + 8;
        GalaxyUi.pill(g, status, x + w - sw - 6, iy - 1, -1072689128, decaying ? -42406 : -8586126);

        // XP bar (full at max level)
        boolean max = view.xpNext <= 0L;
        // An xpNext of 0 or less means max level and a full bar, and Math.max guards the division.
        // Example: xp 250 of 1000 fills a quarter.
        float prog = max ? 1f : (float) view.xp / Math.max(1L, view.xpNext);
        GalaxyUi.bar(g, x + 6, iy + 13, w - 12, 7, prog, -18355, -42435);
        Component xpText = max
                ? Component.m_237115_("evsatec.base.ui.summary.xp_max")
                : Component.m_237110_("evsatec.base.ui.summary.xp",
                        Numbers.compact(view.xp), Numbers.compact(view.xpNext));
        GalaxyUi.clipped(g, xpText, x + 6, iy + 23, w - 12, -7697760);

        if (decaying) {
            // levelDropDays is shown as at least 1.
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.summary.streak",
                            view.missedStreak, Math.max(1, view.levelDropDays)),
                    x + 6, iy + 33, w - 12, -42406);
        }
        // 5 px gap between cards in the column.
        y += h + 5;

        // Info
        boolean anchored = view.has(128);
        // Info rows, drawn 11 px apart; their count feeds the card height below.
        List<Component> rows = new ArrayList<>();
        rows.add(Component.m_237110_("evsatec.base.ui.summary.members", view.members.size(), view.memberCap));
        rows.add(Component.m_237110_("evsatec.base.ui.summary.territory", view.territory));
        // corePos is a packed block position. Decoding it gives the x, y and z shown, with the
        // dimension path from shortDim.
        BlockPos core = BlockPos.m_122022_(view.corePos);
        rows.add(Component.m_237110_("evsatec.base.ui.summary.core",
                core.m_123341_(), core.m_123342_(), core.m_123343_(), shortDim(view.dim)));
        // aura is a fraction shown as a percentage with one decimal, for example 0.125 becomes
        // "12.5".
        rows.add(Component.m_237110_("evsatec.base.ui.summary.aura",
                String.format(Locale.ROOT, "%.1f", view.aura * 100.0)));
        rows.add(Component.m_237110_("evsatec.base.ui.summary.raids", view.raidsWon, view.raidsLost));

        // Height: 15 for the title, 11 per info row, 20 reserved for the unanchored warning when
        // flag 128 is absent, and 36 for the treasury line and deposit buttons. Example: 5 rows,
        // anchored, gives 15 + 55 + 36 = 106.
        int dh = 15 + rows.size() * 11 + (anchored ? 0 : 20) + 36; // + treasury & deposit buttons
        iy = cardTitle(g, x, y, w, dh, Component.m_237115_("evsatec.base.ui.summary.info"), -8396545);
        for (Component r : rows) {
            GalaxyUi.clipped(g, r, x + 6, iy, w - 12, -855305);
            iy += 11;
        }
        if (!anchored) {
            iy += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.summary.unanchored"),
                    x + 6, iy, w - 12, -42406);
            // After the wrapped warning, iy is kept at least at the 20 px that dh reserved, so the
            // treasury row lands where the card height expects it.
            iy = Math.max(iy, y + 15 + rows.size() * 11 + 20);
        }
        // Treasury row: + deposit buttons.
        GalaxyUi.coin(g, x + 6, iy + 2);
        Component tre = Component.m_237110_("evsatec.base.ui.summary.treasury", Numbers.compact(view.treasury));
        g.m_280614_(f, tre, x + 17, iy + 2, -10934, true);
        int bx = x + 6;
        int by = iy + 13;
        // Three fixed deposit amounts. Each button is enabled only when the player's own Zeni
        // covers it, and it sends action 16 with the amount as an int.
        for (long amount : new long[]{1_000L, 10_000L, 100_000L}) {
            Component label = Component.m_237113_("+" + Numbers.compact(amount));
            int bw = BaseUi.buttonWidth(label, 30, 60);
            boolean can = view.myZeni >= amount;
            ui.button(g, bx, by, bw, 13, label, -10934, can, mouseX, mouseY,
                    withLeftClick -> BaseClient.send((byte) 16, "", "", (int) amount, 0L));
            bx += bw + 3;
        }
        y += dh + 5;

        // Teleport to the base (unlocked by level, with a cooldown).
        boolean tpLevel = view.has(256);
        // Without flag 256 the label names the level that unlocks teleport. Otherwise a positive
        // cooldown in seconds shows the live remaining time, converted to milliseconds for left().
        Component tpLabel = !tpLevel
                ? Component.m_237110_("evsatec.base.ui.summary.teleport_level", view.teleportLevel)
                : view.teleportCooldown > 0
                ? Component.m_237110_("evsatec.base.ui.summary.teleport_wait", time(left(view.teleportCooldown * 1000L)))
                : Component.m_237115_("evsatec.base.ui.summary.teleport");
        // Enabled once the level is reached and the live cooldown has run out; sends action 19.
        ui.button(g, x, y, w, 16, tpLabel, -8396545, tpLevel && left(view.teleportCooldown * 1000L) <= 0, mouseX, mouseY,
                withLeftClick -> BaseClient.send(BaseActionC2S.simple((byte) 19)));
        y += 20;

        // Move the core - only when the server offers it.
        if (view.has(8192)) {
            // Shown only with flag 8192 and enabled when the treasury covers moveZeni; action 3
            // sends view.fromPos.
            ui.button(g, x, y, w, 16,
                    Component.m_237110_("evsatec.base.ui.summary.move", Numbers.compact(view.moveZeni)),
                    -3764993, view.treasury >= view.moveZeni, mouseX, mouseY,
                    withLeftClick -> BaseClient.send((byte) 3, "", "", 0, view.fromPos));
            y += 20;
        }
        return y;
    }

    /** Tribute (manual or automatic) + perks + events. */
    private int summaryRight(GuiGraphics g, BaseViewS2C view, int x, int y, int w, int mouseX, int mouseY) {
        Font f = f_96547_;
        // Tribute
        boolean paid = view.has(4);
        // Rank 2 and up counts as leader, and only leaders get the extra 16-px auto-pay row.
        boolean leader = view.myRank >= 2;
        // Height: 27 for the title and due line, 18 per item row, 16 when the treasury must also
        // pay Zeni, 20 for the pay button and 16 for the leader toggle. Example: two items, Zeni
        // due, leader: 27 + 36 + 16 + 20 + 16 = 115.
        int h = 27 + view.tribute.size() * 18 + (view.tributeZeni > 0L ? 16 : 0) + 20 + (leader ? 16 : 0);
        int iy = cardTitle(g, x, y, w, h, Component.m_237115_("evsatec.base.ui.tribute.title"),
                paid ? -8586126 : -10934);

        // Live time to the next tribute; at 0 or below, the line says it is due now.
        long due = left(view.tributeIn);
        Component when = paid
                ? Component.m_237110_("evsatec.base.ui.tribute.paid", time(due))
                : due > 0
                ? Component.m_237110_("evsatec.base.ui.tribute.due", time(due))
                : Component.m_237115_("evsatec.base.ui.tribute.now");
        // While unpaid, less than three hours left switches the line to the warning color.
        GalaxyUi.clipped(g, when, x + 6, iy, w - 12, paid ? -8586126 : due < 3 * 3600_000L ? -42406 : -10934);
        iy += 12;

        for (BaseViewS2C.Need n : view.tribute) iy = needRow(g, n, x + 6, iy, w - 12, mouseX, mouseY);
        if (view.tributeZeni > 0L) {
            iy = zeniRow(g, Component.m_237115_("evsatec.base.ui.tribute.treasury"),
                    view.treasury, view.tributeZeni, x + 6, iy, w - 12);
        }
        // While decaying the button stays usable to pay off the debt, even when this period is paid.
        boolean debt = view.has(2);
        // Flag 4096 is required. The button then works while this period is unpaid, or while
        // decaying (flag 2), and sends action 17.
        boolean canPay = (!paid || debt) && view.has(4096);
        ui.button(g, x + 6, iy + 2, w - 12, 15,
                Component.m_237115_(debt ? "evsatec.base.ui.tribute.pay_debt"
                        : paid ? "evsatec.base.ui.tribute.done" : "evsatec.base.ui.tribute.pay"),
                -8586126, canPay, mouseX, mouseY,
                withLeftClick -> BaseClient.send(BaseActionC2S.simple((byte) 17)));
        iy += 20;

        if (leader) {
            // Flag 8 is auto-pay. The toggle sends the inverted value, keeps withdraw (flag 16),
            // and keeps friendly fire through the short sendSettings overload.
            boolean auto = view.has(8);
            ui.button(g, x + 6, iy, w - 12, 13,
                    Component.m_237115_(auto ? "evsatec.base.ui.tribute.auto_on" : "evsatec.base.ui.tribute.auto_off"),
                    auto ? -8586126 : -7697760, true, mouseX, mouseY,
                    withLeftClick -> sendSettings(view, !auto, view.has(16)));
        }
        y += h + 5;

        // Perks
        boolean decaying = view.has(2);
        // 15 for the title, 11 per perk and 2 px of padding.
        int perksH = 15 + view.perks.size() * 11 + 2;
        iy = cardTitle(g, x, y, w, perksH, Component.m_237115_("evsatec.base.ui.perks.title"), -3764993);
        for (BaseViewS2C.Perk p : view.perks) {
            Component name = Component.m_237115_("evsatec.base.perk." + p.id());
            Component value = Component.m_237113_(perkValue(p.id(), p.value()));
            int vw = f.m_92852_(value);
            GalaxyUi.clipped(g, name, x + 6, iy, w - 18 - vw, -855305);
            g.m_280614_(f, value, x + w - 6 - vw, iy,
                    decaying ? -42406 : -18355, true);
            // While decaying, values are drawn in the warning color, and hovering a row shows the
            // full value from p.full().
            if (decaying && ui.hover(mouseX, mouseY, x + 4, iy - 1, w - 8, 10)) {
                ui.tooltip(Component.m_237110_("evsatec.base.ui.perks.decay",
                        perkValue(p.id(), p.full())));
            }
            iy += 11;
        }
        y += perksH + 5;

        // Log - entries can wrap over several lines (the box grows with them, no clipping).
        int shown = Math.min(10, view.log.size());
        // At most the first 10 entries. Each line's wrapped height is measured first, so the card
        // can be sized before anything is drawn.
        List<Component> lines = new ArrayList<>(shown);
        int lh = 15;
        for (int i = 0; i < shown; i++) {
            BaseViewS2C.Log l = view.log.get(i);
            // Entry age plus the time since the view arrived, so "ago" keeps growing between
            // views.
            Component line = Component.m_237110_("evsatec.base.ui.log.line",
                    ago(l.ago() + (System.currentTimeMillis() - BaseClient.viewAt())), logText(l));
            lines.add(line);
            lh += GalaxyUi.wrappedHeight(line, w - 12) + 1;
        }
        // With no entries, the card reserves one 11-px line for the empty message.
        if (shown == 0) lh += 11;
        iy = cardTitle(g, x, y, w, lh + 2, Component.m_237115_("evsatec.base.ui.log.title"), -7697760);
        if (shown == 0) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.base.ui.log.empty"), x + 6, iy, w - 12, -10855824);
        }
        for (Component line : lines) {
            iy += GalaxyUi.wrapped(g, line, x + 6, iy, w - 12, -7697760) + 1;
        }
        // lh already includes the title band; the 2 extra px match the card height passed to
        // cardTitle.
        return y + lh + 2;
    }

    /** Sends the settings, keeping the current friendly-fire choice. */
    private void sendSettings(BaseViewS2C view, boolean autoPay, boolean memberWithdraw) {
        // Friendly fire comes from flag 32768 of the current view, so changing another setting
        // does not reset it.
        sendSettings(view, autoPay, memberWithdraw, view.has(32768));
    }

    private void sendSettings(BaseViewS2C view, boolean autoPay,
                              boolean memberWithdraw, boolean friendlyFire) {
        // Bits: 1 auto-pay, 2 member withdraw, 4 friendly fire, and 8 always set. Example:
        // auto-pay on, withdraw off, friendly fire on gives 1 | 4 | 8 = 13.
        int flags = (autoPay ? 1 : 0)
                | (memberWithdraw ? 2 : 0)
                | (friendlyFire ? 4 : 0)
                | 8; // marks the friendly-fire bit as present
        // Action 20 carries the packed flags in the int slot.
        BaseClient.send((byte) 20, "", "", flags, 0L);
    }

    private int friendlyFireRow(GuiGraphics g, BaseViewS2C view, int top, boolean leader,
                                int mouseX, int mouseY) {
        // Flag 65536 decides whether the server allows friendly fire at all, 131072 whether the
        // toggle is offered, and 32768 the current choice, which counts only while the toggle is
        // offered.
        boolean server = view.has(65536);
        boolean toggle = view.has(131072);
        boolean fire = toggle && view.has(32768);
        Component state = Component.m_237115_(!server ? "evsatec.base.ui.ff.server_off"
                : fire ? "evsatec.base.ui.ff.on" : "evsatec.base.ui.ff.off");
        int color = !server ? -7697760 : fire ? -10934 : -8586126;

        if (leader && toggle) {
            Component label = Component.m_237115_(fire ? "evsatec.base.ui.ff.protect" : "evsatec.base.ui.ff.allow");
            // The button is between 60 px and half the content width wide, and the state text
            // takes the rest of the row.
            int bw = BaseUi.buttonWidth(label, 60, Math.max(60, cw / 2));
            GalaxyUi.clipped(g, state, cx, top + 3, Math.max(10, cw - bw - 8), color);
            ui.button(g, cx + cw - bw, top, bw, 13, label, fire ? -8586126 : -10934,
                    true, mouseX, mouseY, withLeftClick ->
                            sendSettings(view, view.has(8), view.has(16), !fire));
        } else {
            GalaxyUi.clipped(g, state, cx, top + 3, cw, color);
        }
        // The tooltip appears only when the server side is enabled.
        if (server && ui.hover(mouseX, mouseY, cx, top, cw, 13)) {
            List<Component> tip = new ArrayList<>();
            // The tooltip width is half the window, held to 120 to 260 px. The text is split into
            // lines at that width, and each line becomes a literal component.
            int tw = Math.max(120, Math.min(260, f_96543_ / 2));
            for (FormattedText t : f_96547_.m_92865_().m_92414_(
                    Component.m_237115_("evsatec.base.ui.ff.tooltip"), tw, Style.f_131099_))
                tip.add(Component.m_237113_(t.getString()));
            ui.tooltip(tip);
        }
        // The row is 16 px, and callers continue from the returned y.
        return top + 16;
    }

    /** A log entry: translation key with args (a "$" prefix marks a language key, otherwise literal). */
    static Component logText(BaseViewS2C.Log l) {
        // An argument starting with "$" is translated without the "$". For example, "$evsatec.x"
        // becomes the key "evsatec.x". All other arguments pass through as plain text.
        Object[] args = new Object[l.args().size()];
        for (int i = 0; i < args.length; i++) {
            String a = l.args().get(i);
            args[i] = a.startsWith("$") ? Component.m_237115_(a.substring(1)) : a;
        }
        // The key itself is always translated, with the built arguments filled in.
        return Component.m_237110_(l.key(), args);
    }

    /** Perk value for display (percent/multiplier/flat value). */
    static String perkValue(String id, double v) {
        // Display forms: tp_bonus 0.15 shows "+15%", extractor_rate 1.5 shows "x1.50", gravity_max
        // 3.0 shows "x3", and any other id is rounded, so 2.6 shows "3".
        return switch (id) {
            case "tp_bonus" ->
                    "+" + Math.round(v * 100) + "%";
            case "extractor_rate", "turret_damage" ->
                    "x" + String.format(Locale.ROOT, "%.2f", v);
            case "gravity_max" ->
                    "x" + Math.round(v);
            default ->
                    Long.toString(Math.round(v));
        };
    }

    /**
     * Drops the namespace, so "ns:path" becomes "path"; text without a colon passes through
     * unchanged.
     */
    private static String shortDim(String dim) {
        int c = dim.indexOf(':');
        return c >= 0 ? dim.substring(c + 1) : dim;
    }

    // -----------------------------------------------------------------------------------
    // Tab: members
    // -----------------------------------------------------------------------------------

    private void members(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        // Rank 1 and up counts as officer, 2 and up as leader; this tab's controls are gated on
        // these.
        boolean officer = view.myRank >= 1;
        boolean leader = view.myRank >= 2;
        int top = cy;

        // Invitation row (officer)
        if (officer && inviteBox != null) {
            // Same width math as in m_7856_, so the card and button line up with the inviteBox
            // placed there.
            int bw = BaseUi.buttonWidth(Component.m_237115_("evsatec.base.ui.members.invite"), 60, 100);
            int boxW = Math.min(160, cw - bw - 6);
            GalaxyUi.card(g, cx, cy, boxW, 18, -536081388, 1627389951);
            // Enabled for non-blank text. Action 4 sends the trimmed name, and then the field is
            // emptied.
            ui.button(g, cx + boxW + 4, cy + 1, bw, 16, Component.m_237115_("evsatec.base.ui.members.invite"),
                    -18355, !inviteBox.m_94155_().isBlank(), mouseX, mouseY, withLeftClick -> {
                        BaseClient.send((byte) 4, inviteBox.m_94155_().trim(), "", 0, 0L);
                        inviteBox.m_94144_("");
                    });
            Component cap = Component.m_237110_("evsatec.base.ui.members.count",
                    view.members.size(), view.memberCap);
            int capW = f_96547_.m_92852_(cap);
            // The member count is drawn only if it fits right of the invite button with a 12 px
            // margin.
            if (cx + boxW + bw + 12 + capW < cx + cw)
                g.m_280614_(f_96547_, cap, cx + cw - capW, cy + 5, -7697760, true);
            // Moves the rest of the tab down by the 18-px row plus 4 px.
            top += 22;
        }

        // Leader-only banner-color palette
        if (leader) {
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.base.ui.members.color"), cx,
                    top + 2, -7697760, false);
            // The label width plus 6 px is where the swatches start.
            int lw = f_96547_.m_92852_(Component.m_237115_("evsatec.base.ui.members.color")) + 6;
            // Switch right, color field fills the leftover space (and wraps if needed).
            boolean withdraw = view.has(16);
            Component wl = Component.m_237115_(withdraw
                    ? "evsatec.base.ui.members.withdraw_on" : "evsatec.base.ui.members.withdraw_off");
            int ww = BaseUi.buttonWidth(wl, 60, 160);
            // The swatches get the space between the label and the withdraw button, never less
            // than 14 px.
            int swW = Math.max(14, cw - lw - ww - 8);
            // Picking a color sends action 21 at once with the RGB value.
            int swH = swatches(g, cx + lw, top, swW, view.color, mouseX, mouseY,
                    c -> BaseClient.send((byte) 21, "", "", c, 0L));
            // Flag 16 is member withdraw. The toggle sends its inverse and keeps auto-pay (flag
            // 8).
            ui.button(g, cx + cw - ww, top, ww, 13, wl,
                    withdraw ? -8586126 : -7697760, true, mouseX, mouseY, withLeftClick ->
                            sendSettings(view, view.has(8), !withdraw));
            // Advances by the taller of the button and the swatch block, plus 3 px.
            top += Math.max(15, swH) + 3;
        }

        // All members can read the friendly-fire policy; only leaders can change it.
        top = friendlyFireRow(g, view, top, leader, mouseX, mouseY);

        // The list ends 20 px above the content bottom, leaving the strip for the leave or disband
        // button.
        int bottom = cy + ch - 20; // room for the leave/disband button
        BaseUi.Scroll scroll = scrolls[TAB_MEMBERS];
        int y = beginScroll(g, scroll, top, bottom);

        // "last seen" runs live between server views
        long sinceView = System.currentTimeMillis() - BaseClient.viewAt();
        // Without a local player, me is null and no row counts as self.
        UUID me = Minecraft.m_91087_().f_91074_ == null
                ? null : Minecraft.m_91087_().f_91074_.m_20148_();

        for (BaseViewS2C.Member m : view.members) {
            // Rows are 22 px tall and stepped 24 px.
            int rowH = 22;
            boolean hover = ui.hover(mouseX, mouseY, cx, y, cw - 4, rowH);
            GalaxyUi.card(g, cx, y, cw - 4, rowH, hover ? -802937800 : -1072162778, 822083583);

            // Skin face + online dot
            PlayerFaceRenderer.m_280354_(g, skin(m.id()), cx + 3, y + 3, 16);
            // A small square at the face's corner in the online or offline color.
            g.m_280509_(cx + 15, y + 15, cx + 20, y + 20, m.online() ? -8586126 : -10855824);

            int rank = m.rank();
            // Rank 2 and up reads as leader, 1 as officer, and anything else as member.
            int rankColor = rank >= 2 ? -18355 : rank == 1 ? -8396545 : -7697760;
            Component rankText = Component.m_237115_(rank >= 2 ? "evsatec.base.rank.leader"
                    : rank == 1 ? "evsatec.base.rank.officer" : "evsatec.base.rank.member");

            // Action buttons (right edge) - right-aligned in fixed order.
            List<MemberButton> buttons = new ArrayList<>();
            // The player's own row gets no buttons.
            boolean self = m.id().equals(me);
            // Leaders promote members (rank 0), demote officers (rank 1) and can transfer to
            // anyone below leader. Officers and leaders may kick only ranks below their own.
            // Buttons are laid out right to left, so the first one added ends up rightmost.
            if (!self && leader && rank == 0) buttons.add(new MemberButton("promote", -8396545, (byte) 8));
            if (!self && leader && rank == 1) buttons.add(new MemberButton("demote", -7697760, (byte) 9));
            if (!self && leader && rank < 2) buttons.add(new MemberButton("transfer", -3764993, (byte) 10));
            if (!self && officer && rank < view.myRank) buttons.add(new MemberButton("kick", -42406, (byte) 7));

            // bx walks left from 8 px inside the right edge; each button subtracts its width and
            // then a 3 px gap.
            int bx = cx + cw - 8;
            for (MemberButton b : buttons) {
                String key = b.key();
                // The transfer label shows its confirm form only for the row stored in
                // confirmTransfer, and only before the deadline.
                boolean confirming = "transfer".equals(key) && m.id().equals(confirmTransfer)
                        && System.currentTimeMillis() < confirmTransferUntil;
                Component label = Component.m_237115_("evsatec.base.ui.members." + key
                        + (confirming ? "_confirm" : ""));
                int bw = BaseUi.buttonWidth(label, 34, 90);
                bx -= bw;
                byte action = b.action();
                UUID target = m.id();
                ui.button(g, bx, y + 5, bw, 12, label, b.color(), true, mouseX, mouseY,
                        withLeftClick -> {
                            // Leadership transfer = two clicks on the same row (button swings to "sure?").
                            if (action == 10) {
                                // Checked again at click time, against the current clock rather
                                // than the frame that drew the label.
                                boolean confirm = target.equals(confirmTransfer)
                                        && System.currentTimeMillis() < confirmTransferUntil;
                                // Action 10 sends 1 on the confirming click and 0 on the first.
                                BaseClient.send(action, target.toString(), "", confirm ? 1 : 0, 0L);
                                // A confirm clears the target, while a first click, or a click on
                                // another row, arms this row. Example: clicking A and then B
                                // within 25 s sends 0 both times and leaves B armed.
                                confirmTransfer = confirm ? null : target;
                                // The deadline is reset on every click, confirming or not.
                                confirmTransferUntil = System.currentTimeMillis() + 25_000L;
                            } else BaseClient.send(action, target.toString(), "", 0, 0L);
                        });
                bx -= 3;
            }

            // Name + rank pill + status line (text clamped to the space left of the buttons)
            int textW = (bx - (cx + 24)) - 4;
            // The rank pill is the text width plus 8 px.
            int pillW = f_96547_.m_92852_(rankText) + 8;
            GalaxyUi.clipped(g, Component.m_237113_(m.name()), cx + 24, y + 3, Math.max(10, textW - pillW - 4), -855305);
            // The pill follows the name but is clamped to end at the text area's right edge,
            // before the buttons.
            GalaxyUi.pill(g, rankText, Math.min(cx + 28 + f_96547_.m_92895_(m.name()), cx + 24 + textW - pillW),
                    y + 2, -1072689128, rankColor);

            // Offline rows show last seen, aged live by sinceView, next to the contribution.
            Component sub = m.online()
                    ? Component.m_237110_("evsatec.base.ui.members.online", Numbers.compact(m.contributed()))
                    : Component.m_237110_("evsatec.base.ui.members.seen",
                    ago(m.seenAgo() + sinceView), Numbers.compact(m.contributed()));
            GalaxyUi.clipped(g, sub, cx + 24, y + 13, Math.max(10, textW), -7697760);

            y += rowH + 2;
        }

        // The list bottom is the y after the last row.
        endScroll(g, scroll, top, bottom, y);

        // Disband (leader) / leave (member) - fixed at the panel's bottom edge.
        boolean confirm = System.currentTimeMillis() < confirmDisbandUntil;
        // Leaders see disband, or its confirm label while the window opened by notice() lasts;
        // everyone else sees leave.
        Component label = Component.m_237115_(leader
                ? (confirm ? "evsatec.base.ui.members.disband_confirm" : "evsatec.base.ui.members.disband")
                : "evsatec.base.ui.members.leave");
        // At least 90 px wide and at most the full content width.
        int bw = BaseUi.buttonWidth(label, 90, cw);
        ui.button(g, cx + cw - bw, cy + ch - 17, bw, 15, label, -42406, true, mouseX, mouseY,
                withLeftClick -> {
                    if (leader) {
                        // Sends 1 only while the confirm window is open. The first click sends 0,
                        // and the window opens only when the server's confirm notice arrives.
                        BaseClient.send((byte) 12, "", "", confirm ? 1 : 0, 0L);
                        // After confirming, the window is closed, so a further click starts over.
                        if (confirm) confirmDisbandUntil = 0L;
                    } else {
                        // Non-leaders leave with action 11.
                        BaseClient.send(BaseActionC2S.simple((byte) 11));
                    }
                });
    }

    /**
     * One action button on a member row: the label key suffix, its color and the action code.
     */
    private record MemberButton(String key, int color, byte action) {}

    /**
     * Uses the listed player's skin when the connection knows them. Otherwise, including when
     * there is no connection, it uses the default skin derived from the id.
     */
    private static ResourceLocation skin(UUID id) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = conn != null ? conn.m_104949_(id) : null;
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
    }

    // -----------------------------------------------------------------------------------
    // Tab: upgrades
    // -----------------------------------------------------------------------------------

    private void upgrades(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        BaseUi.Scroll scroll = scrolls[TAB_UPGRADES];
        int top = cy;
        int bottom = cy + ch;
        int y0 = beginScroll(g, scroll, top, bottom);

        // Two columns at cw >= 380. Upgrades are placed in their list order into whichever column
        // is shorter.
        boolean two = cw >= 380;
        int colW = two ? (cw - 10) / 2 : cw - 4;
        // The running bottom of each column.
        int[] colY = {y0, y0};
        boolean officer = view.myRank >= 1;

        for (BaseViewS2C.Upgrade u : view.upgrades) {
            // A card goes right only when the right column is strictly shorter, so ties go left.
            // Example: bottoms of 120 and 90 send the next card right.
            int col = two && colY[1] < colY[0] ? 1 : 0;
            int x = cx + col * (colW + 6);
            int y = colY[col];
            colY[col] = upgradeCard(g, view, u, x, y, colW, officer, mouseX, mouseY) + 5;
        }

        // Content ends at the taller column.
        endScroll(g, scroll, top, bottom, Math.max(colY[0], colY[1]));
    }

    private int upgradeCard(GuiGraphics g, BaseViewS2C view, BaseViewS2C.Upgrade u,
                            int x, int y, int w, boolean officer, int mouseX, int mouseY) {
        Font f = f_96547_;
        // At maxRank or beyond, the card shows only the effects and a max pill.
        boolean maxed = u.rank() >= u.maxRank();

        // Effect lines, precomputed (wrap -> height)
        List<Component> effects = new ArrayList<>();
        // Effect lines are built and measured first, so the card height is known before drawing.
        for (BaseViewS2C.Effect e : u.effects()) effects.add(effectText(e));
        int effH = 0;
        for (Component c : effects) effH += GalaxyUi.wrappedHeight(c, w - 12);

        // The requirement line appears only when a requirement exists and is not met.
        boolean reqLine = !u.requires().isEmpty() && !u.requiresMet();
        // Height: 22 for the header plus the effects, then 4 if maxed; otherwise 12 for the
        // next-rank line, 10 for the requirement, 16 for a Zeni cost, 18 per item and 20 for the
        // button. Example: not maxed, no requirement, a Zeni cost and two items give 22 + effH +
        // 12 + 16 + 36 + 20 = 106 + effH.
        int h = 22 + effH + (maxed ? 4 : 12 + (reqLine ? 10 : 0)
                + (u.zeni() > 0L ? 16 : 0) + u.items().size() * 18 + 20);

        GalaxyUi.card(g, x, y, w, h, -1072162778,
                maxed ? GalaxyColors.fade(-8586126, 0.5f) : 0x40FFFFFF);

        // Icon + name + rank pips
        ui.item(g, BaseClient.stack(u.icon()), x + 4, y + 3, mouseX, mouseY);
        Component name = GalaxyUi.medium(Component.m_237115_("evsatec.base.upgrade." + u.id()));
        // One 7-px pip per rank, right-aligned; pips with i below rank are filled to show owned
        // ranks.
        int pipsW = u.maxRank() * 7;
        GalaxyUi.clipped(g, name, x + 23, y + 7, w - 23 - pipsW - 8, -855305);
        for (int i = 0; i < u.maxRank(); i++) {
            int pipX = x + w - 6 - pipsW + i * 7;
            g.m_280509_(pipX, y + 8, pipX + 5, y + 13,
                    i < u.rank() ? -18355 : 1358954495);
        }
        int iy = y + 21;

        // Effects
        for (Component c : effects)
            iy += GalaxyUi.wrapped(g, c, x + 6, iy, w - 12, -8396545);

        // Maxed cards return here, with the pill at the bottom right instead of costs and a
        // button.
        if (maxed) {
            // Max pill bottom right instead of the cost.
            GalaxyUi.pill(g, Component.m_237115_("evsatec.base.ui.upgrades.max"),
                    x + w - 50, y + h - 15, -1072689128, -8586126);
            return y + h;
        }

        // The base level must reach the next rank's level; otherwise the line turns to the warning
        // color and the button stays off.
        boolean levelOk = view.level >= u.nextLevel();
        g.m_280614_(f, Component.m_237110_("evsatec.base.ui.upgrades.next",
                        u.rank() + 1, u.nextLevel(), Numbers.compact(u.xp())),
                x + 6, iy + 1, levelOk ? -7697760 : -42406, false);
        iy += 12;

        if (reqLine) {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.upgrades.requires",
                            Component.m_237115_("evsatec.base.upgrade." + u.requires()), u.requiresRank()),
                    x + 6, iy, w - 12, -42406);
            iy += 10;
        }

        // Starts from whether the treasury covers the Zeni cost, and any item row that is short
        // clears it.
        boolean costOk = view.treasury >= u.zeni();
        if (u.zeni() > 0L) {
            iy = zeniRow(g, Component.m_237115_("evsatec.base.ui.tribute.treasury"),
                    view.treasury, u.zeni(), x + 6, iy, w - 12);
        }
        for (BaseViewS2C.Need n : u.items()) {
            iy = needRow(g, n, x + 6, iy, w - 12, mouseX, mouseY);
            if (n.have() < n.need()) costOk = false;
        }

        // Buying needs officer rank, the level, a met requirement and every cost covered.
        // Non-officers see a label saying that officers buy.
        boolean can = officer && levelOk && u.requiresMet() && costOk;
        // Action 18 sends the upgrade id and the rank being bought, current rank + 1.
        int next = u.rank() + 1;
        String id = u.id();
        ui.button(g, x + 6, iy + 2, w - 12, 14, Component.m_237115_(
                        officer ? "evsatec.base.ui.upgrades.buy" : "evsatec.base.ui.upgrades.officers"),
                -18355, can, mouseX, mouseY, withLeftClick ->
                        BaseClient.send((byte) 18, id, "", next, 0L));
        return y + h;
    }

    /** Effect line as a readable sentence. */
    static Component effectText(BaseViewS2C.Effect e) {
        // Keys prefixed "perk:" or "machine:" carry a name after the prefix; all other keys are
        // matched whole.
        String k = e.key();
        double v = e.value();
        if (k.startsWith("perk:")) {
            String perk = k.substring("perk:".length());
            String val = switch (perk) {
                // These perks are fractions shown as percentages (0.1 becomes "+10%"); other perks
                // are rounded counts, for example "+2".
                case "tp_bonus", "extractor_rate", "turret_damage" -> "+" + Math.round(v * 100) + "%";
                default ->
                        "+" + Math.round(v);
            };
            return Component.m_237110_("evsatec.base.effect.line", val, Component.m_237115_("evsatec.base.perk." + perk));
        }
        // Machine effects read as a rounded count for the named machine type.
        if (k.startsWith("machine:")) {
            return Component.m_237110_("evsatec.base.effect.machine", Math.round(v),
                    Component.m_237115_("evsatec.base.machine." + k.substring("machine:".length())));
        }
        return switch (k) {
            case "members" -> Component.m_237110_("evsatec.base.effect.members", Math.round(v));
            // storage and core_hp are fractions shown as whole percentages; aura keeps one
            // decimal.
            case "storage" -> Component.m_237110_("evsatec.base.effect.storage", Math.round(v * 100));
            case "aura" -> Component.m_237110_("evsatec.base.effect.aura",
                    String.format(Locale.ROOT, "%.1f", v * 100.0));
            case "core_hp" -> Component.m_237110_("evsatec.base.effect.core_hp", Math.round(v * 100));
            // Unknown keys fall back to the raw key and value.
            default -> Component.m_237113_(k + " +" + v);
        };
    }

    // -----------------------------------------------------------------------------------
    // Tab: storage (base items + player inventory)
    // -----------------------------------------------------------------------------------

    private void storage(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        Font f = f_96547_;
        // Flag 32 allows withdrawal. Without it, the base grid is titled as locked and gets no
        // click handler.
        boolean canWithdraw = view.has(32);

        // Header: base fill + deposit useful items
        Component dep = Component.m_237115_("evsatec.base.ui.storage.deposit_useful");
        int dw = BaseUi.buttonWidth(dep, 70, 150);
        // Action 13 deposits useful items and is offered regardless of rank.
        ui.button(g, cx + cw - dw, cy, dw, 15, dep, -8586126, true, mouseX, mouseY,
                withLeftClick -> BaseClient.send(BaseActionC2S.simple((byte) 13)));

        // The fill text and bar take the width left of the deposit button.
        int barW = cw - dw - 8;
        Component cap = Component.m_237110_("evsatec.base.ui.storage.capacity",
                Numbers.compact(view.storageUsed), Numbers.compact(view.storageCap),
                view.storage.size(), view.storageMaxTypes);
        GalaxyUi.clipped(g, cap, cx, cy, barW, -7697760);
        // Fill is used / cap, and a cap of 0 or less draws the bar full.
        GalaxyUi.bar(g, cx, cy + 10, barW, 5,
                view.storageCap <= 0L ? 1f : (float) view.storageUsed / view.storageCap, -8396545, -13722625);
        int top = cy + 19;
        int bottom = cy + ch;

        // Splits at cw >= 300; m_6050_ repeats this split to choose which grid the wheel scrolls.
        boolean two = cw >= 300;
        int colW = two ? (cw - 8) / 2 : cw;
        // Side by side, each grid takes the full height. Stacked, the height minus a 6 px gap is
        // halved.
        int gridH = two ? (bottom - top) : (bottom - top - 6) / 2;

        // Left: base storage (withdraw only with permission).
        int ty = cardTitle(g, cx, top, colW, gridH, Component.m_237115_(
                canWithdraw ? "evsatec.base.ui.storage.base"
                        : "evsatec.base.ui.storage.base_locked"), -8396545);
        // Click withdraws up to one stack; shift+click sends 0.
        List<ItemCell> baseCells = new ArrayList<>();
        for (BaseViewS2C.Stack s : view.storage) baseCells.add(new ItemCell(s.item(), s.count()));
        // Grid height is the card minus its title band and 3 px. A click sends action 15 with the
        // item id and up to 64, and shift sends 0. Example: a cell of 200 sends 64, while a cell
        // of 12 sends 12.
        grid(g, scrolls[TAB_STORAGE], cx, ty, colW, (top + gridH - 3) - ty, baseCells, mouseX, mouseY,
                canWithdraw ? (cell, shift) -> BaseClient.send((byte) 15, cell.id, "",
                        shift ? 0 : (int) Math.min(64, cell.count), 0L) : null, "evsatec.base.ui.storage.empty");

        // Rebuilds at most once a second, so the grid can lag behind inventory changes by that
        // much.
        refreshInventory();
        // Right: your inventory -> base storage (click deposits up to one stack; shift+click sends 0).
        int ix = two ? cx + colW + 8 : cx;
        // When stacked, the inventory card starts 6 px below the base grid.
        int iy = two ? top : top + gridH + 6;
        ty = cardTitle(g, ix, iy, colW, gridH, Component.m_237115_("evsatec.base.ui.storage.inventory"), -18355);
        List<ItemCell> invCells = new ArrayList<>();
        for (Map.Entry<String, Integer> e : inventory.entrySet()) invCells.add(new ItemCell(e.getKey(), e.getValue()));
        // Action 14 deposits from the player's inventory with the same count rule as withdrawal.
        grid(g, invScroll, ix, ty, colW, (iy + gridH - 3) - ty, invCells, mouseX, mouseY,
                (cell, shift) -> BaseClient.send((byte) 14, cell.id, "",
                        shift ? 0 : (int) Math.min(64, cell.count), 0L), "evsatec.base.ui.storage.inventory_empty");

    }

    /** Storage cell: item id + display count. */
    private record ItemCell(String id, long count) {}

    /** Click on an item cell, with or without shift. */
    @FunctionalInterface
    private interface CellClick {
        /**
         * shift is the modifier state BaseUi passes along with that cell's click.
         */
        void click(ItemCell cell, boolean shift);
    }

    /** Generic item grid with amount, shared scrollbar. */
    private void grid(GuiGraphics g, BaseUi.Scroll scroll, int x, int top, int w, int h,
                      List<ItemCell> cells, int mouseX, int mouseY, @Nullable CellClick click, String emptyKey) {
        // bottom never lies above top, even for a negative height.
        int bottom = top + Math.max(0, h);
        // A height of 4 px or less leaves no room, so nothing is drawn and the scroll is not
        // updated.
        if (h <= 4) return;
        g.m_280588_(x + 1, top, x + w - 1, bottom);
        ui.clip(top, bottom);
        // Columns of 20-px cells after 12 px of padding, at least one. Example: w 200 gives 9 per
        // row.
        int per = Math.max(1, (w - 12) / 20);
        int y = top + 2 - scroll.offset();
        if (cells.isEmpty()) GalaxyUi.wrapped(g, Component.m_237115_(emptyKey), x + 6, y + 2, w - 12, -10855824);
        for (int i = 0; i < cells.size(); i++) {
            ItemCell c = cells.get(i);
            int cellX = x + 5 + (i % per) * 20;
            int cellY = y + (i / per) * 20;
            // Cells wholly above or below the visible band are skipped.
            if (cellY + 18 < top || cellY > bottom) continue;
            ui.cell(g, cellX, cellY, BaseClient.stack(c.id()), c.count(), 0x40FFFFFF, mouseX, mouseY,
                    click == null ? null : shift -> click.click(c, shift));
        }
        int rows = (cells.size() + per - 1) / per;
        g.m_280618_();
        ui.unclip();
        // Content is rows × 20 + 4, but at least 24 with no cells, so the empty message has room.
        scroll.setContent(Math.max(rows * 20 + 4, cells.isEmpty() ? 24 : 0), h);
        scroll.drawBar(g, x + w - 4, top, h);
    }

    /** Inventory build, throttled to once a second, merged by item id. */
    private void refreshInventory() {
        long now = System.currentTimeMillis();
        // Within one second of the last rebuild, the current map is kept as it is.
        if (now - inventoryAt < 1_000L) return;
        inventoryAt = now;
        // Cleared before the player check, so with no local player the grid shows as empty.
        inventory.clear();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Walks the stack list f_35974_ of the player's inventory.
        for (ItemStack s : mc.f_91074_.m_150109_().f_35974_) {
            if (s.m_41619_() || s.m_41782_()) continue; // stacks with tags are left out
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
            // Counts of the same item from several slots are summed. The map keeps first-seen
            // order, so cells keep their place between rebuilds.
            if (id != null) inventory.merge(id.toString(), s.m_41613_(), Integer::sum);
        }
    }

    // -----------------------------------------------------------------------------------
    // Tab: machines
    // -----------------------------------------------------------------------------------

    private void machines(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        Font f = f_96547_;
        BaseUi.Scroll scroll = scrolls[TAB_MACHINES];
        int top = cy;
        int bottom = cy + ch;
        int y = beginScroll(g, scroll, top, bottom);
        int w = cw - 4;

        // Limits: count / limit per machine type
        int cols = w >= 360 ? 3 : w >= 220 ? 2 : 1;
        // The limit grid has 3 columns at w >= 360, 2 at w >= 220 and 1 otherwise, with 4 px gaps.
        int colW = (w - (cols - 1) * 4) / cols;
        // Ceiling of the limit count over the column count, 20 px per row.
        int rows = (view.limits.size() + cols - 1) / cols;
        int lh = 15 + rows * 20 + 2;
        int iy = cardTitle(g, cx, y, w, lh, Component.m_237115_("evsatec.base.ui.machines.limits"), -18355);
        for (int i = 0; i < view.limits.size(); i++) {
            BaseViewS2C.Limit l = view.limits.get(i);
            int lx = cx + 4 + (i % cols) * (colW + 4);
            int ly = iy + (i / cols) * 20;
            ui.item(g, machineIcon(l.type()), lx, ly, mouseX, mouseY);
            Component count = Component.m_237113_(l.count() + "/" + l.limit());
            int cwid = f.m_92852_(count);
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.base.machine." + l.type()),
                    lx + 19, ly + 4, colW - 26 - cwid, -855305);
            // Count color: over the limit uses the warning color, exactly at it the middle color,
            // and below it the ok color.
            g.m_280614_(f, count, lx + colW - 6 - cwid, ly + 4,
                    l.count() > l.limit() ? -42406 : l.count() == l.limit() ? -10934 : -8586126, true);
        }
        y += lh + 5;

        boolean officer = view.myRank >= 1;
        g.m_280614_(f, GalaxyUi.medium(Component.m_237110_("evsatec.base.ui.machines.list", view.machines.size())),
                cx + 2, y, -855305, true);
        y += 12;
        if (view.machines.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.machines.empty"),
                    cx + 4, y, w - 8, -10855824) + 4;
        }
        for (BaseViewS2C.Machine m : view.machines) {
            GalaxyUi.card(g, cx, y, w, 20, -1072162778, 822083583);
            ui.item(g, machineIcon(m.type()), cx + 2, y + 2, mouseX, mouseY);
            // Colors indexed by the clamped state, 0 to 3.
            int[] stateColor = {-8586126, -7697760, -10934, -42406};
            // Out-of-range states are clamped, so the key suffix and color always exist.
            int st = Math.max(0, Math.min(3, m.state()));
            Component state = Component.m_237115_("evsatec.base.ui.machines.state." + st);
            int sw = f.m_92852_(state) + 8;
            int right = cx + w - 4;
            // Machines in state 2 or 3 can be forgotten by officers, freeing their slot.
            if ((st == 3 || st == 2) && officer) {
                // Officers get a forget button for states 2 and 3; action 22 sends the dimension
                // and the packed position.
                Component forget = Component.m_237115_("evsatec.base.ui.machines.forget");
                int fw = BaseUi.buttonWidth(forget, 40, 90);
                right -= fw;
                String dim = m.dim();
                long pos = BlockPos.m_121882_(m.x(), m.y(), m.z());
                ui.button(g, right, y + 4, fw, 12, forget, -42406, true, mouseX, mouseY,
                        withLeftClick -> BaseClient.send((byte) 22, dim, "", 0, pos));
                right -= 4;
            }
            // The state pill sits left of the button, if there is one, and the text line is
            // clipped to end 6 px before the pill.
            GalaxyUi.pill(g, state, right - sw, y + 5, -1072689128, stateColor[st]);
            Component line = Component.m_237110_("evsatec.base.ui.machines.line",
                    Component.m_237115_("evsatec.base.machine." + m.type()), m.x(), m.y(), m.z());
            GalaxyUi.clipped(g, line, cx + 21, y + 6, (right - sw - 6) - (cx + 21), -855305);
            y += 22;
        }
        // The help text goes at the end of the scrolled content.
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.base.ui.machines.help"),
                cx + 2, y + 2, w - 4, -10855824) + 6;

        endScroll(g, scroll, top, bottom, y);
    }

    /** The machine's own item if registered, otherwise a vanilla stand-in. */
    private static ItemStack machineIcon(String type) {
        // The machine id is the "evsatec:" namespace plus the type.
        String id = "evsatec:" + type;
        // Uses the "evsatec:" id when BaseClient reports it exists. Otherwise a fixed item is
        // chosen by type, with a default for unknown types.
        if (BaseClient.exists(id)) return BaseClient.stack(id);
        String fallback = switch (type) {
            case "extractor" -> "minecraft:hopper";
            case "workshop" -> "minecraft:smithing_table";
            case "ki_turret" -> "minecraft:dispenser";
            case "combat_spawner" -> "minecraft:spawner";
            case "gravity_chamber" -> "minecraft:heavy_weighted_pressure_plate";
            case "robot_pad" -> "minecraft:iron_block";
            default -> "minecraft:redstone_block";
        };
        return BaseClient.stack(fallback);
    }

    // -----------------------------------------------------------------------------------
    // Tab: raids
    // -----------------------------------------------------------------------------------

    private void raids(GuiGraphics g, BaseViewS2C view, int mouseX, int mouseY) {
        Font f = f_96547_;
        BaseUi.Scroll scroll = scrolls[TAB_RAIDS];
        int top = cy;
        int bottom = cy + ch;
        int y = beginScroll(g, scroll, top, bottom);
        int w = cw - 4;

        // Next/active raid
        boolean active = view.has(64);
        // An active raid (flag 64) gets a 52-px card with the wave and core bar; otherwise 40 px
        // holds the next-raid line.
        int h = active ? 52 : 40;
        int iy = cardTitle(g, cx, y, w, h,
                Component.m_237115_(active ? "evsatec.base.ui.raids.active" : "evsatec.base.ui.raids.next_title"),
                active ? -42406 : -42435);
        if (active) {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.raids.wave",
                            view.raidWave, view.raidWaves, time(left(view.raidIn))),
                    cx + 6, iy, w - 12, -855305);
            g.m_280614_(f, Component.m_237115_("evsatec.base.ui.raids.core"), cx + 6, iy + 13, -7697760, false);
            int lw = f.m_92852_(Component.m_237115_("evsatec.base.ui.raids.core")) + 10;
            // raidCore is the fill fraction of the core bar, which starts after the label plus 10
            // px.
            GalaxyUi.bar(g, cx + 6 + lw, iy + 13, w - 12 - lw, 7, view.raidCore, -42406, -10934);
        } else {
            // The next raid time shows only with flag 2048 and a non-negative raidIn; otherwise
            // the disabled text is shown.
            Component next = view.has(2048) && view.raidIn >= 0L
                    ? Component.m_237110_("evsatec.base.ui.raids.next", time(left(view.raidIn)))
                    : Component.m_237115_("evsatec.base.ui.raids.disabled");
            GalaxyUi.clipped(g, next, cx + 6, iy, w - 12, -855305);
        }
        // The won/lost line sits 12 px above the card bottom in both variants.
        GalaxyUi.clipped(g, Component.m_237110_("evsatec.base.ui.raids.stats", view.raidsWon, view.raidsLost),
                cx + 6, y + h - 12, w - 12, -7697760);
        y += h + 5;

        // What waits
        Component help = Component.m_237115_("evsatec.base.ui.raids.help");
        // The help card is as tall as the wrapped text plus 19 px for the title and padding.
        int hh = GalaxyUi.wrappedHeight(help, w - 12) + 19;
        iy = cardTitle(g, cx, y, w, hh, Component.m_237115_("evsatec.base.ui.raids.how"), -8396545);
        GalaxyUi.wrapped(g, help, cx + 6, iy, w - 12, -7697760);
        y += hh + 5;

        // History
        g.m_280614_(f, GalaxyUi.medium(Component.m_237115_("evsatec.base.ui.raids.history")),
                cx + 2, y, -855305, true);
        y += 12;
        if (view.raids.isEmpty()) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.base.ui.raids.none"), cx + 4, y, w - 8, -10855824);
            y += 12;
        }
        // "ago" runs live between views.
        long since = System.currentTimeMillis() - BaseClient.viewAt();
        for (BaseViewS2C.Raid r : view.raids) {
            GalaxyUi.card(g, cx, y, w, 24, -1072162778, 822083583);
            // Only "won" and "lost" have their own colors and keys; any other result uses the
            // undefended key and the middle color.
            int color = "won".equals(r.result()) ? -8586126 : "lost".equals(r.result()) ? -42406 : -10934;
            Component res = Component.m_237115_("evsatec.base.ui.raids.result." + ("won".equals(r.result()) || "lost".equals(r.result()) ? r.result() : "undefended"));
            int rw = GalaxyUi.pill(g, res, cx + 4, y + 3, -1072689128, color);
            GalaxyUi.clipped(g, ago(r.ago() + since), cx + 8 + rw,
                    y + 5, w - rw - 12, -7697760);
            // Won raids show defenders and XP, and every other result shows what was lost.
            Component detail = "won".equals(r.result())
                    ? Component.m_237110_("evsatec.base.ui.raids.detail_won",
                    r.waves(), r.wavesTotal(), r.kills(), r.defenders(), Numbers.compact(r.xp()))
                    : Component.m_237110_("evsatec.base.ui.raids.detail_lost",
                    r.waves(), r.wavesTotal(), r.kills(), Numbers.compact(r.lost()));
            GalaxyUi.clipped(g, detail, cx + 4, y + 14, w - 8, -855305);
            y += 26;
        }
        endScroll(g, scroll, top, bottom, y);
    }

    // -----------------------------------------------------------------------------------
    // Tab: guilds & planets (planet wars)
    // -----------------------------------------------------------------------------------

    private String warPlanet = "";  // planet whose attack hours are being picked
    /**
     * -1 means no hour has been picked, and the confirm button stays disabled until one is.
     */
    private int warHour = -1;
    /**
     * Minute is one of 0, 15, 30 or 45, reset to 0 whenever a picker opens.
     */
    private int warMinute;
    /**
     * The planet armed for release and the deadline for the second click, 4 s after the first.
     */
    private String releasePlanet = "";
    private long releaseUntil;

    /**
     * 0 at first, so the first planets frame requests fresh state.
     */
    private long planetsAskedAt;
    /**
     * Starts at the current serial, so only notices that arrive while this screen is open are
     * shown.
     */
    private int planetsNotice = GpClient.noticeSerial();

    /**
     * Every planet text lives under "evsatec.gplanet.ui.".
     */
    private static Component gp(String key, Object... args) {
        // All keys share this prefix, and args are passed to the translation.
        return Component.m_237110_("evsatec.gplanet.ui." + key, args);
    }

    /** The planet's tier (clamped to 1-5) as a row of stars. */
    private static String stars(int tier) {
        // The tier is clamped to 1 to 5, so tier 0 shows one star and tier 7 shows five.
        return "\u2605".repeat(Math.max(1, Math.min(5, tier)));
    }

    private void planets(GuiGraphics g, int mouseX, int mouseY) {
        Font f = f_96547_;
        long nowMs = System.currentTimeMillis();
        // Refresh every 10 seconds while the tab is shown.
        if (nowMs - planetsAskedAt > 10_000L) {
            // Requests again at most every 10 s while this tab is drawn.
            planetsAskedAt = nowMs;
            GpClient.request();
        }
        int serial = GpClient.noticeSerial();
        // A changed serial means a new planet notice, which is copied into the footer notice once.
        if (serial != planetsNotice) {
            planetsNotice = serial;
            Component n = GpClient.notice();
            if (n != null) notice(n, GpClient.noticeGood());
        }
        GpViewS2C gv = GpClient.view();
        int top = cy;
        int bottom = cy + ch;
        // Without a view, or with flag 1 off, a single centered line explains why: unavailable,
        // loading or disabled.
        if (gv == null || !gv.has(1)) {
            String key = !GpClient.available() ? "unavailable"
                    : gv == null ? "loading" : "disabled";
            GalaxyUi.centered(g, gp(key), cx + cw / 2, top + ch / 2 - 4, -7697760);
            return;
        }
        BaseUi.Scroll scroll = scrolls[TAB_PLANETS];
        int y = beginScroll(g, scroll, top, bottom);
        int w = cw - 4;
        int x = cx;
        boolean officer = gv.myRank >= 1;
        boolean leader = gv.myRank >= 2;
        boolean warOn = gv.has(2);

        // Own planets.
        g.m_280614_(f, GalaxyUi.medium(gp("mine_title", gv.myCount, gv.maxPerGuild)), x + 2, y, -855305, true);
        y += 12;
        boolean any = false;
        for (GpViewS2C.Planet p : gv.planets) {
            // The first section lists only planets owned by the player's guild.
            if (!p.guildId().equals(gv.myGuild)) continue;
            any = true;
            boolean war = p.hasWar();
            // warState 2 marks an open war: there is no delay button and the line blinks.
            boolean open = p.warState() == 2;
            // Cards with a war are 40 px to hold the extra war line; others are 28.
            int h = war ? 40 : 28;
            GalaxyUi.card(g, x, y, w, h, -1072162778, war ? GalaxyColors.fade(-42406, 0.8f) : 1082122495);
            Component name = GalaxyUi.bold(Component.m_237113_(p.name()));
            int nw = Math.min(f.m_92852_(name), w / 2);
            GalaxyUi.clipped(g, name, x + 5, y + 4, w / 2, -855305);
            g.m_280056_(f, stars(p.tier()), x + 9 + nw, y + 4, -10934, false);
            int rx = x + w - 4;
            if (leader) {
                // Release needs two clicks on the same planet within 4 s, and the second click
                // sends action 4.
                boolean sure = p.id().equals(releasePlanet) && nowMs < releaseUntil;
                Component label = gp(sure ? "release_confirm" : "release");
                int bw = BaseUi.buttonWidth(label, 36, 70);
                rx -= bw;
                ui.button(g, rx, y + 3, bw, 11, label, sure ? -42406 : -7697760, true,
                        mouseX, mouseY, click -> {
                            if (sure) {
                                releasePlanet = "";
                                GpClient.send((byte) 4, p.id(), "");
                            } else {
                                releasePlanet = p.id();
                                releaseUntil = System.currentTimeMillis() + 4_000L;
                            }
                        });
                rx -= 4;
            }
            // The protection pill shows only when there is no war and time is left.
            long prot = GpClient.left(p.protectedMs());
            if (!war && prot > 0) {
                Component pill = gp("protected", time(prot));
                int pillW = f.m_92852_(pill) + 8;
                rx -= pillW;
                GalaxyUi.pill(g, pill, rx, y + 3, -1072689128, -8586126);
            }
            GalaxyUi.clipped(g, gp("income", Numbers.compact(p.zeniPerHour()),
                    Numbers.compact(p.taxTotal()), p.pending()), x + 5, y + 16, w - 10, -7697760);
            if (war) {
                long in = GpClient.left(p.warInMs());
                Component line = open
                        ? gp("war_incoming_open", p.attackerTag(), p.attackerName(), time(in))
                        : gp("war_incoming", p.attackerTag(), p.attackerName(), p.warWhen(), time(in));
                int lineW = w - 10;
                // Leaders may delay with action 2 when the war is not open and not yet delayed,
                // flag 4 is on, and more than an hour remains.
                if (leader && !open && !p.delayed() && gv.has(4)
                        && in > 60L * 60_000L) {
                    Component label = gp("delay", gv.delayHours);
                    int bw = BaseUi.buttonWidth(label, 40, 96);
                    ui.button(g, x + w - 4 - bw, y + 26, bw, 11, label, -10934, true,
                            mouseX, mouseY, click -> GpClient.send((byte) 2, p.id(), ""));
                    lineW -= bw + 4;
                }
                // Open wars blink, the color flipping every 400 ms.
                GalaxyUi.clipped(g, line, x + 5, y + 28, lineW,
                        open && (nowMs / 400) % 2 == 0 ? -24416 : -42406);
            }
            y += h + 3;
        }
        if (!any) {
            y += GalaxyUi.wrapped(g, gp("mine_none"), x + 4, y, w - 8, -10855824) + 4;
        }
        y += 4;

        // Own attacks.
        boolean attacking = false;
        for (GpViewS2C.Planet p : gv.planets) {
            // Lists wars this guild is attacking; an empty own guild id never matches.
            if (!p.hasWar() || !p.attackerId().equals(gv.myGuild) || gv.myGuild.isEmpty()) continue;
            if (!attacking) {
                g.m_280614_(f, GalaxyUi.medium(gp("attack_title")), x + 2, y, -855305, true);
                y += 12;
                attacking = true;
            }
            boolean open = p.warState() == 2;
            long in = GpClient.left(p.warInMs());
            GalaxyUi.card(g, x, y, w, 18, -1072162778, GalaxyColors.fade(-10934, 0.8f));
            int lineW = w - 10;
            // Officers can cancel with action 3 until the war opens.
            if (officer && !open) {
                Component label = gp("cancel");
                int bw = BaseUi.buttonWidth(label, 40, 80);
                ui.button(g, x + w - 4 - bw, y + 3, bw, 11, label, -7697760, true, mouseX, mouseY,
                        click -> GpClient.send((byte) 3, p.id(), ""));
                lineW -= bw + 4;
            }
            Component line = open ? gp("war_outgoing_open", p.name(), time(in))
                    : gp("war_outgoing", p.name(), p.tag(), p.guildName(), p.warWhen(), time(in));
            GalaxyUi.clipped(g, line, x + 5, y + 5, lineW,
                    open && (nowMs / 400) % 2 == 0 ? -8032 : -10934);
            y += 21;
        }
        if (attacking) y += 4;

        // ALL other planets.
        g.m_280614_(f, GalaxyUi.medium(gp("others_title")), x + 2, y, -855305, true);
        y += 12;
        boolean others = false;
        for (GpViewS2C.Planet p : gv.planets) {
            // Only planets of other guilds pass from here on.
            if (p.guildId().equals(gv.myGuild)) continue;
            others = true;
            boolean picking = p.id().equals(warPlanet);
            boolean war = p.hasWar();
            long prot = GpClient.left(p.protectedMs());

            // Hour buttons - only as many per row as fit.
            int hoursRows = 0;
            // Hour buttons are 34 px apart, with at least 4 per row even in narrow panels.
            int perRow = Math.max(4, (w - 12) / 34);
            List<Integer> hours = new ArrayList<>();
            if (picking) {
                for (int hh = 0; hh < 24; hh++) {
                    // The allowed window may wrap past midnight. Example: firstHour 20 and
                    // lastHour 2 allow 20 to 23 and 0 to 2, seven hours; firstHour 10 and lastHour
                    // 14 allow five.
                    boolean ok = gv.firstHour <= gv.lastHour
                            ? hh >= gv.firstHour && hh <= gv.lastHour
                            : hh >= gv.firstHour || hh <= gv.lastHour;
                    if (ok) hours.add(hh);
                }
                hoursRows = (hours.size() + perRow - 1) / perRow;
            }
            // Picker card: 35 for the header and clock line, 14 per hour row, 14 for the minutes
            // and 18 for the confirm button; a closed card is 22.
            int h = picking ? 35 + hoursRows * 14 + 14 + 18 : 22;
            int owner = 0xFF000000 | p.color();
            GalaxyUi.card(g, x, y, w, h, picking ? -802937800 : -1072162778,
                    GalaxyColors.fade(owner, 0.6f));

            int tw = GalaxyUi.pill(g, Component.m_237113_(p.tag()), x + 4, y + 4, -1072689128, owner);
            int rx = x + w - 4;
            // At most one of three things sits at the right: a war time, a protection pill or the
            // declare button.
            if (war) {
                // Declared war: show its time instead of a button.
                Component pill = gp("war_set", p.warWhen());
                int pillW = f.m_92852_(pill) + 8;
                rx -= pillW;
                GalaxyUi.pill(g, pill, rx, y + 4, -1072689128, -42406);
            } else if (prot > 0) {
                Component pill = gp("protected", time(prot));
                int pillW = f.m_92852_(pill) + 8;
                rx -= pillW;
                GalaxyUi.pill(g, pill, rx, y + 4, -1072689128, -8586126);
            } else if (warOn && !gv.myGuild.isEmpty()) {
                Component label = gp(picking ? "declare_close" : "declare");
                int bw = BaseUi.buttonWidth(label, 50, 110);
                rx -= bw;
                ui.button(g, rx, y + 4, bw, 13, label, -42406, officer, mouseX, mouseY, click -> {
                    warPlanet = picking ? "" : p.id();
                    warHour = -1;
                    warMinute = 0;
                });
                if (!officer && ui.hover(mouseX, mouseY, rx, y + 4, bw, 13)) {
                    ui.tooltip(gp("need_officer"));
                }
            }
            if (officer) {
                // Message button: opens chat with a guild message to the owner prefilled.
                rx -= 17;
                // Officers get a message button that opens chat with "/guild msg <tag> " already
                // typed.
                int mxb = rx;
                ui.button(g, mxb, y + 4, 13, 13, Component.m_237113_("\u2709"), -8396545, true,
                        mouseX, mouseY, click -> Minecraft.m_91087_()
                                .m_91152_(new ChatScreen("/guild msg " + p.tag() + " ")));
                if (ui.hover(mouseX, mouseY, mxb, y + 4, 13, 13)) {
                    ui.tooltip(gp("message_tip", p.guildName()));
                }
            }
            Component name = Component.m_237113_(p.name() + " " + stars(p.tier()) + " \u00b7 ")
                    .m_7220_(gp("owner", p.guildName()));
            // Name, stars and owner are clipped to end 4 px before whatever sits at the right.
            GalaxyUi.clipped(g, name, x + 8 + tw, y + 7, rx - (x + 8 + tw) - 4, -855305);

            if (picking) {
                int iy = y + 22;
                // Server clock from clockMinutes. Example: 1385 minutes reads 23:05.
                String clock = String.format(Locale.ROOT, "%02d:%02d",
                        (gv.clockMinutes / 60) % 24, gv.clockMinutes % 60);
                GalaxyUi.clipped(g, gp("pick_hour", clock, gv.minNoticeHours),
                        x + 6, iy, w - 12, -7697760);
                iy += 13;
                for (int i = 0; i < hours.size(); i++) {
                    int hh = hours.get(i);
                    int bx = x + 6 + (i % perRow) * 34;
                    int by = iy + (i / perRow) * 14;
                    boolean sel = hh == warHour;
                    ui.button(g, bx, by, 31, 12,
                            Component.m_237113_(String.format(Locale.ROOT, "%02d h", hh)),
                            sel ? -18355 : -7697760, true, mouseX, mouseY, click -> warHour = hh);
                }
                iy += hoursRows * 14;
                // Four minute buttons at 0, 15, 30 and 45.
                for (int i = 0; i < 4; i++) {
                    int mm = i * 15;
                    boolean sel = mm == warMinute;
                    ui.button(g, x + 6 + i * 34, iy, 31, 12,
                            Component.m_237113_(String.format(Locale.ROOT, ":%02d", mm)),
                            sel ? -18355 : -7697760, true, mouseX, mouseY, click -> warMinute = mm);
                }
                iy += 16;
                boolean chosen = warHour >= 0;
                // The hour is shown as at least 0 even before a pick. Example: hour 20 and minute
                // 30 give "20:30".
                String at = String.format(Locale.ROOT, "%02d:%02d", Math.max(0, warHour), warMinute);
                Component label = chosen
                        ? gp("confirm_war", at, Numbers.compact(p.deposit()))
                        : gp("pick_first");
                ui.button(g, x + 6, iy, w - 12, 14, label, -42406, chosen, mouseX, mouseY,
                        click -> {
                            // Action 1 sends the planet id and the time, then closes the picker.
                            GpClient.send((byte) 1, p.id(), at);
                            warPlanet = "";
                            warHour = -1;
                        });
            }
            y += h + 3;
        }
        if (!others) {
            GalaxyUi.clipped(g, gp("others_none"), x + 4, y, w - 8, -10855824);
            y += 12;
        }

        // How do wars work?
        y += 4;
        // The help text is filled with the war window, the show-up time, the minimum attackers and
        // the tax percentage rounded to a whole number.
        Component help = gp("how", gv.windowMinutes, gv.showUpMinutes,
                gv.minAttackers, String.format(Locale.ROOT, "%.0f", gv.taxPercent));
        int hh = GalaxyUi.wrappedHeight(help, w - 12) + 19;
        int iy = cardTitle(g, x, y, w, hh, gp("how_title"), -8396545);
        GalaxyUi.wrapped(g, help, x + 6, iy, w - 12, -7697760);
        y += hh + 5;
        endScroll(g, scroll, top, bottom, y);
    }

    // -----------------------------------------------------------------------------------
    // Tab: guide (ship chapters)
    // -----------------------------------------------------------------------------------

    /**
     * Guide on wide panels: chapter index left, chapter text right.
     * Narrow panels show only the chapter text.
     */
    private boolean guideTwoColumns() {
        // Must match m_6050_, which routes the wheel to the index only in this layout.
        return cw >= 300;
    }

    private int guideIndexWidth() {
        // The index width is a third of cw, held to 110 to 150 px. Example: cw 450 gives 150, and
        // cw 360 gives 120.
        return Math.min(150, Math.max(110, cw / 3));
    }

    private void guidePage(int page) {
        // Clamped to the 13 pages, and an unchanged page keeps its scroll.
        int p = Math.max(0, Math.min(GUIDE_PAGES - 1, page));
        if (p == guidePage) return;
        guidePage = p;
        scrolls[TAB_GUIDE].reset(); // new chapter, text starts at the top
    }

    /** Chapter title from the language file (one shared key set for reader and index). */
    private static Component guideTitle(int page) {
        // Pages are stored from 0 but keys count from 1, so page 0 reads
        // "evsatec.guide.ship.1.title".
        return Component.m_237115_("evsatec.guide.ship." + (page + 1) + ".title");
    }

    private void guide(GuiGraphics g, int mouseX, int mouseY) {
        Font f = f_96547_;
        int top = cy;
        int bottom = cy + ch;
        // guidePage is static and is clamped again here before it is used as an index.
        int page = Math.max(0, Math.min(GUIDE_PAGES - 1, guidePage));

        boolean two = guideTwoColumns();
        int iw = guideIndexWidth();
        // The two-column layout shifts the chapter text right of the index with a 2 px gap.
        int contentX = two ? cx + iw + 2 : cx;
        int contentW = two ? cw - iw - 2 : cw;

        // Chapter index: always complete (scrolled on its own when it outgrows the panel).
        if (two) {
            g.m_280588_(cx, top, cx + iw, bottom);
            ui.clip(top, bottom);
            int y = top - guideIndexScroll.offset();
            for (int i = 0; i < GUIDE_PAGES; i++) {
                int idx = i;
                boolean sel = i == page;
                boolean hover = ui.hover(mouseX, mouseY, cx, y, iw - 4, 18);
                int bg = sel ? -534109640 : (hover ? -803200976 : -1072425952);
                GalaxyUi.card(g, cx, y, iw - 4, 18, bg, sel ? -18355
                        : GalaxyColors.fade(-7697760, hover ? 0.9f : 0.4f));
                if (sel) GalaxyUi.hGradient(g, cx + 1, y + 16, cx + iw - 5, y + 17, -18355, -42435);
                // The icon is picked by index, wrapping with modulo.
                g.m_280480_(new ItemStack(GUIDE_ICONS[i % GUIDE_ICONS.length]), cx + 1, y + 1);
                GalaxyUi.clipped(g, Component.m_237113_((i + 1) + ". ").m_7220_(guideTitle(i)),
                        cx + 19, y + 5, iw - 26, sel ? -855305 : (hover ? -2434330 : -7697760));
                // The selected chapter gets no hit area.
                if (!sel) ui.hit(cx, y, iw - 4, 18, withLeftClick -> guidePage(idx));
                y += 20;
            }
            g.m_280618_();
            ui.unclip();
            // The index content is 20 px per chapter.
            guideIndexScroll.setContent(y - (top - guideIndexScroll.offset()), bottom - top);
            guideIndexScroll.drawBar(g, cx + iw - 3, top, bottom - top);
        }

        // Footer: prev / next + chapter position.
        int navH = 14;
        int navY = bottom - navH;
        Component prev = Component.m_237115_("evsatec.guide.ship.prev");
        Component next = Component.m_237115_("evsatec.guide.ship.next");
        // Both nav buttons get the wider of the two widths.
        int bw = Math.max(BaseUi.buttonWidth(prev, 50, 110), BaseUi.buttonWidth(next, 50, 110));
        ui.button(g, contentX, navY, bw, navH, prev, -18355, page > 0, mouseX, mouseY,
                withLeftClick -> guidePage(guidePage - 1));
        ui.button(g, contentX + contentW - bw - 4, navY, bw, navH, next, -18355, page < GUIDE_PAGES - 1,
                mouseX, mouseY, withLeftClick -> guidePage(guidePage + 1));
        Component pageOf = Component.m_237110_("evsatec.guide.ship.page", page + 1, GUIDE_PAGES);
        int pw = f.m_92852_(pageOf);
        int mid = contentX + (contentW - 4) / 2;
        // The page counter is drawn only when it fits between the buttons with 16 px to spare.
        if (pw < (contentW - 2 * bw - 16)) g.m_280614_(f, pageOf, mid - pw / 2, navY + 3, -7697760, false);

        BaseUi.Scroll scroll = scrolls[TAB_GUIDE];
        // The chapter text stops 4 px above the nav row.
        int cBottom = navY - 4;
        g.m_280588_(contentX, top, contentX + contentW, cBottom);
        ui.clip(top, cBottom);
        int y = top - scroll.offset();
        int w = contentW - 4;
        int tw = w - 14; // text width inside the card

        String k = "evsatec.guide.ship." + (page + 1);
        // Paragraphs & command callout
        List<Component> paras = new ArrayList<>();
        // Up to four paragraphs; keys missing from the language data are skipped, checked through
        // I18n.
        for (int i = 1; i <= 4; i++) {
            if (I18n.m_118936_(k + ".p" + i)) paras.add(Component.m_237115_(k + ".p" + i));
        }
        // Card height: 22 for the title, each paragraph wrapped plus 6, and 16 for the command
        // pill.
        int h = 22;
        for (Component c : paras) h += GalaxyUi.wrappedHeight(c, tw) + 6;
        boolean cmd = I18n.m_118936_(k + ".cmd");
        Component cmdText = cmd ? Component.m_237115_(k + ".cmd") : Component.m_237119_();
        if (cmd) h += 16;

        GalaxyUi.card(g, contentX, y, w, h, -1072162778, GalaxyColors.fade(-8396545, 0.45f));
        GalaxyUi.hGradient(g, contentX + 1, y + 1, contentX + w - 1, y + 16,
                GalaxyColors.fade(-8396545, 0.28f), GalaxyColors.fade(-8396545, 0.02f));
        g.m_280480_(new ItemStack(GUIDE_ICONS[page % GUIDE_ICONS.length]), contentX + 2, y + 1);
        GalaxyUi.clipped(g, GalaxyUi.medium(guideTitle(page)), contentX + 21, y + 5, w - 26, -855305);

        int iy = y + 22;
        boolean first = true;
        for (Component c : paras) {
            // Each paragraph gets a bar; the first one an accent-colored bar and brighter text.
            g.m_280509_(contentX + 5, iy + 1, contentX + 7, iy + 8,
                    first ? -18355 : GalaxyColors.fade(-8396545, 0.7f));
            // Paragraph text starts 11 px in, after its bar.
            iy += GalaxyUi.wrapped(g, c, contentX + 11, iy, tw, first ? -855305 : -3090716) + 6;
            first = false;
        }
        if (cmd) GalaxyUi.pill(g, cmdText, contentX + 6, iy, -1072689128, -18355);
        y += h + 5;

        Component where = Component.m_237115_("evsatec.guide.ship.where");
        // The note is drawn below the card, outside it.
        y += GalaxyUi.wrapped(g, where, contentX + 2, y, w - 4, -10855824) + 4;

        g.m_280618_();
        ui.unclip();
        scroll.setContent(y - (top - scroll.offset()), cBottom - top);
        scroll.drawBar(g, contentX + contentW - 2, top, cBottom - top);
    }

    // ---- Input ----

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks go to BaseUi first, together with m_96638_(). Only when it does not take the
        // click does the superclass handle it, for example for the text fields.
        if (button == 0 && ui.click(mouseX, mouseY, m_96638_())) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        BaseViewS2C view = v();
        // With no view the wheel is not consumed.
        if (view == null) return false;
        if (view.mode != 1) {
            // Outside mode 1, the only scroll area is the invitation list, at 22 px per step.
            inviteScroll.scroll(delta, 22);
            return true;
        }
        // The one scrolling area under the cursor (storage grids and the guide split).
        if (tab == TAB_STORAGE) {
            boolean two = cw >= 300;
            int colW = two ? (cw - 8) / 2 : cw;
            // With two columns the boundary is the middle of the 8 px gap. When stacked, cy + 19 +
            // (ch − 25) / 2 equals the base grid's bottom in storage(), since that grid starts at
            // cy + 19 with that half height.
            boolean inv = two ? mouseX >= cx + colW + 4 : mouseY >= cy + 19 + (ch - 19 - 6) / 2;
            (inv ? invScroll : scrolls[TAB_STORAGE]).scroll(delta, 20);
            return true;
        }
        // In the two-column guide, the area left of the index's right edge scrolls the index.
        if (tab == TAB_GUIDE && guideTwoColumns() && mouseX < cx + guideIndexWidth()) {
            guideIndexScroll.scroll(delta, 20);
            return true;
        }
        // Everything else scrolls the current tab's own area.
        scrolls[tab].scroll(delta, 22);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Number keys switch tabs (when no text field has focus) - the row order is the tab order.
        boolean typing = m_7222_() instanceof EditBox;
        BaseViewS2C view = v();
        // Number-row keys from 1 map to tab ids, so key 1 opens summary and key 8 opens planets.
        // This applies only in mode 1 and while no text field has focus.
        if (!typing && view != null && view.mode == 1
                && keyCode >= org.lwjgl.glfw.GLFW.GLFW_KEY_1
                && keyCode < org.lwjgl.glfw.GLFW.GLFW_KEY_1 + TAB_KEYS.length) {
            switchTab(keyCode - org.lwjgl.glfw.GLFW.GLFW_KEY_1);
            return true;
        }
        // Left/right arrows page through the guide.
        if (!typing && tab == TAB_GUIDE && view != null && view.mode == 1
                && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT)) {
            // guidePage clamps, so left on the first page and right on the last do nothing.
            guidePage(guidePage + (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT ? 1 : -1));
            return true;
        }
        // The inventory key closes the panel too, unless a text field has focus.
        if (!typing && f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            // Closes the screen, which also runs the close hook below.
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        // Tell the server the panel was closed.
        super.m_7861_();
        // On close, action 1 is sent after the base class has done its work.
        BaseClient.send(BaseActionC2S.simple((byte) 1));
    }

    @Override
    public boolean m_7043_() {
        return false; // the game keeps running behind the panel
    }
}
