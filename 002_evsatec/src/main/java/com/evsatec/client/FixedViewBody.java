package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Apaga la primera persona animada de DMZ durante cada frame en que se mira desde
 * otra entidad, y la devuelve al final del frame.
 *
 * <p>Solo se apaga si estaba ENCENDIDA; si estaba apagada o sin fijar, no se toca
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FixedViewBody {

    /**
     * Non-null means this class turned the DMZ setting off and owes a restore. It is only ever set
     * to TRUE.
     */
    @Nullable
    private static Boolean before;

    /**
     * Once set, this stays set and render ticks do nothing from then on. Logout still tries to
     * restore.
     */
    private static boolean failed;

    private FixedViewBody() {}

    /**
     * true si la camara esta en otra entidad, en primera persona, sin POV activo,
     * y la lleva SceneCamera o algun fijo de {@link FixedView}
     */
    public static boolean outside() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        Entity cam = mc.m_91288_();
        if (cam == null || cam == mc.f_91074_) return false;

        if (!mc.f_91066_.m_92176_().m_90612_()) return false;

        if (SceneCamera.povActive()) return false;

        return SceneCamera.firstPersonActive() || FixedView.any();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (failed) return;
        try {
            if (event.phase == TickEvent.Phase.START) {
                // A pending restore blocks a second capture, so the true value is never
                // overwritten by the false one set here.
                if (before != null || !outside()) return;
                GeneralUserConfig cfg = ConfigManager.getUserConfig();
                Boolean now = cfg.getFirstPersonAnimated();
                // Solo se apaga si estaba encendida
                if (!Boolean.TRUE.equals(now)) return;
                before = now;
                cfg.setFirstPersonAnimated(false);
                return;
            }

            // Any phase other than START restores, so the setting is off only between the start
            // and end of a single frame.
            restore();
        } catch (RuntimeException | LinkageError e) {
            // Si la config de DMZ falla o no encaja, este modulo se desactiva
            failed = true;
            // The pending value is dropped here, so no later restore will set it back.
            before = null;
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo apagar la primera persona de "
                    + "DMZ durante las camaras de cine: {}", e.toString());
        }
    }

    private static void restore() {
        Boolean was = before;
        if (was == null) return;
        // Cleared before writing, so a throw from the write cannot lead to repeated restores.
        before = null;
        ConfigManager.getUserConfig().setFirstPersonAnimated(was);
    }

    // Al salir del mundo se devuelve el valor guardado
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        try {
            restore();
        } catch (RuntimeException | LinkageError e) {
            before = null;
        }
    }
}
