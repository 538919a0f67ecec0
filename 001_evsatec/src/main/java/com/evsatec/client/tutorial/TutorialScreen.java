/*
 * Shows tutorial progress that is read fresh from TutorialClient.state() on each use and is never
 * cached here, so every label and enabled flag follows the latest state the client holds. m_7856_
 * sizes the panel, picks the initial chapter and builds the buttons. After that, refresh() and
 * each m_86600_ tick call updateButtons, which sets labels, enabled flags and the one- or two-row
 * footer layout. Rendering first calls ensureLayout, which rebuilds the wrapped detail rows only
 * when the dirty flag is set or the detail width has changed. Buttons and keys send numeric action
 * codes through TutorialClient.send, and some of them then close the screen.
 */
package com.evsatec.client.tutorial;

import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.tutorial.TutorialCatalog;
import com.evsatec.tutorial.TutorialDims;
import com.evsatec.tutorial.TutorialStateS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The tutorial menu: a chapter list (chapter cards on wide panels, a chapter spinner on
 * narrow ones) plus a detail view (name, state, every step, the chapter reward and its payout
 * rule) and a row of action buttons.
 *
 * Continue/Start begins or resumes the run, Back to training closes the menu while training is
 * running, Play/Repeat starts the selected chapter, Skip step/Skip chapter skip ahead, Exit
 * leaves the tutorial, Reset clears the progress after a second press within three seconds.
 *
 * The detail rows are rebuilt lazily whenever the state changes or the detail width differs.
 */
public class TutorialScreen extends Screen {

    /**
     * Pixel height of one detail row; ensureLayout and renderDetail both step by it, so content
     * height and drawing stay in step.
     */
    private static final int LINE = 10;
    /**
     * Height of one chapter card; cards are spaced CARD_H + 3 = 29 px apart, and both drawing and
     * click hit-testing use that pitch.
     */
    private static final int CARD_H = 26;

    private static final Component CLOSE = Component.m_237113_("×");
    private static final Component PREV = Component.m_237113_("◀");
    private static final Component NEXT = Component.m_237113_("▶");

    @Nullable private final Screen parent;

    /**
     * Stays -1 until the first m_7856_ call replaces it with defaultChapter(); later calls keep
     * the user's choice. Readers clamp it to the catalog range before use.
     */
    private int selected = -1;
    private int px, py, pw, ph;
    private boolean wide;
    /**
     * Set to 1 or 2 by layoutButtons; footerY and the detail height depend on it, so the button
     * layout must run before the body geometry is trusted.
     */
    private int footerRows = 1;
    private double listScroll, detailScroll;
    private int listContent, detailContent;
    /**
     * Wall-clock millis until which the Reset button counts as armed; 0 or any past time means
     * disarmed.
     */
    private long resetArmedUntil;
    /**
     * Together with detailWidth, forms the cache key for the rows list: ensureLayout rebuilds when
     * either this is set or the width has changed.
     */
    private boolean dirty = true;
    private int detailWidth = -1;

    private final List<Row> rows = new ArrayList<>();
    private Component header = Component.m_237119_();

    @Nullable private GalaxyButton bContinue;
    @Nullable private GalaxyButton bRepeat;
    @Nullable private GalaxyButton bSkipStep;
    @Nullable private GalaxyButton bSkipChapter;
    @Nullable private GalaxyButton bExit;
    @Nullable private GalaxyButton bReset;

    /** One wrapped detail line with its colour, indent and the gap above it. */
    private record Row(FormattedCharSequence text, int color, int indent, int gap) {}

    public TutorialScreen(@Nullable Screen parent) {
        super(Component.m_237115_("evsatec.tutorial.menu.title"));
        this.parent = parent;
    }

    // ------------------------------------------------------------------ layout

    private int bodyTop() { return py + 22 + 12; }
    /**
     * Top of the footer: one 18 px band per button row plus a 6 px bottom margin, counted up from
     * the panel bottom.
     */
    private int footerY() { return py + ph - 6 - 18 * footerRows; }
    /**
     * List column width is 36% of the panel, clamped to 130..200; for example pw = 500 gives 180,
     * and pw = 560 gives 201, which clamps to 200. Narrow panels have no list.
     */
    private int listW() { return wide ? Mth.m_14045_(pw * 36 / 100, 130, 200) : 0; }
    private int detailX() { return px + 8 + (wide ? listW() + 6 : 0); }
    // Narrow windows lose the first detail row to the chapter navigator row above the card.
    private int detailTop() { return wide ? bodyTop() : bodyTop() + 20; }
    private int detailW() { return px + pw - 8 - detailX(); }
    /**
     * Floored at 30 px so a very short window still leaves a drawable detail card, even if it then
     * overlaps the footer.
     */
    private int detailH() { return Math.max(30, footerY() - 4 - detailTop()); }

