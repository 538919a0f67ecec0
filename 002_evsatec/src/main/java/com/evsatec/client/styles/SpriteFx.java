package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.realms.RealmRender;
import com.evsatec.client.snow.SnowFx;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Partículas flotantes de los <b>estilos</b>: imágenes que se quedan en el mundo y se mueven solas.
 *
 * <p>Cada partícula es una imagen que viaja desde donde nació en la dirección indicada, teniendo en
 * cuenta la gravedad y el freno con que fue creada. Tienen una vida limitada y pueden desvanecerse
 * suavemente, con un crecimiento inicial y una caída al final de su vida. Las que comparten textura
 * y mezcla se dibujan juntas, en un mismo lote.
 *
 * <p>También pueden <b>acompañar</b> a una <i>entidad</i>: se quedan girando a su alrededor mientras
 * dure su vida.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SpriteFx {

    /** Una partícula viva: posición, movimiento, rotación y desvanecimiento, todo en una entrada. */
    static final class Sprite {
        ResourceLocation tex;
        boolean glow;
        boolean orbit;                  // true: flota en torno a la entidad `anchor`; false: caída libre
        double x, y, z, vx, vy, vz;     // posicion (caída libre) y velocidad por tick
        float gravity;                  // caída libre: bloques/tick²
        // estado de ÓRBITA (anchor = -1: sin entidad)
        int anchor = -1;
        float angle0, radius, height, spinRad, bob;   // ángulo inicial (rad), radio, altura, giro (rad/s), amplitud del vaivén
        float size;
        int rgb;
        float alpha = 1f, born;
        int life;                       // en ticks
        boolean fade = true;            // se desvanece al final de su vida
        float rot, rotSpeed;            // en radianes y radianes/tick
        float sizeEnd = 1f;             // factor del tamaño al morir (1 = no crece); crece linealmente hasta ahí, `size` es el tamaño base
        float drag = 1f;                // 1 = sin freno; <1 = se frena exponencialmente y se queda parada
        float fps;                      // animación de frames por segundo, anclada al TIEMPO VIVIDO (0 = espacia los que tenga a lo largo de la vida)
        boolean flat;                   // true = PLANA, en horizontal (rota en su plano)
        boolean align;                  // orientar a la dirección del vuelo, ignorada si es orbital o plana
        int frames = 1;                 // 1 = imagen entera; >1 = hoja en tiras verticales, un frame por tira
        double ox, oz;                  // offset del centro de vuelta
    }

    private static final List<Sprite> LIVE = new ArrayList<>();
    // Imagenes de los estilos, subidas a la GPU desde su PNG de assets. No toma nada de classpath
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    /** Texturas dinámicas de los estilos cargados, para cerrarlas al recargar el índice.
     * Un simple remove() de TEXTURES dejaría la textura anterior colgada en la GPU. */
    private static final Map<String, DynamicTexture> LOADED = new HashMap<>();
    // Nombres de textura cuyo PNG está cargándose en segundo plano — para no repetirlo
    private static final Map<String, Boolean> LOADING = new HashMap<>();
    // Marca de carga del índice: al cambiar, las rutas de las texturas ya no valen y se recargan
    private static int texturesOf = Integer.MIN_VALUE;
    /** PNG que fallaron al cargar: se toman por MISSING y no se vuelve a intentar */
    private static final Set<String> FAILED = new HashSet<>();
    // Texturas de npc en ESPERA: nombre minúscula → tick en que empezó a esperar. Al vencer
    // NPC_WAIT_TICKS se da por perdida y se responde MISSING — un PNG que nunca llega no deja al
    // NPC mudo para siempre.
    private static final Map<String, Integer> WAITING = new HashMap<>();
    private static final int NPC_WAIT_TICKS = 100;   // 5 s
    private static int ticks = 0;

    private static final int MAX = 1000;
    // Esquinas de la imagen (centradas en el origen); se rotan en su plano según esté cada partícula
    private static final Vector3f[] CORNERS = {
        new Vector3f(-1, -1, 0), new Vector3f(-1, 1, 0), new Vector3f(1, 1, 0), new Vector3f(1, -1, 0)
    };

    private SpriteFx() {}

    /** Tiempo de las partículas, en ticks — el que trae el `life`. */
    static float now() {
        return ticks;
    }

    /** Crea una partícula. Si llegamos al tope, se descarta la MÁS VIEJA para que nunca falte la nueva. */
    static void add(Sprite s) {
        // The cap counts insertion order, so the sprite added earliest is dropped even if it has
        // life left. `remove(0)` shifts the whole list, costing up to 1000 moves.
        if (LIVE.size() >= MAX) LIVE.remove(0);
        LIVE.add(s);
    }

    // Textura de NPC que YA NO puede llegar: MISSING. También lo que se da por perdido tras esperar
    // NPC_WAIT_TICKS. Así el NPC no se queda mudo esperando un PNG que no llegará.
    public static final ResourceLocation MISSING =
            EvsaTec.id("styletex/__missing__");

    /**
     * Textura para dibujar un NPC. Como {@link #texture} PERO con otro fallback: si el nombre
     * corresponde a un PNG que todavía NO está cargado, devuelve {@code null} y el llamador
     * reintenta el siguiente frame, hasta que aparezca o venza la espera. Si el nombre no existe,
     * falló al cargar o tardó demasiado, devuelve {@link #MISSING}.
     */
    @Nullable
    public static ResourceLocation npcTexture(String fileName) {
        // An empty name gives MISSING here, while `texture` returns null for it.
        if (fileName == null || fileName.isEmpty()) return MISSING;
        String n = fileName.toLowerCase(Locale.ROOT);
        ResourceLocation have = texture(n);
        if (have != null) {
            WAITING.remove(n);   // llego: se deja de contar
            return have;
        }
        if (FAILED.contains(n)) return MISSING;                  // corrupta: no volverá a llegar
        JsonObject styles = ClientAssets.index().getAsJsonObject("styles");
        JsonObject tex = styles == null ? null : styles.getAsJsonObject("textures");
        if (LOADING.containsKey(n) || (tex != null && tex.has(n))) {
            // Existe (cargándose o por cargarse): hay que esperarlo, pero solo el tiempo razonable.
            // Si no llega en NPC_WAIT_TICKS se da por perdida y se responde MISSING.
            int since = WAITING.computeIfAbsent(n, k -> ticks);
            // The wait is counted from the first call that found the name pending. At 20 client
            // ticks per second, 100 ticks is 5 s. After that, MISSING keeps being returned until
            // the texture arrives or the maps are cleared.
            if (ticks - since > NPC_WAIT_TICKS) return MISSING;
            return null;
        }
        return MISSING;   // no existe: no va a aparecer, usar el de respaldo
    }

    /**
     * Textura de un estilo, por su nombre en el índice de assets. Soporta también un recurso
     * explícito {@code namespace:ruta}. Las texturas relativas no se leen desde el classpath del
     * cliente: salen de los assets según el índice. La primera vez que se pide un nombre lee el PNG
     * en un worker y devuelve {@code null}; cuando ya hay {@link DynamicTexture} en la GPU, las
     * consultas siguientes devuelven su {@link ResourceLocation}.
     * {@code null} = aún no (o no se pudo): no se dibuja hasta que esté lista.
     */
    @SuppressWarnings("resource") // la textura queda viva para el cliente: se conserva en LOADED (se cierra en forgetTextures)
    @Nullable
    public static ResourceLocation texture(String name) {
        if (name == null || name.isEmpty()) return null;
        // An explicit resource bypasses the index, the lower-casing and all the load bookkeeping.
        if (name.contains(":")) return ResourceLocation.m_135820_(name);
        // índice recargado: las rutas pueden haber cambiado — adiós texturas viejas
        if (ClientAssets.transfer() != texturesOf) {
            forgetTextures();
            texturesOf = ClientAssets.transfer();
        }
        String n = name.toLowerCase(Locale.ROOT);
        ResourceLocation have = TEXTURES.get(n);
        if (have != null) return have;
        if (LOADING.containsKey(n)) return null;               // cargándose en otro hilo
        JsonObject index = ClientAssets.index();
        JsonObject styles = index.getAsJsonObject("styles");
        JsonObject tex = styles == null ? null : styles.getAsJsonObject("textures");
        String key = tex == null || !tex.has(n) ? null : tex.get(n).getAsString();
        Path file = key == null ? null : ClientAssets.file(key);
        // An unknown name or a missing file is not added to FAILED, so every later call repeats
        // this lookup and returns null again.
        if (file == null) return null;
        LOADING.put(n, Boolean.TRUE);
        // This generation stamp travels into both main-thread callbacks. Results from an older
        // generation are discarded there.
        int forList = texturesOf;                              // si cambia mientras carga, el resultado sobra
        // The PNG is read on a worker thread. Every touch of the maps happens back on the main
        // thread through `Minecraft.execute`, because none of these collections are synchronized.
        Util.m_183992_().execute(() -> {
            final byte[] bytes;
            try {
                bytes = Files.readAllBytes(file);
            } catch (Exception e) {
                EvsaTec.LOGGER.warn("[Estilos] no se pudo leer la textura {}: {}", n, e.toString());
                // marcar fallo en el hilo principal: si no, el estilo quedaría pidiéndola en bucle
                Minecraft.m_91087_().execute(() -> {
                    if (forList != texturesOf) return;   // ya invalidadas: las rutas no valen
                    LOADING.remove(n);
                    FAILED.add(n);
                });
                return;
            }
            Minecraft.m_91087_().execute(() -> {
                // Si cambiaron las texturas mientras se leía ESTA, o se recargó el índice (cambiando
                // el transfer), el resultado no vale: registrarlo resucitaría un PNG viejo
                if (forList != texturesOf || ClientAssets.transfer() != forList)
                    return;
                // `forgetTextures` may have cleared LOADING, or another load may have registered
                // the name already. In either case the bytes are dropped before any DynamicTexture
                // exists, so nothing is left to close.
                if (!LOADING.containsKey(n) || TEXTURES.containsKey(n)) return;
                try {
                    DynamicTexture dyn = new DynamicTexture(NativeImage.m_271751_(bytes));
                    // id estable con prefijo propio, sin caracteres raros
                    ResourceLocation id = EvsaTec.id(
                            "styletex/" + n.replaceAll("[^a-z0-9_.-]", "_"));
                    Minecraft.m_91087_().m_91097_().m_118495_(id, dyn);
                    // Las que llevan _suave se suavizan al agrandarse (filtrado bilineal, sin mipmaps).
                    // Las no-_suave quedan en píxel exacto
                    if (n.contains("_suave")) dyn.m_117960_(true, false);
                    LOADED.put(n, dyn);   // conservada para cerrarla al recargar el índice
                    TEXTURES.put(n, id);
                } catch (Exception e) {
                    EvsaTec.LOGGER.warn("[Estilos] la textura {} no es un PNG valido: {}",
                            n, e.toString());
                    LOADING.remove(n);
                    FAILED.add(n);   // corrupta: no volverá a llegar, usar el del respaldo
                }
            });
        });
        return null;   // todavía cargándose: la siguiente consulta la encontrará lista
    }

    /**
     * Tamaño en PÍXELES del PNG con el que se dibuja ESA textura (la misma que cargó {@link #texture}),
     * o {@code null} si aún no está lista.
     */
    @Nullable
    public static int[] textureSize(String name) {
        if (name == null) return null;
        // Only PNGs loaded through the index are found. Explicit `namespace:path` names always
        // give null.
        DynamicTexture dyn = LOADED.get(name.toLowerCase(Locale.ROOT));
        NativeImage px = dyn == null ? null : dyn.m_117991_();
        return px == null ? null : new int[]{px.m_84982_(), px.m_85084_()};
    }

    /**
     * Olvida las texturas de los estilos (al cambiar el índice de assets o al salir del mundo):
     * libera las {@link DynamicTexture} cargadas y limpia los mapas de carga.
     */
    static void forgetTextures() {
        // This must run before TEXTURES is cleared, because it matches sprites by the ids stored
        // there. Sprites using an explicit `namespace:path` texture survive.
        LIVE.removeIf(sp -> TEXTURES.containsValue(sp.tex));   // no dibujar con una referencia que se va a cerrar
        for (DynamicTexture tex : LOADED.values()) {
            // Cada cierre va en su try: una textura que falle al cerrarse no impide cerrar las demás.
            try { tex.close(); } catch (RuntimeException e) {
                EvsaTec.LOGGER.debug("[Estilos] cerrar textura: {}", e.toString());
            }
        }
        LOADED.clear();
        TEXTURES.clear();
        LOADING.clear();
        FAILED.clear();
        WAITING.clear();
    }

    // ── Simulación ────────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Counting only the END phase advances `ticks` once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        ticks++;
        if (LIVE.isEmpty()) return;
        // Vida limitada: una partícula que ya superó su vida desaparece
        Iterator<Sprite> it = LIVE.iterator();
        while (it.hasNext()) {
            Sprite s = it.next();
            // `born` may be fractional. A sprite is removed on the first tick where more than
            // `life` ticks have passed, so `life` 0 still survives into the next tick.
            if (ticks - s.born > s.life) it.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (LIVE.isEmpty() && !SnowFx.any() && !SceneShapes.any())) return;
        // When sprites go on top, this pass also skips snow and scene shapes. `drawLate` draws all
        // three.
        if (RealmRender.spritesOnTop()) return;   // se dibujan encima de todo, en drawLate
        var m = e.getPoseStack().m_85850_().m_252922_();
        draw(m, e.getCamera(), e.getPartialTick());
    }

    /** Dibuja las sprites al final de la pasada, encima de todo. */
    public static void drawLate(Matrix4f m, Camera cam, float pt) {
        if (!LIVE.isEmpty() || SnowFx.any() || SceneShapes.any()) draw(m, cam, pt);
    }

    private static void draw(Matrix4f pose, Camera camera, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // Sin mundo no hay dónde dibujarlas: lo que había se va
            LIVE.clear();
            return;
        }
        Vec3 cam = camera.m_90583_();
        Quaternionf camRot = camera.m_253121_();
        float time = ticks + pt;

        // Partículas copia-iguales (misma textura + misma mezcla) se dibujan juntas, en UN lote
        Map<String, List<Sprite>> groups = new HashMap<>();
        // Grouping uses a HashMap, so the order in which groups are drawn is not fixed. With depth
        // writes off, overlapping sprites from different groups may blend in either order.
        for (Sprite s : LIVE) groups.computeIfAbsent(s.tex + (s.glow ? "#g" : "#n"), k -> new ArrayList<>()).add(s);

        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // The depth test still hides sprites behind terrain. Not writing depth keeps translucent
        // sprites from clipping one another.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        try {
            for (List<Sprite> list : groups.values()) {
                Sprite first = list.get(0);
                RenderSystem.setShaderTexture(0, first.tex);
                if (first.glow) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE);   // aditiva: brillan, se funden sin cuadro
                else RenderSystem.defaultBlendFunc();
                BufferBuilder buf = Tesselator.m_85913_().m_85915_();
                buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                int n = 0;
                for (Sprite s : list) {
                    float age = time - s.born;
                    if (age < 0 || age > s.life) continue;
                    Vec3 pos = position(mc, s, age, pt);
                    if (pos == null) continue;               // sin posición: no se dibuja
                    // The floor of 1 avoids dividing by zero when `life` is 0.
                    float k = age / Math.max(1f, s.life);    // avance por vida [0..1]
                    // Desvanecer: aparece con una rampa corta y BAJA HACIA EL FINAL DE SU VIDA.
                    // Las que no se desvanecen quedan siempre a tope.
                    float a = s.alpha * (s.fade ? Math.min(1f, age / 3f) * (1f - k * k) : 1f);
                    if (a <= 0.01f) continue;
                    // Tamaño: con desvanecer nace al 60 % y crece hasta el tamaño base; `sizeEnd`
                    // lo escala linealmente a lo largo de la vida, en proporción al tamaño base.
                    float size = s.size * (s.fade ? 0.6f + 0.4f * Math.min(1f, age / 4f) : 1f);
                    // With `sizeEnd` 2, the sprite halfway through its life is drawn at 1.5 times
                    // the base size.
                    if (s.sizeEnd != 1f) size *= 1f + (s.sizeEnd - 1f) * k;
                    // Rumbo del vuelo: las ORBITALES y las PLANAS conservan su rotación propia
                    float roll = (s.align && !s.orbit && !s.flat) ? alignRoll(s, age, camRot) : s.rot + s.rotSpeed * age;
                    // Tira de frames: la imagen se recorre EN VERTICAL (un frame a la vez), v0→v1
                    float v0 = 0f, v1 = 1f;
                    if (s.frames > 1) {
                        // Con cadencia: avanza con el TIEMPO VIVIDO; sin cadencia: espacia los frames
                        // a lo largo de su vida.
                        int frame = s.fps > 0 ? (int) (age / 20f * s.fps) % s.frames
                                : Math.min(s.frames - 1, (int) (k * s.frames));
                        v0 = frame / (float) s.frames;
                        v1 = (frame + 1) / (float) s.frames;
                    }
                    quad(buf, pose, camRot, (float) (pos.f_82479_ - cam.f_82479_), (float) (pos.f_82480_ - cam.f_82480_),
                            (float) (pos.f_82481_ - cam.f_82481_), size, roll, s.rgb, a, s.flat, v0, v1);
                    n++;
                }
                // Lote sin partículas visibles: se añade un cuadro invisible y lejano para no subirlo vacío
                if (n == 0) {
                    // This quad has size 0 and alpha 0, placed 10000 blocks below the camera, so
                    // the batch always holds one quad before it is uploaded.
                    quad(buf, pose, camRot, 0, -10000f, 0, 0f, 0f, 0, 0f, false, 0f, 1f);
                }
                BufferUploader.m_231202_(buf.m_231175_());
            }
        } finally {
            // Blend, depth-write and cull state are restored even if a quad throws. The shader and
            // shader texture are left as set.
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
        // Las figuras de escena y la nieve se dibujan en esta misma pasada, después de las sprites.
        SceneShapes.draw(pose, camera, pt);
        SnowFx.draw(pose, camera, pt);
    }

    /** Roll hacia donde vuela, visto desde la cámara, con la gravedad descontada a la velocidad
     * ACTUAL. Sin velocidad no hay rumbo y se queda con su rotación. */
    private static float alignRoll(Sprite s, float age, Quaternionf camRot) {
        // Only gravity is applied to the starting velocity here. Drag is left out.
        Vector3f v = new Vector3f((float) s.vx, (float) (s.vy - s.gravity * age), (float) s.vz);
        // This threshold means a speed below 1e-4 blocks per tick.
        if (v.lengthSquared() < 1e-8f) return s.rot;
        // The conjugate takes the velocity into camera space, so the angle is measured in the
        // screen plane.
        v.rotate(new Quaternionf(camRot).conjugate());
        return (float) Math.atan2(-v.y, -v.x);
    }

    /** Punto actual de la partícula: caída libre, o flotando en su sitio respecto a su anclaje. */
    @Nullable
    private static Vec3 position(Minecraft mc, Sprite s, float age, float pt) {
        if (!s.orbit) {
            // Gravedad + FRENO exponencial: la distancia recorrida es la serie geométrica
            // Σ v·driftʲ = v·(1-driftᵃᵍᵉ)/(1-drift), que se planta en v/(1-drift). Así "se frena hasta
            // parar" sin simular por frames.
            double gy = 0.5 * s.gravity * age * age;
            double travel = s.drag < 1f
                    ? (1.0 - Math.pow(s.drag, age)) / (1.0 - s.drag) : age;
            return new Vec3(s.x + s.vx * travel, s.y + s.vy * travel - gy, s.z + s.vz * travel);
        }
        // Adherida: rodea a su entidad. X,Z en vuelta de radio `radius` a partir del ángulo inicial;
        // Y = altura + un vaivén vertical.
        Entity ent = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(s.anchor);
        double cx, cy, cz;
        if (ent != null) {
            // posición de la entidad interpolada con `pt` entre el tick anterior y el actual
            cx = ent.f_19854_ + (ent.m_20185_() - ent.f_19854_) * pt;
            cy = ent.f_19855_ + (ent.m_20186_() - ent.f_19855_) * pt;
            cz = ent.f_19856_ + (ent.m_20189_() - ent.f_19856_) * pt;
        } else {
            // La entidad ya no existe: giran en torno a la posición guardada de la partícula
            cx = s.x; cy = s.y; cz = s.z;
        }
        // `spinRad` is in radians per second, so ticks are divided by 20.
        float ang = s.angle0 + s.spinRad * age / 20f;   // giro en rad/s, con age en ticks
        // At 0.15 rad per tick, one bob cycle is about 42 ticks (≈2.1 s). Offsetting by `angle0`
        // keeps sprites at different angles from bobbing in step.
        double bob = s.height + Math.sin(age * 0.15f + s.angle0) * s.bob;
        // El centro de vuelta se desplaza por `ox/oz`
        return new Vec3(cx + s.ox + Math.cos(ang) * s.radius,
                cy + bob,
                cz + s.oz + Math.sin(ang) * s.radius);
    }

    /**
     * Un cuadrilátero orientado a la cámara. {@code flat} lo pone en horizontal (plano que rota en su
     * propio plano); {@code roll} (radianes) lo gira sobre su plano. {@code v0/v1} recortan la franja
     * vertical de la textura (tira de frames).
     */
    private static void quad(BufferBuilder buf, Matrix4f pose, Quaternionf camRot, float cx, float cy, float cz,
                             float size, float roll, int rgb, float alpha, boolean flat, float v0, float v1) {
        // `rgb` is read as 0xRRGGBB. Any higher byte is ignored, and alpha comes in separately.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float sin = (float) Math.sin(roll), cos = (float) Math.cos(roll);
        // UV (u, v local 0..1 de la imagen); la v se mapea a la franja [v0,v1] de la textura.
        float[][] uv = {{1, 1}, {1, 0}, {0, 0}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            Vector3f c = CORNERS[i];
            float cxr = c.x * cos - c.y * sin, cyr = c.x * sin + c.y * cos;
            // Plana: el cuadrado va en el plano horizontal, girado antes por `roll`. Parada: de frente
            // a la cámara
            Vector3f v = flat ? new Vector3f(cxr, 0, cyr) : new Vector3f(cxr, cyr, 0);
            if (!flat) v.rotate(camRot);
            // The corners span -1..1, so `size` is half the edge. A size of 0.5 draws a 1-block
            // quad.
            v.mul(size);
            // Positions are relative to the camera, which keeps the floats small far from the
            // world origin.
            buf.m_252986_(pose, cx + v.x, cy + v.y, cz + v.z)
                    .m_7421_(uv[i][0], v0 + (v1 - v0) * uv[i][1]).m_85950_(r, g, b, alpha).m_5752_();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing everything first also drops sprites with explicit textures, which
        // `forgetTextures` would keep.
        LIVE.clear();   // las partículas pertenecen a su mundo; al volver tocan nuevas
        forgetTextures();
    }
}
