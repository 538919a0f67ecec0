/*
 * Shows the miner NPC's four-tab screen from the latest MinerDataS2C snapshot and sends the
 * player's choices back as MiningActionC2S packets. accept stores each snapshot with its local
 * receipt time. That lets shopSecondsLeft and eventSecondsLeft count down between packets, and
 * accept also turns any notice key into a footer message. The panes receive the screen or its
 * snapshot and call action, which checks readOnly before anything is sent. Each tick closes the
 * screen when the bound entity is gone or too far away, and asks for a refresh once the shop timer
 * reaches zero. Rendering places the header, tabs, active pane and footer inside the box computed
 * in m_7856_.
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

/**
 * The miner NPC's screen with its four tabs. Without a bound NPC (negative npc id)
 * it is read-only.
 */
public class MinerScreen extends Screen {
    /**
     * Tab indexes. They also index TAB_KEYS, choose the pane in render and m_6050_, and form the
     * suffix of the footer hint key.
     */
    static final int TAB_JOB = 0;
    static final int TAB_PICK = 1;
    static final int TAB_SELL = 2;
    static final int TAB_SHOP = 3;
    private static final String[] TAB_KEYS = {
            "evsatec.mining.tab.job", "evsatec.mining.tab.pick",
            "evsatec.mining.tab.sell", "evsatec.mining.tab.shop"};

    /**
     * How long a notice stays visible, in milliseconds; during its last 600 ms it fades out.
     */
    private static final long NOTICE_MS = 4500L;
    /**
     * Maximum distance to the NPC. The tick compares squared distances, so it checks against 10 ×
     * 10 = 100.
     */
    private static final double CLOSE_RANGE = 10.0;
    /**
     * Static, so a newly opened screen starts on the tab chosen last.
     */
    private static int lastTab = TAB_JOB;

    private MinerDataS2C data;
    /** Local receipt time, for stepping the server's countdowns forward between polls. */
    private long receivedAt;
    private int tab = lastTab;
    private final MiningWidgets ui = new MiningWidgets();
    private final MinerJobPane job = new MinerJobPane();
    private final MinerPickPane pick = new MinerPickPane(this);
    private final MinerSellPane sell = new MinerSellPane(this);
    private final MinerShopPane shop = new MinerShopPane(this);

    /**
     * Footer message from the latest packet that carried a notice key. Later packets without a key
     * leave it in place.
     */
    private Component notice;
    private boolean noticeGood;
    private long noticeAt;
    /**
     * Time of the last refresh request, which limits tick-driven requests to one per 3000 ms.
     */
    private long lastRefreshAsk;
    /**
     * Panel box set in m_7856_ and read by render.
     */
    private int px, py, pw, ph;

    public MinerScreen(MinerDataS2C data) {
        super(Component.m_237115_("evsatec.mining.ui.title"));
        accept(data);
    }

    // -- the panes read all of this ----------------------------------------

    int npcId() { return data.npcId; }

    /** True when no NPC is bound to the screen. */
    boolean readOnly() { return data.npcId < 0; }

    MinerDataS2C data() { return data; }

    /**
     * Replaces the snapshot and restarts the base for the local countdowns. Notice arguments pass
     * through MiningText.arg before formatting. An empty noticeKey leaves the previous notice and
     * its timestamp untouched, so that notice keeps showing until NOTICE_MS has elapsed.
     */
    void accept(MinerDataS2C newData) {
        data = newData;
        receivedAt = System.currentTimeMillis();
        if (!newData.noticeKey.isEmpty()) {
            Object[] args = new Object[newData.noticeArgs.size()];
            for (int i = 0; i < args.length; i++) args[i] = MiningText.arg(newData.noticeArgs.get(i));
            notice = Component.m_237110_(newData.noticeKey, args);
            noticeGood = newData.noticeGood;
            noticeAt = System.currentTimeMillis();
        }
    }

