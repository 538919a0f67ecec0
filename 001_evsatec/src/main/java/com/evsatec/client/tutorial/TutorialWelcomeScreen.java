/*
 * Shows the tutorial welcome panel and turns the player's choice into a single tutorial action.
 * Init sizes a centred panel of at most 360 by 250, wraps the body, the three bullet points and
 * the rewards summary to the inner width, and adds three buttons that all route through answer
 * with action 1, 2 or 3. Answer lets only the first choice through: start plays the intro, the
 * other two are sent straight away, and then the screen closes. Rendering fades the panel in and
 * draws each text block top-down, stopping a block as soon as its next line would cross maxY, so
 * the text never runs into the buttons.
 */
package com.evsatec.client.tutorial;

import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.tutorial.TutorialCatalog;
import com.evsatec.tutorial.TutorialStateS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Welcome screen offering to start, postpone or skip the tutorial. It lists the chapters
 * and the rewards still to be earned, computed from the current {@link TutorialStateS2C}.
 */
public class TutorialWelcomeScreen extends Screen {

    /**
     * Pixel height of one wrapped text line, used for every block in render.
     */
    private static final int LINE = 10;

    private int px;
    private int py;
    private int pw;
    private int ph;

    private final List<FormattedCharSequence> body = new ArrayList<>();
    private final List<FormattedCharSequence> rewards = new ArrayList<>();
    private final List<List<FormattedCharSequence>> bullets = new ArrayList<>();

    private int chips;
    /**
     * Time in milliseconds of the first init; the fade-in in render is measured from it.
     */
    private long opened;
    /** Set once a choice has been sent, so only one answer goes out. */
    private boolean answered;

    public TutorialWelcomeScreen() {
        super(Component.m_237115_("evsatec.tutorial.welcome.title"));
    }


    protected void m_7856_() {
        pw = Math.min(f_96543_ - 12, 360);
        ph = Math.min(f_96544_ - 12, 250);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        // Init runs again whenever the window is resized, so only the first call stamps the time
        // and a resize doesn't replay the fade.
        if (opened == 0L) {
            opened = System.currentTimeMillis();
        }

        // Leaves 12 px of padding on each side; bullet text wraps 12 px narrower still to make
        // room for its check mark.
        int inner = pw - 24;
        body.clear();
        body.addAll(f_96547_.m_92923_(Component.m_237115_("evsatec.tutorial.welcome.body"), inner));

        bullets.clear();
        for (String k : new String[]{"evsatec.tutorial.welcome.point1",
                "evsatec.tutorial.welcome.point2", "evsatec.tutorial.welcome.point3"}) {
            bullets.add(f_96547_.m_92923_(Component.m_237115_(k), inner - 12));
        }

        rewards.clear();
        rewards.addAll(f_96547_.m_92923_(rewardsText(), inner));

        chips = TutorialCatalog.size();

        // Three equal buttons plus two 6 px gaps, centred. For example, pw 360 gives bw min(110,
        // 109) = 109, total 339 and bx = px + 10.
        int bw = Math.min(110, (pw - 32) / 3);
        int by = py + ph - 24;
        int gap = 6;
        int total = bw * 3 + gap * 2;
        int bx = px + (pw - total) / 2;
        // Actions: 1 = start, 2 = later, 3 = skip.
        m_142416_(GalaxyButton.primary(bx, by, bw, 16,
                Component.m_237115_("evsatec.tutorial.welcome.start"),
                b -> answer((byte) 1)));
        m_142416_(GalaxyButton.secondary(bx + bw + gap, by, bw, 16,
                Component.m_237115_("evsatec.tutorial.welcome.later"),
                b -> answer((byte) 2)));
        m_142416_(new GalaxyButton(bx + (bw + gap) * 2, by, bw, 16,
                Component.m_237115_("evsatec.tutorial.welcome.skip"), -42435,
                b -> answer((byte) 3)));
    }

    /**
     * Sums the final rewards and every chapter reward not yet paid out; items count at
     * least one each.
     */
    private static Component rewardsText() {
        TutorialStateS2C s = TutorialClient.state();
        if (s == null) {
            // No state yet: show the placeholder line.
            return Component.m_237115_("evsatec.tutorial.welcome.rewards_unknown");
        }
        // Starts from the final rewards and adds each unpaid chapter. For example, with three
        // chapter entries and rewarded {true}, only chapters 1 and 2 are added; a chapterTp array
        // shorter than chapterZeni adds 0 TP for the missing entries.
        long zeni = s.finalZeni;
        long tp = s.finalTp;
        for (int i = 0; i < s.chapterZeni.length; i++) {
            // Chapters without a rewarded flag count as unpaid.
            if (i >= s.rewarded.length || !s.rewarded[i]) {
                zeni += s.chapterZeni[i];
                tp += i < s.chapterTp.length ? s.chapterTp[i] : 0L;
            }
        }
        int items = 0;
        for (TutorialStateS2C.Item it : s.finalItems) {
            // A count of zero or below still counts as one item.
            items += Math.max(1, it.count());
        }
        return Component.m_237110_("evsatec.tutorial.welcome.rewards",
                Numbers.full(zeni), Numbers.full(tp), items);
    }

