package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * El acabado de cine de la pelea del fondo del menú: la iluminación de la escena y la
 * cadena de post (bloom, destello horizontal, desenfoque de fondo, rayos de luz y el
 * acabado final).
 */
public final class TitleCine
{

    private TitleCine() {}

    // <editor-fold desc="shaders">

    /** La iluminación de la escena: luz principal, relleno, ambiente, rim, luces
     * puntuales y neblina. */
    @Nullable private static ShaderInstance lit;
    /** La reducción a cuarto de resolución y el desenfoque. */
    @Nullable private static ShaderInstance down;
    @Nullable private static ShaderInstance blur;
    @Nullable private static ShaderInstance bright;
    /** El desenfoque de fondo: la profundidad de campo. */
    @Nullable private static ShaderInstance bokehSrc;
    @Nullable private static ShaderInstance bokeh;
    /** Los rayos de luz y el acabado. */
    @Nullable private static ShaderInstance rays;
    @Nullable private static ShaderInstance grade;

    private static boolean failed;
    /** La carga aparte se intenta UNA vez por recarga de recursos. */
    private static boolean lazyTried;
    private static boolean warned;

    private static final String[] NAMES = {
            "title_cine_lit", "title_cine_down", "title_cine_blur",
            "title_cine_bright", "title_cine_bokehsrc", "title_cine_bokeh",
            "title_cine_rays", "title_cine_grade"
    };

    @Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders
    {
        private Shaders() {}

        @SubscribeEvent
        public static void register(RegisterShadersEvent event)
        {
            /* Limpia el estado y CIERRA las pantallas. Los RenderType sacan su shader por
            el supplier ESTÁTICO la siguiente vez que se pidan. */
            grade = rays = bokeh = bokehSrc = bright = blur = down = lit = null;
            failed = false;
            lazyTried = false;
            warned = false;
            TYPES.clear();
            closeTargets();
            try
            {
                ResourceProvider rp = event.getResourceProvider();
                event.registerShader(new ShaderInstance(rp, EvsaTec.id(NAMES[0]),
                        DefaultVertexFormat.f_85812_), s -> lit = s);
                event.registerShader(new ShaderInstance(rp, EvsaTec.id(NAMES[1]),
                        DefaultVertexFormat.f_85817_), s -> down = s);
                event.registerShader(new ShaderInstance(rp, EvsaTec.id(NAMES[2]),
                        DefaultVertexFormat.f_85817_), s -> blur = s);
                event.registerShader(new ShaderInstance(rp, EvsaTec.id(NAMES[3]),
                        DefaultVertexFormat.f_85817_), s -> bright = s);
                event.registerShader(new ShaderInstance(rp, EvsaTec.id(NAMES[4]),
                        DefaultVertexFormat.f_85817_), s -> bokehSrc = s);
                event.registerShader(new ShaderInstance(rp, EvsaTec.id(NAMES[5]),
                        DefaultVertexFormat.f_85817_), s -> bokeh = s);
                event.registerShader(new ShaderInstance(rp, EvsaTec.id(NAMES[6]),
                        DefaultVertexFormat.f_85817_), s -> rays = s);
                event.registerShader(new ShaderInstance(rp, EvsaTec.id(NAMES[7]),
                        DefaultVertexFormat.f_85817_), s -> grade = s);
            }
            catch (Exception e)
            {
                // With failed set, lazyLoad does nothing and both ready checks return false until
                // the next RegisterShadersEvent clears the flag.
                failed = true;
                EvsaTec.LOGGER.warn("[Menu] no cargaron los shaders de cine de la pelea del fondo ({}): "
                        + "se ve sin el acabado de cine", e.toString());
            }
        }
    }