    /** Local estimate of the shop's seconds left, counted from the last received packet. */
    long shopSecondsLeft() {
        // Rounds up to whole seconds. Example: shopMsLeft 5000 with 4200 ms elapsed leaves 800 ms,
        // and (800 + 999) / 1000 = 1. Once more than shopMsLeft has elapsed, the result clamps to
        // 0.
        long left = data.shopMsLeft - (System.currentTimeMillis() - receivedAt);
        return Math.max(0, (left + 999) / 1000);
    }

    long eventSecondsLeft() {
        // A non-positive eventSeconds returns 0 without counting down. Otherwise only whole
        // elapsed seconds are subtracted: 30 s with 12.5 s elapsed gives 30 - 12 = 18.
        if (data.job.eventSeconds() <= 0) return 0;
        long left = data.job.eventSeconds() - (System.currentTimeMillis() - receivedAt) / 1000;
        return Math.max(0, left);
    }

    /**
     * Single exit for pane requests. Without a bound NPC, every action code except 0 is dropped.
     */
    void action(byte action, String id, int amount, long zeni, int gems) {
        if (readOnly()) {
            // Without an NPC only a refresh request goes out, under its own action code.
            if (action == 0)
                MiningClient.send(new MiningActionC2S((byte) 7, -1, "", 0, 0L, 0));
            return;
        }
        MiningClient.send(new MiningActionC2S(action, npcId(), id, amount, zeni, gems));
    }

    /**
     * Choosing the current tab does nothing; otherwise both the instance tab and the static
     * lastTab change.
     */
    private void switchTab(int t) {
        if (t == tab) return;
        tab = t;
        lastTab = t;
    }

    /**
     * Uses the live entity's m_7770_ value when the entity exists and that value is non-null.
     * Otherwise, and always when read-only or when there is no world, it uses the name carried in
     * the packet.
     */
    private Component npcName() {
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ != null && !readOnly()
                ? mc.f_91073_.m_6815_(data.npcId) : null;
        return e != null && e.m_7770_() != null ? e.m_7770_() : data.npcName;
    }

    // -- lifecycle ------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // Caps the panel at 440 × 290 and leaves at least 6 px of margin per side on smaller
        // sizes; for example, f_96543_ of 400 gives pw 388 and px 6.
        pw = Math.min(f_96543_ - 12, 440);
        ph = Math.min(f_96544_ - 12, 290);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // A read-only screen has no entity to check, so distance never closes it.
        if (!readOnly()) {
            Entity npc = mc.f_91073_.m_6815_(npcId());
            if (npc == null || !npc.m_6084_() || npc.m_20280_(mc.f_91074_) > CLOSE_RANGE * CLOSE_RANGE) {
                m_7379_();
                return;
            }
        }
        // Ask for fresh data once the shop timer has run out, at most every 3 seconds.
        long now = System.currentTimeMillis();
        // shopSecondsLeft stays at 0 until a fresh packet arrives. Without the 3000 ms gap this
        // would send a request on every tick.
        if (shopSecondsLeft() <= 0 && now - lastRefreshAsk > 3000) {
            lastRefreshAsk = now;
            action((byte) 0, "", 0, 0, 0);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // All widget calls of this frame go between ui.begin and ui.end; m_6375_ asks the same ui
        // object through click.
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);
        Font f = f_96547_;
        int x = px, y = py, w = pw, h = ph;
        GalaxyUi.panel(g, x, y, w, h, 20);

        // Header: the Zeni count, the NPC, the subtitle.
        Component bal = Component.m_237113_(MiningText.zeni(data.zeni));
        // The balance is right-aligned against the close button at bx. bw adds 12 px for the coin
        // and gap, and the NPC name gets the width left over to its left.
        int bw = f.m_92852_(bal) + 12;
        int bx = x + w - 14;
        GalaxyUi.coin(g, bx - 6 - bw, y + 6);
        g.m_280614_(f, bal, bx - 6 - bw + 11, y + 6, 0xFFFFD54A, true);
        Component name = GalaxyUi.bold(npcName());
        int nw = f.m_92852_(name);
        GalaxyUi.clipped(g, name, x + 8, y + 6, bx - 12 - bw - (x + 8), 0xFFF2F2F7);
        Component sub = Component.m_237115_("evsatec.mining.npc.subtitle");
        // The subtitle is drawn only when the name leaves more than 10 px free, and starts 6 px
        // after the name.
        if (nw + 10 < bx - 12 - bw - (x + 8))
            GalaxyUi.clipped(g, sub, x + 8 + nw + 6, y + 6,
                    bx - 12 - bw - (x + 8) - nw - 6, 0xFF8A8AA0);
        ui.button(g, bx, y + 4, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0, true,
                mouseX, mouseY, this::m_7379_);

