/*
 * Shows the collection data pushed from the server in a CollectionsViewS2C: a scrollable roster on
 * the left, the selected collection's header, progress and set cards in the middle, and a reward
 * and leaderboard column on the right when the panel is wide enough. Each render opens a RadarHits
 * frame with begin, draws every part while registering click areas and tooltips through hits, and
 * closes it with end, so mouse presses are matched against the layout of the last frame drawn. The
 * selection lives in selectedId and changes only through select(), which also resets the set
 * scroll. Claiming a set sends a request through CollectionsClient and marks it pending until
 * onView installs the server's next view, which can also set the toast and a celebration that the
 * next render plays on the matching card or column.
 */
package com.evsatec.client.collections;

import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.ui.FancyUi;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.client.vip.ArmorPreviewScreen;
import com.evsatec.qol.CollectionsViewS2C;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Tabbed collections window — a master/detail layout. Active collections are a
 * scrollable roster on the left; the selected one fills the right side with its
 * details, sets, progress and best collectors.
 */
public class CollectionsScreen extends Screen {

    /**
     * Colours are packed ARGB ints: ACCENT marks the selection, claimable sets and headings, and
     * GOOD marks anything completed.
     */
    private static final int ACCENT = 0xFFFFB84D;
    private static final int GOOD = 0xFF6EF0A0;
    /**
     * Height of a set card; with the 5 px gap in sets() it is also the row pitch, so contentH and
     * the scroll range follow from it.
     */
    private static final int CARD_H = 60;

    /**
     * Per-frame registry of click areas and tooltips; areas added with hits.hit during render are
     * what the press handler later offers to hits.click.
     */
    private final RadarHits hits = new RadarHits();
    private final FancyUi.Sparks sparks = new FancyUi.Sparks();
    /**
     * Start time of the 260 ms fade-in overlay drawn at the end of render.
     */
    private final long openedAt = Util.m_137550_();
    /**
     * Time of the previous frame, used to derive dt; render caps dt at 0.1 s so a stall does not
     * make the easing jump.
     */
    private long lastFrame = Util.m_137550_();

    private CollectionsViewS2C view;
    /**
     * Server time minus local time when a view arrived; endsText adds it to the local clock so
     * countdowns follow the server. Example: server now 10_000 with local 9_000 gives 1000.
     */
    private long clockOffset;

    /** Selected collection id ({@code ""} = none). */
    private String selectedId = "";
    /**
     * Time of the last selection change; main() turns it into a 280 ms slide-in of the hero icon
     * and title.
     */
    private long selectAt = Util.m_137550_();

    /**
     * scroll eases toward scrollTarget every frame; the wheel only moves scrollTarget, and sets()
     * clamps it to the content height.
     */
    private float scroll, scrollTarget;
    /**
     * Height of the reward strip plus all set rows, recomputed in sets() each frame and used for
     * the scroll limit and thumb size.
     */
    private int contentH;
    /** Vertical scroll of the left roster list. */
    private float listScroll;

    /** Smoothed per-collection progress for the bars. */
    private final Map<String, Float> shown = new HashMap<>();

    /**
     * Toast message, its colour flag and its start time; toast() hides it 3.6 s after toastAt.
     */
    @Nullable private Component toast;
    private boolean toastOk;
    private long toastAt;
    /**
     * Claims awaiting the server, keyed "collectionId/setId" with the time until which the button
     * shows "sending"; onView clears the whole map.
     */
    private final Map<String, Long> pending = new HashMap<>();
    /**
     * celebrate holds either a set key ("collectionId/setId") or a collection id, and
     * celebrateFull says which; setCard or reward clears it when it plays the burst, so a card
     * scrolled out of view keeps it until it is drawn.
     */
    @Nullable private String celebrate;
    private boolean celebrateFull;
    private long celebrateAt;

    // Cached {item+CustomModelData → count} — rebuilt a few times a second so a
    // full inventory scan every frame stays off the render path.
    private record HaveKey(Item item, int cmd) {}
    /**
     * Item counts in the player inventory keyed by item and CustomModelData, rebuilt by have()
     * when older than 250 ms.
     */
    private final Map<HaveKey, Integer> have = new HashMap<>();
    /**
     * Time of the last rebuild of the have map; starting at 0 makes the first lookup rebuild it.
     */
    private long haveAt;

    /** Bounds of the panel, set in init. */
    private int px, py, pw, ph;
    /** Width of the left roster column. */
    private int listW;
    /** Width of the right reward column — 0 when the window is too narrow for it. */
    private int rewardW;
    /**
     * True when the panel is at least 500 px wide; it decides between the reward column and the
     * reward strip plus leaderboard pill.
     */
    private boolean wide;
    /** Rect of the region beneath the banners that the set cards live in — the
     * scrollbar, the hit clip and the wheel target all have to agree on it. */
    private int setsX, setsY, setsW, setsH;
    /**
     * Height kept free at the bottom of the reward column for the leaderboard that top3 draws at y
     * + h - TOP_H.
     */
    private static final int TOP_H = 58;

