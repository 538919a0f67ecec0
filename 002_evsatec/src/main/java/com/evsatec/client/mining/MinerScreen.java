/*
 * Runs a tabbed client screen for a mining NPC. Each server snapshot passed to accept replaces the
 * shown data and may set a footer notice. Rendering draws a header, four tabs and the active pane,
 * and hands each pane either this screen or the snapshot, plus a shared MiningWidgets instance
 * that records clickable areas between begin and end. Panes report user intent through action,
 * which packs it into a MiningActionC2S unless the screen is a preview with a negative npcId. Each
 * tick closes the screen when the NPC is gone or too far away, and asks for fresh data once the
 * shop countdown reaches zero.
 */
package com.evsatec.client.mining;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.mining.net.MinerDataS2C;
import com.evsatec.mining.net.MiningActionC2S;
import com.evsatec.util.GalaxyColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import org.lwjgl.glfw.GLFW;

/**
 * Space Miner hub — Job / Pickaxe / Sell / Shop. A plain modal {@link Screen}. Every widget only
 * <em>sends</em> a {@link MiningActionC2S}; each {@link MinerDataS2C} snapshot replaces the shown
 * data. {@code npcId < 0} is the <b>read-only preview</b>: no NPC, actions are not sent.
 */
public class MinerScreen extends Screen {

    /** Tab indices, in order. */
    static final int TAB_JOB = 0, TAB_PICK = 1, TAB_SELL = 2, TAB_SHOP = 3;
    /**
     * Indexed by the TAB_ constants, so the entry order must stay job, pick, sell, shop to match
     * 0..3.
     */
    private static final String[] TAB_KEYS = {
            "evsatec.mining.tab.job", "evsatec.mining.tab.pick",
            "evsatec.mining.tab.sell", "evsatec.mining.tab.shop"};

    /** Notice lifetime — the last server outcome fades after this. */
    private static final long NOTICE_MS = 4500;
    /** Auto-close when the player walks beyond this of the NPC. */
    private static final double CLOSE_RANGE = 10;

    /** Last opened tab, remembered for the session. */
    private static int lastTab = TAB_JOB;

    // --- state ----------------------------------------------------------------
    private MinerDataS2C data;
    /**
     * Arrival time of the current snapshot; the countdown helpers subtract the time elapsed since
     * then, so countdowns keep moving between packets.
     */
    private long receivedAt;
    /**
     * Starts from the static lastTab, so reopening the screen in the same session returns to the
     * tab last chosen.
     */
    private int tab = lastTab;

    private final MiningWidgets ui = new MiningWidgets();
    private final MinerJobPane job = new MinerJobPane();
    private final MinerPickPane pick = new MinerPickPane(this);
    private final MinerSellPane sell = new MinerSellPane(this);
    private final MinerShopPane shop = new MinerShopPane(this);

    /**
     * Stays null until a snapshot carries a non-empty notice key; with noticeAt at 0 the footer
     * then shows the preview or per-tab hint instead.
     */
    private Component notice;
    private boolean noticeGood;
    private long noticeAt;
    /**
     * Throttles the automatic refresh in the tick handler; starting at 0 lets the first request go
     * out immediately.
     */
    private long lastRefreshAsk;

    // --- layout ---------------------------------------------------------------
    private int px, py, pw, ph;

    public MinerScreen(MinerDataS2C data) {
        super(Component.m_237115_("evsatec.mining.ui.title"));
        accept(data);
    }

    // --- accessors for panes ----------------------------------------------------

    int npcId() {
        return data.npcId;
    }

    boolean readOnly() {
        return data.npcId < 0;
    }

    MinerDataS2C data() {
        return data;
    }

    /** A fresh server snapshot arrived. */
    void accept(MinerDataS2C incoming) {
        this.data = incoming;
        this.receivedAt = System.currentTimeMillis();
        // An empty noticeKey leaves the previous notice and its timestamp untouched, so a plain
        // data refresh does not cut short a message still fading in the footer.
        if (!incoming.noticeKey.isEmpty()) {
            Object[] args = new Object[incoming.noticeArgs.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = MiningText.arg(incoming.noticeArgs.get(i));
            }
            this.notice = Component.m_237110_(incoming.noticeKey, args);
            this.noticeGood = incoming.noticeGood;
            this.noticeAt = System.currentTimeMillis();
        }
    }

