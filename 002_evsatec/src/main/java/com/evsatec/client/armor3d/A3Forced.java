package com.evsatec.client.armor3d;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Clips de animación forzados por entidad, con pausa y reanudación.
 */
public final class A3Forced {

    static final class Play {
        final String name;
        final int startTick;
        final float speed;
        /** 0 es solo la duración del clip a la velocidad dada. */
        final int ticks;
        final boolean hold;
        /**
         * The clip is resolved once, on the first call to current. searched stops repeated lookups
         * even when the result was null.
         */
        A3Anim.@Nullable Clip clip;
        boolean searched;
        /**
         * A negative value means not paused.
         */
        double pausedAt = -1.0;
        /**
         * This is the sum of paused ticks, subtracted from the elapsed time.
         */
        double pausedTotal;

        Play(final String name, final int startTick, final float speed, final int ticks, final boolean hold) {
            this.name = name;
            this.startTick = startTick;
            this.speed = speed;
            this.ticks = ticks;
            this.hold = hold;
        }
    }

    /**
     * Plays are keyed by entity id, one per entity. A new play replaces the old one.
     */
    private static final Map<Integer, Play> PLAYS = new HashMap<>();

    private A3Forced() {}

    public static void play(final int entityId, final String clip, final int startTick,
                            final float speed, final int ticks, final boolean hold) {
        // A null or empty name is ignored, and any current play stays.
        if (clip == null || clip.isEmpty()) {
            return;
        }
        // The 0.05 floor keeps the length calculation from dividing by zero. A negative ticks
        // becomes 0, which means the clip length.
        PLAYS.put(entityId, new Play(clip, startTick, Math.max(0.05F, speed), Math.max(0, ticks), hold));
    }

    public static void stop(final int entityId) {
        PLAYS.remove(entityId);
    }

    /** Congela el clip en el tick dado, si no estaba ya en pausa. */
    public static void pause(final int entityId, final double tick) {
        final Play pl = PLAYS.get(entityId);
        // A second pause does not move the freeze point.
        if (pl != null && pl.pausedAt < 0.0) {
            pl.pausedAt = tick;
        }
    }

    /** Destraba y compensa lo que duró congelado, si no el clip salta hacia adelante. */
    public static void resume(final int entityId, final double tick) {
        final Play pl = PLAYS.get(entityId);
        if (pl == null || pl.pausedAt < 0.0) {
            return;
        }
        // For example, paused at 100 and resumed at 130 adds 30. The max call keeps a resume
        // before the pause from adding negative time.
        pl.pausedTotal += Math.max(0.0, tick - pl.pausedAt);
        pl.pausedAt = -1.0;
    }

    public static void clear() {
        PLAYS.clear();
    }

    public static boolean any(final int entityId) {
        return PLAYS.containsKey(entityId);
    }

    /**
     * Devuelve {@code {clip, segundosDelClip, ticksTranscurridos}} o null si no aplica.
     */
    @Nullable
    static Object[] current(final int entityId, final double now,
                            final Armor3DModels.@Nullable SetPlay weapon,
                            final Armor3DModels.@Nullable SetPlay set) {
        final Play pl = PLAYS.get(entityId);
        if (pl == null) {
            return null;
        }
        if (!pl.searched) {
            pl.searched = true;
            pl.clip = Armor3DModels.findClip(pl.name, weapon, set);
        }
        // Si el arranque quedó más de 2 ticks en el futuro, se suelta.
        if (now - pl.startTick < -2.0) {
            PLAYS.remove(entityId);
            return null;
        }
        // Mientras dura la pausa no avanza; lo que estuvo en pausa se descuenta.
        final double elapsedTicks = Math.min(now, pl.pausedAt >= 0.0 ? pl.pausedAt : now)
                - pl.startTick - pl.pausedTotal;
        final A3Anim.Clip c = pl.clip;
        // This is the length in ticks. For example, a 2-second clip at speed 0.5 gives 2 / 0.5 *
        // 20 = 80 ticks.
        final double len = c == null ? 0.0 : c.length / pl.speed * 20.0;
        final double end = pl.ticks > 0 ? pl.ticks : len;
        // A name that matched no clip is dropped on the first call.
        if (c == null || elapsedTicks > end) {
            // Pasado el final se espera unos ticks más antes de soltarlo.
            if (c == null || elapsedTicks > end + 4.0) {
                PLAYS.remove(entityId);
            }
            return null;
        }
        // Ticks a segundos del clip, según la velocidad.
        double t = Math.max(0.0, elapsedTicks) / 20.0 * pl.speed;
        if (c.length > 0.0F) {
            // hold stops on the last frame; otherwise the clip loops. For example, length 1.5 and
            // t 2.0 give 0.5.
            t = pl.hold ? Math.min(t, c.length) : t % c.length;
        }
        return new Object[] { c, t, Math.max(0.0, elapsedTicks) };
    }
}