    @Override
    protected void m_7856_() {
        // Panel is the window minus a 4 px margin per side, capped at 560 x 340 and centred. The
        // list-and-cards layout starts at 400 px of panel width.
        pw = Math.min(this.f_96543_ - 8, 560);
        ph = Math.min(this.f_96544_ - 8, 340);
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        wide = pw >= 400;
        if (selected < 0) selected = defaultChapter();
        buildButtons();
        // Forces a row rebuild on the next render, since the panel size and therefore the wrap
        // width may have changed.
        dirty = true;
    }

    /**
     * Prefers the chapter currently being played; otherwise picks the first chapter whose state is
     * neither 2 nor 3, which are the finished states. It falls back to 0 when the state is missing
     * or every chapter is finished.
     */
    private int defaultChapter() {
        TutorialStateS2C s = TutorialClient.state();
        if (s == null) return 0;
        if (s.chapter >= 0) return s.chapter;
        for (int i = 0; i < TutorialCatalog.size(); i++) {
            byte st = chapterState(i);
            if (st != 2 && st != 3) return i;
        }
        return 0;
    }

    /** Marks the detail view for rebuilding and refreshes the buttons. */
    void refresh() {
        this.dirty = true;
        updateButtons();
    }

    // ------------------------------------------------------------------ buttons

    private static byte chapterState(int i) {
        TutorialStateS2C s = TutorialClient.state();
        // Out-of-range indexes and a missing state both read as 0, the untouched state, so callers
        // need no bounds checks.
        return s == null || i < 0 || i >= s.chapterState.length
                ? (byte) 0 : s.chapterState[i];
    }

    private static boolean finished(int i) {
        byte st = chapterState(i);
        return st == 2 || st == 3;
    }

    private static boolean unlocked(int i) {
        // Chapter 0 is always open. Any other chapter opens once it has a nonzero state of its
        // own, or once the chapter before it is finished (state 2 or 3).
        return i == 0 || chapterState(i) != 0 || finished(i - 1);
    }

    private static boolean flag(int f) {
        TutorialStateS2C s = TutorialClient.state();
        return s != null && s.has(f);
    }

    /**
     * True while at least one chapter is still unfinished; this gates Continue and Skip chapter
     * outside an active session.
     */
    private static boolean anyLeft() {
        for (int i = 0; i < TutorialCatalog.size(); i++) {
            if (!finished(i)) return true;
        }
        return false;
    }

    private void buildButtons() {
        // Clears the previously added widgets before adding fresh ones, so repeated m_7856_ calls
        // do not stack duplicate buttons. Positions and widths are placeholders until
        // layoutButtons runs.
        m_169413_();
        bContinue = m_142416_(GalaxyButton.primary(0, 0, 10, 15,
                Component.m_237119_(), b -> onContinue()));
        bRepeat = m_142416_(new GalaxyButton(0, 0, 10, 15, Component.m_237119_(),
                0xFF7FE0FF, b -> onRepeat()));
        bSkipStep = m_142416_(GalaxyButton.secondary(0, 0, 10, 15,
                Component.m_237115_("evsatec.tutorial.menu.skip_step"),
                b -> action((byte) 5, 0, false)));
        bSkipChapter = m_142416_(GalaxyButton.secondary(0, 0, 10, 15,
                Component.m_237115_("evsatec.tutorial.menu.skip_chapter"),
                b -> action((byte) 6, 0, false)));
        bExit = m_142416_(new GalaxyButton(0, 0, 10, 15,
                Component.m_237115_("evsatec.tutorial.menu.exit"), 0xFFFF5A3D,
                b -> action((byte) 4, 0, true)));
        bReset = m_142416_(new GalaxyButton(0, 0, 10, 15,
                Component.m_237115_("evsatec.tutorial.menu.reset"), 0xFF8A8AA0,
                b -> onReset()));
        updateButtons();
    }