    /**
     * Si el evento de registro no dejó todos los shaders cargados, carga APARTE los que
     * faltan. Una vez por recarga de recursos: si no cargan, la escena se ve sin el
     * acabado de cine.
     */
    private static void lazyLoad()
    {
        // This runs once per reload at most, because lazyTried is set before loading starts. A
        // shader that throws sets failed. Any shaders loaded before it stay assigned but are not
        // used, because the ready checks test failed.
        if (lazyTried || failed || allLoaded())
        {
            return;
        }
        lazyTried = true;
        try
        {
            ResourceProvider rp = Minecraft.m_91087_().m_91098_();
            if (lit == null)
            {
                lit = new ShaderInstance(rp, EvsaTec.id(NAMES[0]), DefaultVertexFormat.f_85812_);
            }
            if (down == null)
            {
                down = new ShaderInstance(rp, EvsaTec.id(NAMES[1]), DefaultVertexFormat.f_85817_);
            }
            if (blur == null)
            {
                blur = new ShaderInstance(rp, EvsaTec.id(NAMES[2]), DefaultVertexFormat.f_85817_);
            }
            if (bright == null)
            {
                bright = new ShaderInstance(rp, EvsaTec.id(NAMES[3]), DefaultVertexFormat.f_85817_);
            }
            if (bokehSrc == null)
            {
                bokehSrc = new ShaderInstance(rp, EvsaTec.id(NAMES[4]), DefaultVertexFormat.f_85817_);
            }
            if (bokeh == null)
            {
                bokeh = new ShaderInstance(rp, EvsaTec.id(NAMES[5]), DefaultVertexFormat.f_85817_);
            }
            if (rays == null)
            {
                rays = new ShaderInstance(rp, EvsaTec.id(NAMES[6]), DefaultVertexFormat.f_85817_);
            }
            if (grade == null)
            {
                grade = new ShaderInstance(rp, EvsaTec.id(NAMES[7]), DefaultVertexFormat.f_85817_);
            }
        }
        catch (Exception e)
        {
            failed = true;
            EvsaTec.LOGGER.warn("[Menu] no cargaron los shaders de cine de la pelea del fondo (carga aparte: {}): "
                    + "se ve sin el acabado de cine", e.toString());
        }
    }

    private static boolean allLoaded()
    {
        return lit != null && down != null && blur != null && bright != null
                && bokehSrc != null && bokeh != null && rays != null && grade != null;
    }

    /** Si el shader de iluminación de la escena está listo. */
    static boolean litReady()
    {
        lazyLoad();
        return !failed && lit != null;
    }

    /** Si están listos todos los shaders de la escena y su acabado. */
    static boolean postReady()
    {
        lazyLoad();
        return !failed && allLoaded();
    }

    /** Apaga el acabado y cierra las pantallas. Una sola advertencia por recarga. */
    static void disable(String why, Throwable e)
    {
        // failed stays set until the next RegisterShadersEvent, so one error turns the finish off
        // for the rest of this reload.
        failed = true;
        closeTargets();
        if (!warned)
        {
            warned = true;
            EvsaTec.LOGGER.warn("[Menu] el acabado de cine de la pelea del fondo se apaga ({}: {}): se ve como antes",
                    why, e.toString());
        }
    }

    // </editor-fold>

    // <editor-fold desc="los RenderType de la escena">
    // Un RenderType iluminado por textura y modo (opaco o translúcido), con el shader
    // sacado del supplier estático.

    private static final Map<String, RenderType> TYPES = new HashMap<>();

    static RenderType lit(ResourceLocation tex, boolean translucent)
    {
        // There is one cached RenderType per texture and mode. For texture ns:path the keys are
        // ns:path|o and ns:path|t. Entries are removed only on a resource reload.
        return TYPES.computeIfAbsent(tex + (translucent ? "|t" : "|o"), k -> Types.lit(tex, translucent));
    }

    /** Plantilla de CLASE: la fábrica protegida de {@code RenderType} solo se alcanza
     * heredando. */
    private static final class Types extends RenderType
    {
        /**
         * This constructor exists only because a subclass of RenderType needs one; no instance of
         * Types is ever created.
         */
        private Types(String name, Runnable setup, Runnable clear)
        {
            super(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, setup, clear);
        }

