/*
 * Draws two full-screen event announcements on the HUD: a single animated banner for a new event
 * and a queue of end-of-event recap cards. banner and endCard only store state. The OVERLAY lambda
 * calls render each frame, which expires the banner, picks the first queued card and hands both to
 * drawBanner and drawCard. Both animations share the alpha and ease curves, which are driven by
 * System.currentTimeMillis. A card's clock does not start until the screen is free and no banner
 * is showing, so the two never overlap.
 */
package com.evsatec.client.events;

import com.evsatec.client.notify.NoticeLook;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.events.EventBannerS2C;
import com.evsatec.events.EventEndS2C;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayDeque;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/** Les deux annonces plein écran : bannière d'événement et carte récap. */
public final class EventBannerHud {

    private EventBannerHud() {}

    /* ---------------- Bannière ---------------- */

    private static final class Banner {
        final Component title;
        final Component subtitle;
        final int color;
        final ItemStack icon;
        final long start;
        final long duration;

        Banner(EventBannerS2C msg, long now) {
            this.title = GalaxyUi.bold(EventText.local(msg.title));
            this.subtitle = EventText.local(msg.subtitle);
            // The message's own colour wins, with the event type's default colour as the fallback;
            // the icon uses the same fallback scheme.
            this.color = NoticeLook.orElse(msg.color, NoticeLook.typeColor(msg.type));
            this.icon = NoticeLook.stack(msg.icon, NoticeLook.typeIcon(msg.type));
            this.start = now;
            this.duration = msg.seconds * 1000L;
        }
    }

    @Nullable
    private static Banner banner;

