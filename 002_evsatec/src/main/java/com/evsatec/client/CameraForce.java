package com.evsatec.client;

import com.evsatec.config.GalaxyConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Fuerza la tercera persona mientras alguien la pida y devuelve la vista anterior al acabar.
 * No toca la camara si hay camara de escena en primera persona o vista fija.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class CameraForce {

    /** Quien la ha pedido y para cuantos ticks mas. -1 la tiene hasta que la quiten. */
    private static final Map<String, Integer> HOLDS = new HashMap<>();

    /** La vista que se tenia antes del primer hold. */
    @Nullable
    private static CameraType original;

    private CameraForce() {
    }

    /** Pide tercera persona hasta que se quite con {@link #end}. */
    public static void begin(String who) {
        // -1 holds until end() is called for this name.
        put(who, -1);
    }

    /** Pide tercera persona durante unos ticks, si la opcion esta activa. Vuelve sola. */
    public static void hold(String who, int ticks) {
        // Zero or negative ticks, or the option being off, leave the camera alone. begin() skips
        // the option check.
        if (ticks <= 0 || !GalaxyConfig.client().forceThirdPersonCombos) {
            return;
        }
        put(who, ticks);
    }

    private static void put(String who, int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        /* La vista previa solo se guarda con el primer hold. */
        if (HOLDS.isEmpty()) {
            // With a scene camera or fixed view active, the view they saved is the real one to go
            // back to.
            CameraType cur = mc.f_91066_.m_92176_();
            original = SceneCamera.firstPersonActive() ? SceneCamera.savedView(cur)
                    : FixedView.any() ? FixedView.savedView(cur) : cur;
        }

        Integer prev = HOLDS.get(who);
        // Holds for the same name merge: indefinite wins, otherwise the longer time. Prev 5 with
        // new 3 keeps 5; prev -1 with new 10 stays -1.
        int t = (ticks < 0 || (prev != null && prev < 0)) ? -1
                : Math.max(ticks, prev == null ? 0 : prev);
        HOLDS.put(who, t);
        apply(mc);
    }

    public static void end(String who) {
        // The view is restored only when the last hold goes.
        if (HOLDS.remove(who) != null && HOLDS.isEmpty()) {
            restore();
        }
    }

    public static boolean active() {
        return !HOLDS.isEmpty();
    }

    /** La vista que se tenia antes de forzar esta, o {@code fallback} si no hay ninguna guardada. */
    public static CameraType original(CameraType fallback) {
        return (HOLDS.isEmpty() || original == null) ? fallback : original;
    }

    /** Fuerza la tercera persona salvo con camara de escena o vista fija. Si ya esta, no toca nada. */
    private static void apply(Minecraft mc) {
        if (SceneCamera.firstPersonActive() || FixedView.any()) {
            return;
        }
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        /* Solo se devuelve la vista si sigue la tercera persona forzada. */
        if (original != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            // If the user switched views meanwhile, their choice is kept.
            mc.f_91066_.m_92157_(original);
        }
        original = null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || HOLDS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            // With no player, holds are dropped without restoring.
            HOLDS.clear();
            original = null;
            return;
        }
        if (mc.m_91104_()) {
            // While paused, timed holds do not count down.
            return;
        }
        boolean changed = false;
        Iterator<Map.Entry<String, Integer>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            int t = e.getValue();
            if (t < 0) {
                continue;
            }
            // A value of 1 expires this tick, so hold(who, 3) lasts three unpaused ticks.
            if (t <= 1) {
                it.remove();
                changed = true;
            } else {
                e.setValue(t - 1);
            }
        }
        if (HOLDS.isEmpty()) {
            // A restore happens only when timed holds expired this tick.
            if (changed) {
                restore();
            }
        } else {
            // Applied again every tick, so switching view by hand does not last while a hold
            // remains.
            apply(mc);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        HOLDS.clear();
        original = null;
    }
}
