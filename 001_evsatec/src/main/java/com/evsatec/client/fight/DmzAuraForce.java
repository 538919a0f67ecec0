package com.evsatec.client.fight;

import com.evsatec.EvsaTec;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Fuerza el aura de <b>DragonMineZ</b> en el cliente mientras dura una tecnica: en {@code AFTER_SKY} enciende
 * el flag de aura de los jugadores forzados (y apura su alpha en el {@code AURA_CACHE} de {@code AuraRenderer}
 * por reflexion), y en {@code AFTER_LEVEL} lo vuelve a apagar. Ademas guarda por entidad un {@link Look}
 * (color/estilo) con su propio TTL.
 *
 * <p>Si algo del contrato de DMZ falla, {@code failed} (o {@code boostFailed} para la reflexion) se prende y
 * no se vuelve a tocar nada.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class DmzAuraForce {
    /** MC-id del entity → ticks restantes. */
    private static final Map<Integer, Integer> FORCED = new HashMap<>();

    /** Aspecto que la tecnica quiere para el aura: capa principal ({@code rgb}, {@code type}) y capa extra.
        rgb = -1 deja el color de la capa principal como esta. */
    public record Look(int rgb, @Nullable String type, @Nullable String extraType,
                       int extraRgb, int extraLayer) {
        /**
         * Only the main color is set: the type stays unchanged, and extraLayer -1 means there is
         * no extra layer.
         */
        public static Look color(int rgb) { return new Look(rgb & 0xFFFFFF, null, null, 0, -1); }
        /**
         * A negative rgb with a null type changes nothing in the main layer.
         */
        public boolean changesMain() { return rgb >= 0 || type != null; }
        /**
         * The extra layer counts only if it has a type and its layer is at least 1.
         */
        public boolean hasExtra() { return extraType != null && extraLayer >= 1; }
        public @Nullable String type() { return type; }
        public @Nullable String extraType() { return extraType; }
    }
    /** Aspecto vigente por entity-id. */
    private static final Map<Integer, Look> COLORS = new HashMap<>();
    /** Ticks restantes del aspecto: al expirar se retira. */
    private static final Map<Integer, Integer> COLOR_TICKS = new HashMap<>();

    /** Campos cazados por reflexion: si DMZ cambia su estructura, {@code boostFailed} se prende y no se
        vuelve a intentar. */
    @Nullable private static Field auraCache, alphaField;
    private static boolean boostFailed;

    /** Stats a los que se les encendio el aura este frame; {@link #restore} los vuelve a apagar. */
    private static final List<StatsData> TOUCHED = new ArrayList<>();
    private static boolean failed;

    private DmzAuraForce() { }

    /** Fuerza el aura de {@code entityId} por {@code ticks} ticks. Quien ya esta en la tabla conserva
     *  el mayor de los dos TTL. */
    public static void force(int entityId, int ticks) {
        // After a failure no new entries are accepted.
        if (ticks <= 0 || failed) return;
        // Taking the max means a shorter re-force never shortens an aura that is already running.
        FORCED.merge(entityId, ticks, Math::max);
    }

    /** Aura forzada + color durante {@code colorTicks}. Un {@code rgb} negro no cambia el color. */
    public static void force(int entityId, int ticks, int rgb, int colorTicks) {
        force(entityId, ticks);
        // The new look replaces the old one, but its TTL keeps the longer value, so the new color
        // inherits any remaining time.
        if (colorTicks > 0 && (rgb & 0xFFFFFF) != 0) {
            COLORS.put(entityId, Look.color(rgb));
            COLOR_TICKS.merge(entityId, colorTicks, Math::max);
        }
    }

    /** Aspecto de {@code entityId} durante {@code ticks}; {@code null} (o sin nada que cambiar) lo retira. */
    public static void look(int entityId, @Nullable Look look, int ticks) {
        if (look == null || (!look.changesMain() && !look.hasExtra())) {
            COLORS.remove(entityId); COLOR_TICKS.remove(entityId); return;
        }
        COLORS.put(entityId, look);
        // Unlike force, this sets the TTL directly, so it can shorten it. The minimum is 1 tick.
        COLOR_TICKS.put(entityId, Math.max(1, ticks));
    }

    /** Suelta el aura forzada y el aspecto de {@code entityId}. */
    public static void release(int entityId) { FORCED.remove(entityId); COLORS.remove(entityId); COLOR_TICKS.remove(entityId); }

    /** El aspecto pedido para {@code entityId}, o {@code null} si no hay ninguno. */
    @Nullable public static Look lookOf(int entityId) { return COLORS.get(entityId); }

    public static boolean hasColors() { return !COLORS.isEmpty(); }

    public static boolean forced(int entityId) { return FORCED.containsKey(entityId); }

    /** Reloj de la tabla: descuenta un tick a cada entrada y retira las que expiran. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The clock counts only on the END phase, so each game tick is counted once.
        if (event.phase != TickEvent.Phase.END || (FORCED.isEmpty() && COLORS.isEmpty())) return;
        // With no world loaded, all state is discarded.
        if (Minecraft.m_91087_().f_91073_ == null) { FORCED.clear(); COLORS.clear(); COLOR_TICKS.clear(); return; } /* fin de mundo */
        if (Minecraft.m_91087_().m_91104_()) return; /* en pausa no corre el reloj */
        // An entry with n ticks lasts exactly n ticks and is removed on the tick its counter
        // reaches 0.
        FORCED.entrySet().removeIf(e -> { int left = e.getValue() - 1; if (left <= 0) return true; e.setValue(left); return false; });
        // The look and its TTL expire together, so COLORS never keeps an entry without a timer.
        COLOR_TICKS.entrySet().removeIf(e -> { int left = e.getValue() - 1; if (left <= 0) { COLORS.remove(e.getKey()); return true; } e.setValue(left); return false; });
    }

    /* Al inicio del dibujado del mundo: enciende el aura de los forzados que no la tenian activa. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderStart(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // Any flags still on from a frame that never reached AFTER_LEVEL are switched off first,
        // so TOUCHED only holds this frame's entries.
        restore(); /* por si el frame anterior no llego a AFTER_LEVEL */
        if (FORCED.isEmpty() || failed) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        try {
            for (int id : FORCED.keySet()) {
                Entity e = level.m_6815_(id);
                if (!(e instanceof Player) || e.m_5833_()) continue;
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, e).orElse(null);
                if (data == null) continue;
                // The boost runs even when the aura was already active.
                boost(id);
                // Only flags this class switched on go into TOUCHED, so restore never turns off an
                // aura the player already had.
                if (data.getStatus().isAuraActive()) continue;
                data.getStatus().setAuraActive(true);
                TOUCHED.add(data);
            }
        } catch (RuntimeException | LinkageError ex) {
            // Flags turned on before the error are restored, so a failure does not leave an aura
            // stuck on.
            failed = true; restore();
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo mostrar el aura de DragonMineZ en los combos: {}", ex.toString());
        }
    }

    /* LOWEST: al final del dibujado del mundo devuelve el flag de aura a su estado. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderEnd(RenderLevelStageEvent event) { if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) restore(); }

    /** Apura la aparicion del aura: sube a 0.9 el {@code alphaProgress} de la entrada ya existente de
        {@code entityId} en el {@code AURA_CACHE} de {@code AuraRenderer}. Solo toca lo que ya existe; los
        campos se buscan una vez y quedan cacheados. */
    private static void boost(int entityId) {
        if (boostFailed) return;
        try {
            // After the first success both fields stay cached. Any failure sets boostFailed and
            // stops further attempts.
            if (auraCache == null || alphaField == null) { /* primera llamada: busca los campos */
                Class<?> ar = Class.forName("com.dragonminez.client.render.effects.AuraRenderer");
                Field cache = ar.getDeclaredField("AURA_CACHE");
                cache.setAccessible(true);
                Class<?> data = Class.forName("com.dragonminez.client.render.effects.AuraRenderer$CachedAuraData");
                Field alpha = data.getDeclaredField("alphaProgress");
                alpha.setAccessible(true);
                auraCache = cache; alphaField = alpha;
            }
            // The cache is looked up with the entity id as a boxed Integer. An id with no entry is
            // left alone.
            Object hit = ((Map<?, ?>) auraCache.get(null)).get(entityId);
            // The alpha is only raised, never lowered.
            if (hit != null && alphaField.getFloat(hit) < 0.9f) alphaField.setFloat(hit, 0.9f);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) { /* el resto del forzado
            sigue sin el boost */
            boostFailed = true; EvsaTec.LOGGER.debug("[DB Galaxy] No se pudo apurar la aparicion del aura de DMZ: {}", ex.toString());
        }
    }

    private static void restore() {
        if (TOUCHED.isEmpty()) return;
        for (StatsData d : TOUCHED) {
            // A failure on one entry is swallowed so the others are still reset.
            try { d.getStatus().setAuraActive(false); } catch (RuntimeException | LinkageError ignored) { }
        }
        TOUCHED.clear();
    }

    /** Al salir del servidor se descarta todo el estado. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) { TOUCHED.clear(); FORCED.clear(); COLORS.clear(); COLOR_TICKS.clear(); }
}
