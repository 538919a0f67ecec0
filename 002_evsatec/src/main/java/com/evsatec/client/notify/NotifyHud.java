package com.evsatec.client.notify;

import com.evsatec.client.events.EventText;
import com.evsatec.client.events.EventTrackerHud;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * Desenha os cartões de notificação na ordem da lista. No canto SUPERIOR a
 * pilha desce a partir do âncora; no canto INFERIOR sobe ancorada no rodapé.
 * Cada cartão desliza suavemente até o seu acumulado. Oculto com a HUD
 * escondida e posicionado abaixo da barra de bosses.
 */
public final class NotifyHud {

    public static final IGuiOverlay OVERLAY = (gui, g, pt, width, height) -> render(g, width, height);

    static final int W = 172;
    private static final int PAD = 6;
    private static final int ICON_BOX = 22;
    private static final int MAX_LINES = 3;
    private static final int GAP = 4;

    /** Fundo da barra de boss mais baixa vista neste frame. */
    private static int bossBottom;
    private static long lastFrame;

    @Nullable private static Method heistEmpty;
    private static boolean heistLooked;

    private NotifyHud() {}

    /** Registra o y de uma barra de boss desenhada neste frame. */
    public static void bossBar(int y) {
        bossBottom = Math.max(bossBottom, y + 8);
    }

    public static int bossBottom() { return bossBottom; }

