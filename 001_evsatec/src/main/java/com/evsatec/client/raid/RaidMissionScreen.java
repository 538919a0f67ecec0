/*
 * Client-side mission menu that mirrors raid data pushed by the server and sends the player's
 * choices back. The static receive() stores each RaidMenuS2C message in static fields. It then
 * either re-syncs the open screen or opens a new one, and it closes the menu when an empty mission
 * list arrives during a raid. Instance fields hold what only this client sees: the selected index
 * and tier, the list scroll, the invite popup and the rewards overlay. The input handlers and the
 * per-call update send action bytes over GalaxyNetwork. Drawing and click handling both call the
 * same layout methods, so hit boxes line up with what is drawn.
 */
package com.evsatec.client.raid;

import com.evsatec.client.RaidPortrait;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.RaidMenuC2S;
import com.evsatec.net.RaidMenuS2C;
import com.mojang.math.Axis;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Mission selection menu. Left: raid/trial tabs, a scrollable mission list and
 * the party box (invite/accept/leave). Right panel: the selected mission's
 * brief — an illustrated banner with the enemy models, victory/defeat
 * conditions, difficulty stars, time limit, enemies and a rewards overlay.
 * Bottom bar: Confirm/Back and a controls line.
 *
 * Mission texts come from the server; this screen adds only its own labels.
 */
public class RaidMissionScreen extends Screen {

    // palette (ARGB)
    private static final int GREEN      = 0xFF2E9E5E;
    private static final int GREEN_DARK = 0xFF145A36;
    private static final int PANEL_TOP  = 0xE8238A5C;
    private static final int PANEL_BOTTOM = 0xE8146045;
    private static final int BOX        = 0xA0103E2C;
    private static final int ORANGE     = 0xFFFFB13D;
    private static final int YELLOW_TOP = 0xFFFFE85C;
    private static final int YELLOW_BOTTOM = 0xFFF2BE1A;
    private static final int CYAN       = 0xFF55E6FF;

    /**
     * Height of one mission row. Both the list and its click test advance by ROW_H + 3, so rows
     * sit 21 px apart.
     */
    private static final int ROW_H = 18;
    /**
     * Height of a reward card. The overlay advances 24 px per card, so cards have a 2 px gap
     * between them.
     */
    private static final int REWARD_ROW = 22;

    // item icon cache keyed by item id, reused by the reward rows and their tooltips
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    /**
     * Static so the latest server snapshot outlives any one screen instance. receive() writes it,
     * and every method first copies it into a local before checking for null.
     */
    @Nullable private static RaidMenuS2C data;
    private static long  receivedMs;
    private static String noticeText = "";
    private static int    noticeColor = 0xFFFFFF;
    /**
     * Starts far in the past so that toast()'s age test, age > 3200, hides the notice until one is
     * posted.
     */
    private static long   noticeMs = -100_000L;

    /**
     * 1 shows raids and 2 shows trials. Because it is static, a reopened menu starts on the tab
     * used last.
     */
    private static byte section = 1;

    /**
     * An index into data.missions, not into the filtered view. The view holds such indices, which
     * is why view().contains(selected) works.
     */
    private int   selected;
    /**
     * Id of the selected mission. sync() looks it up again, so a new snapshot with reordered
     * missions keeps the same mission selected.
     */
    private String selectedId = "";
    /**
     * Last leader pick seen from the server. A member follows the leader only when this value
     * changes.
     */
    private String leaderSeen = "";
    private int   tier;
    private int   scroll;
    private boolean invitePopup;
    private boolean rewardsOpen;
    private int  rewardsTier;
    private int  rewardsScroll;
    /** Mission the rewards overlay was opened for; the overlay closes when the selection changes. */
    private String rewardsMission = "";
    /**
     * openedMs is set when the screen is built and drives the 260 ms slide-in. rewardsOpenedMs
     * drives the overlay's own 160 ms slide.
     */
    private long rewardsOpenedMs, openedMs = System.currentTimeMillis();
    private long lastRefreshMs = System.currentTimeMillis();
    private long lastSelectMs;
    /**
     * Last "id#tier" key sent as action 1. It is compared with key() so the same selection is not
     * sent twice.
     */
    private String sentSelection = "";

    public RaidMissionScreen() {
        super(Component.m_237115_("evsatec.raid.menu.title"));
    }

    // ── sync ────────────────────────────────────────────────────────────────────

