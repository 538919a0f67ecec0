package com.evsatec.levelcap;

import com.evsatec.server.balance.BalanceConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.server.util.GravityLogic;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Hooks del bono de gravedad al TP: el freno de TP ({@link #tpHardStop}) y la gravedad de
 * entrenamiento remapeada por la curva de DB Galaxy ({@link #trainingBonusGravity}).
 * Con la config apagada o ante un error de config devuelven el valor de DMZ sin cambios.
 */
public final class GravityTpHooks {

    /** Contadores mostrados por /levelcap: prueban que los hooks se están usando. */
    public static final AtomicLong STOP_CALLS = new AtomicLong();
    public static final AtomicLong BONUS_CALLS = new AtomicLong();

    private GravityTpHooks() {}

    @Nullable
    private static BalanceConfig.GravityTp cfg() {
        try {
            BalanceConfig.Data d = BalanceConfig.get();
            BalanceConfig.GravityTp g = d == null ? null : d.gravityTp;
            return g != null && g.enabled && d.enabled ? g : null;
        } catch (final RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Umbral del freno de TP. Con el bono de DB Galaxy activo e {@code ignoreHardStop} devuelve
     * {@link Double#MAX_VALUE}; si no, el umbral configurado en DMZ.
     */
    public static Double tpHardStop(final com.dragonminez.common.config.GeneralServerConfig.GravityConfig config) {
        STOP_CALLS.incrementAndGet();
        final Double real = config.getHardStopThreshold();
        final BalanceConfig.GravityTp g = cfg();
        if (g != null && g.ignoreHardStop) {
            // MAX_VALUE is never reached, so the brake never triggers.
            return Double.MAX_VALUE;
        }
        return real;
    }

    /**
     * Gravedad de entrenamiento de DMZ remapeada a la curva de DB Galaxy. Ante cualquier error
     * devuelve la gravedad neta de DMZ.
     */
    public static double trainingBonusGravity(final Player player) {
        BONUS_CALLS.incrementAndGet();
        final double net = GravityLogic.getTrainingBonusGravity(player);
        try {
            // If the bonus per gravity can't be read it becomes 0, which makes shape skip the
            // multiplier cap.
            return shape(net, perGravity());
        } catch (final RuntimeException | LinkageError e) {
            return net;
        }
    }

    static double perGravity() {
        try {
            final Double v = ConfigManager.getServerConfig().getGravity().getTpGravityBonusPerGravity();
            return v == null ? 0.0 : v;
        } catch (final RuntimeException | LinkageError ignored) {
            return 0.0;
        }
    }

    /**
     * Curva de gravedad de DB Galaxy. Lineal de pendiente 1 hasta {@code knee} y con
     * {@code afterKnee} sobre el exceso; acotada para que el multiplicador final no supere
     * {@code maxMultiplier}. Nunca devuelve negativo; sin el bono activo devuelve la entrada.
     */
    public static double shape(final double net, final double perGravity) {
        // Negatives, zero, NaN and infinities all return 0 here, before the config is read.
        if (!(net > 0.0) || !Double.isFinite(net)) {
            return Math.max(0.0, Double.isFinite(net) ? net : 0.0);
        }
        final BalanceConfig.GravityTp g = cfg();
        if (g == null) {
            return net; // bono apagado: DMZ intacto
        }
        // Example: knee 100, afterKnee 0.5, net 150 gives 100 + 50 × 0.5 = 125.
        double eff = net <= g.knee ? net : g.knee + (net - g.knee) * g.afterKnee;
        // Example: maxMultiplier 3 and perGravity 0.01 cap eff at 200, so 1 + 200 × 0.01 = 3. The
        // perGravity > 0 test keeps the division away from zero.
        if (g.maxMultiplier > 1.0 && perGravity > 0.0) {
            // multiplicador final = 1 + eff * perGravity <= maxMultiplier
            eff = Math.min(eff, (g.maxMultiplier - 1.0) / perGravity);
        }
        // Keeps a negative afterKnee from pushing the result below zero.
        return Math.max(0.0, eff);
    }

    /** Multiplicador TP resultante para una gravedad neta dada (diagnóstico de /levelcap). */
    public static double multiplierFor(final double net) {
        final double per = perGravity();
        // With perGravity 0 this is always 1.
        return 1.0 + shape(net, per) * per;
    }
}
