package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GuildWorksNetwork;
import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.util.GalaxyColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The base screen every Guild Works UI shares: a dimmed world behind a centered panel, an
 * accent-colored header carrying the icon, title and subtitle, a close button, and a one-line
 * footer that shows either a transient notice or the screen's hint.
 *
 * <p>Subclasses implement {@link #maxW}/{@link #maxH}, {@link #accent},
 * {@link #icon}, {@link #subtitle}, {@link #body} and {@link #hint}, laying out inside the given
 * content rect. {@link #m_86600_()} doubles as the refresh clock: every 40 ticks it calls
 * {@link #refresh()}.
 */
abstract class GwScreen extends Screen {

    /** Transient status line lifetime. */
    private static final long NOTICE_MS = 5_000L;

    /** Anchored stations close themselves when the player walks this far away. */
    private static final double CLOSE_RANGE = 9.0;

    protected final GwWidgets ui = new GwWidgets();

    /**
     * Panel rect, recomputed in m_7856_ and read by subclasses for layout.
     */
    protected int px, py, pw, ph;
    private @Nullable Component notice;
    private int noticeColor;
    private long noticeAt;
    protected int ticks;

    protected GwScreen(Component title) {
        super(title);
    }

    // ---------- subclass contract ----------

    /** Preferred panel width (clamped to the screen). */
    protected int maxW() { return 420; }

    /** Preferred panel height (clamped to the screen). */
    protected int maxH() { return 280; }

    /** The block this screen serves, for range self-closing; null for anchorless screens. */
    protected @Nullable BlockPos anchor() { return null; }

    /** Plate, rule, and accent text color. */
    protected abstract int accent();

    /** The header's left icon. */
    protected abstract ItemStack icon();

    /** Second header line. */
    protected abstract Component subtitle();

    /** Optional right-side header widgets; returns their measured width. */
    protected int headerRight(GuiGraphics g, int right, int y, int mouseX, int mouseY) { return 0; }

    /**
     * Draw the body inside the content rect. Absolute coordinates; the widget pool belongs to this
     * frame (begin → body → end).
     */
    protected abstract void body(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY);

    /** Footer text shown when no notice is active. */
    protected abstract Component hint();

    /** Periodic refresh; fired every 40 ticks by the base tick, default no-op. */
    protected void refresh() {}

    /** Flash a transient status line. */
    protected void notice(Component text, int color) {
        // Null or empty text is ignored, so any notice already showing keeps running.
        if (text == null || text.getString().isEmpty()) return;
        notice = text;
        // Alpha is forced opaque, so callers may pass RGB.
        noticeColor = 0xFF000000 | color;
        noticeAt = System.currentTimeMillis();
    }

    // ---------- core ----------

    /** Sends an action packet to the server. */
    static void send(GwActionC2S msg) {
        GuildWorksNetwork.sendToServer(msg);
    }

    static void send(byte action, String id, int amount, BlockPos pos) {
        send(new GwActionC2S(action, id, "", amount, 0, pos));
    }

    @Override
    protected void m_7856_() {
        // Leaves at least 6 px on each side. On a 400-wide screen with maxW 420, pw = 388 and px =
        // 6.
        pw = Math.min(f_96543_ - 12, maxW());
        ph = Math.min(f_96544_ - 12, maxH());
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        BlockPos at = anchor();
        // Anchorless screens and the zero sentinel position never self-close. The squared distance
        // is compared against 9² = 81.
        if (at != null && !BlockPos.f_121853_.equals(at)
                && mc.f_91074_.m_146892_().m_82557_(Vec3.m_82512_(at)) > CLOSE_RANGE * CLOSE_RANGE) {
            m_7379_();
            return;
        }
        // Counts only ticks with a world and a player, so refresh fires at 40, 80, and so on.
        if (++ticks % 40 == 0) refresh();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // begin must come before body and end after the child widgets, keeping the widget pool to
        // this frame.
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);

        // dialog shell in the station's accent
        int x = px, y = py, w = pw, h = ph;
        int accent = accent();
        GalaxyUi.panel(g, x, y, w, h, 22, GalaxyColors.lerpArgb(0xFFFFB84D, accent, 0.6f), accent, 1f);

        // ─── header plate ───
        int closeX = x + w - 14;
        ui.button(g, closeX, y + 5, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);

        ItemStack head = icon();
        int tx = x + 8;
        if (!head.m_41619_()) {
            g.m_280480_(head, x + 5, y + 3);
            tx = x + 24;
        }
        int headRight = closeX - 6;
        // headerRight returns the width it used, and the title and subtitle clip 4 px short of it.
        int btnW = headerRight(g, headRight, y + 7, mouseX, mouseY);
        int textRight = headRight - btnW - 4;
        GalaxyUi.clipped(g, GalaxyUi.bold(m_96636_()), tx, y + 3, textRight - tx, 0xFFFFFFFF);
        GalaxyUi.clipped(g, subtitle(), tx, y + 12, textRight - tx, GalaxyColors.lerpArgb(0xFF8A8AA0, accent, 0.45f));

        // ─── body ───
        int footerY = y + h - 12 - 1;
        // The body runs from y + 27 to 4 px above the footer. With h = 280, footerY = y + 267,
        // giving a body height of 236.
        body(g, x + 7, y + 27, w - 14, footerY - 4 - (y + 27), mouseX, mouseY);

        // ─── footer: transient notice wins over the hint, fading out in its last 700 ms ───
        GalaxyUi.separator(g, x + 8, x + w - 8, footerY - 2, 0x40FFFFFF);
        // noticeAt starts at 0, so before any notice since is huge and the hint shows.
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // Full alpha until 4300 ms, then linear to 0 at 5000 ms, never below 0.1. At 4650 ms a
            // = 0.5.
            float a = since > NOTICE_MS - 700 ? (NOTICE_MS - since) / 700f : 1f;
            GalaxyUi.clipped(g, notice, x + 8, footerY + 1, w - 16,
                    GalaxyColors.fade(noticeColor, Math.max(0.1f, a)));
        } else {
            GalaxyUi.clipped(g, hint(), x + 8, footerY + 1, w - 16, 0xFF5A5A70);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);   // child widgets draw here
        ui.end(g, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Vanilla children get the click first, and the widget pool only sees it if they decline.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        return ui.click(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // The widget pool gets scroll first, unlike clicks.
        return ui.scroll(mouseX, mouseY, amount) || super.m_6050_(mouseX, mouseY, amount);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && ui.drag(mouseY)) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Release always reaches super as well, so both sides see the end of a drag.
        boolean dragged = button == 0 && ui.release();
        return super.m_6348_(mouseX, mouseY, button) || dragged;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (ui.key(keyCode, m_7222_() != null)) return true;
        // The inventory key closes the screen when nothing is focused.
        if (m_7222_() == null && f_96541_ != null
                && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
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

    // ---------- helpers for subclasses ----------

    /** A section rule with an inline label; returns the height it consumed. */
    protected int section(GuiGraphics g, Component label, int x, int y, int w, int color) {
        // Always reports 12 px. The rule is drawn only when the label leaves more than 6 px of
        // width.
        g.m_280614_(f_96547_, GalaxyUi.medium(label), x, y, color, true);
        int lw = f_96547_.m_92852_(GalaxyUi.medium(label));
        if (lw + 6 < w) GalaxyUi.separator(g, x + lw + 4, x + w, y + 4, GalaxyColors.fade(color, 0.35f));
        return 12;
    }
}
