package com.evsatec.levelcap;

import com.evsatec.server.balance.BalanceConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.stats.StatsData;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hooks del tope de nivel: las lecturas de {@code maxValue} y del total de stats se acotan por la
 * REFERENCIA de la config, de modo que el costo de stats, la defensa, la gravedad y las raciales
 * siguen midiendo por ella.
 * <p>
 * Con la config apagada, {@link #reference} devuelve Integer.MAX_VALUE y cada hook devuelve el
 * valor del config tal cual (min(x, MAX_VALUE) = x).
 */
public final class LevelCapHooks {

    /** Contadores mostrados por /levelcap y usados por la prueba de runtime. */
    public static final AtomicLong COST_CALLS = new AtomicLong();
    public static final AtomicLong DEFENSE_CALLS = new AtomicLong();
    public static final AtomicLong GRAVITY_CALLS = new AtomicLong();
    public static final AtomicLong RACIAL_CALLS = new AtomicLong();

    private LevelCapHooks() {}

    /** Nivel de referencia. {@code Integer.MAX_VALUE} = tope apagado (sin efecto). */
    public static int reference() {
        try {
            final BalanceConfig.LevelCap c = BalanceConfig.get().levelCap;
            if (c == null || !c.keepDmzScale) {
                return Integer.MAX_VALUE;
            }
            // Example: referenceMaxLevel 500 becomes 1000.
            return Math.max(1000, c.referenceMaxLevel); // piso mínimo de 1000
        } catch (final RuntimeException | LinkageError ignored) {
            // A read failure keeps the cap active at 20000 rather than turning it off.
            return 20000; // valor por defecto si no se puede leer la config
        }
    }

    /** Nivel acotado por la referencia. */
    private static int capLevel(final int real) {
        // Never raises a value. A level below the reference passes unchanged.
        return Math.min(real, reference());
    }

    /** Total de stats acotado por 6 × referencia (calculado en long, sin overflow int). */
    private static int capTotal(final int real) {
        // In long, 20000 × 6 = 120000. In int the product would overflow above about 357,913,941.
        // MAX_VALUE maps to no limit, and the result is at most real, so the int cast is exact.
        final long ref = reference() == Integer.MAX_VALUE ? Long.MAX_VALUE : reference() * 6L;
        return (int) Math.min(real, ref);
    }

    /** Total máximo de stats usado por el costo de stats, acotado por la referencia. */
    public static int costMaxTotalStats(final StatsData data) {
        // Counted before the read, so a call that throws still shows as invoked.
        COST_CALLS.incrementAndGet();
        return capTotal(data.getConfiguredMaxTotalStats());
    }

    /** {@code maxValue} usado por la defensa, acotado por la referencia. */
    public static int defenseMaxValue(final StatsData data) {
        DEFENSE_CALLS.incrementAndGet();
        return capLevel(data.getConfiguredMaxValue());
    }

    /** {@code maxValue} usado por la gravedad, acotado por la referencia; null si el config es null. */
    public static Integer gravityMaxValue(final com.dragonminez.common.config.GeneralServerConfig.GameplayConfig gameplay) {
        GRAVITY_CALLS.incrementAndGet();
        final Integer real = gameplay.getMaxValue();
        // A null from the config is passed on as null instead of being capped.
        return real == null ? null : capLevel(real);
    }

    /** {@code maxValue} usado por el entrenamiento racial, acotado por la referencia; null si el config es null. */
    public static Integer racialMaxValue(final com.dragonminez.common.config.GeneralServerConfig.GameplayConfig gameplay) {
        RACIAL_CALLS.incrementAndGet();
        final Integer real = gameplay.getMaxValue();
        return real == null ? null : capLevel(real);
    }

    /** Total máximo de stats usado por el entrenamiento racial, acotado por la referencia. */
    public static int racialMaxTotalStats(final StatsData data) {
        // Both racial hooks share RACIAL_CALLS, so it counts calls to either.
        RACIAL_CALLS.incrementAndGet();
        return capTotal(data.getConfiguredMaxTotalStats());
    }
}
