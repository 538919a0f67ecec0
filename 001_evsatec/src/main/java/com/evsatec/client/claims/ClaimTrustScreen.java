/*
 * Screen for managing a claim's trusted players: a name field with autocomplete drawn from online
 * players, a scrollable list of trusted players with a remove button on each row, and a close
 * button. The list data lives in ClaimClient. Init asks the server for the list, onList reconciles
 * local state when a fresh list is available, and onNotice turns a server notice into a toast.
 * Adds and removes are sent as ClaimTrustC2S packets, and the rows change only when ClaimClient's
 * data changes. Layout fields set in init are reused by the render, click, scroll and key
 * handlers, so their geometry must stay in step.
 */
package com.evsatec.client.claims;

import com.evsatec.claims.ClaimNetwork;
import com.evsatec.claims.ClaimNoticeS2C;
import com.evsatec.claims.ClaimTrustC2S;
import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Trust management: search-as-you-type add, scrollable avatar list, remove. */
public class ClaimTrustScreen extends Screen {
    /**
     * Rows are spaced ROW_H + 2 apart in render, clampScroll and click hit-testing alike, so all
     * three must use the same spacing.
     */
    private static final int ROW_H = 22;
    private static final int MAX_SUGGESTIONS = 5;
    private static final int SUGGESTION_H = 12;

    /**
     * Screen restored on close; when it is null, the close button is labelled done instead of
     * back.
     */
    @Nullable private final Screen parent;
    @Nullable private EditBox input;
    private int px, py, pw, ph;
    private int inputX, inputY, inputW;
    private int listX, listY, listW, listH;
    /**
     * Pixel offset into the list, kept between 0 and content height minus list height by
     * clampScroll.
     */
    private double scroll;
    private List<String> suggestions = List.of();
    /**
     * Keyboard-selected suggestion, or -1 for none; while it is in range, Enter adds that
     * suggestion instead of the typed text.
     */
    private int suggestionIndex = -1;
    /**
     * Ids whose remove request has been sent but which still appear in the list; their rows draw
     * greyed and ignore further remove clicks.
     */
    private final Set<UUID> removing = new HashSet<>();
    private final ClaimToasts toasts = new ClaimToasts();

    public ClaimTrustScreen(@Nullable Screen parent) {
        super(Component.m_237115_("evsatec.claims.trust.title"));
        this.parent = parent;
    }

    /**
     * Centres the panel, at most 300 by 280 and kept 6 px inside the window, and lays out every
     * widget from it. If an input box already exists, its text is carried into the new box so a
     * second layout pass keeps what was typed.
     */
    @Override
    protected void m_7856_() {
        pw = Math.min(this.f_96543_ - 12, 300);
        ph = Math.min(this.f_96544_ - 12, 280);
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        int x = px + 10;
        int w = pw - 20;
        // The input row sits below the 18 px title strip, a 6 px gap, the wrapped subtitle and 4
        // more pixels; render draws the subtitle at the same py + 24, so the two must agree.
        int y = py + 18 + 6 + GalaxyUi.wrappedHeight(Component.m_237115_("evsatec.claims.trust.subtitle"), w) + 4;

        int addW = 64;
        inputX = x;
        inputY = y;
        inputW = w - addW - 4;
        String keep = input != null ? input.m_94155_() : "";
        EditBox box = new EditBox(this.f_96547_, inputX + 5, inputY + 5, inputW - 10, 10,
                Component.m_237115_("evsatec.claims.trust.placeholder"));
        box.m_94182_(false);
        // Names are limited to 16 characters and the filter below to letters, digits and
        // underscore; updateSuggestions compares against exactly this text.
        box.m_94199_(16);
        box.m_94202_(0xFFFFFF);
        box.m_94153_(s -> s.matches("[A-Za-z0-9_]*"));
        box.m_257771_(Component.m_237115_("evsatec.claims.trust.placeholder")
                .m_130938_(s -> s.m_178520_(0x6A6A80)));
        box.m_94144_(keep);
        // Every edit recomputes the suggestion dropdown.
        box.m_94151_(s -> updateSuggestions());
        this.input = this.m_142416_(box);

        this.m_142416_(GalaxyButton.primary(x + w - addW, y,
                addW, 18, Component.m_237115_("evsatec.claims.trust.add"), b -> add(currentInput())));
        y += 20 + 6;

        listX = x;
        listY = y + 12; // below the count line
        listW = w;
        // The bottom edge leaves room for the 16 px close button, its 10 px margin and a 6 px gap;
        // listH never drops below one row height.
        int bottom = py + ph - 10 - 16 - 6;
        listH = Math.max(ROW_H, bottom - listY);

        Component back = Component.m_237115_(parent != null
                ? "evsatec.claims.trust.back" : "evsatec.claims.trust.done");
        int bw = Math.min(120, w);
        this.m_142416_(GalaxyButton.secondary(px + (pw - bw) / 2,
                py + ph - 10 - 16, bw, 16, back, b -> m_7379_()));

        this.m_264313_(box);
        updateSuggestions();
        // Requests the current list; until ClaimClient reports it loaded, render shows a loading
        // line instead of rows.
        ClaimNetwork.sendToServer(ClaimTrustC2S.list());
    }

