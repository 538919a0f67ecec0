package com.evsatec.client;

import com.evsatec.client.clash.ClashSession;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Pantalla del duelo: la flecha a pulsar dentro de una caja, una barra con el tiempo que
 * queda para ella, las siguientes flechas a la derecha y una barra de presión compartida
 * con el nombre de cada luchador y los segundos restantes. En modo cinemático no dibuja
 * nada.
 */

public class ClashScreen extends Screen {

    /**
     * Colour for your side, shared by the left half of the pressure bar and the "you" label.
     */
    private static final int YOU = 0xFF7FA8FF;
    private static final int RIVAL = 0xFFE05050;

    final int clashId;
    final ClashSession s;

    public ClashScreen(ClashSession session) {
        super(Component.m_237115_("evsatec.clash.title"));
        this.s = session;
        this.clashId = session.clashId;
    }

    /** Cierra el duelo con un resultado, con su sonido y su aviso grande. */
    void finishLegacy(byte result) {
        s.finish(result, (byte) -2, 0);
        switch (result) {
            case 1 -> { ClashSession.sound(SoundEvents.f_12275_, 1.4F, 0.7F);
                UiFxClient.bigPopup(Component.m_237115_("evsatec.clash.win"), 0xFFD34D); }
            case 0 -> { ClashSession.sound(SoundEvents.f_12347_, 0.8F, 0.8F);
                UiFxClient.bigPopup(Component.m_237115_("evsatec.clash.lose"), 0xEB5757); }
            case 2 -> UiFxClient.bigPopup(Component.m_237115_("evsatec.clash.draw"), 0xDDE6F5);
            default -> { }
        }
        close();
    }

    void close() {
        ClashClient.screenClosed(this);
        // Solo se quita si sigue siendo la pantalla activa: no pisar otra que esté arriba.
        if (f_96541_ != null && f_96541_.f_91080_ == this) f_96541_.m_91152_(null);
    }

    /**
     * Paired with the removal hook below: the cursor is hidden only in cinematic mode, and only
     * that mode restores it.
     */
    @Override
    protected void m_7856_() {
        // En el modo cinemático el puntero se oculta mientras dura el duelo.
        if (s.cinematic) freeCursor(false);
    }

    @Override
    public void m_7861_() {
        if (s.cinematic) freeCursor(true);
    }

