package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.guildworks.PatrolWorkerEntity;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Une {@link WorkerPuppet} y {@link WorkerLook} con DragonMineZ y guarda en
 * caché un muñeco por cada patrullero que se dibuja.
 *
 * Cada muñeco se dibuja con el modelo real de jugador de DragonMineZ. Si
 * DragonMineZ no está, o el muñeco no se puede preparar o dibujar, ese
 * patrullero se queda con su modelo de respaldo.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
final class WorkerPuppets {

    private static final Map<Integer, WorkerPuppet> PUPPETS = new HashMap<>();

    /** Cada cuantos renders se barre el caché en busca de muertos. */
    private static final int SWEEP_EVERY = 200;
    private static @Nullable ClientLevel level;
    private static int renders;
    private static boolean failureLogged;

    private WorkerPuppets() {}

    /** Tipo de cuerpo que se aplica al muñeco. */
    private static final int BODY_TYPE = 1;

    /** El muñeco de este patrullero, o null si no está en un nivel de cliente o no se pudo crear. */
    static @Nullable WorkerPuppet of(PatrolWorkerEntity worker) {
        if (!(worker.m_9236_() instanceof ClientLevel clientLevel)) {
            return null;
        }
        // A new level discards every puppet, its renderer cache entry and all fishing state before
        // the new level is adopted.
        if (clientLevel != level) {
            clear();
            level = clientLevel;
        }
        // The counter advances once per call across all workers, so the sweep runs every 200
        // puppet lookups.
        if (++renders >= SWEEP_EVERY) {
            renders = 0;
            sweep(clientLevel);
        }

        WorkerPuppet puppet = PUPPETS.get(worker.m_19879_());
        // A key reused by a different entity gets a fresh puppet. The owner is compared by
        // identity.
        if (puppet == null || puppet.owner != worker) {
            // El id se recicla: el muñeco viejo de un muerto es desechable.
            if (puppet != null) {
                evict(puppet.m_20148_());
            }
            try {
                puppet = new WorkerPuppet(clientLevel, worker);
            } catch (RuntimeException | LinkageError ex) {
                // A failed puppet is not cached, so creation is retried on every render of that
                // worker.
                logOnce("no se pudo crear el titere", ex);
                return null;
            }
            PUPPETS.put(worker.m_19879_(), puppet);
        }
        return puppet;
    }

    /**
     * Dibuja al patrullero con el modelo real de jugador de DragonMineZ. Si
     * algo en ese camino falla, el muñeco se marca como roto y se devuelve
     * false para que el worker use su modelo de respaldo.
     */
    static boolean render(PatrolWorkerEntity worker, float yaw, float partialTick,
                          PoseStack pose, MultiBufferSource buffers, int light) {
        WorkerPuppet puppet = of(worker);
        // A broken puppet stays cached and keeps falling back until its owner is swept or the
        // cache is cleared.
        if (puppet == null || puppet.broken) return false;

        DMZPlayerRenderer renderer;
        try {
            puppet.sync(worker);
            renderer = DMZRendererCache.getTPRenderer(puppet);
        } catch (RuntimeException | LinkageError ex) {
            puppet.broken = true;
            logOnce("no se pudo preparar el titere de DragonMineZ; se usa el de respaldo", ex);
            return false;
        }
        // A null renderer falls back without marking the puppet broken, so it is retried next
        // frame.
        if (renderer == null) return false;

        // Inclinación de vuelo: el cuerpo entero se inclina solo mientras hay
        // cabeceo de vuelo. Se dibuja sobre una copia de la pila, así el sedal
        // de abajo no hereda la inclinación, y el giro se hace alrededor de la
        // mitad del alto.
        PoseStack local = new PoseStack();
        // Both matrices of m_85850_ are copied so local starts identical to pose. Later transforms
        // on local never reach pose.
        local.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
        local.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
        // Flight pitch within ±0.5 skips the tilt entirely.
        if (Math.abs(puppet.flightPitch) > 0.5f) {
            float pivot = worker.m_20206_() * 0.5f;
            // The tilt pivots at half the worker's height, so a height of 1.8 pivots at 0.9.
            // Turning into the facing, pitching, then undoing the turn tilts the body about its
            // own sideways axis at any yaw.
            local.m_252880_(0, pivot, 0);
            local.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            local.m_252781_(Axis.f_252529_.m_252977_(-puppet.flightPitch));
            local.m_252781_(Axis.f_252436_.m_252977_(-(180.0F - yaw)));
            local.m_252880_(0, -pivot, 0);
        }

        try {
            renderer.render(puppet, yaw, partialTick, local, buffers, light);
        } catch (RuntimeException | LinkageError ex) {
            // Si el render falla, el muñeco queda roto y no se vuelve a intentar.
            puppet.broken = true;
            logOnce("no se pudo dibujar con el modelo de jugador de DragonMineZ; se usa el de respaldo", ex);
            return false;
        }

        // El sedal se dibuja sobre la pila original; si falla, solo se registra.
        try {
            WorkerFishing.render(worker, puppet.handSpeed(), pose, buffers, partialTick, light, Minecraft.m_91087_().m_91290_());
        } catch (RuntimeException | LinkageError ex) {
            logOnce("no se pudo dibujar el sedal", ex);
        }
        return true;
    }

