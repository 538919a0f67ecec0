package com.evsatec.realms;

import java.util.Locale;

/** Shared vocabulary for the typed combo. Players type codes as letters,
 *  Spanish or English words, arrows or action symbols:
 *  <pre>
 *  W / ↑  Arriba     S / ↓  Abajo     A / ←  Izquierda    D / →  Derecha
 *  C  Clic / Punch / Ataque / Golpe / P / ⚔
 *  U  K / Clic_derecho / Usar / Use / ✋     J  Salto / Jump / ⤒
 *  </pre>
 *  e.g. "Arriba+↓ K" = {@code WSU}. Max 8 keys. */
public final class UltInput {
    private UltInput() {}

    /**
     * Matches the 8 characters UltCastC2S and UltStateS2C read for an input.
     */
    public static final int  MAX   = 8;
    public static final char UP    = 'W';
    public static final char LEFT  = 'A';
    public static final char DOWN  = 'S';
    public static final char RIGHT = 'D';
    public static final char CLICK = 'C';
    public static final char USE   = 'U';

    public static final char JUMP  = 'J';

    /** Converts typed tokens to codes ("Arriba Abajo ↓" → WSS). Returns ""
     *  when any token is unknown or the combo exceeds {@link #MAX} keys. */
    public static String parse(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        // '+', ',' and '>' act as separators like whitespace.
        String s = raw.trim().replace("+", " ").replace(",", " ").replace(">", " ");
        for (String tok : s.split("\\s+")) {
            // A leading separator leaves an empty first token after the split. For example, "+W"
            // becomes " W", which splits into "" and "W".
            if (tok.isEmpty()) continue;
            char c = token(tok);
            // A single token that is not a known word is retried one character at a time.
            if (c == 0) {
                // Joined notation without spaces ("↑→", "WA") → per-char tokens.
                boolean all = true;
                StringBuilder part = new StringBuilder();
                for (int i = 0; i < tok.length(); i++) {
                    char t = token(String.valueOf(tok.charAt(i)));
                    if (t == 0) { all = false; break; }
                    part.append(t);
                }
                // A joined token counts only if every character is a known code. "WA" gives WA,
                // but "WX" rejects the whole combo.
                if (all) { out.append(part); }
                else return "";
            } else {
                out.append(c);
            }
            // Checked after every token, so nine keys fail at once. For example, "WASDWASDW"
            // returns "".
            if (out.length() > MAX) return "";
        }
        return out.toString();
    }

    private static char token(String tok) {
        // The root locale keeps lowercasing the same under any default locale. Accents are not
        // stripped, which is why both "atras" and "atrás" are listed.
        return switch (tok.toLowerCase(Locale.ROOT)) {
            case "w", "↑", "arriba", "adelante", "up", "forward" -> UP;
            case "s", "↓", "abajo", "atras", "atrás", "down", "back" -> DOWN;
            case "a", "←", "izquierda", "izq", "left" -> LEFT;
            case "d", "→", "derecha", "der", "right" -> RIGHT;
            case "c", "clic", "click", "golpe", "lmb", "p", "punch",
                    "ataque", "attack", "⚔" -> CLICK;
            case "k", "clic_derecho", "clicderecho", "derecho", "usar", "use",
                    "rmb", "✋" -> USE;
            case "j", "salto", "saltar", "espacio", "space", "jump", "⤒" -> JUMP;
            // 0 is the "unknown" value that parse tests for.
            default -> 0;
        };
    }

    /** Display glyphs: one glyph per stored code, space-separated. */
    public static String display(String codes) {
        // For example, "WSU" gives "↑ ↓ ✋". Characters that are not codes show as "?".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codes.length(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(switch (codes.charAt(i)) {
                case UP -> "↑";
                case DOWN -> "↓";
                case LEFT -> "←";
                case RIGHT -> "→";
                case CLICK -> "⚔";
                case USE -> "✋";
                case JUMP -> "⤒";
                default -> "?";
            });
        }
        return sb.toString();
    }

    public static boolean valid(String codes) {
        // An empty string fails here even though parse returns "" on bad input. That lets a failed
        // parse be caught with this check.
        if (codes == null || codes.isEmpty() || codes.length() > MAX) return false;
        for (int i = 0; i < codes.length(); i++) {
            char c = codes.charAt(i);
            if (c != UP && c != DOWN && c != LEFT && c != RIGHT && c != CLICK && c != USE && c != JUMP) return false;
        }
        return true;
    }
}