    private String currentInput() {
        return input == null ? "" : input.m_94155_().trim();
    }

    // --- inbound ------------------------------------------------------------

    void onList() {
        // Pending removals whose id has left the trusted list are finished, so only ids that are
        // still present stay greyed.
        Set<UUID> now = new HashSet<>(java.util.List.of(ClaimClient.trustedIds()));
        removing.retainAll(now);
        clampScroll();
        updateSuggestions();
    }

    void onNotice(ClaimNoticeS2C msg, MutableComponent text) {
        toasts.add(text, msg.ok);
    }

    // --- actions ------------------------------------------------------------

    private void add(String name) {
        // Blank names send nothing; otherwise the field is cleared straight away and the
        // suggestions reset.
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return;
        ClaimNetwork.sendToServer(new ClaimTrustC2S((byte) 1, n, null)); // 1 = add by name
        if (input != null) input.m_94144_("");
        updateSuggestions();
    }

    private void remove(UUID id) {
        // Set.add returns false for an id that is already pending, so repeated clicks send only
        // one request.
        if (!removing.add(id)) return;
        ClaimNetwork.sendToServer(new ClaimTrustC2S((byte) 2, "", id)); // 2 = remove by id
    }

    private void updateSuggestions() {
        String typed = currentInput().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener conn = mc.m_91403_();
        // Suggestions come from the connection's player list, skipping the local player, anyone
        // already trusted and any name equal to the typed text. The rest are sorted
        // case-insensitively and cut to five; typing al with Alex, alan and Bob online gives alan,
        // Alex.
        if (!typed.isEmpty() && conn != null) {
            Set<UUID> trusted = new HashSet<>(java.util.List.of(ClaimClient.trustedIds()));
            UUID self = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : null;
            for (PlayerInfo info : conn.m_105142_()) {
                UUID id = info.m_105312_().getId();
                String name = info.m_105312_().getName();
                if (name == null || id == null || id.equals(self) || trusted.contains(id)) continue;
                if (!name.toLowerCase(Locale.ROOT).startsWith(typed)) continue;
                if (name.equalsIgnoreCase(typed)) continue; // exactly what they typed
                out.add(name);
            }
            out.sort(String.CASE_INSENSITIVE_ORDER);
            if (out.size() > MAX_SUGGESTIONS) out = out.subList(0, MAX_SUGGESTIONS);
        }
        suggestions = out;
        // The selection survives retyping where it can: clamping keeps it in -1 to size - 1, so
        // index 4 becomes 1 when the list shrinks to two.
        suggestionIndex = out.isEmpty() ? -1 : Mth.m_14045_(suggestionIndex, -1, out.size() - 1);
    }

    private int rowCount() {
        return ClaimClient.trustedIds().length;
    }

    private void clampScroll() {
        int content = rowCount() * (ROW_H + 2);
        // Maximum scroll is total row height minus visible height: ten rows make 240 px, so with
        // listH 200 the range is 0 to 40, and it is 0 when every row fits.
        scroll = Mth.m_14008_(scroll, 0.0, Math.max(0, content - listH));
    }

    // --- rendering ----------------------------------------------------------

