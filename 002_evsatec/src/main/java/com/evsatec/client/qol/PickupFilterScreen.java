/*
 * Shows a two-column editor. The left column draws the filter list, read on every frame from the
 * latest server snapshot held by QolClient. The right column shows search results from a scan of
 * the item registry. Clicks never edit the list locally: each one sends an action with an item id
 * to the server, and the list only changes when a new snapshot arrives. When a snapshot arrives,
 * qolChanged relabels the toggle button. Scrolling moves the left list only, and each draw clamps
 * it; closing goes back to the parent screen.
 */
package com.evsatec.client.qol;

import com.evsatec.qol.QolSyncS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** The pickup-filter editor. Left list: what won't be picked up (click to remove). Right: an
 *  item search field with its results (click a result to add). */
public class PickupFilterScreen extends Screen implements QolClient.Refreshable {
    /**
     * Pixel height of one row in both columns. Drawing and click hit-testing both divide by it, so
     * the two stay aligned.
     */
    private static final int ROW = 20;

    @Nullable private final Screen parent;
    private EditBox search;
    private Button toggle;

    private final List<Item> results = new ArrayList<>();
    /**
     * Index of the first visible filter entry. The wheel handler can push it out of range; render
     * clamps it before use.
     */
    private int scroll;
    /**
     * Layout rectangles are computed once in m_7856_ and then shared by render and mouse handling.
     */
    private int listX, listY, listW, listH;
    private int resX, resY, resW;

