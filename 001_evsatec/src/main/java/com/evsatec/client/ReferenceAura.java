package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.armor3d.SetAuraClient;
import com.evsatec.client.raid.ForcedAura;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fx.ReferenceScenes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Aura de silueta de UI / MUI / God / Blue (en las demás formas manda el aura de DMZ). Se dibuja el
 * modelo del jugador en una MÁSCARA, se difumina en varios niveles y un shader compone el aura con
 * la máscara, sus niveles y una copia de la escena. Si algo falla se vuelve al aura de DMZ.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ReferenceAura {
    private static ShaderInstance maskShader, blurShader, uiShader, divineShader, bodyShader;
    private static RenderTarget mask;

    /** Copia de la escena principal que lee el shader de composición. */
    private static RenderTarget scene;
    private static RenderTarget near, halo, wide, vast;
    /** Cadena de reducciones de la máscara por divisor (2, 4, 8…). */
    private static final java.util.Map<Integer, RenderTarget> CHAIN = new java.util.HashMap<>();
    private static final java.util.Map<Integer, RenderTarget> SCRATCH = new java.util.HashMap<>();
    /** Niveles finales de borroso, por ranura y divisor. */
    private static final java.util.Map<Integer, RenderTarget> LEVELS = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Integer> CHAIN_SERIAL = new java.util.HashMap<>();
    /** Contador de máscaras: cada nivel de CHAIN se rehace si se construyó con otra máscara. */
    private static int maskSerial;
    private static int width, height;
    private static boolean drawing;
    /** Apaga el aura nueva (shaders que no cargaron o demasiadas fallas seguidas). */
    private static boolean failed;
    /** Si no cargó un shader, el motivo se avisa UNA vez en el chat. */
    private static String loadError;
    private static boolean told;
    /** Fallas seguidas al dibujar. */
    private static int strikes;
    /** Tras fallar seguido se reintenta con retardo, hasta 3 veces. */
    private static int retries;
    private static long retryAtMs;
    /** Entidades que fallaron hace poco: se saltan hasta el instante guardado. */
    private static final java.util.Map<Integer, Long> SKIP = new java.util.HashMap<>();

    /** Textura que aparece en el nombre del RenderType; cada textura tiene su RenderType de máscara. */
    private static final java.util.regex.Pattern TEXTURE = java.util.regex.Pattern
            .compile("[a-z0-9_.-]+:[a-z0-9_./-]+\\.png");
    private static final java.util.Map<String, RenderType> MASK_TYPES = new java.util.HashMap<>();
    /** UN BufferBuilder por RenderType de máscara: cada tipo se dibuja una sola vez. */
    private static final java.util.Map<RenderType, BufferBuilder> MASK_BUFFERS = new java.util.LinkedHashMap<>();
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");

    /** Receptor que tira los vértices de las capas que no son QUADS. */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    };

    private static boolean loggedTypes;
    private static final Set<String> SEEN_TYPES = new LinkedHashSet<>();

    /**
     * Receptor que acepta los vértices de cualquier RenderType y los reescribe en el formato del
     * buffer de la máscara; los canales que no llegan quedan con su valor por defecto.
     */
    private static final class MaskSink implements VertexConsumer {
        private final BufferBuilder out;
        private double x, y, z;
        private int r = 255, g = 255, b = 255, a = 255;
        private int dr = 255, dg = 255, db = 255, da = 255;
        /** Color fijo pedido con defaultColor: manda sobre el color de cada vértice. */
        private boolean fixedColor;
        private float u, v;
        /** Normal por defecto "arriba". */
        private float nx, ny = 1, nz;

        MaskSink(BufferBuilder out) {
            this.out = out;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // While a fixed color is set, per-vertex colors are ignored.
            if (!fixedColor) {
                this.r = r;
                this.g = g;
                this.b = b;
                this.a = a;
            }
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        /** Overlay y luz se ignoran: la máscara escribe valores fijos. */
        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            this.nx = x;
            this.ny = y;
            this.nz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // Writes the collected vertex with constant overlay and full-bright light 0xF000F0.
            // Position, UV and normal keep their last values if a vertex did not send them.
            out.m_5483_(x, y, z).m_6122_(r, g, b, a).m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_5601_(nx, ny, nz).m_5752_();
            // This counter is what reveals an empty mask after the entity render.
            maskVertices++;
            // Per-vertex color applies to one vertex only. It then falls back to the default.
            if (!fixedColor) {
                r = dr;
                g = dg;
                b = db;
                a = da; // el color vuelve al de por defecto tras cada vértice
            }
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            fixedColor = true;
            this.r = dr = r;
            this.g = dg = g;
            this.b = db = b;
            this.a = da = a;
        }

        @Override
        public void m_141991_() {
            // The default color returns to opaque white.
            fixedColor = false;
            da = 255;
            db = 255;
            dg = 255;
            dr = 255;
        }
    }

    private static final java.util.Map<BufferBuilder, MaskSink> SINKS = new java.util.IdentityHashMap<>();

    private static int maskVertices;
    private static boolean warnedEmpty;

    /**
     * Silueta aproximada con CAJAS (piernas, cuerpo, brazos y cabeza) cuando la máscara del modelo
     * salió vacía.
     */
    private static void boxSilhouette(RenderLevelStageEvent event, LivingEntity player, Vec3 rel) {
        // Example: a 1.8-block entity gives 0.05625 blocks per model pixel. The head box reaches
        // 33, so it slightly exceeds the entity height.
        float s = player.m_20206_() / 32f; // píxel de modelo → bloques; el modelo mide 32 px
        // Body and head turn separately, each by its own yaw.
        float yaw = (float) Math.toRadians(-player.f_20883_);
        float headYaw = (float) Math.toRadians(-player.m_6080_());
        Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
        mask.m_83947_(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Depth is tested but not written.
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        // Culling is off so the winding of the box faces does not matter. It is turned back on at
        // the end.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // {x1, y1, z1, x2, y2, z2} en píxeles de modelo, origen en los pies
        float[][] body = {{-4, 0, -2, 0, 12, 2}, {0, 0, -2, 4, 12, 2}, // piernas
                          {-4, 12, -2, 4, 24, 2},                      // cuerpo
                          {-8, 12.5f, -2, -4, 24, 2}, {4, 12.5f, -2, 8, 24, 2}};     // brazos
        for (float[] c : body) {
            box(b, pose, rel, yaw, s, c);
        }
        // La cabeza gira con la cabeza del jugador, no con el cuerpo
        box(b, pose, rel, headYaw, s, new float[] {-4.5f, 24f, -4.5f, 4.5f, 33f, 4.5f});
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        // The main target must be bound again after drawing into the mask.
        Minecraft.m_91087_().m_91385_().m_83947_(true);
    }

    /** Una caja girada por yaw: sus 8 esquinas y 6 caras como quads. */
    private static void box(BufferBuilder b, Matrix4f pose, Vec3 rel, float yaw, float s, float[] c) {
        float[][] p = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Corner i takes the first or second bound of each axis from bits 1, 2 and 4. The
            // corners turn about the feet, then move to the camera-relative position.
            float x = ((i & 1) == 0 ? c[0] : c[3]) * s;
            float y = ((i & 2) == 0 ? c[1] : c[4]) * s;
            float z = ((i & 4) == 0 ? c[2] : c[5]) * s;
            float cos = (float) Math.cos(yaw);
            float sin = (float) Math.sin(yaw);
            // Esquina i: bit 1 = x, bit 2 = y, bit 4 = z
            p[i] = new float[] {(float) rel.f_82479_ + x * cos + z * sin, (float) rel.f_82480_ + y,
                    (float) rel.f_82481_ - x * sin + z * cos};
        }
        // Each group of four indices is one face drawn as a quad.
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        for (int[] f : faces) {
            for (int k : f) {
                b.m_252986_(pose, p[k][0], p[k][1], p[k][2]).m_85950_(0.45f, 0f, 0.75f, 1f).m_5752_();
            }
        }
    }

    /** Entidades a las que SÍ se les dibujó el aura nueva este cuadro: sólo a ésas se les apaga la original. */
    private static final java.util.Set<Integer> DRAWN = new java.util.HashSet<>();

    /** Paletas del aura (assets/.../reference/palettes.json). */
    private static final JsonObject PALETTES = palettes();
    private static boolean lazyTried;

    private static JsonObject palettes() {
        try (var in = ReferenceAura.class
                .getResourceAsStream("/assets/evsatec/cinematic/reference/palettes.json")) {
            // A missing palettes file fails class initialization with a NullPointerException. A
            // read error becomes an IllegalStateException.
            return JsonParser.parseReader(new java.io.InputStreamReader(java.util.Objects.requireNonNull(in),
                    java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Carga los shaders en el evento de Forge; si alguno no carga, se avisa y se usa el aura de DMZ. */
    @Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Cada recarga de recursos reinicia el motor entero.
            closeLazy();
            closeTargets();
            failed = false;
            MASK_TYPES.clear();
            MASK_BUFFERS.clear();
            SINKS.clear();
            loggedTypes = false;
            warnedEmpty = false;
            loadError = null;
            retries = 0;
            told = false;
            strikes = 0;
            SKIP.clear();
            maskShader = null;
            blurShader = null;
            uiShader = null;
            divineShader = null;
            bodyShader = null;
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        EvsaTec.id("aura_silhueta_mascara"), DefaultVertexFormat.f_85812_), s -> maskShader = s);
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        EvsaTec.id("aura_silhueta_borrao"), DefaultVertexFormat.f_85817_), s -> blurShader = s);
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        EvsaTec.id("aura_silhueta_composicao_polida"), DefaultVertexFormat.f_85817_), s -> uiShader = s);
                // Las formas DIVINAS usan su propio composite, con la misma máscara y los mismos niveles.
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        EvsaTec.id("aura_silhueta_divina"), DefaultVertexFormat.f_85817_), s -> divineShader = s);
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        EvsaTec.id("aura_silhueta_corpo_luz"), DefaultVertexFormat.f_85817_), s -> bodyShader = s);
            } catch (IOException | RuntimeException e) {
                // loadError keeps the aura off until the next reload or /dbgaura reset.
                failed = true;
                loadError = "no cargaron los shaders: " + e;
                EvsaTec.LOGGER.error("[DB Galaxy] Aura de silueta (UI/MUI/God/Blue): no cargaron los shaders; se usa el aura de DMZ", e);
            }
        }
    }

    /** RenderTypes de la MÁSCARA: misma textura que la capa original, con el shader de máscara. */
    private static final class Types extends RenderType {
        private Types(String name, Runnable setup, Runnable clear) {
            super(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, setup, clear);
        }

        /** Máscara que además avisa al shader si la capa es pelo y si usa su textura. */
        static RenderType tagged(ResourceLocation texture, boolean textured) {
            RenderType base = mask(texture);
            // A texture path containing "hair" marks the layer as hair for the mask shader.
            float hair = texture.m_135815_().contains("hair") ? 1f : 0f;
            float use = textured ? 1f : 0f;
            return new Types("reference_mask_tagged",
                    () -> {
                        // The base state is applied first, then the two uniforms are written on
                        // the mask shader.
                        base.m_110185_();
                        set(maskShader, "Cabelo", hair);
                        set(maskShader, "UsaTextura", use);
                    }, base::m_110188_);
        }

        /** RenderType de la máscara a partir de la textura de la fuente de vértices. */
        static RenderType mask(ResourceLocation texture) {
            // Uses the same vertex format as the buffers begun in the capture, which feed these
            // types.
            return m_173215_("reference_mask", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
                            RenderType.CompositeState.m_110628_()
                                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> maskShader))
                                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                                    .m_110685_(f_110134_)
                                    .m_110661_(f_110110_)
                                    .m_110671_(f_110153_)
                                    .m_110677_(f_110155_)
                                    .m_110663_(f_110113_)
                                    .m_110687_(f_110115_)
                                    .m_110691_(false));
        }
    }

    public static boolean available() {
        // Pasado el retardo tras fallar seguido, se vuelve a intentar (como mucho 3 veces).
        if (failed && loadError == null && retries < 3 && retryAtMs > 0 && System.currentTimeMillis() >= retryAtMs) {
            failed = false;
            strikes = 0;
            retries++;
        }
        // This has a side effect: calling it can re-enable the aura once the retry time has
        // passed.
        return !failed && maskShader != null && uiShader != null && divineShader != null;
    }

    /** Shaders cargados aparte cuando el evento de Forge no los entregó; se cierran al recargar. */
    private static final java.util.List<ShaderInstance> LAZY = new java.util.ArrayList<>();

    private static void lazyLoad() {
        // Runs at most once until lazyTried is reset, by a shader reload or /dbgaura reset.
        // bodyShader is not part of the condition, so a missing body shader alone never triggers
        // this.
        if (!lazyTried && !failed && (maskShader == null || blurShader == null || uiShader == null || divineShader == null)) {
            lazyTried = true;
            net.minecraft.server.packs.resources.ResourceProvider rp = Minecraft.m_91087_().m_91098_();
            // Records which shader was being loaded so the error names it.
            String step = "máscara";
            try {
                if (maskShader == null) {
                    maskShader = new ShaderInstance(rp, EvsaTec.id("aura_silhueta_mascara"), DefaultVertexFormat.f_85812_);
                    LAZY.add(maskShader);
                }
                step = "borrón";
                if (blurShader == null) {
                    blurShader = new ShaderInstance(rp, EvsaTec.id("aura_silhueta_borrao"), DefaultVertexFormat.f_85817_);
                    LAZY.add(blurShader);
                }
                step = "UI";
                if (uiShader == null) {
                    uiShader = new ShaderInstance(rp, EvsaTec.id("aura_silhueta_composicao_polida"), DefaultVertexFormat.f_85817_);
                    LAZY.add(uiShader);
                }
                step = "divina";
                if (divineShader == null) {
                    divineShader = new ShaderInstance(rp, EvsaTec.id("aura_silhueta_divina"), DefaultVertexFormat.f_85817_);
                    LAZY.add(divineShader);
                }
                step = "cuerpo de luz";
                if (bodyShader == null) {
                    bodyShader = new ShaderInstance(rp, EvsaTec.id("aura_silhueta_corpo_luz"), DefaultVertexFormat.f_85817_);
                    LAZY.add(bodyShader);
                }
                // Los RenderType de la máscara se hicieron con la instancia anterior: se rehacen.
                MASK_TYPES.clear();
                MASK_BUFFERS.clear();
                SINKS.clear();
                EvsaTec.LOGGER.info("[DB Galaxy] Aura de silueta: shaders cargados aparte (el evento de shaders de Forge no los había entregado)");
            } catch (IOException | RuntimeException e) {
                // Setting loadError here blocks the automatic retry in available().
                failed = true; // SOLO el aura nueva
                loadError = "no cargó el shader " + step + ": " + e;
                EvsaTec.LOGGER.error("[DB Galaxy] Aura de silueta: no se pudo cargar el shader {} aparte", step, e);
            }
        }
    }

    private static void closeLazy() {
        // Only closes shaders created here. Those handed over by the Forge event are not owned by
        // this list.
        for (ShaderInstance s : LAZY) {
            try {
                s.close();
            } catch (RuntimeException ignored) {
            }
        }
        LAZY.clear();
        lazyTried = false;
    }

    /** El motivo de una falla al chat (una vez por carga). */
    private static void tell(String why) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player the message is not marked told, so it is sent on a later call.
        if (!told && mc.f_91074_ != null) {
            told = true;
            mc.f_91074_.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    "[DB Galaxy] El aura nueva (UI/MUI/God/Blue) falló en esta PC y se usa la de DMZ: " + why
                            + " · Manda logs/latest.log (busca \"Aura de silueta\")")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        }
    }

    /**
     * Una falla al dibujar salta a esa entidad unos segundos; si falla seguido, el aura se apaga y
     * se reintenta más tarde.
     */
    private static void strike(String where, LivingEntity player, RuntimeException ex) {
        // Only the first failure of a run is logged with its stack trace.
        if (strikes == 0) {
            EvsaTec.LOGGER.error("[DB Galaxy] Aura de silueta: falló al dibujar (" + where + ")", ex);
        }
        if (player != null) {
            // The failing entity is skipped for 5 s whatever the strike count.
            SKIP.put(player.m_19879_(), System.currentTimeMillis() + 5000);
        }
        // Eight consecutive failures disable the aura and clear DRAWN, so the other aura shows
        // again right away.
        if (++strikes >= 8) {
            failed = true;
            DRAWN.clear();
            retryAtMs = System.currentTimeMillis() + 20_000; // reintento con retardo
            EvsaTec.LOGGER.error("[DB Galaxy] Aura de silueta apagada (falla seguido); se reintenta en 20 s ({} de 3)", retries + 1);
        }
        tell(ex.getClass().getSimpleName() + (ex.getMessage() == null ? "" : ": " + ex.getMessage()));
    }

    /** ¿Se le dibujó el aura nueva a esta entidad en el cuadro actual? */
    public static boolean replaces(int id) {
        return available() && DRAWN.contains(id);
    }

    /**
     * ¿Entra este jugador en lo que el aura nueva dibuja? Same gate as the render loop (visible,
     * within 48 blocks, not the own first-person view), and a free slot of the 8 per frame.
     */
    public static boolean inBudget(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (player.m_20145_() || player.m_5833_() || !player.m_6084_()
                || player.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > 48.0 * 48.0) return false;
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return false;
        return DRAWN.size() < 8 || DRAWN.contains(player.m_19879_());
    }

    /** ¿Se salta esta entidad por una falla reciente del aura? */
    public static boolean skipped(int id) {
        Long until = SKIP.get(id);
        return until != null && System.currentTimeMillis() < until;
    }

    /** Mientras se dibuja la máscara no se dibujan los nombres. */
    @SubscribeEvent
    public static void nameTag(RenderNameTagEvent event) {
        // Name tags are kept out of the mask.
        if (drawing) {
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    /** Bandera del volcado: la siguiente máscara guarda los buffers (se consume sola). */
    private static boolean dumpRequested;

    @SubscribeEvent
    public static void commands(net.minecraftforge.client.event.RegisterClientCommandsEvent event) {
        event.getDispatcher().register(net.minecraft.commands.Commands.m_82127_("dbgaura")
                .executes(ctx -> {
                    status();
                    return 1;
                })
                .then(net.minecraft.commands.Commands.m_82127_("dump").executes(ctx -> {
                    dumpRequested = true;
                    say("Ponte en UI/MUI y mírate en tercera persona (F5): en el próximo cuadro se guardan las imágenes.");
                    return 1;
                }))
                .then(net.minecraft.commands.Commands.m_82127_("reset").executes(ctx -> {
                    // Lets the next frame retry the lazy shader load. retryAtMs is left as it is.
                    lazyTried = false;
                    loadError = null;
                    failed = false;
                    strikes = 0;
                    retries = 0;
                    SKIP.clear();
                    told = false;
                    loggedTypes = false;
                    warnedEmpty = false;
                    say("Aura de silueta reiniciada.");
                    return 1;
                })));
    }

    private static void say(String text) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(net.minecraft.network.chat.Component.m_237113_("[Aura] " + text)
                    .m_130940_(net.minecraft.ChatFormatting.AQUA), false);
        }
    }

    private static void status() {
        lazyLoad();
        say("shaders: máscara=" + (maskShader != null) + " borrón=" + (blurShader != null)
                + " UI=" + (uiShader != null) + " divina=" + (divineShader != null)
                + " · activa=" + available() + " · falló=" + failed
                + (loadError != null ? " (" + loadError + ")" : "")
                + " · dibujados ahora=" + DRAWN.size() + " · vértices última máscara=" + maskVertices);
    }

    /** Guarda a PNG la máscara, los cuatro niveles y la pantalla. */
    private static void dumpNow(RenderTarget main, LivingEntity player, float pixels, double intensity, String palette) {
        // Cleared first so a failed dump is not retried every frame.
        dumpRequested = false;
        try {
            java.nio.file.Path dir = Minecraft.m_91087_().f_91069_.toPath().resolve("evsatec_aura_debug");
            java.nio.file.Files.createDirectories(dir);
            String[] names = {"1_mascara", "2_borron", "3_halo", "4_amplio", "5_vasto", "6_pantalla"};
            RenderTarget[] targets = {mask, near, halo, wide, vast, main};
            for (int i = 0; i < names.length; i++) {
                RenderTarget t = targets[i];
                try (NativeImage img = new NativeImage(t.f_83915_, t.f_83916_, false)) {
                    RenderSystem.bindTexture(t.m_83975_());
                    img.m_85045_(0, i == 5);
                    img.m_85122_();
                    // Each pixel of the mask and levels becomes opaque, with alpha copied into two
                    // channels and green kept.
                    if (i < 5) { // máscara y niveles: el alfa se pasa también a rojo y azul para verlo
                        for (int y = 0; y < img.m_85084_(); y++) {
                            for (int x = 0; x < img.m_84982_(); x++) {
                                int c = img.m_84985_(x, y);
                                int a = c >>> 24, g = c >> 8 & 255;
                                img.m_84988_(x, y, 0xFF000000 | (a << 16) | (g << 8) | a);
                            }
                        }
                    }
                    img.m_85066_(dir.resolve(names[i] + ".png"));
                }
            }
            say("Guardado en " + dir + " (" + player.m_7755_().getString() + ", px/bloque=" + Math.round(pixels)
                    + ", intensidad=" + String.format(java.util.Locale.ROOT, "%.2f", intensity)
                    + ", paleta=" + palette + ", vértices=" + maskVertices + "). Mándame esas 6 imágenes y logs/latest.log.");
        } catch (IOException | RuntimeException e) {
            say("No se pudo guardar: " + e);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Also returns while a mask is being drawn, so a call that arrives during the mask render
        // does not nest.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || drawing) {
            return;
        }
        lazyLoad();
        if (loadError != null) {
            tell(loadError);
        }
        if (!available()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // DRAWN se rehace en cada cuadro.
        DRAWN.clear();

        // Estados que otro renderizador pudo dejar cambiados.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableScissor();

        Vec3 camera = event.getCamera().m_90583_();
        int count = 0;
        try {
        // Inside the try so a failure to build targets counts as a "preparar" strike.
        ensure(mc.m_91385_().f_83915_, mc.m_91385_().f_83916_);
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
        // Sólo jugadores visibles a menos de 48 bloques.
        if (player.m_20145_() || player.m_5833_() || !player.m_6084_() || player.m_20238_(camera) > 48.0 * 48.0) {
            continue;
        }
        // En primera persona no se dibuja la silueta propia.
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            continue;
        }
        com.dragonminez.common.stats.StatsData stats = com.dragonminez.common.stats.StatsProvider
                .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            continue;
        }
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        ReferenceTransformClient.Playback playback = ReferenceTransformClient.ACTIVE.get(player.m_19879_());
        // Aura forzada (ForcedAura): su paleta e intensidad, sin escena ni transformación.
        if (playback == null && ForcedAura.get(player.m_19879_()) != null) {
            // Only successful forced draws count toward the cap.
            if (drawForced(event, player) && ++count > 8) {
                break;
            }
            continue;
        }
        ReferenceScenes.Scene selected = playback != null ? playback.scene
                : ReferenceScenes.find(true, character.getActiveStackFormGroup(), character.getActiveStackForm());
        if (selected == null) {
            selected = ReferenceScenes.find(false, character.getActiveFormGroup(), character.getActiveForm());
        }
        if (selected == null) {
            if (playback != null) {
                continue;
            }
            // Sin escena: el aura de un set (SetAuraClient), si la hay.
            SetAuraClient.Pick set = SetAuraClient.pick(player, stats);
            if (set == null) {
                continue; // nada que pintar ahora: el aura de DMZ manda
            }
            if (drawPalette(event, player, set.palette(), set.intensity()) && ++count > 8) {
                break;
            }
            continue;
        }
        // Fuera de una transformación, el aura se ve con el aura prendida, cargando ki o en ultra instinto.
        boolean auraOn = stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura();
        boolean charging = stats.getStatus().isChargingKi();
        boolean ultra = ultra(selected);
        // Outside a transformation, the aura shows only with the aura on, while charging, or in an
        // ultra palette.
        if (playback == null && !auraOn && !charging && !ultra) {
            continue;
        }
        // Without playback, ultra palettes get 1.3 while charging, 1.15 with the aura on, and 1.0
        // otherwise. Everything else gets 1.0.
        double intensity = playback == null
                ? (ultra ? (charging ? 1.3 : auraOn ? 1.15 : 1.0) : 1.0)
                : selected.track("auraUI", "intensidade", playback.phase(event.getPartialTick()), 0);
        // La luz del cuerpo se dibuja aunque la intensidad del aura sea 0.
        double light = playback == null ? 0 : bodyLight(selected, playback.phase(event.getPartialTick()));
        if (intensity <= 0.015 && light <= 0.001) {
            continue;
        }
        // Counted before the skip check, so a skipped entity still uses one of the 8 slots.
        if (++count > 8) {
            break;
        }
        Long skip = SKIP.get(player.m_19879_());
        if (skip != null && System.currentTimeMillis() < skip) {
            continue;
        }
        try {
            // An entity counts as replaced only if the aura quad was drawn. A body-light-only draw
            // leaves the other aura on.
            if (drawPlayer(event, player, selected.palette, intensity, playback) && intensity > 0.015) {
                DRAWN.add(player.m_19879_());
            }
            // Success resets the count, so strikes measure consecutive failures only.
            strikes = 0;
        } catch (RuntimeException ex) {
            // The failure may have left the mask bound and drawing set. Both are restored before
            // the next entity.
            drawing = false;
            mc.m_91385_().m_83947_(true);
            strike(player.m_7755_().getString(), player, ex);
            // Once failures disable the aura, no further entity is tried this frame.
            if (failed) {
                break;
            }
        }
        }
        // Entidades que no son jugadores con aura forzada (hasta 64 bloques).
        for (int id : ForcedAura.ids()) {
            net.minecraft.world.entity.Entity e = mc.f_91073_.m_6815_(id);
            if (!(e instanceof LivingEntity le) || e instanceof Player
                    || le.m_20145_() || !le.m_6084_() || le.m_20238_(camera) > 64.0 * 64.0) continue;
            // Forced non-players share the same counter, so players and others together stop past
            // 10.
            if (drawForced(event, le) && ++count > 10) break;
        }
        } catch (RuntimeException e) {
            strike("preparar", null, e);
        } finally {
            // Se deja el estado de GL como lo espera el resto del cuadro.
            drawing = false;
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            mc.m_91385_().m_83947_(true);
        }
    }

    public static boolean hasPalette(String name) {
        return name != null && PALETTES.has(name) && PALETTES.get(name).isJsonObject();
    }

    public static JsonObject palette(String name) {
        // Callers get a deep copy, so changing it never alters the shared palettes.
        return hasPalette(name) ? PALETTES.getAsJsonObject(name).deepCopy() : null;
    }

    public static void putPalette(String name, JsonObject palette) {
        // Adds or replaces the entry directly in the shared palettes object.
        PALETTES.add(name, palette);
    }

    private static boolean drawForced(RenderLevelStageEvent event, LivingEntity e) {
        return drawPalette(event, e, ForcedAura.palette(e.m_19879_()), ForcedAura.intensity(e.m_19879_()));
    }

    /** Dibuja el aura de una paleta sin escena; devuelve si se dibujó. */
    private static boolean drawPalette(RenderLevelStageEvent event, LivingEntity e, String palette, double intensity) {
        // Only drawn when a palette name exists in the palettes file and its intensity is above
        // 0.015.
        if (palette == null || intensity <= 0.015 || !PALETTES.has(palette)) {
            return false;
        }
        Long skip = SKIP.get(e.m_19879_());
        if (skip != null && System.currentTimeMillis() < skip) {
            return false;
        }
        try {
            if (!drawPlayer(event, e, palette, intensity, null)) {
                return false;
            }
            DRAWN.add(e.m_19879_());
            strikes = 0;
            return true;
        } catch (RuntimeException ex) {
            drawing = false;
            Minecraft.m_91087_().m_91385_().m_83947_(true);
            strike(e.m_7755_().getString(), e, ex);
            return false;
        }
    }

    /**
     * Dibuja la máscara de la entidad, la difumina en cuatro niveles y compone el aura (y, en una
     * transformación, la luz del cuerpo). Devuelve false si la entidad no se ve en pantalla.
     */
    private static boolean drawPlayer(RenderLevelStageEvent event, LivingEntity player, String palette,
            double intensity, ReferenceTransformClient.Playback playback) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        Vec3 at = player.m_20318_(partial);
        Matrix4f matrix = new Matrix4f(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
        Vector3f feet = project(matrix, at.m_82546_(camera));
        Vector3f head = project(matrix, at.m_82520_(0, player.m_20206_(), 0).m_82546_(camera));
        if (feet == null || head == null) {
            return false;
        }
        float dx = head.x - feet.x;
        float dy = head.y - feet.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Also skips entities whose feet and head project to nearly the same point.
        if (length < 2f) {
            return false; // menos de 2 píxeles de alto en pantalla
        }
        // Screen pixels per block of entity height. Example: a 1.8-block entity spanning 360 px
        // gives 200.
        float pixels = length / player.m_20206_();
        mask.m_83931_(0f, 0f, 0f, 0f);
        mask.m_83954_(Minecraft.f_91002_);
        mask.m_83945_(main);
        mask.m_83947_(true);
        drawing = true;
        maskVertices = 0;
        // Cada capa del modelo va a la máscara con su textura; las que no son QUADS se tiran.
        MultiBufferSource capture = type -> {
            // Non-QUADS layers go to DISCARD, which writes nothing and adds no vertices to the
            // count.
            boolean quads = type.m_173186_() == VertexFormat.Mode.QUADS;
            if (!loggedTypes) {
                SEEN_TYPES.add(type + " formato=" + type.m_110508_() + (quads ? "" : " (no quads: se ignora)"));
            }
            if (!quads) {
                return DISCARD;
            }
            Matcher match = TEXTURE.matcher(type.toString());
            // A layer counts as textured only if its name holds a texture path and its format has
            // that element. Otherwise the white texture is used with UsaTextura = 0.
            boolean textured = match.find() && type.m_110508_().m_86023_().contains(DefaultVertexFormat.f_85806_);
            ResourceLocation texture = textured ? ResourceLocation.m_135820_(match.group()) : WHITE;
            // A path that does not parse falls back to white and untextured.
            if (texture == null) {
                texture = WHITE;
                textured = false;
            }
            ResourceLocation tex = texture;
            boolean use = textured;
            // One mask type per texture and textured flag. Buffers reuse that type as their key.
            RenderType maskType = MASK_TYPES.computeIfAbsent(tex + "|" + use, k -> Types.tagged(tex, use));
            BufferBuilder builder = MASK_BUFFERS.computeIfAbsent(maskType, k -> new BufferBuilder(16384));
            // Each buffer is begun on first use in a frame and ended once in the loop or the
            // finally below.
            if (!builder.m_85732_()) {
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            }
            return SINKS.computeIfAbsent(builder, MaskSink::new);
        };
        try {
            mc.m_91290_().m_114468_(false);
            mc.m_91290_().m_114384_(player, at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_,
                    at.f_82481_ - camera.f_82481_, player.m_146908_(), partial, event.getPoseStack(), capture,
                    0xF000F0);
            // The LinkedHashMap draws layers in the order they were first seen.
            for (Map.Entry<RenderType, BufferBuilder> e : MASK_BUFFERS.entrySet()) {
                if (e.getValue().m_85732_()) {
                    e.getKey().m_276775_(e.getValue(), RenderSystem.getVertexSorting());
                }
            }
        } finally {
            // Ningún buffer queda abierto aunque el dibujo haya fallado.
            for (BufferBuilder b : MASK_BUFFERS.values()) {
                if (b.m_85732_()) {
                    try {
                        b.m_231175_().m_231200_();
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            drawing = false;
            // Restores the setting turned off before the entity render.
            mc.m_91290_().m_114468_(true);
            main.m_83947_(true);
        }
        // Logs the layer list once, until reset or reload.
        if (!loggedTypes) {
            loggedTypes = true;
            EvsaTec.LOGGER.info("[DB Galaxy] Aura de silueta: capas que vio la máscara de {} ({} vértices): {}",
                    player.m_7755_().getString(), maskVertices, SEEN_TYPES);
            SEEN_TYPES.clear();
        }
        // No captured vertices means the box silhouette stands in for the model in the mask.
        if (maskVertices == 0) {
            if (!warnedEmpty) {
                warnedEmpty = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] Aura de silueta: la máscara de {} salió vacía; se usa la silueta aproximada",
                        player.m_7755_().getString());
            }
            boxSilhouette(event, player, at.m_82546_(camera));
        }
        // This must be bumped before the levels are built. level() rebuilds a reduction only when
        // its stored serial differs, so without it every entity after the first would blur a stale
        // mask.
        maskSerial++;
        // Sigmas are in blocks times screen pixels per block. The same 0.05, 0.17, 0.34 and 0.53
        // go to the Medidas and Sigmas uniforms, so change both together.
        near = blurLevel(0, 0.05f * pixels, 2, false);
        halo = blurLevel(1, 0.17f * pixels, 4, false);
        wide = blurLevel(2, 0.34f * pixels, 8, false);
        vast = blurLevel(3, 0.53f * pixels, 16, true);
        // Copia de la escena para que el composite la lea mientras dibuja sobre la principal.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        main.m_83947_(true);
        JsonObject p = ReferenceScenes.obj(PALETTES, palette);
        boolean divine = ReferenceScenes.str(p, "tipo", "").equals("divina");
        ShaderInstance shader = divine ? divineShader : uiShader;
        shader.m_173350_("Mascara", mask.m_83975_());
        shader.m_173350_("Borrao", near.m_83975_());
        shader.m_173350_("Halo", halo.m_83975_());
        shader.m_173350_("Amplo", wide.m_83975_());
        shader.m_173350_("Cena", scene.m_83975_());
        // Only the divine shader reads the vast level.
        if (divine) {
            shader.m_173350_("Vasto", vast.m_83975_());
        }
        set(shader, "Tela", width, height);
        set(shader, "Corpo", (feet.x + head.x) / 2f, (feet.y + head.y) / 2f, pixels, player.m_20206_());
        set(shader, "Medidas", 0.05f, 0.17f, feet.x, feet.y);
        set(shader, "Sigmas", 0.34f, 0.53f, 0f, 0f);
        float flowX = dx / length;
        float flowY = dy / length;
        float stretch = 0f;
        if (GalaxyConfig.client().auraTrail) {
            // La llama se inclina hacia donde queda la estela del movimiento.
            Vec3 velocity = smoothVelocity(player);
            double speed = velocity.m_82553_();
            // Stretch is the smoothed speed in blocks per tick, capped at 0.85. It also sets how
            // far the flow turns toward the trail.
            stretch = (float) Math.min(0.85, speed);
            // The trail point sits three velocity steps behind the entity.
            Vector3f trail = project(matrix, at.m_82546_(velocity.m_82490_(3.0)).m_82546_(camera));
            if (trail != null && speed > 0.08) {
                float tx = trail.x - feet.x;
                float ty = trail.y - feet.y;
                float tl = (float) Math.sqrt(tx * tx + ty * ty);
                if (tl > 1f) {
                    flowX = (float) ReferenceScenes.lerp(flowX, tx / tl, stretch);
                    flowY = (float) ReferenceScenes.lerp(flowY, ty / tl, stretch);
                }
            }
            // Renormalizes after the lerp. The 0.001 floor avoids dividing by zero when the two
            // directions cancel.
            float flowLength = (float) Math.sqrt(flowX * flowX + flowY * flowY);
            flowX /= Math.max(0.001f, flowLength);
            flowY /= Math.max(0.001f, flowLength);
        } else {
            // Forgetting the velocity while trails are off makes re-enabling them start from the
            // raw value. The leftover timestamp is ignored because no previous velocity exists.
            VELOCITY.remove(player.m_19879_());
        }
        set(shader, "Eixo", flowX, flowY, stretch, 1f);
        set(shader, "Pose", dx / length, dy / length, player.m_20206_(), 1f + stretch);
        // World time wraps every 72000 ticks, which is 3600 s, so the seconds value stays small
        // enough for float precision in the shader.
        float seconds = (float) ((mc.f_91073_.m_46467_() % 72000L + partial) / 20.0);
        set(shader, "Tempo", seconds, 0f, 0f, player.m_19879_() % 997);
        set(shader, "Vida", seconds, mc.f_91073_.m_7445_() / 11f, player.m_146908_() * 0.0174533f,
                (float) ReferenceScenes.num(p, "motas", 1.0));
        set(shader, "Recorte", 0f, 0f, width, height);
        set(shader, "Forma", 0f, 0.28f, 0.5f, 1f);
        set(shader, "Transicao", 0f, 9f, 9f, 0f);
        set(shader, "Transicao2", 9f, 0.5f, player.m_20096_() ? 1f : 0f, 0f);
        // The non-divine edge scales with size and is clamped to 2.5..5. Example: 300 px per block
        // gives 3.3.
        float borde = divine ? 1.5f : Math.max(2.5f, Math.min(5f, pixels * 0.011f));
        set(shader, "Efeitos", borde, (float) ReferenceScenes.num(p, "calor", 0.0),
                (float) (playback == null ? ReferenceScenes.num(p, "brilhoCorpo", 0.0)
                        : playback.scene.track("auraUI", "brilhoCorpo", playback.phase(partial), 0.0)), 2f);
        set(shader, "Campo", component(p, "campo", 0, 0.8f), component(p, "campo", 1, 0.8f), 0.34f,
                (float) ReferenceScenes.num(p, "cabelo", 0.5));
        if (divine) {
            JsonArray ramp = ReferenceScenes.arr(p, "rampa");
            for (int i = 0; i < ramp.size(); i++) {
                setArray(shader, "Rampa" + i, ramp.get(i));
            }
            String[][] mapping = {{"CorVao", "vao"}, {"CorBrilho", "brilho"}, {"CorAro", "aro"},
                    {"CorContorno", "contorno"}, {"CorLinha", "linha"}, {"CorCabelo", "corCabelo"},
                    {"CorParticula", "particula"}, {"Fogo", "fogo"}, {"Luz", "luz"}, {"Traco", "traco"},
                    {"Borda", "borda"}, {"Lobos", "lobos"}, {"Bandas", "bandas"}, {"Eletrico", "eletrico"},
                    {"Particulas", "particulas"}};
            for (String[] pair : mapping) {
                setArray(shader, pair[0], p.get(pair[1]));
            }
            set(shader, "Lingua", component(p, "lingua", 0, 0.5f), component(p, "lingua", 1, 0.3f),
                    (float) intensity, component(p, "lingua", 2, 0.5f));
        } else {
            String[][] mapping = {{"CorFundo", "fundo"}, {"CorMeio", "meio"}, {"CorNucleo", "nucleo"},
                    {"CorContorno", "contorno"}, {"CorAro", "aro"}, {"CorVasto", "vasto"}, {"CorFranja", "franja"},
                    {"Estilo", "estilo"}};
            for (String[] pair : mapping) {
                setArray(shader, pair[0], p.get(pair[1]));
            }
            set(shader, "Chama", component(p, "chama", 0, 0.34f), component(p, "chama", 1, 0.21f),
                    (float) intensity, component(p, "chama", 2, 0.55f));
        }
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        // El quad va un poco por delante del punto más cercano de la entidad.
        float depth = Math.min(feet.z, head.z) - 0.0001f;
        RenderSystem.disableCull();
        RenderSystem.colorMask(true, true, true, true);
        if (intensity > 0.015) {
            quad(shader, depth);
        }
        if (dumpRequested) {
            dumpNow(main, player, pixels, intensity, palette);
        }
        if (playback != null && bodyShader != null) {
            ReferenceScenes.Phase phase = playback.phase(partial);
            ReferenceScenes.Scene s = playback.scene;
            float light = (float) bodyLight(s, phase);
            if (light > 0.001) {
                ShaderInstance b = bodyShader;
                b.m_173350_("Mascara", mask.m_83975_());
                b.m_173350_("Profundidade", mask.m_83980_());
                b.m_173350_("Borrao", near.m_83975_());
                b.m_173350_("Halo", halo.m_83975_());
                b.m_173350_("Amplo", wide.m_83975_());
                set(b, "Tela", width, height);
                set(b, "Corpo", (feet.x + head.x) / 2f, (feet.y + head.y) / 2f, pixels, player.m_20206_());
                set(b, "Luz", light, (float) s.track("auraUI", "tracos", phase, 1.0),
                        (float) s.track("auraUI", "brilhoLuz", phase, 0.5), peelFront(s, phase));
                set(b, "Tempo", seconds, player.m_19879_() % 997, 2f, 0f);
                set(b, "Recorte", 0f, 0f, width, height);
                // Pies, arriba y costado del cuerpo en espacio de vista.
                Matrix4f view = event.getPoseStack().m_85850_().m_252922_();
                Vector3f footView = new Vector3f((float) (at.f_82479_ - camera.f_82479_),
                        (float) (at.f_82480_ - camera.f_82480_), (float) (at.f_82481_ - camera.f_82481_));
                view.transformPosition(footView);
                Vector3f up = view.transformDirection(new Vector3f(0f, 1f, 0f)).normalize();
                // The side axis is the horizontal direction given by the entity's yaw, taken into
                // view space.
                Vector3f side = view.transformDirection(new Vector3f((float) Math.cos(Math.toRadians(player.m_146908_())),
                        0f, (float) Math.sin(Math.toRadians(player.m_146908_())))).normalize();
                set(b, "PesV", footView.x, footView.y, footView.z, 1f);
                set(b, "CimaV", up.x, up.y, up.z, player.m_20206_());
                set(b, "LadoV", side.x, side.y, side.z, 0.62f);
                Uniform inverse = b.m_173348_("InvProj");
                if (inverse != null) {
                    inverse.m_5679_(new Matrix4f(event.getProjectionMatrix()).invert());
                }
                JsonObject colors = ReferenceScenes.obj(ReferenceScenes.obj(s.data, "auraUI"), "corLuz");
                colorUniform(b, "CorMiolo", colors, "miolo", 0xF3FCFF, 0.8f);
                // The default trace color depends on whether the palette is "deus".
                colorUniform(b, "CorTraco", colors, "traco", palette.equals("deus") ? 0x9A112A : 0x0A1D9A,
                        (float) ReferenceScenes.num(colors, "dentro", 1.0));
                colorUniform(b, "CorTraco2", colors, "traco2", 0x2A74FF, 0.8f);
                colorUniform(b, "CorBrilho", colors, "brilho", 0x8EDCFF, 1f);
                quad(b, depth);
            }
        }
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        return true;
    }

    /**
     * Ultra instinct is any palette whose name starts with "instinto".
     */
    static boolean ultra(ReferenceScenes.Scene s) {
        return s.palette.startsWith("instinto");
    }

    /** Velocidad suavizada por entidad y el instante en que se midió. */
    private static final Map<Integer, Vec3> VELOCITY = new HashMap<>();
    private static final Map<Integer, Long> VELOCITY_AT = new HashMap<>();

    /** Suaviza la velocidad (constante de 150 ms); si la última medida es de hace más de 500 ms, se usa la actual. */
    private static Vec3 smoothVelocity(LivingEntity player) {
        long nowMs = System.currentTimeMillis();
        Vec3 raw = player.m_20184_();
        Vec3 prev = VELOCITY.get(player.m_19879_());
        Long at = VELOCITY_AT.get(player.m_19879_());
        Vec3 v;
        if (prev != null && at != null && nowMs - at <= 500) {
            // Exponential smoothing with a 150 ms time constant. Example: 50 ms between frames
            // gives k = 1 − e^(−1/3) ≈ 0.28 of the way to the new velocity. Gaps over 500 ms
            // restart from the raw value.
            double k = 1 - Math.exp(-(nowMs - at) / 150.0);
            v = prev.m_82549_(raw.m_82546_(prev).m_82490_(k));
        } else {
            v = raw;
        }
        VELOCITY.put(player.m_19879_(), v);
        VELOCITY_AT.put(player.m_19879_(), nowMs);
        return v;
    }

    /** Luz del cuerpo: la pista propia del aura o, si no la hay, la del morph (nunca en ultra instinto). */
    static double bodyLight(ReferenceScenes.Scene s, ReferenceScenes.Phase phase) {
        // The scene's own light track wins, even for ultra palettes.
        if (ReferenceScenes.obj(s.data, "auraUI").has("luz")) {
            return s.track("auraUI", "luz", phase, 0);
        }
        return ultra(s) ? 0 : s.track("morph", "luz", phase, 0);
    }

    /** Frente del descascarado: la pista propia o el efecto "casca_corpo" de la fase; -1 si no hay. */
    static float peelFront(ReferenceScenes.Scene s, ReferenceScenes.Phase phase) {
        double own = s.track("auraUI", "descasca", phase, -1);
        // -1 means no peel. Any own-track value above -0.5 is used as is.
        if (own > -0.5) {
            return (float) own;
        }
        for (JsonElement e : ReferenceScenes.arr(s.data, "fx")) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject f = e.getAsJsonObject();
            if ("casca_corpo".equals(ReferenceScenes.str(f, "tipo", ""))
                    && phase.name().equals(ReferenceScenes.str(f, "fase", ""))
                    && (!f.has("invisivel") || !f.get("invisivel").getAsBoolean())) {
                JsonElement peel = f.get("descasca");
                if (peel == null) {
                    continue;
                }
                double from = ReferenceScenes.num(f, "de", 0);
                double to = ReferenceScenes.num(f, "ate", phase.duration());
                double t = phase.coordinate();
                if (t < from) {
                    continue;
                }
                // Before "de" the effect is skipped. u runs from 0 and is capped at 1, and the
                // 0.0001 floor avoids dividing by zero when de equals ate.
                double u = Math.min(1, (t - from) / Math.max(0.0001, to - from));
                return (float) ReferenceScenes.curve(peel, u, t - from, -1);
            }
        }
        return -1;
    }

    /** Color RGB de la escena (o el de reserva) como uniform vec4 con el alfa dado. */
    private static void colorUniform(ShaderInstance shader, String uniform, JsonObject colors, String key, int fallback, float intensity) {
        int rgb = ReferenceTransformFx.color(colors.get(key), fallback);
        set(shader, uniform, (rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, intensity);
    }

    /** Punto relativo a la cámara → píxeles de pantalla y profundidad; null si queda detrás. */
    private static Vector3f project(Matrix4f m, Vec3 p) {
        Vector4f v = new Vector4f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, 1).mul(m);
        // Points at or behind the camera plane (w ≤ 0.01) have no usable screen position.
        if (v.w <= 0.01) {
            return null;
        }
        // Converts NDC to pixels with the origin at the bottom-left, matching the framebuffer. The
        // z value stays in NDC for the quad depth.
        return new Vector3f((v.x / v.w * 0.5f + 0.5f) * width, (v.y / v.w * 0.5f + 0.5f) * height, v.z / v.w);
    }

    private static float component(JsonObject p, String key, int i, float fallback) {
        JsonArray a = ReferenceScenes.arr(p, key);
        // A missing or short array falls back to the given value.
        return a.size() > i ? a.get(i).getAsFloat() : fallback;
    }

    /** Arreglo JSON → uniform; si falta, el uniform se queda con su valor del shader. */
    private static void setArray(ShaderInstance shader, String name, JsonElement value) {
        if (value == null || !value.isJsonArray()) {
            return;
        }
        JsonArray a = value.getAsJsonArray();
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = a.get(i).getAsFloat();
        }
        set(shader, name, f);
    }

    /** Uniform de 1 a 4 floats; si el shader no lo declara, no hace nada. */
    private static void set(ShaderInstance shader, String name, float... value) {
        var u = shader.m_173348_(name);
        // Undeclared uniforms are skipped, so no length check happens for them.
        if (u == null) {
            return;
        }
        // Declared uniforms accept only 1 to 4 values. A palette array with more, or an empty one,
        // throws here and counts as a strike.
        switch (value.length) {
            case 1 -> u.m_5985_(value[0]);
            case 2 -> u.m_7971_(value[0], value[1]);
            case 3 -> u.m_5889_(value[0], value[1], value[2]);
            case 4 -> u.m_5805_(value[0], value[1], value[2], value[3]);
            default -> throw new IllegalArgumentException(name);
        }
    }

    /**
     * Un nivel de borroso gaussiano: elige la reducción de la máscara que deja el paso en un rango
     * útil y aplica de 1 a 4 pasadas horizontales y verticales.
     */
    private static RenderTarget blurLevel(int slot, float sigmaPx, int d0, boolean encode) {
        int d;
        // Picks the reduction divisor so the per-texel step sigmaPx / (2.83·d) stays between 0.7
        // and 2.77. It doubles from d0 up to at most 64, then halves down to 1 (the mask itself).
        // Example: 200 px per block gives near sigma 10 px; at d0 = 2 the step is 10 / 5.66 ≈
        // 1.77, so d stays 2.
        for (d = d0; d < 64 && sigmaPx / (2.83f * d) > 2.77f; d *= 2) {
        }
        for (; d > 1 && sigmaPx / (2.83f * d) < 0.7f; d /= 2) {
        }
        RenderTarget src = level(d);
        float step = sigmaPx / (2.83f * d);
        // The number of passes grows with the square of the step and is kept to 1..4. Each pass
        // uses step/√n, so n passes together blur by the full step. Example: step 1.77 gives
        // (1.77/1.6)² ≈ 1.22, so n = 2 and each pass uses 1.25. Vast at 200 px per block gives
        // sigma 106, d = 16, step 2.34, n = 3, and 1.35 per pass.
        int n = Math.max(1, Math.min(4, (int) Math.ceil(step / 1.6f * (step / 1.6f))));
        float s = step / (float) Math.sqrt(n);
        // The key slot·100 + d is unique per slot because d never exceeds 64. One slot can leave
        // targets for several divisors here, and each is sized like its source.
        RenderTarget out = LEVELS.computeIfAbsent(slot * 100 + d, k -> target(src.f_83915_, src.f_83916_));
        // The scratch target is shared by every slot with the same divisor. This works only
        // because the levels are built one after another.
        RenderTarget sc = SCRATCH.computeIfAbsent(d, k -> target(src.f_83915_, src.f_83916_));
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableCull();
        for (int k = 0; k < n; k++) {
            // The first pass reads the reduction. Later passes read the previous result, so the
            // blur accumulates. Steps are in texture units: s divided by the source width or
            // height.
            pass(k == 0 ? src : out, sc, s / src.f_83915_, 0f, false);
            // Only the last vertical pass of the level with encode set writes encoded output.
            pass(sc, out, 0f, s / src.f_83916_, encode && k == n - 1);
        }
        RenderSystem.depthMask(true);
        return out;
    }

    /** Máscara reducida d veces (1 = la máscara misma); se rehace una vez por máscara. */
    private static RenderTarget level(int d) {
        if (d <= 1) {
            return mask;
        }
        RenderTarget t = CHAIN.get(d);
        if (t == null) {
            // Never smaller than 1×1. Example: 1920 / 64 = 30 texels wide.
            t = target(Math.max(1, width / d), Math.max(1, height / d));
            CHAIN.put(d, t);
        }
        // Rebuilt at most once per mask. The recursion halves d until it reaches the mask, which
        // relies on d being a power of two; every d0 used here is one.
        Integer done = CHAIN_SERIAL.get(d);
        if (done == null || done != maskSerial) {
            RenderTarget prev = level(d / 2);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.disableCull();
            pass(prev, t, 0f, 0f, false);
            RenderSystem.depthMask(true);
            CHAIN_SERIAL.put(d, maskSerial);
        }
        return t;
    }

    private static void pass(RenderTarget input, RenderTarget output, float px, float py, boolean encode) {
        output.m_83947_(true);
        blurShader.m_173350_("Fonte", input.m_83975_());
        set(blurShader, "Passo", px, py);
        set(blurShader, "Codifica", encode ? 1f : 0f);
        quad(blurShader);
    }

    private static RenderTarget target(int w, int h) {
        // Cleared to transparent and linearly filtered, so drawing into a smaller target averages
        // neighboring texels.
        RenderTarget t = new TextureTarget(w, h, false, Minecraft.f_91002_);
        t.m_83931_(0f, 0f, 0f, 0f);
        t.m_83954_(Minecraft.f_91002_);
        t.m_83936_(GL11.GL_LINEAR);
        return t;
    }

    private static void quad(ShaderInstance shader) {
        quad(shader, 0f);
    }

    /** Quad de pantalla completa a la profundidad dada. */
    private static void quad(ShaderInstance shader, float depth) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Full-screen quad in NDC with UV 0..1. The blur passes use depth 0 with depth testing
        // off.
        b.m_5483_(-1, -1, depth).m_7421_(0f, 0f).m_5752_();
        b.m_5483_(1, -1, depth).m_7421_(1f, 0f).m_5752_();
        b.m_5483_(1, 1, depth).m_7421_(1f, 1f).m_5752_();
        b.m_5483_(-1, 1, depth).m_7421_(0f, 1f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** Rehace la máscara y la copia de escena si cambió el tamaño o el stencil de la pantalla. */
    private static void ensure(int w, int h) {
        boolean stencil = Minecraft.m_91087_().m_91385_().isStencilEnabled();
        // The stencil state must match the main target. The mask gets a depth buffer, the scene
        // copy does not.
        if (mask != null && w == width && h == height && mask.isStencilEnabled() == stencil) {
            return;
        }
        // All reductions and levels derive from the old size, so everything is rebuilt.
        closeTargets();
        width = w;
        height = h;
        mask = new TextureTarget(w, h, true, Minecraft.f_91002_);
        if (stencil) {
            mask.enableStencil();
        }
        scene = new TextureTarget(w, h, false, Minecraft.f_91002_);
        mask.m_83936_(GL11.GL_LINEAR);
    }

    private static void closeTargets() {
        // With no targets, nothing counts as replaced until the next draw.
        DRAWN.clear();
        for (RenderTarget t : Arrays.asList(mask, scene)) {
            if (t != null) {
                t.m_83930_();
            }
        }
        for (Map<Integer, RenderTarget> m : List.of(CHAIN, SCRATCH, LEVELS)) {
            for (RenderTarget t : m.values()) {
                t.m_83930_();
            }
            m.clear();
        }
        CHAIN_SERIAL.clear();
        vast = null;
        wide = null;
        halo = null;
        near = null;
        scene = null;
        mask = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        closeTargets();
        VELOCITY.clear();
        VELOCITY_AT.clear();
    }
}