        static RenderType lit(ResourceLocation tex, boolean translucent)
        {
            return m_173215_(translucent ? "evsatec_title_lit_translucent" : "evsatec_title_lit_solid",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                    translucent ? 2048 : 65536, true, translucent,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() -> TitleCine.lit))
                            .m_173290_(new RenderStateShard.TextureStateShard(tex, false, !translucent))
                            .m_110685_(translucent ? f_110139_ : f_110134_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110153_)
                            .m_110677_(f_110154_)
                            .m_110691_(false));
        }
    }
    // </editor-fold>

    // <editor-fold desc="la luz que cuelga">

    /** La iluminación de la escena que se carga en el shader {@code lit}. */
    static final class Lights
    {
        /** La luz principal. */
        final Vector3f keyDir = new Vector3f();
        final Vector3f keyColor = new Vector3f();
        /** La luz de relleno. */
        final Vector3f fillDir = new Vector3f();
        final Vector3f fillColor = new Vector3f();
        final Vector3f ambient = new Vector3f();
        /** La luz del contorno. */
        final Vector3f rim = new Vector3f();
        float rimPower = 2.4F;
        /** Hasta 3 luces puntuales ({@code x,y,z,radio} + color). */
        final float[][] points = new float[3][7];
        /** La neblina: color, inicio, fin y máximo. */
        final Vector3f fog = new Vector3f(0.1F, 0.07F, 0.2F);
        float fogStart = 18.0F;
        float fogEnd = 70.0F;
        float fogMax = 0.85F;
        float glow;

        /** Apaga las luces puntuales (radio cero). */
        void clearPoints()
        {
            for (float[] p : points)
            {
                // Only the radius is zeroed, so position and color keep their old values, and a
                // radius of 0 is what marks the light as off.
                p[3] = 0.0F;
            }
        }

        /**
         * i must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
         */
        void point(int i, Vector3f pos, float radius, float r, float g, float b)
        {
            float[] p = points[i];
            p[0] = pos.x;
            p[1] = pos.y;
            p[2] = pos.z;
            p[3] = radius;
            p[4] = r;
            p[5] = g;
            p[6] = b;
        }
    }

    /** Carga las uniformes del shader de iluminación con la luz del frame. */
    static void apply(Lights l)
    {
        ShaderInstance s = lit;
        // Without the shader the lights are dropped silently; the ready checks decide whether lit
        // geometry is drawn at all.
        if (s == null)
        {
            return;
        }
        s.m_173356_("KeyDir").m_5889_(l.keyDir.x, l.keyDir.y, l.keyDir.z);
        s.m_173356_("KeyColor").m_5889_(l.keyColor.x, l.keyColor.y, l.keyColor.z);
        s.m_173356_("FillDir").m_5889_(l.fillDir.x, l.fillDir.y, l.fillDir.z);
        s.m_173356_("FillColor").m_5889_(l.fillColor.x, l.fillColor.y, l.fillColor.z);
        s.m_173356_("AmbientColor").m_5889_(l.ambient.x, l.ambient.y, l.ambient.z);
        s.m_173356_("RimColor").m_5889_(l.rim.x, l.rim.y, l.rim.z);
        s.m_173356_("RimPower").m_5985_(l.rimPower);
        // Each light fills two uniforms: PointN gets position and radius, PointNColor gets the
        // color.
        String[] pn = {"Point0", "Point1", "Point2"};
        for (int i = 0; i < 3; i++)
        {
            float[] p = l.points[i];
            s.m_173356_(pn[i]).m_5805_(p[0], p[1], p[2], p[3]);
            s.m_173356_(pn[i] + "Color").m_5889_(p[4], p[5], p[6]);
        }
        s.m_173356_("FogTint").m_5889_(l.fog.x, l.fog.y, l.fog.z);
        s.m_173356_("FogRange").m_7971_(l.fogStart, l.fogEnd);
        s.m_173356_("FogMax").m_5985_(l.fogMax);
        s.m_173356_("Glow").m_5985_(l.glow);
    }
    // </editor-fold>

    // <editor-fold desc="el acabado">

    /** Los números del acabado de cine. */
    static final class Grade
    {
        /** Tiempo del acabado. */
        float time;
        float bloom = 0.65F, rays = 0.0F, streak = 0.22F, bokeh = 1.0F;
        float focus = 5.0F, aperture = 1.0F, range = 0.5F, near = 0.05F, far = 400.0F;
        float exposure = 1.0F, saturation = 1.15F, bars = 0.07F, vignette = 0.45F;
        float ca = 0.012F, grain = 0.022F, warmth = 1.0F;
        float lightX = 0.5F, lightY = 0.5F;
        /** El lavado de color: RGB y cuánto. */
        float tintR = 1.0F, tintG = 1.0F, tintB = 1.0F, tint = 0.0F;
        /** Saltea los pasos de post (bloom, bokeh, rayos): solo corre el acabado. */
        boolean raw;
    }

    /**
     * Arranca un frame de la escena: prepara la pantalla de escena (con su profundidad),
     * la deja LIMPIA y la ata.
     * @return si se puede dibujar en ella (si no, el que llama dibuja directo a pantalla).
     */
    static boolean begin()
    {
        if (!postReady())
        {
            return false;
        }
        try
        {
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            // The targets follow the game screen's size. A resize recreates all ten of them.
            ensure(main.f_83915_, main.f_83916_);
            TextureTarget sc = scene;
            if (sc == null)
            {
                return false;
            }
            sc.m_83931_(0.0F, 0.0F, 0.0F, 1.0F);
            // The depth mask must be on before the clear, or the scene's depth buffer keeps the
            // last frame's values.
            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            sc.m_83954_(Minecraft.f_91002_); // limpia color Y profundidad
            sc.m_83947_(true);
            return true;
        }
        catch (RuntimeException e)
        {
            disable("al preparar la escena", e);
            // The game screen is bound again so the caller can draw straight to it, as the false
            // return tells it to.
            Minecraft.m_91087_().m_91385_().m_83947_(true);
            return false;
        }
    }

    /**
     * Corre los pasos del acabado sobre la escena y deja el resultado en la pantalla
     * terminada. Si algo falla, apaga el acabado, vuelve a la pantalla del juego y
     * devuelve {@code false}.
     */
    static boolean grade(Grade gr)
    {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        try
        {
            TextureTarget sc = scene;
            TextureTarget gd = graded;
            TextureTarget sm = small;
            TextureTarget tp = tmp;
            TextureTarget bl = blurred;
            TextureTarget bo = bloom;
            TextureTarget st = streak;
            TextureTarget ry = rayT;
            TextureTarget bk = bok;
            TextureTarget bh = bokehT;
            if (sc == null || gd == null || sm == null || tp == null || bl == null || bo == null
                    || st == null || ry == null || bk == null || bh == null)
            {
                // Every target is checked before any render state changes, so a missing one fails
                // here and goes to the catch block, which turns the finish off for the rest of
                // this reload.
                throw new IllegalStateException("faltan pantallas");
            }
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            if (!gr.raw)
            {
                // Size of one texel in the quarter-size targets. For a 1920x1080 game screen the
                // quarter targets are 480x270, so qx = 1/480 and qy = 1/270.
                float qx = 1.0F / sm.f_83915_, qy = 1.0F / sm.f_83916_;
                /* 1. La escena a cuarto de resolución y desenfocada. */
                pass(down, sm, "Src", sc);
                set(down, "SrcTexel", 1.0F / sc.f_83915_, 1.0F / sc.f_83916_);
                quad(down);

                // The blur runs horizontally, then vertically, using tmp as scratch in between.
                // small is only read here, so it still holds the sharp downsampled scene for the
                // bright and bokeh passes.
                blurPass(sm, tp, qx, 0.0F, 1.0F);
                blurPass(tp, bl, 0.0F, qy, 1.0F);
                // Step is texel size times radius. With radius 2.4 at width 480 that is 2.4/480 =
                // 0.005 in UV per tap. The result in blurred is read again by the bokeh source
                // pass and by the grade.
                blurPass(bl, tp, qx, 0.0F, 2.4F); // desenfoque más ancho
                blurPass(tp, bl, 0.0F, qy, 2.4F);

                /* 2. El bloom: solo arde lo que pasa el umbral. */
                pass(bright, bo, "Src", sm);
                set(bright, "Threshold", 0.78F);
                set(bright, "Knee", 0.22F);
                quad(bright);

                // This works on bloom in place, again using tmp as scratch. The streak passes
                // below read bloom after this widening.
                blurPass(bo, tp, qx, 0.0F, 1.2F);
                blurPass(tp, bo, 0.0F, qy, 1.2F);
                blurPass(bo, tp, qx, 0.0F, 3.0F); // halo medio
                blurPass(tp, bo, 0.0F, qy, 3.0F);

                /* El destello horizontal se guarda APARTE. */
                blurPass(bo, tp, qx, 0.0F, 5.0F);
                blurPass(tp, st, qx, 0.0F, 11.0F); // el ANAMÓRFICO: destello horizontal largo

                /* 3. El desenfoque de fondo, con la profundidad de la escena. */
                pass(bokehSrc, bk, "Src", sm);
                // Blur must already hold the finished two-radius blur from step 1. Depth comes
                // from the full-size scene target, the only target with depth.
                bokehSrc.m_173350_("Blur", bl.m_83975_());
                bokehSrc.m_173350_("Depth", sc.m_83980_());
                set(bokehSrc, "Focus", gr.focus);
                set(bokehSrc, "Aperture", gr.aperture);
                set(bokehSrc, "Range", gr.range);
                set(bokehSrc, "Near", gr.near);
                set(bokehSrc, "Far", gr.far);
                quad(bokehSrc);
                pass(bokeh, bh, "Src", bk);
                set(bokeh, "Texel", qx, qy);
                set(bokeh, "Radius", 7.0F);
                quad(bokeh);

                /* Los rayos de luz, desde la luz proyectada sobre el escenario. */
                pass(rays, ry, "Src", bo);
                set(rays, "Light", gr.lightX, gr.lightY);
                set(rays, "Decay", 0.94F);
                quad(rays);
            }

            /* 4. El acabado, a la pantalla terminada. */
            gd.m_83947_(true);
            ShaderInstance g = grade;
            g.m_173350_("Scene", sc.m_83975_());
            g.m_173350_("Depth", sc.m_83980_());
            g.m_173350_("Blur", bl.m_83975_());
            g.m_173350_("Bloom", bo.m_83975_());
            g.m_173350_("Rays", ry.m_83975_());
            g.m_173350_("Bokeh", bh.m_83975_());
            g.m_173350_("Streak", st.m_83975_()); // el anamórfico: el destello horizontal
            set(g, "OutSize", main.f_83915_, main.f_83916_);
            set(g, "Time", gr.time);
            set(g, "BloomAmt", gr.bloom);
            set(g, "RaysAmt", gr.rays);
            set(g, "StreakAmt", gr.streak);
            set(g, "BokehAmt", gr.bokeh);
            set(g, "Focus", gr.focus);
            set(g, "Aperture", gr.aperture);
            set(g, "Range", gr.range);
            set(g, "Near", gr.near);
            set(g, "Far", gr.far);
            set(g, "Exposure", gr.exposure);
            set(g, "Saturation", gr.saturation);
            /* Los cintillos se ponen al presentar. */
            set(g, "Bars", 0.0F);
            set(g, "Vignette", gr.vignette);
            set(g, "CA", gr.ca);
            set(g, "Grain", gr.grain);
            set(g, "Raw", gr.raw ? 1.0F : 0.0F);
            set(g, "Warmth", gr.warmth);
            if (g != null)
            {
                g.m_173356_("Tint").m_5805_(gr.tintR, gr.tintG, gr.tintB, gr.tint);
            }
            quad(g);

            // Leaves the finished target bound on success, as the method doc says.
            gd.m_83947_(true);
            return true;
        }
        catch (RuntimeException e)
        {
            disable("en los pasos del acabado", e);
            main.m_83947_(true); // vuelve a la pantalla del juego
            return false;
        }
        finally
        {
            // Depth mask, cull, blend and shader color are restored whether the passes succeed or
            // fail.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Pasa la pantalla terminada a la pantalla del juego, con los cintillos y sin volver a
     * correr el acabado. Deja atada la pantalla del juego.
     */
    static void present(Grade gr)
    {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        try
        {
            TextureTarget gd = graded;
            ShaderInstance g = grade;
            if (gd == null || g == null)
            {
                throw new IllegalStateException("falta la pantalla terminada");
            }
            main.m_83947_(true);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            // The same grade shader is reused with its uniforms from grade() still set. Only
            // Scene, OutSize, Bars and Raw are changed, and Raw = 1 sends the finished image
            // through again.
            g.m_173350_("Scene", gd.m_83975_());
            set(g, "OutSize", main.f_83915_, main.f_83916_);
            set(g, "Bars", gr.bars);
            set(g, "Raw", 1.0F);
            quad(g);
        }
        catch (RuntimeException e)
        {
            disable("al pasar la escena a la pantalla", e);
            return;
        }
        finally
        {
            // Runs on every path, including failure, so the caller always ends with the game
            // screen bound.
            main.m_83947_(true);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /** Vuelve a la pantalla del juego sin dibujar. */
    static void abort()
    {
        Minecraft.m_91087_().m_91385_().m_83947_(true);
    }

    /** Un paso: ata el target de salida y pone el input en el sampler. Sin shader, falla
     * (y el que llama apaga todo). */
    private static void pass(@Nullable ShaderInstance s, TextureTarget out, String sampler, TextureTarget in)
    {
        // Failing with an exception instead of skipping lets the catch in grade() turn the whole
        // finish off, rather than drawing with part of the chain missing.
        if (s == null)
        {
            throw new IllegalStateException("falta un shader");
        }
        out.m_83947_(true);
        s.m_173350_(sampler, in.m_83975_());
    }

    private static void blurPass(TextureTarget in, TextureTarget out, float sx, float sy, float radius)
    {
        // pass() throws when blur is null, so set() and quad() never get a null shader here.
        ShaderInstance s = blur;
        pass(s, out, "Src", in);
        set(s, "Step", sx * radius, sy * radius);
        quad(s);
    }

    /**
     * A null shader makes this a no-op; missing shaders are caught by pass(), not here.
     */
    private static void set(@Nullable ShaderInstance s, String name, float v)
    {
        if (s != null)
        {
            s.m_173356_(name).m_5985_(v);
        }
    }

    private static void set(@Nullable ShaderInstance s, String name, float a, float b)
    {
        if (s != null)
        {
            s.m_173356_(name).m_7971_(a, b);
        }
    }

    /** El quad de pantalla completa (POSITION_TEX) con el shader dado; no-op sin él. */
    private static void quad(@Nullable ShaderInstance s)
    {
        if (s == null)
        {
            return;
        }
        // The corners are clip-space -1..1 with UVs 0..1, so the quad covers the whole bound
        // target. The vertex format must match the one the post shaders were registered with.
        RenderSystem.setShader(() -> s);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        b.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
        b.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
        b.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
        b.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }
    // </editor-fold>

    // <editor-fold desc="las pantallas del frame">
    /* Las 10 pantallas PRIVADAS de la cadena: color + profundidad en la escena, solo
     * color en todo lo demás. */

    private static int tw, th;
    @Nullable private static TextureTarget scene, graded, small, tmp, blurred, bloom, streak, rayT, bok, bokehT;

    private static void ensure(int w, int h)
    {
        // Targets are rebuilt only when there are none yet or the size changes.
        if (scene != null && w == tw && h == th)
        {
            return;
        }
        closeTargets();
        tw = w;
        th = h;
        scene = new TextureTarget(w, h, true, Minecraft.f_91002_);
        scene.m_83936_(9729); // GL_LINEAR
        graded = target(w, h);
        /* Cuarto de resolución para los pasos de post. */
        int qw = Math.max(1, w / 4);
        int qh = Math.max(1, h / 4);
        small = target(qw, qh);
        tmp = target(qw, qh);
        blurred = target(qw, qh);
        bloom = target(qw, qh);
        streak = target(qw, qh);
        rayT = target(qw, qh);
        bok = target(qw, qh);
        bokehT = target(qw, qh);
    }

    private static TextureTarget target(int w, int h)
    {
        TextureTarget t = new TextureTarget(w, h, false, Minecraft.f_91002_);
        t.m_83931_(0.0F, 0.0F, 0.0F, 1.0F);
        t.m_83954_(Minecraft.f_91002_);
        t.m_83936_(9729); // GL_LINEAR
        return t;
    }

    static void closeTargets()
    {
        for (TextureTarget t : new TextureTarget[]{scene, graded, small, tmp, blurred, bloom, streak, rayT, bok, bokehT})
        {
            if (t != null)
            {
                try
                {
                    // One target that fails to release does not stop the others from being
                    // released.
                    t.m_83930_();
                }
                catch (RuntimeException ignored)
                {
                    // liberar a medias no bloquea el resto
                }
            }
        }
        scene = graded = small = tmp = blurred = bloom = streak = rayT = bok = bokehT = null;
        // Zeroing the size, together with scene being null, makes the next ensure() build
        // everything again.
        tw = th = 0;
    }

    /** Copia de la projectionMatrix actual. */
    static Matrix4f copyProjection()
    {
        // A copy, so later changes to the projection matrix do not affect the value returned.
        return new Matrix4f(RenderSystem.getProjectionMatrix());
    }
    // </editor-fold>
}
