package com.evsatec.vip;

import com.evsatec.util.GalaxyColors;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * Apariencia de un aura hecha con el editor de auras.
 *
 * <p>Los campos numéricos son códigos chicos; los textos se clipan al límite al escribirse.
 */
public record VipAuraStyle(
        String id,
        int color,
        int color2,
        byte mode,
        String auraType,
        byte particles,
        int particleColor,
        byte applyTo,
        float speed,
        String emitters) {

    // Modos del aura — qué tan viva se ve.
    public static final byte MODE_STATIC = 0;   // un color fijo
    public static final byte MODE_PULSE = 1;    // late entre color y color2
    public static final byte MODE_RAINBOW = 2;  // recorre el espectro
    public static final byte MODE_FLICKER = 3;  // parpadeo nervioso entre color y color2

    // Qué partículas flotan en el aura.
    public static final byte PART_NONE = 0;
    public static final byte PART_FLAMES = 1;
    public static final byte PART_SPARKS = 2;
    public static final byte PART_BOLTS = 3;
    public static final byte PART_GLINTS = 4;
    public static final byte PART_STARS = 5;
    public static final byte PART_RINGS = 6;

    // A qué formas se pone el aura.
    public static final byte APPLY_ALL = 0;         // en todas tus formas
    public static final byte APPLY_FORMS = 1;       // solo transformado
    public static final byte APPLY_BASE = 2;        // solo en tu forma base

    private static final int MAX_ID = 48;

    /** Largo máximo de la nube de emisores de una sola aura; una más larga se descarta. */
    public static final int MAX_EMITTERS = 8000;

    /** Tope total de emisores que cabe mandar en un solo paquete de auras. */
    public static final int MAX_EMITTERS_PER_PACKET = 150_000;

    /**
     * This runs on every construction, decode included. A null id or type becomes empty, and a NaN
     * or infinite speed becomes 1. A null cloud, or one over MAX_EMITTERS, becomes empty rather
     * than cut.
     */
    public VipAuraStyle {
        id = id == null ? "" : id;
        auraType = auraType == null ? "" : auraType;
        speed = Float.isFinite(speed) ? Mth.m_14036_(speed, 0.1f, 5f) : 1f;
        emitters = emitters != null && emitters.length() <= MAX_EMITTERS ? emitters : "";
    }

    /** Escribe el estilo COMPLETO (incluida la nube). */
    public void write(FriendlyByteBuf buf) {
        // Writes writeBase followed by the cloud. read consumes the fields in that same order.
        writeBase(buf);
        buf.m_130072_(this.emitters, MAX_EMITTERS);
    }

    /** Escribe el look SIN la nube. */
    public void writeBase(FriendlyByteBuf buf) {
        // read and readBase mirror this field order; change all three together.
        buf.m_130072_(clip(this.id, MAX_ID), MAX_ID);
        buf.writeInt(this.color);
        buf.writeInt(this.color2);
        buf.writeByte(this.mode);
        buf.m_130072_(clip(this.auraType, 24), 24);
        buf.writeByte(this.particles);
        buf.writeInt(this.particleColor);
        buf.writeByte(this.applyTo);
        buf.writeFloat(this.speed);
    }

    /** Lee el estilo COMPLETO (incluida la nube). */
    public static VipAuraStyle read(FriendlyByteBuf buf) {
        return new VipAuraStyle(
                buf.m_130136_(MAX_ID),
                buf.readInt(),
                buf.readInt(),
                buf.readByte(),
                buf.m_130136_(24),
                buf.readByte(),
                buf.readInt(),
                buf.readByte(),
                buf.readFloat(),
                buf.m_130136_(MAX_EMITTERS));
    }

    /** Lee el look SIN la nube (ver {@link #writeBase}); la nube se pasa aparte. */
    public static VipAuraStyle readBase(FriendlyByteBuf buf, String emitters) {
        return new VipAuraStyle(
                buf.m_130136_(MAX_ID),
                buf.readInt(),
                buf.readInt(),
                buf.readByte(),
                buf.m_130136_(24),
                buf.readByte(),
                buf.readInt(),
                buf.readByte(),
                buf.readFloat(),
                emitters);
    }

    static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * El color del aura en el instante {@code timeMs} (ms del cliente). {@code seed} la
     * desfasa en el tiempo.
     */
    public int colorAt(long timeMs, int seed) {
        return switch (this.mode) {
            case MODE_PULSE -> {
                // The sine has period 2 in t, so at speed 1 a full pulse takes 2 s, and at speed 2
                // it takes 1 s. f runs 0..1 between color and color2.
                double t = (timeMs + seed * 137L) / 1000.0 * this.speed;
                float f = (float) ((Math.sin(t * Math.PI) + 1.0) * 0.5);
                yield GalaxyColors.lerp(this.color, this.color2, f);
            }
            case MODE_RAINBOW -> {
                double t = (timeMs + seed * 211L) / 1000.0 * this.speed;
                // Hue advances 0.18 per unit of t, so at speed 1 the spectrum repeats about every
                // 5.6 s.
                float hue = (float) ((t * 0.18) % 1.0);
                yield Mth.m_14169_(hue, 0.72f, 1f) & 0xFFFFFF;
            }
            // Pseudoaleatorio determinista, sin Random.
            case MODE_FLICKER -> {
                // One step lasts 70/speed ms: 70 ms at speed 1, 14 ms at speed 5.
                long step = (long) ((timeMs + seed * 59L) / (70.0 / this.speed));
                // h falls in 0..7, so color2 shows on about 2 of every 8 steps.
                int h = (int) ((step * 2654435761L) >>> 28) & 7;
                yield h < 2 ? this.color2 : this.color;
            }
            // MODE_STATIC and any unknown mode code fall back to color.
            default -> this.color;
        };
    }

    /**
     * El color secundario en el mismo instante: en arcoíris, el tono desfasado medio ciclo;
     * en pulso, el latido invertido; si no, {@code color2}.
     */
    public int secondaryAt(long timeMs, int seed) {
        if (this.mode == MODE_RAINBOW) {
            double t = (timeMs + seed * 211L) / 1000.0 * this.speed;
            // Half a cycle ahead of colorAt's hue, which puts it on the opposite side of the
            // spectrum.
            float hue = (float) ((t * 0.18 + 0.5) % 1.0);
            return Mth.m_14169_(hue, 0.72f, 1f) & 0xFFFFFF;
        }
        if (this.mode == MODE_PULSE) {
            double t = (timeMs + seed * 137L) / 1000.0 * this.speed;
            float f = (float) ((Math.sin(t * Math.PI) + 1.0) * 0.5);
            // The arguments are swapped, so this is at color2 whenever colorAt is at color.
            return GalaxyColors.lerp(this.color2, this.color, f);
        }
        return this.color2;
    }

    /** Si el aura se pinta con el jugador transformado ({@code transformed}) o sin. */
    public boolean appliesTo(boolean transformed) {
        // Any applyTo other than ALL or FORMS, unknown codes included, behaves as APPLY_BASE and
        // is drawn only when not transformed.
        return this.applyTo == APPLY_ALL
                || (this.applyTo == APPLY_FORMS) == transformed;
    }

    /**
     * These parsers take English or Spanish words and ignore case and surrounding spaces. Null or
     * unknown input maps to the default branch.
     */
    public static byte mode(String s) {
        return switch (lower(s)) {
            case "pulse", "pulso", "latido" -> MODE_PULSE;
            case "rainbow", "arcoiris", "arcoíris" -> MODE_RAINBOW;
            case "flicker", "parpadeo" -> MODE_FLICKER;
            default -> MODE_STATIC;
        };
    }

    public static byte particles(String s) {
        return switch (lower(s)) {
            case "flames", "llamas", "embers", "brasas" -> PART_FLAMES;
            case "sparks", "chispas" -> PART_SPARKS;
            case "bolts", "rayos", "lightning" -> PART_BOLTS;
            case "glints", "destellos" -> PART_GLINTS;
            case "stars", "estrellas" -> PART_STARS;
            case "rings", "anillos" -> PART_RINGS;
            default -> PART_NONE;
        };
    }

    public static byte applyTo(String s) {
        return switch (lower(s)) {
            case "forms", "formas", "transformed", "transformado" -> APPLY_FORMS;
            case "base" -> APPLY_BASE;
            default -> APPLY_ALL;
        };
    }

    /** Normaliza el tipo de aura a {@code kakarot} o {@code god}; vacío si no se reconoce. */
    public static String auraType(String s) {
        String t = lower(s);
        return switch (t) {
            // Returns the lowercased, trimmed input, so " GOD " yields "god".
            case "kakarot", "god" -> t;
            case "dios", "divina" -> "god";
            default -> "";
        };
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