    /** Muestra u oculta el puntero del ratón. */
    private static void freeCursor(boolean visible) {
        // Any runtime failure while fetching the window is swallowed, so toggling the cursor can
        // never break opening or closing the screen.
        try {
            long window = Minecraft.m_91087_().m_91268_().m_85439_();
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR,
                    visible ? GLFW.GLFW_CURSOR_NORMAL : GLFW.GLFW_CURSOR_HIDDEN);
        } catch (RuntimeException ignored) {
            // sin ventana disponible: nada que hacer
        }
    }

    @Override
    public void m_86600_() {
        // In cinematic mode neither timeout runs, so this screen never closes itself.
        if (s.cinematic) return;
        long now = System.currentTimeMillis();
        // The 1100 ms delay keeps the result visible before closing.
        if (s.finished && now - s.finishedMs > 1100) close();
        // Red de seguridad: sin noticias del estado en 4 s, la pantalla se cierra sola.
        else if (!s.finished && now - s.lastStateMs > 4000) close();
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public boolean m_6913_() {
        return false; // ESC no cierra el duelo
    }

    /**
     * Returning true for every key keeps the game from acting on any key press while the duel is
     * open.
     */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Todas las teclas las consume el duelo.
        s.key(key, scan);
        return true;
    }

    static int direction(int key, int scan) {
        return ClashSession.direction(key, scan);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        if (s.cinematic) return; // sin atenuar el mundo en el cinemático
        // Only the top and bottom thirds are darkened; the middle third, where the arrow box sits,
        // keeps the world fully visible.
        graphics.m_280024_(0, 0, f_96543_, f_96544_ / 3, 0xB0000000, 0x00000000);
        graphics.m_280024_(0, f_96544_ * 2 / 3, f_96543_, f_96544_, 0x00000000, 0xC0000000);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (s.cinematic) return; // en cinemático no se dibuja nada aquí
        m_280273_(g);
        ClashSession s = this.s;
        long now = System.currentTimeMillis();
        Font font = this.f_96547_;
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;

        // Título con un leve pulso.
        float pulse = 1.0F + 0.06F * (float) Math.sin(now / 90.0);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, 22.0F, 0.0F);
        g.m_280168_().m_85841_(2.2F * pulse, 2.2F * pulse, 1.0F);
        g.m_280653_(font, f_96539_, 0, 0, 0xFFFFD34D);
        g.m_280168_().m_85849_();
        g.m_280653_(font, Component.m_237110_("evsatec.clash.vs", s.opponent), cx, 46, 0xFFDDE6F5);

        if (!s.finished && s.mash) {
            // Fase de machacar teclas.
            renderMash(g, font, cx, cy, now);
        } else
        if (!s.finished) {
            // Up to ±4 px of horizontal jitter, cut to whole pixels, only until shakeUntilMs.
            int shake = now < s.shakeUntilMs ? (int) ((float) Math.sin(now / 12.0) * 4.0F) : 0;
            boolean locked = now < s.lockoutUntilMs;
            int box = 46;
            int bx = cx + shake, by = cy - 14;
            // El borde destella en blanco justo después de una pulsación.
            boolean justPressed = now - s.pressedMs < 90;
            // The lockout red takes precedence over the white press flash.
            g.m_280509_(bx - box / 2 - 2, by - box / 2 - 2, bx + box / 2 + 2, by + box / 2 + 2,
                    locked ? 0xFFB03030 : justPressed ? 0xFFFFFFFF : 0xFFDDE6F5);
            g.m_280509_(bx - box / 2, by - box / 2, bx + box / 2, by + box / 2, 0xE0101825);

            // A negative prompt means there is no arrow to show. The black copy, offset by 1 px,
            // acts as a drop shadow.
            if (s.prompt >= 0) {
                drawArrow(g, bx + 1, by + 1, 8, s.prompt, 0xFF000000, 2.4F);
                drawArrow(g, bx, by, 8, s.prompt, locked ? 0xFF7A3A3A : 0xFFFFFFFF, 2.4F);
            }
            // Barra del tiempo que queda para la flecha actual.
            float frac = Mth.m_14036_((s.promptDeadlineMs - now) / (s.promptWindowTicks * 50.0F), 0.0F, 1.0F);
            if (locked) frac = 1; // lleno y atenuado mientras dura la penalización
            int barW = box + 24;
            int barY = by + box / 2 + 6;
            g.m_280509_(bx - barW / 2, barY, bx + barW / 2, barY + 4, 0xC0000000);
            int timerColor = locked ? 0xFF7A3A3A : frac > 0.5f ? 0xFF55E07A : frac > 0.25f ? 0xFFF2C94C : 0xFFEB5757;
            // With barW = 70 and frac = 0.4, the fill is 28 px wide.
            g.m_280509_(bx - barW / 2, barY, bx - barW / 2 + (int) (barW * frac), barY + 4, timerColor);

            // Las siguientes flechas: misma fila, más tenues y a la derecha.
            if (s.next1 >= 0) drawArrow(g, cx + box / 2 + 30, by, 8, s.next1, 0x99FFFFFF, 1.2F);
            if (s.next2 >= 0) drawArrow(g, cx + box / 2 + 56, by, 8, s.next2, 0x55FFFFFF, 0.9F);

            // Feedback del golpe recién pegado: letra grande que sube y se apaga.
            long fAge = now - s.feedbackMs;
            if (s.feedback != 0 && fAge < 650) {
                String key;
                int fc;
                // Feedback codes: 1 perfect, 2 good, 3 wrong, and anything else counts as late.
                switch (s.feedback) {
                    case 1 -> { key = "evsatec.clash.perfect"; fc = 0xFFD34D; }
                    case 2 -> { key = "evsatec.clash.good"; fc = 0x55E07A; }
                    case 3 -> { key = "evsatec.clash.wrong"; fc = 0xEB5757; }
                    default -> { key = "evsatec.clash.late"; fc = 0xEB5757; }
                }
                // The alpha floor of 8 keeps the fading text above the near-zero range that
                // Minecraft's font renderer draws as fully opaque.
                int alpha = Mth.m_14045_((int) (255 * (1.0F - fAge / 650.0F)), 8, 255);
                // Starts at 2.0 and settles at 1.6 after 120 ms.
                float sc = 1.6F + 0.4F * Math.max(0, 1.0F - fAge / 120.0F);
                g.m_280168_().m_85836_();
                // Rises 1 px every 80 ms, about 8 px over the 650 ms lifetime.
                g.m_280168_().m_252880_(cx, barY + 16 - fAge / 80.0F, 0.0F);
                g.m_280168_().m_85841_(sc, sc, 1.0F);
                g.m_280653_(font, Component.m_237115_(key), 0, 0, (alpha << 24) | fc);
                g.m_280168_().m_85849_();
            }

            // Ayuda de teclas abajo.
            g.m_280653_(font, Component.m_237115_("evsatec.clash.hint"), cx, f_96544_ - 16, 0xFF9AA4B2);
        } else {
            // Unlike finishLegacy, any code other than 1 or 0 is shown here as a draw.
            String key = switch (s.result) {
                case 1 -> "evsatec.clash.win";
                case 0 -> "evsatec.clash.lose";
                default -> "evsatec.clash.draw";
            };
            int rc = switch (s.result) { case 1 -> 0xFFFFD34D; case 0 -> 0xFFEB5757; default -> 0xFFDDE6F5; };
            long age = now - s.finishedMs;
            // Shrinks from 4.2 to 3.0 over the first 160 ms.
            float sc = 3.0F + 1.2F * Math.max(0, 1.0F - age / 160.0F);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy - 18.0F, 0.0F);
            g.m_280168_().m_85841_(sc, sc, 1.0F);
            g.m_280653_(font, Component.m_237115_(key), 0, 0, rc);
            g.m_280168_().m_85849_();
        }

        // La barra de presión va siempre, también al terminar.
        renderMeter(g, font, cx, now);
    }

    /**
     * Fase de machacar: el aviso grande, las teclas a pulsar justo debajo y la ayuda abajo.
     */
    private void renderMash(GuiGraphics g, Font font, int cx, int cy, long now) {
        ClashSession s = this.s;
        boolean kick = now - s.kickMs < 110;
        // Franja que se ilumina con cada empuje.
        int glow = kick ? 0x50FFFFFF : 0x20FFD34D;
        // The band is 4·r wide: 120 px at rest, 136 px during a kick.
        int r = kick ? 34 : 30;
        g.m_280509_(cx - r * 2, cy - 4, cx + r * 2, cy + 34, glow);

        // Aviso grande que late y crece con cada empuje.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy - 24.0F, 0.0F);
        float sc = 1.8F + (kick ? 0.35F : 0.0F) + 0.08F * (float) Math.sin(now / 80.0);
        g.m_280168_().m_85841_(sc, sc, 1.0F);
        g.m_280653_(font, Component.m_237115_("evsatec.clash.mash"), 0, -4, 0xFFFFD34D);
        g.m_280168_().m_85849_();

        // El cartel de las teclas justo debajo.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0.0F);
        g.m_280168_().m_85841_(1.6F, 1.6F, 1.0F);
        MashKeys.draw(g, font, 0, 0, s.mashLast, now, s.kickMs, s.wrongMs, 0xFFFFD34D);
        g.m_280168_().m_85849_();

        g.m_280653_(font, MashKeys.hint("evsatec.clash.hint_mash"), cx, f_96544_ - 16,
                (now / 250) % 2 == 0 ? 0xFFFFFFFF : 0xFF9AA4B2);
    }

    /**
     * Barra de presión compartida: tu color a la izquierda y el del rival a la derecha; la
     * línea que las separa sigue a meterShown (-100..100). Encima van los nombres y, mientras
     * dura el duelo, los segundos restantes.
     */
    private void renderMeter(GuiGraphics g, Font font, int cx, long now) {
        ClashSession s = this.s;
        // Moves a quarter of the remaining gap on each drawn frame, so how fast the bar catches up
        // depends on the frame rate.
        s.meterShown += (s.meterTarget - s.meterShown) * 0.25F;
        int mw = Math.min(320, f_96543_ * 6 / 10);
        int mh = 10;
        int mx = cx - mw / 2;
        int my = f_96544_ - 50;
        // meterShown is clamped to ±100. With mw = 320 and meterShown = 50, the front sits 80 px
        // right of centre, which widens your colour.
        int center = mx + mw / 2
                + (int) (Mth.m_14036_(s.meterShown / 100.0F, -1.0F, 1.0F) * (mw / 2.0F));

        g.m_280509_(mx - 2, my - 2, mx + mw + 2, my + mh + 2, 0xE0000000);
        g.m_280509_(mx, my, center, my + mh, YOU);
        g.m_280509_(center, my, mx + mw, my + mh, RIVAL);
        // Brillo en el borde superior de cada mitad.
        g.m_280509_(mx, my, center, my + 2, 0x60FFFFFF);
        g.m_280509_(center, my, mx + mw, my + 2, 0x40FFFFFF);
        // El cursor centelleante marca el frente.
        boolean flicker = (now / 60) % 2 == 0;
        g.m_280509_(center - 1, my - 5, center + 2, my + mh + 5, flicker ? 0xFFFFFFFF : 0xFFFFF2B0);

        g.m_280614_(font, Component.m_237115_("evsatec.clash.you"), mx, my - 12, YOU, true);
        // The opponent's name is right-aligned to the bar's end.
        int ow = font.m_92852_(s.opponent);
        g.m_280614_(font, s.opponent, mx + mw - ow, my - 12, RIVAL, true);

        if (!s.finished) {
            float seconds = Math.max(0, (s.timeEndMs - now)) / 1000.0F;
            // Locale.ROOT always prints a decimal point, whatever the player's language.
            g.m_280137_(font, String.format(Locale.ROOT, "%.1f s", seconds),
                    cx, my - 12, 0xFFFFFFFF);
        }
    }

    /** Una flecha maciza apuntando en la dirección del código: 0 arriba, 1 derecha, 2 abajo, 3 izquierda. */
    static void drawArrow(GuiGraphics g, int cx, int cy, int s, byte dir, int color, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // Apunta arriba por defecto (punta en y negativo) y se rota según dir.
        int half = Math.max(1, s / 3);
        // Row i sits at v = -s + i and is 2i + 1 px wide. The tip is at v = -s, and the widest
        // row, 15 px for s = 8, sits just above the shaft.
        for (int i = 0; i < s; i++) { // punta
            rect(g, dir, -i, -s + i, i + 1, (-s + i) + 1, color);
        }
        rect(g, dir, -half, 0, half + 1, s, color); // astil
        g.m_280168_().m_85849_();
    }

    /** Un rectángulo (u: a lo ancho de la flecha antes de rotar, v: a lo largo) pintado ya rotado al código. */
    private static void rect(GuiGraphics g, byte dir, int u0, int v0, int u1, int v1, int color) {
        int x0, y0, x1, y1;
        // Rotations map (u, v) to right (-v, u), down (u, -v) and left (v, u). Bounds are swapped
        // where needed so x0 ≤ x1 and y0 ≤ y1. Unknown codes draw upward.
        switch (dir) {
            case 1 -> { x0 = -v1; x1 = -v0; y0 = u0; y1 = u1; }   // derecha
            case 2 -> { x0 = u0; x1 = u1; y0 = -v1; y1 = -v0; }   // abajo
            case 3 -> { x0 = v0; x1 = v1; y0 = u0; y1 = u1; }     // izquierda
            default -> { x0 = u0; x1 = u1; y0 = v0; y1 = v1; }    // arriba
        }
        g.m_280509_(x0, y0, x1, y1, color);
    }
}