    private static ResourceLocation skin(UUID id) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = conn != null ? conn.m_104949_(id) : null;
        // Players who are not on the connection's player list get a default skin chosen from their
        // UUID.
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
    }

    private static boolean online(UUID id) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        // Online means present in the connection's player list, so with no connection every row
        // reads offline.
        return conn != null && conn.m_104949_(id) != null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.titledPanel(g, px, py, pw, ph, this.f_96539_);

        int x = px + 10;
        int w = pw - 20;
        GalaxyUi.wrapped(g, Component.m_237115_("evsatec.claims.trust.subtitle"),
                x, py + 18 + 6, w, 0xFF8A8AA0);

        // input box chrome (highlighted while focused)
        boolean focused = input != null && input.m_93696_();
        GalaxyUi.card(g, inputX, inputY, inputW, 18, 0xE0080810,
                GalaxyColors.fade(0xFFFFB84D, focused ? 0.9f : 0.4f));

        // count line
        UUID[] ids = ClaimClient.trustedIds();
        String[] names = ClaimClient.trustedNames();
        Component count = GalaxyUi.medium(Component.m_237110_("evsatec.claims.trust.count",
                ids.length, ClaimClient.trustLimit()));
        // The count line sits in the 12 px gap that init left above listY.
        g.m_280614_(this.f_96547_, count, listX, listY - 11, 0xFF8A8AA0, true);

        // list
        g.m_280588_(listX, listY, listX + listW, listY + listH);
        // Drawing is clipped to the list rectangle, and the finally block ends the clip even if a
        // row throws, so the widgets drawn later are not clipped.
        try {
            if (!ClaimClient.trustLoaded()) {
                GalaxyUi.centered(g, Component.m_237115_("evsatec.claims.trust.loading"),
                        listX + listW / 2, listY + 8, 0xFF8A8AA0);
            } else if (ids.length == 0) {
                GalaxyUi.wrapped(g, Component.m_237115_("evsatec.claims.trust.empty"),
                        listX + 4, listY + 6, listW - 8, 0xFF5A5A70);
            }
            int content = ids.length * (ROW_H + 2);
            boolean bar = content > listH;
            // When rows overflow, the 6 rightmost pixels go to the scrollbar; the click handler
            // repeats this width so the remove buttons line up.
            int rowW = listW - (bar ? 6 : 0);
            for (int i = 0; i < ids.length; i++) {
                int ry = listY + i * (ROW_H + 2) - (int) scroll;
                // Only rows wholly above or below the view are skipped; partly visible rows still
                // draw and are cut by the clip.
                if (ry + ROW_H < listY || ry > listY + listH) continue; // off-view
                UUID id = ids[i];
                // Missing or blank names fall back to the first 8 characters of the UUID.
                String name = i < names.length && !names[i].isEmpty()
                        ? names[i] : id.toString().substring(0, 8);
                // Row and button hover highlights are turned off while the dropdown is open,
                // because the dropdown is drawn over the list.
                boolean hover = GalaxyUi.inside(mouseX, mouseY, listX, ry, rowW, ROW_H) && insideList(mouseX, mouseY)
                        && suggestions.isEmpty(); // don't fight the dropdown
                boolean busy = removing.contains(id);
                GalaxyUi.card(g, listX, ry, rowW, ROW_H, hover ? 0xD0242438 : 0xC0181826, 0x30FFFFFF);
                PlayerFaceRenderer.m_280354_(g, skin(id), listX + 3, ry + 3, 16);
                boolean on = online(id);
                int removeW = this.f_96547_.m_92852_(Component.m_237115_("evsatec.claims.trust.remove")) + 10;
                GalaxyUi.clipped(g, Component.m_237113_(name), listX + 24, ry + 3,
                        rowW - 24 - removeW - 8, busy ? 0xFF5A5A70 : 0xFFF2F2F7);
                g.m_280509_(listX + 24, ry + 14, listX + 28, ry + 18,
                        on ? 0xFF7CFC72 : 0xFF5A5A70);
                g.m_280614_(this.f_96547_, Component.m_237115_(on
                        ? "evsatec.claims.trust.online" : "evsatec.claims.trust.offline"),
                        listX + 31, ry + 12, 0xFF8A8AA0, false);
                int rx = listX + rowW - removeW - 4;
                boolean overRemove = !busy && GalaxyUi.inside(mouseX, mouseY, rx, ry + 4, removeW, 14)
                        && insideList(mouseX, mouseY) && suggestions.isEmpty();
                GalaxyUi.card(g, rx, ry + 4, removeW, 14,
                        overRemove ? 0xD0401818 : 0xC0201010,
                        GalaxyColors.fade(0xFFFF5A5A, busy ? 0.3f : overRemove ? 1f : 0.6f));
                g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.claims.trust.remove"),
                        rx + 5, ry + 7, busy ? 0xFF5A5A70
                                : overRemove ? 0xFFFFFFFF : 0xFFFF5A5A, false);
            }
            if (bar) {
                int bx = listX + listW - 3;
                g.m_280509_(bx, listY, bx + 3, listY + listH, 0x40000000);
                // The thumb length matches the visible share, with a minimum of 12 px: listH 200
                // over 300 px of content gives 133, and ty moves it across the remaining 67 px as
                // scroll goes from 0 to 100.
                int thumb = Math.max(12, listH * listH / content);
                int ty = listY + (int) ((listH - thumb) * (scroll / Math.max(1, content - listH)));
                g.m_280509_(bx, ty, bx + 3, ty + thumb, GalaxyColors.fade(0xFFFFB84D, 0.8f));
            }
        } finally {
            g.m_280618_();
        }

        // Widgets are drawn after the clipped list, so the field and buttons show above it and are
        // not clipped.
        super.m_88315_(g, mouseX, mouseY, partialTick); // input + buttons

        // suggestion dropdown (over the list, below the input)
        renderSuggestions(g, mouseX, mouseY);
        // Toasts draw last, over the top of the list, and never take clicks.
        toasts.render(g, listX + 4, listY + 2, listW - 8);
    }

    private void renderSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        if (suggestions.isEmpty()) return;
        int x = inputX;
        // The dropdown starts one pixel below the 18 px input card; the click handler uses the
        // same inputY + 19 + 2 row origin.
        int y = inputY + 19;
        int h = suggestions.size() * SUGGESTION_H + 4;
        g.m_280168_().m_85836_();
        try {
            // Moving 200 units forward in depth keeps the dropdown in front of the list rows and
            // widgets drawn before it.
            g.m_280168_().m_252880_(0, 0, 200); // above the list
            GalaxyUi.card(g, x, y, inputW, h, 0xF8101018, GalaxyColors.fade(0xFFFFB84D, 0.6f));
            for (int i = 0; i < suggestions.size(); i++) {
                int ry = y + 2 + i * SUGGESTION_H;
                boolean hover = GalaxyUi.inside(mouseX, mouseY, x, ry, inputW, SUGGESTION_H);
                if (hover || i == suggestionIndex) {
                    g.m_280509_(x + 1, ry, x + inputW - 1, ry + SUGGESTION_H, 0x40FFB84D);
                }
                g.m_280056_(this.f_96547_, suggestions.get(i), x + 6, ry + 2,
                        hover || i == suggestionIndex ? 0xFFFFFFFF : 0xFFF2F2F7, false);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private boolean insideList(double mx, double my) {
        return GalaxyUi.inside(mx, my, listX, listY, listW, listH);
    }

    // --- input --------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Dropdown rows are tested before the widgets, so a left click on a suggestion adds that
        // name even where the dropdown covers something else.
        if (!suggestions.isEmpty() && button == 0) {
            int y = inputY + 19 + 2;
            for (int i = 0; i < suggestions.size(); i++) {
                if (GalaxyUi.inside(mx, my, inputX, y + i * SUGGESTION_H, inputW, SUGGESTION_H)) {
                    add(suggestions.get(i));
                    return true;
                }
            }
        }
        if (super.m_6375_(mx, my, button)) return true;
        // Within the list only the remove buttons respond; a click elsewhere on a row is not
        // consumed.
        if (button == 0 && insideList(mx, my)) {
            UUID[] ids = ClaimClient.trustedIds();
            // Same width rule as render, so a click lands on the button where it is drawn.
            int rowW = listW - (ids.length * (ROW_H + 2) > listH ? 6 : 0);
            for (int i = 0; i < ids.length; i++) {
                int ry = listY + i * (ROW_H + 2) - (int) scroll;
                int removeW = this.f_96547_.m_92852_(Component.m_237115_("evsatec.claims.trust.remove")) + 10;
                int rx = listX + rowW - removeW - 4;
                // A greyed pending row still matches here, but remove ignores ids that are already
                // pending.
                if (GalaxyUi.inside(mx, my, rx, ry + 4, removeW, 14)) {
                    remove(ids[i]);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (insideList(mx, my)) {
            // Each wheel step moves 14 px, and a positive delta scrolls back toward the first row.
            scroll -= delta * 14.0;
            clampScroll();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!suggestions.isEmpty()) {
            switch (keyCode) {
                case 264 -> { // down
                    // Down wraps from the last suggestion to the first, and goes from -1 to 0.
                    suggestionIndex = (suggestionIndex + 1) % suggestions.size();
                    return true;
                }
                case 265 -> { // up
                    // Up from no selection or from the first suggestion goes to the last.
                    suggestionIndex = suggestionIndex <= 0 ? suggestions.size() - 1 : suggestionIndex - 1;
                    return true;
                }
                case 258 -> { // tab
                    // Tab completes the selected suggestion, or the first one when none is
                    // selected; exact matches are filtered out, so the completed name leaves the
                    // refreshed list.
                    String pick = suggestions.get(Math.max(0, suggestionIndex));
                    if (input != null) input.m_94144_(pick);
                    updateSuggestions();
                    return true;
                }
                default -> { }
            }
        }
        // Enter is always consumed, even with an empty field, in which case add sends nothing.
        if (keyCode == 257 || keyCode == 335) { // enter, numpad enter
            if (suggestionIndex >= 0 && suggestionIndex < suggestions.size()) add(suggestions.get(suggestionIndex));
            else add(currentInput());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent screen, or to no screen when parent is null.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
