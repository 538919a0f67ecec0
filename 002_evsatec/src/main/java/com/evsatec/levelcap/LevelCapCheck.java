package com.evsatec.levelcap;

import com.evsatec.EvsaTec;
import com.evsatec.server.balance.BalanceConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.GravityLogic;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chequeo en runtime de que el parche del tope de nivel está activo: cuando entra el primer
 * jugador se llama a los métodos parcheados sobre su StatsData real y se mira si los contadores
 * de los hooks subieron.
 * <p>
 * Si {@code maxValue} de DMZ está por encima de la referencia y los hooks no se invocaron, el
 * estado pasa a FAILED; el comando {@code /levelcap} (permiso 2) muestra el estado y sus números.
 */
@Mod.EventBusSubscriber(modid = "evsatec")
public final class LevelCapCheck {

    /**
     * Stays UNKNOWN when stats are not loaded or the test throws, so the test runs again on a
     * later login or /levelcap.
     */
    public enum Status { UNKNOWN, NOT_NEEDED, OK, FAILED }

    /**
     * Volatile so a status written while one request runs is visible to later readers.
     */
    private static volatile Status status = Status.UNKNOWN;
    /** Si la última prueba vio invocarse el hook de defensa. */
    private static volatile boolean defenseOk;

    private LevelCapCheck() {}

    public static Status status() {
        return status;
    }

    /**
     * {@code true} solo cuando el parche NO está activo y la config pide mantener la escala de DMZ
     * con compensación ({@code levelCap.fallbackCompensation}).
     */
    public static boolean fallbackActive() {
        final BalanceConfig.LevelCap c = BalanceConfig.get().levelCap;
        // Only FAILED enables compensation. UNKNOWN and NOT_NEEDED never do.
        return status == Status.FAILED && c != null && c.keepDmzScale && c.fallbackCompensation;
    }

    /** {@code maxValue} actual de DMZ, leído de la config del servidor (0 si no se puede leer). */
    private static int dmzMaxValue() {
        try {
            return ConfigManager.getServerConfig().getGameplay().getMaxValue();
        } catch (final RuntimeException | LinkageError ignored) {
            // 0 is at or below every value reference() returns, so an unreadable config ends the
            // test as NOT_NEEDED.
            return 0;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Once the status leaves UNKNOWN, nothing in this class tests again or resets it.
        if (status == Status.UNKNOWN) {
            test(p);
        }
        // The warning repeats on every login by a permission-2 player while the status is FAILED.
        if (status == Status.FAILED && p.m_20310_(2)) {
            p.m_213846_(Component.m_237113_("[DB Galaxy] El parche del tope de nivel NO está activo:"
                    + " con maxValue " + dmzMaxValue() + " la defensa y la gravedad de DMZ cambian."
                    + " Mira /levelcap.").m_130940_(ChatFormatting.RED));
        }
    }

    static void test(final ServerPlayer p) {
        final BalanceConfig.LevelCap c = BalanceConfig.get().levelCap;
        final int max = dmzMaxValue();
        // Solo hace falta el parche cuando el cap de DMZ supera la referencia. Se verifica
        // llamando a los métodos parcheados con un StatsData real y mirando los contadores.
        if (c == null || !c.keepDmzScale || max <= LevelCapHooks.reference()) {
            status = Status.NOT_NEEDED;
            EvsaTec.LOGGER.info("[DB Galaxy] Tope de nivel: maxValue {} (referencia {}): no hace"
                    + " falta el parche.", max, c == null || !c.keepDmzScale
                            ? "apagada" : LevelCapHooks.reference());
            return;
        }
        final StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (data == null) {
            return; // stats aún no cargados: se vuelve a probar en el próximo login
        }
        try {
            // Con las compras manuales de TP apagadas solo se prueba la defensa; con ellas
            // encendidas se prueba además el costo de comprar un punto.
            if (!ConfigManager.getServerConfig().getDynamicGrowth().isManualTpPurchasesEnabled()) {
                // The counters are global and cumulative, so only the before/after difference
                // counts. Calls made earlier during gameplay cannot pass the test.
                final long defense0 = LevelCapHooks.DEFENSE_CALLS.get();
                // The result is discarded. Only the change in the counter matters.
                data.getBaseDamageReduction(10.0);
                defenseOk = LevelCapHooks.DEFENSE_CALLS.get() > defense0;
                status = defenseOk ? Status.OK : Status.FAILED;
            } else {
                final long cost0 = LevelCapHooks.COST_CALLS.get();
                final long defense0 = LevelCapHooks.DEFENSE_CALLS.get();
                // The result is discarded. Only whether COST_CALLS moves is checked.
                data.getSingleStatCost(120_000);
                data.getBaseDamageReduction(10.0);
                final boolean costOk = LevelCapHooks.COST_CALLS.get() > cost0;
                defenseOk = LevelCapHooks.DEFENSE_CALLS.get() > defense0;
                status = costOk && defenseOk ? Status.OK : Status.FAILED;
            }
        } catch (final RuntimeException | LinkageError e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Tope de nivel: no se pudo probar el parche: {}", e.toString());
            // The status keeps its previous value, UNKNOWN, so a later login retries.
            return;
        }
        if (status == Status.OK) {
            EvsaTec.LOGGER.info("[DB Galaxy] Tope de nivel: parche activo. maxValue {} con costo de"
                    + " stats, defensa y gravedad de nivel {}.", max, LevelCapHooks.reference());
        } else {
            EvsaTec.LOGGER.error("[DB Galaxy] Tope de nivel: el parche de DMZ NO esta activo (costo {},"
                    + " defensa {}). Con maxValue {} DMZ encarece las stats y cambia la defensa y la"
                    + " gravedad. Busca 'tope de nivel' mas arriba en el log (lo escribe el coremod al"
                    + " cargar DMZ) o vuelve maxValue a {}.{}",
                    LevelCapHooks.COST_CALLS.get() > 0 ? "si" : "no",
                    defenseOk ? "si" : "no",
                    max, LevelCapHooks.reference(),
                    fallbackActive() ? " Mientras tanto el TP se compensa (levelCap.fallbackCompensation)." : "");
        }
    }

    @SubscribeEvent
    public static void onCommands(final RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("levelcap")
                .requires(s -> s.m_6761_(2))
                .executes(c -> info(c.getSource())));
    }