    public static void receive(RaidMenuS2C msg) {
        // An empty mission list while inRaid is the signal to close the menu. In that case the
        // stored data and the notice are left untouched.
        Minecraft mc = Minecraft.m_91087_();
        // no missions while in a raid → close the menu (mission launched)
        if (msg.missions.isEmpty() && msg.inRaid) {
            if (mc.f_91080_ instanceof RaidMissionScreen) mc.m_91152_(null);
            return;
        }
        data = msg;
        receivedMs = System.currentTimeMillis();
        if (!msg.notice.isEmpty()) {
            noticeText = RaidText.of(msg.notice);
            // A notice colour of 0 means none was given, so the text falls back to white.
            noticeColor = msg.noticeColor == 0 ? 0xFFFFFF : msg.noticeColor;
            noticeMs = receivedMs;
        }
        if (mc.f_91080_ instanceof RaidMissionScreen screen) {
            // When the message does not ask to open the menu, section 0 is passed, so sync()
            // leaves the current tab alone.
            screen.sync(false, msg.open ? msg.section : (byte) 0);
        } else if (msg.open && mc.f_91080_ == null) {
            RaidMissionScreen screen = new RaidMissionScreen();
            mc.m_91152_(screen);
            screen.sync(true, msg.section);
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.0f, 0.9f));
        }
    }

    private void sync(boolean first, byte requested) {
        RaidMenuS2C d = data;
        // No snapshot or no missions means there is nothing to select. render() shows the loading
        // text instead.
        if (d == null || d.missions.isEmpty()) return;
        // Only 1 and 2 name a tab. Any other byte, such as the 0 passed for plain updates, means
        // "keep the current section".
        boolean asked = requested == 1 || requested == 2;
        if (asked) section = requested;
        // The previous selection is found again by id. If the mission has gone, the stale index
        // stays and fixSelection() clamps it.
        int prev = indexOf(selectedId);
        if (prev >= 0) selected = prev;
        // follow the leader's pick on open, and for members whenever it changes
        boolean follow = !d.selected.isEmpty()
                && (first || !d.leader && !d.selected.equals(leaderSeen));
        leaderSeen = d.selected;
        if (follow) {
            int sel = indexOf(d.selected);
            if (sel >= 0) {
                // an explicitly asked section wins over following into the other one
                boolean other = !inSection(d.missions.get(sel));
                // When the followed mission sits in the other tab and a tab was asked for
                // explicitly, the follow is skipped entirely, tier included.
                if (!other || !asked) {
                    selected = sel;
                    tier = d.selectedTier;
                    // switch to the section of the followed mission
                    if (other) section = d.missions.get(sel).trial() ? (byte) 2 : (byte) 1;
                }
            }
        }
        // opened on an empty section → show the other one
        if (first && !asked && view().isEmpty())
            section = section == 2 ? (byte) 1 : (byte) 2;
        // Clamps the index into the current tab and the tier into the mission's tier range. This
        // refreshes selectedId before ensureVisible() scrolls to it.
        fixSelection();
        // Marks the followed selection as already sent, so the leader's per-call update does not
        // echo it straight back as action 1.
        if (first) sentSelection = key();
        ensureVisible();
    }

    /**
     * Linear search over the mission list. Null, empty or unknown ids give -1, which callers treat
     * as "not found".
     */
    private int indexOf(String id) {
        RaidMenuS2C d = data;
        if (d == null || id == null || id.isEmpty()) return -1;
        for (int i = 0; i < d.missions.size(); i++)
            if (d.missions.get(i).id().equals(id)) return i;
        return -1;
    }

    /**
     * A mission belongs to tab 2 exactly when it is a trial. Every other mission belongs to tab 1.
     */
    private static boolean inSection(RaidMenuS2C.Mission m) {
        return m.trial() == (section == 2);
    }

    /** indices (into d.missions) visible in the current section */
    private List<Integer> view() {
        List<Integer> out = new ArrayList<>();
        RaidMenuS2C d = data;
        if (d == null) return out;
        for (int i = 0; i < d.missions.size(); i++)
            if (inSection(d.missions.get(i))) out.add(i);
        return out;
    }

    /**
     * Counts raids or trials across all missions for the tab labels, whichever tab is shown.
     */
    private int count(boolean trials) {
        RaidMenuS2C d = data;
        if (d == null) return 0;
        int n = 0;
        for (var m : d.missions) if (m.trial() == trials) n++;
        return n;
    }

    /** clamp selected/tier into the current section and the mission's tiers */
    private void fixSelection() {
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return;
        selected = Mth.m_14045_(selected, 0, d.missions.size() - 1);
        List<Integer> v = view();
        // Runs only when the tab has missions and the current index is outside it. The first
        // playable mission wins, otherwise the first one. For example, view [3, 5, 8] where only 5
        // is playable picks 5.
        if (!v.isEmpty() && !v.contains(selected)) {
            // playable mission of the section beats a locked one
            int pick = v.get(0);
            for (int i : v) if (d.missions.get(i).playable()) { pick = i; break; }
            selected = pick;
        }
        selectedId = d.missions.get(selected).id();
        // Math.max(0, …) keeps the upper bound at 0 for a mission with no tiers, so the tier
        // becomes 0 rather than -1.
        tier = Mth.m_14045_(tier, 0, Math.max(0, mission().tiers().size() - 1));
    }

    /**
     * Does not touch the tier. Callers clamp it against the newly selected mission's tier list
     * right after.
     */
    private void select(int index) {
        selected = index;
        RaidMenuS2C d = data;
        if (d != null && index >= 0 && index < d.missions.size())
            selectedId = d.missions.get(index).id();
    }

    /**
     * Switching tabs resets the list scroll and closes the rewards overlay. fixSelection() then
     * moves the selection into the new tab.
     */
    private void setSection(byte s) {
        if (s == section) return;
        section = s;
        scroll = 0;
        rewardsOpen = false;
        fixSelection();
        ensureVisible();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.2f, 0.7f));
    }

    /**
     * Action bytes as used here: 0 refresh, 1 leader selection with tier, 2 confirm, 3 invite a
     * name, 4 accept and 5 decline the pending invite, 6 leave the party.
     */
    private static void send(byte action, String arg, int value) {
        GalaxyNetwork.CHANNEL.sendToServer(new RaidMenuC2S(action, arg, value));
    }

    private static void click() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.m_203334_(), 1.0f));
    }

    /**
     * Clamps the index but assumes data is set and the list is not empty. Every caller checks that
     * first, or runs only after render() has returned early for that case.
     */
    private RaidMenuS2C.Mission mission() {
        RaidMenuS2C d = data;
        return d.missions.get(Mth.m_14045_(selected, 0, d.missions.size() - 1));
    }

    /** "id#tier" of the current selection, or "" without missions */
    private String key() {
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return "";
        return mission().id() + "#" + tier;
    }

    // ── layout ──────────────────────────────────────────────────────────────────

    private int margin() { return 8; }
    /**
     * For example, a 480 px wide screen gives 182 px, while a 1000 px screen is capped at 240.
     */
    private int listW()  { return Mth.m_14045_((int) (this.f_96543_ * 0.38f), 160, 240); }
    private int listTop() { return 62; }

    /**
     * Header of 16 px, 11 px per member (at least one row), 20 px for the buttons, plus 16 px when
     * an invite is pending. For example, three members and an invite give 16 + 33 + 20 + 16 = 85.
     */
    private int partyH() {
        RaidMenuS2C d = data;
        int rows = d == null ? 1 : Math.max(1, d.party.size());
        int invite = d != null && !d.inviteFrom.isEmpty() ? 16 : 0;
        return 16 + rows * 11 + 20 + invite;
    }

    /**
     * The list ends 6 px above the party box, which itself ends 26 px above the screen bottom.
     */
    private int listBottom() { return this.f_96544_ - 26 - partyH() - 6; }
    /**
     * For example, a 300 px tall screen with three members: listBottom = 300 - 26 - 69 - 6 = 199,
     * and (199 - 62) / 21 = 6 rows. Never fewer than 1.
     */
    private int visibleRows() { return Math.max(1, (listBottom() - listTop()) / (ROW_H + 3)); }

    /**
     * The brief panel starts 10 px right of the list and fills the rest of the width up to the
     * margin.
     */
    private int panelX() { return margin() + listW() + 10; }
    private int panelY() { return 30; }
    private int panelW() { return this.f_96543_ - panelX() - margin(); }
    private int panelH() { return this.f_96544_ - panelY() - 26; }

    /**
     * Scrolls just enough to show the selected row. For example, 6 visible rows, scroll 0 and the
     * selection at view position 8 give scroll 3. A selection outside the view counts as position
     * 0.
     */
    private void ensureVisible() {
        RaidMenuS2C d = data;
        if (d == null) return;
        List<Integer> v = view();
        int rows = visibleRows();
        int pos = Math.max(0, v.indexOf(selected));
        if (pos < scroll) scroll = pos;
        if (pos >= scroll + rows) scroll = pos - rows + 1;
        // The final clamp keeps a partial last page from showing empty rows once the view shrinks.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, v.size() - rows));
    }

    // ── input ───────────────────────────────────────────────────────────────────

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        // Every 4 seconds an action 0 asks the server for a fresh snapshot, which arrives through
        // receive().
        long now = System.currentTimeMillis();
        if (now - lastRefreshMs > 4000) {   // periodic refresh request
            lastRefreshMs = now;
            send((byte) 0, "", 0);
        }
        RaidMenuS2C d = data;
        // Only the leader reports selection changes, and at most once per 250 ms. Stepping quickly
        // through several rows sends the one current when the gap has passed. A later call picks
        // up the final pick, because the key still differs from sentSelection.
        if (d != null && d.leader && !d.missions.isEmpty()
                && !key().equals(sentSelection) && now - lastSelectMs > 250) {
            sentSelection = key();
            lastSelectMs = now;
            send((byte) 1, mission().id(), tier);
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        RaidMenuS2C d = data;
        // The open overlay consumes every key and returns true, so nothing behind it moves. Escape
        // or R closes it, left and right change the shown tier, and up, down and paging scroll the
        // rewards.
        if (rewardsOpen) {
            switch (key) {
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, org.lwjgl.glfw.GLFW.GLFW_KEY_R -> closeRewards();
                case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT, org.lwjgl.glfw.GLFW.GLFW_KEY_A -> rewardsTierStep(-1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT, org.lwjgl.glfw.GLFW.GLFW_KEY_D -> rewardsTierStep(1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_UP, org.lwjgl.glfw.GLFW.GLFW_KEY_W -> scrollRewards(-1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN, org.lwjgl.glfw.GLFW.GLFW_KEY_S -> scrollRewards(1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> scrollRewards(-rewardRows());
                case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> scrollRewards(rewardRows());
                default -> { }
            }
            return true;
        }
        // Skipped while the invite popup is open, so Escape falls through to close just the popup.
        if (d != null && !d.missions.isEmpty() && !invitePopup) {
            boolean leader = d.leader;
            switch (key) {
                // Navigation keys are consumed even for members. The members' version only
                // swallows the key, so it never reaches the base screen.
                case org.lwjgl.glfw.GLFW.GLFW_KEY_UP, org.lwjgl.glfw.GLFW.GLFW_KEY_W -> { if (leader) move(-1); return true; }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN, org.lwjgl.glfw.GLFW.GLFW_KEY_S -> { if (leader) move(1); return true; }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT, org.lwjgl.glfw.GLFW.GLFW_KEY_A -> { if (leader) changeTier(-1); return true; }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT, org.lwjgl.glfw.GLFW.GLFW_KEY_D -> { if (leader) changeTier(1); return true; }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> {
                    setSection(section == 2 ? (byte) 1 : (byte) 2);
                    return true;
                }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE, org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER,
                     org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> { confirm(); return true; }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_R -> {
                    // Rewards only open when the current tab has a mission to show.
                    if (!view().isEmpty()) openRewards();
                    return true;
                }
            }
        }
        if (invitePopup && key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            invitePopup = false;
            return true;
        }
        // Keys not handled here, including Escape without the popup, go to the base screen.
        return super.m_7933_(key, scan, mods);
    }

    private void move(int dir) {
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return;
        List<Integer> v = view();
        if (v.isEmpty()) return;
        // The step stays inside the current tab and stops at either end. For example, view [2, 4,
        // 7] with 7 selected and dir +1 leaves the selection on 7 and returns without a sound.
        int pos = Math.max(0, v.indexOf(selected));
        int next = v.get(Mth.m_14045_(pos + dir, 0, v.size() - 1));
        if (next == selected) return;
        select(next);
        // The old tier is kept when the new mission has enough tiers, otherwise it is clamped to
        // the mission's last tier.
        tier = Mth.m_14045_(tier, 0, Math.max(0, mission().tiers().size() - 1));
        ensureVisible();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.m_203334_(), 1.4f, 0.6f));
    }

    private void changeTier(int dir) {
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return;
        // At least 1, so a mission with no tiers pins the tier at 0.
        int count = Math.max(1, mission().tiers().size());
        int next = Mth.m_14045_(tier + dir, 0, count - 1);
        if (next == tier) return;
        tier = next;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.m_203334_(), 1.7f, 0.6f));
    }

    /** Leader starts the selected mission at the chosen tier. */
    private void confirm() {
        // The checks run in order and the first failure posts a toast: not the leader, mission not
        // playable, level too low. Only when all pass is action 2 sent with the mission id and
        // tier.
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return;
        if (view().isEmpty()) return;
        RaidMenuS2C.Mission m = mission();
        if (!d.leader) { notice(RaidText.tr("evsatec.raid.menu.only_leader_confirm"), 0xFFD54F); return; }
        if (!m.playable()) { notice(RaidText.tr("evsatec.raid.menu.not_available"), 0xFF8A80); return; }
        if (!m.levelOk()) { notice(RaidText.tr("evsatec.raid.menu.min_level", m.minLevel()), 0xFF8A80); return; }
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12496_, 1.2f, 0.6f));
        send((byte) 2, m.id(), tier);
    }

    /**
     * Local notices reuse the same toast fields as server notices, so a newer notice replaces the
     * one on screen.
     */
    private static void notice(String text, int color) {
        noticeText = text;
        noticeColor = color;
        noticeMs = System.currentTimeMillis();
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Over the overlay, wheel up moves one reward row up, the same as the up key.
        RaidMenuS2C d = data;
        if (rewardsOpen) {
            scrollRewards(-(int) Math.signum(delta));   // wheel over the overlay → same as ↑/↓
            return true;
        }
        int shown = view().size();
        // The list scrolls only with the pointer left of the panel and more missions than visible
        // rows. For example, 10 missions and 6 rows allow scroll values 0 through 4.
        if (d != null && mx < panelX() && shown > visibleRows()) {
            scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, shown - visibleRows());
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        RaidMenuS2C d = data;
        // Only left clicks with data go through the custom handling. Other buttons, and clicks
        // before the first snapshot, go to the base screen.
        if (d == null || button != 0) return super.m_6375_(mx, my, button);

        if (rewardsOpen) {
            rewardsClick(mx, my);
            return true;
        }

        // While the popup is open, any click closes it. A click on a name row first sends action 3
        // with that name. Rows start 18 px below the box top with a 13 px step, the same as
        // invitePopup() draws them.
        if (invitePopup) {
            int[] box = inviteBox();
            int y = box[1] + 18;
            for (String name : d.nearby) {
                if (GalaxyUi.inside(mx, my, box[0] + 4, y, box[2] - 8, 12)) {
                    send((byte) 3, name, 0);
                    click();
                    invitePopup = false;
                    return true;
                }
                y += 13;
            }
            invitePopup = false;
            return true;
        }

        // section tabs
        for (boolean trials : new boolean[]{false, true}) {
            int[] t = tabBox(trials);
            if (GalaxyUi.inside(mx, my, t[0], t[1], t[2], t[3])) {
                setSection(trials ? (byte) 2 : (byte) 1);
                return true;
            }
        }

        // mission list (only the missions of the current section have rows)
        int x = margin(), y = listTop();
        List<Integer> v = view();
        // Walks the same visible window as list(), so the y of each row matches its drawn
        // position.
        for (int k = scroll; k < v.size() && k < scroll + visibleRows(); k++) {
            int i = v.get(k);
            if (GalaxyUi.inside(mx, my, x, y, listW(), ROW_H)) {
                // Members' clicks on rows only post a toast telling them the leader picks. The
                // selection does not change.
                if (d.leader) {
                    if (selected != i) {
                        select(i);
                        tier = Mth.m_14045_(tier, 0, Math.max(0, mission().tiers().size() - 1));
                        click();
                    }
                } else {
                    notice(RaidText.tr("evsatec.raid.menu.only_leader_pick"), 0xFFD54F);
                }
                return true;
            }
            y += ROW_H + 3;
        }

        // tier pager arrows + the rewards-panel button (only with a mission shown)
        if (!d.missions.isEmpty() && !v.isEmpty()) {
            int[] pager = pagerBox();
            if (GalaxyUi.inside(mx, my, pager[0], pager[1], 12, 12)) {
                if (d.leader) changeTier(-1);
                return true;
            }
            if (GalaxyUi.inside(mx, my, pager[0] + pager[2] - 12, pager[1], 12, 12)) {
                if (d.leader) changeTier(1);
                return true;
            }
            int[] rb = rewardsButton();
            if (GalaxyUi.inside(mx, my, rb[0], rb[1], rb[2], rb[3])) {
                openRewards();
                return true;
            }
        }

        // party buttons
        for (Hit h : partyButtons()) {
            if (GalaxyUi.inside(mx, my, h.x, h.y, h.w, h.h)) {
                click();
                h.action.run();
                return true;
            }
        }
        // confirm / back
        int[] ok = confirmBox();
        if (GalaxyUi.inside(mx, my, ok[0], ok[1], ok[2], ok[3])) {
            confirm();
            return true;
        }
        int[] back = backBox();
        if (GalaxyUi.inside(mx, my, back[0], back[1], back[2], back[3])) {
            click();
            this.m_7379_();
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * One record serves both partyButtons() hit testing and party() drawing, so the label, colour,
     * box and action always agree.
     */
    private record Hit(int x, int y, int w, int h, String label, int color, Runnable action) {}

    private List<Hit> partyButtons() {
        List<Hit> out = new ArrayList<>();
        RaidMenuS2C d = data;
        if (d == null) return out;
        // y is the top of the party box and bottom is its lower edge. Both are derived from
        // partyH(), so the box grows with members and a pending invite.
        int x = margin(), y = this.f_96544_ - 26 - partyH(), bottom = y + partyH();
        if (!d.inviteFrom.isEmpty()) {
            // The accept and decline buttons sit on the invite strip 36 px above the box bottom,
            // right-aligned in the list width.
            int iy = bottom - 36;
            out.add(new Hit(x + listW() - 96, iy, 46, 12, RaidText.tr("evsatec.raid.menu.accept"),
                    GREEN, () -> send((byte) 4, d.inviteFrom, 0)));
            out.add(new Hit(x + listW() - 48, iy, 46, 12, RaidText.tr("evsatec.raid.menu.decline"),
                    0xFF8A2A2A, () -> send((byte) 5, d.inviteFrom, 0)));
        }
        int by = bottom - 17;
        // Only the leader gets the invite toggle. Leave appears only when the party has more than
        // one member.
        if (d.leader) {
            out.add(new Hit(x + 4, by, 70, 13, RaidText.tr("evsatec.raid.menu.invite"),
                    0xFF2A6FB3, () -> invitePopup = !invitePopup));
        }
        if (d.party.size() > 1)
            out.add(new Hit(x + 78, by, 70, 13, RaidText.tr("evsatec.raid.menu.leave"),
                    0xFF8A2A2A, () -> send((byte) 6, "", 0)));
        return out;
    }

    /**
     * Sits above the party box, 150 px wide at most. It has 13 px per nearby name with room for at
     * least one line, so "nobody near" fits. For example, 2 names give a height of 48. The top is
     * kept at or below 30 px.
     */
    private int[] inviteBox() {
        int w = Math.min(listW(), 150);
        RaidMenuS2C d = data;
        int n = d == null ? 0 : Math.max(1, d.nearby.size());
        int h = 22 + n * 13;
        int x = margin() + 4;
        int y = this.f_96544_ - 26 - partyH() - h - 4;
        return new int[]{x, Math.max(30, y), w, h};
    }

    /**
     * A 92 px box in the panel's top-right corner. Its two end squares act as the tier arrows.
     */
    private int[] pagerBox() {
        int w = 92;
        return new int[]{panelX() + panelW() - w - 6, panelY() + 5, w, 12};
    }

    /**
     * Confirm and Back share a 20 px bar at the bottom-right, whose background bottomBar() draws
     * 168 px from the right edge.
     */
    private int[] confirmBox() {
        return new int[]{this.f_96543_ - 160, this.f_96544_ - 20, 80, 16};
    }

    private int[] backBox() {
        return new int[]{this.f_96543_ - 74, this.f_96544_ - 20, 68, 16};
    }

    // ── render ──────────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // open runs from 0 to 1 over the first 260 ms and feeds the header and panel slide-ins.
        long now = System.currentTimeMillis();
        float open = Mth.m_14036_((now - openedMs) / 260f, 0f, 1f); // opening anim

        background(g, now);
        Font font = this.f_96547_;
        header(g, font, open);

        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.raid.menu.loading"),
                    this.f_96543_ / 2, this.f_96544_ / 2, 0xFFB8C0CC);
            return;
        }

        // rewards open → freeze the hover state under it
        int mx = rewardsOpen ? -1 : mouseX, my = rewardsOpen ? -1 : mouseY;
        // Closes the overlay once the selected mission differs from the one it was opened for, for
        // example after a member follows a new leader pick.
        if (rewardsOpen && !mission().id().equals(rewardsMission)) rewardsOpen = false;

        tabs(g, font, mx, my);
        list(g, font, mx, my, now);
        party(g, font, mx, my, now);
        if (view().isEmpty()) emptyPanel(g, font, open);
        else panel(g, font, mx, my, now, open);
        bottomBar(g, font, mx, my, now);

        // The popup and overlay are drawn after the panels so they cover them. The toast comes
        // last so it stays on top.
        if (invitePopup) invitePopup(g, font, mouseX, mouseY);
        if (rewardsOpen) {
            // pushed forward so the overlay is drawn above the banner's 3D models
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 400);
            rewardsOverlay(g, font, mouseX, mouseY, now);
            g.m_280168_().m_85849_();
        }
        toast(g, font, now);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // drawn by background() instead
    }

    private void background(GuiGraphics g, long now) {
        // gradient + faint moving diagonal stripes
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xF00A1A14, 0xF0040A08);
        int step = 24;
        int off = (int) ((now / 60) % step);
        for (int x = -this.f_96544_; x < this.f_96543_; x += step) {
            int x0 = x + off;
            for (int y = 0; y < this.f_96544_; y += 2) {
                // Each 2 px step down shifts the stripe 1 px right, giving a diagonal. Segments
                // outside the screen are skipped.
                int xx = x0 + y;
                if (xx < 0 || xx >= this.f_96543_) continue;
                g.m_280509_(xx, y, xx + 6, y + 2, 0x0AFFFFFF);
            }
        }
        g.m_280024_(0, this.f_96544_ - 40, this.f_96543_, this.f_96544_, 0x00000000, 0x90000000);
    }

    private void header(GuiGraphics g, Font font, float open) {
        int x = margin() + 14, y = 6;
        // Slides in from 40 px left, with the eased progress reaching 0 px offset once the open
        // animation ends.
        int slide = (int) ((1f - easeOut(open)) * -40);

        // badge + title slide in from the left
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(slide, 0, 0);

        int bw = Math.min(220, listW() + 20);
        // gradient title plate
        roundRect(g, x + 8, y + 3, bw, 18, 0xFF0B140E);
        g.m_280024_(x + 10, y + 5, x + 8 + bw - 2, y + 19, 0xFF6EE06E, 0xFF1F8A3A);
        g.m_280509_(x + 10, y + 5, x + 8 + bw - 2, y + 6, 0x80FFFFFF);
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.raid.menu.title")),
                x + 26, y + 8, 0xFFFFFFFF, true);
        Component sub = Component.m_237115_("evsatec.raid.menu.subtitle");
        // the subtitle shrinks to fit the list width
        float ss = Math.min(1f, (listW() - 32f) / Math.max(1, font.m_92852_(sub)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 26, y + 23, 0);
        g.m_280168_().m_85841_(ss, ss, 1f);
        g.m_280614_(font, sub, 0, 0, 0xFF7CFC72, true);
        g.m_280168_().m_85849_();

        // round badge with an "R" emblem
        circle(g, x + 4, y + 13, 14, 0xFF0B140E);
        circle(g, x + 4, y + 13, 12, 0xFFE8E8E8);
        circle(g, x + 4, y + 13, 10, 0xFF2A6FB3);
        circle(g, x + 4, y + 13, 7, 0xFF8EC9FF);
        g.m_280137_(font, "R", x + 4, y + 9, 0xFF0B2A4A);
        g.m_280168_().m_85849_();
    }

    private void tabs(GuiGraphics g, Font font, int mouseX, int mouseY) {
        for (boolean trials : new boolean[]{false, true}) {
            int[] t = tabBox(trials);
            // The tab is "on" when its kind matches the section, with trials belonging to section
            // 2.
            boolean on = (section == 2) == trials;
            boolean hover = GalaxyUi.inside(mouseX, mouseY, t[0], t[1], t[2], t[3]);
            int accent = trials ? 0xFFFFD54F : 0xFFFF80CB;
            roundRect(g, t[0], t[1], t[2], t[3], on ? accent : 0xFF0B0E12);
            // The active tab shades its accent colour darker toward the bottom. Inactive tabs use
            // fixed greys that lighten on hover.
            int top = on ? lerp(accent & 0xFFFFFF, 0, 0.25f) : hover ? 0x3A3F48 : 0x24272E;
            int bot = on ? lerp(accent & 0xFFFFFF, 0, 0.6f) : hover ? 0x24272E : 0x16181D;
            g.m_280024_(t[0] + 1, t[1] + 1, t[0] + t[2] - 1, t[1] + t[3] - 1,
                    0xFF000000 | top, 0xFF000000 | bot);
            if (on) g.m_280509_(t[0] + 1, t[1] + 1, t[0] + t[2] - 1, t[1] + 2, 0x90FFFFFF);
            String key = trials ? "evsatec.raid.menu.tab_trials" : "evsatec.raid.menu.tab_raids";
            String label = (trials ? "✦ " : "⚔ ") + RaidText.tr(key) + " (" + count(trials) + ")";
            // Labels too wide for the tab are cut 8 px short of its width, with no ellipsis.
            if (font.m_92895_(label) > t[2] - 6) label = font.m_92834_(label, t[2] - 8);
            g.m_280653_(font, on ? GalaxyUi.bold(Component.m_237113_(label))
                            : Component.m_237113_(label), t[0] + t[2] / 2, t[1] + 4,
                    on ? 0xFFFFFFFF : 0xFFB0B4BC);
        }
    }

    private int[] tabBox(boolean trials) {
        // Two equal tabs with a 4 px gap, 19 px above the list. For example, a 182 px list gives
        // 89 px tabs, with the trials tab starting 93 px after the margin.
        int w = (listW() - 4) / 2;
        return new int[]{margin() + (trials ? w + 4 : 0), listTop() - 19, w, 15};
    }

    private void emptyPanel(GuiGraphics g, Font font, float open) {
        int x = panelX(), y = panelY(), w = panelW(), h = panelH();
        int slide = (int) ((1f - easeOut(open)) * 30);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(slide, 0, 0);
        roundRect(g, x - 2, y - 2, w + 4, h + 4, 0xFFE8F0E8);
        roundRect(g, x - 1, y - 1, w + 2, h + 2, 0xFF0B1A12);
        g.m_280024_(x, y, x + w, y + h, PANEL_TOP, PANEL_BOTTOM);
        boolean trials = section == 2;
        String key = trials ? "evsatec.raid.menu.empty_trials" : "evsatec.raid.menu.empty_raids";
        List<FormattedCharSequence> lines = font.m_92923_(
                Component.m_237113_(RaidText.tr(key)), Math.max(60, w - 40));
        // Text lines are 10 px apart, so moving up by lines × 5 centres the block vertically.
        int ty = y + h / 2 - lines.size() * 5;
        for (FormattedCharSequence line : lines) {
            g.m_280364_(font, line, x + w / 2, ty, 0xFFE8F0E8);
            ty += 10;
        }
        g.m_280168_().m_85849_();
    }

    private void list(GuiGraphics g, Font font, int mouseX, int mouseY, long now) {
        RaidMenuS2C d = data;
        int x = margin(), y = listTop(), w = listW();
        List<Integer> v = view();

        // Draws only the rows inside the scroll window. Row y advances by ROW_H + 3, matching the
        // click handler.
        for (int k = scroll; k < v.size() && k < scroll + visibleRows(); k++) {
            int i = v.get(k);
            var m = d.missions.get(i);
            boolean sel = i == selected;
            boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, ROW_H);
            // The selected row shifts 6 px right and hovered rows shift 2 px. The row is narrowed
            // by the same amount, so its right edge stays put.
            int slide = sel ? 6 : (hover ? 2 : 0); // selected rows slide right

            int rx = x + slide;
            // row background; the selected one is orange
            roundRect(g, rx, y, w - slide, ROW_H, 0xFF0B0E12);
            if (sel) {
                g.m_280024_(rx + 1, y + 1, rx + w - slide - 1, y + ROW_H - 1, 0xFFFFC85C, 0xFFFF8A00);
                g.m_280509_(rx + 1, y + 1, rx + w - slide - 1, y + 2, 0x90FFFFFF);
            } else {
                g.m_280024_(rx + 1, y + 1, rx + w - slide - 1, y + ROW_H - 1,
                        hover ? 0xFF5A606C : 0xFF454A55, hover ? 0xFF353943 : 0xFF2A2D35);
                g.m_280509_(rx + 1, y + 1, rx + w - slide - 1, y + 2, 0x30FFFFFF);
            }

            // badge medallion
            int cx = rx + 9, cy = y + ROW_H / 2;
            circle(g, cx, cy, 7, 0xFF0B0E12);
            circle(g, cx, cy, 6, m.playable() ? 0xFFFFE04D : 0xFF8A8F99);
            circle(g, cx, cy, 4, m.playable() ? 0xFF2A1A00 : 0xFF40444D);
            g.m_280137_(font, m.badge(), cx + 1, cy - 4,
                    m.playable() ? 0xFFFFE04D : 0xFFB0B4BC);

            int text = sel ? 0xFF1A1000 : (m.playable() ? 0xFFFFFFFF : 0xFF9AA0AA);
            // Numbers are zero-padded to two digits, for example 7 becomes "07".
            String num = String.format(Locale.ROOT, "%02d", m.number());
            g.m_280056_(font, num, rx + 20, y + 5,
                    sel ? 0xFF3A2400 : 0xFFD0D4DC, false);
            int tx = rx + 20 + font.m_92895_(num) + 6;
            int maxW = w - slide - (tx - rx) - 6;
            String title = RaidText.of(m.title());
            // A locked mission's title is shortened so the "soon" suffix still fits. At least 10
            // px of title are kept, then an ellipsis is added.
            if (!m.playable()) {
                String soon = " · " + RaidText.tr("evsatec.raid.menu.soon");
                if (font.m_92895_(title + soon) > maxW)
                    title = font.m_92834_(title, Math.max(10, maxW - font.m_92895_(soon) - 6)) + "…";
                g.m_280056_(font, title, tx, y + 5, text, false);
                g.m_280056_(font, soon, tx + font.m_92895_(title), y + 5,
                        sel ? 0xFF6A3A00 : 0xFFFF8A80, false);
            } else {
                if (font.m_92895_(title) > maxW) title = font.m_92834_(title, maxW - 6) + "…";
                g.m_280056_(font, title, tx, y + 5, text, false);
            }
            // blinking marker while the mission is in progress
            if (m.busy() && m.playable()) {
                int bx = rx + w - slide - 8;
                boolean on = (now / 400) % 2 == 0;
                g.m_280509_(bx - 3, y + 6, bx + 3, y + 12,
                        on ? 0xFFFF5252 : 0xFF8A1C1C);
            }
            y += ROW_H + 3;
        }
        // scrollbar
        if (v.size() > visibleRows()) {
            int rows = visibleRows();
            // For example, 6 rows give a 6 × 21 - 3 = 123 px track. With 12 missions the thumb is
            // 123 × 6 / 12 = 61 px, and scroll 3 puts its top 62 × 3 / 6 = 31 px down.
            int trackH = rows * (ROW_H + 3) - 3;
            int thumb = Math.max(10, trackH * rows / v.size());
            int thumbY = listTop() + (trackH - thumb) * scroll / Math.max(1, v.size() - rows);
            g.m_280509_(x + w + 2, listTop(), x + w + 4, listTop() + trackH, 0x50000000);
            g.m_280509_(x + w + 2, thumbY, x + w + 4, thumbY + thumb, 0xFFFFD54F);
        }
    }

    private void party(GuiGraphics g, Font font, int mouseX, int mouseY, long now) {
        RaidMenuS2C d = data;
        int x = margin(), y = this.f_96544_ - 26 - partyH(), w = listW(), h = partyH();
        roundRect(g, x, y, w, h, 0xC0080C0A);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 13, 0x6034A060);
        // Safe to call here because render() has already returned when there are no missions.
        // Player limits come from the selected mission.
        RaidMenuS2C.Mission m = mission();
        String counts = RaidText.tr("evsatec.raid.menu.party", d.party.size(), m.maxPlayers())
                + (m.minPlayers() > 1 ? RaidText.tr("evsatec.raid.menu.party_min", m.minPlayers()) : "");
        g.m_280614_(font, GalaxyUi.bold(Component.m_237113_(counts)), x + 5, y + 3, 0xFFFFFFFF, true);

        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        int ly = y + 16;
        for (RaidMenuS2C.Member mem : d.party) {
            PlayerFaceRenderer.m_280354_(g, skinOf(connection, mem.name()), x + 5, ly, 8);
            if (!mem.online()) g.m_280509_(x + 5, ly, x + 13, ly + 8, 0xB0101010); // offline tint
            g.m_280056_(font, mem.name(), x + 17, ly, mem.online() ? 0xFFFFFFFF : 0xFF8A8F99, false);
            int nx = x + 17 + font.m_92895_(mem.name()) + 4;
            if (mem.leader()) g.m_280056_(font, "♛", nx, ly, 0xFFFFD54F, false);
            g.m_280168_().m_85836_();
            String info = RaidText.of(mem.info());
            // The info text is drawn at 0.7 scale, so its scaled width is subtracted to
            // right-align it 5 px inside the box.
            g.m_280168_().m_252880_(x + w - 5 - font.m_92895_(info) * 0.7f, ly + 1, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            g.m_280056_(font, info, 0, 0, 0xFF9AA3BE, false);
            g.m_280168_().m_85849_();
            ly += 11;
        }
        // pending invite from another player
        if (!d.inviteFrom.isEmpty()) {
            int iy = y + h - 36;
            // The invite strip pulses between two alphas every 500 ms while an invite is pending.
            g.m_280509_(x + 2, iy - 2, x + w - 2, iy + 14, (now / 500) % 2 == 0 ? 0x80305020 : 0x60305020);
            String inv = RaidText.tr("evsatec.raid.menu.invites_you", d.inviteFrom);
            // The invite text is cut to leave 104 px for the accept and decline buttons on the
            // same strip.
            if (font.m_92895_(inv) > w - 104) inv = font.m_92834_(inv, w - 108) + "…";
            g.m_280056_(font, inv, x + 5, iy + 2, 0xFFFFE08A, false);
        }
        // buttons
        for (Hit hit : partyButtons()) {
            String label = hit.label();
            int color = hit.color();
            boolean hover = GalaxyUi.inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h());
            roundRect(g, hit.x(), hit.y(), hit.w(), hit.h(), 0xFF0B0E12);
            g.m_280024_(hit.x() + 1, hit.y() + 1, hit.x() + hit.w() - 1, hit.y() + hit.h() - 1,
                    lighten(color, hover ? 0.35f : 0.15f), color);
            g.m_280137_(font, label, hit.x() + hit.w() / 2, hit.y() + (hit.h() - 8) / 2, 0xFFFFFFFF);
        }
    }

    private void invitePopup(GuiGraphics g, Font font, int mouseX, int mouseY) {
        RaidMenuS2C d = data;
        int[] b = inviteBox();
        roundRect(g, b[0] - 1, b[1] - 1, b[2] + 2, b[3] + 2, 0xFF0B0E12);
        g.m_280024_(b[0], b[1], b[0] + b[2], b[1] + b[3], 0xF0183A2A, 0xF00E2419);
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.raid.menu.invite_nearby")),
                b[0] + 5, b[1] + 5, 0xFFFFFFFF, true);
        int y = b[1] + 18;
        // With no nearby players only a hint line is drawn. The click handler then finds no name
        // rows, and a click just closes the popup.
        if (d.nearby.isEmpty()) {
            g.m_280056_(font, RaidText.tr("evsatec.raid.menu.nobody_near"),
                    b[0] + 6, y + 2, 0xFF9AA3BE, false);
            return;
        }
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        for (String name : d.nearby) {
            boolean hover = GalaxyUi.inside(mouseX, mouseY, b[0] + 4, y, b[2] - 8, 12);
            if (hover) g.m_280509_(b[0] + 4, y, b[0] + b[2] - 4, y + 12, 0x60FFFFFF);
            PlayerFaceRenderer.m_280354_(g, skinOf(connection, name), b[0] + 6, y + 2, 8);
            g.m_280056_(font, name, b[0] + 18, y + 2, 0xFFFFFFFF, false);
            y += 13;
        }
    }

    private void panel(GuiGraphics g, Font font, int mouseX, int mouseY, long now, float open) {
        RaidMenuS2C d = data;
        RaidMenuS2C.Mission m = mission();
        // t is null when the mission has no tiers. Stars, time limit, pager label and halo all
        // fall back to placeholders then.
        RaidMenuS2C.Tier t = m.tiers().isEmpty() ? null
                : m.tiers().get(Mth.m_14045_(tier, 0, m.tiers().size() - 1));
        int x = panelX(), y = panelY(), w = panelW(), h = panelH();

        int slide = (int) ((1f - easeOut(open)) * 30);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(slide, 0, 0);

        // outer glow + frame, gradient panel
        roundRect(g, x - 2, y - 2, w + 4, h + 4, 0xFFE8F0E8);
        roundRect(g, x - 1, y - 1, w + 2, h + 2, 0xFF0B1A12);
        g.m_280024_(x, y, x + w, y + h, PANEL_TOP, PANEL_BOTTOM);
        // mini "bolts" on the corners
        circle(g, x + w - 1, y, 3, 0xFFE8F0E8);
        circle(g, x, y + h - 1, 3, 0xFFE8F0E8);

        // ── top row: mission number badge + min-level pill ────────────────────
        String num = RaidText.tr("evsatec.raid.menu.number",
                String.format(Locale.ROOT, "%02d", m.number()));
        roundRect(g, x + 4, y + 4, font.m_92895_(num) + 12, 12, 0xFF101410);
        g.m_280056_(font, num, x + 10, y + 6, ORANGE, false);
        int[] pg = pagerBox();
        if (m.minLevel() > 0) {
            String lv = RaidText.tr("evsatec.raid.menu.min_level", m.minLevel());
            int lvx = x + 4 + font.m_92895_(num) + 12 + 4;
            int lvw = font.m_92895_(lv) + 12;
            // The min-level pill is drawn only when it ends at least 4 px before the tier pager.
            // Otherwise it is dropped.
            if (lvx + lvw < pg[0] - 4) {
                roundRect(g, lvx, y + 4, lvw, 12, m.levelOk() ? 0xFF0F3A22 : 0xFF4A1010);
                g.m_280056_(font, lv, lvx + 6, y + 6,
                        m.levelOk() ? 0xFF7CFC72 : ((now / 500) % 2 == 0 ? 0xFFFF6E6E : 0xFFFFB0B0), false);
            }
        }

        // ── right: tier pager (‹ NAME 3/6 ›) ──────────────────────────────────
        roundRect(g, pg[0], pg[1], pg[2], pg[3], 0xFF101410);
        boolean canPick = d.leader;
        // The arrows are orange only for the leader and only when a step that way exists. Members
        // always see them grey.
        int arrowL = canPick && tier > 0 ? ORANGE : 0xFF5A5F68;
        int arrowR = canPick && t != null && tier < m.tiers().size() - 1 ? ORANGE : 0xFF5A5F68;
        g.m_280056_(font, "◀", pg[0] + 3, pg[1] + 2, arrowL, false);
        g.m_280056_(font, "▶", pg[0] + pg[2] - 9, pg[1] + 2, arrowR, false);
        String tierLabel = t == null ? "-"
                : RaidText.of(t.name()) + " " + (tier + 1) + "/" + m.tiers().size();
        g.m_280137_(font, tierLabel, pg[0] + pg[2] / 2, pg[1] + 2,
                t == null ? 0xFFFFFFFF : (0xFF000000 | t.color()));

        // ── big marquee title ────────────────────────────────────────────────
        int ty = y + 20;
        roundRect(g, x + 4, ty, w - 8, 16, 0xFF201A00);
        g.m_280024_(x + 5, ty + 1, x + w - 5, ty + 15, YELLOW_TOP, YELLOW_BOTTOM);
        g.m_280509_(x + 5, ty + 1, x + w - 5, ty + 2, 0xA0FFFFFF);
        Component title = GalaxyUi.bold(Component.m_237113_(RaidText.of(m.title())));
        // long titles shrink to fit instead of spilling over the borders
        float ts = Math.min(1f, (w - 20f) / Math.max(1, font.m_92852_(title)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2f, ty + 4 + (1f - ts) * 4f, 0);
        g.m_280168_().m_85841_(ts, ts, 1f);
        g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, 0xFF1A1200, false);
        g.m_280168_().m_85849_();

        // ── illustrated banner ────────────────────────────────────────────────
        int by = ty + 20;
        // The banner takes 27 % of the panel height, limited to 40–74 px. For example, a 244 px
        // panel gives 65.
        int bh = Mth.m_14045_((int) (h * 0.27f), 40, 74);
        banner(g, font, m, x + 4, by, w - 8, bh, now, mouseX, mouseY);

        // ── conditions: victory/bonus, then defeat ──────────────────────────────
        int cy = by + bh + 6;
        // 44 px at the panel bottom are kept for the difficulty row, enemies and rewards button.
        // Both condition boxes stop at maxY, 4 px above that block.
        int bottomBlock = 44; // diff/time + enemies + rewards row
        int maxY = y + h - bottomBlock - 4;
        // Bonus seconds become whole minutes, and {bonus} shows at least 1. For example, 90 s
        // gives 1, and 30 s gives 0, shown as 1.
        int bonusMin = t == null ? 0 : t.bonusSeconds() / 60;
        List<Line> victory = new ArrayList<>();
        for (String s : m.victory()) victory.add(new Line(RaidText.of(s), 0xFFFFFFFF));
        for (String s : m.bonus())
            victory.add(new Line(RaidText.of(s).replace("{bonus}", Integer.toString(Math.max(1, bonusMin))), CYAN));
        // conditions() returns the bottom of the victory box. The defeat box starts 4 px below it
        // and is skipped when its header no longer fits above maxY.
        cy = conditions(g, font, RaidText.tr("evsatec.raid.menu.victory"), victory,
                x + 4, cy, w - 8, maxY);
        List<Line> defeat = new ArrayList<>();
        for (String s : m.defeat()) defeat.add(new Line(RaidText.of(s), 0xFFFFFFFF));
        conditions(g, font, RaidText.tr("evsatec.raid.menu.defeat"), defeat,
                x + 4, cy + 4, w - 8, maxY);

        // ── bottom block: difficulty stars + time limit (left), enemies, rewards
        int ry = y + h - bottomBlock;

        // difficulty stars + time-limit card
        String diffLabel = RaidText.tr("evsatec.raid.menu.difficulty");
        g.m_280056_(font, diffLabel, x + 6, ry + 3, ORANGE, true);
        int sx = x + 6 + font.m_92895_(diffLabel) + 6;
        // Seven stars 9 px apart plus 8 px padding, 71 px in total. rewardsButton() repeats this
        // geometry to find where the row ends, so the two must change together.
        int starsW = 7 * 9 + 8;
        roundRect(g, sx, ry, starsW, 13, 0xFF0D2A1E);
        for (int i = 0; i < 7; i++) {
            boolean on = t != null && i < t.stars();
            g.m_280056_(font, on ? "★" : "☆", sx + 5 + i * 9, ry + 3,
                    on ? 0xFFFFFFFF : 0xFF6E8A7C, false);
        }
        int lx = sx + starsW + 8;
        String limitLabel = RaidText.tr("evsatec.raid.menu.time_limit");
        g.m_280056_(font, limitLabel, lx, ry + 3, ORANGE, true);
        String limit = t == null ? "--" : clock(t.timeLimitSeconds());
        int tx = lx + font.m_92895_(limitLabel) + 6;
        roundRect(g, tx, ry, Math.max(38, font.m_92895_(limit) + 14), 13, 0xFF0D2A1E);
        g.m_280056_(font, limit, tx + 7, ry + 3, 0xFFFFFFFF, false);

        // enemies row
        int ey = ry + 16;

        // rewards button: pulsing golden halo while the tier can drop a form
        int[] rb = rewardsButton();
        // The panel is drawn shifted by slide during the opening animation, while rewardsButton()
        // returns unshifted boxes. The hover test adds slide to match what is drawn.
        boolean hoverR = GalaxyUi.inside(mouseX, mouseY, rb[0] + slide, rb[1], rb[2], rb[3]);
        // The halo shows only when the tier has a non-bonus form reward, even at 0 % chance. Its
        // alpha swings between 0x40 and 0xD0.
        if (t != null && formChance(t) >= 0f) {
            float pulse = (float) (0.5 + 0.5 * Math.sin(now / 260.0));
            roundRect(g, rb[0] - 2, rb[1] - 2, rb[2] + 4, rb[3] + 4,
                    ((int) (0x40 + 0x90 * pulse) << 24) | 0xFFE85C);
        }
        roundRect(g, rb[0], rb[1], rb[2], rb[3], 0xFF201A00);
        g.m_280024_(rb[0] + 1, rb[1] + 1, rb[0] + rb[2] - 1, rb[1] + rb[3] - 1,
                hoverR ? 0xFFFFF6B0 : YELLOW_TOP, hoverR ? 0xFFFFCF55 : YELLOW_BOTTOM);
        g.m_280509_(rb[0] + 1, rb[1] + 1, rb[0] + rb[2] - 1, rb[1] + 2, 0xA0FFFFFF);
        g.m_280056_(font, rewardsLabel(), rb[0] + 10, rb[1] + 4, 0xFF1A1200, false);

        // enemies (between the tier block and the rewards button)
        String enemiesLabel = RaidText.tr("evsatec.raid.menu.enemies");
        g.m_280056_(font, enemiesLabel, x + 6, ey + 8, ORANGE, true);
        int px = x + 6 + font.m_92895_(enemiesLabel) + 6;
        int size = 24;
        // When the button has moved down onto the enemies row (its y is more than 8 px below the
        // row top), faces must stop 4 px before it. Otherwise they may run to the panel edge.
        int facesEnd = rb[1] > ry + 8 ? rb[0] - 4 : x + w - 4;
        for (int i = 0; i < m.enemies().size(); i++) {
            var e = m.enemies().get(i);
            int fx = px + i * (size + 3);
            // Faces are 27 px apart. Drawing stops at the first face that would cross facesEnd, so
            // later enemies are left out.
            if (fx + size > facesEnd) break;
            enemyFace(g, font, e, fx, ey, size, now, mouseX, mouseY);
        }

        // player count, right-aligned under the banner
        String players = m.minPlayers() == m.maxPlayers()
                ? RaidText.tr("evsatec.raid.menu.players", m.minPlayers())
                : RaidText.tr("evsatec.raid.menu.players_range", m.minPlayers(), m.maxPlayers());
        int pw = font.m_92895_(players);
        g.m_280168_().m_85836_();
        // Right-aligned at 0.75 scale just below the banner, across from the condition boxes.
        g.m_280168_().m_252880_(x + w - 8 - pw * 0.75f, by + bh + 7, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, players, 0, 0, 0xFFD8F0E0, true);
        g.m_280168_().m_85849_();

        // status stamp
        if (!m.playable()) stamp(g, font, x + w / 2, by + bh / 2,
                RaidText.tr("evsatec.raid.menu.soon"), 0xFFFF8A80);
        else if (m.busy()) stamp(g, font, x + w / 2, by + bh / 2,
                RaidText.tr("evsatec.raid.menu.in_progress"), 0xFFFFD54F);
        else if (!m.levelOk()) stamp(g, font, x + w / 2, by + bh / 2,
                RaidText.tr("evsatec.raid.menu.min_level", m.minLevel()), 0xFFFF6E6E);

        // tooltip hint for the rewards button
        if (hoverR && !rewardsOpen)
            g.m_280557_(font, Component.m_237113_(RaidText.tr("evsatec.raid.menu.rewards_hint")),
                    mouseX, mouseY);

        g.m_280168_().m_85849_();
    }

    private record Line(String text, int color) {}

    /** Returns the y to continue from. */
    private int conditions(GuiGraphics g, Font font, String label,
                           List<Line> lines, int x, int y, int w, int maxY) {
        if (y + 12 > maxY) return y;
        int h = 12 + Math.max(1, lines.size()) * 10 + 3;
        int bottom = Math.min(maxY, y + h);
        g.m_280509_(x, y, x + w, bottom, BOX);
        g.m_280509_(x, y, x + w, y + 1, 0x40FFFFFF);
        g.m_280056_(font, label, x + 3, y + 2, ORANGE, true);
        int ly = y + 13;
        for (Line l : lines) {
            if (ly + 9 > bottom) break;
            String text = "-" + l.text();
            if (font.m_92895_(text) > w - 8) text = font.m_92834_(text, w - 14) + "…";
            g.m_280056_(font, text, x + 4, ly, l.color(), true);
            ly += 10;
        }
        return bottom;
    }

    /**
     * Illustrated banner: a mission-tinted sky with a sun and drifting hills on
     * the left, a slanted shaded band on the right with up to three enemy
     * models, plus the location and subtitle labels and the description tooltip.
     */
    private void banner(GuiGraphics g, Font font, RaidMenuS2C.Mission m,
                        int x, int y, int w, int h, long now, int mouseX, int mouseY) {
        int accent = m.color() & 0xFFFFFF;

        // sky gradient with a touch of the mission colour
        roundRect(g, x - 1, y - 1, w + 2, h + 2, 0xFF0B0E12);
        // The scene splits at 48 % of the width. The sky runs h/3 further so it reaches under the
        // slanted band.
        int split = x + (int) (w * 0.48f);
        g.m_280024_(x, y, split + h / 3, y + h,
                0xFF000000 | lerp(0x7EC8FF, accent, 0.25f),
                0xFF000000 | lerp(0xFFF2D8, accent, 0.15f));

        // sun + drifting hills
        int sunX = x + (split - x) / 3;
        circle(g, sunX, y + h / 3, 7, 0x60FFFFFF);
        circle(g, sunX, y + h / 3, 4, 0xA0FFFFE0);
        for (int i = 0; i < split - x + h / 3; i += 2) {
            // Each 2 px column gets a hill height from two sine waves. The first drifts with time
            // (now / 80), the second is fixed, so the back range rolls while its shape stays
            // varied.
            double ph = (i + now / 80.0) * 0.04;
            int hy = y + (int) (h * 0.62f + Math.sin(ph) * h * 0.06f
                    + Math.sin(i * 0.11) * h * 0.05f);
            g.m_280509_(x + i, hy, x + i + 2, y + h, 0xFF000000 | lerp(0x3E8E4A, accent, 0.1f));
            int hy2 = y + (int) (h * 0.76f + Math.sin(i * 0.07 + 1.3) * h * 0.05f);
            g.m_280509_(x + i, hy2, x + i + 2, y + h, 0xFF2E6E3A); // front range (darker)
        }
        // right side: per-row gradient, slanted edge
        int top = lerp(accent, 0x101018, 0.55f);
        int bottom = lerp(accent, 0x05050A, 0.8f);
        for (int i = 0; i < h; i++) {
            // The band edge moves left 1 px for every 3 rows down, so the top row starts h/3 right
            // of split and the bottom row at split.
            int cx = split + (h - i) / 3;
            g.m_280509_(cx, y + i, x + w, y + i + 1,
                    0xFF000000 | lerp(top, bottom, i / (float) Math.max(1, h)));
            g.m_280509_(cx - 1, y + i, cx + 2, y + i + 1, 0xFF0B0E12); // dark divider
        }

        // up to three enemy models -------------------------------------------
        int n = Math.min(3, m.enemies().size());
        int areaX = split + h / 3 + 2, areaW = x + w - areaX - 2;
        for (int i = 0; i < n; i++) {
            var e = m.enemies().get(i);
            LivingEntity ent = RaidPortrait.entity(e.model(), e.texture(), e.tint());
            if (ent == null) continue;
            // Model centres split the area evenly. For example, three models in a 90 px area stand
            // 15, 45 and 75 px from its left.
            float cx = areaX + areaW * (i + 0.5f) / n;
            float height = Math.max(1.4f, ent.m_20206_()) * Math.max(0.6f, e.scale());
            // Height is floored at 1.4 and the per-enemy scale at 0.6, and the size factor is
            // capped at 1.1. For example, a banner 65 px high, an entity 1.8 high and scale 1 give
            // 59 / 1.8 ≈ 32.8.
            float scale = ((h - 6) / Math.max(1.6f, height)) * Math.min(1.1f, e.scale());
            // Each model sways up to 22° with its own phase. Models are also fanned 12° apart
            // around the centre, so for three models the outer ones sit at -12° and +12°.
            float yaw = (float) (Math.sin(now / 1400.0 + i * 1.7) * 22) + (i - (n - 1) / 2f) * 12;
            RaidPortrait.draw(g, ent, e.model() + "|" + e.texture() + "|" + e.tint(),
                    areaX, y, x + w, y + h, cx, y + h - 3, scale, yaw);
        }

        // location label at the bottom-left of the scene
        if (!m.location().isEmpty()) {
            String loc = RaidText.of(m.location());
            int lw = font.m_92895_(loc) + 8;
            g.m_280509_(x + 2, y + h - 12, x + 2 + lw, y + h - 2, 0x90000000);
            g.m_280056_(font, loc, x + 6, y + h - 11, 0xFFFFFFFF, false);
        }
        // subtitle top-left, small
        if (!m.subtitle().isEmpty()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 4, y + 3, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            g.m_280056_(font, RaidText.of(m.subtitle()), 0, 0, 0xFF203020, false);
            g.m_280168_().m_85849_();
        }
        // The description tooltip shows while the pointer is over the banner, with the
        // recommendation on its own line, wrapped at 220 px.
        if (GalaxyUi.inside(mouseX, mouseY, x, y, w, h) && !m.description().isEmpty())
            g.m_280245_(font, font.m_92923_(
                    Component.m_237113_(RaidText.of(m.description())
                            + (m.recommended().isEmpty() ? "" : "\n" + RaidText.of(m.recommended()))), 220),
                    mouseX, mouseY);
    }

    /** Enemy face: a framed square with the mob model drawn inside, or "?" when it can't be drawn. */
    private void enemyFace(GuiGraphics g, Font font, RaidMenuS2C.Enemy e,
                           int x, int y, int size, long now, int mouseX, int mouseY) {
        roundRect(g, x - 1, y - 1, size + 2, size + 2, 0xFF0B0E12);
        g.m_280024_(x, y, x + size, y + size, 0xFFE0453A, 0xFF7A1410);
        g.m_280509_(x, y, x + size, y + 1, 0x80FFFFFF);

        LivingEntity ent = RaidPortrait.entity(e.model(), e.texture(), e.tint());
        boolean drawn = false;
        if (ent != null) {
            float height = Math.max(1.0f, ent.m_20206_());
            // For example, a 24 px face and a 1.8 high entity give 57.6 / 1.8 = 32. The anchor
            // drops by eye height × fit so the head lands near the square's centre.
            float fit = (size * 2.4f) / Math.max(1.4f, height);
            float eye = ent.m_20192_();
            drawn = RaidPortrait.draw(g, ent, e.model() + "|" + e.texture() + "|" + e.tint(),
                    x, y, x + size, y + size, x + size / 2f, y + size / 2f + eye * fit - size * 0.05f,
                    fit, 0f);
        }
        // "?" is drawn when no entity is built or when RaidPortrait.draw returns false.
        if (!drawn)
            g.m_280137_(font, "?", x + size / 2, y + size / 2 - 4, 0xFFFFFFFF);
        if (GalaxyUi.inside(mouseX, mouseY, x, y, size, size) && !e.name().isEmpty())
            g.m_280557_(font, Component.m_237113_(RaidText.of(e.name())), mouseX, mouseY);
    }

    /** Tilted status stamp over the banner. */
    private void stamp(GuiGraphics g, Font font, int cx, int cy, String text, int color) {
        g.m_280168_().m_85836_();
        // Drawn at z 200, tilted 8°, with the text doubled. The box is twice the text width plus
        // 16 px, so the scaled text fits inside it.
        g.m_280168_().m_252880_(cx, cy, 200);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-8));
        int w = font.m_92895_(text) * 2 + 16;
        g.m_280509_(-w / 2, -12, w / 2, 12, 0xB0000000);
        g.m_280509_(-w / 2, -12, w / 2, -10, color);
        g.m_280509_(-w / 2, 10, w / 2, 12, color);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280137_(font, text, 0, -4, color);
        g.m_280168_().m_85849_();
    }

    private void bottomBar(GuiGraphics g, Font font, int mouseX, int mouseY, long now) {
        RaidMenuS2C d = data;
        RaidMenuS2C.Mission m = mission();
        int y = this.f_96544_ - 22;

        // status / confirm on the right
        roundRect(g, this.f_96543_ - 168, y, 164, 20, 0xE0080C0A);
        int[] ok = confirmBox();
        // The button is drawn active only for the leader of a playable, idle, level-met mission in
        // the current tab, while not already in a raid.
        boolean can = d.leader && m.playable() && !m.busy() && !d.inRaid && m.levelOk()
                && !view().isEmpty();
        boolean hoverOk = GalaxyUi.inside(mouseX, mouseY, ok[0], ok[1], ok[2], ok[3]);
        circle(g, ok[0] + 7, ok[1] + 8, 6, can ? (hoverOk ? 0xFFFFFFFF : 0xFF8EC9FF) : 0xFF5A5F68);
        circle(g, ok[0] + 7, ok[1] + 8, 4, can ? 0xFF2A6FB3 : 0xFF30343C);
        g.m_280056_(font, "↵", ok[0] + 4, ok[1] + 4, 0xFFFFFFFF, false);
        // The label reads "in mission" during a raid, otherwise "confirm" for the leader and
        // "waiting" for members.
        String okText = RaidText.tr(d.inRaid ? "evsatec.raid.menu.in_mission"
                : (d.leader ? "evsatec.raid.menu.confirm" : "evsatec.raid.menu.waiting"));
        g.m_280056_(font, okText, ok[0] + 17, ok[1] + 4, can ? 0xFFFFFFFF : 0xFF8A8F99, true);

        int[] back = backBox();
        boolean hoverBack = GalaxyUi.inside(mouseX, mouseY, back[0], back[1], back[2], back[3]);
        circle(g, back[0] + 7, back[1] + 8, 6, hoverBack ? 0xFFFFFFFF : 0xFFFF8A80);
        circle(g, back[0] + 7, back[1] + 8, 4, 0xFF8A2A2A);
        g.m_280056_(font, RaidText.tr("evsatec.raid.menu.back"), back[0] + 17, back[1] + 4, 0xFFFFFFFF, true);

        // controls hint
        String help = RaidText.tr(d.leader ? "evsatec.raid.menu.help_leader" : "evsatec.raid.menu.help_member");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(margin(), this.f_96544_ - 14, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, help, 0, 0, 0xFF8A93A3, false);
        g.m_280168_().m_85849_();
    }

    private void toast(GuiGraphics g, Font font, long now) {
        long age = now - noticeMs;
        // A notice lasts 3.2 s. Empty text or a future timestamp draws nothing.
        if (age < 0 || age > 3200 || noticeText.isEmpty()) return;
        // Fades in over 150 ms and out over the last 400 ms. For example, at age 3000 the alpha is
        // min(1, 200 / 400) = 0.5.
        float a = Math.min(Mth.m_14036_(age / 150f, 0f, 1f), Mth.m_14036_((3200 - age) / 400f, 0f, 1f));
        int w = font.m_92895_(noticeText) + 20;
        int x = this.f_96543_ / 2 - w / 2, y = 6;
        // Background and underline alphas scale with the fade. The text alpha is floored at 4.
        g.m_280509_(x, y, x + w, y + 16, ((int) (a * 220) << 24) | 0x080C0A);
        g.m_280509_(x, y + 15, x + w, y + 16, ((int) (a * 255) << 24) | (noticeColor & 0xFFFFFF));
        g.m_280137_(font, noticeText, this.f_96543_ / 2, y + 4,
                (Math.max(4, (int) (a * 255)) << 24) | (noticeColor & 0xFFFFFF));
    }

    // ── rewards overlay (opened via the button) ────────────────────────────────

    /** what we show for a reward row */
    private static String rewardText(RaidMenuS2C.Reward r) {
        // Server labels take precedence. Without one, each kind falls back to a translated key
        // "evsatec.raid.menu.reward.<kind>".
        String label = r.label().isEmpty() ? "" : RaidText.of(r.label());
        String key = "evsatec.raid.menu.reward." + r.kind();
        return switch (r.kind()) {
            case "form" -> label.isEmpty()
                    ? RaidText.tr("evsatec.raid.menu.reward.form_unknown")
                    : RaidText.tr(key, label);
            case "item" -> {
                String name = label.isEmpty() ? icon(r.icon()).m_41786_().getString() : label;
                // Items show a count range with a count of at least 1. For example, count 2 and
                // max 5 give "×2–5", while max 0 gives just "×2". Without a label the name comes
                // from the cached icon stack.
                yield name + " ×" + range(Math.max(1, r.count()), r.max());
            }
            case "zeni", "tp", "stats", "xp", "gems" -> {
                String range = range(r.amount(), r.max());
                // For these currencies a label wins with the range in brackets. Otherwise the
                // kind's translation key gets the range as its argument.
                yield label.isEmpty() ? RaidText.tr(key, range) : label + " (" + range + ")";
            }
            case "command" -> label.isEmpty() ? RaidText.tr(key) : label;
            // Unknown kinds show their label, or the raw kind string when there is none.
            default -> label.isEmpty() ? r.kind() : label;
        };
    }

    /** "250,000" or "250,000–960,000" */
    private static String range(long lo, long hi) {
        // A range is shown only when hi exceeds lo, so a hi of 0 or equal to lo prints a single
        // amount.
        return hi > lo ? amount(lo) + "–" + amount(hi) : amount(lo);
    }

    private static String amount(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    private static String percent(float chance) {
        // 0.999 and above reads 100 %, zero or less reads 0 %. Small positive chances round up to
        // at least 1 %, so 0.004 shows "1 %".
        if (chance >= 0.999f) return "100 %";
        if (chance <= 0f) return "0 %";
        int pct = Math.max(1, Math.round(chance * 100f));
        return pct + " %";
    }

    /** colour of a drop chance: green sure → yellow likely → orange iffy → red rare */
    private static int chanceColor(float chance) {
        // For example, 0.75 is yellow, 0.45 orange and 0.1 red.
        return chance >= 0.999f ? 0xFF7CFC72
                : chance >= 0.6f ? 0xFFFFE85C
                : chance >= 0.3f ? 0xFFFFB13D
                : 0xFFFF6E6E;
    }

    /** chance of the tier's first non-bonus FORM reward, or -1 when it has none */
    private static float formChance(RaidMenuS2C.Tier t) {
        // Only the first non-bonus form reward counts. The -1 result means "no form"; a 0 chance
        // still counts as having one.
        for (RaidMenuS2C.Reward r : t.rewards())
            if (r.kind().equals("form") && !r.bonus()) return r.chance();
        return -1f;
    }

    /** whether the tier's form reward is owned already */
    private static boolean formOwned(RaidMenuS2C.Tier t) {
        // Unlike formChance, any form reward counts here, bonus ones included.
        for (RaidMenuS2C.Reward r : t.rewards())
            if (r.kind().equals("form") && r.owned()) return true;
        return false;
    }

    private String rewardsLabel() {
        return "✦ " + RaidText.tr("evsatec.raid.menu.rewards");
    }

    private int[] rewardsButton() {
        Font font = this.f_96547_;
        RaidMenuS2C.Mission m = mission();
        // The same tier clamp as panel(), so the button position follows the tier on display.
        RaidMenuS2C.Tier t = m.tiers().isEmpty() ? null
                : m.tiers().get(Mth.m_14045_(tier, 0, m.tiers().size() - 1));
        int x = panelX(), w = panelW();
        int ry = panelY() + panelH() - 44;

        // end of the difficulty / time-limit row
        int sx = x + 6 + font.m_92895_(RaidText.tr("evsatec.raid.menu.difficulty")) + 6;
        // Mirrors panel(): the difficulty label, 71 px of stars, an 8 px gap, then the time-limit
        // label and its card of at least 38 px.
        int lx = sx + (7 * 9) + 8 + 8;
        String limit = t == null ? "--" : clock(t.timeLimitSeconds());
        int timeEnd = lx + font.m_92895_(RaidText.tr("evsatec.raid.menu.time_limit")) + 6
                + Math.max(38, font.m_92895_(limit) + 14);
        int bw = font.m_92895_(rewardsLabel()) + 20;
        int bx = x + w - bw - 6;
        // The button stays right-aligned on the difficulty row if at least 6 px remain after the
        // time card. Otherwise it drops 21 px onto the enemies row, keeping the same x.
        if (bx >= timeEnd + 6) return new int[]{bx, ry - 1, bw, 15};
        // no room on the row → under the time-limit card
        return new int[]{bx, ry + 16 + 5, bw, 15};
    }

    @Nullable
    private RaidMenuS2C.Tier viewTier() {
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return null;
        List<RaidMenuS2C.Tier> tiers = mission().tiers();
        if (tiers.isEmpty()) return null;
        return tiers.get(Mth.m_14045_(rewardsTier, 0, tiers.size() - 1));
    }

    private void openRewards() {
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return;
        rewardsOpen = true;
        // Records the mission so render() can close the overlay when the selection moves. Viewing
        // starts at the current tier, and the popup is closed so the two never overlap.
        rewardsMission = mission().id();
        rewardsTier = tier;
        rewardsScroll = 0;
        rewardsOpenedMs = System.currentTimeMillis();
        invitePopup = false;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.3f, 0.8f));
    }

    private void closeRewards() {
        rewardsOpen = false;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 0.9f, 0.6f));
    }

    private void rewardsTierStep(int dir) {
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return;
        setRewardsTier(rewardsTier + dir);
    }

    /**
     * Out-of-range steps are clamped. The sound plays and the scroll resets only when the tier
     * really changes.
     */
    private void setRewardsTier(int next) {
        int n = mission().tiers().size();
        next = Mth.m_14045_(next, 0, Math.max(0, n - 1));
        if (next == rewardsTier) return;
        rewardsTier = next;
        rewardsScroll = 0;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.m_203334_(), 1.7f, 0.6f));
    }

    private void scrollRewards(int dir) {
        RaidMenuS2C.Tier t = viewTier();
        int n = t == null ? 0 : t.rewards().size();
        // For example, 10 rewards and 6 visible rows allow scroll values 0 through 4. A missing
        // tier pins the scroll at 0.
        rewardsScroll = Mth.m_14045_(rewardsScroll + dir, 0, Math.max(0, n - rewardRows()));
    }

    /** The overlay covers the mission panel. */
    private int[] rewardsBox() {
        return new int[]{panelX() + 4, panelY() + 4, panelW() - 8, panelH() - 8};
    }

    private int[] rewardsClose() {
        int[] b = rewardsBox();
        return new int[]{b[0] + b[2] - 17, b[1] + 3, 13, 12};
    }

    /**
     * 58 px below the box top: the 16 px header, tabs from 18 to 42 and the hint line at 46 come
     * first.
     */
    private int rewardsListTop() { return rewardsBox()[1] + 58; }

    private int rewardRows() {
        int[] b = rewardsBox();
        // The space between the list top and 16 px above the box bottom, in 24 px cards. For
        // example, a 236 px tall box gives (236 - 58 - 16) / 24 = 6 rows.
        return Math.max(1, (b[1] + b[3] - 16 - rewardsListTop()) / 24);
    }

    /** one tab per difficulty, as many as fit the box, centred around the shown tier;
     * each entry is {x, y, w, h, tier index} */
    private List<int[]> tierTabs() {
        List<int[]> out = new ArrayList<>();
        RaidMenuS2C d = data;
        if (d == null || d.missions.isEmpty()) return out;
        int n = mission().tiers().size();
        if (n == 0) return out;
        int[] b = rewardsBox();
        int left = b[0] + 20, right = b[0] + b[2] - 20;
        int gap = 4, minW = 34;
        // Tabs are at least 34 px wide with 4 px gaps, and as many fit as the inner width allows.
        int fit = Math.max(1, Math.min(n, (right - left + gap) / (minW + gap)));
        // The window is centred on the shown tier and clamped to the list. For example, 8 tiers, 6
        // fitting and tier 6 give first = clamp(6 - 3, 0, 2) = 2, so tabs 2–7 show.
        int first = Mth.m_14045_(Mth.m_14045_(rewardsTier, 0, n - 1) - fit / 2, 0, n - fit);
        // Tab width is shared out and limited to 18–96 px. Leftover space centres the row. For
        // example, 260 px for 6 tabs gives (260 - 20) / 6 = 40.
        int tw = Mth.m_14045_((right - left - gap * (fit - 1)) / fit, 18, 96);
        int total = tw * fit + gap * (fit - 1);
        int sx = left + Math.max(0, (right - left - total) / 2);
        for (int i = 0; i < fit; i++)
            out.add(new int[]{sx + i * (tw + gap), b[1] + 18, tw, 24, first + i});
        return out;
    }

    private void rewardsClick(double mx, double my) {
        int[] b = rewardsBox();
        int[] close = rewardsClose();
        // Clicks outside the box, or on its close button, close the overlay. Every other click
        // inside stays in the overlay, even when it hits nothing.
        if (!(GalaxyUi.inside(mx, my, b[0], b[1], b[2], b[3])
                && !GalaxyUi.inside(mx, my, close[0], close[1], close[2], close[3]))) {
            closeRewards();
            return;
        }
        // ◀ ▶ tier arrows
        if (GalaxyUi.inside(mx, my, b[0] + 4, b[1] + 22, 14, 16)) { rewardsTierStep(-1); return; }
        if (GalaxyUi.inside(mx, my, b[0] + b[2] - 18, b[1] + 22, 14, 16)) { rewardsTierStep(1); return; }
        for (int[] tab : tierTabs())
            if (GalaxyUi.inside(mx, my, tab[0], tab[1], tab[2], tab[3])) {
                setRewardsTier(tab[4]);
                return;
            }
    }

    private static ItemStack icon(String id) {
        // The cache keeps one stack per id, including the fallback, so a bad id is looked up only
        // once.
        return ICONS.computeIfAbsent(id, k -> {
            ResourceLocation rl = ResourceLocation.m_135820_(k);
            Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
            // Ids that do not parse, do not resolve, or resolve to the registry's empty item all
            // get the same fixed fallback item.
            return item == null || item == Items.f_41852_
                    ? new ItemStack(Items.f_42516_)
                    : new ItemStack(item);
        });
    }

    private void rewardsOverlay(GuiGraphics g, Font font, int mouseX, int mouseY, long now) {
        RaidMenuS2C.Mission m = mission();
        List<RaidMenuS2C.Tier> tiers = m.tiers();
        // Re-clamped every frame because a new snapshot may carry fewer tiers than before.
        rewardsTier = Mth.m_14045_(rewardsTier, 0, Math.max(0, tiers.size() - 1));
        RaidMenuS2C.Tier t = viewTier();
        int[] b = rewardsBox();
        int bx = b[0], by = b[1], bw = b[2], bh = b[3];

        // Slides down 10 px into place over 160 ms, eased.
        float in = easeOut(Mth.m_14036_((now - rewardsOpenedMs) / 160f, 0f, 1f));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, (1f - in) * -10, 0);

        // dim + panel with a yellow header band
        g.m_280509_(panelX() - 2, panelY() - 2, panelX() + panelW() + 2, panelY() + panelH() + 2,
                ((int) (0x90 * in)) << 24);
        roundRect(g, bx - 2, by - 2, bw + 4, bh + 4, 0xFFFFE85C);
        roundRect(g, bx - 1, by - 1, bw + 2, bh + 2, 0xFF1A1200);
        g.m_280024_(bx, by, bx + bw, by + bh, 0xF8143426, 0xF8081A12);
        g.m_280024_(bx + 1, by + 1, bx + bw - 1, by + 15, YELLOW_TOP, YELLOW_BOTTOM);
        g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + 2, 0xA0FFFFFF);
        Component title = GalaxyUi.bold(Component.m_237113_("✦ " + RaidText.tr("evsatec.raid.menu.rewards_title")));
        g.m_280614_(font, title, bx + 6, by + 4, 0xFF1A1200, false);
        int[] close = rewardsClose();
        boolean hoverClose = GalaxyUi.inside(mouseX, mouseY, close[0], close[1], close[2], close[3]);
        roundRect(g, close[0], close[1], close[2], close[3], hoverClose ? 0xFFB33A3A : 0xFF6A1A1A);
        g.m_280137_(font, "✕", close[0] + close[2] / 2 + 1, close[1] + 2, 0xFFFFFFFF);

        // A mission with no tiers shows only the frame, title and close button. The pose pushed
        // above is popped before returning.
        if (t == null) {
            g.m_280168_().m_85849_();
            return;
        }

        // ◀ ▶ tier arrows
        int ay = by + 26;
        g.m_280056_(font, "◀", bx + 7, ay, rewardsTier > 0 ? ORANGE : 0xFF5A5F68, false);
        g.m_280056_(font, "▶", bx + bw - 14, ay,
                rewardsTier < tiers.size() - 1 ? ORANGE : 0xFF5A5F68, false);

        // tier tabs: name, and the form chance or the stars below
        for (int[] tab : tierTabs()) {
            int i = tab[4];
            RaidMenuS2C.Tier ti = tiers.get(i);
            boolean on = i == rewardsTier;
            boolean hover = GalaxyUi.inside(mouseX, mouseY, tab[0], tab[1], tab[2], tab[3]);
            int col = ti.color() & 0xFFFFFF;
            roundRect(g, tab[0], tab[1], tab[2], tab[3], on ? 0xFF000000 | col : 0xFF0B0E12);
            int top = on ? lerp(col, 0, 0.35f) : hover ? 0x3A3F48 : 0x2A2D35;
            int bot = on ? lerp(col, 0, 0.7f) : hover ? 0x24272E : 0x1A1C22;
            g.m_280024_(tab[0] + 1, tab[1] + 1, tab[0] + tab[2] - 1, tab[1] + tab[3] - 1,
                    0xFF000000 | top, 0xFF000000 | bot);
            String name = RaidText.of(ti.name());
            if (font.m_92895_(name) > tab[2] - 6)
                name = font.m_92834_(name, Math.max(4, tab[2] - 8));
            g.m_280137_(font, name, tab[0] + tab[2] / 2, tab[1] + 3,
                    on ? 0xFFFFFFFF : (0xFF000000 | lerp(col, 0xFFFFFF, 0.35f)));

            // second line, small: the FORM chance when it drops (✔ once owned),
            // the difficulty stars otherwise
            float fc = formChance(ti);
            // Owned is only checked when a form reward exists. An owned form shows a ✔ with its
            // chance, an unowned one a ✦.
            boolean owned = fc >= 0f && formOwned(ti);
            String sub = fc >= 0f ? (owned ? "✔ " : "✦ ") + percent(fc)
                    : "★".repeat(Mth.m_14045_(ti.stars(), 1, 7));
            int subColor = owned ? 0xFF7CFC72 : fc >= 0f ? chanceColor(fc) : 0xFFFFE08A;
            g.m_280168_().m_85836_();
            // The text is drawn at 0.75 scale, so half its scaled width is width × 0.375.
            // Subtracting that centres it in the tab.
            g.m_280168_().m_252880_(tab[0] + tab[2] / 2f - font.m_92895_(sub) * 0.375f, tab[1] + 14, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280056_(font, sub, 0, 0, subColor, true);
            g.m_280168_().m_85849_();
        }

        // hint line
        String hint = RaidText.tr("evsatec.raid.menu.rewards_hint");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(bx + bw / 2f - font.m_92895_(hint) * 0.375f, by + 46, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, hint, 0, 0, 0xFFFFE08A, true);
        g.m_280168_().m_85849_();

        // reward rows: card + icon + label + chance
        List<RaidMenuS2C.Reward> list = t.rewards();
        // re-clamped each frame in case the layout changed
        int rows = rewardRows();
        rewardsScroll = Mth.m_14045_(rewardsScroll, 0, Math.max(0, list.size() - rows));
        int lx = bx + 6;
        // 5 px are kept on the right for the scrollbar only when the list overflows.
        int lw = bw - 12 - (list.size() > rows ? 5 : 0);
        int ly = rewardsListTop();
        ItemStack hoverStack = ItemStack.f_41583_;
        String hoverText = "";
        if (list.isEmpty())
            g.m_280137_(font, RaidText.tr("evsatec.raid.menu.rewards_empty"),
                    bx + bw / 2, ly + 10, 0xFF9AA3BE);
        // Draws only the rows inside the scroll window, 24 px apart.
        for (int i = rewardsScroll; i < list.size() && i < rewardsScroll + rows; i++) {
            RaidMenuS2C.Reward r = list.get(i);
            boolean form = r.kind().equals("form");
            boolean hover = GalaxyUi.inside(mouseX, mouseY, lx, ly, lw, REWARD_ROW);
            // form rewards get a pulsing golden frame + plate
            if (form) {
                float pulse = (float) (0.5 + 0.5 * Math.sin(now / 240.0));
                roundRect(g, lx - 1, ly - 1, lw + 2, 24,
                        ((int) (0x60 + 0x9F * pulse) << 24) | 0xFFE85C);
                g.m_280024_(lx, ly, lx + lw, ly + REWARD_ROW, 0xF06A4E00, 0xF0302200);
            } else {
                roundRect(g, lx, ly, lw, REWARD_ROW, hover ? 0xD0263A30 : 0xC00A1A12);
            }
            g.m_280509_(lx + 1, ly, lx + lw - 1, ly + 1, 0x30FFFFFF);
            // icon
            ItemStack stack = icon(r.icon());
            roundRect(g, lx + 2, ly + 2, 18, 18, 0xFF0B0E12);
            g.m_280509_(lx + 3, ly + 3, lx + 19, ly + 19, form ? 0xFF4A3A00 : 0xFF1E2E26);
            g.m_280480_(stack, lx + 3, ly + 3);
            // chance cell, filled to the chance, coloured by how sure it is
            float ch = Mth.m_14036_(r.chance(), 0f, 1f);
            // Owned rewards read "owned". Chances of 0.999 and above read "sure", anything else a
            // percentage.
            String pct = r.owned() ? RaidText.tr("evsatec.raid.menu.reward.owned")
                    : ch >= 0.999f ? RaidText.tr("evsatec.raid.menu.reward.sure") : percent(ch);
            int cw = Math.max(52, font.m_92895_(pct) + 10);
            int cx = lx + lw - cw - 3;
            roundRect(g, cx, ly + 4, cw, 14, 0xFF0B0E12);
            float barCh = r.owned() ? 1f : ch;
            // The bar fills in proportion to the chance, or fully when owned. For example, a 52 px
            // cell at 0.4 fills (50 × 0.4) = 20 px.
            int fill = (int) ((cw - 2) * barCh);
            if (fill > 0)
                g.m_280509_(cx + 1, ly + 5, cx + 1 + fill, ly + 17,
                        (r.owned() ? 0x3FA34D : chanceColor(ch)) & 0xFFFFFF | 0x70000000);
            g.m_280137_(font, pct, cx + cw / 2, ly + 7,
                    r.owned() ? 0xFF9CFF8F : (ch >= 0.999f ? 0xFFFFFFFF : chanceColor(ch)));
            // label, clamped to the space left of the chance cell
            String text = rewardText(r);
            int tx = lx + 24;
            int maxW = cx - tx - 4;
            // The label is cut to fit before the chance cell, keeping at least 10 px of text, then
            // an ellipsis.
            String shown = font.m_92895_(text) > maxW ? font.m_92834_(text, Math.max(10, maxW - 6)) + "…" : text;
            if (r.owned()) {
                g.m_280614_(font, GalaxyUi.bold(Component.m_237113_(shown)), tx, ly + 3, YELLOW_TOP, true);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(tx, ly + 13, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                g.m_280056_(font, RaidText.tr("evsatec.raid.menu.reward.owned_hint", percent(ch)),
                        0, 0, 0xFFB8F5B0, true);
                g.m_280168_().m_85849_();
            } else if (r.bonus()) {
                // bonus rewards get a starred second line
                g.m_280056_(font, shown, tx, ly + 3, 0xFFFFFFFF, true);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(tx, ly + 13, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                g.m_280056_(font, "★ " + RaidText.tr("evsatec.raid.menu.reward.bonus"), 0, 0, CYAN, true);
                g.m_280168_().m_85849_();
            } else {
                g.m_280614_(font, form ? GalaxyUi.bold(Component.m_237113_(shown)) : Component.m_237113_(shown),
                        tx, ly + 7, form ? YELLOW_TOP : 0xFFFFFFFF, true);
            }
            // Hover on a plain, unlabeled item shows the item's own tooltip. Otherwise the full
            // text shows only when the label was shortened.
            if (hover) {
                if (r.kind().equals("item") && r.label().isEmpty())
                    hoverStack = stack;   // plain items show the item tooltip
                else if (!shown.equals(text))
                    hoverText = text;     // clamped text → full text on hover
            }
            ly += 24;
        }
        if (list.size() > rows) {
            int top = rewardsListTop(), trackH = rows * 24 - 2;
            int sbx = bx + bw - 8;
            g.m_280509_(sbx, top, sbx + 3, top + trackH, 0x60000000);
            int thumb = Math.max(8, trackH * rows / list.size());
            // The same thumb math as the mission list, with an 8 px minimum thumb and a 24 px row
            // stride.
            int thumbY = top + (trackH - thumb) * rewardsScroll / Math.max(1, list.size() - rows);
            g.m_280509_(sbx, thumbY, sbx + 3, thumbY + thumb, YELLOW_TOP);
        }

        // footer: left = the keys, right = where the scroll is
        int fy = by + bh - 11;
        String keys = RaidText.tr("evsatec.raid.menu.rewards_keys");
        String page = list.isEmpty() ? ""
                : (rewardsScroll + 1) + "-" + Math.min(list.size(), rewardsScroll + rows)
                + " / " + list.size();
        // the keys are clamped so the page counter always fits on the line
        float keysMax = (bw - 16 - font.m_92895_(page)) / 0.70f;
        if (font.m_92895_(keys) > keysMax) keys = font.m_92834_(keys, Math.max(10, (int) keysMax - 6)) + "…";
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(bx + 6, fy + 1, 0);
        g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
        g.m_280056_(font, keys, 0, 0, 0xFF8A93A3, false);
        g.m_280168_().m_85849_();
        g.m_280056_(font, page, bx + bw - 6 - font.m_92895_(page), fy, 0xFFB8C0CC, false);
        g.m_280168_().m_85849_();

        // Tooltips are drawn last so they sit above every card. An item tooltip takes priority
        // over a text one.
        if (!hoverStack.m_41619_())
            g.m_280153_(font, hoverStack, mouseX, mouseY);
        else if (!hoverText.isEmpty())
            g.m_280245_(font, font.m_92923_(Component.m_237113_(hoverText), 200), mouseX, mouseY);
    }

    // ── gfx helpers ─────────────────────────────────────────────────────────────

    /** Approximate rounded rect: the sharp rect inset + edge notches. */
    private static void roundRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Boxes 2 px or smaller in either direction draw nothing.
        if (w <= 2 || h <= 2) return;
        // A full-height centre strip, 2 px side strips missing their top and bottom 2 px, and 1 px
        // columns that fill all but the corner pixels.
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + 2, y + h - 2, color);
        g.m_280509_(x + w - 2, y + 2, x + w, y + h - 2, color);
        g.m_280509_(x + 1, y + 1, x + 2, y + h - 1, color);
        g.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, color);
    }

    /** Filled circle via horizontal scanlines. */
    private static void circle(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The 0.5 rounds the span. For example, r = 7 at dy = 0 gives dx = 7, a 15 px wide
            // row.
            int dx = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            g.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    private static int lerp(int a, int b, float t) {
        // Blends each RGB channel separately and drops alpha. For example, lerp(0xFF0000, 0, 0.25)
        // gives 0xBF0000, since 255 - 63.75 truncates to 191.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return (int) (ar + (br - ar) * t) << 16 | (int) (ag + (bg - ag) * t) << 8
                | (int) (ab + (bb - ab) * t);
    }

    private static int lighten(int argb, float t) {
        // Keeps the alpha and blends the RGB toward white by t.
        return (argb & 0xFF000000) | lerp(argb & 0xFFFFFF, 0xFFFFFF, t);
    }

    private static float easeOut(float x) {
        float c = Mth.m_14036_(x, 0f, 1f);
        // Cubic ease-out. For example, 0.5 maps to 1 - 0.125 = 0.875.
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }

    private static String clock(int seconds) {
        // For example, 125 seconds becomes 2'05".
        return (seconds / 60) + "'" + String.format(Locale.ROOT, "%02d", seconds % 60) + "\"";
    }

    private static ResourceLocation skinOf(@Nullable ClientPacketListener connection, String name) {
        // A name in the connection's player list gets that player's skin. Anyone else gets a
        // default skin picked from a UUID hashed from "OfflinePlayer:" plus the name, so a given
        // name always maps to the same default.
        if (connection != null) {
            PlayerInfo info = connection.m_104938_(name);
            if (info != null) return info.m_105337_();
        }
        return DefaultPlayerSkin.m_118627_(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void m_7861_() {
        // After the base call, the invite popup flag is cleared, so it starts closed the next time
        // the menu is shown.
        super.m_7861_();
        invitePopup = false;
    }
}