    private void answer(byte action) {
        if (answered) {
            return;
        }
        answered = true;
        // Start plays the intro first; the intro sends the start when it ends.
        if (action == 1) TutorialIntro.play(1); else TutorialClient.send(action, 0);
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    /** Escape is "not now": the screen is answered, never silently dropped. */
    @Override
    public void m_7379_() {
        answer((byte) 2);
    }

    /** Keeps the game running while the screen is open. */

    public boolean m_7043_() {
        return false;
    }


    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GalaxyUi.dim(g, f_96543_, f_96544_);
        // The fade ramps from 0 to 1 over 250 ms; the alpha is floored at 0.2 so the panel is
        // already visible on the first frame.
        float in = Mth.m_14036_((System.currentTimeMillis() - opened) / 250f, 0f, 1f);
        GalaxyUi.panel(g, px, py, pw, ph, 20, -18355, -42435, Math.max(0.2f, in));

        GalaxyUi.centered(g, GalaxyUi.bold(f_96539_), px + pw / 2, py + 6, -18355);
        int x = px + 12;
        int y = py + 26;
        // Keeps the bottom 30 px free, because the button row starts 24 px above the panel's
        // bottom edge.
        int maxY = py + ph - 30;

        GalaxyUi.centered(g,
                GalaxyUi.medium(Component.m_237115_("evsatec.tutorial.welcome.subtitle")),
                px + pw / 2, y, -855305);
        y += 14;
        for (FormattedCharSequence line : body) {
            if (y + LINE > maxY) {
                break;
            }
            g.m_280649_(f_96547_, line, x, y, -7697760, true);
            y += LINE;
        }
        y += 4;

        // Shares the inner width among the chips with 3 px gaps, with a minimum of 12. For
        // example, pw 360 with 8 chapters gives (336 - 21) / 8 = 39.
        int chipW = Math.max(12, (pw - 24 - (chips - 1) * 3) / chips);
        int hovered = -1;
        // The chip row is drawn only when its full 12 px height fits above maxY; otherwise it is
        // skipped without taking any space.
        if (y + 12 <= maxY) {
            for (int i = 0; i < chips; i++) {
                TutorialCatalog.Chapter c = TutorialCatalog.CHAPTERS.get(i);
                int cx = x + i * (chipW + 3);
                boolean hover = GalaxyUi.inside(mouseX, mouseY, cx, y, chipW, 12);
                GalaxyUi.card(g, cx, y, chipW, 12,
                        hover ? 0xD0242438 : 0xC0181826,
                        GalaxyColors.fade(0xFF000000 | c.color, hover ? 1f : 0.6f));
                GalaxyUi.centered(g, Component.m_237113_(c.icon), cx + chipW / 2,
                        y + 2, 0xFF000000 | c.color);
                if (hover) {
                    hovered = i;
                }
            }
            y += 17;
        }

        for (List<FormattedCharSequence> bullet : bullets) {
            if (y + LINE > maxY) {
                break;
            }
            // The check mark is drawn once, beside the first line of the bullet.
            g.m_280056_(f_96547_, "✔", x, y, 0xFF7CFC72, true);
            for (FormattedCharSequence line : bullet) {
                if (y + LINE > maxY) {
                    break;
                }
                g.m_280649_(f_96547_, line, x + 12, y, -855305, true);
                y += LINE;
            }
            y += 2;
        }
        y += 2;
        for (FormattedCharSequence line : rewards) {
            if (y + LINE > maxY) {
                break;
            }
            g.m_280649_(f_96547_, line, x, y, -10934, true);
            y += LINE;
        }

        // Super draws the buttons after the text, and the chapter tooltip is drawn last so it lies
        // over both.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (hovered >= 0) {
            TutorialCatalog.Chapter c = TutorialCatalog.CHAPTERS.get(hovered);
            g.m_280557_(f_96547_,
                    Component.m_237110_("evsatec.tutorial.menu.chapter_title",
                            hovered + 1, Component.m_237115_(c.nameKey())),
                    mouseX, mouseY);
        }
    }
}
