package com.evsatec.client.realms;

import com.evsatec.client.SceneCamera;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.styles.StyleDef;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Escenario del Ultimate: mientras esta activo, el fondo se pinta con un color
 * plano tras el cielo, el mundo se recorta con un scissor vacio y la niebla se
 * cierra en esfera alrededor de la camara.
 *
 * INVARIANTE: cada estado de RenderSystem movido aqui (niebla, scissor) se
 * revierte dentro del mismo frame.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class UltVoid {

    /**
     * Default scene radius in blocks, added to the camera distance in onFog and replaced by the
     * style radius when a style stages the scene.
     */
    private static final float NEAR = 15f;
    /**
     * Fog thickness in blocks: the fog goes from clear to full over this distance.
     */
    private static final float FADE = 7f;
    /**
     * Client ticks the scene stays on after it stops being wanted.
     */
    private static final int LINGER = 3;

    // ---- Config de la escena que llega con los assets (realms.stage) ----
    private static int cfgOf = Integer.MIN_VALUE;
    /**
     * always and bright default to true, so a missing key counts as enabled; hide defaults to
     * false, so the scene stays off until the config asks for it.
     */
    private static boolean cfgHide, cfgAlways = true, cfgBright = true;
    private static float cfgR = 0.02f, cfgG = 0.024f, cfgB = 0.047f;
    private static final Set<String> OFF = new HashSet<>();
    private static final Set<String> ON = new HashSet<>();

    /** Niebla/escena efectiva: el estilo equipado pone la suya, si no manda la de la config. */
    private static float red = 0.02f, green = 0.024f, blue = 0.047f, near = 15f;
    private static boolean bright = true;

    private static boolean on;
    private static int linger;
    private static boolean scissor;
    private static boolean fogFull;
    private static float baseStart = 64f, baseEnd = 72f;
    private static @Nullable MobEffectInstance vision;

    /** Cache de la deteccion de un shaderpack de Iris: con uno en uso la escena se apaga. */
    private static int shaderCheck;
    private static boolean shaderPack;

    private UltVoid() {}

    public static boolean active() {
        return on;
    }

    private static void config() {
        // The config is only read again when transfer() changes; cfgOf starts at MIN_VALUE so the
        // first call normally reads it.
        if (ClientAssets.transfer() == cfgOf) return;
        // Stored before parsing, so a config that fails to parse is not retried until transfer()
        // changes.
        cfgOf = ClientAssets.transfer();
        // Valores por defecto antes de leer la config.
        cfgHide = false;
        cfgAlways = true;
        cfgBright = true;
        // Cleared so that ids from an earlier config do not carry over.
        OFF.clear();
        ON.clear();
        try {
            JsonObject realms = ClientAssets.index().getAsJsonObject("realms");
            JsonObject st = realms != null && realms.has("stage")
                    && realms.get("stage").isJsonObject() ? realms.getAsJsonObject("stage") : null;
            if (st == null) return;
            cfgHide = st.has("hide") && st.get("hide").getAsBoolean();
            cfgAlways = !st.has("always") || st.get("always").getAsBoolean();
            cfgBright = !st.has("bright") || st.get("bright").getAsBoolean();
            // Example: 0x05060C gives 5/255, 6/255 and 12/255, about 0.020, 0.024 and 0.047, which
            // are the initial field values.
            int rgb = st.has("color") ? st.get("color").getAsInt() : 0x05060C;
            cfgR = ((rgb >> 16) & 0xFF) / 255F;
            cfgG = ((rgb >> 8) & 0xFF) / 255F;
            cfgB = (rgb & 0xFF) / 255F;
            if (st.has("off") && st.get("off").isJsonArray())
                for (JsonElement e : st.getAsJsonArray("off")) OFF.add(e.getAsString());
            if (st.has("on") && st.get("on").isJsonArray())
                for (JsonElement e : st.getAsJsonArray("on")) ON.add(e.getAsString());
        } catch (RuntimeException e) {
            cfgHide = false; // config ilegible: escena apagada
        }
    }

    /** La config manda salvo que el estilo equipado escenifique este ultimate. */
    private static boolean wanted(Minecraft mc, LocalPlayer p) {
        config();
        // A style scene wins over the config and ignores hide, off and on. Only an active
        // shaderpack turns it off.
        StyleDef.Ev v = StyleClient.sceneVoid(p.m_19879_());
        if (v != null) {
            red = ((v.color >> 16) & 0xFF) / 255F;
            green = ((v.color >> 8) & 0xFF) / 255F;
            blue = (v.color & 0xFF) / 255F;
            near = v.radius;
            bright = v.glow;
            return !shaders();
        }
        boolean ult = ultimateWanted(p);
        // Linger cerrando un ultimate del ESTILO: no pisar la niebla que aun cae.
        if (ult || linger <= 0) {
            red = cfgR;
            green = cfgG;
            blue = cfgB;
            near = NEAR;
            bright = cfgBright;
        }
        return ult;
    }

    private static boolean ultimateWanted(LocalPlayer p) {
        if (!cfgHide) return false; // la config no pide la escena
        String scene = StyleClient.ultimateOf(p.m_19879_());
        if (scene == null) return false;
        // Example: "ult_x" and "x" both give the id "x".
        String id = scene.startsWith("ult_") ? scene.substring(4) : scene; // con o sin prefijo ult_
        if (OFF.contains(id)) return false; // desactivado en la config
        // off is checked first, so an id listed in both off and on stays off. With always false,
        // only ids listed in on show the scene.
        if (!cfgAlways && !ON.contains(id)) return false;
        return !shaders(); // con un shaderpack de Iris la escena se apaga
    }

    /** Fuerza a re-consultar Iris en la siguiente comprobacion. */
    public static void recheckShaders() {
        shaderCheck = 0;
    }

    /**
     * Detecta por reflexion si Iris tiene un shaderpack en uso, sin linkar a su
     * API; se re-consulta cada 40 comprobaciones.
     */
    private static boolean shaders() {
        // Counts calls, not time. After a query, the next 39 calls return the cached value and the
        // 40th queries again. recheckShaders() sets 0, so the next call queries.
        if (--shaderCheck > 0) return shaderPack;
        shaderCheck = 40;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            shaderPack = Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(inst));
        } catch (Throwable t) {
            shaderPack = false;
            shaderCheck = 1200; // sin Iris instalado: comprobar casi nunca
        }
        return shaderPack;
    }

    // ---- estado por tick ----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;

        boolean want = false;
        if (p != null && mc.f_91073_ != null) {
            try {
                want = wanted(mc, p);
            } catch (RuntimeException | LinkageError e) {
                want = false; // clase ausente: se queda apagado, no tumba el tick
            }
        }

        // Example: wanted on tick N, then not wanted. Linger goes 2 and 1 on the next two ticks
        // with the scene still on, and reaches 0 on the third, which turns it off.
        if (want) linger = LINGER;
        else if (linger > 0) linger--;
        boolean now = want || linger > 0;
        // noClip is only written on a change, so other writers are not overwritten every tick.
        if (now != on) {
            on = now;
            // La camara de escena deja de chocar con bloques mientras dure.
            SceneCamera.noClip = now;
        }

        if (p == null) {
            // With no player the reference is dropped and no effect is removed.
            vision = null;
            return;
        }
        try {
            vision(p, on && bright);
        } catch (RuntimeException | LinkageError e) {
            vision = null;
        }
    }

    // ---- vision ----

    /**
     * Vision nocturna del lado del cliente mientras la escena brilla; se retira
     * al apagarse. Si el jugador ya traia su propia vision, no se toca.
     */
    private static void vision(LocalPlayer p, boolean want) {
        MobEffectInstance cur = p.m_21124_(MobEffects.f_19611_);
        if (want) {
            // Only added when the player has no night vision, so an effect the player already has
            // is never replaced.
            if (cur == null) {
                // 12000 ticks at amplifier 0, not ambient, with no particles and no icon.
                vision = new MobEffectInstance(MobEffects.f_19611_, 12_000, 0, false, false, false);
                p.m_147215_(vision, null);
            }
        } else if (vision != null) {
            // Identity compare: the effect is removed only if it is still the instance added here.
            if (cur == vision) p.m_6234_(MobEffects.f_19611_);
            vision = null;
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Turned off directly because there will be no tick to notice the change. noClip is
        // cleared here for the same reason.
        on = false;
        linger = 0;
        vision = null;
        SceneCamera.noClip = false;
        reset();
    }

    // ---- color + niebla ----

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!on) return;
        event.setRed(red);
        event.setGreen(green);
        event.setBlue(blue);
    }

    /**
     * Niebla esferica que empieza tras la distancia camara-jugador (como mucho 96)
     * mas el radio de la escena y se cierra {@link #FADE} bloques despues.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFog(ViewportEvent.RenderFog event) {
        if (!on) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Distance from the camera to one block above the player. It is 8 when there is no player.
        double d = p == null ? 8 : event.getCamera().m_90583_()
                .m_82554_(p.m_20182_().m_82520_(0, 1, 0));
        // Example: with a third-person camera 4 blocks away and near 15, fog starts at 19 and is
        // full at 26. The camera distance is capped at 96.
        baseStart = (float) Math.min(96, d) + near;
        baseEnd = baseStart + FADE;
        event.setNearPlaneDistance(baseStart);
        event.setFarPlaneDistance(baseEnd);
        event.setFogShape(FogShape.SPHERE);
        event.setCanceled(true);
    }

    /**
     * {@code full}: niebla total con el color de la escena, de modo que nada de lo
     * que se dibuje despues se vea; si no, vuelve a la niebla base de {@link #onFog}.
     */
    private static void fog(boolean full) {
        fogFull = full;
        if (full) {
            RenderSystem.setShaderFogColor(red, green, blue);
            RenderSystem.setShaderFogStart(0f);
            // A range of 0 to 0.001 fogs every fragment completely, so it takes the scene color.
            RenderSystem.setShaderFogEnd(1e-3f);
        } else {
            // Uses the distances from the last onFog call.
            RenderSystem.setShaderFogStart(baseStart);
            RenderSystem.setShaderFogEnd(baseEnd);
        }
    }

    /** Apaga el scissor y restaura la niebla base. Idempotente. */
    private static void reset() {
        // The flags make sure disableScissor and the fog restore only undo what this class set.
        if (scissor) {
            scissor = false;
            RenderSystem.disableScissor();
        }
        if (fogFull) fog(false);
    }

    // ---- fases del render del nivel ----

    /**
     * Cierra el scissor tras los bloques cutout, restaura todo al final del nivel
     * y, con la escena activa, pinta el fondo con su color tras el cielo.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStageFirst(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage st = event.getStage();
        // Handled before the on check, so the scissor is still closed if the scene turned off in
        // the middle of a frame.
        if (st == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            // El scissor abierto tras el cielo se cierra aqui.
            if (scissor) {
                scissor = false;
                RenderSystem.disableScissor();
            }
            return;
        }
        if (st == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            reset(); // invariante: intacto al final del nivel
            return;
        }
        if (!on) return;

        if (st == RenderLevelStageEvent.Stage.AFTER_SKY) {
            RenderSystem.clearColor(red, green, blue, 1f);
            // 16384 is GL_COLOR_BUFFER_BIT: only the color is cleared and depth is kept.
            RenderSystem.clear(16384, Minecraft.f_91002_);
        } else if (st == RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS
                || st == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            if (fogFull) fog(false); // vuelve a la niebla base
        }
    }

    /**
     * LOWEST priority, so other AFTER_SKY handlers draw before the scissor opens. onStageFirst
     * runs at HIGHEST, so it closes the scissor before the others run at AFTER_CUTOUT_BLOCKS.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStageLast(RenderLevelStageEvent event) {
        if (!on) return;
        RenderLevelStageEvent.Stage st = event.getStage();
        if (st == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Scissor de area vacia: descarta lo que se dibuje hasta que se cierre
            // en AFTER_CUTOUT_BLOCKS.
            RenderSystem.enableScissor(0, 0, 0, 0);
            scissor = true;
        } else if (st == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // Vuelca lo pendiente de las entidades antes de cubrir con la niebla total.
            Minecraft.m_91087_().m_91269_().m_110104_().m_109911_();
            fog(true);
        } else if (st == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            fog(true);
        }
    }

    /** Red de seguridad al final de cada frame. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Restores state even in frames where AFTER_LEVEL did not fire.
        if (event.phase == TickEvent.Phase.END) reset();
    }
}
