package com.evsatec.client.realms;

import com.evsatec.EvsaTec;
import com.evsatec.client.styles.SpriteFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.realms.RealmDef;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL30;

/**
 * Dibuja los mundos que estan en la zona visible:
 *
 * <ol>
 *   <li>El SUELO (texturas proyectadas sobre los bloques) y los OBJETOS (items en orbita).
 *   <li>La CUPULA: una esfera, o media esfera, alrededor del realme.
 *   <li>El ESTILO DE IMAGEN: un shader que repinta la imagen entera por zonas.
 * </ol>
 *
 * El suelo que no brilla y los objetos van en AFTER_PARTICLES. La cupula, el suelo que brilla
 * y el estilo salen en AFTER_LEVEL, cuando la imagen ya esta toda pintada.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RealmRender {

    private static final ResourceLocation WHITE_ID = EvsaTec.id("realm/white");

    @Nullable private static ShaderInstance shader;
    private static boolean failed;
    /** Una vez intentado a mano, aunque saliera mal: no reintentar cada frame. */
    private static boolean lazyTried;
    @Nullable private static RenderTarget depthCopy; // copia del ZBUFFER (no del color)
    @Nullable private static RenderTarget scene;     // la imagen tal cual iba (para recoger)
    private static int width, height;
    /** Textura blanca de 1x1 para cuando no hay textura. */
    @Nullable private static DynamicTexture white;
    /** Texturas ya puestas en filtro lineal, con el id de GL que tenian. */
    private static final Map<ResourceLocation, Integer> LINEAR = new HashMap<>();

    // El shader se compilo aparte (no vino del evento): lo cerramos nosotros al recargar.
    private static boolean ownShader;
    /** Las pilas de items ya construidas (una por item y numero), para reusarlas. */
    private static final Map<String, ItemStack> PROP_STACKS = new HashMap<>();
    /** Ultimo error escrito, para no llenar el log si se esta cayendo cada frame. */
    private static long lastError;

    private RealmRender() {}

    /** El shader se compila al cargar recursos. */
    @Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Reset on each shader reload, so a reload tries again after an earlier failure.
            failed = false;
            lazyTried = false;
            // Only a shader compiled here is closed. One handed over by the event isn't closed
            // here.
            if (ownShader && shader != null) shader.close();
            ownShader = false;
            shader = null;
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(), EvsaTec.id("realm_look"),
                                DefaultVertexFormat.f_85817_),
                        s -> shader = s);
            } catch (IOException | RuntimeException ex) {
                // Sin el shader, el suelo, los objetos y la cupula siguen.
                failed = true;
                EvsaTec.LOGGER.error("[Mundos] no cargo el shader de los mundos (se ven sin el estilo de imagen)", ex);
            }
        }
    }

    @Nullable
    private static ShaderInstance shader() {
        // After one attempt here, success or failure, nothing more is tried until the next reload
        // event.
        if (shader != null || failed || lazyTried) return shader;
        // Si el evento de shaders no lo entrego, se compila aqui una sola vez.
        lazyTried = true;
        try {
            shader = new ShaderInstance(Minecraft.m_91087_().m_91098_(),
                    EvsaTec.id("realm_look"), DefaultVertexFormat.f_85817_);
            ownShader = true;
            EvsaTec.LOGGER.info("[Mundos] shader cargado aparte (el evento de shaders de Forge no lo habia entregado)");
        } catch (IOException | RuntimeException ex) {
            failed = true;
            EvsaTec.LOGGER.error("[Mundos] no se pudo cargar el shader de los mundos", ex);
        }
        return shader;
    }

    /** Matrices de vista y proyeccion capturadas en AFTER_PARTICLES, para las pasadas de AFTER_LEVEL. */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static boolean viewValid;

    private static PoseStack viewStack(Camera cam) {
        PoseStack ps = new PoseStack();
        if (viewValid) {
            // The normal matrix is taken from the upper 3x3 of the captured view.
            ps.m_85850_().m_252922_().set(VIEW);
            ps.m_85850_().m_252943_().set(new Matrix3f(VIEW));
        } else {
            // Sin matrices capturadas: se arma la vista con el giro de la camara.
            ps.m_252781_(Axis.f_252529_.m_252977_(cam.m_90589_()));
            // Fallback view: pitch about X, then yaw plus 180 about Y, with no translation,
            // because vertices are already camera-relative.
            ps.m_252781_(Axis.f_252436_.m_252977_(cam.m_90590_() + 180.0F));
        }
        return ps;
    }

    /** La proyeccion capturada si la hay; si no, la del evento. */
    private static Matrix4f worldProjection(RenderLevelStageEvent event) {
        return viewValid ? new Matrix4f(PROJ) : new Matrix4f(event.getProjectionMatrix());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Captured every frame at this stage, even with no realm in sight. onAfterLevel uses
            // them once and then clears the flag.
            VIEW.set(event.getPoseStack().m_85850_().m_252922_());
            PROJ.set(event.getProjectionMatrix());
            viewValid = true;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        // No miro el dial de la config aqui (los props siempre se dibujan): ese dial es del estilo.
        List<RealmClient.Instance> list = RealmClient.visible();
        if (list.isEmpty()) return;
        float pt = event.getPartialTick();
        Camera cam = event.getCamera();

        // El SUELO que no brilla y los OBJETOS, con las mismas matrices que el mundo.
        try {
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                // The ground uses the event's pose, so the model-view stack is set to identity for
                // it. Props are drawn after the restore.
                Runnable restore = worldSpace(new Matrix4f(event.getProjectionMatrix()), false);
                try {
                    for (RealmClient.Instance in : list) drawGround(event.getPoseStack(), cam, level, in, pt, false);
                } finally { restore.run(); }
                for (RealmClient.Instance in : list) drawProps(event.getPoseStack(), cam, level, mc, in, pt);
            }
        } catch (RuntimeException e) {
            error("suelo/objetos", e);
        }
    }

    /** La CUPULA y el ESTILO salen despues de TODO el mundo. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAfterLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        List<RealmClient.Instance> list = RealmClient.visible();
        // With nothing visible the captured matrices are still dropped, so stale ones are never
        // used in a later frame.
        if (list.isEmpty()) { viewValid = false; return; }
        float pt = event.getPartialTick();
        Camera cam = event.getCamera();

        PoseStack view = viewStack(cam);
        Matrix4f proj = worldProjection(event);
        // Las capturadas se gastan aqui: el siguiente frame las vuelve a capturar.
        viewValid = false;

        try {
            // The style goes first, so the glowing ground and the dome drawn after it are not
            // repainted by it.
            looks(event, view, proj, mc, level, list, pt);
        } catch (RuntimeException e) {
            error("shader", e);
        }

        // El SUELO QUE BRILLA y la CUPULA, sobre la imagen ya terminada.
        try {
            // `proj` is the captured projection when available, so these passes line up with what
            // was drawn in AFTER_PARTICLES.
            Runnable restore = worldSpace(proj, true);
            try {
                for (RealmClient.Instance in : list) {
                    drawGround(view, cam, level, in, pt, true);
                    drawDome(view, cam, level, in, pt);
                }
                if (spritesOnTop()) SpriteFx.drawLate(view.m_85850_().m_252922_(), cam, pt);
            } finally {
                restore.run();
            }
        } catch (RuntimeException e) {
            error("suelo que brilla/cupula", e);
        }
    }

    /** Hay algun realme visible con estilo que pide dibujar los sprites encima. */
    public static boolean spritesOnTop() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !GalaxyConfig.client().realmShader || irisInUse(mc)) return false;
        for (RealmClient.Instance in : RealmClient.visible()) {
            RealmDef.Look l = in.def().look;
            // Uses the same 0.003 threshold as the style passes, so sprites go on top only when a
            // style pass actually runs.
            if (l != null && l.spritesOnTop && in.strength * in.layers > 0.003F) return true;
        }
        return false;
    }

    // =========================== El estilo por zonas ===========================

    /** Aplica con el shader el estilo de cada realme cercano sobre la imagen entera, uno tras otro. */
    private static void looks(RenderLevelStageEvent event, PoseStack view, Matrix4f proj,
                               Minecraft mc, ClientLevel level, List<RealmClient.Instance> all, float pt) {
        if (!GalaxyConfig.client().realmShader || irisInUse(mc)) return;
        Camera cam = event.getCamera();
        if (cam == null || !cam.m_90593_() || proj == null
                || !(proj.m00() > 0.01F) || !(proj.m11() > 0.01F)) return; // proyeccion inservible
        Vec3 cp = cam.m_90583_();
        List<Object[]> todo = new java.util.ArrayList<>();
        for (RealmClient.Instance in : all) {
            if (in.def().look == null) continue;
            float s = in.layerStrength(pt);
            if (s <= 0.003F) continue;                                   // entrando/saliendo: no pinta
            Vec3 c = in.center(level, pt);
            float r = in.radius(pt);
            double d = c.m_82554_(cp);
            // Counted from the edge, not the centre. A radius 40 realm is still painted from 136
            // blocks away.
            if (d - r > 96.0) continue;                                  // lejos: no se toca tu imagen
            Vector3f fw = cam.m_253058_();                               // y si te queda A LA ESPALDA, tampoco
            double ahead = (c.f_82479_ - cp.f_82479_) * fw.x() + (c.f_82480_ - cp.f_82480_) * fw.y()
                    + (c.f_82481_ - cp.f_82481_) * fw.z();
            // Skipped only when the camera is outside the realm and its centre sits more than r +
            // 1 blocks behind the camera plane. With r = 10, a centre 12 blocks behind is skipped
            // and one 11 blocks behind is not.
            if (d > r && ahead < -r - 1.0) continue;
            todo.add(new Object[]{in, c, r, s, d});
        }
        if (todo.isEmpty()) return;
        // Sorted by distance, farthest first, so each later pass paints over the earlier ones. A
        // realm whose radius you are inside gets key -1 and goes last, so the one you stand in
        // always ends on top.
        todo.sort((a, b) -> Double.compare(order(b), order(a))); // MAS CERCANO A TUS OJOS LO ULTIMO
        // Clamped to 1..8. A config value of 0 still gives one pass, and a value of 20 gives
        // eight.
        int max = Math.max(1, Math.min(8, GalaxyConfig.client().realmMax));
        // Only the last `max` entries are kept, which after the sort are the nearest ones. Any
        // realm you are inside is always among them.
        if (todo.size() > max) todo = todo.subList(todo.size() - max, todo.size()); // se quedan los MAS CERCANOS

        ShaderInstance sh = shader();
        if (sh == null) return;

        RenderTarget main = mc.m_91385_();
        ensureTargets(main);
        if (depthCopy == null || scene == null) return;
        // Depth is copied once, before the loop. The passes below turn off depth writes, so one
        // copy holds for all of them.
        depthCopy.m_83945_(main);             // copia la profundidad de la imagen principal

        float[] rays = viewRays(proj, view.m_85850_().m_252922_());
        Vector3f fw = rays != null ? new Vector3f(rays[0], rays[1], rays[2]) : cam.m_253058_();
        Vector3f up = rays != null ? new Vector3f(rays[6], rays[7], rays[8]) : cam.m_253028_();
        Vector3f right = rays != null ? new Vector3f(rays[3], rays[4], rays[5]) : new Vector3f(cam.m_252775_()).negate();
        // Fallback tangents. For a standard perspective matrix, m00 = 1 / (aspect * tan(fov/2)),
        // so 1/m00 is the horizontal half-fov tangent.
        float tanX = rays != null ? rays[9] : 1.0F / proj.m00();
        float tanY = rays != null ? rays[10] : 1.0F / proj.m11();
        // Distancia de dibujado del juego, como minimo 16.
        float far = Math.max(16.0F, mc.f_91063_.m_172790_());
        // The clock wraps with the day. Tick 24010 at partial tick 0.5 gives 10.5 / 20 = 0.525 s,
        // so it runs 0..1200 s and then restarts.
        float clock = (level.m_46467_() % 24000L + pt) / 20.0F; // en segundos

        for (Object[] job : todo) {
        RealmClient.Instance in = (RealmClient.Instance) job[0];
        Vec3 c = (Vec3) job[1];
        float r = (Float) job[2];
        float s = (Float) job[3];
        double d = (Double) job[4];
        RealmDef def = in.def();
        RealmDef.Look look = def.look;

        // 1) copia el color de la imagen principal a scene, que es lo que lee el shader.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
        // Each pass copies the current colour again. The shader reads `scene` and writes into
        // `main`, so it never samples the target it draws to, and every realm sees the result of
        // the one drawn before it.
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                scene.f_83915_, scene.f_83916_, GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        // The blit left `scene` bound for drawing, so `main` has to be bound again or the quad
        // would land in the copy.
        main.m_83947_(true);

        // 2) los uniforms y texturas de ESTE realme.
        for (Map.Entry<String, float[]> u : RealmDef.uniforms(look).entrySet())
            set(sh, u.getKey(), u.getValue());
        // Linear filtering is asked for on the LUT and sky textures, but not on the overlay.
        int lut = texId(look.lut, true);
        int overlay = texId(look.overlay, false);
        int sky = texId(look.skyTexture, true);
        // Si falta una textura, se apaga su parte del efecto.
        if (lut < 0) set(sh, "LutAmount", 0.0F);
        if (sky < 0) set(sh, "SkyTex", 0.0F);
        // The overlay amount is forced to 0 only when a name was given and didn't load. With no
        // name at all, the value from the look's uniforms stays.
        if (overlay < 0 && !look.overlay.isEmpty()) set(sh, "OverlayAmount", 0.0F);
        int whiteId = white();
        sh.m_173350_("DiffuseSampler", scene.m_83975_());
        sh.m_173350_("DiffuseDepthSampler", depthCopy.m_83980_());
        // A missing texture is replaced by the white one, so no sampler is left without a texture.
        sh.m_173350_("LutSampler", lut >= 0 ? lut : whiteId);
        sh.m_173350_("OverlaySampler", overlay >= 0 ? overlay : whiteId);
        sh.m_173350_("SkySampler", sky >= 0 ? sky : whiteId);

        // 3) camara y forma del realme
        set(sh, "OutSize", (float) main.f_83915_, (float) main.f_83916_);
        set(sh, "Near", 0.05F);
        set(sh, "Far", far);
        set(sh, "CamFwd", fw.x, fw.y, fw.z);
        set(sh, "CamUp", up.x, up.y, up.z);
        set(sh, "CamRight", right.x, right.y, right.z);
        set(sh, "TanFov", tanX, tanY);
        set(sh, "Center", (float) (c.f_82479_ - cp.f_82479_), (float) (c.f_82480_ - cp.f_82480_),
                (float) (c.f_82481_ - cp.f_82481_));
        // Posicion de la camara modulo 4096, para que el float no pierda precision lejos del origen.
        set(sh, "CamFrac",
                (float) Math.floorMod((long) Math.floor(cp.f_82479_), 4096L) + (float) (cp.f_82479_ - Math.floor(cp.f_82479_)),
                (float) Math.floorMod((long) Math.floor(cp.f_82480_), 4096L) + (float) (cp.f_82480_ - Math.floor(cp.f_82480_)),
                (float) Math.floorMod((long) Math.floor(cp.f_82481_), 4096L) + (float) (cp.f_82481_ - Math.floor(cp.f_82481_)));
        set(sh, "Radius", r);
        set(sh, "Feather", Math.min(def.feather, r * 0.9F));
        // 1 = columna, 0 = esfera.
        set(sh, "Shape", def.column ? 1.0F : 0.0F);
        set(sh, "Height", def.height);
        set(sh, "Strength", s);
        float inside = def.column
                ? (float) net.minecraft.util.Mth.m_14008_((r - Math.hypot(c.f_82479_ - cp.f_82479_, c.f_82481_ - cp.f_82481_)) / 1.0, 0.0, 1.0)
                : (float) net.minecraft.util.Mth.m_14008_((r - d) / 1.0, 0.0, 1.0);
        set(sh, "Inside", inside);
        set(sh, "Clock", clock);

        // Each pass overwrites the whole image, with no blending and no depth test, and the shader
        // mixes in the old colour itself.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableCull();

        quad(sh);
        }
        // Restored once after the loop, because every pass sets the same state.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        main.m_83947_(true);
    }

    /** Direcciones adelante, derecha y arriba, y las tangentes del fov, sacadas de las matrices
     *  ({f, right, up, tanX, tanY}); null si no sirven. */
    @Nullable
    static float[] viewRays(Matrix4f proj, Matrix4f pose) {
        // proj * pose takes world-relative points to clip space, so its inverse takes NDC points
        // back. A determinant that is near zero or not finite means that inverse can't be trusted.
        Matrix4f inv = new Matrix4f(proj).mul(pose);
        if (!Float.isFinite(inv.determinant()) || Math.abs(inv.determinant()) < 1.0e-12F) return null;
        inv.invert();
        Vector3f f = ray(inv, 0.0F, 0.0F);
        Vector3f rx = ray(inv, 1.0F, 0.0F);
        Vector3f ry = ray(inv, 0.0F, 1.0F);
        if (f == null || rx == null || ry == null || f.lengthSquared() < 1.0e-12F) return null;
        f.normalize();
        // `rx` and `ry` are the rays through the right edge and the top edge. Dividing each by its
        // length along `f` scales it to unit forward distance. What is left after subtracting `f`
        // is the side vector, and its length is the tangent of the half fov. For a 90 degree
        // horizontal fov, tx = 1.
        float dx = rx.dot(f), dy = ry.dot(f);
        // A ray that doesn't point forward (NaN included, through the negated test) means the
        // matrices are unusable, so the caller falls back to the camera vectors.
        if (!(dx > 1.0e-6F) || !(dy > 1.0e-6F)) return null;
        Vector3f r = rx.div(dx).sub(f);
        Vector3f u = ry.div(dy).sub(f);
        float tx = r.length(), ty = u.length();
        if (!(tx > 1.0e-4F) || !(ty > 1.0e-4F) || !Float.isFinite(tx) || !Float.isFinite(ty)) return null;
        r.div(tx);
        u.div(ty);
        return new float[]{f.x, f.y, f.z, r.x, r.y, r.z, u.x, u.y, u.z, tx, ty};
    }

    @Nullable
    private static Vector3f ray(Matrix4f inv, float x, float y) {
        // These are the points on the near plane (z = -1) and the far plane (z = 1) at the same
        // NDC x,y. A w near zero would blow up the perspective divide.
        Vector4f near = inv.transform(new Vector4f(x, y, -1.0F, 1.0F));
        Vector4f far = inv.transform(new Vector4f(x, y, 1.0F, 1.0F));
        if (Math.abs(near.w) < 1.0e-9F || Math.abs(far.w) < 1.0e-9F) return null;
        Vector3f d = new Vector3f(far.x / far.w - near.x / near.w,
                far.y / far.w - near.y / near.w,
                far.z / far.w - near.z / near.w);
        return Float.isFinite(d.x) && Float.isFinite(d.y) && Float.isFinite(d.z) ? d : null;
    }

    /** Clave de orden: la distancia al centro, o -1 si estas dentro del radio (va al final). */
    private static double order(Object[] job) {
        double d = (Double) job[4];
        return d < (Float) job[2] ? -1.0 : d;
    }

    /** Un cuadrado a pantalla completa con el shader. */
    private static void quad(ShaderInstance sh) {
        RenderSystem.setShader(() -> sh);
        com.mojang.blaze3d.vertex.BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        b.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
        b.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
        b.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
        b.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
        com.mojang.blaze3d.vertex.BufferUploader.m_231202_(b.m_231175_());
    }

    private static void ensureTargets(RenderTarget main) {
        boolean stencil = main.isStencilEnabled();
        // The targets are rebuilt when the window size changes or when the main target gains or
        // loses stencil.
        if (depthCopy != null && scene != null && width == main.f_83915_ && height == main.f_83916_
                && depthCopy.isStencilEnabled() == stencil) return;
        forget();
        width = main.f_83915_;
        height = main.f_83916_;
        depthCopy = new TextureTarget(width, height, true, Minecraft.f_91002_);
        // La copia de profundidad lleva stencil si la imagen principal lo lleva.
        if (stencil) depthCopy.enableStencil();
        scene = new TextureTarget(width, height, false, Minecraft.f_91002_);
    }

    /** Pone un uniform de 1 a 3 floats; si el shader no lo tiene, no hace nada. */
    private static void set(ShaderInstance sh, String name, float... v) {
        com.mojang.blaze3d.shaders.Uniform u = sh.m_173348_(name);
        if (u == null) return;
        // Only 1 to 3 floats are handled. Any other count is silently ignored.
        switch (v.length) {
            case 1 -> u.m_5985_(v[0]);
            case 2 -> u.m_7971_(v[0], v[1]);
            case 3 -> u.m_5889_(v[0], v[1], v[2]);
            default -> { }
        }
    }

    /** @return el id de GL de la textura (-1 si no hay). */
    private static int texId(String name, boolean linear) {
        if (name == null || name.isEmpty()) return -1;
        ResourceLocation rl = SpriteFx.texture(name);
        if (rl == null) return -1;
        net.minecraft.client.renderer.texture.AbstractTexture tex =
                Minecraft.m_91087_().m_91097_().m_118506_(rl);
        // The GL id stored at filtering time is compared with the current one. A texture that was
        // uploaded again under a new id gets the filter set again, and one never seen (null in the
        // map) is filtered on first use.
        if (linear && !Integer.valueOf(tex.m_117963_()).equals(LINEAR.get(rl))) {
            tex.m_117960_(true, false); // filtro lineal
            LINEAR.put(rl, tex.m_117963_());
        }
        return tex.m_117963_();
    }

    private static int white() {
        if (white == null) {
            com.mojang.blaze3d.platform.NativeImage img = new com.mojang.blaze3d.platform.NativeImage(1, 1, false);
            // -1 sets every bit of the packed pixel, giving opaque white.
            img.m_84988_(0, 0, -1);
            white = new DynamicTexture(img);
            Minecraft.m_91087_().m_91097_().m_118495_(WHITE_ID, white);
        }
        return white.m_117963_();
    }

    // ============================ El mundo 3D ============================

    /** Prepara una pasada en espacio del mundo (matriz de vista, proyeccion y orden de vertices)
     *  y devuelve lo que la deshace. {@code bindMain} vuelve a enlazar la imagen principal. */
    private static Runnable worldSpace(Matrix4f proj, boolean bindMain) {
        Matrix4f prevProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting prevSort = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        // Identity model-view, because the view rotation travels in the pose matrix given to each
        // vertex.
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(proj, VertexSorting.f_276450_);
        if (bindMain) Minecraft.m_91087_().m_91385_().m_83947_(false);
        RenderSystem.depthFunc(515); // GL_LEQUAL
        RenderSystem.colorMask(true, true, true, true);
        // Depth function and colour mask set above are left as they are after the restore.
        return () -> {
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(prevProj, prevSort);
        };
    }

    /**
     * El SUELO: texturas proyectadas sobre los bloques bajo los pies del realme, relativas a la
     * camara. {@code glowPass} separa las normales de las que brillan (mezcla por suma).
     */
    private static void drawGround(PoseStack ps, Camera cam, ClientLevel level,
                                    RealmClient.Instance in, float pt, boolean glowPass) {
        RealmDef def = in.def();
        if (def.ground.isEmpty()) return;
        Vec3 feet = in.feet(level, pt);
        double gy = groundY(level, feet);
        if (Double.isNaN(gy)) return;
        // Se apaga a medida que los pies se alejan del suelo (nada a 6 bloques).
        float lift = (float) net.minecraft.util.Mth.m_14008_(1.0 - (feet.f_82480_ - gy) / 6.0, 0.0, 1.0);
        // Example: feet 3 blocks above the ground gives lift 0.5, so the strength is halved.
        float s = in.layerStrength(pt) * lift;
        if (s <= 0.01F) return;
        Vec3 cp = cam.m_90583_();
        float age = in.age(pt);
        // The ground grows with the realm's current radius against its full radius, clamped to
        // 0..1.
        float grow = net.minecraft.util.Mth.m_14036_(in.radius(pt) / Math.max(0.01F, in.radius), 0.0F, 1.0F);
        Matrix4f m = ps.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        try {
            for (RealmDef.Ground g : def.ground) {
                if (g.glow != glowPass) continue;
                ResourceLocation tex = SpriteFx.texture(g.texture);
                if (tex == null) continue;
                RenderSystem.setShaderTexture(0, tex);
                if (g.glow) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                else RenderSystem.defaultBlendFunc();

                float sec = age / 20.0F;
                float ang = (float) Math.toRadians(g.spin * sec);
                // Capped at 8 blocks. A pulse of 0.5 swings the size between 0.5x and 1.5x, and
                // below 0.05 the layer isn't drawn.
                float rad = Math.min(8.0F, g.radius * grow * (1.0F + g.pulse * net.minecraft.util.Mth.m_14031_(sec * 2.4F)));
                if (rad < 0.05F) continue;
                // Example: fps 10, frames 4, sec 1.35 gives frame 13 % 4 = 1, so v runs 0.25..0.5
                // of the strip.
                int frame = g.frames <= 1 ? 0 : (int) (sec * g.fps) % g.frames;
                float v0 = (float) frame / g.frames;
                float v1 = (float) (frame + 1) / g.frames;
                // g.color is 0xRRGGBB, and its alpha comes from g.alpha, not from the colour.
                float r = ((g.color >> 16) & 0xFF) / 255.0F;
                float gg = ((g.color >> 8) & 0xFF) / 255.0F;
                float b = (g.color & 0xFF) / 255.0F;
                float a = g.alpha * s;

                com.mojang.blaze3d.vertex.BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
                        DefaultVertexFormat.f_85819_);
                projectDecal(bb, m, level, feet.f_82479_, feet.f_82481_, gy, g.y,
                        rad, Mth.m_14089_(ang), Mth.m_14031_(ang), v0, v1, cp, r, gg, b, a, !g.glow);
                com.mojang.blaze3d.vertex.BufferUploader.m_231202_(bb.m_231175_());
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /** Proyecta el decal girado sobre los topes de los bloques de alrededor. @return tris mandados. */
    private static int projectDecal(com.mojang.blaze3d.vertex.BufferBuilder bb, Matrix4f m, ClientLevel level,
                                     double cx, double cz, double gy, float yOff, float rad,
                                     float cos, float sin, float v0, float v1, Vec3 cp,
                                     float r, float g, float b, float a, boolean shade) {
        int tris = 0;
        // 1.42 ~ raiz de 2: el cuadrado girado cabe entero.
        int bx0 = Mth.m_14107_(cx - rad * 1.42F), bx1 = Mth.m_14107_(cx + rad * 1.42F);
        int bz0 = Mth.m_14107_(cz - rad * 1.42F), bz1 = Mth.m_14107_(cz + rad * 1.42F);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Clipping a quad by four edges adds at most one vertex per edge. That means at most 8
        // points, or 16 floats, so 32 is enough.
        float[] poly = new float[32], tmp = new float[32];
        for (int bx = bx0; bx <= bx1; bx++)
        for (int bz = bz0; bz <= bz1; bz++) {
            double top = topAt(level, pos, bx, bz, gy);
            if (Double.isNaN(top)) continue;
            // Las esquinas del bloque pasadas a UV del decal, y recortadas a 0..1 (Sutherland-Hodgman).
            int n = 0;
            { double[] t = {bx, bz}; double[] q = {bx + 1, bz}; double[] u = {bx + 1, bz + 1}; double[] w = {bx, bz + 1};
            for (double[] c : new double[][]{t, q, u, w}) {
                double dx = c[0] - cx, dz = c[1] - cz;
                // Rotated into decal space, where the centre is 0.5 and a distance of `rad`
                // reaches the edge at 0 or 1.
                poly[n * 2] = 0.5F + (float) (dx * cos + dz * sin) / (2.0F * rad);
                poly[n * 2 + 1] = 0.5F + (float) (-dx * sin + dz * cos) / (2.0F * rad);
                n++;
            }}
            // Edges 0 and 1 clip U against 0 and 1, and edges 2 and 3 clip V. Once every point is
            // cut away, n drops to 0 and the remaining edges are skipped.
            for (int edge = 0; edge < 4 && n > 0; edge++) {
                int axis = edge / 2;
                boolean keepSmall = edge % 2 == 0;         // U>=0 o V>=0
                float limit = keepSmall ? 0.0F : 1.0F;     // U<=1 o V<=1
                int out = 0;
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    float ai = poly[i * 2 + axis], aj = poly[j * 2 + axis];
                    boolean inI = keepSmall ? ai >= limit : ai <= limit;
                    boolean inJ = keepSmall ? aj >= limit : aj <= limit;
                    if (inI) { tmp[out * 2] = poly[i * 2]; tmp[out * 2 + 1] = poly[i * 2 + 1]; out++; }
                    if (inI != inJ) {
                        // Only reached when ai and aj lie on opposite sides of the limit, so aj -
                        // ai is never 0 here.
                        float t = (limit - ai) / (aj - ai);
                        tmp[out * 2] = poly[i * 2] + (poly[j * 2] - poly[i * 2]) * t;
                        tmp[out * 2 + 1] = poly[i * 2 + 1] + (poly[j * 2 + 1] - poly[i * 2 + 1]) * t;
                        out++;
                    }
                }
                // The clipped result becomes the input for the next edge.
                System.arraycopy(tmp, 0, poly, 0, out * 2);
                n = out;
            }
            if (n < 3) continue;
            float light = 1.0F;
            if (shade) {
                // Oscurece segun la luz del bloque, sin bajar de 0.3.
                pos.m_122178_(bx, Mth.m_14107_(top + 0.01), bz);
                // Sampled at the block just above the top surface. Light 0 gives 0.3 and light 15
                // gives 1.0.
                light = 0.30F + 0.70F * level.m_46803_(pos) / 15.0F;
            }
            // Raised 0.015 above the block top so the decal doesn't fight the block face for
            // depth.
            float y = (float) (top + yOff + 0.015 - cp.f_82480_);
            // Fan triangulation from point 0. This is valid because clipping a convex square keeps
            // it convex, so n points give n - 2 triangles.
            for (int i = 1; i + 1 < n; i++) {
                decalVertex(bb, m, poly, 0, cx, cz, rad, cos, sin, y, v0, v1, cp, r * light, g * light, b * light, a);
                decalVertex(bb, m, poly, i, cx, cz, rad, cos, sin, y, v0, v1, cp, r * light, g * light, b * light, a);
                decalVertex(bb, m, poly, i + 1, cx, cz, rad, cos, sin, y, v0, v1, cp, r * light, g * light, b * light, a);
                tris++;
            }
        }
        return tris;
    }

    /** Un vertice del decal: de UV local a posicion en el mundo, relativa a la camara. */
    private static void decalVertex(com.mojang.blaze3d.vertex.BufferBuilder bb, Matrix4f m,
                                    float[] poly, int i, double cx, double cz, float rad,
                                    float cos, float sin, float y, float v0, float v1, Vec3 cp,
                                    float r, float g, float b, float a) {
        float u = poly[i * 2], v = poly[i * 2 + 1];
        float lu = (u - 0.5F) * 2.0F * rad, lv = (v - 0.5F) * 2.0F * rad;
        double wx = cx + lu * cos - lv * sin;
        double wz = cz + lu * sin + lv * cos;
        bb.m_252986_(m, (float) (wx - cp.f_82479_), y, (float) (wz - cp.f_82481_))
                .m_7421_(u, v0 + (v1 - v0) * v).m_85950_(r, g, b, a).m_5752_();
    }

    /** Tope del bloque solido en (bx,bz) cerca de {@code gy}; NaN si no hay, queda lejos de
     *  {@code gy} o lo tapa un bloque que empieza justo encima. */
    private static double topAt(ClientLevel level, BlockPos.MutableBlockPos pos, int bx, int bz, double gy) {
        // The 0.001 offset makes a ground height exactly on a boundary, such as 64.0, give base
        // 63, the block whose top is 64.
        int base = Mth.m_14107_(gy - 0.001);
        // De un bloque por encima hasta dos por debajo.
        for (int y = base + 1; y >= base - 2; y--) {
            pos.m_122178_(bx, y, bz);
            BlockState st = level.m_8055_(pos);
            if (st.m_60795_()) continue;
            VoxelShape sh = st.m_60812_(level, pos);
            if (sh.m_83281_()) continue;
            double top = y + sh.m_83297_(Direction.Axis.Y);
            // The first solid block found decides the result. If its top is out of range the
            // column returns NaN rather than searching further down.
            if (top > gy + 1.05 || top < gy - 2.05) return Double.NaN;
            // Tapado por el bloque de arriba.
            pos.m_122178_(bx, y + 1, bz);
            BlockState above = level.m_8055_(pos);
            // A column is covered only when this block is full height and the one above starts at
            // its bottom. A slab resting on the upper half leaves it visible.
            if (!above.m_60795_()) {
                VoxelShape ash = above.m_60812_(level, pos);
                if (!ash.m_83281_() && ash.m_83288_(Direction.Axis.Y) < 0.01
                        && top >= y + 0.99) return Double.NaN;
            }
            return top;
        }
        return Double.NaN;
    }

    private static double groundY(ClientLevel level, Vec3 feet) {
        // Primer tope solido bajo los pies, bajando hasta 6 bloques.
        BlockPos start = BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ + 0.05, feet.f_82481_);
        for (int k = 0; k <= 6; k++) {
            BlockPos p = start.m_6625_(k);
            BlockState st = level.m_8055_(p);
            if (st.m_60795_()) continue;
            VoxelShape sh = st.m_60812_(level, p);
            if (sh.m_83281_()) continue;
            double top = p.m_123342_() + sh.m_83297_(Direction.Axis.Y);
            // Only a top at or under the feet (+0.05) counts. A block whose top is above the feet
            // is passed over and the search keeps going down. k = 0..6 checks seven positions.
            if (top <= feet.f_82480_ + 0.05) return top;
        }
        return Double.NaN;
    }

    /** La CUPULA: esfera (o media esfera) alrededor del realme, con menos alpha hacia arriba. */
    private static void drawDome(PoseStack ps, Camera cam, ClientLevel level,
                                  RealmClient.Instance in, float pt) {
        RealmDef.Dome dome = in.def().dome;
        if (dome == null) return;
        float s = in.layerStrength(pt);
        if (s <= 0.01F || dome.alpha <= 0.0F) return;
        ResourceLocation tex = dome.texture.isEmpty()
                ? WHITE_ID
                : SpriteFx.texture(dome.texture);
        if (tex == null) return;
        // The white texture is only registered under WHITE_ID on its first creation. This call
        // makes sure the id exists before it is bound for drawing.
        if (dome.texture.isEmpty()) white();
        Vec3 cp = cam.m_90583_();
        // La media cupula se ancla en los pies.
        Vec3 c = dome.half ? in.feet(level, pt) : in.center(level, pt);
        float R = in.radius(pt);
        float x0 = (float) (c.f_82479_ - cp.f_82479_);
        float y0 = (float) (c.f_82480_ - cp.f_82480_);
        float z0 = (float) (c.f_82481_ - cp.f_82481_);
        float r = ((dome.color >> 16) & 0xFF) / 255.0F;
        float g = ((dome.color >> 8) & 0xFF) / 255.0F;
        float b = (dome.color & 0xFF) / 255.0F;
        float a = dome.alpha * s;
        // Giro sobre el eje vertical.
        float spin = (float) Math.toRadians(dome.spin * in.age(pt) / 20.0F);

        Matrix4f m = ps.m_85850_().m_252922_();
        RenderSystem.enableBlend();
        if (dome.glow) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false); // capa sobre capa no se ocultan
        RenderSystem.disableCull();    // se ve tambien por dentro
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, tex);
        try {
            // 16 rings by 32 segments gives 512 quads. The half dome runs its rings from the
            // equator (0) up, and the full dome starts at -pi/2.
            int seg = 32, rings = 16;
            float latStart = dome.half ? 0.0F : -(float) (Math.PI / 2);
            com.mojang.blaze3d.vertex.BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            for (int i = 0; i < rings; i++) {
                float la = latStart + ((float) (Math.PI / 2) - latStart) * i / rings, lb = latStart + ((float) (Math.PI / 2) - latStart) * (i + 1) / rings;
                for (int j = 0; j < seg; j++) {
                    float oa = spin + (float) (Math.PI * 2) * j / seg, ob = spin + (float) (Math.PI * 2) * (j + 1) / seg;
                    float ua = (float) j / seg * dome.tilesU, ub = (float) (j + 1) / seg * dome.tilesU;
                    float va = (float) i / rings * dome.tilesV, vb = (float) (i + 1) / rings * dome.tilesV;
                    // Menos alpha hacia arriba.
                    float fa = a * (1.0F - 0.55F * i / rings), fb = a * (1.0F - 0.55F * (i + 1) / rings);
                    dv(bb, m, x0, y0, z0, R, la, oa, ua, va, r, g, b, fa);
                    dv(bb, m, x0, y0, z0, R, la, ob, ub, va, r, g, b, fa);
                    dv(bb, m, x0, y0, z0, R, lb, ob, ub, vb, r, g, b, fb);
                    dv(bb, m, x0, y0, z0, R, lb, oa, ua, vb, r, g, b, fb);
                }
            }
            com.mojang.blaze3d.vertex.BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    private static void dv(com.mojang.blaze3d.vertex.BufferBuilder bb, Matrix4f m, float x0, float y0, float z0,
                           float R, float lat, float lon, float u, float v,
                           float r, float g, float b, float a) {
        // Spherical to cartesian: y = R sin(lat), and the horizontal radius is R cos(lat).
        float cl = Mth.m_14089_(lat);
        bb.m_252986_(m, x0 + Mth.m_14089_(lon) * cl * R, y0 + Mth.m_14031_(lat) * R, z0 + Mth.m_14031_(lon) * cl * R)
                .m_7421_(u, v).m_85950_(r, g, b, a).m_5752_();
    }

    /** Los OBJETOS: items 3D en orbita alrededor de los pies del realme. */
    private static void drawProps(PoseStack ps, Camera cam, ClientLevel level, Minecraft mc,
                                   RealmClient.Instance in, float pt) {
        RealmDef def = in.def();
        if (def.props.isEmpty()) return;
        // Divided by the intensity, so a weak realm still shows its props at full size once it has
        // grown in. At most a divide by 0.001.
        float s = in.layerStrength(pt) / Math.max(0.001F, in.intensity);
        if (s <= 0.05F) return;
        Vec3 cp = cam.m_90583_();
        Vec3 feet = in.feet(level, pt);
        float sec = in.age(pt) / 20.0F;
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // Example: s = 0.25 gives 0.156 and s = 0.5 gives 0.5.
        float grow = s * s * (3.0F - 2.0F * s); // curva suave (smoothstep)
        for (RealmDef.Prop p : def.props) {
            ItemStack stack = propStack(p);
            if (stack.m_41619_()) continue;

            for (int i = 0; i < p.count; i++) {
                // The `count` items sit evenly spaced around the circle, and the whole ring turns
                // `orbit` degrees per second.
                float ang = (float) (Math.PI * 2 * i / p.count) + (float) Math.toRadians(p.orbit * sec);
                double px = feet.f_82479_ + Mth.m_14089_(ang) * p.radius * grow;
                double pz = feet.f_82481_ + Mth.m_14031_(ang) * p.radius * grow;
                double py = feet.f_82480_ + p.y + Mth.m_14031_(sec * 2.0F + i) * p.bob;

                ps.m_85836_();
                ps.m_85837_(px - cp.f_82479_, py - cp.f_82480_, pz - cp.f_82481_);
                // Orientacion segun p.face; el spin va encima.
                float face = switch (p.face) {
                    case "in" -> (float) Math.toDegrees(-ang) + 90.0F;
                    case "none" -> 0.0F;
                    default -> (float) Math.toDegrees(-ang) - 90.0F;
                };
                ps.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(face + p.spin * sec));
                float sc = p.scale * grow;
                ps.m_85841_(sc, sc, sc);

                // Luz del bloque donde esta el item.
                int light = net.minecraft.client.renderer.LevelRenderer.m_109541_(level,
                        net.minecraft.core.BlockPos.m_274561_(px, py + 0.5, pz));
                mc.m_91291_().m_269128_(stack, net.minecraft.world.item.ItemDisplayContext.FIXED,
                        light, OverlayTexture.f_118083_, ps, buffers, level, i);
                ps.m_85849_();
            }
        }
        // Everything queued into the shared buffer source for every prop is drawn here, in one go.
        buffers.m_109911_();
    }

    /** Pila cacheada por item y CustomModelData (un cmd negativo no pone CustomModelData). */
    private static ItemStack propStack(RealmDef.Prop p) {
        String key = p.item + "#" + p.cmd;
        ItemStack st = PROP_STACKS.get(key);
        if (st != null) return st;
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(p.item);
        net.minecraft.world.item.Item item = id == null ? null
                : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
        // An unknown id is cached as the empty stack too, so the registry isn't looked up again
        // every frame.
        st = item == null ? ItemStack.f_41583_ : new ItemStack(item);
        if (!st.m_41619_() && p.cmd >= 0) st.m_41784_().m_128405_("CustomModelData", p.cmd);
        PROP_STACKS.put(key, st);
        return st;
    }

    private static boolean irisInUse(Minecraft mc) {
        try {
            return mc.f_91073_ != null && com.dragonminez.client.render.util.IrisCompat
                    .isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (RuntimeException | LinkageError e) {
            // If the check throws or its class can't be linked, it counts as no shader pack in
            // use.
            return false;
        }
    }

    /** Suelta los buffers y vacia las caches de items y texturas. */
    static void forget() {
        if (depthCopy != null) depthCopy.m_83930_();
        if (scene != null) scene.m_83930_();
        depthCopy = null;
        scene = null;
        // ensureTargets also calls this on a resize or a stencil change, which empties the item
        // and filter caches as well.
        PROP_STACKS.clear();
        LINEAR.clear();
    }

    private static void error(String where, RuntimeException e) {
        long now = System.currentTimeMillis();
        // At most one warning every 10 seconds. Failures in between are dropped, not queued.
        if (now - lastError <= 10_000L) return;
        lastError = now;
        EvsaTec.LOGGER.warn("[Mundos] fallo al dibujar ({}): {}", where, e.toString());
    }
}
