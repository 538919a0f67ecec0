/*
 * Builds the text and colours for the event UI: phase and end-reason labels, countdowns, relative
 * times, the next-event line taken from EventClient.nextSeconds(), and block distances. local()
 * first scans a component tree with hasPlayerText(). Only if that scan finds player text does
 * rebuild() copy the whole tree, passing literal player text through PlayerText.of and keeping
 * styles, keys, fallbacks and siblings.
 */
package com.evsatec.client.events;

import com.evsatec.client.translate.PlayerText;
import com.evsatec.shops.ShopItems;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jetbrains.annotations.Nullable;

/**
 * Textos de la UI de evento: fases, motivos, relojes y lecturas de números.
 * Claves evsatec.events.*.
 */
public final class EventText {
    private EventText() {}

    /** Si el componente lleva texto de jugador (también en argumentos o hermanos),
     *  se reconstruye pasando ese texto por PlayerText, conservando estilos.
     *  Si no, se devuelve tal cual. */
    public static Component local(@Nullable Component c) {
        // A null input gives a new empty component rather than null, so callers can render the
        // result without a null check.
        if (c == null) return Component.m_237119_();
        return hasPlayerText(c) ? rebuild(c) : c;
    }

    /**
     * The search is depth-first: the node itself, then any Component arguments of a translation,
     * then each sibling. It stops at the first match, and arguments that are not Components are
     * skipped.
     */
    private static boolean hasPlayerText(Component c) {
        if (ShopItems.isPlayerText(c)) return true;
        if (c.m_214077_() instanceof TranslatableContents tc) {
            for (Object a : tc.m_237523_()) {
                if (a instanceof Component ac && hasPlayerText(ac)) return true;
            }
        }
        for (Component sib : c.m_7360_()) if (hasPlayerText(sib)) return true;
        return false;
    }

    private static MutableComponent rebuild(Component c) {
        MutableComponent out;
        // Only literal contents are passed through PlayerText. Player text held in any other kind
        // of contents goes to the later branches and keeps its text.
        if (ShopItems.isPlayerText(c) && c.m_214077_() instanceof LiteralContents lit) {
            out = Component.m_237113_(PlayerText.of(lit.f_237368_()));
        } else if (c.m_214077_() instanceof TranslatableContents tc) {
            Object[] args = tc.m_237523_();
            Object[] fixed = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                // Component arguments are rebuilt recursively, while numbers and strings are
                // passed through unchanged.
                fixed[i] = a instanceof Component ac ? rebuild(ac) : args[i];
            }
            // A fallback is kept only when the source translation has one.
            out = tc.m_264577_() == null
                    ? Component.m_237110_(tc.m_237508_(), fixed)
                    : Component.m_264642_(tc.m_237508_(), tc.m_264577_(), fixed);
        } else {
            out = MutableComponent.m_237204_(c.m_214077_());
        }
        // The source style is copied onto the new node, and then each sibling is rebuilt and
        // appended in order. As a result, nodes without player text are copied too, not shared.
        out.m_6270_(c.m_7383_());
        for (Component sib : c.m_7360_()) out.m_7220_(rebuild(sib));
        return out;
    }

    /** Reloj corto: m:ss o h:mm:ss. */
    public static String clock(int seconds) {
        // Negative values become 0. For example, 3725 gives h=1, m=2, sec=5, so "1:02:05"; 125
        // gives "2:05".
        int s = Math.max(0, seconds);
        int h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    /** "hace N min/h/días" a partir de una duración en millis. */
    public static Component ago(long ms) {
        // Integer division truncates. For example, 119 999 ms is 119 s, which gives "1 min";
        // anything under 60 s reads as "now".
        long s = Math.max(0, ms / 1000L);
        if (s < 60) return Component.m_237115_("evsatec.events.ui.ago_now");
        if (s < 3600) return Component.m_237110_("evsatec.events.ui.ago_min", s / 60);
        if (s < 86400) return Component.m_237110_("evsatec.events.ui.ago_hours", s / 3600);
        return Component.m_237110_("evsatec.events.ui.ago_days", s / 86400);
    }

    public static Component phase(byte p) {
        // Phase 1 and any unknown byte show as active.
        return Component.m_237115_(switch (p) {
            case 0 -> "evsatec.events.phase.announced";
            case 2 -> "evsatec.events.phase.ending";
            case 3 -> "evsatec.events.phase.ended";
            default -> "evsatec.events.phase.active";
        });
    }

    public static int phaseColor(byte p) {
        return switch (p) {
            // The colours are ARGB with full alpha.
            case 0 -> 0xFF7FE0FF;       // azul: aviso
            case 2 -> 0xFFFFD54A;       // ámbar: se acaba
            case 3 -> 0xFF8A8AA0;       // gris: terminado
            default -> 0xFF7CFC72;      // verde: en curso
        };
    }

    public static Component reason(byte r) {
        // Reason 1 and any unknown byte show as timeout.
        return Component.m_237115_(switch (r) {
            case 0 -> "evsatec.events.reason.won";
            case 2 -> "evsatec.events.reason.cancelled";
            case 3 -> "evsatec.events.reason.server_stop";
            default -> "evsatec.events.reason.timeout";
        });
    }

    public static int reasonColor(byte r) {
        return switch (r) {
            case 0 -> 0xFF7CFC72;
            case 2, 3 -> 0xFF8A8AA0;
            default -> 0xFFFFD54A;
        };
    }

    /** "Siguiente evento en X min", o la razón de por qué no hay nada
     *  programado (valores negativos de EventClient.nextSeconds()). */
    public static Component next() {
        int s = EventClient.nextSeconds();
        // Negative values other than -1 to -4 fall into the default case and show "soon".
        return switch (s) {
            case -1 -> Component.m_237115_("evsatec.events.next.off");
            case -4 -> Component.m_237115_("evsatec.events.next.full");
            case -3 -> Component.m_237115_("evsatec.events.next.quiet");
            case -2 -> Component.m_237110_("evsatec.events.next.players",
                    EventClient.minPlayers());
            default -> s < 60
                    ? Component.m_237115_("evsatec.events.next.soon")
                    : Component.m_237110_("evsatec.events.next.in", (s + 59) / 60);
        };
    }

    /** Bloques redondeados con separador de miles. */
    public static String blocks(double d) {
        // Negative values clamp to 0, and the value is rounded half-up. The grouping separator
        // follows the default locale, so 12345.6 gives "12,346" in an English locale.
        return String.format("%,d", Math.round(Math.max(0.0, d)));
    }
}