    /** Turntable view of the reward armor; it persists across frames so dragging
     * turns it (see ArmorPreviewScreen). */
    private final ArmorPreviewScreen.View rewardView = new ArmorPreviewScreen.View(200f, 0.04f);
    /**
     * Four armor slots that ArmorPreviewScreen.place fills for the preview; rewardPreview resets
     * them to empty before each fill.
     */
    private final ItemStack[] rewardArmor = {
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    /**
     * Screen rectangle of the preview as last drawn; render zeroes rvW first, so when the preview
     * is not drawn the press and wheel handlers skip it.
     */
    private int rvX, rvY, rvW, rvH;
    /**
     * Set when a left press on the preview was accepted by rewardView; drag and release events go
     * to the view only while it is set.
     */
    private boolean rvPressed;

    /** Cached player skins for the leaderboard faces, keyed by UUID. */
    private final Map<UUID, ResourceLocation> skins = new HashMap<>();

    /**
     * Derives clockOffset from the view's server time and selects its focus id silently; select
     * falls back to the first collection when the focus is empty or unknown.
     */
    public CollectionsScreen(CollectionsViewS2C view) {
        super(Component.m_237115_("evsatec.collections.ui.title"));
        this.view = view;
        this.clockOffset = view.now - System.currentTimeMillis();
        select(view.focus, false);
    }

    @Override
    protected void m_7856_() {
        // Panel size is the screen minus margins, capped at 660 x 330, centred. Example: a 427 x
        // 240 screen gives pw 415, ph 232, px 6, py 4, so wide is false, listW is 116 and rewardW
        // is 0.
        pw = Math.min(f_96543_ - 12, 660);
        ph = Math.min(f_96544_ - 8, 330);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        // On a narrow window the reward column gives way: the leaderboard moves
        // into the pill row (see topPill()) and the rewards become a strip above
        // the sets.
        wide = pw >= 500;
        // Example at the 660 px cap: listW 142 and rewardW 142, so main() gets 660 - 142 - 6 - 148
        // = 364 px.
        listW = pw >= 600 ? 142 : 116;
        rewardW = wide ? (pw >= 600 ? 142 : 120) : 0;
    }

    @Override
    public boolean m_7043_() { return false; }

    /** Server push — replaces the data, re-selects, and celebrates a fresh claim. */
    void onView(CollectionsViewS2C msg) {
        // Installs the newer view and recomputes the clock offset from its server time before any
        // selection or countdown uses it.
        this.view = msg;
        this.clockOffset = msg.now - System.currentTimeMillis();
        // A direct open focuses the chosen collection; otherwise fall back to the
        // first one if ours is gone.
        if (msg.open && !msg.focus.isEmpty()) select(msg.focus, false);
        else if (current() == null) select("", false);

        // The toast is replaced only when the message carries one; otherwise the current toast
        // keeps its remaining time.
        if (msg.toast != null) { toast = msg.toast; toastOk = msg.toastOk; toastAt = Util.m_137550_(); }
        // Server is authoritative — drop the optimistic "sending" once it answers.
        pending.clear();
        // The event text after "set:" is compared with setCard's "collectionId/setId" key, and the
        // text after "full:" with a collection id in reward(); the error sound plays only when
        // there is no such event and the toast reports failure.
        if (msg.event.startsWith("set:")) {
            celebrate = msg.event.substring(4); celebrateFull = false; celebrateAt = Util.m_137550_();
            sound(SoundEvents.f_12275_, 1.5f);
        } else if (msg.event.startsWith("full:")) {
            celebrate = msg.event.substring(5); celebrateFull = true; celebrateAt = Util.m_137550_();
            sound(SoundEvents.f_12496_, 1.0f);
        } else if (msg.toast != null && !msg.toastOk) {
            sound(SoundEvents.f_12507_, 1.0f);
        }
    }

    /**
     * Null becomes "", and an empty or unknown id falls back to the first collection, or to ""
     * when the list is empty. Example: list [a, b] and select("zzz") selects "a". Scroll,
     * timestamp and the optional sound change only when the choice actually differs.
     */
    private void select(String id, boolean sound) {
        String want = id == null ? "" : id;
        if (want.isEmpty() || find(want) == null) want = view.list.isEmpty() ? "" : view.list.get(0).id();
        if (!want.equals(selectedId)) {
            selectedId = want;
            selectAt = Util.m_137550_();
            scroll = scrollTarget = 0;
            if (sound) sound(SoundEvents.f_12490_.m_203334_(), 1.2f);
        }
    }

    @Nullable
    private CollectionsViewS2C.ColView find(String id) {
        // Linear search over the current view; with duplicate ids the first match wins.
        for (CollectionsViewS2C.ColView c : view.list) if (c.id().equals(id)) return c;
        return null;
    }

    @Nullable private CollectionsViewS2C.ColView current() { return find(selectedId); }

    /**
     * Returns the CustomModelData int when the item's tag holds that key with the type tested for,
     * else 0, so items without it all share key value 0.
     */
    private static int cmdOf(ItemStack st) {
        CompoundTag tag = st.m_41783_();
        return (tag != null && tag.m_128425_("CustomModelData", 99)) ? tag.m_128451_("CustomModelData") : 0;
    }

    /**
     * Counts how many of the required item the player holds, matched by item and CustomModelData
     * only, so other tag data is ignored. The cache is rebuilt when older than 250 ms by summing
     * every non-empty slot, so stacks of 64 and 10 count as 74. With no player the map stays empty
     * and every lookup returns 0.
     */
    private int have(ItemStack req) {
        long now = Util.m_137550_();
        if (now - haveAt > 250) {
            haveAt = now; have.clear();
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            if (p != null) {
                Inventory inv = p.m_150109_();
                for (int i = 0; i < inv.m_6643_(); i++) {
                    ItemStack st = inv.m_8020_(i);
                    if (!st.m_41619_()) have.merge(new HaveKey(st.m_41720_(), cmdOf(st)), st.m_41613_(), Integer::sum);
                }
            }
        }
        return have.getOrDefault(new HaveKey(req.m_41720_(), cmdOf(req)), 0);
    }

    private enum State { DONE, READY, MISSING, MANUAL }

    /**
     * Checks in order: a done set is DONE, type 2 is MANUAL, any requirement short of its need
     * makes MISSING, otherwise READY; a non-manual set with no requirements is therefore READY.
     */
    private State state(CollectionsViewS2C.SetView s) {
        if (s.done()) return State.DONE;
        if (s.type() == 2) return State.MANUAL;
        for (CollectionsViewS2C.Req r : s.reqs()) if (have(r.item()) < r.need()) return State.MISSING;
        return State.READY;
    }

    /**
     * Counts requirement entries that are short, not the number of items missing: needing 5 of one
     * item and holding 2 counts as 1.
     */
    private int missingCount(CollectionsViewS2C.SetView s) {
        int n = 0;
        for (CollectionsViewS2C.Req r : s.reqs()) if (have(r.item()) < r.need()) n++;
        return n;
    }

    /**
     * Prefixes every key with "evsatec.collections.ui." and passes args to the translatable
     * component.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("evsatec.collections.ui." + key, args);
    }

    /** Plain-language status for the header pill and the roster card. */
    private Component endsText(CollectionsViewS2C.ColView c) {
        // A negative endsAt means no end date, labelled monthly or always by the monthly flag.
        if (c.endsAt() < 0) return tr(c.monthly() ? "monthly" : "always");
        // Remaining time is measured against the server clock. Example: 90_000_000 ms gives 1 day,
        // 7_200_000 ms gives 2 hours, and 30_000 ms gives 0 minutes, raised to 1 by Math.max.
        long left = c.endsAt() - (System.currentTimeMillis() + clockOffset);
        if (left <= 0) return tr("ended");
        long days = left / 86_400_000L;
        if (days >= 1) return tr("ends.days", days);
        long hours = left / 3_600_000L;
        if (hours >= 1) return tr("ends.hours", hours);
        return tr("ends.minutes", Math.max(1, left / 60_000L));
    }

    /** Smoothed progress fraction toward the target, so bars ease instead of snap. */
    private float shownProgress(CollectionsViewS2C.ColView c, float dt) {
        // Target is done/total, or 0 when total is not positive, which avoids a division by zero.
        float target = c.total() <= 0 ? 0 : (float) c.done() / c.total();
        float v = shown.getOrDefault(c.id(), 0f);
        // Exponential easing with factor dt * 5, capped at 1. Example: v 0, target 0.5, dt 0.05
        // gives v 0.125; once within 0.002 it snaps to the target so it settles.
        v += (target - v) * Math.min(1f, dt * 5f);
        if (Math.abs(target - v) < 0.002f) v = target;
        shown.put(c.id(), v);
        return v;
    }

    // ===== render =====

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        long now = Util.m_137550_();
        // dt is in seconds and capped at 0.1 s; it drives progress easing, set scrolling and
        // sparks.
        float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        float t = FancyUi.time();
        // Opens the hit frame before anything draws; every hit and tooltip below belongs to this
        // frame.
        hits.begin();
        // Cleared here so only a preview actually drawn by rewardPreview this frame takes clicks
        // and wheel input.
        rvW = 0;

        FancyUi.backdrop(g, f_96543_, f_96544_, t, ACCENT);
        // open eases from 0 to 1 over 260 ms and controls the dark fade overlay below.
        float open = RadarArt.ease((now - openedAt) / 260f);

        header(g, t, mx, my);

        // Panels start 26 px below the panel top, under the 22 px header, and leave 12 px at the
        // bottom for the hint line.
        int y0 = py + 26;
        int bh = ph - 26 - 12;
        list(g, px, y0, listW, bh, t, dt, mx, my);

        int mainX = px + listW + 6;
        // Without the reward column, main() gets everything right of the roster.
        int mainW = pw - listW - 6 - (wide ? rewardW + 6 : 0);
        CollectionsViewS2C.ColView c = current();
        if (c == null) {
            // With no selection the empty pane takes the whole area right of the roster, reward
            // column included.
            empty(g, mainX, y0, pw - listW - 6, bh, t);
        } else {
            main(g, c, mainX, y0, mainW, bh, t, dt, mx, my);
            if (wide) reward(g, c, px + pw - rewardW, y0, rewardW, bh, t, mx, my);
        }

        // Controls hint along the bottom edge.
        FancyUi.smallClipped(g, tr("hint"), px + 4, py + ph - 9, pw - 8, 0.7f, 0xFF6A7088);

        // Drawn after the panels so the toast covers them; widgets from super draw after that.
        toast(g, mainX, y0, mainW, t, now);
        super.m_88315_(g, mx, my, partialTick);

        // The overlay is pushed to z 600 so it covers items and the preview, and it disappears
        // once open reaches 1.
        if (open < 1f) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 600);
            g.m_280509_(0, 0, f_96543_, f_96544_, RadarArt.fade(0xFF050710, 1f - open));
            g.m_280168_().m_85849_();
        }
        // Sparks and the hit frame end last, so bursts and tooltips draw over everything.
        sparks.render(g, dt);
        hits.end(g, mx, my);
    }

    private void header(GuiGraphics g, float t, int mx, int my) {
        // Header bar across the panel top, 22 px tall, with title, collection count, completion
        // summary and close button.
        FancyUi.glass(g, px, py, pw, 22, ACCENT, t, 0.4f);
        FancyUi.icon(g, 12, px + 5, py + 4, 14, 0xFFFFFFFF);
        Component title = GalaxyUi.bold(this.f_96539_);
        g.m_280614_(f_96547_, title, px + 24, py + 4, ACCENT, true);
        FancyUi.small(g, tr("count", view.list.size()), px + 24, py + 13, 0.7f, 0xFF8A93AC);
        // Completed count across every collection shown.
        int done = 0;
        for (CollectionsViewS2C.ColView c : view.list) if (c.completed()) done++;
        // The summary is drawn only when there are collections; it sits right-aligned, left of the
        // close button with a 16 px margin.
        if (!view.list.isEmpty()) {
            Component sum = tr("summary", done, view.list.size());
            int sw = Math.round(f_96547_.m_92852_(sum) * 0.75f);
            int sx = px + pw - 26 - sw - 16;
            FancyUi.icon(g, 7, sx, py + 6, 10, 0xFFFFFFFF);
            FancyUi.small(g, sum, sx + 13, py + 8, 0.75f, done > 0 ? ACCENT : 0xFF8A93AC);
        }
        int bx = px + pw - 20;
        boolean over = FancyUi.button(g, bx, py + 4, 15, 14, 0xFFFFFFFF, Component.m_237113_("✕"), 0xFFFF5A5A, true, false, mx, my, t);
        // The close button's area calls the same close method the key handler uses.
        hits.hit(bx, py + 4, 15, 14, this::m_7379_);
        if (over) hits.tooltip(List.of(tr("close")));
    }

    /** Left roster — every active collection as a selectable progress card. */
    private void list(GuiGraphics g, int x, int y, int w, int h, float t, float dt, int mx, int my) {
        FancyUi.glass(g, x, y, w, h, ACCENT, t, 0.15f);
        FancyUi.section(g, 11, tr("active"), x + 6, y + 5, w - 12, ACCENT);

        // Cards sit at a 40 px pitch (36 + 4). Example: 10 collections give total 400; with h 292,
        // area is 270 and maxScroll 130.
        int cy = y + 18;
        int cardH = 36;
        int total = view.list.size() * (cardH + 4);
        int area = h - 22;
        float maxScroll = Math.max(0, total - area);
        // Clamped each frame because the wheel handler changes listScroll without bounds and the
        // list can shrink.
        listScroll = Mth.m_14036_(listScroll, 0, maxScroll);
        // Opens a clip rectangle around the card area; it is closed after the loop so the
        // scrollbar draws unclipped.
        g.m_280588_(x + 1, cy, x + w - 1, y + h - 2);

        for (int i = 0; i < view.list.size(); i++) {
            CollectionsViewS2C.ColView c = view.list.get(i);
            int ry = cy + i * (cardH + 4) - Math.round(listScroll);
            // Cards wholly outside the visible area are skipped.
            if (ry > y + h || ry + cardH < cy) continue;
            boolean sel = c.id().equals(selectedId);
            // Hover also needs the pointer inside the clipped area, so a card scrolled under the
            // section title is not hovered.
            boolean hover = GalaxyUi.inside(mx, my, x + 5, ry, w - 10, cardH) && my >= cy && my < y + h - 2;
            int border = sel ? ACCENT : (hover ? 0xA0FFFFFF : 0x30FFFFFF);
            if (sel) RadarArt.glow(g, x + w / 2f, ry + cardH / 2f, w * 0.55f, RadarArt.fade(ACCENT, 0.12f), 0);
            GalaxyUi.card(g, x + 5, ry, w - 10, cardH, sel ? 0xF01C1608 : (hover ? 0xE0181C28 : 0xD0101420), border);
            if (sel) {
                float k = FancyUi.pulse(t, 2.5f);
                g.m_280509_(x + 5, ry + 2, x + 7, ry + cardH - 2, RadarArt.fade(ACCENT, 0.6f + k * 0.4f));
            }

            // Only the selected card's icon bobs.
            float bob = sel ? Mth.m_14031_(t * 2.4f) * 1.2f : 0;
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, bob, 0); g.m_280480_(c.icon(), x + 10, ry + 5); g.m_280168_().m_85849_();

            int tx = x + 30;
            int tw = w - 10 - 30;
            FancyUi.smallClipped(g, c.name(), tx, ry + 5, tw, 0.85f, 0xFFFFFFFF);

            float p = shownProgress(c, dt);
            // The bar leaves 22 px on its right for the percentage text.
            int barW = tw - 22;
            FancyUi.bar(g, tx, ry + 15, barW, 5, p, 0xFF4DE8C2, c.completed() ? GOOD : ACCENT, t);
            Component pct = Component.m_237113_(Math.round(p * 100) + "%");
            FancyUi.small(g, pct, tx + barW + 3, ry + 15, 0.65f, c.completed() ? GOOD : 0xFFD8DCE8);

            if (c.completed()) {
                FancyUi.icon(g, 8, tx, ry + 23, 8, GOOD);
                FancyUi.smallClipped(g, tr("completed"), tx + 10, ry + 25, tw - 10, 0.65f, GOOD);
            } else {
                FancyUi.icon(g, 9, tx, ry + 23, 8, 0xFF9AA2B8);
                FancyUi.smallClipped(g, endsText(c), tx + 10, ry + 25, tw - 10, 0.65f, 0xFF9AA2B8);
            }

            if (hover) {
                String id = c.id();
                // The click area is cut to the visible part of the card. Example: ry = cy - 10
                // gives top cy and height 26. The id is copied into a local for the lambda.
                hits.hit(x + 5, Math.max(ry, cy), w - 10, Math.min(ry + cardH, y + h - 2) - Math.max(ry, cy),
                        () -> select(id, true));
            }
        }

        g.m_280618_();
        if (maxScroll > 0) {
            int trackH = area;
            // Thumb height is the visible share of the track, at least 12 px. Example: area 270
            // and total 400 give 182, and thumbY moves over the remaining 88 px as listScroll goes
            // from 0 to maxScroll.
            int thumbH = Math.max(12, Math.round(trackH * ((float) area / total)));
            int thumbY = cy + Math.round((trackH - thumbH) * (listScroll / maxScroll));
            g.m_280509_(x + w - 3, thumbY, x + w - 2, thumbY + thumbH, RadarArt.fade(ACCENT, 0.6f));
        }
    }

    /** Shown when the player has no active collection. */
    private void empty(GuiGraphics g, int x, int y, int w, int h, float t) {
        FancyUi.glass(g, x, y, w, h, ACCENT, t, 0.5f);
        // Pulsing glow and bobbing icon centred in the pane above the empty message.
        float k = FancyUi.pulse(t, 1.6f);
        RadarArt.glow(g, x + w / 2f, y + h / 2f - 14, 34, RadarArt.fade(ACCENT, 0.15f + k * 0.1f), 0);
        FancyUi.icon(g, 12, x + w / 2 - 14, y + h / 2 - 30
                + Math.round(Mth.m_14031_(t * 2f) * 2), 28, 0xFFFFFFFF);
        GalaxyUi.centered(g, GalaxyUi.bold(tr("empty")), x + w / 2, y + h / 2 + 6, ACCENT);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 20, y + h / 2f + 20, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        // The wrap width is in unscaled units, so the available w - 40 is divided by the 0.75
        // scale.
        int maxW = Math.round((w - 40) / 0.75f);
        Component d = tr("empty.desc");
        // Centred: measure the wrapped block and offset, since wrapped() has no
        // centre-align of its own.
        int lw = Math.min(maxW, f_96547_.m_92852_(d));
        // The text is offset by half the spare width; with text wider than maxW, lw equals maxW
        // and the offset is 0.
        GalaxyUi.wrapped(g, d, (maxW - lw) / 2, 0, maxW, 0xFF8A93AC);
        g.m_280168_().m_85849_();
    }

    /** Right pane — the selected collection's header, stats and its set grid. */
    private void main(GuiGraphics g, CollectionsViewS2C.ColView c, int x, int y, int w, int h, float t, float dt, int mx, int my) {
        FancyUi.glass(g, x, y, w, h, c.completed() ? GOOD : ACCENT, t, 0.35f);
        // slide goes from 10 px to 0 over 280 ms after selection, moving the hero icon and title
        // in from the right.
        float in = RadarArt.ease((Util.m_137550_() - selectAt) / 280f);
        int slide = Math.round((1 - in) * 10);

        // Hero icon, gently bobbing, with a soft glow behind it.
        float bob = Mth.m_14031_(t * 2f) * 1.5f;
        // The glow turns GOOD once the collection is completed.
        RadarArt.glow(g, x + 22, y + 24, 24, RadarArt.fade(c.completed() ? GOOD : ACCENT, 0.22f + FancyUi.pulse(t, 2f) * 0.1f), 0);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 8 + slide, y + 9 + bob, 0);
        g.m_280168_().m_85841_(1.8f, 1.8f, 1f);
        g.m_280480_(c.icon(), 0, 0);
        g.m_280168_().m_85849_();

        int tx = x + 44 + slide;
        int tw = w - 52;
        FancyUi.smallClipped(g, GalaxyUi.bold(c.name().m_6881_()), tx, y + 7, tw, 1.15f, 0xFFFFFFFF);
        // The description is drawn only when its text is not blank, wrapped to tw at a 0.72 scale.
        if (!c.description().getString().isBlank()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tx, y + 20, 0);
            g.m_280168_().m_85841_(0.72f, 0.72f, 1f);
            GalaxyUi.wrapped(g, c.description(), 0, 0, Math.round(tw / 0.72f), 0xFFAEB6CA);
            g.m_280168_().m_85849_();
        }
        // Pills row: validity window, and — when the window is too narrow for the
        // reward column — the leaderboard, which would otherwise have nowhere to go.
        int pillY = y + 38;
        // pill() returns its width, plus a 4 px gap, so the leaderboard pill can follow it. The
        // hover tooltip shows the from–to period only when at least one end is given, with "…" for
        // a missing end.
        int pill = pill(g, tx, pillY, 9,
                c.completed() ? tr("completed") : endsText(c),
                c.completed() ? GOOD : 0xFFB8C4D8, mx, my,
                c.from().isEmpty() && c.to().isEmpty() ? null
                        : tr("period", c.from().isEmpty() ? "…" : c.from(),
                        c.to().isEmpty() ? "…" : c.to())) + 4;
        // On a narrow panel the leaderboard becomes a pill beside the status pill.
        if (!wide) topPill(g, c, tx + pill, pillY, mx, my);

        // Overall progress bar + counts.
        int py2 = y + 54;
        float p = shownProgress(c, dt);
        FancyUi.small(g, tr("progress"), x + 8, py2, 0.75f, 0xFF8A93AC);
        Component sets = tr("sets", c.done(), c.total());
        // The sets count follows the "progress" label at its scaled 0.75 width plus 6 px.
        FancyUi.small(g, sets, x + 8 + Math.round(f_96547_.m_92852_(tr("progress")) * 0.75f) + 6, py2, 0.75f, 0xFFFFFFFF);
        Component pct = GalaxyUi.bold(Component.m_237113_(Math.round(p * 100) + "%"));
        int pw2 = f_96547_.m_92852_(pct);
        // The bold percentage is right-aligned 8 px from the pane edge.
        g.m_280614_(f_96547_, pct, x + w - 8 - pw2, py2 - 1, c.completed() ? GOOD : ACCENT, true);
        FancyUi.bar(g, x + 8, py2 + 9, w - 16, 7, p, 0xFF4DE8C2, c.completed() ? GOOD : ACCENT, t);

        // Set cards — one or two columns, scrollable.
        setsX = x + 6;
        // The set region is kept in fields because the wheel handler and rewardStrip test against
        // it; it runs from below the bar to 4 px above the pane bottom.
        setsY = py2 + 22;
        setsW = w - 12;
        setsH = y + h - 4 - setsY;
        sets(g, c, t, mx, my, dt);
    }

    /** Tiny stat pill with an icon + text; {@code tip} adds a hover paragraph. */
    private int pill(GuiGraphics g, int x, int y, int icon, Component text,
                     int color, int mx, int my, @Nullable Component tip) {
        // Width is 13 px of icon area, the text at 0.7 scale and 5 px of padding.
        int w = 13 + Math.round(f_96547_.m_92852_(text) * 0.7f) + 5;
        GalaxyUi.card(g, x, y, w, 11, 0xC0101420, RadarArt.fade(color, 0.45f));
        FancyUi.icon(g, icon, x + 2, y + 1, 9, color);
        FancyUi.small(g, text, x + 13, y + 3, 0.7f, color);
        // Tooltip only when a tip is given and the pointer is over the pill.
        if (tip != null && GalaxyUi.inside(mx, my, x, y, w, 11)) hits.tooltip(List.of(text, tip));
        return w;
    }

    /** The clipped, scrollable grid of set cards. */
    private void sets(GuiGraphics g, CollectionsViewS2C.ColView c, float t, int mx, int my, float dt) {
        int x = setsX, y = setsY, w = setsW, h = setsH;
        // Below 20 px the grid is not drawn, and contentH and scrollTarget keep their last values.
        if (h < 20) return; // window too small for the grid
        // Two columns from 300 px upward.
        int cols = w >= 300 ? 2 : 1;
        int gap = 5;
        // The 4 px kept on the right is room for the scrollbar. Example: w 352 gives cols 2 and cw
        // (352 - 4 - 5) / 2 = 171.
        int cw = (w - 4 - (cols - 1) * gap) / cols;

        // No reward column on a narrow window, so the rewards become a strip
        // above the sets instead.
        boolean strip = !wide;
        int stripH = strip ? 44 : 0;

        // Rows round up. Example: 5 sets in 2 columns give 3 rows, so contentH is 3 * 65 = 195,
        // plus 44 with the strip.
        int rows = (c.sets().size() + cols - 1) / cols;
        contentH = stripH + rows * (CARD_H + gap);
        float max = Math.max(0, contentH - h);
        // The target is clamped to the content; scroll then eases toward it with factor dt * 14.
        scrollTarget = Mth.m_14036_(scrollTarget, 0, max);
        scroll += (scrollTarget - scroll) * Math.min(1f, dt * 14f);
        int off = Math.round(scroll);

        g.m_280588_(x, y, x + w, y + h);
        // The strip is drawn at y - off so it scrolls with the cards.
        if (strip) rewardStrip(g, c, x, y - off, w - 4, stripH - 4, t, mx, my);
        for (int i = 0; i < c.sets().size(); i++) {
            int cx = x + (i % cols) * (cw + gap);
            int cy = y + stripH + (i / cols) * (CARD_H + gap) - off;
            // Off-screen cards are skipped, so their hits, tooltips and claim burst wait until
            // they scroll into view.
            if (cy > y + h || cy + CARD_H < y) continue; // off-screen
            // The clip bounds are passed so the card can ignore a pointer outside the visible
            // region.
            setCard(g, c, c.sets().get(i), cx, cy, cw, CARD_H, t, mx, my, y, y + h);
        }
        g.m_280618_();

        // Slim scrollbar.
        if (max > 0) {
            // Thumb size is the visible share, at least 14 px, moved over the free track by scroll
            // / max.
            int thumbH = Math.max(14, Math.round(h * ((float) h / contentH)));
            int thumbY = y + Math.round((h - thumbH) * (scroll / max));
            g.m_280509_(x + w - 2, y, x + w - 1, y + h, 0x20FFFFFF);
            g.m_280509_(x + w - 2, thumbY, x + w - 1, thumbY + thumbH, RadarArt.fade(ACCENT, 0.7f));
        }
    }

    /** One set card: icon, name, type, rewards, requirement chips and the action. */
    private void setCard(GuiGraphics g, CollectionsViewS2C.ColView c, CollectionsViewS2C.SetView s,
                         int x, int y, int w, int h, float t, int mx, int my, int clipTop, int clipBottom) {
        // State is recomputed every frame from the set and the cached inventory counts.
        State st = state(s);
        // Same key format as the pending map and the "set:" celebration.
        String key = c.id() + "/" + s.id();
        // Hover and tooltips require the pointer inside the clipped region, so a card scrolled
        // partly out of view does not react there.
        boolean visible = my >= clipTop && my < clipBottom;
        boolean hover = visible && GalaxyUi.inside(mx, my, x, y, w, h);

        int edge = switch (st) {
            case DONE -> RadarArt.fade(GOOD, 0.7f);
            case READY -> RadarArt.fade(ACCENT, 0.55f + FancyUi.pulse(t, 3.4f) * 0.45f);
            case MANUAL -> 0x40B8C4D8;
            case MISSING -> hover ? 0x90FFFFFF : 0x38FFFFFF;
        };
        int bg = switch (st) {
            case DONE -> 0xE00C1A14;
            case READY -> 0xE01A150A;
            default -> hover ? 0xE0171B26 : 0xD0101420;
        };
        // Claimable cards pulse their border and glow at the same rate.
        if (st == State.READY) RadarArt.glow(g, x + w / 2f, y + h / 2f, w * 0.5f, RadarArt.fade(ACCENT, 0.08f + FancyUi.pulse(t, 3.4f) * 0.06f), 0);
        GalaxyUi.card(g, x, y, w, h, bg, edge);
        // Specular sheen, so a card never reads as a flat panel.
        g.m_280024_(x + 1, y + 1, x + w - 1, y + 12, 0x10FFFFFF, 0x00FFFFFF);

        // A completed set gets a slow light-sweep so it stands out in a dense grid.
        if (st == State.DONE) {
            // k repeats every 1 / 0.22 s, shifted by card position so neighbouring cards do not
            // sweep in step; bx runs from x - 20 to x + w + 20, and the two 10 px gradients are
            // clamped to the card.
            float k = (t * 0.22f + (x + y) * 0.003f) % 1f;
            int bx = x + Math.round(k * (w + 40)) - 20;
            GalaxyUi.hGradient(g, Math.max(x + 1, bx), y + 1, Math.min(x + w - 1, bx + 10), y + h - 1, 0x00FFFFFF, 0x1CFFFFFF);
            GalaxyUi.hGradient(g, Math.max(x + 1, bx + 10), y + 1, Math.min(x + w - 1, bx + 20), y + h - 1, 0x1CFFFFFF, 0x00FFFFFF);
        }

        // Frame the icon with its own plaque. The colour tells the outcome at a
        // glance: green = done, gold = claimable, faint white = still to get.
        int frame = st == State.DONE ? GOOD : st == State.READY ? ACCENT : 0x60FFFFFF;
        // Plaque colour follows the state: GOOD, ACCENT, or faint white for MISSING and MANUAL.
        GalaxyUi.card(g, x + 5, y + 5, 22, 22, 0xC0080A12, RadarArt.fade(frame, 0.7f));
        g.m_280480_(s.icon(), x + 8, y + 8);
        int tx = x + 32;
        int tw = w - 36;
        FancyUi.smallClipped(g, GalaxyUi.bold(s.name().m_6881_()), tx, y + 6, tw, 0.85f, 0xFFFFFFFF);

        // Type pill: which action completes the set.
        String typeKey = s.type() == 1 ? "have"
                : s.type() == 2 ? "manual" : "deliver";
        // Type 1 is "have", type 2 "manual", any other value "deliver"; the tooltip uses the same
        // key with ".tip".
        Component type = tr("type." + typeKey);
        int typeColor = s.type() == 1 ? 0xFF4DE8C2
                : s.type() == 2 ? 0xFFB8C4D8 : 0xFFFFB86C;
        // Pill width is the text at 0.65 scale plus 6 px.
        int typeW = Math.round(f_96547_.m_92852_(type) * 0.65f) + 6;
        GalaxyUi.card(g, tx, y + 15, typeW, 9, 0xC0080A12, RadarArt.fade(typeColor, 0.55f));
        FancyUi.small(g, type, tx + 3, y + 17, 0.65f, typeColor);
        if (visible && GalaxyUi.inside(mx, my, tx, y + 15, typeW, 9)) {
            hits.tooltip(List.of(type, tr("type." + typeKey + ".tip")));
        }

        // The set's rewards: first line inline, all of them on hover.
        if (!s.reward().isEmpty()) {
            // The first reward line fills the width between the type pill and the card's right
            // padding.
            int rx = tx + typeW + 4;
            FancyUi.icon(g, 11, rx, y + 15, 9, ACCENT);
            FancyUi.smallClipped(g, s.reward().get(0), rx + 11, y + 17,
                    x + w - 6 - (rx + 11), 0.62f, 0xFFFFD58A);
            // The hover tooltip lists a heading and every reward line.
            if (visible && GalaxyUi.inside(mx, my, rx, y + 14, x + w - 6 - rx, 11)) {
                List<Component> tip = new ArrayList<>();
                tip.add(tr("reward.set").m_130938_(sty -> sty.m_178520_(ACCENT)));
                tip.addAll(s.reward());
                hits.tooltip(tip);
            }
        }

        // Chips — the set's requirements with progress.
        int chipX = x + 5;
        // Chips start below the name row, at y + 30, and may not pass right.
        int chipY = y + 30;
        int right = x + w - 5;
        for (int i = 0; i < s.reqs().size(); i++) {
            CollectionsViewS2C.Req r = s.reqs().get(i);
            // A done set shows every requirement as met; otherwise the count shown is capped at
            // the need.
            int got = s.done() ? r.need() : Math.min(have(r.item()), r.need());
            boolean ok = got >= r.need();
            Component count = Component.m_237113_(compact(got) + "/" + compact(r.need()));
            // Chip width is 18 px for the item icon, the count text at 0.65 scale and 4 px.
            int chipW = 18 + Math.round(f_96547_.m_92852_(count) * 0.65f) + 4;
            // Before any chip but the last, 14 px are kept for a "+N" marker; when a chip does not
            // fit, N counts it and all after it. Example: 5 requirements with the third not
            // fitting prints "+3".
            if (chipX + chipW > right - (i < s.reqs().size() - 1 ? 14 : 0)) {
                Component more = Component.m_237113_("+" + (s.reqs().size() - i));
                FancyUi.small(g, more, chipX + 1, chipY + 5, 0.7f, 0xFF9AA2B8);
                break;
            }
            GalaxyUi.card(g, chipX, chipY, chipW, 14, 0xB0080A12, RadarArt.fade(ok ? GOOD : 0xFFFF7A7A, 0.45f));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(chipX + 1, chipY + 1, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(r.item(), 0, 0);
            g.m_280168_().m_85849_();
            FancyUi.small(g, count, chipX + 15, chipY + 4, 0.65f, ok ? GOOD : 0xFFFF9A9A);
            if (visible && GalaxyUi.inside(mx, my, chipX, chipY, chipW, 14)) {
                List<Component> tip = new ArrayList<>(Screen.m_280152_(Minecraft.m_91087_(), r.item()));
                // The tooltip shows the real count held, capped at 999,999 rather than at the
                // need.
                tip.add(tr("need", Math.min(have(r.item()), 999_999), r.need())
                        .m_130938_(sty -> sty.m_178520_(ok ? GOOD : 0xFF9A9A)));
                hits.tooltip(tip);
            }
            // Chips are spaced 3 px apart.
            chipX += chipW + 3;
        }

        // Bottom row — status and the single action that matters right now.
        int by = y + h - 15;
        Long until = pending.get(key);
        // A claim counts as sending only until its 4000 ms deadline, so the button returns if no
        // reply comes.
        boolean sending = until != null && until > Util.m_137550_();
        switch (st) {
            case DONE -> {
                Component done = tr("state.done");
                int dw = Math.round(f_96547_.m_92852_(done) * 0.75f) + 14;
                FancyUi.icon(g, 8, right - dw, by + 1, 10, GOOD);
                FancyUi.small(g, done, right - dw + 13, by + 3, 0.75f, GOOD);
            }
            case READY -> {
                Component label = sending ? tr("sending") : tr("state.ready");
                // The claim button is at least 70 px wide.
                int bw = Math.max(70, Math.round(f_96547_.m_92852_(label)) + 22);
                int bx = right - bw;
                // Pointer coordinates become -999 outside the clip, so the button does not draw
                // hovered there.
                FancyUi.button(g, bx, by - 1, bw, 14, 8, label, ACCENT, !sending, true,
                        visible ? mx : -999, visible ? my : -999, t);
                // No click area while sending or clipped, so one claim cannot be sent twice from
                // this card in that window.
                if (!sending && visible) hits.hit(bx, by - 1, bw, 14, () -> complete(c, s));
            }
            case MANUAL -> {
                Component man = tr("state.manual");
                int mw = Math.round(f_96547_.m_92852_(man) * 0.7f);
                FancyUi.small(g, man, right - mw, by + 3, 0.7f, 0xFFB8C4D8);
            }
            case MISSING -> {
                Component miss = tr("state.missing", missingCount(s));
                int mw = Math.round(f_96547_.m_92852_(miss) * 0.7f);
                FancyUi.small(g, miss, right - mw, by + 3, 0.7f, 0xFFFF8A8A);
            }
        }

        // Long description + full tooltip on hover.
        if (hover && !s.description().getString().isBlank() && my < y + 28) {
            // Limited to the top 28 px, the icon, name and type rows, above the chips at y + 30.
            hits.tooltip(List.of(s.name(), s.description()));
        }

        // Claim burst, for this card.
        if (celebrate != null && celebrate.equals(key) && !celebrateFull) {
            // Cleared before bursting so the burst plays once.
            celebrate = null;
            sparks.burst(x + w / 2f, y + h / 2f, 60, GOOD, 90);
            sparks.burst(x + w / 2f, y + h / 2f, 30, ACCENT, 70);
        }
    }

    /**
     * Truncates to one decimal. Example: 1_234_567 gives 12 / 10f, "1.2M"; 15_678 gives "15.6k";
     * 10_000 gives "10.0k"; 9_999 stays "9999".
     */
    private static String compact(int n) {
        if (n >= 1_000_000) return n / 100_000 / 10f + "M";
        if (n >= 10_000) return n / 100 / 10f + "k";
        return String.valueOf(n);
    }

    /** Reward strip above the sets on a narrow window — the reward items, plus a
     * preview button when they are wearable. */
    private void rewardStrip(GuiGraphics g, CollectionsViewS2C.ColView c, int x, int y, int w, int h, float t, int mx, int my) {
        // Shown only on a narrow panel, at the top of the scrolled set area.
        GalaxyUi.card(g, x, y, w, h, 0xD0181208, RadarArt.fade(ACCENT, 0.5f));
        FancyUi.icon(g, 7, x + 5, y + 5, 12, 0xFFFFFFFF);
        FancyUi.small(g, tr("reward"), x + 20, y + 7, 0.75f, ACCENT);
        // The preview button appears only when wearable() finds armor or a held item among the
        // rewards.
        if (wearable(c)) {
            Component label = tr("preview.button");
            int bw = Math.round(f_96547_.m_92852_(label) * 0.7f) + 18;
            int bx = x + w - 4 - bw;
            // Because the strip scrolls, the button and tooltips answer only while the pointer is
            // inside the set region.
            boolean visible = my >= setsY && my < setsY + setsH;
            FancyUi.button(g, bx, y + 4, bw, 12, 11, label, ACCENT, true, true,
                    visible ? mx : -999, visible ? my : -999, t);
            if (visible) hits.hit(bx, y + 4, bw, 12, () -> ArmorPreviewScreen.openWith(this, c.name(), c.rewardItems()));
        }
        int i = 0;
        // Icons sit at a 19 px pitch and stop when the next 18 px would pass the strip's right
        // edge; items beyond that are not drawn.
        for (int ix = x + 6; i < c.rewardItems().size() && ix + 18 < x + w; ix += 19, i++) {
            ItemStack it = c.rewardItems().get(i);
            float b = Mth.m_14031_(t * 2.2f + i);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, b, 0);
            g.m_280480_(it, ix, y + 21);
            g.m_280168_().m_85849_();
            if (GalaxyUi.inside(mx, my, ix, y + 21, 16, 16) && my >= setsY && my < setsY + setsH) {
                hits.tooltip(Screen.m_280152_(Minecraft.m_91087_(), it));
            }
        }
    }

    /** Right column — completion badge, armor preview, reward items and lines, and
     * the top collectors at the bottom. */
    private void reward(GuiGraphics g, CollectionsViewS2C.ColView c, int x, int y, int w, int h, float t, int mx, int my) {
        // The column is laid out top-down in cy: badge, preview, item grid, reward lines, then the
        // leaderboard pinned at the bottom.
        FancyUi.glass(g, x, y, w, h, ACCENT, t, 0.75f);
        FancyUi.section(g, 7, tr("reward"), x + 6, y + 5, w - 12, ACCENT);
        int cy = y + 18;
        // The completed badge takes 44 px before the preview.
        if (c.completed()) {
            float k = FancyUi.pulse(t, 2.2f);
            RadarArt.glow(g, x + w / 2f, cy + 12, 26, RadarArt.fade(GOOD, 0.22f + k * 0.15f), 0);
            FancyUi.icon(g, 8, x + w / 2 - 9, cy + 2, 18, GOOD);
            GalaxyUi.centered(g, GalaxyUi.bold(tr("completed")), x + w / 2, cy + 23, GOOD);
            FancyUi.small(g, tr("completed.desc"),
                    x + (w - Math.round(f_96547_.m_92852_(tr("completed.desc")) * 0.65f)) / 2, cy + 33, 0.65f, 0xFF9EE6B0);
            // Occasional sparks while the collection stands completed.
            if (Math.random() < 0.03) {
                // About a 3% chance per frame of a small spark burst.
                sparks.burst(x + 10 + (float) Math.random() * (w - 20), cy + 10, 3, GOOD, 25);
            }
            cy += 44;
        }
        int cell = 22;
        // Items sit in 22 px cells, at least one per row.
        int perRow = Math.max(1, (w - 12) / cell);
        int n = c.rewardItems().size();
        int rows = (n + perRow - 1) / perRow;
        // Reward lines reserve 9 px each, at most 40. The preview gets the rest: y + h - TOP_H - 8
        // - linesH - rows * cell - 4 - cy. Example: y 30, h 292, 3 lines, 1 row and cy 48 give 256
        // - 27 - 22 - 4 - 48 = 155.
        int linesH = Math.min(40, c.reward().size() * 9);
        // The preview gets whatever room the items, reward lines and leaderboard leave.
        cy = rewardPreview(g, c, x + 6, cy, w - 12, y + h - TOP_H - 8 - linesH - rows * cell - 4 - cy, t, mx, my);
        for (int i = 0; i < n; i++) {
            int col = i % perRow;
            int row = i / perRow;
            // Each row is centred on its own item count. Example: w 142 gives perRow 5; with 7
            // items the second row holds 2 and starts at x + 49.
            int inRow = Math.min(perRow, n - row * perRow);
            int rowX = x + (w - inRow * cell) / 2;
            int ix = rowX + col * cell;
            int iy = cy + row * cell;
            ItemStack it = c.rewardItems().get(i);
            boolean hover = GalaxyUi.inside(mx, my, ix, iy, cell - 2, cell - 2);
            // A rarity colour of 0 falls back to ACCENT for the cell border.
            int rc = FancyUi.rarityColor(it);
            GalaxyUi.card(g, ix, iy, cell - 2, cell - 2, 0xC0080A12,
                    RadarArt.fade(rc != 0 ? rc : ACCENT, hover ? 1f : 0.45f));
            float b = Mth.m_14031_(t * 2.2f + i * 0.9f) * 1.2f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, b, 0);
            g.m_280480_(it, ix + 2, iy + 2);
            g.m_280370_(f_96547_, it, ix + 2, iy + 2);
            g.m_280168_().m_85849_();
            if (hover) hits.tooltip(Screen.m_280152_(Minecraft.m_91087_(), it));
        }
        // cy moves past the grid so the reward lines start below it.
        cy += rows * cell + 4;
        // Reward lines stop before the leaderboard; a line that would pass bottom ends the loop.
        int bottom = y + h - TOP_H - 4;
        for (Component line : c.reward()) {
            if (cy + 8 > bottom) break;
            FancyUi.icon(g, 11, x + 6, cy, 7, ACCENT);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 15, cy, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            int lh = GalaxyUi.wrapped(g, line, 0, 0, Math.round((w - 21) / 0.7f), 0xFFFFE2A8);
            g.m_280168_().m_85849_();
            // Wrapped height is scaled by 0.7 plus 2 px, at least 8 px per line.
            cy += Math.max(8, Math.round(lh * 0.7f) + 2);
        }
        top3(g, c, x, y + h - TOP_H, w, mx, my);
        // Full-collection burst, once, over the reward column.
        if (celebrate != null && celebrateFull && celebrate.equals(c.id())) {
            // Cleared before bursting so the full-collection burst plays once.
            celebrate = null;
            for (int i = 0; i < 5; i++) {
                sparks.burst(x + w / 2f, y + 30 + i * 6, 40, i % 2 == 0 ? ACCENT : GOOD, 110);
            }
        }
    }

    /** Whether any reward is wearable gear — decides the preview button on the
     * reward strip. */
    private boolean wearable(CollectionsViewS2C.ColView c) {
        // Runs the same placement as rewardPreview on scratch slots, so it does not touch
        // rewardArmor.
        ItemStack[] slots = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
        boolean any = !ArmorPreviewScreen.place(c.rewardItems(), slots).m_41619_();
        for (ItemStack st : slots) any |= !st.m_41619_();
        return any;
    }

    /** The set preview in compact form — the reward armor on a turntable, in
     * whatever room the column leaves it. Returns the y the column continues from. */
    private int rewardPreview(GuiGraphics g, CollectionsViewS2C.ColView c, int x, int y, int w, int room, float t, int mx, int my) {
        // Reset first because place writes into the array and it is reused each frame.
        Arrays.fill(rewardArmor, ItemStack.f_41583_);
        ItemStack held = ArmorPreviewScreen.place(c.rewardItems(), rewardArmor);
        boolean any = !held.m_41619_();
        for (ItemStack st : rewardArmor) any |= !st.m_41619_();

        // The preview is at most 118 px tall and is drawn only when there is armor or a held item
        // and at least 56 px of room.
        int h = Math.min(118, room);
        if (any && h >= 56) {
            boolean hover = GalaxyUi.inside(mx, my, x, y, w, h);
            GalaxyUi.card(g, x, y, w, h, 0xC0080A12, RadarArt.fade(ACCENT, hover ? 0.9f : 0.45f));
            RadarArt.glow(g, x + w / 2f, y + h * 0.62f, w * 0.42f,
                    RadarArt.fade(ACCENT, 0.16f + FancyUi.pulse(t, 1.8f) * 0.08f), 0);
            // The podium line under the model.
            g.m_280509_(x + w / 2 - 22, y + h - 9, x + w / 2 + 22, y + h - 8, RadarArt.fade(ACCENT, 0.35f));

            // rewardView keeps its rotation between frames, so the model keeps the angle set by
            // dragging.
            ArmorPreviewScreen.renderWearing(g, rewardView, rewardArmor, held, x + 1, y + 1, w - 2, h - 2);

            // Records the drawn rectangle for the press and wheel handlers.
            rvX = x; rvY = y; rvW = w; rvH = h;
            g.m_280168_().m_85836_();
            // Lifted to z 400 so the label and icon draw over the model.
            g.m_280168_().m_252880_(0, 0, 400);
            FancyUi.icon(g, 11, x + w - 12, y + 3, 9, hover ? 0xFFFFFFFF : RadarArt.fade(ACCENT, 0.8f));
            FancyUi.small(g, tr("preview"), x + 4, y + 4, 0.62f, hover ? 0xFFFFFFFF : 0xFFB8C4D8);
            g.m_280168_().m_85849_();
            // No tooltip while the model is being dragged.
            if (hover && !rewardView.isDragging()) {
                hits.tooltip(List.of(tr("preview").m_130938_(sty -> sty.m_178520_(ACCENT)), tr("preview.tip")));
            }
            return y + h + 4;
        }
        // When the preview is not drawn, the column continues at the same y with no gap.
        return y;
    }

    // ===== leaderboard =====

    /** A player's skin — from the tab list when they are online and loaded, else
     * built from the textures property the server sent along. Cached per UUID. */
    private ResourceLocation skin(CollectionsViewS2C.Top tp) {
        Minecraft mc = Minecraft.m_91087_();
        // A player in the tab list uses its current skin, which is not cached.
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(tp.id());
        if (info != null) return info.m_105337_();
        // Other players are resolved once per UUID: from the textures property the server sent if
        // present, else the default skin for the UUID, also when building the profile throws. A
        // later view with a different skin string does not replace the cached result.
        return skins.computeIfAbsent(tp.id(), id -> {
            if (tp.skin() != null && !tp.skin().isEmpty()) {
                try {
                    GameProfile gp = new GameProfile(id, tp.name());
                    gp.getProperties().put("textures", new Property("textures", tp.skin()));
                    return mc.m_91109_().m_240306_(gp);
                } catch (RuntimeException ignored) { }
            }
            return DefaultPlayerSkin.m_118627_(id);
        });
    }

    /** Medal colour by place. */
    private static int medal(int place) {
        // Index 0 and index 1 get their own colours; every other index gets the third.
        return place == 0 ? 0xFFFFD34D : place == 1 ? 0xFFD8DEE9 : 0xFFE09A5B;
    }

    /** Top collectors — podium ranks with the real face heads — under the rewards. */
    private void top3(GuiGraphics g, CollectionsViewS2C.ColView c, int x, int y, int w, int mx, int my) {
        GalaxyUi.separator(g, x + 6, x + w - 6, y - 3, 0x30FFFFFF);
        FancyUi.icon(g, 7, x + 6, y, 10, ACCENT);
        FancyUi.small(g, tr("top"), x + 19, y + 2, 0.75f, ACCENT);

        // Leaderboard entries come from the current view for this collection.
        List<CollectionsViewS2C.Top> top = view.top(c.id());
        int ry = y + 14;
        if (top.isEmpty()) {
            Component none = tr("top.none");
            FancyUi.small(g, none, x + (w - Math.round(f_96547_.m_92852_(none) * 0.75f)) / 2, ry + 14, 0.75f, 0xFF8A93AC);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, me is null and no row is marked as the player's.
        UUID me = mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();

        // At most three rows, 14 px apart.
        for (int i = 0; i < top.size() && i < 3; i++) {
            CollectionsViewS2C.Top tp = top.get(i);
            int col = medal(i);
            int rowY = ry + i * 14;
            boolean mine = tp.id().equals(me);
            GalaxyUi.card(g, x + 5, rowY, w - 10, 13, mine ? 0xC0201A0C : 0xA0101420,
                    RadarArt.fade(col, mine ? 0.8f : 0.4f));
            FancyUi.small(g, Component.m_237113_(String.valueOf(i + 1)), x + 8, rowY + 3, 0.75f, col);
            PlayerFaceRenderer.m_280354_(g, skin(tp), x + 15, rowY + 2, 9);
            // Right-aligned progress first, then the name clipped into whatever is left —
            // a long name must never crash into the count.
            Component prog = Component.m_237113_(tp.completed() ? "✔" : tp.done() + "/" + c.total());
            int progW = Math.round(f_96547_.m_92852_(prog) * 0.7f);
            int nameX = x + 27;
            // Name width is what remains after the right-aligned count and 3 px, but at least 10
            // px.
            int nameMax = Math.max(10, x + w - 9 - progW - 3 - nameX);
            FancyUi.smallClipped(g, Component.m_237113_(tp.name()), nameX, rowY + 3, nameMax, 0.7f,
                    mine ? ACCENT : 0xFFE6E9F2);
            FancyUi.small(g, prog, x + w - 9 - progW, rowY + 3, 0.7f, tp.completed() ? GOOD : 0xFFB8C4D8);
            if (GalaxyUi.inside(mx, my, x + 5, rowY, w - 10, 13)) {
                // The medal colour is masked to RGB because text styles take a colour without
                // alpha.
                hits.tooltip(List.of(Component.m_237113_(tp.name()).m_130938_(sty -> sty.m_178520_(col & 0xFFFFFF).m_131136_(true)),
                        tp.completed() ? tr("top.done_tip")
                                : tr("top.row_tip", tp.done(), c.total())));
            }
        }
    }

    /** The same leaderboard, folded into a pill in the pill row — for the windows
     * too narrow to carry it as a column. Hovering lists the top three. */
    private void topPill(GuiGraphics g, CollectionsViewS2C.ColView c, int x, int y, int mx, int my) {
        List<CollectionsViewS2C.Top> top = view.top(c.id());
        Component label = top.isEmpty() ? tr("top.none") : tr("top");
        // Up to three faces, 10 px each, follow the label.
        int n = Math.min(3, top.size());
        int w = 13 + Math.round(f_96547_.m_92852_(label) * 0.7f) + 5 + n * 10;
        GalaxyUi.card(g, x, y, w, 11, 0xC0101420, RadarArt.fade(ACCENT, 0.45f));
        FancyUi.icon(g, 7, x + 2, y + 1, 9, ACCENT);
        FancyUi.small(g, label, x + 13, y + 3, 0.7f, top.isEmpty() ? 0xFF8A93AC : ACCENT);
        // Faces start 3 px after the label's scaled width.
        int fx = x + 13 + Math.round(f_96547_.m_92852_(label) * 0.7f) + 3;
        for (int i = 0; i < n; i++) PlayerFaceRenderer.m_280354_(g, skin(top.get(i)), fx + i * 10, y + 1, 9);

        // The tooltip appears only when there is at least one entry.
        if (n > 0 && GalaxyUi.inside(mx, my, x, y, w, 11)) {
            List<Component> tip = new ArrayList<>();
            tip.add(tr("top").m_130938_(sty -> sty.m_178520_(ACCENT)));
            for (int i = 0; i < n; i++) {
                CollectionsViewS2C.Top tp = top.get(i);
                int col = medal(i);
                tip.add(Component.m_237113_((i + 1) + ". " + tp.name() + " · ")
                        .m_130938_(sty -> sty.m_178520_(col & 0xFFFFFF))
                        .m_7220_(tp.completed() ? tr("top.done_tip")
                                : tr("top.row_tip", tp.done(), c.total())));
            }
            hits.tooltip(tip);
        }
    }

    /** Drops in from above when something just happened. */
    private void toast(GuiGraphics g, int x, int y, int w, float t, long now) {
        // Timeline: slides in over 0.25 s, holds until 3.2 s, fades over 0.4 s, and is cleared
        // after 3.6 s. Example: age 3.4 s gives out 0.5.
        if (toast == null) return;
        float age = (now - toastAt) / 1000f;
        if (age > 3.6f) { toast = null; return; }
        float in = RadarArt.ease(age / 0.25f);
        float out = age > 3.2f ? 1f - (age - 3.2f) / 0.4f : 1f;
        int color = toastOk ? GOOD : 0xFFFF7A7A;
        // Only the first line of the message is shown.
        String first = toast.getString().split("\n", 2)[0];
        // Only the text before the first newline is shown.
        Component line = Component.m_237113_(first);
        // Width follows the text at 0.8 scale plus 26 px, capped at w - 20.
        int tw = Math.min(w - 20, Math.round(f_96547_.m_92852_(line) * 0.8f) + 26);
        int tx = x + (w - tw) / 2;
        // The toast slides from 12 px above the panels to 4 px inside them.
        int ty = y - 12 + Math.round(16 * in);
        g.m_280168_().m_85836_();
        // Lifted to z 400 so it draws over items and the preview.
        g.m_280168_().m_252880_(0, 0, 400);
        GalaxyUi.card(g, tx, ty, tw, 14, RadarArt.fade(0xF0101420, out), RadarArt.fade(color, out));
        FancyUi.icon(g, toastOk ? 8 : 1,
                tx + 3, ty + 2, 10, RadarArt.fade(color, out));
        FancyUi.smallClipped(g, line, tx + 16, ty + 4, tw - 20, 0.8f, RadarArt.fade(0xFFFFFFFF, out));
        g.m_280168_().m_85849_();
    }

    // ===== input =====

    private void complete(CollectionsViewS2C.ColView c, CollectionsViewS2C.SetView s) {
        // Optimistic "sending…" until the server answers.
        pending.put(c.id() + "/" + s.id(), Util.m_137550_() + 4000L);
        // The pending entry is added before sending with a 4000 ms deadline; onView clears every
        // entry, so any reply from the server re-enables all claim buttons.
        CollectionsClient.send((byte) 1, c.id(), s.id());
        sound(SoundEvents.f_12490_.m_203334_(), 1.0f);
    }

    /**
     * Plays a UI sound at the given pitch.
     */
    private void sound(SoundEvent e, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(e, pitch));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A left press on the preview drawn last frame goes to rewardView first; if it declines,
        // the press falls through to the click areas from hits.
        if (button == 0 && rvW > 0 && GalaxyUi.inside(mx, my, rvX, rvY, rvW, rvH)) {
            rvPressed = rewardView.mouseClicked(mx, my, 0, false);
            if (rvPressed) return true;
        }
        // Only the left button reaches the registered click areas.
        if (button == 0 && hits.click(mx, my)) return true;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Drags go to the preview only while a press on it is active.
        if (rvPressed && rewardView.mouseDragged(mx, my)) return true;
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Ending a preview press always consumes the release; mouseReleased reports whether the
        // model was turned.
        if (button == 0 && rvPressed) {
            rvPressed = false;
            boolean moved = rewardView.mouseReleased(0);
            // A press that never turned the model is a click on it: open the full
            // armor preview.
            CollectionsViewS2C.ColView c = current();
            // The sound plays only when openWith reports that it opened.
            if (!moved && c != null && ArmorPreviewScreen.openWith(this, c.name(), c.rewardItems())) {
                sound(SoundEvents.f_12490_.m_203334_(), 1.3f);
            }
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The wheel goes to the preview first, then the set grid at 24 px per notch, then the
        // roster at 20 px; sets() and list() clamp the results on the next frame.
        if (rvW > 0 && rewardView.mouseScrolled(mx, my, delta)) return true;
        if (GalaxyUi.inside(mx, my, setsX, setsY, setsW, setsH)) {
            scrollTarget -= (float) delta * 24f;
            return true;
        }
        // This rectangle matches the roster bounds used in render: 26 px below the panel top and
        // ph - 38 tall.
        if (GalaxyUi.inside(mx, my, px, py + 26, listW, ph - 38)) {
            listScroll -= (float) delta * 20f;
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Up (265) / down (264) arrow keys walk the roster.
        if (key == 265 || key == 264) {
            // i stays 0 when the selection is not in the list, so the arrows then move from the
            // first entry.
            int i = 0;
            for (int k = 0; k < view.list.size(); k++) if (view.list.get(k).id().equals(selectedId)) i = k;
            // Clamped at both ends, so up on the first entry and down on the last do not wrap.
            int next = Mth.m_14045_(i + (key == 265 ? -1 : 1), 0, Math.max(0, view.list.size() - 1));
            if (!view.list.isEmpty()) select(view.list.get(next).id(), true);
            return true;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A key matching this key mapping from the client options closes the screen, the same
        // action as the close button.
        if (mc.f_91066_.f_92092_.m_90832_(key, scan)) { m_7379_(); return true; }
        return super.m_7933_(key, scan, modifiers);
    }
}
