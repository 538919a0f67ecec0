/*
 * Renders a two-column panel of daily and weekly challenges from the latest ChallengesS2C
 * snapshot, replacing it whenever accept receives a new one. Each frame draws the column headers
 * with reset countdowns, clipped scrolling card lists and a footer, and registers the claim and
 * close buttons with the RadarHits helper, which later resolves clicks. The tick method counts
 * down the lock, message and flash timers and periodically asks ChallengeClient to refresh. A
 * claim click locks the buttons, flashes the card and sends the claim, and the next accepted
 * snapshot clears the lock. Wheel scrolling is clamped with content heights measured during the
 * previous render.
 */
package com.evsatec.client.vip;

import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.evsatec.vip.ChallengesS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Daily (☀) and weekly (☾) training challenges. Progress bars,
 * claim buttons and a visible reset countdown. Shared palette/widgets from
 * {@link GalaxyUi}. Re-requests every 5 s while open so progress earned standing
 * in the room appears live.
 */
public class ChallengeScreen extends Screen {
    /**
     * Accent colours for the daily and weekly columns, used for header strips, card borders, bars
     * and scroll thumbs.
     */
    private static final int DAILY = 0xFFFFC44D;
    private static final int WEEKLY = 0xFFC68CFF;
    /**
     * Height of one challenge card; cards sit 4 px apart, so each row takes 56 px of column
     * height.
     */
    private static final int CARD_H = 52;
    /** Re-request interval while open = live progress. */
    private static final int REFRESH_EVERY = 100;

    /**
     * Latest snapshot; it is assigned in the constructor through accept, so it is never null while
     * the screen renders.
     */
    private ChallengesS2C state;
    /**
     * Local wall-clock time when state arrived, used by serverNow to advance the server clock
     * between snapshots.
     */
    private long receivedAt;
    private final RadarHits hits = new RadarHits();
    /**
     * Cache of icon stacks keyed by item id, so registry lookups happen once per id rather than
     * every frame.
     */
    private final Map<String, ItemStack> icons = new HashMap<>();
    /** Per-column scroll offset (daily 0 / weekly 1). */
    private final double[] scroll = new double[2];
    /** Last measured content heights, for scroll clamping and the bars. */
    private final int[] contentH = new int[2];

    /**
     * Counts ticks since the screen opened; it drives the refresh period and the pulsing border of
     * claimable cards.
     */
    private int ticks;
    /** Locks the claim buttons briefly after a click. */
    private int waitTicks;
    @Nullable
    private Component message;
    /**
     * Chooses a green or red colour for the footer message.
     */
    private boolean messageOk;
    /**
     * Footer message lifetime in ticks; the message shows while this is above zero and fades over
     * its last 20 ticks.
     */
    private int messageTicks;
    /**
     * Highlight countdown for the card whose id is stored in flashId, started by claim.
     */
    private int flashTicks;
    private String flashId = "";

    /**
     * Panel bounds, recomputed on every layout pass and shared by render, column and the scroll
     * handler.
     */
    private int px, py, pw, ph;
    /**
     * Card-list viewport for both columns; the two columns differ only in x.
     */
    private int colTop, colH, colW;

    ChallengeScreen(ChallengesS2C state) {
        super(tr("title", "Desafíos del Training VIP"));
        // accept stores the snapshot and sets receivedAt, so serverNow and render work from the
        // first frame.
        this.accept(state);
    }

    /**
     * Builds a translatable component under the evsatec.challenge prefix, with the Spanish text as
     * fallback when no translation exists.
     */
    static MutableComponent tr(String key, String es, Object... args) {
        return Component.m_264642_("evsatec.challenge." + key, es, args);
    }

    /**
     * Replaces the whole snapshot and clears waitTicks, so a server reply unlocks the claim
     * buttons before the 30-tick lock runs out.
     */
    void accept(ChallengesS2C msg) {
        this.state = msg;
        this.receivedAt = System.currentTimeMillis();
        this.waitTicks = 0;
        // An empty message leaves any footer message still on screen, so routine refreshes do not
        // wipe a claim result.
        if (!msg.message.getString().isEmpty()) {
            this.message = msg.message;
            this.messageOk = msg.messageOk;
            this.messageTicks = 100;
        }
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind this screen rather than pausing it.
        return false;
    }