    /** Wall-clock seconds until the shop resets, computed off the packet arrival time. */
    long shopSecondsLeft() {
        long left = data.shopMsLeft - (System.currentTimeMillis() - receivedAt);
        // Rounds up to whole seconds: shopMsLeft 5000 with 1200 ms elapsed leaves 3800, and
        // (3800+999)/1000 = 4; any overdue value clamps to 0.
        return Math.max(0, (left + 999) / 1000);
    }

    long eventSecondsLeft() {
        // A non-positive eventSeconds means there is no running event, reported as 0.
        if (data.job.eventSeconds() <= 0) {
            return 0;
        }
        // Elapsed time is cut to whole seconds first: eventSeconds 30 with 4500 ms elapsed gives
        // 30 - 4 = 26.
        return Math.max(0, data.job.eventSeconds()
                - (System.currentTimeMillis() - receivedAt) / 1000);
    }

    /** Uniform action send. In the read-only preview only a refresh is sent, as a preview request. */
    void action(byte type, String key, int amount, long price, int seconds) {
        // In the preview, type 0 is rewritten as action 7 with npc -1; every other type is
        // dropped.
        if (readOnly()) {
            if (type == 0) {
                // Preview refresh = re-open a fresh preview snapshot.
                MiningClient.send(new MiningActionC2S((byte) 7, -1, "", 0, 0, 0));
            }
            return;
        }
        MiningClient.send(new MiningActionC2S(type, npcId(), key, amount, price, seconds));
    }

    private void switchTab(int newTab) {
        // Re-selecting the current tab does nothing.
        if (newTab == tab) {
            return;
        }
        this.tab = newTab;
        lastTab = newTab;
    }

    // --- Screen lifecycle --------------------------------------------------------

    private Component npcName() {
        Minecraft mc = Minecraft.m_91087_();
        // In preview mode, or before a level exists, the entity lookup is skipped and the name
        // carried in the snapshot is used.
        Entity e = mc.f_91073_ != null && !readOnly() ? mc.f_91073_.m_6815_(data.npcId) : null;
        if (e != null && e.m_7770_() != null) {
            return e.m_7770_();
        }
        return data.npcName;
    }