    /**
     * Only the first failure of the whole run is logged, and only its toString with no stack
     * trace. clear never resets this flag.
     */
    private static void logOnce(String what, Throwable ex) {
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        EvsaTec.LOGGER.error("[DB Galaxy] Patrulleros: {}: {}", what, ex.toString());
    }

    private static void sweep(ClientLevel clientLevel) {
        Iterator<Map.Entry<Integer, WorkerPuppet>> it = PUPPETS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, WorkerPuppet> entry = it.next();
            Entity owner = clientLevel.m_6815_(entry.getKey());
            // The entry is dropped when the lookup finds nothing, m_213877_ is true, or the key
            // now belongs to another entity.
            if (owner == null || owner.m_213877_() || owner != entry.getValue().owner) {
                evict(entry.getValue().m_20148_());
                WorkerFishing.forget(entry.getKey());
                // Removal goes through the iterator so the map is not modified mid-iteration.
                it.remove();
            }
        }
    }

    static void clear() {
        for (WorkerPuppet p : PUPPETS.values()) {
            evict(p.m_20148_());
        }
        PUPPETS.clear();
        WorkerFishing.clear();
        level = null;
    }

    private static void evict(UUID id) {
        try {
            DMZRendererCache.evict(id);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Asigna su aspecto al muñeco a través de los datos de DragonMineZ: raza
     * y género fijos (human/male), ojos/nariz/boca/tatuaje y colores
     * secundarios desde la config de la raza, los colores del worker, y marca
     * el personaje como creado.
     */
    static void applyDmzLook(WorkerPuppet p, WorkerLook look) {
        // Without the capability, the puppet keeps whatever look it already had.
        Object data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (data == null) {
            return;
        }
        Object character = call(data, "getCharacter");
        Object status = call(data, "getStatus");
        if (character != null) {
            call(character, "setRace", "human");
            call(character, "setGender", "male");
            Object config = raceConfig("human");
            // The secondary colours default to the skin colour unless the race config supplies
            // strings.
            String color2 = look.skin();
            String color3 = look.skin();
            if (config != null) {
                // The pattern test also skips null, so a missing getter leaves that feature
                // unchanged.
                if (call(config, "getDefaultEyesType") instanceof Integer v) {
                    call(character, "setEyesType", v);
                }
                if (call(config, "getDefaultNoseType") instanceof Integer v) {
                    call(character, "setNoseType", v);
                }
                if (call(config, "getDefaultMouthType") instanceof Integer v) {
                    call(character, "setMouthType", v);
                }
                if (call(config, "getDefaultTattooType") instanceof Integer v) {
                    call(character, "setTattooType", v);
                }
                if (call(config, "getDefaultBodyColor2") instanceof String v) {
                    color2 = v;
                }
                if (call(config, "getDefaultBodyColor3") instanceof String v) {
                    color3 = v;
                }
            }
            call(character, "setBodyType", BODY_TYPE);
            call(character, "setBodyColor", look.skin());
            call(character, "setBodyColor2", color2);
            call(character, "setBodyColor3", color3);
            call(character, "setHairId", look.hairId());
            call(character, "setActiveHeadBone", "hair");
            call(character, "setRenderHairBase", true);
            call(character, "setHairColor", look.hair());
            call(character, "setEye1Color", look.eyes());
            call(character, "setEye2Color", look.eyes());
            call(character, "setAuraColor", look.aura());
            call(character, "setArmored", Boolean.TRUE);
        }
        if (status != null) {
            call(status, "setHasCreatedCharacter", true);
        }
    }

    static void setCharging(WorkerPuppet p, boolean on) {
        Object data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // Ki charging and the aura always switch together.
        Object status = data == null ? null : call(data, "getStatus");
        if (status == null) {
            return;
        }
        call(status, "setChargingKi", on);
        call(status, "setAuraActive", on);
    }

    /** ConfigManager.getRaceCharacter(race), por reflexión. */
    private static @Nullable Object raceConfig(String race) {
        try {
            return Class.forName("com.dragonminez.common.config.ConfigManager")
                    .getMethod("getRaceCharacter", String.class).invoke(null, race);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Any failure yields null. The face types then stay unset and the secondary colours
            // stay at skin. This lookup is repeated on every call.
            return null;
        }
    }

    // -------------------------------------------------------- reflexión
    //
    // Los métodos se resuelven una vez por clase, nombre y número de
    // argumentos; NONE marca en el caché los que no existen.

    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * This is a sentinel for names that resolve to nothing. ConcurrentHashMap rejects null values,
     * so a real Method stands in. Line 278 keeps it from ever being invoked.
     */
    private static final Method NONE;
    static {
        try {
            NONE = Object.class.getMethod("hashCode");
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static @Nullable Object call(Object target, String name, Object... args) {
        String key = target.getClass().getName() + "#" + name + "/" + args.length;
        Method m = METHODS.get(key);
        if (m == null) {
            m = find(target.getClass(), name, args);
            // The cache key ignores argument types. The first method found for a class, name and
            // argument count serves every later call with that count. A later call with other
            // argument types then fails inside invoke and returns null.
            METHODS.put(key, m == null ? NONE : m);
        }
        if (m == null || m == NONE) {
            return null;
        }
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static @Nullable Method find(Class<?> c, String name, Object[] args) {
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++) {
                ok = accepts(types[i], args[i]);
            }
            if (ok) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> type, Object arg) {
        if (arg == null) {
            // A null argument matches any reference parameter. With overloads, the first one in
            // getMethods order wins.
            return !type.isPrimitive();
        }
        if (type.isInstance(arg)) {
            return true;
        }
        /* Los primitivos llegan en caja por los varargs: se aceptan sus envoltorios. */
        if (!type.isPrimitive()) {
            return false;
        }
        // Only these five wrappers unbox. A byte, short or char parameter never matches, so such a
        // call always returns null.
        return (type == int.class && arg instanceof Integer)
                || (type == boolean.class && arg instanceof Boolean)
                || (type == float.class && arg instanceof Float)
                || (type == double.class && arg instanceof Double)
                || (type == long.class && arg instanceof Long);
    }

    /** El muñeco no muestra etiqueta de nombre. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof WorkerPuppet) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops every puppet so renderer cache entries do not outlive the session.
        clear();
    }
}