    @Override
    protected void m_7856_() {
        // Panel is at most 470×300 with at least 6 px margin; for example a 500 px wide screen
        // gives pw 470 and px 15.
        this.pw = Math.min(this.f_96543_ - 12, 470);
        this.ph = Math.min(this.f_96544_ - 12, 300);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;
        // Column layout: title bar, subtitle, scrollable card list, footer.
        this.colTop = this.py + 24 + 26;
        // Leaves 22 px at the bottom for the footer row.
        this.colH = (this.py + this.ph - 22) - this.colTop;
        // Two equal columns after 8 px side margins and an 8 px gap; pw 470 gives colW (470 - 24)
        // / 2 = 223.
        this.colW = (this.pw - 16 - 8) / 2;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        this.ticks++;
        // All three countdowns stop at zero, so a value of zero means the lock, message or flash
        // is inactive.
        if (this.waitTicks > 0) this.waitTicks--;
        if (this.messageTicks > 0) this.messageTicks--;
        if (this.flashTicks > 0) this.flashTicks--;
        // REFRESH_EVERY is 100 ticks, which is 5 seconds at 20 ticks per second; the reply comes
        // back through accept.
        if (this.ticks % REFRESH_EVERY == 0) ChallengeClient.refresh();
    }

    /** Server time extrapolated from the last snapshot. */
    private long serverNow() {
        // Adds local elapsed time to the snapshot's server time, so countdowns keep moving between
        // refreshes without relying on the two clocks agreeing.
        return this.state.serverNow + (System.currentTimeMillis() - this.receivedAt);
    }

    /**
     * Formats the time until a reset, rounding down to whole minutes with a floor of 1. For
     * example, 90,000,000 ms left gives 1500 min, shown as "1 d 1 h"; 30 seconds left shows "1
     * min"; a past instant also shows "1 min".
     */
    private Component left(long at) {
        long ms = Math.max(0L, at - this.serverNow());
        long min = Math.max(1L, ms / 60_000L);
        if (min >= 1440) {
            return tr("time.dh", "%s d %s h", min / 1440, (min % 1440) / 60);
        }
        return min >= 60 ? tr("time.h", "%s h", min / 60) : tr("time.min", "%s min", min);
    }

