package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Primera persona forzada mientras la camara del juego este en una entidad fija
 * registrada aqui. Si no se puede tomar, se delega en {@link CameraForce}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FixedView {

    /**
     * Each key that currently holds first person, mapped to its entity. A second begin with the
     * same key replaces the entity, and a single end releases it. The view in saved is only
     * meaningful while this map is not empty.
     */
    private static final Map<String, Entity> HOLDS = new LinkedHashMap<>();

    @Nullable
    private static CameraType saved;

    private FixedView() {}

    /**
     * Toma el POV: true = la primera persona la puso ESTA llamada y el llamador
     * debe soltarla con {@link #end(String)}. false = se ha delegado en
     * {@link CameraForce}
     */
    public static boolean begin(String key, Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (!SceneCamera.wantsFirstPerson() || ShipControls.active()) {
            // Sin primera persona pedida o con los controles de nave activos, la
            // camara la lleva CameraForce
            CameraForce.begin(key);
            // The caller must still call end with the same key, because end passes keys it does
            // not hold on to CameraForce.
            return false;
        }
        // Only the first holder records the view. Later holders must not overwrite it with the
        // first person that is already forced.
        if (HOLDS.isEmpty()) {
            // Se salva la vista original, no la que ya forzaron SceneCamera o
            // CameraForce
            CameraType cur = mc.f_91066_.m_92176_();
            saved = SceneCamera.firstPersonActive() ? SceneCamera.savedView(cur)
                    : CameraForce.active() ? CameraForce.original(cur) : cur;
        }
        HOLDS.put(key, entity);
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        snapEyeHeight(mc, entity);
        return true;
    }

    /** true si ESTA clave tiene su primera persona (para emparejar con {@link #end}) */
    public static boolean active(String key) {
        return HOLDS.containsKey(key);
    }

    public static boolean any() {
        return !HOLDS.isEmpty();
    }

    /**
     * La vista que habia antes del primer fijo; {@code fallback} si no hay
     * ninguno activo o no se guardo ninguna
     */
    public static CameraType savedView(CameraType fallback) {
        // A leftover saved value is ignored once the map is empty.
        return HOLDS.isEmpty() || saved == null ? fallback : saved;
    }

    /**
     * Suelta el de esta llamada. Si no la tiene, era de {@link CameraForce} y se
     * le pasa a el
     */
    public static void end(String key) {
        // A key that never took first person here is treated as one owned by CameraForce, so end
        // must use the exact key given to begin.
        if (HOLDS.remove(key) == null) {
            CameraForce.end(key);
            return;
        }
        if (!HOLDS.isEmpty()) {
            // Siguen otros: la primera persona se queda
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // While SceneCamera holds first person, the view is left as it is, but saved is still
        // cleared.
        if (!SceneCamera.firstPersonActive()) {
            // Con CameraForce activo se vuelve a tercera persona; si no, a la vista
            // guardada
            CameraType back = CameraForce.active() ? CameraType.THIRD_PERSON_BACK : saved;
            // Only leaves first person. Any other view set in the meantime is kept.
            if (back != null && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
                mc.f_91066_.m_92157_(back);
            }
        }
        saved = null;
    }

    /**
     * Avanza desde {@code camPos} en pasos de 0.25 por {@code forward} (como mucho
     * 16) mientras el punto quede dentro de un bloque solido
     */
    public static Vec3 spot(@Nullable Level level, Vec3 camPos, Vec3 forward) {
        Vec3 p = camPos;
        // At most 16 steps of 0.25, so with a unit forward the point ends at most 4 blocks from
        // camPos, and it may still be inside a block. With no level, camPos is returned unchanged.
        for (int i = 0; i < 16; i++) {
            if (level == null || !solid(level, p)) break;
            p = p.m_82549_(forward.m_82490_(0.25D));
        }
        return p;
    }

    private static boolean solid(Level level, Vec3 p) {
        BlockPos b = BlockPos.m_274446_(p);
        BlockState st = level.m_8055_(b);
        return !st.m_60795_() && st.m_60804_(level, b)
                && !st.m_60812_(level, b).m_83281_();
    }

    /**
     * Forcing only applies while the game camera is one of the held entities. Holds alone are not
     * enough.
     */
    private static boolean mine(Minecraft mc) {
        Entity cam = mc.m_91288_();
        return cam != null && HOLDS.containsValue(cam);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START || HOLDS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            // Sin jugador (desconexion sin evento de salida): no queda nadie que
            // suelte, asi que se olvida todo
            HOLDS.clear();
            saved = null;
            return;
        }
        if (!mine(mc)) return;
        // Se consumen los clics de cambio de perspectiva para que no se acumulen
        while (mc.f_91066_.f_92103_.m_90859_()) {
        }
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    // Y tambien en cada frame
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || HOLDS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mine(mc) && mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    // Si los angulos del evento se alejan mas de 12 grados de la mirada de la
    // entidad, se imponen los de la entidad
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (HOLDS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Once this passes, cam is non-null.
        if (!mine(mc)) return;
        Entity cam = mc.m_91288_();
        float pt = (float) event.getPartialTick();
        float by = cam.m_5675_(pt);
        float bp = cam.m_5686_(pt);
        // Small deviations within the tolerance are kept. Only larger ones snap to the entity.
        if (Math.abs(Mth.m_14177_(event.getYaw() - by)) > 12F
                || Math.abs(event.getPitch() - bp) > 12F) {
            event.setYaw(by);
            event.setPitch(bp);
        }
    }

    // Sin mano mientras la camara este en un fijo
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        if (HOLDS.isEmpty() || !mine(Minecraft.m_91087_())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The map and saved are dropped without switching the view back.
        HOLDS.clear();
        saved = null;
    }

    /**
     * Coloca la camara principal en la entidad y repite el ajuste de la altura de
     * los ojos para que llegue ya a su valor
     */
    private static void snapEyeHeight(Minecraft mc, Entity entity) {
        if (mc.f_91073_ == null) return;
        Camera main = mc.f_91063_.m_109153_();
        main.m_90575_(mc.f_91073_, entity, false, false, 1F);
        // The adjustment is repeated 12 times so it settles before the first frame.
        for (int i = 0; i < 12; i++) {
            main.m_90565_();
        }
    }
}