    /**
     * Either hands the message to the vanilla title display or stores it for the custom overlay,
     * depending on the banner setting in EventFxConfig.
     */
    static void banner(EventBannerS2C msg) {
        EventFxConfig.Data cfg = EventFxConfig.get();
        if (!cfg.banner) {
            // Mode classique : titre/sous-titre vanilla au centre, sans la bande animée.
            Minecraft mc = Minecraft.m_91087_();
            // Masking to the low 24 bits drops any alpha so only the RGB part is used as the
            // title's text colour.
            int color = NoticeLook.orElse(msg.color, NoticeLook.typeColor(msg.type)) & 0xffffff;
            mc.f_91065_.m_168684_(10, msg.seconds * 20, 20); // fondu d'entrée, maintien, fondu de sortie (ticks)
            mc.f_91065_.m_168711_(EventText.local(msg.subtitle).m_6881_().m_130940_(ChatFormatting.YELLOW));
            mc.f_91065_.m_168714_(EventText.local(msg.title).m_6881_().m_130938_(s -> s.m_178520_(color).m_131136_(true)));
            return;
        }
        // The banner is not drawn here; render picks it up on the next frame and times it from
        // this moment.
        banner = new Banner(msg, System.currentTimeMillis());
        if (cfg.bannerSound) {
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11736_, 1.15f, 0.9f));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 0.6f, 0.45f));
        }
    }

    private static final long OPEN_MS = 420;
    private static final long FADE_MS = 650;

    /**
     * Maps an age within a lifetime to an 8-bit opacity: a linear fade-in over OPEN_MS, full
     * opacity, then a linear fade-out over the last FADE_MS. For example, age 210 gives 0.5 and
     * 127, and with life 5000 an age of 4675 gives 325/650 = 0.5 and 127. The fade-in branch is
     * tested first, so it wins on very short lifetimes.
     */
    private static int alpha(long age, long life) {
        float a;
        if (age < OPEN_MS) {
            a = age / (float) OPEN_MS;
        } else if (age > life - FADE_MS) {
            a = (life - age) / (float) FADE_MS;
        } else {
            a = 1f;
        }
        return Mth.m_14045_((int) (a * 255f), 0, 255);
    }

    /**
     * Cubic ease-out on an input clamped to 0..1; for example, ease(0.5) = 1 - 0.5³ = 0.875, so
     * most of the motion happens early.
     */
    private static float ease(float x) {
        float k = 1f - Mth.m_14036_(x, 0f, 1f);
        return 1f - k * k * k; // ease-out cubic
    }

    /* ---------------- Carte récap ---------------- */

    private static final class Card {
        final EventEndS2C msg;
        final Component title;
        final Component summary;
        final Component result;
        final int resultColor;
        final int color;
        final ItemStack icon;
        final Component rank;
        /**
         * Stays -1 while the card waits in the queue; render sets it on the first frame the card
         * may appear, so waiting time does not shorten its display.
         */
        long start = -1;

        Card(EventEndS2C msg) {
            this.msg = msg;
            this.title = GalaxyUi.bold(EventText.local(msg.title));
            this.summary = EventText.local(msg.summary);
            this.result = msg.won ? Component.m_237115_("evsatec.events.card.won") : EventText.reason(msg.reason);
            this.resultColor = msg.won ? 0xFFFFD54A : EventText.reasonColor(msg.reason);
            this.color = NoticeLook.orElse(msg.color, NoticeLook.typeColor(msg.type));
            this.icon = NoticeLook.stack(msg.icon, NoticeLook.typeIcon(msg.type));
            this.rank = msg.rank > 0 ? GalaxyUi.bold(Component.m_237113_("#" + msg.rank)) : Component.m_237119_();
        }
    }

    /**
     * FIFO of pending recap cards; only the head is shown, and it is removed once its own lifetime
     * runs out.
     */
    private static final ArrayDeque<Card> CARDS = new ArrayDeque<>();
    private static final int MAX_CARDS = 3;

    /**
     * Does nothing when end cards are disabled; otherwise, when the queue already holds MAX_CARDS,
     * the oldest cards are dropped so the new one still fits.
     */
    static void endCard(EventEndS2C msg) {
        if (!EventFxConfig.get().endCard) {
            return;
        }
        while (CARDS.size() >= MAX_CARDS) {
            CARDS.pollFirst();
        }
        CARDS.addLast(new Card(msg));
    }

    /**
     * Forgets the current banner and every queued card, including one on screen.
     */
    static void clear() {
        banner = null;
        CARDS.clear();
    }

    /* ---------------- Overlay ---------------- */

    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> render(g, width, height);

    /**
     * Called every frame. Both expiry checks run even while the HUD is hidden or a screen is open,
     * so timers keep advancing without drawing.
     */
    static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        long now = System.currentTimeMillis();

        Banner b = banner;
        // The banner expires once more than seconds × 1000 ms have passed since it arrived;
        // clearing the field lets a waiting card start.
        if (b != null && now - b.start > b.duration) {
            banner = null;
            b = null;
        }
        boolean hidden = mc.f_91066_.f_92062_;
        if (b != null && !hidden) {
            drawBanner(g, mc, b, width, height, now);
        }

        Card c = CARDS.peekFirst();
        if (c == null) {
            return;
        }
        // La carte ne démarre qu'écran libre (ou chat ouvert) et jamais pendant la bannière.
        boolean free = mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen;
        if (c.start < 0) {
            // A waiting card starts only when no screen or the chat screen is open and the banner
            // slot is empty. In classic banner mode the slot stays null, so cards are never held
            // back.
            if (!free || b != null) {
                return;
            }
            c.start = now;
            if (EventFxConfig.get().endCardSound) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        c.msg.won ? SoundEvents.f_12496_ : SoundEvents.f_144243_, 1f, 0.8f));
            }
        }
        long life = c.msg.seconds * 1000L;
        // Life is measured from the card's start, not from when it was queued; once it elapses the
        // next card in the queue starts on a later frame.
        if (now - c.start > life) {
            CARDS.pollFirst();
            return;
        }
        if (!hidden && free) {
            drawCard(g, mc, c, width, height, now, life);
        }
    }

    /* ---------------- Dessin bannière ---------------- */

    private static void drawBanner(GuiGraphics g, Minecraft mc, Banner b, int width, int height, long now) {
        Font font = mc.f_91062_;
        long age = now - b.start;
        int a = alpha(age, b.duration);
        // Below this opacity the frame is skipped entirely.
        if (a < 6) {
            return;
        }
        float open = ease(age / (float) OPEN_MS); // déploiement horizontal

        int cx = width / 2;
        int tw = font.m_92852_(b.title);
        // Titre le plus grand possible tout en tenant 80 % de la largeur d'écran.
        float scale = Mth.m_14036_((width * 0.80f) / Math.max(1, tw), 1.4f, 2.8f);
        int bandH = (int) (9 * scale) + 34;
        int[] tracker = EventTrackerHud.lastRect();
        // When EventTrackerHud reports a rectangle, the band is pushed below its third value plus
        // 6 px. Otherwise the minimum is 8 px from the top, plus half the band.
        int minCy = (tracker != null ? tracker[2] + 6 : 8) + bandH / 2;
        // Aims for 26% of the screen height, but the bottom limit (half a band plus 60 px above
        // the bottom) is applied last and wins on small screens.
        int cy = Math.min(Math.max(minCy, (int) (height * 0.26f)), height - bandH / 2 - 60);

        int half = (int) (width * 0.5f * open);
        int top = cy - bandH / 2;
        // Bande centrale qui s'ouvre vers les bords + liserés qui courent devant en fondu.
        int bandA = (int) (a * 0.62f);
        // Opacity tops out near 158 (0.62 of 255); the RGB part is fixed.
        int dark = bandA << 24 | 0x05050A;
        // Each half fades from fully transparent at the outer edge (alpha masked off) to the dark
        // centre, so the band widens outward as half grows.
        GalaxyUi.hGradient(g, cx - half, top, cx, top + bandH, dark & 0xFFFFFF, dark);
        GalaxyUi.hGradient(g, cx, top, cx + half, top + bandH, dark, dark & 0xFFFFFF);
        int line = GalaxyColors.fade(b.color, a / 255f);
        int lineClear = b.color & 0xFFFFFF;
        // The 1 px edge lines span 90% of the band's current half-width and fade from the banner
        // colour at the centre to transparent.
        int lw = (int) (half * 0.9f);
        GalaxyUi.hGradient(g, cx - lw, top, cx, top + 1, lineClear, line);
        GalaxyUi.hGradient(g, cx, top, cx + lw, top + 1, line, lineClear);
        GalaxyUi.hGradient(g, cx - lw, top + bandH - 1, cx, top + bandH, lineClear, line);
        GalaxyUi.hGradient(g, cx, top + bandH - 1, cx + lw, top + bandH, line, lineClear);

        // ease reaches 0.6 at about 26% of OPEN_MS, roughly 110 ms in, so before that only the
        // opening band is drawn.
        if (open < 0.6f) {
            return; // le contenu n'apparaît qu'une fois la bande déployée
        }

        // Petite étiquette + icône.
        Component kicker = Component.m_237115_("evsatec.events.banner.new");
        int kw = font.m_92852_(kicker);
        int ky = top + 5;
        int textA = a << 24;
        g.m_280614_(font, kicker, cx - kw / 2, ky, textA | (b.color & 0xFFFFFF), true);
        // Each push is paired with a pop in finally so the pose stack stays balanced even if
        // drawing throws.
        g.m_280168_().m_85836_();
        try {
            // Places a 0.75-scaled icon just left of the centred label; the block below mirrors it
            // on the right.
            g.m_280168_().m_252880_(cx - kw / 2f - 14, ky - 4f, 0f);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(b.icon, 0, 0);
        } finally {
            g.m_280168_().m_85849_();
        }
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(cx + kw / 2f + 2, ky - 4f, 0f);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(b.icon, 0, 0);
        } finally {
            g.m_280168_().m_85849_();
        }

        // Titre (léger punch : scale 1.18 -> 1 sur 380 ms, à partir de 60 % de l'ouverture).
        float punch = 1f + 0.18f * (1f - ease(Mth.m_14036_((age - OPEN_MS * 0.6f) / 380f, 0f, 1f)));
        float s = scale * punch;
        g.m_280168_().m_85836_();
        try {
            // Translating to the centre before scaling and drawing at -tw/2 keeps the title
            // centred at any scale.
            g.m_280168_().m_252880_(cx, ky + 13f, 0f);
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280614_(font, b.title, -tw / 2, 0, textA | (b.color & 0xFFFFFF), true);
        } finally {
            g.m_280168_().m_85849_();
        }

        // Sous-titre (tronqué s'il est trop large).
        int sy = ky + 13 + (int) (9 * scale) + 4;
        int sw = font.m_92852_(b.subtitle);
        int maxW = (int) (width * 0.86f);
        // A subtitle wider than 86% of the screen is handed to GalaxyUi.clipped at that width
        // instead of being centred at full length.
        if (sw <= maxW) {
            g.m_280614_(font, b.subtitle, cx - sw / 2, sy, textA | 0xE8E8F0, true);
        } else {
            GalaxyUi.clipped(g, b.subtitle, cx - maxW / 2, sy, maxW, textA | 0xE8E8F0);
        }
    }

    /* ---------------- Dessin carte ---------------- */

    private static void drawCard(GuiGraphics g, Minecraft mc, Card c, int width, int height, long now, long life) {
        Font font = mc.f_91062_;
        long age = now - c.start;
        int a = alpha(age, life);
        // Skips the frame while the card is nearly transparent at the start and end of its life.
        if (a < 8) {
            return;
        }
        float slide = ease(age / (float) OPEN_MS);

        // Card width is 40% of the screen, kept between 190 and 290 px; the text area is 16 px
        // narrower.
        int w = Mth.m_14045_((int) (width * 0.40f), 190, 290);
        int inner = w - 16;
        int x = (width - w) / 2;
        // Hauteurs des blocs de texte, plafonnées.
        int sumH = Math.min(30, GalaxyUi.wrappedHeight(c.summary, inner));
        int linesH = 0;
        for (Component l : c.msg.lines) {
            linesH += Math.min(20, GalaxyUi.wrappedHeight(l, inner - 10));
        }
        boolean hasRank = c.msg.rank > 0;
        // Fixed header 26, gaps 4 and 8, rank row 22 and reward header 13 are added to the text
        // heights. For example, summary 20, a rank and two 10 px lines give 26+20+4+22+13+20+8 =
        // 113.
        int h = 26 + sumH + 4 + (hasRank ? 22 : 0) + (linesH > 0 ? 13 + linesH : 0) + 8;

        int[] tracker = EventTrackerHud.lastRect();
        int baseY = tracker != null ? tracker[2] + 6 : Math.max(8, (int) (height * 0.12f));
        // At slide 0 the card sits at baseY - (h + baseY) = -h, entirely above the screen, and it
        // reaches baseY as slide reaches 1.
        int y = (int) (baseY - (1f - slide) * (h + baseY)); // glisse depuis le haut
        // Applied after the slide so a tall card never runs past the bottom edge.
        y = Math.min(y, height - h - 4);

        float fa = a / 255f;
        GalaxyUi.card(g, x, y, w, h,
                GalaxyColors.fade(-435418090, fa),
                GalaxyColors.fade(c.color, 0.85f * fa));
        // Liseré accent haut (2 px).
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 3, GalaxyColors.fade(c.color, fa));

        int textA = a << 24;
        g.m_280480_(c.icon, x + 6, y + 6);
        // Pastille du résultat.
        int pw = font.m_92852_(c.result) + 8;
        GalaxyUi.clipped(g, c.title, x + 26, y + 6, w - 34 - pw, textA | 0xFFFFFF);
        GalaxyUi.card(g, x + w - pw - 6, y + 5, pw, 11,
                GalaxyColors.fade(-1072689128, fa),
                GalaxyColors.fade(c.resultColor, 0.7f * fa));
        g.m_280614_(font, c.result, x + w - pw - 2, y + 7, textA | (c.resultColor & 0xFFFFFF), false);

        int cy = y + 24;
        // The region opened here and closed in finally bounds the summary to its capped height
        // sumH.
        g.m_280588_(x + 2, cy, x + w - 2, cy + sumH);
        try {
            GalaxyUi.wrapped(g, c.summary, x + 8, cy, inner, textA | 0xB8C4D8);
        } finally {
            g.m_280618_();
        }
        cy += sumH + 4;

        // The rank is shown only for a positive rank; ranks 1, 2 and 3 each get their own colour
        // and every other rank is white.
        if (hasRank) {
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x + 8, cy, 0f);
                g.m_280168_().m_85841_(2f, 2f, 1f);
                g.m_280614_(font, c.rank, 0, 0, textA | (c.msg.rank == 1 ? 0xFFD54A
                        : c.msg.rank == 2 ? 0xD8DEE9 : c.msg.rank == 3 ? 0xE0A070 : 0xFFFFFF), true);
            } finally {
                g.m_280168_().m_85849_();
            }
            // The rank was drawn at 2× scale, so its measured width is doubled to place the text
            // beside it.
            int rx = x + 12 + font.m_92852_(c.rank) * 2;
            g.m_280614_(font, Component.m_237110_("evsatec.events.card.of", new Object[]{c.msg.ranked}),
                    rx, cy + 1, textA | 0x8A8AA0, false);
            GalaxyUi.clipped(g, EventText.local(c.msg.score), rx, cy + 10, x + w - 8 - rx, textA | 0xF2F2F7);
            cy += 22;
        }

        if (linesH > 0) {
            Component head = GalaxyUi.medium(Component.m_237115_("evsatec.events.card.your_rewards"));
            g.m_280614_(font, head, x + 8, cy, textA | 0xFFD54A, false);
            int hw = font.m_92852_(head);
            // The separator after the heading is drawn only if at least 20 px of the text area
            // remains.
            if (hw + 20 < inner) {
                GalaxyUi.separator(g, x + 12 + hw, x + w - 8, cy + 4,
                        GalaxyColors.fade(-10934, 0.5f * fa));
            }
            cy += 13;
            for (Component l : c.msg.lines) {
                // Recomputes the same capped height used when summing linesH, so the lines fill
                // exactly the space reserved in h.
                int lh = Math.min(20, GalaxyUi.wrappedHeight(l, inner - 10));
                g.m_280056_(font, "◆", x + 9, cy, textA | 0xFFD54A, false);
                g.m_280588_(x + 2, cy, x + w - 2, cy + lh);
                try {
                    GalaxyUi.wrapped(g, EventText.local(l), x + 18, cy, inner - 10, textA | 0xF2F2F7);
                } finally {
                    g.m_280618_();
                }
                cy += lh;
            }
        }

        // Barre du temps d'affichage restant.
        float left = 1f - (float) age / life;
        int bw = (int) ((w - 4) * Mth.m_14036_(left, 0f, 1f));
        g.m_280509_(x + 2, y + h - 3, x + 2 + bw, y + h - 2, GalaxyColors.fade(c.color, 0.8f * fa));
    }
}
