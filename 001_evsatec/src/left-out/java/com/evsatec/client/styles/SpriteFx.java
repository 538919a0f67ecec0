package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.client.assetsync.ClientAssets;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sprites de los efectos de los estilos del servidor. Cada sprite es una imagen
 * que mira siempre a la cámara, con una textura recibida en el paquete de assets,
 * y se mueve en órbita alrededor de una entidad o en caída con gravedad.
 * Corre solo en el cliente.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SpriteFx {

    private SpriteFx() {
    }

    /**
     * Fall mode uses x, y, z, the velocity and gravity. Orbit mode uses anchor, angle0, radius,
     * height, spinRad and bob, and x, y, z is the centre when the anchor entity is not found. born
     * is a value of now() and life is measured in ticks.
     */
    static final class Sprite {
        ResourceLocation tex;
        boolean glow;
        boolean orbit;
        double x, y, z;          // origen en mundo (modo caída)
        double vx, vy, vz;       // velocidad por tick (modo caída)
        float gravity;
        int anchor = -1;         // entidad a la que sigue (-1 = punto fijo)
        float angle0, radius, height, spinRad, bob; // modo orbita
        float size;
        int rgb;
        float alpha = 1f;
        float born;
        int life;
        boolean fade = true;
        float rot, rotSpeed;
    }

    /**
     * Cap on live sprites. When it is reached, add() drops the oldest one.
     */
    private static final int MAX = 700;
    private static final List<Sprite> LIVE = new ArrayList<>();
    private static final java.util.Map<String, ResourceLocation> TEXTURES = new java.util.HashMap<>();
    /** Texturas registradas por nombre, a cerrar al olvidarlas. */
    private static final java.util.Map<String, net.minecraft.client.renderer.texture.DynamicTexture> LOADED = new java.util.HashMap<>();
    /** Nombres cuya carga ya se pidió: true = en camino o ya registrada. */
    private static final java.util.Map<String, Boolean> LOADING = new java.util.HashMap<>();
    /** Nombres cuyos bytes no se pudieron leer o cuyo PNG no es valido. */
    private static final Set<String> FAILED = new HashSet<>();
    /** Desde que tick cada textura de NPC viene esperando a estar lista. Pasado
     *  NPC_WAIT_TICKS se resuelve como sin textura en vez de esperar siempre. */
    private static final java.util.Map<String, Integer> WAITING = new java.util.HashMap<>();
    /**
     * At the usual 20 client ticks per second this is about 5 seconds.
     */
    private static final int NPC_WAIT_TICKS = 100;
    private static int ticks;
    /** Transferencia de assets a la que pertenece lo registrado en TEXTURES. */
    private static int texturesOf = Integer.MIN_VALUE;

    /**
     * Client tick counter. Sprite ages are measured against it, so born must come from here.
     */
    static float now() {
        return ticks;
    }

    /**
     * Sprites are kept in insertion order, so index 0 is the oldest. The list never holds more
     * than MAX.
     */
    static void add(Sprite s) {
        if (LIVE.size() >= MAX) {
            LIVE.remove(0);
        }
        LIVE.add(s);
    }

    /** Textura que se da a los NPCs cuando la real no existe, falló o no llegó a tiempo. */
    public static final ResourceLocation MISSING = EvsaTec.id("styletex/__missing__");

    /**
     * Textura de una clave de las imagenes del paquete para las armaduras de los
     * NPCs.
     *  - con textura lista: esa, y se limpia su marca de espera.
     *  - nombre vacio, clave no declarada o fallida: {@link #MISSING}.
     *  - en camino o declarada pero aun no lista: null mientras no se superen
     *    {@link #NPC_WAIT_TICKS} de espera; despues {@link #MISSING}.
     */
    @org.jetbrains.annotations.Nullable
    public static net.minecraft.resources.ResourceLocation npcTexture(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return MISSING;
        }
        // Lowercased the same way texture() does, so both use the same keys in the maps.
        String n = fileName.toLowerCase(java.util.Locale.ROOT);
        // Ya lista.
        net.minecraft.resources.ResourceLocation have = texture(n);
        if (have != null) {
            WAITING.remove(n);
            return have;
        }
        if (FAILED.contains(n)) {
            return MISSING;
        }
        // ¿Se espera?: esta en camino, o el paquete la declara y aun no llega.
        com.google.gson.JsonObject styles = com.evsatec.client.assetsync.ClientAssets.index().getAsJsonObject("styles");
        com.google.gson.JsonObject tex = styles == null ? null : styles.getAsJsonObject("textures");
        if (!LOADING.containsKey(n) && (tex == null || !tex.has(n))) {
            return MISSING;
        }
        // Espera acotada: se cuenta desde la primera consulta sin textura, y pasado
        // el plazo se resuelve como sin textura (MISSING) en vez de quedarse en null.
        int since = WAITING.computeIfAbsent(n, k -> ticks);
        // The mark is not cleared here. After expiry this keeps returning MISSING until the
        // texture becomes ready or forgetTextures() runs.
        if (ticks - since > NPC_WAIT_TICKS) {
            return MISSING;
        }
        return null;
    }

    /**
     * Textura por su nombre lógico, registrada en el manager de texturas con el
     * PNG recibido. La primera consulta devuelve null y pide la carga; los bytes
     * se leen fuera del hilo principal y la textura queda lista en una consulta
     * posterior. Nombres con namespace ("namespace:ruta") se toman tal cual como
     * textura ya existente.
     */
    @org.jetbrains.annotations.Nullable
    static ResourceLocation texture(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (name.contains(":")) {
            // Nombre con namespace: se toma tal cual como textura existente.
            return net.minecraft.resources.ResourceLocation.m_135820_(name);
        }
        // Con otra transferencia de assets lo registrado quedo obsoleto y se
        // suelta antes de resolver.
        if (com.evsatec.client.assetsync.ClientAssets.transfer() != texturesOf) {
            // Has to run before the lookups below, or they would return ids and states from the
            // old transfer.
            forgetTextures();
            texturesOf = com.evsatec.client.assetsync.ClientAssets.transfer();
        }
        String n = name.toLowerCase(java.util.Locale.ROOT);
        ResourceLocation have = TEXTURES.get(n);
        if (have != null) {
            return have;
        }
        // The flag stays set after a successful registration, so a name is only queued again after
        // a read or decode failure or after forgetTextures().
        if (LOADING.containsKey(n)) {
            return null;
        }
        JsonObject styles = ClientAssets.index().getAsJsonObject("styles");
        JsonObject tex = styles == null ? null : styles.getAsJsonObject("textures");
        String key = tex != null && tex.has(n) ? tex.get(n).getAsString() : null;
        Path file = key == null ? null : ClientAssets.file(key);
        // Nothing is marked as loading here, so every later call repeats this lookup.
        if (file == null) {
            return null;
        }
        LOADING.put(n, Boolean.TRUE);
        // Captured so callbacks from an older transfer can tell they are stale.
        int forList = texturesOf;
        // Lectura en segundo plano; el registro se hace en el hilo del cliente.
        Util.m_183992_().execute(() -> {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file);
            } catch (Exception e) {
                EvsaTec.LOGGER.warn("[Estilos] no se pudo leer la textura {}: {}", n, e.toString());
                // The maps are only touched on the client thread, so the failure is recorded there
                // too.
                Minecraft.m_91087_().execute(() -> {
                    if (forList != texturesOf) {
                        return;
                    }
                    LOADING.remove(n);
                    FAILED.add(n);
                });
                return;
            }
            Minecraft.m_91087_().execute(() -> {
                // Se descarta si entretanto cambio la transferencia o ya se registro.
                if (forList != texturesOf || ClientAssets.transfer() != forList || !LOADING.containsKey(n)
                        || TEXTURES.containsKey(n)) {
                    return;
                }
                try {
                    NativeImage img = NativeImage.m_271751_(bytes);
                    // Each character outside a-z, 0-9, '_', '.' and '-' becomes '_'. For example
                    // "fx/aura fire.png" gives "styletex/fx_aura_fire.png".
                    ResourceLocation id = EvsaTec.id("styletex/" + n.replaceAll("[^a-z0-9_.-]", "_"));
                    DynamicTexture dyn = new DynamicTexture(img);
                    Minecraft.m_91087_().m_91097_().m_118495_(id, dyn);
                    LOADED.put(n, dyn);
                    TEXTURES.put(n, id);
                } catch (Exception e) {
                    EvsaTec.LOGGER.warn("[Estilos] la textura {} no es un PNG valido: {}", n, e.toString());
                    LOADING.remove(n);
                    FAILED.add(n);
                }
            });
        });
        return null;
    }

    /** Quita los sprites que usaban texturas registradas, cierra esas texturas y
     *  olvida todo el estado de carga. */
    static void forgetTextures() {
        // Has to run before TEXTURES is cleared, because the match is done against its values.
        // Sprites whose texture was given with a namespace are kept.
        LIVE.removeIf(sp -> TEXTURES.containsValue(sp.tex));
        for (DynamicTexture tex : LOADED.values()) {
            try {
                tex.close();
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.debug("[Estilos] cerrar textura: {}", e.toString());
            }
        }
        LOADED.clear();
        TEXTURES.clear();
        LOADING.clear();
        FAILED.clear();
        WAITING.clear();
    }

    // === Simulacion ======================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END is handled, so the counter advances once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ticks++;
        if (LIVE.isEmpty()) {
            return;
        }
        Iterator<Sprite> it = LIVE.iterator();
        while (it.hasNext()) {
            Sprite s = it.next();
            // A sprite lives while its age is at most life ticks. It is removed on the first tick
            // past that.
            if (ticks - s.born > s.life) {
                it.remove();
            }
        }
    }

    // === Render ==========================================================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || LIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded there is nothing to anchor or draw, so pending sprites are
        // discarded.
        if (mc.f_91073_ == null) {
            LIVE.clear();
            return;
        }
        float pt = event.getPartialTick();
        Camera cam = event.getCamera();
        net.minecraft.world.phys.Vec3 c = cam.m_90583_();
        Quaternionf rot = cam.m_253121_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        float time = ticks + pt;

        // One draw per texture and blend mode. The texture and blend function are set once per
        // group, so sprites that differ in either cannot share a buffer.
        java.util.Map<String, java.util.List<Sprite>> groups = new java.util.HashMap<>();
        for (Sprite s : LIVE) {
            groups.computeIfAbsent(s.tex + (s.glow ? "#g" : "#n"), k -> new java.util.ArrayList<>()).add(s);
        }

        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so translucent sprites don't cut holes in each other.
        RenderSystem.depthMask(false);
        // Rolled quads can show either face, so culling stays off while drawing.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        try {
            for (java.util.List<Sprite> list : groups.values()) {
                Sprite first = list.get(0);
                RenderSystem.setShaderTexture(0, first.tex);
                if (first.glow) {
                    // Glow sprites blend additively (source times alpha, plus destination) and
                    // brighten what lies behind them.
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                } else {
                    RenderSystem.defaultBlendFunc();
                }
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                int n = 0;
                for (Sprite s : list) {
                    float age = time - s.born;
                    // Ages use the partial tick, so a sprite born later than the current time gets
                    // a negative age and is skipped.
                    if (age < 0f || age > s.life) {
                        continue;
                    }
                    net.minecraft.world.phys.Vec3 p = position(mc, s, age, pt);
                    if (p == null) {
                        continue;
                    }
                    // Fade-in over 3 ticks, then alpha falls with the square of life progress.
                    // Example: life 20 and age 10 give k 0.5, so alpha is 0.75 of s.alpha.
                    float k = age / Math.max(1f, s.life);
                    float a = s.alpha * (s.fade ? Math.min(1f, age / 3f) * (1f - k * k) : 1f);
                    if (a <= 0.01f) {
                        continue;
                    }
                    // Fading sprites grow from 60% to full size over 4 ticks. At age 2 they are at
                    // 80%.
                    float size = s.size * (s.fade ? 0.6f + 0.4f * Math.min(1f, age / 4f) : 1f);
                    // Positions are passed relative to the camera.
                    quad(bb, m, rot, (float) (p.f_82479_ - c.f_82479_),
                            (float) (p.f_82480_ - c.f_82480_), (float) (p.f_82481_ - c.f_82481_),
                            size, s.rot + s.rotSpeed * age, s.rgb, a);
                    n++;
                }
                if (n == 0) {
                    // Grupo sin sprites visibles: se emite un quad degenerado, totalmente
                    // transparente y muy bajo el suelo, para que el buffer no quede vacio
                    // al subirlo.
                    quad(bb, m, rot, 0f, -10000f, 0f, 0f, 0f, 0, 0f);
                }
                BufferUploader.m_231202_(bb.m_231175_());
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /** Posicion en mundo de un sprite a su edad exacta. */
    @org.jetbrains.annotations.Nullable
    private static net.minecraft.world.phys.Vec3 position(Minecraft mc, Sprite s, float age, float pt) {
        if (!s.orbit) {
            // Caída: movimiento uniforme más gravedad (y baja al cuadrado del tiempo).
            double g = 0.5 * s.gravity * age * age;
            return new net.minecraft.world.phys.Vec3(
                    s.x + s.vx * age, s.y + s.vy * age - g, s.z + s.vz * age);
        }
        // With anchor -1 or an entity that is not in the level, the orbit centres on the stored
        // fixed point.
        net.minecraft.world.entity.Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(s.anchor);
        double cx, cy, cz;
        if (e != null) {
            // Interpolated by the partial tick so the orbit follows the entity smoothly between
            // ticks.
            cx = e.f_19854_ + (e.m_20185_() - e.f_19854_) * pt;
            cy = e.f_19855_ + (e.m_20186_() - e.f_19855_) * pt;
            cz = e.f_19856_ + (e.m_20189_() - e.f_19856_) * pt;
        } else {
            cx = s.x;
            cy = s.y;
            cz = s.z;
        }
        // spinRad is in radians per second, so age is divided by 20 ticks. Example: spinRad π is
        // half a turn each 20 ticks.
        float a = s.angle0 + s.spinRad * age / 20f;
        // The bob advances 0.15 rad per tick, a period of about 42 ticks. angle0 shifts the phase
        // so sprites on one orbit don't bob together.
        double h = s.height + Math.sin(age * 0.15f + s.angle0) * s.bob;
        return new net.minecraft.world.phys.Vec3(
                cx + Math.cos(a) * s.radius, cy + h, cz + Math.sin(a) * s.radius);
    }

    private static final Vector3f[] CORNERS = {
            new Vector3f(-1f, -1f, 0f), new Vector3f(-1f, 1f, 0f),
            new Vector3f(1f, 1f, 0f), new Vector3f(1f, -1f, 0f)
    };

    /**
     * Corners are ±1, so size is the half-width: size 0.5 draws a 1×1 block quad.
     */
    private static void quad(BufferBuilder bb, Matrix4f m, Quaternionf rot,
                             float x, float y, float z, float size, float roll, int rgb, float a) {
        // Only the low 24 bits are read. Transparency comes only from the a argument.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float sin = (float) Math.sin(roll), cos = (float) Math.cos(roll);
        // The corners with y = +1 get v = 0, so the top of the image is at the top of the quad.
        float[][] uv = {{1f, 1f}, {1f, 0f}, {0f, 0f}, {0f, 1f}};
        for (int i = 0; i < 4; i++) {
            // Roll is applied in the quad plane before the camera rotation, so the quad still
            // faces the camera.
            Vector3f v = new Vector3f(CORNERS[i].x() * cos - CORNERS[i].y() * sin,
                    CORNERS[i].x() * sin + CORNERS[i].y() * cos, 0f);
            v.rotate(rot);
            v.mul(size);
            bb.m_252986_(m, x + v.x(), y + v.y(), z + v.z())
                    .m_7421_(uv[i][0], uv[i][1]).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /** Al salir se descartan los sprites y las texturas. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Sprites are cleared first. forgetTextures() would otherwise only remove the ones using
        // registered textures.
        LIVE.clear();
        forgetTextures();
    }
}
