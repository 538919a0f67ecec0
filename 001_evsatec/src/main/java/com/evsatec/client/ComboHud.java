/*
 * Client overlay for the combo counter. handle copies each server message into static fields and
 * stamps when it arrived. render, registered through OVERLAY, draws from those fields every frame
 * until the panel's hold time runs out. A non-zero label opens a 1400 ms window for a blinking
 * effect caption. Both paths return early while the client comboHud setting is off.
 */
package com.evsatec.client;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.ComboHudS2C;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * Cliente: muestra el contador del combo (sincronizado del servidor) con
 * estilo — pop de escala por golpe, color por tramo y un rótulo efímero
 * cuando se dispara un efecto. Totalmente desactivable.
 */
public final class ComboHud {
    private ComboHud() {}

    private static int hits;
    private static double damage;
    private static byte label;
    private static boolean ended;
    private static boolean canFinish;
    /** Último contacto (lo que dispara la caída/fade del panel). */
    private static long lastUpdateMs = -100_000L;
    /** Ventana de vida del rótulo. */
    private static long labelUntilMs = 0L;
    /** Daño pre-formateado (evita String.format por frame). */
    @Nullable
    private static Component damageText;

    public static final IGuiOverlay OVERLAY = ComboHud::render;

    /**
     * The damage text is rebuilt only when it is missing or the damage value changed. A label of 0
     * leaves the current caption and its window untouched.
     */
    public static void handle(ComboHudS2C msg) {
        if (!GalaxyConfig.client().comboHud) return;
        final long now = System.currentTimeMillis();
        hits = msg.hits;
        if (damageText == null || Double.compare(msg.damage, damage) != 0) {
            damageText = Component.m_237110_("evsatec.combo.damage", format(msg.damage));
        }
        damage = msg.damage;
        ended = msg.ended;
        canFinish = msg.canFinish;
        lastUpdateMs = now;
        if (msg.label != 0) {
            label = msg.label;
            labelUntilMs = now + 1400;
        }
    }

    /** Limpia el estado (p. ej. al salir de un mundo / reconectar). */
    public static void reset() {
        // Pushing both timestamps into the past makes render's age exceed any hold and labelAge
        // non-positive. hits and damage keep their old values but stay hidden until the next
        // message overwrites them.
        lastUpdateMs = -100_000L;
        labelUntilMs = 0L;
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || !GalaxyConfig.client().comboHud) return;

        final long now = System.currentTimeMillis();
        final long age = now - lastUpdateMs;
        // The panel stays 2500 ms after the last message, or 1600 ms once the combo is marked
        // ended.
        final long hold = ended ? 1600 : 2500;
        if (age > hold || hits <= 0) return;

        // The last 500 ms of the hold fade linearly. For example, with a hold of 2500 and an age
        // of 2200, fade is 300 / 500 = 0.6, so alpha is 153.
        float fade = age > hold - 500 ? (hold - age) / 500f : 1f;
        int alpha = Mth.m_14045_((int) (fade * 255), 0, 255);
        // Near-invisible frames are skipped instead of drawn.
        if (alpha < 8) return;

        Font font = mc.f_91062_;
        int right = w - 14;
        int y = h / 2 - 44;

        // Pop de escala: el número grande "respira" en cada golpe nuevo.
        float pop = 1f + 0.45f * Math.max(0f, 1f - age / 140f);

        // Número grande del combo (escalado) alineado a la derecha.
        String big = String.valueOf(hits);
        // The colour tiers are 1–4, 5–9, 10–14 and 15 or more hits.
        int color = hits < 5 ? 0xFFFFFF
                : hits < 10 ? 0xFFE066
                : hits < 15 ? 0xFFA040
                : 0xFF5A40;
        // The push/pop pair limits the translate and scale to the big number. Drawing at minus the
        // text width puts its right edge on right.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right, y, 0);
        g.m_280168_().m_85841_(3f * pop, 3f * pop, 1f);
        // The alpha is shifted into the top byte to form an ARGB colour.
        g.m_280056_(font, big, -font.m_92895_(big), 0, (alpha << 24) | color, true);
        g.m_280168_().m_85849_();

        Component hitsTxt = Component.m_237115_("evsatec.combo.hits");
        g.m_280614_(font, hitsTxt, right - font.m_92852_(hitsTxt), y + 30, (alpha << 24) | 0xDDE6F5, true);
        if (damage > 0) {
            // This builds the text on the spot when handle has not cached one.
            Component dmgTxt = damageText != null ? damageText
                    : Component.m_237110_("evsatec.combo.damage", format(damage));
            g.m_280614_(font, dmgTxt, right - font.m_92852_(dmgTxt), y + 42, (alpha << 24) | 0xB8C4D6, true);
        }
        // The hint drops 16 pixels while the caption is showing so the two do not overlap.
        long labelAge = labelUntilMs - now; // ms restantes del rótulo
        if (canFinish && !ended) {
            Component hint = Component.m_237115_("evsatec.combo.finish_hint");
            // si hay rótulo visible, baja el hint para que no se solapen
            g.m_280614_(font, hint, right - font.m_92852_(hint), y + 54 + (labelAge > 0 ? 16 : 0),
                    (alpha << 24) | 0xFFB347, true);
        }
        // Rótulo efímero del efecto disparado.
        if (labelAge > 0) {
            // Only codes 1–9 have a key. Any other code gives null, and nothing is drawn.
            String key = switch (label) {
                case 1 -> "evsatec.combo.launch";
                case 2 -> "evsatec.combo.finisher";
                case 3 -> "evsatec.combo.guard_break";
                case 4 -> "evsatec.combo.charged";
                case 5 -> "evsatec.combo.cinematic";
                case 6 -> "evsatec.combo.cinematic_perfect";
                case 7 -> "evsatec.combo.link";
                case 8 -> "evsatec.combo.counter";
                case 9 -> "evsatec.combo.ki_finish";
                default -> null;
            };
            if (key != null) {
                // The text switches between white and its base colour every 90 ms.
                boolean hot = (now / 90) % 2 == 0; // parpadeo rápido (llamativo)
                // Code 1 has no branch of its own and takes the last colour.
                int base = label == 2 ? 0xFF6A3A
                        : label == 3 ? 0xFFD34D
                        : label == 4 ? 0xFFA23A
                        : (label == 5 || label == 6) ? 0xFFD34D
                        : label == 7 ? 0xC59BFF
                        : label == 8 ? 0xBFE6FF
                        : label == 9 ? 0x7FD8FF
                        : 0x9DE0FF;
                Component lbl = Component.m_237115_(key);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(right, y + 56, 0);
                g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
                g.m_280614_(font, lbl, -font.m_92852_(lbl), 0, (alpha << 24) | (hot ? 0xFFFFFF : base), true);
                g.m_280168_().m_85849_();
            }
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark. For example, 1234.5 gives "1.2K" and 2500000
     * gives "2.50M". Rounding can carry into the next unit's range: 999960 gives "1000.0K".
     */
    private static String format(double v) {
        if (v < 1000) return String.format(Locale.ROOT, "%.0f", v);
        if (v < 1_000_000) return String.format(Locale.ROOT, "%.1fK", v / 1000);
        if (v < 1_000_000_000) return String.format(Locale.ROOT, "%.2fM", v / 1e6);
        return String.format(Locale.ROOT, "%.2fB", v / 1e9);
    }
}