    public PickupFilterScreen(@Nullable Screen parent) {
        super(QolClient.t("filter.title", "Pickup filter"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Panel width is capped at 420 and kept 10 px from each edge. For example, a width of 300
        // gives w=280, x=10, half=135, so the results column starts at 155 and is 135 wide.
        int w = Math.min(420, this.f_96543_ - 20);
        int x = this.f_96543_ / 2 - w / 2;
        int top = 30;
        int half = (w - 10) / 2;

        listX = x;                     listY = top + 26;   listW = half;
        // The list fills down to 40 px above the bottom, but is never shorter than 60 px.
        listH = Math.max(60, this.f_96544_ - listY - 40);
        resX  = x + half + 10;         resW  = w - half - 10;

        // The label starts empty and labels() fills it below. labels() dereferences toggle, so it
        // must run after this line.
        toggle = this.m_142416_(Button.m_253074_(Component.m_237119_(),
                b -> QolClient.send((byte) 3, "")).m_252987_(x, top, half, 20).m_253136_());
        this.m_142416_(Button.m_253074_(QolClient.t("filter.hand", "Add the item in my hand"), b -> {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is sent when there is no player or the hand is empty. An item without a
            // registry key is also skipped.
            if (mc.f_91074_ == null) return;
            ItemStack hand = mc.f_91074_.m_21205_();
            if (hand.m_41619_()) return;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(hand.m_41720_());
            if (id != null) QolClient.send((byte) 0, id.toString());
        }).m_252987_(resX, top, resW, 20).m_253136_());

        search = new EditBox(this.f_96547_, resX, top + 26, resW, 16,
                QolClient.t("filter.search", "Search an item..."));
        search.m_94199_(64);
        search.m_257771_(QolClient.t("filter.search", "Search an item...").m_130940_(ChatFormatting.DARK_GRAY));
        // Re-runs the search on every edit of the box.
        search.m_94151_(this::find);
        this.m_142416_(search);
        resY = top + 26 + 20;

        int by = this.f_96544_ - 28;
        this.m_142416_(Button.m_253074_(QolClient.t("filter.clear", "Clear all"),
                b -> QolClient.send((byte) 2, "")).m_252987_(x, by, half, 20).m_253136_());
        this.m_142416_(Button.m_253074_(QolClient.t("done", "Done"),
                b -> this.m_7379_()).m_252987_(resX, by, resW, 20).m_253136_());

        labels();
        // Fills the results from the box's current text right after layout, so the column is never
        // stale.
        find(search.m_94155_());
    }

    private void labels() {
        QolSyncS2C s = QolClient.state();
        // Before any snapshot has arrived, the filter is shown as on.
        boolean on = s == null || s.filterOn;
        toggle.m_93666_(QolClient.t("filter.toggle", "Filter: %s", GalaxySettingsScreen.onOff(on)));
    }

    private void find(String text) {
        results.clear();
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // A query shorter than two characters leaves the results empty, which makes render show
        // the hint instead.
        if (q.length() < 2) return;
        // Only as many results as fit above the bottom buttons are kept. For example, a height of
        // 240 gives resY=76 and (240-76-40)/20 = 6 rows, with at least 1.
        int max = Math.max(1, (this.f_96544_ - resY - 40) / ROW);
        for (Map.Entry<ResourceKey<Item>, Item> e
                : ForgeRegistries.ITEMS.getEntries()) {
            Item it = e.getValue();
            // Skips the Items.f_41852_ entry, which item() also treats as no item.
            if (it == Items.f_41852_) continue;
            String id = e.getKey().m_135782_().toString();
            // Match either the registry id or the displayed name.
            String name = new ItemStack(it).m_41786_().getString().toLowerCase(Locale.ROOT);
            if (!(id.contains(q) || name.contains(q))) continue;
            results.add(it);
            // Stops at the first max matches, in registry iteration order.
            if (results.size() >= max) break;
        }
    }

    /**
     * A sync can arrive before the widgets exist, so relabelling waits until toggle has been
     * built.
     */
    @Override public void qolChanged() { if (toggle != null) labels(); }

    private List<String> filter() {
        QolSyncS2C s = QolClient.state();
        // Without a snapshot the list reads as empty, and the header shows "?" for the maximum.
        return s == null ? List.of() : s.filter;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD),
                this.f_96543_ / 2, 12, 0xFFFFD54A);

        List<String> list = filter();
        QolSyncS2C s = QolClient.state();
        g.m_280430_(this.f_96547_, QolClient.t("filter.list",
                        "Not picked up (%s/%s) \u00b7 click to remove", list.size(), s == null ? "?" : s.filterMax),
                listX, listY - 10, 0xFFB8C4D8);
        g.m_280509_(listX, listY, listX + listW, listY + listH, 0x90000000);
        int rows = listH / ROW;
        // Clamps scroll to 0..(size-rows). For example, 12 entries with 8 visible rows allows 0 to
        // 4.
        scroll = Math.max(0, Math.min(Math.max(0, list.size() - rows), scroll));
        // Clips drawing to the list box. The matching call after the loop ends the clip and must
        // stay paired with this one.
        g.m_280588_(listX, listY, listX + listW, listY + listH);
        for (int i = 0; i < rows && i + scroll < list.size(); i++) {
            String id = list.get(i + scroll);
            int ry = listY + i * ROW;
            boolean hover = mouseX >= listX && mouseX < listX + listW && mouseY >= ry && mouseY < ry + ROW;
            if (hover) g.m_280509_(listX, ry, listX + listW, ry + ROW, 0x40FF5A4A);
            Item it = item(id);
            // An id that doesn't resolve to an item is drawn with a fallback icon and its raw id
            // as the name.
            g.m_280480_(new ItemStack(it == null ? Items.f_42127_ : it), listX + 2, ry + 2);
            Component name = it == null ? Component.m_237113_(id) : new ItemStack(it).m_41786_();
            g.m_280430_(this.f_96547_, name, listX + 22, ry + 6, hover ? 0xFFFF9C81 : 0xFFFFFFFF);
        }
        g.m_280618_();
        if (list.isEmpty())
            g.m_280430_(this.f_96547_, QolClient.t("filter.empty", "Nothing yet: you pick up everything."),
                    listX + 4, listY + 6, 0xFF8FA6C0);

        for (int i = 0; i < results.size(); i++) {
            var it = results.get(i);
            int ry = resY + i * ROW;
            boolean hover = mouseX >= resX && mouseX < resX + resW && mouseY >= ry && mouseY < ry + ROW;
            g.m_280509_(resX, ry, resX + resW, ry + ROW - 1, hover ? 0x5079E9F1 : 0x60000000);
            g.m_280480_(new ItemStack(it), resX + 2, ry + 1);
            g.m_280430_(this.f_96547_, new ItemStack(it).m_41786_(), resX + 22, ry + 6, 0xFFFFFFFF);
        }
        if (results.isEmpty())
            g.m_280430_(this.f_96547_, QolClient.t("filter.search_hint",
                    "Type 2+ letters, then click a result to add it."), resX, resY + 4, 0xFF8FA6C0);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Nullable
    private static Item item(String id) {
        // A malformed id yields null here. It is handled the same as an unknown item.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item it = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        return it == null || it == Items.f_41852_ ? null : it;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons and the search box aren't shadowed by the row
        // hit-tests.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        List<String> list = filter();
        // The clickable height is rounded down to whole rows, e.g. listH 150 becomes 140, so the
        // partial strip at the bottom ignores clicks. The row index adds scroll as last clamped by
        // render.
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH / ROW * ROW) {
            int i = (int) ((mouseY - listY) / ROW) + scroll;
            if (i >= 0 && i < list.size()) {
                QolClient.send((byte) 1, list.get(i));
                return true;
            }
        }
        // The results area has no bottom bound here; the index check against results.size() limits
        // it.
        if (mouseX >= resX && mouseX < resX + resW && mouseY >= resY) {
            int i = (int) ((mouseY - resY) / ROW);
            if (i >= 0 && i < results.size()) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(results.get(i));
                if (id != null) QolClient.send((byte) 0, id.toString());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Moves one row per wheel event whatever the delta's size, and anywhere on the screen. No
        // clamp happens here; the next render corrects it.
        scroll -= (int) Math.signum(delta);
        return true;
    }

    @Override
    public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }
}
