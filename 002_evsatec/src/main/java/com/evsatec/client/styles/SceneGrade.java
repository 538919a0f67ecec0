package com.evsatec.client.styles;

import com.evsatec.client.SceneCamera;
import com.evsatec.client.alterego.AlterEgoCine;
import com.evsatec.client.worldevents.EventCineGrade;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pasa en cada frame el estilo de color, la luz y el grado de la escena del jugador a {@link SceneStyle}, {@link SceneLight} y {@link EventCineGrade}.
 *
 * <p>Si la escena da luz, se usa {@link SceneLight} y el grado queda apagado; si no, se tiñe con {@link EventCineGrade}, y el tinte se quita cuando la escena deja de pedirlo.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SceneGrade {

    /**
     * Output buffers reused every frame. sceneShader fills OUT with the mode in [0] and the color
     * in [1].
     */
    private static final int[] OUT = new int[2];
    private static final double[] LIGHT_POS = new double[3];
    private static final float[] LIGHT = new float[9];
    private static final float[] STYLE = new float[17], STYLE_RGB = new float[12];
    /**
     * True while this class has a tint set in EventCineGrade. This lets it clear the tint once
     * when the scene stops asking, and never clear a tint it did not set.
     */
    private static boolean holding;

    private SceneGrade() {
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // Con la camara de la escena en primera persona no se aplica nada.
        if (SceneCamera.povActive()) {
            if (holding) EventCineGrade.external(0f, 0, 0);
            holding = false;
            SceneLight.off();
            SceneStyle.off();
            return;
        }
        // Estilo de color de la escena.
        float grade = 0f;
        if (mc.f_91074_ != null && mc.f_91073_ != null && GalaxyConfig.client().realmShader && SceneStyle.usable()) {
            try {
                // While paused, a partial tick of 0 is passed, so the style does not drift between
                // frames.
                grade = StyleClient.sceneStyle(mc.f_91074_.m_19879_(), mc.m_91104_() ? 0f : event.renderTickTime, STYLE, STYLE_RGB);
            } catch (RuntimeException | LinkageError reviewed) {
                grade = 0f;
            }
        }
        // Grades of 0.004 or less count as off.
        if (grade > 0.004f) SceneStyle.request(grade, STYLE, STYLE_RGB); else SceneStyle.off();
        float strength = 0f;
        if (mc.f_91074_ != null && mc.f_91073_ != null && GalaxyConfig.client().realmShader) {
            try {
                strength = StyleClient.sceneShader(mc.f_91074_.m_19879_(), mc.m_91104_() ? 0f : event.renderTickTime, OUT);
                // Con un shader pack activo no se aplica.
                if (strength > 0f && AlterEgoCine.shaderPack()) strength = 0f;
            } catch (RuntimeException | LinkageError reviewed) {
                strength = 0f;
            }
        }
        // Luz de la escena, si la da.
        boolean lit = false;
        // strength above 0.004 is only possible when the block above ran, so the player and level
        // are known to be present.
        if (strength > 0.004f && SceneLight.usable()) {
            try {
                lit = StyleClient.sceneLight(mc.f_91074_.m_19879_(), mc.m_91104_() ? 0f : event.renderTickTime, LIGHT_POS, LIGHT);
            } catch (RuntimeException | LinkageError reviewed) {
                lit = false;
            }
        }
        if (lit) {
            SceneLight.request(strength, OUT[0], OUT[1], LIGHT_POS, LIGHT);
            if (holding) { // se quita el tinte que quedaba del grado
                holding = false;
                EventCineGrade.external(0f, 0, 0);
            }
            return;
        }
        SceneLight.off();
        if (strength > 0.004f) {
            holding = true;
            // Los modos 1..5 de la escena pasan al grado como 2..6; cualquier otro, 1.
            int rot = switch (OUT[0]) { case 1 -> 2; case 2 -> 3; case 3 -> 4; case 4 -> 5; case 5 -> 6; default -> 1; };
            // A color of 0 is sent as 0x010101, so the grade never receives 0 while a tint is
            // active.
            EventCineGrade.external(strength, rot, OUT[1] == 0 ? 0x010101 : OUT[1]);
        } else if (holding) { // la escena ya no pide grado — se quita el tinte
            holding = false;
            EventCineGrade.external(0f, 0, 0);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the flag is reset here; EventCineGrade is not called.
        holding = false;
    }
}