    @Override
    protected void m_7856_() {
        // The panel keeps a 6 px margin and is capped at 440x290, then centred: a 400 px wide
        // window gives pw 388 and px 6, while a 1000 px window gives pw 440 and px 280.
        pw = Math.min(f_96543_ - 12, 440);
        ph = Math.min(f_96544_ - 12, 290);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        if (!readOnly()) {
            Entity npc = mc.f_91073_.m_6815_(npcId());
            // The distance value is compared against CLOSE_RANGE squared (100), so no square root
            // is taken.
            if (npc == null || !npc.m_6084_() || npc.m_20280_(mc.f_91074_) > CLOSE_RANGE * CLOSE_RANGE) {
                m_7379_(); // walked away
                return;
            }
        }
        // Shop lapsed while open and the server refresh is overdue → ask once per 3 s.
        long now = System.currentTimeMillis();
        // Once the countdown hits 0, a refresh is requested every 3 s until a snapshot with time
        // left arrives; in the preview, action turns it into a preview request.
        if (shopSecondsLeft() <= 0 && now - lastRefreshAsk > 3000) {
            lastRefreshAsk = now;
            action((byte) 0, "", 0, 0, 0);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Begin and end bracket the frame: buttons and tabs registered in between are what
        // ui.click later hit-tests.
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);
        Font font = this.f_96547_;
        int x = px, y = py, w = pw, h = ph;
        GalaxyUi.panel(g, x, y, w, h, 20);

        // ── header: NPC name + zeni purse on ONE line ─────────────────────────
        // Right-edge zone [purse | close], name + sub-line share the left zone.
        Component zeniText = Component.m_237113_(MiningText.zeni(data.zeni));
        int zw = font.m_92852_(zeniText) + 12;
        int closeX = x + w - 14; // close button ends 3 px short of the panel edge
        GalaxyUi.coin(g, closeX - 6 - zw, y + 6);
        g.m_280614_(font, zeniText, closeX - 6 - zw + 11, y + 6, -10934, true);

        Component name = GalaxyUi.bold(npcName());
        int nameW = font.m_92852_(name);
        int maxName = closeX - 12 - zw - (x + 8);
        GalaxyUi.clipped(g, name, x + 8, y + 6, maxName, -855305);
        Component sub = Component.m_237115_("evsatec.mining.npc.subtitle");
        // The subtitle is drawn 6 px after the name, and only if at least 10 px of the left zone
        // remain after the name.
        if (nameW + 10 < maxName) {
            GalaxyUi.clipped(g, sub, x + 8 + nameW + 6, y + 6,
                    maxName - nameW - 6, -7697760);
        }
        ui.button(g, closeX, y + 4, 11, 11, Component.m_237113_("×"),
                -7697760, true, mouseX, mouseY, this::m_7379_);
        int contentY = y + 24;

        // ── tab strip ──────────────────────────────────────────────────────────
        int tw = Math.max(50, Math.min(110, (w - 16 - 9) / 4));
        // Tab width is (w - 25) / 4, clamped to 50..110; at w 440 that is 103, so four tabs plus
        // three 3 px gaps span 421 px.
        int tx = x + 8;
        for (int i = 0; i < 4; i++) {
            final int index = i;
            MutableComponent label = Component.m_237115_(TAB_KEYS[i]);
            // The countdown is appended to the shop label only on panels at least 300 px wide,
            // where there is room for it.
            if (i == TAB_SHOP && w >= 300) {
                // The shop countdown sits on the shop tab.
                label = label.m_7220_(Component.m_237113_(
                        " \u00b7 " + MiningText.time(shopSecondsLeft())));
            }
            ui.tab(g, tx, contentY, tw, 15, label, i == tab,
                    mouseX, mouseY, () -> switchTab(index));
            tx += tw + 3;
        }
        contentY += 19;

        // ── content ────────────────────────────────────────────────────────────
        int footerH = 13;
        int cx = x + 8, cw = w - 16;
        // The content area runs from below the tabs down to 4 px above the 13 px footer.
        int ch = y + h - footerH - 4 - contentY;
        switch (tab) {
            case TAB_PICK -> pick.render(g, data, cx, contentY, cw, ch, mouseX, mouseY, ui);
            case TAB_SELL -> sell.render(g, data, cx, contentY, cw, ch, mouseX, mouseY, ui);
            case TAB_SHOP -> shop.render(g, this, cx, contentY, cw, ch, mouseX, mouseY, ui);
            default -> job.render(g, this, cx, contentY, cw, ch, mouseX, mouseY, ui);
        }

        // ── footer: the most recent server message (or the preview banner) ──────
        int fy = y + h - footerH - 1;
        GalaxyUi.separator(g, x + 8, x + w - 8, fy - 2, 0x40FFFFFF);
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // The notice is fully opaque until its last 600 ms, then fades linearly: 4200 ms after
            // arrival, alpha is 300 / 600 = 0.5, and it never drops below 0.1.
            float alpha = since > NOTICE_MS - 600 ? (NOTICE_MS - since) / 600f : 1f;
            int color = GalaxyColors.fade(noticeGood ? -8586126 : -42406,
                    Math.max(0.1f, alpha));
            GalaxyUi.clipped(g, notice, x + 8, fy + 1, w - 16, color);
        } else if (readOnly()) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.mining.ui.read_only"),
                    x + 8, fy + 1, w - 16, -10934);
        } else {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.mining.ui.footer." + tab),
                    x + 8, fy + 1, w - 16, -10855824);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick); // child widgets
        ui.end(g, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks are offered to the custom widgets first, and a hit consumes the click before
        // the superclass sees it.
        if (button == 0 && ui.click(mouseX, mouseY)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling goes only to the active pane, and the pane's return value decides whether the
        // event counts as handled.
        return switch (tab) {
            case TAB_PICK -> pick.scrolled(delta);
            case TAB_SELL -> sell.scrolled(delta);
            case TAB_SHOP -> shop.scrolled(delta);
            default -> job.scrolled(delta);
        };
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 1-4 switch tabs.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_4) {
            // Key 1 maps to tab 0, up to key 4 mapping to tab 3.
            switchTab(keyCode - GLFW.GLFW_KEY_1);
            MiningWidgets.playClick();
            return true;
        }
        // A key matching the mapping held in f_96541_.f_91066_.f_92092_ closes the screen.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) {
            // Closing clears the current screen rather than returning to a previous one.
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
