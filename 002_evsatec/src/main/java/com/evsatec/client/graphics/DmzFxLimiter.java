package com.evsatec.client.graphics;

import com.evsatec.EvsaTec;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Limitador de los efectos de aura que dibuja DragonMineZ, según el preset de Gráficos. Tres controles
 * por frame:
 *
 * <ul>
 *   <li><b>Tu aura 3D</b>: si el preset no la quiere 3D, se apaga {@code Aura3DPersonal} en la
 *       user_config de DMZ ({@link DmzBridge}) y se vuelve a encender al acabar el frame.</li>
 *   <li><b>Auras 3D ajenas</b>: los personajes de otros jugadores fuera de {@code others3DRange} pasan a
 *       2D con {@link DmzBridge#setAura3D}; se les devuelve el 3D al acabar el frame.</li>
 *   <li><b>Cola de auras</b>: se vacía la cola de auras y chispas de DMZ
 *       ({@link PlayerEffectQueue#getAndClearAuras}) y se re-encolan sólo las de los jugadores dentro de
 *       {@code maxAuras}/{@code auraRange}.</li>
 * </ul>
 *
 * <p>Todo best-effort detrás de try/catch: si algo falla se desiste y todo queda como lo pone DMZ.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class DmzFxLimiter {

    private DmzFxLimiter() {}

    // ── Cola de auras ──────────────────────────────────────────────────────────
    // Jugadores con aura en la cola de DMZ en el último frame procesado.
    static int lastQueued;
    // De ellos, cuántos se dejaron dibujar.
    static int lastDrawn;

    /** True si la cola de auras está sana y los contadores valen. */
    static boolean countsAvailable() { return !queueBroken; }

    // ── Auras 3D ───────────────────────────────────────────────────────────────
    // user_config cuyo Aura3DPersonal se apagó este frame.
    @Nullable private static Object swappedConfig;
    // Personajes ajenos a los que se quitó el 3D este frame; restore() se lo devuelve.
    private static final java.util.List<Object> FLATTENED = new java.util.ArrayList<>();
    private static boolean flattenBroken;

    // ── Flujo por fase ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent e) {
        // One of several restore points. restore() is idempotent, so repeats cost nothing.
        if (e.phase == TickEvent.Phase.END) restore();
    }

    /** Prioridad alta: en AFTER_SKY se repone lo del frame anterior y se vuelve a aplanar antes de que
     *  se dibujen los jugadores. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStageFirst(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Restoring before flattening keeps FLATTENED from growing and swappedConfig from
            // being overwritten if the previous frame never restored.
            restore();      // por si el frame anterior no llegó a reponer
            flatten();
        }
        prepareAuras(event);
    }

    /** Prioridad baja: al terminar el nivel se repone lo aplanado. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStageLast(RenderLevelStageEvent event) {
        // Runs at lowest priority so it comes after onStageFirst has trimmed the queue in
        // AFTER_LEVEL when a shader pack is in use.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            restore();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        restore();
        // Without this, a stale event from the previous world would stay referenced.
        lastEvent = null;       // el siguiente mundo empieza sin evento previo
    }

    // ── Auras 3D a 2D + rollback ───────────────────────────────────────────────

    /** Pasa a 2D tu aura (si el preset no quiere la propia en 3D) y las de los personajes ajenos fuera de
     *  {@code others3DRange} (con 0, todos). Sólo quita el 3D a quien lo tiene. Ante un fallo se repone
     *  lo cambiado y no se vuelve a intentar. */
    private static void flatten() {
        GraphicsPreset p = GraphicsPresets.current();
        // flattenBroken is never cleared: after one failure, flattening is not attempted again
        // this session.
        if (p.untouched() || flattenBroken) { return; }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        try {
            // TU aura: apagar Aura3DPersonal en tu user_config si estaba encendido.
            if (!p.own3D) {
                Object cfg = DmzBridge.userConfig();
                // It is only recorded if it was on and the change took, so restore() only reverts
                // what was actually turned off.
                if (cfg != null && Boolean.TRUE.equals(DmzBridge.get(cfg, "Aura3DPersonal"))
                        && DmzBridge.set(cfg, "Aura3DPersonal", false)) {
                    swappedConfig = cfg;
                }
            }
            // Auras ajenas: un rango negativo las deja intactas.
            if (p.others3DRange >= 0.0) {
                Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
                double r2 = p.others3DRange * p.others3DRange;
                for (AbstractClientPlayer pl : mc.f_91073_.m_6907_()) {
                    // Your own character is skipped because it goes through Aura3DPersonal. A
                    // range of 0 flattens every other player; a positive range keeps 3D within it.
                    // For example, 32 gives r2 = 1024.
                    if (pl == mc.f_91074_ || (p.others3DRange > 0.0 && pl.m_20238_(cam) <= r2)) continue;
                    StatsData d = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, pl).orElse(null);
                    if (d == null) continue;
                    Object character = d.getCharacter();
                    // Only characters that had 3D and were actually changed enter FLATTENED, so
                    // restore() never turns 3D on for anyone who didn't have it.
                    if (character != null && DmzBridge.aura3D(character)
                            && DmzBridge.setAura3D(character, false)) {
                        FLATTENED.add(character);
                    }
                }
            }
        } catch (RuntimeException | LinkageError ex) {
            flattenBroken = true;
            // Puts back whatever was changed before the exception.
            restore();      // rollback parcial por si ya se cambió algo
            EvsaTec.LOGGER.warn("[DB Galaxy] Gráficos: no se pudieron pasar las auras 3D a 2D ({}); quedan como las pone DMZ", ex.toString());
        }
    }

    /** Repone tu Aura3DPersonal y el 3D de los personajes ajenos. Idempotente, no-op si nada. */
    private static void restore() {
        // Cleared right after so a second call doesn't turn it on again.
        if (swappedConfig != null) { DmzBridge.set(swappedConfig, "Aura3DPersonal", true); swappedConfig = null; }
        if (!FLATTENED.isEmpty()) {
            for (Object c : FLATTENED) { DmzBridge.setAura3D(c, true); }
            FLATTENED.clear();
        }
    }

    // ── Limitar auras ──────────────────────────────────────────────────────────

    // Último evento procesado: el recorte se hace una sola vez por evento.
    @Nullable private static Object lastEvent;
    // Tras el primer fallo de la cola se desiste: todo se dibuja como lo pone DMZ.
    private static boolean queueBroken;

    /** Recorta la cola de auras y chispas de DMZ en {@code AFTER_WEATHER}, o en {@code AFTER_LEVEL} si
     *  hay un shader pack de Iris en uso. Con el benchmark en marcha se cuenta aunque el preset no toque
     *  nada. */
    public static void prepareAuras(RenderLevelStageEvent event) {
        // Guards by event identity: this runs on every stage and may be called from elsewhere, and
        // the recount must happen once per event. lastEvent is only set once the acting stage is
        // reached.
        if (event == lastEvent) return; // ya procesado
        GraphicsPreset p = GraphicsPresets.current();
        boolean counting = FpsBenchmark.running();
        if (p.untouched() && !counting) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        boolean shaderPack;
        try {
            // Any failure here aborts the frame: without knowing whether a shader pack is active,
            // the right stage can't be chosen.
            shaderPack = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (Throwable irisBroken) {
            // Sin saber si hay shader pack no se sabe en qué fase actuar.
            return;
        }
        RenderLevelStageEvent.Stage st = event.getStage();
        // With a shader pack the queue is trimmed at AFTER_LEVEL, otherwise at AFTER_WEATHER.
        // Every other stage returns here without touching anything.
        if (shaderPack ? st != RenderLevelStageEvent.Stage.AFTER_LEVEL : st != RenderLevelStageEvent.Stage.AFTER_WEATHER) { return; }
        lastEvent = event;
        // Bloom is stopped before the queueBroken check, so it still happens after the queue has
        // been given up.
        if (!p.auraBloom) DmzBridge.stopAuraBloom();
        if (queueBroken) return;

        List<PlayerEffectQueue.AuraRenderEntry> auras = null;
        List<PlayerEffectQueue.SparkRenderEntry> sparks = null;
        try {
            auras = PlayerEffectQueue.getAndClearAuras();
            sparks = PlayerEffectQueue.getAndClearSparks();

            // Jugadores en cola; los de aura se cuentan antes de sumar los de sólo chispas.
            Set<AbstractClientPlayer> queued = new HashSet<>();
            for (PlayerEffectQueue.AuraRenderEntry e : auras) {
                if (e.player() != null) queued.add(e.player());
            }
            // Taken before spark-only players are added, so lastQueued counts only players with an
            // aura.
            int auraPlayers = queued.size();
            for (PlayerEffectQueue.SparkRenderEntry e : sparks) {
                if (e.player() != null) queued.add(e.player());
            }
            Set<AbstractClientPlayer> allowed = allowed(queued, p, mc);
            // Cuántos de los jugadores con aura se dejan dibujar este frame.
            int drawnAuras = 0;
            // Counts allowed players that have an aura entry; spark-only players are not counted.
            for (AbstractClientPlayer pl : allowed) {
                for (PlayerEffectQueue.AuraRenderEntry e : auras) {
                    if (e.player() == pl) { drawnAuras++; break; }
                }
            }
            // The counters only change when the whole trim succeeds.
            lastQueued = auraPlayers;
            lastDrawn = drawnAuras;
            java.util.List<PlayerEffectQueue.AuraRenderEntry> auraList = auras;
            java.util.List<PlayerEffectQueue.SparkRenderEntry> sparkList = sparks;
            // Once requeueing begins, a failure must not requeue the whole lists again. Nulling
            // them makes the catch skip that and avoids duplicates.
            auras = null; sparks = null; // desde aquí un fallo no re-encola lo ya re-encolado
            for (PlayerEffectQueue.AuraRenderEntry e : auraList) {
                if (allowed.contains(e.player())) requeue(e);
            }
            for (PlayerEffectQueue.SparkRenderEntry e : sparkList) {
                if (allowed.contains(e.player())) requeue(e);
            }
        } catch (Throwable t) {
            // Se desiste y se devuelve a la cola todo lo consumido.
            queueBroken = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] Gráficos: no se pudo limitar la cola de auras de DragonMineZ ({}); se dibujan todas", t.toString());
            try {
                if (auras != null) for (PlayerEffectQueue.AuraRenderEntry e : auras) requeue(e);
                if (sparks != null) for (PlayerEffectQueue.SparkRenderEntry e : sparks) requeue(e);
            } catch (Throwable ignored) { /* best-effort */ }
        }
    }

    /** Jugadores cuyas auras se dejan dibujar: el propio siempre; el resto, de más cercano a más lejano
     *  a la cámara, hasta {@code maxAuras} y dentro de {@code auraRange}. Sin límites devuelve la cola. */
    private static Set<AbstractClientPlayer> allowed(Set<AbstractClientPlayer> queued, GraphicsPreset p, Minecraft mc) {
        // Both limits negative means no limit at all, and the queued set itself is returned.
        if (p.maxAuras < 0 && p.auraRange < 0.0) return queued;
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Squared distances avoid a square root. For example, auraRange 10 compares against 100.
        double max2 = p.auraRange < 0.0 ? Double.MAX_VALUE : p.auraRange * p.auraRange;
        int cap = p.maxAuras < 0 ? Integer.MAX_VALUE : p.maxAuras;
        List<AbstractClientPlayer> ordered = new ArrayList<>(queued);
        // The own player sorts first with -1.0, since squared distances are never negative.
        ordered.sort((x, y) -> Double.compare(x == mc.f_91074_ ? -1.0 : x.m_20238_(eye),
                y == mc.f_91074_ ? -1.0 : y.m_20238_(eye)));
        Set<AbstractClientPlayer> out = new HashSet<>();
        for (AbstractClientPlayer pl : ordered) {
            // The own player always gets in and also counts toward the cap. With maxAuras 2 you
            // get yourself plus the nearest other; with 0, only yourself.
            if (pl == mc.f_91074_ || (out.size() < cap && pl.m_20238_(eye) <= max2)) out.add(pl);
        }
        return out;
    }

    private static void requeue(PlayerEffectQueue.AuraRenderEntry e) {
        PoseStack ps = new PoseStack();
        // Each entry gets a fresh PoseStack carrying the captured matrix so addAura receives the
        // same pose.
        ps.m_85850_().m_252922_().set(e.poseMatrix());
        PlayerEffectQueue.addAura(e.player(), e.playerModel(), ps, e.partialTick(), e.packedLight());
    }

    private static void requeue(PlayerEffectQueue.SparkRenderEntry e) {
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(e.poseMatrix());
        PlayerEffectQueue.addSpark(e.player(), e.playerModel(), ps, e.partialTick(), e.packedLight());
    }
}