    private GalaxyButton[] buttons() {
        // The order here is the footer order: with two rows, the first three go on the top row.
        return new GalaxyButton[]{bContinue, bRepeat, bSkipStep, bSkipChapter, bExit, bReset};
    }

    private void updateButtons() {
        // Returns until all six buttons exist, so refresh() calls made before buildButtons are
        // harmless.
        if (bContinue == null || bRepeat == null || bSkipStep == null || bSkipChapter == null
                || bExit == null || bReset == null) return;
        boolean session = flag(1);
        boolean preparing = flag(32);
        boolean disabled = flag(64);
        boolean ack = TutorialClient.awaitingAck();

        TutorialStateS2C s = TutorialClient.state();
        // Counts as started when a chapter is in progress or chapter 0 has left state 0. This only
        // picks between the Start and Continue labels.
        boolean started = s != null && (s.chapter >= 0
                || chapterState(0) != 0);
        // Label priority: an awaited acknowledgement wins, then an active session (flag 1), then
        // Continue or Start.
        Component cont = ack ? Component.m_237115_("evsatec.tutorial.menu.ack")
                : session ? Component.m_237115_("evsatec.tutorial.menu.back_to_training")
                : Component.m_237115_(started ? "evsatec.tutorial.menu.continue"
                        : "evsatec.tutorial.menu.start");
        bContinue.m_93666_(cont);
        // Outside a session, Continue needs an unfinished chapter to go to. It is always blocked
        // while disabled (flag 64) or preparing (flag 32).
        bContinue.f_93623_ = s != null && !disabled && !preparing && (session || anyLeft());

        // Clamped so a stale or unset selection still maps to a real chapter; its state 0 picks
        // Play, any other state picks Repeat.
        int sel = Mth.m_14045_(selected, 0, TutorialCatalog.size() - 1);
        bRepeat.m_93666_(Component.m_237115_(chapterState(sel)
                == 0 ? "evsatec.tutorial.menu.play"
                : "evsatec.tutorial.menu.repeat"));
        bRepeat.f_93623_ = s != null && !disabled && !preparing && unlocked(sel);

        TutorialCatalog.Step st = TutorialClient.currentStep();
        // Skipping a step needs a session, a current step whose status is still 0, and a HUD that
        // is not pausing.
        bSkipStep.f_93623_ = session && st != null
                && TutorialClient.stepStatus(st.chapter, st.index) == 0
                && !TutorialHud.pausing();
        bSkipChapter.f_93623_ = s != null && !preparing && (session || anyLeft());
        // Exit is offered in a session, while preparing, or whenever TutorialDims.is accepts the
        // client's current f_91073_.
        bExit.f_93623_ = session || preparing
                || TutorialDims.is(Minecraft.m_91087_().f_91073_);

        // Recomputed on every call, so the ticking m_86600_ flips the label and colour back once
        // the three-second window passes.
        boolean armed = System.currentTimeMillis() < resetArmedUntil;
        bReset.m_93666_(Component.m_237115_(armed ? "evsatec.tutorial.menu.reset_confirm"
                : "evsatec.tutorial.menu.reset"));
        bReset.setColor(armed ? 0xFFFF5A5A : 0xFF8A8AA0);
        bReset.f_93623_ = s != null;
        layoutButtons();
    }