    private ItemStack icon(String id) {
        // An id that fails to parse (null) or resolves to no item or to the Items.f_41852_ entry
        // falls back to a fixed item, so every card draws some icon.
        return this.icons.computeIfAbsent(id, k -> {
            ResourceLocation rl = ResourceLocation.m_135820_(k);
            Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
            return new ItemStack(item == null || item == Items.f_41852_
                    ? Items.f_42516_ : item);
        });
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Buttons and tooltips for this frame are registered on hits between begin and end; end is
        // called last so it draws over the panel.
        this.hits.begin();
        GalaxyUi.titledPanel(g, this.px, this.py, this.pw, this.ph, this.f_96539_);
        int x0 = this.px + 8;

        // When challenges are disabled, no columns are drawn and no claim buttons exist, but the
        // footer and close button still are.
        if (!this.state.enabled) {
            GalaxyUi.centered(g, tr("disabled", "Los desafíos del training están apagados."),
                    this.f_96543_ / 2, this.py + this.ph / 2, 0xFFFF5A5A);
        } else {
            // Column indexes 0 and 1 select the scroll and contentH slots that the scroll handler
            // uses for the same columns.
            column(g, 0, x0, this.state.daily, DAILY,
                    Component.m_237113_("☀ ").m_7220_(tr("daily", "Desafíos diarios")),
                    left(this.state.dayEnds), mouseX, mouseY);
            column(g, 1, x0 + this.colW + 8, this.state.weekly, WEEKLY,
                    Component.m_237113_("☾ ").m_7220_(tr("weekly", "Desafíos semanales")),
                    left(this.state.weekEnds), mouseX, mouseY);
        }

        // Footer: room hint / last message + close button.
        int footY = this.py + this.ph - 16;
        GalaxyUi.separator(g, this.px + 8, this.px + this.pw - 8, footY - 4, 0x60FFB84D);
        // A live message replaces the room hint; alpha is min(1, messageTicks / 20), so it stays
        // opaque for 80 ticks and fades over the last 20.
        if (this.message != null && this.messageTicks > 0) {
            float a = Math.min(1F, this.messageTicks / 20F);
            GalaxyUi.clipped(g, this.message, x0, footY, this.pw - 90,
                    GalaxyColors.fade(this.messageOk ? 0xFF7CFC72 : 0xFFFF5A5A, a));
        } else {
            Component hint = this.state.inside
                    ? tr("hint_inside", "Estás en una sala de training: tu progreso cuenta.")
                    : tr("hint_outside", "Entra a una sala de training VIP (/training) para sumar progreso.");
            GalaxyUi.clipped(g, hint, x0, footY, this.pw - 90, this.state.inside ? 0xFF7CFC72 : 0xFF8A8AA0);
        }
        // Close button sits 78 px from the right edge, which is why the footer text is clipped to
        // pw - 90.
        this.hits.button(g, this.px + this.pw - 78, footY - 2, 70, 13,
                tr("close", "Cerrar"), 0xFF8A8AA0, false, -1, true, mouseX, mouseY, this::m_7379_);

        this.hits.end(g, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws one column: the header strip with counters and reset time, then the card list clipped
     * to the viewport, then a scroll thumb when the cards overflow.
     */
    private void column(GuiGraphics g, int index, int x, List<ChallengesS2C.Entry> list, int color,
                        Component title, Component left, int mouseX, int mouseY) {
        int top = this.py + 24;
        // Column header strip.
        GalaxyUi.card(g, x, top, this.colW, 22, 0xA0101018, GalaxyColors.fade(color, 0.55F));
        GalaxyUi.hGradient(g, x + 1, top + 1, x + this.colW - 1, top + 12,
                GalaxyColors.fade(color, 0.35F), GalaxyColors.fade(color, 0.04F));
        g.m_280614_(this.f_96547_, GalaxyUi.bold(title), x + 6, top + 4, color, true);
        // Any claimable card switches the header to a green "ready to claim" count; otherwise the
        // header shows claimed out of total.
        int claimable = 0;
        for (ChallengesS2C.Entry e : list) if (e.done() && !e.claimed()) claimable++;
        Component resets = tr("resets", "Cambian en %s", left);
        int rw = this.f_96547_.m_92852_(resets);
        // Reset text is right-aligned by measuring its width first.
        g.m_280614_(this.f_96547_, resets, x + this.colW - 6 - rw, top + 4, 0xFF8A8AA0, true);
        if (claimable > 0) {
            Component ready = tr("ready", "%s para reclamar", claimable);
            g.m_280614_(this.f_96547_, ready, x + 6, top + 13, 0xFF7CFC72, false);
        } else {
            int doneCount = 0;
            for (ChallengesS2C.Entry e : list) if (e.claimed()) doneCount++;
            g.m_280614_(this.f_96547_, tr("count", "%s / %s completados", doneCount, list.size()),
                    x + 6, top + 13, 0xFF5A5A70, false);
        }

        // Scroll offset moves the list up; y0 is where the first card would sit with no scroll.
        int y0 = this.colTop - (int) this.scroll[index];
        // Scissor clipping to the viewport hides partly scrolled cards; it is ended after the loop
        // and must stay paired with that call.
        g.m_280588_(x, this.colTop, x + this.colW, this.colTop + this.colH);
        if (list.isEmpty()) {
            GalaxyUi.centered(g, tr("none", "Sin desafíos"), x + this.colW / 2,
                    this.colTop + 12, 0xFF5A5A70);
        }
        for (int i = 0; i < list.size(); i++) {
            int y = y0 + i * (CARD_H + 4);
            // Cards entirely above or below the viewport are skipped rather than drawn and
            // clipped.
            if (y + CARD_H < this.colTop || y > this.colTop + this.colH) continue;
            card(g, list.get(i), x, y, this.colW - 4, color, mouseX, mouseY);
        }
        g.m_280618_();
        // Stored for the scroll handler and for the next frame's clamp; 10 cards give 560 px.
        this.contentH[index] = list.size() * (CARD_H + 4);
        if (this.contentH[index] > this.colH) {
            // Thumb height is proportional to the visible fraction, with a 12 px minimum. For
            // example, colH 200 and contentH 560 give 200 × 200 / 560 = 71 px, which travels over
            // the 129 px left as scroll goes from 0 to 360.
            int barH = Math.max(12, this.colH * this.colH / this.contentH[index]);
            int barY = this.colTop + (int) ((this.colH - barH)
                    * (this.scroll[index] / Math.max(1, this.contentH[index] - this.colH)));
            g.m_280509_(x + this.colW - 2, this.colTop, x + this.colW - 1,
                    this.colTop + this.colH, 0x30FFFFFF);
            g.m_280509_(x + this.colW - 2, barY, x + this.colW - 1, barY + barH,
                    GalaxyColors.fade(color, 0.8F));
        }
    }

    private void card(GuiGraphics g, ChallengesS2C.Entry e, int x, int y, int w, int color,
                      int mouseX, int mouseY) {
        boolean done = e.done();
        // Card hover and the claim button are disabled when the pointer is outside the column
        // viewport, so parts of a card clipped off screen cannot be hovered or clicked.
        boolean visible = mouseY >= this.colTop && mouseY < this.colTop + this.colH;
        boolean hover = visible && RadarHits.inside(mouseX, mouseY, x, y, w, CARD_H);
        // Border colour priority is claimed green, then done-but-unclaimed gold, then the column
        // accent.
        int border = e.claimed() ? 0xFF7CFC72 : done ? 0xFFFFD54A : color;
        // Unclaimed finished cards pulse between 0.2 and 1.0 alpha via a sine of the tick counter;
        // other cards use a fixed alpha, brighter on hover.
        float pulse = (done && !e.claimed()) ? (0.6F + 0.4F * Mth.m_14031_(this.ticks * 0.25F)) : (hover ? 0.85F : 0.45F);

        GalaxyUi.card(g, x, y, w, CARD_H, hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(border, pulse));
        g.m_280509_(x + 1, y + 1, x + 3, y + CARD_H - 1, GalaxyColors.fade(border, 0.9F));
        // Green overlay fades from 0.5 to 0 alpha over the 20 flash ticks, on the card whose id
        // was just claimed.
        if (this.flashTicks > 0 && this.flashId.equals(e.id())) {
            g.m_280509_(x + 1, y + 1, x + w - 1, y + CARD_H - 1,
                    GalaxyColors.fade(0xFF7CFC72, (this.flashTicks / 20F) * 0.5F));
        }

        // Square icon plate with the quest item.
        GalaxyUi.card(g, x + 6, y + 6, 20, 20, 0x80000000, GalaxyColors.fade(border, 0.5F));
        g.m_280480_(icon(e.icon()), x + 8, y + 8);

        int tx = x + 31;
        int btnW = 62;
        // Name width leaves room for the claim button (62 + 8 px) when one is shown, otherwise 20
        // px for the check mark.
        int nameW = w - 31 - (done && !e.claimed() ? btnW + 8 : 20);
        MutableComponent name = (e.claimed()
                ? Component.m_237113_("✔ ") : done ? Component.m_237113_("★ ") : Component.m_237119_())
                .m_7220_(e.name());
        GalaxyUi.clipped(g, GalaxyUi.bold(name), tx, y + 5, nameW,
                e.claimed() ? 0xFF7CFC72 : done ? 0xFFFFD54A : 0xFFF2F2F7);
        GalaxyUi.clipped(g, e.desc(), tx, y + 16, w - 37, 0xFF8A8AA0);

        // Progress bar row, with the compact X / Y readout to its right.
        Component nums = Component.m_237113_(Numbers.compact(e.progress()) + " / " + Numbers.compact(e.target()));
        int nw = this.f_96547_.m_92852_(nums);
        // Bar takes the row width left after the icon column, the measured X / Y text and 12 px of
        // padding.
        int barW = w - 31 - nw - 12;
        // A target of zero or less counts as a full bar instead of dividing by zero.
        float p = e.target() <= 0 ? 1F : (float) e.progress() / e.target();
        GalaxyUi.bar(g, tx, y + 28, barW, 6, p,
                done ? 0xFF4FD86A : GalaxyColors.fade(color, 0.8F),
                done ? 0xFF7CFC72 : color);
        g.m_280614_(this.f_96547_, nums, tx + barW + 6, y + 27,
                done ? 0xFF7CFC72 : 0xFFF2F2F7, true);

        // Rewards line (small) under the bar.
        MutableComponent rewards = Component.m_237119_();
        // Rewards are joined on one line with grey dot separators.
        for (int i = 0; i < e.rewards().size(); i++) {
            if (i > 0) rewards.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY));
            rewards.m_7220_(e.rewards().get(i));
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, y + 39, 0);
        // Drawn at 0.8 scale, so the clip width is divided by 0.8 to keep the same on-screen
        // width; for example w 219 gives 182 / 0.8 = 228 scaled pixels. The pose push and pop must
        // stay paired.
        g.m_280168_().m_85841_(0.8F, 0.8F, 1F);
        GalaxyUi.clipped(g, rewards, 0, 0, Math.round((w - 37) / 0.8F), 0xFFF2F2F7);
        g.m_280168_().m_85849_();

        if (done && !e.claimed()) {
            int bx = x + w - btnW - 5;
            // While locked, the button shows an ellipsis and is inactive, stopping repeat claims
            // until accept or the 30-tick lock clears it.
            boolean wait = this.waitTicks > 0;
            this.hits.button(g, bx, y + 4, btnW, 13,
                    wait ? Component.m_237113_("…") : tr("claim", "Reclamar"),
                    0xFF7CFC72, true, -1, !wait && visible, mouseX, mouseY, () -> claim(e));
        } else if (e.claimed()) {
            g.m_280056_(this.f_96547_, "✔", x + w - 14, y + 5, 0xFF7CFC72, true);
        }

        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(GalaxyUi.bold(e.name()));
            if (!e.desc().getString().isEmpty()) {
                tip.add(e.desc().m_6881_().m_130940_(ChatFormatting.GRAY));
            }
            // Type label uses a per-type translation key, with the raw type string as its fallback
            // text.
            tip.add(tr("type." + e.type(), e.type()).m_130940_(ChatFormatting.DARK_AQUA));
            // Tooltip shows full numbers, while the card shows the compact form.
            tip.add(Component.m_237113_(Numbers.full(e.progress()) + " / " + Numbers.full(e.target()))
                    .m_130940_(done ? ChatFormatting.GREEN : ChatFormatting.AQUA));
            tip.add(tr("rewards", "Premios:").m_130940_(ChatFormatting.GOLD));
            for (Component r : e.rewards()) tip.add(Component.m_237113_(" • ").m_7220_(r));
            if (e.claimed()) {
                tip.add(tr("claimed", "Ya reclamado").m_130940_(ChatFormatting.GREEN));
            } else if (done) {
                tip.add(tr("click_claim", "¡Clic para reclamar!").m_130940_(ChatFormatting.GREEN));
            }
            // Tooltip is handed to hits, which draws it in end after everything else.
            this.hits.tooltip(tip);
        }
    }

    private void claim(ChallengesS2C.Entry e) {
        // Second guard against repeats; the button may be clicked again before the next frame
        // draws it as locked.
        if (this.waitTicks > 0) return;
        this.waitTicks = 30;
        this.flashId = e.id();
        this.flashTicks = 20;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1F));
        // Sends the claim by id; the result arrives later as a new snapshot through accept, whose
        // message goes to the footer.
        ChallengeClient.claim(e.id());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks are routed to the registered buttons; other buttons and clicks outside
        // every button fall through to the base screen.
        if (button == 0 && this.hits.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Finds the column under the pointer; each step moves 16 px, clamped from 0 to contentH -
        // colH from the last render, so before the first render the scroll stays at 0.
        for (int i = 0; i < 2; i++) {
            int x = this.px + 8 + i * (this.colW + 8);
            if (GalaxyUi.inside(mx, my, x, this.colTop, this.colW, this.colH)) {
                this.scroll[i] = Mth.m_14008_(this.scroll[i] - delta * 16,
                        0, Math.max(0, this.contentH[i] - this.colH));
                return true;
            }
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        Minecraft mc = Minecraft.m_91087_();
        // Pressing the key bound to this options key mapping closes the screen, in addition to the
        // base screen's own close handling.
        if (mc.f_91066_.f_92092_.m_90832_(key, scan)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
}