        // Tabs.
        int ty = y + 24;
        // Each tab gets a quarter of the inner width minus three 3 px gaps, kept between 50 and
        // 110 px; for example, w 440 gives (440 - 25) / 4 = 103.
        int tw = Math.max(50, Math.min(110, (w - 16 - 9) / 4));
        int tx = x + 8;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            final int t = i;
            MutableComponent label = Component.m_237115_(TAB_KEYS[i]);
            // The shop countdown is appended only on panels at least 300 px wide.
            if (i == TAB_SHOP && w >= 300)
                label = label.m_7220_(Component.m_237113_(" · " + MiningText.time(shopSecondsLeft())));
            ui.tab(g, tx, ty, tw, 15, label, i == tab, mouseX, mouseY, () -> switchTab(t));
            tx += tw + 3;
        }

        // Content.
        int cy = ty + 19;
        int footer = 13;
        int cx = x + 8;
        int cw = w - 16;
        // Content runs from below the tabs to 4 px above the footer strip.
        int ch = (y + h - footer - 4) - cy;
        // The shop and job panes receive the screen so they can read the countdowns; the pick and
        // sell panes get only the snapshot.
        switch (tab) {
            case TAB_PICK -> pick.render(g, data, cx, cy, cw, ch, mouseX, mouseY, ui);
            case TAB_SELL -> sell.render(g, data, cx, cy, cw, ch, mouseX, mouseY, ui);
            case TAB_SHOP -> shop.render(g, this, cx, cy, cw, ch, mouseX, mouseY, ui);
            default -> job.render(g, this, cx, cy, cw, ch, mouseX, mouseY, ui);
        }

        // Footer: the last outcome, the read-only note, or the tab's hint.
        int fy = y + h - footer - 1;
        GalaxyUi.separator(g, x + 8, x + w - 8, fy - 2, 0x40FFFFFF);
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // Full opacity until the last 600 ms, then a linear fade. For example, 4200 ms gives
            // 300 / 600 = 0.5; the value is floored at 0.1.
            float fade = since > NOTICE_MS - 600 ? (NOTICE_MS - since) / 600f : 1f;
            int color = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A, Math.max(0.1f, fade));
            GalaxyUi.clipped(g, notice, x + 8, fy + 1, w - 16, color);
        } else if (readOnly()) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.mining.ui.read_only"),
                    x + 8, fy + 1, w - 16, 0xFFFFD54A);
        } else {
            // The hint key ends with the tab index, for example footer.2 on the sell tab.
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.mining.ui.footer." + tab),
                    x + 8, fy + 1, w - 16, 0xFF5A5A70);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks are offered to the custom widgets, and a consumed click goes no
        // further.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only the active pane receives the scroll, and its result is returned without a fallback
        // to super.
        return switch (tab) {
            case TAB_PICK -> pick.scrolled(delta);
            case TAB_SELL -> sell.scrolled(delta);
            case TAB_SHOP -> shop.scrolled(delta);
            default -> job.scrolled(delta);
        };
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys 1-4 switch tabs.
        if (keyCode >= 49 && keyCode <= 52) {
            // keyCode 49 maps to tab 0 and 52 to tab 3; for example, 51 selects TAB_SELL.
            switchTab(keyCode - 49);
            MiningWidgets.playClick();
            return true;
        }
        // A key matching the f_92092_ mapping closes the screen by the same path as the × button.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