    /**
     * Each button asks for its label width plus 14 px. If all six plus 4 px gaps fit in pw - 16,
     * they share one row; otherwise they go three per row on two rows. Within a row the space is
     * split evenly; for example pw = 400 gives avail 384, and three buttons get (384 - 8) / 3 =
     * 125 px each.
     */
    private void layoutButtons() {
        GalaxyButton[] all = buttons();
        int avail = pw - 16;
        int gap = 4;
        int sum = 0;
        int[] want = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            want[i] = this.f_96547_.m_92852_(all[i].m_6035_()) + 14;
            sum += want[i];
        }
        sum += gap * (all.length - 1);
        footerRows = sum <= avail ? 1 : 2;
        int perRow = footerRows == 1 ? all.length : 3;
        for (int r = 0; r < footerRows; r++) {
            int from = r * perRow;
            int to = Math.min(all.length, from + perRow);
            int n = to - from;
            int bw = (avail - gap * (n - 1)) / n;
            // Row r sits (footerRows - r) bands above the bottom margin, 2 px into its band; with
            // two rows, row 0 is 36 px up and row 1 is 18 px up.
            int y = py + ph - 6 - 18 * (footerRows - r) + 2;
            for (int i = from; i < to; i++) {
                GalaxyButton b = all[i];
                b.m_252865_(px + 8 + (i - from) * (bw + gap));
                b.m_253211_(y);
                b.m_93674_(bw);
            }
        }
    }

    // ------------------------------------------------------------------ actions

    private void action(byte action, int arg, boolean close) {
        TutorialClient.send(action, arg);
        // The message goes out before the screen closes, whether or not closing is requested.
        if (close) m_7379_();
    }

    /**
     * Mirrors the label chosen in updateButtons. In a session the button only closes the menu and
     * sends nothing; the other two branches send a code and close.
     */
    private void onContinue() {
        if (TutorialClient.awaitingAck()) {
            action((byte) 9, 0, true);
        } else if (flag(1)) {
            m_7379_();
        } else {
            action((byte) 1, 0, true);
        }
    }

    private void onRepeat() {
        // Sends the clamped chapter index as the argument, so an out-of-range selection still
        // names a real chapter.
        action((byte) 7,
                Mth.m_14045_(selected, 0, TutorialCatalog.size() - 1), true);
    }

    /**
     * Two-press confirm: the first press arms a 3000 ms window, and a second press inside it sends
     * code 8 and disarms. Pressing again after the window simply re-arms.
     */
    private void onReset() {
        long now = System.currentTimeMillis();
        if (now < resetArmedUntil) {
            resetArmedUntil = 0L;
            TutorialClient.send((byte) 8, 0);
        } else {
            resetArmedUntil = now + 3000L;
        }
        updateButtons();
    }

    private void select(int i) {
        // Clamps rather than wraps; the up/down keys use this directly, so they stop at the first
        // and last chapter. Reselecting the same chapter keeps the scroll position and skips the
        // rebuild.
        int c = Mth.m_14045_(i, 0, TutorialCatalog.size() - 1);
        if (c == selected) return;
        selected = c;
        // A new chapter's details start at the top, not at the old chapter's scroll offset.
        detailScroll = 0;
        dirty = true;
        updateButtons();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        updateButtons(); // keeps the armed-reset label honest as it expires
    }

    @Override
    public void m_7379_() {
        // Hands the possibly null parent to f_96541_.m_91152_; this path serves the close box, the
        // Exit and Continue buttons and the tutorial key.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ------------------------------------------------------------------ detail layout

    private void ensureLayout() {
        // The wrap width leaves 14 px of padding inside the detail card; the width is compared
        // against the cached one so a resize alone triggers a rebuild.
        int w = detailW() - 14;
        if (!dirty && w == detailWidth) return;
        dirty = false;
        detailWidth = w;
        rows.clear();
        TutorialStateS2C s = TutorialClient.state();
        header = headerText(s);

        int ci = Mth.m_14045_(selected, 0, TutorialCatalog.size() - 1);
        TutorialCatalog.Chapter c = TutorialCatalog.CHAPTERS.get(ci);
        // Chapter colours are stored without alpha; OR-ing in 0xFF000000 makes them opaque for
        // drawing.
        int color = 0xFF000000 | c.color;
        addRow(GalaxyUi.bold(Component.m_237110_("evsatec.tutorial.menu.chapter_title",
                ci + 1, Component.m_237115_(c.nameKey()))), color, 0, 0, w);
        addRow(Component.m_237115_(c.descKey()), 0xFF8A8AA0, 0, 2, w);
        addRow(stateLine(ci), stateColor(chapterState(ci), unlocked(ci)), 0, 3, w);

        for (int j = 0; j < c.steps.size(); j++) {
            TutorialCatalog.Step st = c.steps.get(j);
            byte status = TutorialClient.stepStatus(ci, j);
            // A step is marked current only during a session (flag 1) and only when it is the
            // exact chapter and step the state points at.
            boolean current = s != null && s.chapter == ci && s.step == j
                    && flag(1);
            // Status 1 gets a check, 2 a cross, 3 a dash (shown as unavailable); status 0 gets a
            // play mark if current, otherwise an open circle.
            String mark = status == 1 ? "✔ "
                    : status == 2 ? "✕ "
                    : status == 3 ? "– "
                    : current ? "▶ " : "○ ";
            int mc = status == 1 ? 0xFF7CFC72
                    : status == 3 || status == 2
                    ? 0xFF5A5A70
                    : current ? 0xFFFFB84D : 0xFFF2F2F7;
            MutableComponent title = Component.m_237113_(mark)
                    .m_7220_(Component.m_237115_(st.titleKey()));
            // The progress counter appears only for a current, unfinished step whose target
            // exceeds 1, and the count is capped at the target; for example count 7 with target 5
            // shows "5/5".
            if (current && status == 0) {
                int target = TutorialClient.target(ci, j);
                if (target > 1) title.m_7220_(Component.m_237113_(
                        "  " + Math.min(s.count, target) + "/" + target));
            }
            addRow(title, mc, 0, 6, w);
            if (status == 3) {
                // Falls back to reason 1 when the per-chapter or per-step reason array is missing
                // or too short.
                byte reason = s != null && ci < s.stepReason.length && s.stepReason[ci] != null
                        && j < s.stepReason[ci].length ? s.stepReason[ci][j] : (byte) 1;
                addRow(Component.m_237110_("evsatec.tutorial.menu.unavailable",
                        Component.m_237115_(TutorialCatalog.naKey(reason))),
                        0xFF5A5A70, 10, 1, w);
            } else {
                // Steps that are not unavailable get two indented rows, the goal and then the tip,
                // in place of the reason line.
                addRow(TutorialText.goalOf(st), 0xFFC9C9D6, 10, 1, w);
                addRow(TutorialText.tipOf(st), 0xFF8A8AA0, 10, 0, w);
            }
        }

        // The chapter reward and whether it has been paid.
        if (s != null && ci < s.chapterZeni.length) {
            // Shows the paid line once rewarded. Otherwise it shows zeni plus TP when the TP
            // amount is positive, or zeni alone.
            Component reward = s.rewarded[ci]
                    ? Component.m_237115_("evsatec.tutorial.menu.reward_paid")
                    : s.chapterTp[ci] > 0
                    ? Component.m_237110_("evsatec.tutorial.menu.reward",
                            Numbers.full(s.chapterZeni[ci]), Numbers.full(s.chapterTp[ci]))
                    : Component.m_237110_("evsatec.tutorial.menu.reward_zeni",
                            Numbers.full(s.chapterZeni[ci]));
            addRow(reward, s.rewarded[ci] ? 0xFF7CFC72 : 0xFFFFD54A, 0, 8, w);
            addRow(Component.m_237115_("evsatec.tutorial.menu.reward_rule"),
                    0xFF5A5A70, 0, 1, w);
        }

        // Starts with 6 px of padding and adds one LINE plus the row's gap for each row; for
        // example, three single-line rows with gaps 0, 2 and 3 give 6 + 30 + 5 = 41.
        int total = 6;
        for (Row r : rows) total += LINE + r.gap();
        detailContent = total;
    }

    private void addRow(Component text, int color, int indent, int gap, int w) {
        // Wrap width subtracts the indent but never drops below 20 px. Only the first wrapped line
        // keeps the gap, so a long text stays in one block.
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, Math.max(20, w - indent));
        for (int i = 0; i < lines.size(); i++) {
            rows.add(new Row(lines.get(i), color, indent, i == 0 ? gap : 0));
        }
    }

    private static Component headerText(@Nullable TutorialStateS2C s) {
        if (s == null) return Component.m_237115_("evsatec.tutorial.menu.loading");
        if (s.has(64)) {
            return Component.m_237115_("evsatec.tutorial.menu.disabled");
        }
        int done = 0;
        // Only state 2 counts as done here, so skipped chapters (state 3) do not raise the done
        // figure.
        for (int i = 0; i < s.chapterState.length; i++) {
            if (s.chapterState[i] == 2) done++;
        }
        // Flag 8 switches the final-reward text to its paid form; otherwise it lists final zeni,
        // TP and the number of final items.
        Component fin = s.has(8)
                ? Component.m_237115_("evsatec.tutorial.menu.final_paid")
                : Component.m_237110_("evsatec.tutorial.menu.final",
                        Numbers.full(s.finalZeni), Numbers.full(s.finalTp), s.finalItems.size());
        return Component.m_237110_("evsatec.tutorial.menu.header", done,
                TutorialCatalog.size(), fin);
    }

    private static Component stateLine(int i) {
        byte st = chapterState(i);
        // Locking is checked first, so a locked chapter reads as locked whatever its stored state.
        if (!unlocked(i)) return Component.m_237115_("evsatec.tutorial.state.locked.long");
        return Component.m_237115_(switch (st) {
            case 2 -> "evsatec.tutorial.state.done.long";
            case 3 -> "evsatec.tutorial.state.skipped.long";
            case 1 -> "evsatec.tutorial.state.active.long";
            default -> "evsatec.tutorial.state.new.long";
        });
    }

    private static Component statePill(int i) {
        byte st = chapterState(i);
        if (!unlocked(i)) return Component.m_237115_("evsatec.tutorial.state.locked");
        return Component.m_237115_(switch (st) {
            case 2 -> "evsatec.tutorial.state.done";
            case 3 -> "evsatec.tutorial.state.skipped";
            case 1 -> "evsatec.tutorial.state.active";
            default -> "evsatec.tutorial.state.new";
        });
    }

    /**
     * Shared by the detail state line, the list pills and the narrow navigator, so the same state
     * shows the same colour in each.
     */
    private static int stateColor(byte st, boolean unlocked) {
        if (!unlocked) return 0xFF5A5A70;
        return switch (st) {
            case 2 -> 0xFF7CFC72;
            case 3 -> 0xFF8A8AA0;
            case 1 -> 0xFFFFB84D;
            default -> 0xFF7FE0FF;
        };
    }

    // ------------------------------------------------------------------ render

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Runs before any drawing so the header and rows match the current state and width.
        ensureLayout();
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 18);

        // Title bar: centred title, clipped when it doesn't fit, and the close box.
        Component title = GalaxyUi.bold(this.f_96539_);
        // Centres the title when it fits within pw - 40 (room for the close box); otherwise draws
        // it left-aligned and clipped to pw - 30.
        if (this.f_96547_.m_92852_(title) <= pw - 40) {
            GalaxyUi.centered(g, title, px + pw / 2, py + 5, 0xFFFFB84D);
        } else {
            GalaxyUi.clipped(g, title, px + 8, py + 5, pw - 30, 0xFFFFB84D);
        }
        boolean closeHover = GalaxyUi.inside(mouseX, mouseY, px + pw - 15, py + 4, 11, 11);
        GalaxyUi.card(g, px + pw - 15, py + 4, 11, 11,
                closeHover ? 0xD0402020 : 0xC0141420, GalaxyColors.fade(0xFF8A8AA0, 0.6f));
        GalaxyUi.centered(g, CLOSE, px + pw - 10, py + 6,
                closeHover ? 0xFFFFFFFF : 0xFF8A8AA0);

        // The header line: chapters done and the final reward.
        GalaxyUi.clipped(g, header, px + 8, py + 23, pw - 16, 0xFF8A8AA0);

        // Wide panels show the scrollable card list; narrow ones show a single-chapter navigator
        // above the detail card, which is why detailTop is 20 px lower.
        if (wide) renderList(g, mouseX, mouseY);
        else renderNav(g, mouseX, mouseY);
        renderDetail(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        int x = px + 8, y = bodyTop(), w = listW();
        int h = footerY() - 4 - y;
        // Content height is 29 px per chapter, and scroll is clamped to 0..content - height, so a
        // list that fits never scrolls.
        listContent = TutorialCatalog.size() * (CARD_H + 3);
        listScroll = Mth.m_14008_(listScroll, 0.0, Math.max(0, listContent - h));
        int off = (int) listScroll;
        g.m_280588_(x, y, x + w, y + h);
        // Drawing happens between the call above and the one in finally; the finally block pairs
        // them even if a card throws.
        try {
            for (int i = 0; i < TutorialCatalog.size(); i++) {
                int cy = y + i * (CARD_H + 3) - off;
                // Skips cards lying entirely above or below the visible band; partly visible ones
                // are drawn and clipped.
                if (cy + CARD_H < y || cy > y + h) continue;
                // Cards are 4 px narrower than the column, leaving the strip where the scroll bar
                // is drawn at x + w - 2.
                drawCard(g, i, x, cy, w - 4, mouseX, mouseY, y, y + h);
            }
        } finally {
            g.m_280618_();
        }
        if (listContent > h) scrollBar(g, x + w - 2, y, h, listScroll, listContent);
    }

    private void drawCard(GuiGraphics g, int i, int x, int y, int w,
                          int mouseX, int mouseY, int clipTop, int clipBottom) {
        TutorialCatalog.Chapter c = TutorialCatalog.CHAPTERS.get(i);
        boolean sel = i == selected;
        // Hover also requires the pointer inside the visible band, so the hidden part of a partly
        // scrolled card does not highlight.
        boolean hover = mouseY >= clipTop && mouseY < clipBottom
                && GalaxyUi.inside(mouseX, mouseY, x, y, w, CARD_H);
        boolean open = unlocked(i);
        int color = 0xFF000000 | c.color;
        GalaxyUi.card(g, x, y, w, CARD_H,
                sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(open ? color : 0xFF5A5A70, sel ? 0.95f : hover ? 0.6f : 0.3f));
        g.m_280509_(x + 1, y + 3, x + 3, y + CARD_H - 3, open ? color : 0xFF5A5A70);

        // Chapter icon and numbered name, greyed out while the chapter is locked.
        g.m_280056_(this.f_96547_, c.icon, x + 6, y + 4, open ? color : 0xFF5A5A70, true);
        Component name = Component.m_237113_((i + 1) + ". ").m_7220_(Component.m_237115_(c.nameKey()));
        GalaxyUi.clipped(g, name, x + 17, y + 4, w - 22, open ? 0xFFF2F2F7 : 0xFF8A8AA0);

        int pc = stateColor(chapterState(i), open);
        int pillW = GalaxyUi.pill(g, statePill(i), x + 6, y + 14, 0xC0101018, pc);

        // The chapter's zeni stake: shown only when it isn't collected yet.
        TutorialStateS2C s = TutorialClient.state();
        // The stake is shown only when unpaid, positive and there is room: pill width plus 56 px
        // must be less than the card width. A paid chapter shows a check mark instead.
        if (s != null && i < s.chapterZeni.length && !s.rewarded[i] && s.chapterZeni[i] > 0
                && x + 6 + pillW + 50 < x + w) {
            GalaxyUi.zeni(g, s.chapterZeni[i], x + 10 + pillW, y + 15, 0xFFFFD54A);
        } else if (s != null && i < s.rewarded.length && s.rewarded[i]) {
            g.m_280056_(this.f_96547_, "✔", x + 10 + pillW, y + 15, 0xFF7CFC72, true);
        }
    }

    private void renderNav(GuiGraphics g, int mouseX, int mouseY) {
        int x = px + 8, y = bodyTop(), w = pw - 16, h = 16;
        navButton(g, x, y, 18, h, PREV, mouseX, mouseY);
        navButton(g, x + w - 18, y, 18, h, NEXT, mouseX, mouseY);
        int i = Mth.m_14045_(selected, 0, TutorialCatalog.size() - 1);
        TutorialCatalog.Chapter c = TutorialCatalog.CHAPTERS.get(i);
        int mx = x + 22, mw = w - 44;
        int color = 0xFF000000 | c.color;
        GalaxyUi.card(g, mx, y, mw, h, 0xC0141420, GalaxyColors.fade(color, 0.7f));
        // Icon, position and name on the left, the state pill on the right.
        Component pill = statePill(i);
        // The pill gets its text width plus 8 px, and the name is clipped to the card width minus
        // that pill and a 12 px margin so the two never overlap.
        int pillW = this.f_96547_.m_92852_(pill) + 8;
        Component name = Component.m_237113_(c.icon + " " + (i + 1) + "/" + TutorialCatalog.size() + "  ")
                .m_7220_(Component.m_237115_(c.nameKey()));
        GalaxyUi.clipped(g, name, mx + 5, y + 4, mw - pillW - 12, 0xFFF2F2F7);
        GalaxyUi.pill(g, pill, mx + mw - pillW - 3, y + 3, 0xC0101018,
                stateColor(chapterState(i), unlocked(i)));
    }

    private void navButton(GuiGraphics g, int x, int y, int w, int h, Component label,
                           int mouseX, int mouseY) {
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, h);
        GalaxyUi.card(g, x, y, w, h, hover ? 0xD0202030 : 0xC0141420,
                GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9f : 0.5f));
        GalaxyUi.centered(g, label, x + w / 2, y + 4, hover ? 0xFFFFFFFF : 0xFF8A8AA0);
    }

    private void renderDetail(GuiGraphics g) {
        int x = detailX(), y = detailTop(), w = detailW(), h = detailH();
        int ci = Mth.m_14045_(selected, 0, TutorialCatalog.size() - 1);
        GalaxyUi.card(g, x, y, w, h, 0xA0101018,
                GalaxyColors.fade(0xFF000000 | TutorialCatalog.CHAPTERS.get(ci).color, 0.3f));
        // Unlike the list, the detail clamp allows 4 px of extra travel past content minus height.
        detailScroll = Mth.m_14008_(detailScroll, 0.0, Math.max(0, detailContent - h + 4));
        int off = (int) detailScroll;
        g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);
        try {
            // Rows start 5 px below the card top, each adds its gap before drawing and a LINE
            // after; only rows overlapping the card are drawn.
            int cy = y + 5 - off;
            for (Row r : rows) {
                cy += r.gap();
                if (cy + LINE >= y && cy <= y + h) {
                    g.m_280649_(this.f_96547_, r.text(), x + 6 + r.indent(), cy, r.color(), true);
                }
                cy += LINE;
            }
        } finally {
            g.m_280618_();
        }
        if (detailContent > h) {
            scrollBar(g, x + w - 4, y + 2, h - 4, detailScroll, detailContent);
        }
    }

    private void scrollBar(GuiGraphics g, int x, int y, int h, double scroll, int content) {
        // Thumb size is proportional to the visible share, with a 12 px minimum. For h = 100 and
        // content = 250, the thumb is 40 px, and scroll 75 of a 150 max puts it 30 px down.
        int thumb = Math.max(12, h * h / Math.max(1, content));
        int ty = y + (int) ((h - thumb) * Mth.m_14008_(scroll / Math.max(1, content - h), 0.0, 1.0));
        g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
        g.m_280509_(x, ty, x + 2, ty + thumb, 0xFFFFB84D);
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (GalaxyUi.inside(mouseX, mouseY, px + pw - 15, py + 4, 11, 11)) {
                m_7379_();
                return true;
            }
            if (wide) {
                int x = px + 8, y = bodyTop(), w = listW();
                int h = footerY() - 4 - y;
                if (GalaxyUi.inside(mouseX, mouseY, x, y, w, h)) {
                    // Maps the pointer to a card by adding the scroll offset and dividing by the
                    // 29 px pitch; for example 40 px down with 20 px scrolled gives 60 / 29 = 2,
                    // the third chapter. Hits in the gap below the last card fall through.
                    int i = (int) ((mouseY - y + listScroll) / (CARD_H + 3));
                    if (i >= 0 && i < TutorialCatalog.size()) {
                        select(i);
                        click();
                        return true;
                    }
                }
            } else {
                int x = px + 8, y = bodyTop(), w = pw - 16;
                if (GalaxyUi.inside(mouseX, mouseY, x, y, 18, 16)) {
                    // floorMod makes the arrows wrap, so going back from chapter 0 lands on the
                    // last chapter; the keyboard arrows clamp instead.
                    select(Math.floorMod(selected - 1, TutorialCatalog.size()));
                    click();
                    return true;
                }
                if (GalaxyUi.inside(mouseX, mouseY, x + w - 18, y, 18, 16)) {
                    select(Math.floorMod(selected + 1, TutorialCatalog.size()));
                    click();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private static void click() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling over the list moves it 14 px per wheel unit. Anywhere else it moves the
        // details two lines (20 px) per unit, and the event is always consumed.
        if (wide && GalaxyUi.inside(mouseX, mouseY, px + 8, bodyTop(), listW(),
                footerY() - 4 - bodyTop())) {
            listScroll -= delta * 14.0;
            return true;
        }
        detailScroll -= delta * LINE * 2;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // When TutorialClient.KEY matches the pressed key and its m_90862_ check is false, the
        // screen closes, just like the close box.
        if (!TutorialClient.KEY.m_90862_() && TutorialClient.KEY.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        // GLFW key codes: up, down, page up, page down.
        return switch (keyCode) {
            case 265 -> { select(selected - 1); yield true; }
            case 264 -> { select(selected + 1); yield true; }
            // Page keys move the details by 80% of the visible height; for example a 200 px card
            // scrolls 160 px. The next render clamps the result.
            case 266 -> { detailScroll -= detailH() * 0.8; yield true; }
            case 267 -> { detailScroll += detailH() * 0.8; yield true; }
            default -> super.m_7933_(keyCode, scanCode, modifiers);
        };
    }
}
