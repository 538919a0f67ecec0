package com.evsatec.client.space.voxel;

import com.evsatec.EvsaTec;
import com.evsatec.client.space.SpaceClientConfig;
import com.evsatec.space.GalaxyPlanet;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Pide, sube y reparte las esferas cubicas (ver VoxelMeshBuilder).
 *
 * El armado corre en un hilo de fondo; aca solo se suben las mallas a la GPU,
 * pieza a pieza y con un presupuesto por tanda. Si no hay malla lista se
 * devuelve null y se dibuja la esfera normal.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class VoxelPlanets {
    /**
     * Niveles de detalle en radio de celdas.
     */
    static final int[] LEVELS = {4, 6, 9, 13, 18, 24, 32, 40, 48, 64};
    private static final float PX_PER_VOXEL = 5f;
    /**
     * Vertices que se suben a la GPU por tanda.
     */
    private static final int UPLOAD_BUDGET = 24_000;
    /**
     * Tareas de armado pendientes como maximo.
     */
    private static final int MAX_PENDING = 48;
    /**
     * ms que pasa una malla sin que se la mire antes de devolverla.
     */
    private static final long UNUSED_MS = 20_000;
    /**
     * Vertices dibujados en el cuadro anterior a partir de los cuales se
     * limita el detalle. No es un limite duro.
     */
    private static final int FRAME_SOFT_CAP = 3_000_000;

    private static final class Entry {
        final VoxelStyle style;
        final long seed;
        /**
         * meshes[i] and pending[i] both refer to LEVELS[i].
         */
        final VoxelMesh[] meshes = new VoxelMesh[LEVELS.length];
        final boolean[] pending = new boolean[LEVELS.length];
        /**
         * Ultimo nivel elegido en mundo, para la histeresis.
         */
        int lodWorld = -1;
        /**
         * Lo mismo para la GUI: un slot por cada dibujo del planeta dentro
         * del mismo cuadro.
         */
        final int[] lodGui = {-1, -1};
        long guiFrame = -1;
        /**
         * Cuantas veces se pidio en la GUI en el cuadro actual.
         */
        int guiCalls;
        /**
         * El armado o la subida fallo: se dibuja la esfera normal.
         */
        boolean failed;
        long lastUsed;

        Entry(VoxelStyle style, long seed) {
            this.style = style;
            this.seed = seed;
        }
    }

    /**
     * Resultado del armado en el hilo de fondo; data es null si fallo o se
     * descarto.
     */
    private record Done(String id, int index, int generation, @Nullable VoxelMeshData data) {
    }

    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    /**
     * This is the only collection the builder thread writes to. pump applies its results on the
     * render side.
     */
    private static final ConcurrentLinkedQueue<Done> DONE = new ConcurrentLinkedQueue<>();
    /**
     * Mallas esperando subirse; la del frente es la que se esta subiendo.
     */
    private static final ArrayDeque<VoxelMesh> UPLOADING = new ArrayDeque<>();
    @Nullable
    private static ThreadPoolExecutor executor;
    /**
     * BufferBuilder compartido para todas las subidas.
     */
    @Nullable
    private static BufferBuilder builder;
    /**
     * Cambia al descartar todo; los armados de una generacion anterior se
     * tiran.
     */
    private static volatile int generation;

    /**
     * Version del atlas con que se armaron las mallas: si cambia, se tiran
     * todas y se rehacen (las UV apuntan adentro del atlas).
     */
    private static int atlasVersion = Integer.MIN_VALUE;
    private static int pendingCount;
    private static long lastPump;

    /**
     * Cuenta los cuadros de render; sirve para saber cuantas veces se dibujo
     * un planeta en la GUI en el mismo cuadro.
     */
    private static long frameId;

    /**
     * Ultima vez (ms) que corrio pump; si se atrasa, el render esta parado.
     */
    private static long lastPumpMs;

    private static long lastEvict;
    private static int frameVertices;
    private static int framePlanets;
    private static int lastFrameVertices;
    private static int lastFramePlanets;

    /**
     * Estadisticas para el F3.
     */
    private static long gpuBytes;
    private static int meshCount;
    /**
     * Duracion del ultimo armado, en ms.
     */
    private static long lastBuildMs;

    private VoxelPlanets() {
    }

    /**
     * Esfera cubica para dibujar en el MUNDO, o null si toca usar la esfera
     * normal.
     */
    @Nullable
    public static VoxelMesh forWorld(GalaxyPlanet p, float px) {
        return get(p, px, false);
    }

    /**
     * Esfera cubica para dibujar en la GUI, o null si toca usar la esfera
     * normal. El nivel se elige por el tamano en pantalla.
     */
    @Nullable
    public static VoxelMesh forGui(GalaxyPlanet p, float px) {
        return get(p, px, true);
    }

    @Nullable
    private static VoxelMesh get(GalaxyPlanet p, float px, boolean gui) {
        var cfg = SpaceClientConfig.get();
        if (!cfg.cubic())
            return null;
        float[] uv = VoxelAtlas.table();
        if (uv == null)
            return null;
        // The first atlas seen only records its version. Later changes drop every mesh, because
        // their UVs point into the old atlas.
        if (atlasVersion != VoxelAtlas.version()) {
            if (atlasVersion != Integer.MIN_VALUE)
                dropAll();
            atlasVersion = VoxelAtlas.version();
        }

        // pump runs before the lookup so a build finished since the last call is usable right
        // away.
        pump();
        var e = ENTRIES.get(p.id());
        if (e == null) {
            var type = p.info.type != null ? p.info.type.key() : null;
            var style = VoxelStyle.forPlanet(p.texture, type);
            // los planetas de un mismo preset comparten semilla
            String seedKey = p.info.preset.isEmpty() ? p.id() : "preset:" + p.info.preset;
            // Adding the style ordinal gives different seeds to different styles that share a seed
            // key.
            long seed = VoxelNoise.mix(seedKey.hashCode() * -7046029254386353131L + style.ordinal());
            e = new Entry(style, seed);
            ENTRIES.put(p.id(), e);
        }
        if (e.failed)
            return null;
        long now = System.currentTimeMillis();
        e.lastUsed = now;
        int idx = chooseLevel(e, px, gui, cfg.cubicDetail);
        // si el cuadro anterior ya dibujo demasiados vertices, limitar el detalle
        if (lastFrameVertices > FRAME_SOFT_CAP)
            idx = Math.min(idx, 3);
        var m = e.meshes[idx];
        if (m != null && m.ready()) {
            m.lastUsed = now;
            framePlanets++;
            return m;
        }
        request(p.id(), e, idx, uv);
        // mientras se arma, usar el nivel listo mas cercano
        VoxelMesh best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < LEVELS.length; i++) {
            var c = e.meshes[i];
            if (c == null || !c.ready())
                continue;
            // a igual distancia se prefiere el nivel mas bajo
            int dist = Math.abs(i - idx) * 2 + (i > idx ? 1 : 0);
            if (dist < bestDist) {
                bestDist = dist;
                best = c;
            }
        }
        // sin nada listo, pedir tambien un nivel barato para mostrar algo pronto
        if (best == null && idx > 1)
            request(p.id(), e, 1, uv);
        if (best != null) {
            best.lastUsed = now;
            framePlanets++;
        }
        return best;
    }

    /**
     * Nivel por <em>tamano en pantalla</em>, con histeresis y tope por config.
     */
    private static int chooseLevel(Entry e, float px, boolean gui, int maxRadius) {
        // maxIdx stays 0 when maxRadius is below 4, so the coarsest level is always allowed.
        int maxIdx = 0;
        for (int i = 0; i < LEVELS.length; i++)
            if (LEVELS[i] <= maxRadius)
                maxIdx = i;
        // Negative sizes count as 0. 100 px wants radius 20, which picks index 5 (radius 24).
        float want = Math.max(0f, px) / PX_PER_VOXEL;
        int idx = maxIdx;
        // When no allowed level reaches want, the highest allowed level is used.
        for (int i = 0; i <= maxIdx; i++)
            if (LEVELS[i] >= want) {
                idx = i;
                break;
            }

        // un slot de histeresis por cada dibujo del planeta en la GUI dentro
        // del mismo cuadro; compartirlo haria oscilar el detalle
        int slot = 0;
        if (gui) {
            if (e.guiFrame != frameId) {
                e.guiFrame = frameId;
                e.guiCalls = 0;
            }
            // The third and later GUI draws in a frame share the last slot.
            slot = Math.min(e.guiCalls++, e.lodGui.length - 1);
        }
        int prev = gui ? e.lodGui[slot] : e.lodWorld;
        // Hysteresis keeps prev while want lies between 85% of the level below it and 110% of
        // prev. With prev 3 (radius 13), it holds for want from 7.65 to 14.3.
        if (prev >= 0 && prev <= maxIdx && prev != idx) {
            float lo = prev > 0 ? LEVELS[prev - 1] * 0.85f : 0f;
            float hi = LEVELS[prev] * 1.10f;
            if (want >= lo && want <= hi)
                idx = prev;
        }
        if (gui)
            e.lodGui[slot] = idx;
        else
            e.lodWorld = idx;
        return idx;
    }

    private static void request(String id, Entry e, int idx, float[] uv) {
        // When MAX_PENDING is reached the request is dropped. The next get for this planet asks
        // again.
        if (e.pending[idx] || e.meshes[idx] != null || pendingCount >= MAX_PENDING)
            return;
        e.pending[idx] = true;
        pendingCount++;
        // The generation is captured now. A build that starts after dropAll skips its work, and
        // its result is ignored.
        int gen = generation;
        int level = LEVELS[idx];
        var style = e.style;
        long seed = e.seed;
        try {
            executor().execute(new BuildTask(level, () -> {
                VoxelMeshData data = null;
                try {
                    if (gen == generation)
                        data = VoxelMeshBuilder.build(style, seed, level, uv);
                } catch (Throwable t) {
                    EvsaTec.LOGGER.error("[DB Galaxy] No se pudo armar el planeta cubico {} (detalle {}): {}", id,
                            level, t.toString());
                }
                // Siempre se entrega el resultado aunque falle, para que
                // pending se suelte; los de otra generacion se descartan.
                DONE.add(new Done(id, idx, gen, data));
            }));
        } catch (Throwable t) {
            // si no se pudo encargar, soltar pending y marcar el planeta como fallido
            e.pending[idx] = false;
            pendingCount--;
            e.failed = true;
            EvsaTec.LOGGER.error("[DB Galaxy] Planetas cubicos: no se pudo encargar el armado ({}). Se dibujan esferas.", t.toString());
        }
    }

    /** Tarea ordenada por nivel de detalle: gruesos primero, finos despues. */
    private static final class BuildTask implements Runnable, Comparable<BuildTask> {
        private static long counter;
        private final int level;
        private final long order;
        private final Runnable work;

        BuildTask(int level, Runnable work) {
            this.level = level;
            this.order = counter++;
            this.work = work;
        }

        @Override public void run() { work.run(); }

        @Override public int compareTo(BuildTask o) {
            // Lower levels compare smaller, so the priority queue hands out coarse builds first.
            // order breaks ties first come, first served.
            int c = Integer.compare(level, o.level);
            return c != 0 ? c : Long.compare(order, o.order);
        }
    }

    /**
     * Se crea recien cuando hace falta.
     */
    private static ThreadPoolExecutor executor() {
        var ex = executor;
        if (ex == null) {
            // There is a single worker thread. With core timeout it ends after 30 s idle, and the
            // next execute starts a new one.
            ex = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), r -> {
                var t = new Thread(r, "EvsaTec-CubicPlanets");
                t.setDaemon(true);
                t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 2));
                return t;
            });
            ex.allowCoreThreadTimeOut(true);
            executor = ex;
        }
        return ex;
    }

    /**
     * Recoge los armados terminados, sube una tanda acotada de vertices y cada
     * tanto libera mallas. Corre como mucho cada 3 ms y cierra las
     * estadisticas del cuadro.
     */
    static void pump() {
        long nanos = System.nanoTime();
        // This is throttled to once per 3 ms, so several get calls in one frame share one pump.
        // The per-frame stats roll over at each pump that runs.
        if (nanos - lastPump < 3_000_000)
            return;
        lastPump = nanos;
        lastPumpMs = System.currentTimeMillis();
        lastFrameVertices = frameVertices;
        lastFramePlanets = framePlanets;
        frameVertices = 0;
        framePlanets = 0;

        Done d;
        while ((d = DONE.poll()) != null) {
            // Older-generation results do not touch pendingCount, because dropAll already reset it
            // to 0.
            if (d.generation != generation)
                continue; // de una generacion anterior
            pendingCount = Math.max(0, pendingCount - 1);
            var e = ENTRIES.get(d.id);
            if (e == null)
                continue;
            e.pending[d.index] = false;
            if (d.data == null) {
                // A failed build marks the whole planet failed, not just that level, so it falls
                // back to the normal sphere.
                e.failed = true;
                continue;
            }
            if (e.meshes[d.index] != null)
                e.meshes[d.index].close();
            var m = new VoxelMesh(d.data);
            e.meshes[d.index] = m;
            UPLOADING.add(m);
            lastBuildMs = d.data.buildNanos / 1_000_000;
        }

        // Subida acotada por vertices para no trabar un cuadro.
        int budget = UPLOAD_BUDGET;
        while (budget > 0 && !UPLOADING.isEmpty()) {
            var m = UPLOADING.peek();
            try {
                // At least 1 is charged per call so the loop always ends. The budget can overshoot
                // by up to one piece, up to 20,000 vertices.
                budget -= Math.max(1, m.uploadNext(builder()));
            } catch (Throwable t) {
                // Si falla la subida: se descarta la malla, se rehace el
                // builder y el planeta vuelve a la esfera normal.
                EvsaTec.LOGGER.error("[DB Galaxy] Planetas cubicos: fallo al subir una malla ({}). Se dibujan esferas.", t.toString());
                // The builder is recreated on the next upload after a failure.
                builder = null;
                m.close();
                UPLOADING.poll();
                for (var e : ENTRIES.values())
                    for (var x : e.meshes)
                        if (x == m)
                            e.failed = true;
                continue;
            }
            // Meshes upload strictly in order. The front one must finish before the next one
            // starts.
            if (m.ready())
                UPLOADING.poll();
        }
        long now = System.currentTimeMillis();
        if (now - lastEvict > 1000) {
            lastEvict = now;
            evict(now);
        }
    }

    private static BufferBuilder builder() {
        var b = builder;
        if (b == null) {
            b = new BufferBuilder(65536);
            builder = b;
        }
        return b;
    }

    /**
     * Libera las mallas que llevan rato sin mirarse y, si se pasa del tope de
     * cache, las mas viejas (se rehacen si vuelven a hacer falta).
     */
    private static void evict(long now) {
        // cubicCacheMb is taken as MiB.
        long limit = SpaceClientConfig.get().cubicCacheMb * 1024L * 1024L;
        long bytes = 0;
        int count = 0;
        var it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next().getValue();
            boolean any = false;
            for (int i = 0; i < e.meshes.length; i++) {
                var m = e.meshes[i];
                if (m == null)
                    continue;
                // Only ready meshes expire. Meshes still uploading always count toward the cache.
                if (m.ready() && now - m.lastUsed > UNUSED_MS) {
                    m.close();
                    e.meshes[i] = null;
                    continue;
                }
                any = true;
                bytes += m.gpuBytes();
                count++;
            }
            // Planeta sin mallas ni armados en curso y sin usar hace un rato: fuera.
            boolean pending = false;
            for (boolean p : e.pending)
                pending |= p;
            // The entry is removed after 60 s unused, with no meshes and no builds pending.
            if (!any && !pending && now - e.lastUsed > UNUSED_MS * 3)
                it.remove();
        }
        // Tope de cache: tirar lo mas viejo hasta caber, sin tocar lo usado
        // en el ultimo segundo.
        while (bytes > limit) {
            Entry oldestE = null;
            int oldestI = -1;
            long oldest = Long.MAX_VALUE;
            for (var e : ENTRIES.values())
                for (int i = 0; i < e.meshes.length; i++) {
                    var m = e.meshes[i];
                    if (m == null || !m.ready())
                        continue;
                    // Meshes used in the last second are never evicted, so the loop can stop with
                    // bytes still above the limit.
                    if (now - m.lastUsed <= 1000)
                        continue;
                    if (m.lastUsed < oldest) {
                        oldest = m.lastUsed;
                        oldestE = e;
                        oldestI = i;
                    }
                }
            if (oldestE == null)
                break;
            bytes -= oldestE.meshes[oldestI].gpuBytes();
            oldestE.meshes[oldestI].close();
            oldestE.meshes[oldestI] = null;
            count--;
        }
        gpuBytes = bytes;
        meshCount = count;
    }

    /**
     * Suma los vertices dibujados en el cuadro.
     */
    static void countDrawn(int vertices) {
        frameVertices += vertices;
    }

    /**
     * Descarta todas las mallas y reinicia el atlas.
     */
    public static void invalidate() {
        // generation is bumped now so running builds discard their output before dropAll runs on
        // the render thread. dropAll bumps it again.
        generation++;
        VoxelAtlas.reset();
        // las VertexBuffer se cierran en el hilo de render
        RenderSystem.recordRenderCall(VoxelPlanets::dropAll);
    }

    /**
     * Suelta todas las mallas y las tareas pendientes.
     */
    private static void dropAll() {
        generation++;
        var ex = executor;
        if (ex != null)
            ex.getQueue().clear();
        for (var e : ENTRIES.values())
            for (var m : e.meshes)
                if (m != null)
                    m.close();
        ENTRIES.clear();
        UPLOADING.clear();
        DONE.clear();
        pendingCount = 0;
        gpuBytes = 0;
        meshCount = 0;
    }

    /**
     * Cuenta los cuadros de render.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START)
            frameId++;
    }

    /**
     * Con el render parado (por ejemplo en pausa), suelta los armados y las
     * subidas pendientes y sigue liberando mallas.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        // Sin pump, los armados terminados nunca soltarian pending: se sueltan aca.
        long now = System.currentTimeMillis();
        // Results are only drained here after 5 s without a pump, so normal frames keep handling
        // them in pump.
        if (now - lastPumpMs > PAUSE_GRACE_MS && !DONE.isEmpty()) {
            Done d;
            while ((d = DONE.poll()) != null) {
                if (d.generation != generation)
                    continue;
                pendingCount = Math.max(0, pendingCount - 1);
                var e = ENTRIES.get(d.id);
                if (e != null)
                    e.pending[d.index] = false;
            }
        }
        // Lo mismo para las subidas: sin render no las toma nadie, asi que se
        // cierran y se sacan de sus planetas.
        if (now - lastPumpMs > PAUSE_GRACE_MS && !UPLOADING.isEmpty()) {
            // Meshes are also removed from their planets so the next get requests them again
            // instead of waiting on a closed mesh.
            for (var m : UPLOADING) {
                m.close();
                for (var e : ENTRIES.values())
                    for (int i = 0; i < e.meshes.length; i++)
                        if (e.meshes[i] == m)
                            e.meshes[i] = null;
            }
            UPLOADING.clear();
        }
        if (ENTRIES.isEmpty())
            return;

        // This is every 2 s here, versus every 1 s from pump.
        if (now - lastEvict > 2000) {
            lastEvict = now;
            evict(now);
        }

    }

    /** ms sin pump tras los cuales se considera parado el render. */
    private static final long PAUSE_GRACE_MS = 5000;

    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        // Nothing is shown until a cubic planet has been looked up or drawn.
        if (ENTRIES.isEmpty() && lastFramePlanets == 0)
            return;
        event.getRight().add("");
        event.getRight().add(String.format(Locale.ROOT,
                "[DB Galaxy] Planetas cubicos: %d dibujados, %,d vertices/cuadro", lastFramePlanets,
                lastFrameVertices));
        event.getRight().add(
                String.format(Locale.ROOT, "Mallas: %d (%.1f MB), armando %d, subiendo %d, ultima %d ms",
                        meshCount, gpuBytes / 1048576.0, pendingCount, UPLOADING.size(), lastBuildMs));
    }
}
