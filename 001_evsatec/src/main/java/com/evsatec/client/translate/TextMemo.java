package com.evsatec.client.translate;

import com.evsatec.EvsaTec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Cache de traducciones de textos para renderizado in-world, indexada por los segmentos
 * planos del componente y limitada a una capacidad (se expulsa el menos usado).
 *
 * <p>Cada entrada guarda su plan de traduccion y el mejor resultado hasta ahora. Las peticiones
 * a la red se limitan con un {@link Budget}; los fallos se reintentan con espera creciente.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TextMemo {

    /**
     * Un texto conocido. {@code built}/{@code marked} son su mejor resultado hasta ahora.
     * {@code complete} es "traduccion terminada"; {@code nothing} es "no hay nada que
     * traducir". Los fallos no cuentan como terminados: apuntan a un reintento a futuro
     * ({@code retryAt}).
     */
    static final class Entry {
        /**
         * The first component seen with this content. Later components with the same flattened
         * segments reuse the entry.
         */
        final Component original;
        @Nullable ComponentTranslator.Plan plan;
        /** Mejor traduccion construida hasta ahora. */
        @Nullable Component built;
        /** Misma traduccion construida con marcas. */
        @Nullable Component marked;
        boolean complete;
        /** Texto sin nada traducible: ya no se revisa. */
        boolean nothing;
        /** Peticion en curso: no se lanza otra hasta que vuelva. */
        boolean fetching;
        /** A partir de cuando puede reintentarse tras un fallo. */
        long retryAt;
        /**
         * finish caps this at 6.
         */
        int failures;

        Entry(Component original) {
            this.original = original;
        }

        /** Trabajo terminado: no vuelve a la cola. */
        boolean settled() {
            return complete || nothing;
        }
    }

    /** Cubo de tokens: se recarga a {@code rate} por segundo hasta {@code burst}. */
    static final class Budget {
        private final double rate;
        private final double burst;
        private double tokens;
        private long last = System.nanoTime();

        Budget(double rate, double burst) {
            this.rate = rate;
            this.burst = burst;
            this.tokens = burst;
        }

        /** Reserva el coste (al menos 1, como mucho lo que quede); false si no queda ni un token. */
        boolean take(int n) {
            // With rate 1 and burst 4, a new budget holds 4 tokens. take(5) with 2.5 tokens left
            // spends them all and succeeds, while take(1) with 0.6 fails. A negative time step
            // adds nothing.
            long now = System.nanoTime();
            tokens = Math.min(burst, tokens + Math.max(0, now - last) / 1_000_000_000.0 * rate);
            last = now;
            if (tokens < 1.0) {
                return false;
            }
            // Spending is capped at what is left, so tokens never go below zero.
            tokens -= Math.min(tokens, Math.max(1, n));
            return true;
        }
    }

    /**
     * Every memo registers here so invalidate can empty them all. The list is guarded by its own
     * lock.
     */
    private static final List<TextMemo> ALL = new ArrayList<>();

    /**
     * Enfriamiento base tras un fallo. Se dobla por fallo hasta el techo, con algo de azar para
     * no reintentar todo a la vez.
     */
    private static final long RETRY_MS = 30_000;
    /**
     * After failures 1, 2, 3 and 4 the wait is 30, 60, 120 and 240 s, and later failures stay at
     * 240 s. Jitter adds up to half the wait, so the first retry comes 30 to 45 s later.
     */
    private static final long RETRY_MAX_MS = 240_000;

    /**
     * Crece cada vez que se vacian las caches; los resultados que vuelven con otra generacion
     * se descartan.
     */
    private static int generation;
    private static String stamp = "";
    private static long checkedAt;

    private final Map<List<ComponentTranslator.Seg>, Entry> map;

    TextMemo(int capacity) {
        // Access order: get moves an entry to the end, so the eldest is the least recently used
        // one, and it is evicted once size passes capacity.
        this.map = new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<List<ComponentTranslator.Seg>, Entry> eldest) {
                return size() > capacity;
            }
        };
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Busca o crea la entrada del texto. */
    Entry entry(Component text) {
        // The key is an immutable copy, so it cannot change while it sits in the map.
        List<ComponentTranslator.Seg> key = List.copyOf(ComponentTranslator.flatten(text));
        Entry e = map.get(key);
        if (e == null) {
            e = new Entry(text);
            map.put(key, e);
        }
        return e;
    }

    /**
     * Avanza una entrada: crea su plan si hace falta, la cierra si todo esta en cache y, si el
     * presupuesto lo permite, lanza la peticion. Al volver, si la generacion y el plan siguen
     * siendo los mismos, se cierra la entrada y se avisa a {@code done} cuando hay traduccion.
     *
     * @return true si se lanzo una peticion
     */
    boolean step(Entry e, long now, @Nullable Budget budget, int priority, @Nullable Runnable done) {
        if (e.settled() || e.fetching) {
            return false;
        }
        if (e.plan == null) {
            if (now < e.retryAt) {
                return false; // enfriandose tras un fallo
            }
            e.plan = ComponentTranslator.plan(e.original, false);
            if (e.plan == null) {
                e.nothing = true;
                return false;
            }
        }
        if (e.plan.resolveCached()) {
            finish(e, now);
            return false;
        }
        // A null budget never fetches, so only cached results can finish such an entry. A pause
        // from the service also holds requests back.
        if (budget == null || TranslateService.pausedMs() > 0 || !budget.take(e.plan.pendingCount())) {
            return false;
        }
        e.fetching = true;
        ComponentTranslator.Plan plan = e.plan;
        // Captured to spot an invalidate that happens while the request is in flight.
        int gen = generation;
        Minecraft mc = Minecraft.m_91087_();
        // Results are applied on the client thread through mc.execute. fetching is cleared even
        // for discarded results, so the entry can run again.
        plan.fetch(priority).whenComplete((ignored, error) -> mc.execute(() -> {
            e.fetching = false;
            // A new generation or a replaced plan means the result belongs to stale state, so it
            // is dropped.
            if (gen == generation && e.plan == plan) {
                finish(e, System.currentTimeMillis());
                if (done != null && e.built != null) {
                    try {
                        done.run();
                    } catch (Exception ex) {
                        EvsaTec.LOGGER.warn("[DB Galaxy] Traductor: {}", ex.toString());
                    }
                }
            }
        }));
        return true;
    }

    /** Cierra el plan de la entrada: publica el resultado o programa el reintento. */
    private static void finish(Entry e, long now) {
        ComponentTranslator.Plan plan = e.plan;
        if (plan == null) {
            return;
        }
        boolean errored = plan.failed();
        Component built = plan.build(false);
        // A partial result is kept even when the plan failed, so whatever was already translated
        // stays visible until the retry.
        if (built != null) {
            e.built = built;
            e.marked = plan.build(true);
        }
        if (errored) {
            // Fallo: enfriamiento con backoff; el plan se descarta para que el proximo intento sea limpio.
            e.plan = null;
            // The cap keeps the shift small. The wait already reaches the 240 s ceiling at 4
            // failures.
            e.failures = Math.min(e.failures + 1, 6);
            long wait = Math.min(RETRY_MAX_MS, RETRY_MS << (e.failures - 1));
            e.retryAt = now + wait + (long) (Math.random() * wait / 2);
        } else if (built == null) {
            e.nothing = true; // nada traducible: no vuelve a intentarse
            e.built = null;
            e.marked = null;
        } else {
            e.complete = true;
        }
    }

    /**
     * Detecta el cambio de idioma, proveedor o filtro de origen y vacia todo. Se mira como
     * mucho dos veces por segundo.
     */
    static int generation() {
        long now = System.currentTimeMillis();
        // abs makes a clock that moved backwards still recheck. On the first call checkedAt is 0,
        // so the stamp is read. It differs from "" unless it cannot be read, and generation then
        // goes to 1.
        if (Math.abs(now - checkedAt) >= 500) {
            checkedAt = now;
            String current = currentStamp();
            if (!current.equals(stamp)) {
                stamp = current;
                invalidate();
            }
        }
        return generation;
    }

    /**
     * Vacia todas las caches y sube la generacion para que cualquier resultado aun en vuelo se
     * descarte al volver.
     */
    public static void invalidate() {
        // Bumped before clearing, so callbacks still in flight compare against the new value and
        // are discarded.
        generation++;
        synchronized (ALL) {
            for (TextMemo memo : ALL) {
                memo.map.clear();
            }
        }
    }

    private static String currentStamp() {
        try {
            return Langs.target() + "|" + TranslateService.provider() + "|"
                    + TranslateService.config().onlyFrom;
        } catch (Exception e) {
            // An unreadable stamp counts as unchanged, so nothing is invalidated.
            return stamp;
        }
    }

    /** Al salir del servidor se vacian todas las caches. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        invalidate();
    }
}