    static void render(GuiGraphics g, int width, int height) {
        // Take the lowest boss bar reported since the last frame, then clear it so a bar that has
        // gone stops pushing the stack down.
        int boss = bossBottom;
        bossBottom = 0;

        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        // Frame time is clamped to 0..0.1 s, so the first frame, a pause or a clock step back
        // cannot make the cards jump.
        float dt = Mth.m_14036_((now - lastFrame) / 1000f, 0f, 0.1f);
        lastFrame = now;

        // nada a mostrar, HUD oculta ou sem jogador
        List<NotifyClient.Popup> list = NotifyClient.SHOWN;
        if (list.isEmpty() || mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;

        NotifyClientConfig.Data cfg = NotifyClientConfig.get();
        // Shrinks on narrow screens, e.g. width 320 gives 320*0.42/172 ≈ 0.78 times cfg.scale, and
        // never below 0.5.
        float s = Math.max(0.5f, cfg.scale * Math.min(1f, width * 0.42f / W));
        // Any corner value except "top_left" is right-aligned and any except "bottom_right" is at
        // the top, so unknown values mean top right.
        boolean right = !"top_left".equals(cfg.corner);
        boolean top = !"bottom_right".equals(cfg.corner);
        int x = right ? Math.round(width - 4 - W * s) : 4;
        float anchor;
        if (top) {
            // Abaixo dos ícones de efeito, da barra de boss e do rastreador de
            // eventos quando ele se sobrepõe na horizontal.
            anchor = topOffset(mc, boss, x, W * s, width);
            int[] tr = EventTrackerHud.lastRect();
            // The tracker rectangle is used as [left, right, bottom]; it only pushes the stack
            // when the two overlap horizontally.
            if (tr != null && x < tr[1] && x + W * s > tr[0])
                anchor = Math.max(anchor, tr[2] + 3);
            // Com heist ativo no canto superior direito, a pilha desce abaixo dele.
            if (right && heistActive())
                anchor = Math.max(anchor, height / 4 + 50);
        } else {
            // Lifts the stack 40 px when the card's left edge is left of the hotbar's right side
            // (width/2 + 96).
            boolean overHotbar = x < width / 2 + 96;
            anchor = height - 4 - (overHotbar ? 40 : 0);
        }
        Font font = GalaxyUi.font();
        float cursor = 0f; // acumulado lógico desde o ÂNCORA do canto
        // Iterates a snapshot, so changes to SHOWN during drawing don't break the loop.
        for (NotifyClient.Popup p : new ArrayList<>(list)) {
            int h = height(p, font);
            float target = cursor; // topo (top) / baixo (bottom), relativo ao ÂNCORA
            // NaN marks a new card: it snaps to its slot, then eases about 20% of the gap per
            // frame at 60 fps (dt*12).
            if (Float.isNaN(p.y)) p.y = target;
            else p.y += (target - p.y) * Math.min(1f, dt * 12f);

            // The cursor advances by the fixed slot height, not the eased position, so slots never
            // depend on animation.
            cursor += h + GAP;

            float py = top ? anchor + p.y * s : anchor - (p.y + h) * s;
            // Off-screen cards are skipped, but their slot has already been counted.
            if (top ? py > height : py + h * s < 0) continue;
            draw(g, font, p, x, py, s, h, right, now, cfg.actionHint);
        }
    }

    /** O heist ao vivo fica no canto superior direito; se ativo, a pilha
     *  precisa descer abaixo dele. Lido por reflexão. */
    private static boolean heistActive() {
        // The lookup runs once; if it fails, or a later call throws, heist detection stays off.
        if (!heistLooked) {
            heistLooked = true;
            try {
                heistEmpty = Class.forName("com.evsatec.client.heist.HeistClient")
                        .getDeclaredMethod("isEmpty");
                heistEmpty.setAccessible(true);
            } catch (Throwable t) { heistEmpty = null; }
        }
        if (heistEmpty == null) return false;
        try { return !(boolean) heistEmpty.invoke(null); }
        catch (Throwable t) { heistEmpty = null; return false; }
    }

    /** Começo do empilhamento superior: abaixo dos ícones de efeito (benéficos
     * e nocivos) e da barra de boss. */
    private static float topOffset(Minecraft mc, int boss, int x, float w, int width) {
        boolean good = false, bad = false;
        if (mc.f_91074_ != null) {
            for (MobEffectInstance e : mc.f_91074_.m_21220_()) {
                if (!e.m_19575_()) continue;
                if (e.m_19544_().m_19486_()) good = true; else bad = true;
            }
        }
        // Each effect-icon row takes 25 or 26 px, and only rows that are present are counted.
        float y = 4 + (good ? 25f : 0f) + (bad ? 26f : 0f);
        // The boss bar is centred, so only cards within width/2 ± 93 need to clear it.
        boolean overBoss = x < width / 2 + 93 && x + w > width / 2 - 93;
        if (boss > 0 && overBoss) y = Math.max(y, boss + 2);
        return y;
    }

    /** Largura do texto após todo o chrome + respiro. */
    private static int bodyWidth() { return W - PAD - ICON_BOX - 6 - PAD; }

    /** Quebra o corpo em linhas com cache por popup (height() também consome
     * este cache). */
    private static List<FormattedCharSequence> lines(NotifyClient.Popup p, Font font) {
        // 172 - 6 - 22 - 6 - 6 = 132 px.
        int bw = bodyWidth();
        // Traduz o corpo; se o texto ou a largura mudar, refaz o cache.
        Component body = com.evsatec.client.events.EventText.local(p.notice.body());
        // The cache is rebuilt when the translated body or the width changes; height() and draw()
        // share it.
        if (p.lines == null || p.linesWidth != bw || !body.equals(p.linesSource)) {
            List<FormattedCharSequence> all = font.m_92923_(body, bw);
            // Copied so the cache does not keep a subList view of the full wrap.
            p.lines = all.size() > MAX_LINES ? new ArrayList<>(all.subList(0, MAX_LINES)) : all;
            p.linesWidth = bw;
            p.linesSource = body;
        }
        return p.lines;
    }

    /** Altura de um cartão: padding + título + corpo (até 3 linhas) + hint + barra. */
    private static int height(NotifyClient.Popup p, Font font) {
        int body = lines(p, font).size() * 10;
        // E.g. 2 body lines plus a hint: 13 + 20 + 11 = 44, +12 = 56, +2 = 58; an empty body
        // without a hint gives the 34 minimum, so 36.
        int content = 13 + body + (p.hint != null ? 11 : 0);
        return Math.max(34, content + 12) + 2; // +2 = glow
    }

    private static void draw(GuiGraphics g, Font font, NotifyClient.Popup p, int x, float y,
                             float s, int h, boolean right, long now, boolean showHint) {
        float in = Mth.m_14036_((now - p.start) / 340f, 0f, 1f);
        float out = p.leaving ? Mth.m_14036_((now - p.leaveAt) / 320f, 0f, 1f) : 0f;
        // Fade-in reaches full alpha at about 190 ms of the 340 ms entry; fade-out takes 320 ms.
        float alpha = Math.min(Mth.m_14036_(in * 1.8f, 0f, 1f), 1f - out);
        if (alpha <= 0.02f) return;

        // entra com leve back-ease, sai acelerando para o lado
        float slide = (1f - easeOutBack(in)) * 184f + out * out * 184f;
        float dx = right ? slide : -slide;

        // Popped in finally, so the pose stack stays balanced if drawing throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x + dx * s, y, 300f);
            g.m_280168_().m_85841_(s, s, 1f);

            int c = p.color;
            int bg = GalaxyColors.fade(0xEE0E0E1A, alpha);
            // sombra + glow
            g.m_280509_(2, 2, W + 2, h + 2, GalaxyColors.fade(0x50000000, alpha));
            GalaxyUi.card(g, 0, 0, W, h, bg, GalaxyColors.fade(c, 0.55f * alpha));
            // faixa lateral + gradiente na testa na cor do evento
            g.m_280509_(1, 1, 4, h - 1, GalaxyColors.fade(c, alpha));
            GalaxyUi.hGradient(g, 4, 1, W - 1, 2, GalaxyColors.fade(c, 0.45f * alpha), GalaxyColors.fade(c, 0f));

            // ícone do evento em caixa quadrada na cor do evento
            int ix = PAD + 2, iy = 6;
            GalaxyUi.card(g, ix, iy, ICON_BOX, ICON_BOX,
                    GalaxyColors.fade(GalaxyColors.lerpArgb(0xFF101018, c, 0.18f), alpha),
                    GalaxyColors.fade(c, 0.7f * alpha));
            if (alpha > 0.45f) g.m_280480_(p.icon, ix + 3, iy + 3);

            // texto (sobre o ícone)
            g.m_280168_().m_252880_(0, 0, 200f);
            int tx = PAD + ICON_BOX + 6;
            int tw = W - tx - PAD;
            // A floor of 5 keeps the alpha above the range that the font draws as fully opaque.
            int ta = Math.max(5, Math.round(alpha * 255));
            GalaxyUi.clipped(g, GalaxyUi.bold(com.evsatec.client.events.EventText.local(p.notice.title())), tx, 6, tw, (ta << 24) | 0xFFFFFF);
            int ly = 6 + 9 + 4;
            for (var line : lines(p, font)) {
                g.m_280649_(font, line, tx, ly, (ta << 24) | 0xC8CCDA, false);
                ly += 10;
            }
            if (p.hint != null && showHint) { // dica de ação; pode ser desligada na config
                int hw = font.m_92852_(p.hint);
                int hx = W - PAD - hw;
                g.m_280614_(font, p.hint, hx, h - 6 - 9, (Math.max(5, Math.round(alpha * 230)) << 24) | 0xFFB84D, false);
            }

            // barra do tempo restante, encolhendo da direita
            float left = p.leaving ? 0f : 1f - Mth.m_14036_((float) (now - p.start - 340) / p.duration, 0f, 1f);
            // The bar spans at most W - 8 = 164 px.
            int bw = Math.round((W - 8) * left);
            g.m_280509_(4, h - 3, W - 4, h - 1, GalaxyColors.fade(0x40FFFFFF, alpha));
            if (bw > 0) g.m_280509_(4, h - 3, 4 + bw, h - 1, GalaxyColors.fade(c, alpha));
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private static float easeOutBack(float t) {
        float c1 = 1.70158f, c3 = c1 + 1f, u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }
}
