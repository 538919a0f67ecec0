package com.evsatec.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/// Texto "indirecto": codifica una clave de traducción + argumentos en un String; el
/// cliente la resuelve contra el `lang` real del juego al pintar. El separador entre
/// clave y argumentos es `SEP` (control, no aparece en texto de juego).
public final class KeyText {
    /// Prefijo que le antepone la clave.
    public static final char MARK = '\u0001';

    /// Separador clave/argumentos.
    public static final char SEP = '\u0002';

    private KeyText() {
    }

    /// Codifica una clave con argumentos en un texto compacto para enviar por red o embeberse.
    public static String of(String key, Object... args) {
        StringBuilder sb = new StringBuilder(key.length() + 16).append(MARK).append(key);
        for (Object arg : args) {
            sb.append(SEP).append(clean(arg));
        }
        return sb.toString();
    }

    /// true si `s` lleva el marcador de clave indirecta (en vez de traer ya el texto final).
    public static boolean is(@Nullable String s) {
        return s != null && !s.isEmpty() && s.charAt(0) == MARK;
    }

    /// clave + argumentos de una clave indirecta ya validada con `is`.
    public static String[] parts(String s) {
        return s.substring(1).split(String.valueOf(SEP), -1);
    }

    /// Un [MutableComponent] traducido a partir de la clave indirecta `s`, contra el `lang`
    /// real del juego del cliente; si `s` ya trae el texto final, lo muestra
    /// verbatim. Úsalo desde el lado cliente (HUD, popups).
    public static MutableComponent component(@Nullable String s) {
        if (!is(s)) return Component.m_237113_(s == null ? "" : s);
        String[] parts = parts(s);
        Object[] args = new Object[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return Component.m_237110_(parts[0], args);
    }

    /// El separador interno no puede colarse en un argumento (rompería el parseo): se aplana.
    /// También el marcador, por si un nombre llevara caracteres de control.
    private static String clean(@Nullable Object o) {
        return o == null ? "" : String.valueOf(o).replace(MARK, ' ').replace(SEP, ' ');
    }
}