    /** Formato fijo de números (el comando no depende del locale del servidor). */
    private static String fmt(final double v) {
        // Locale.ROOT always uses a dot, for example 1.5 → "1.50".
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static int info(final CommandSourceStack src) {
        final BalanceConfig.LevelCap c = BalanceConfig.get().levelCap;
        final int max = dmzMaxValue();
        final ServerPlayer p = src.m_230896_();
        if (status == Status.UNKNOWN && p != null) {
            // With no player the status stays UNKNOWN and the "sin probar" text is shown.
            test(p); // aún sin probar: probar ahora con el jugador que ejecuta el comando
        }
        final String state;
        switch (status) {
            case OK -> state = "§aactivo";
            case NOT_NEEDED -> state = "§7no hace falta";
            case FAILED -> state = "§cNO activo" + (fallbackActive() ? " (TP compensado)" : "");
            default -> state = "§esin probar (entra con un personaje)";
        }
        src.m_243053_(Component.m_237113_("§6Tope de nivel §7· maxValue de DMZ: §f" + max
                + " §7· referencia: §f" + (c != null && c.keepDmzScale ? LevelCapHooks.reference() : "apagada")
                + " §7· parche: " + state));
        src.m_243053_(Component.m_237113_("§7Llamadas: costo " + LevelCapHooks.COST_CALLS.get()
                + ", defensa " + LevelCapHooks.DEFENSE_CALLS.get()
                + ", gravedad " + LevelCapHooks.GRAVITY_CALLS.get()
                + ", raciales " + LevelCapHooks.RACIAL_CALLS.get()));
        // This label checks only g.enabled. The multipliers below go through cfg(), which also
        // needs the global switch.
        final BalanceConfig.GravityTp g = BalanceConfig.get().gravityTp;
        src.m_243053_(Component.m_237113_("§6Bono de gravedad §7· "
                + (g != null && g.enabled ? "§acurva de DB Galaxy" : "§7apagado (lo de DMZ)")
                + " §7· llamadas: freno " + GravityTpHooks.STOP_CALLS.get()
                + ", bono " + GravityTpHooks.BONUS_CALLS.get()
                + " §7· con 60 / 100 / 150 / 250 de gravedad neta: x" + fmt(GravityTpHooks.multiplierFor(60))
                + " / x" + fmt(GravityTpHooks.multiplierFor(100))
                + " / x" + fmt(GravityTpHooks.multiplierFor(150))
                + " / x" + fmt(GravityTpHooks.multiplierFor(250))));
        if (p != null) {
            // A failure reading this player's stats only drops this last line.
            try {
                final StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
                if (d != null) {
                    src.m_243053_(Component.m_237113_("§7Tu bono de gravedad ahora: §fx"
                            + fmt(d.getTpGravityMultiplier()) + " §7(gravedad "
                            + fmt(GravityLogic.getTrainingGravityMultiplier(p)) + ")"));
                }
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
        // Brigadier treats 1 as a successful result.
        return 1;
    }
}
