/*
 * Keeps a capped list of short-lived textured shapes spawned on entities and redraws each one
 * every frame. spawn captures the anchor's position, the optional aim target's position and two
 * colours into a Live entry. draw takes the render matrix, camera and partial tick, ages each
 * entry and drops the expired ones. For each remaining entry it refreshes the positions, lets
 * ShapeMesh emit four-vertex faces, packs them into a float buffer and uploads them as quads.
 * Entries with an owner age on their own clock scaled by StyleClient.sceneSpeed, and the list is
 * emptied when the level is gone or on logout.
 */
package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.styles.ShapeMesh;
import com.evsatec.styles.StyleDef;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * FORMAS de las escenas: cada frame se construye la malla de cada forma viva con
 * {@link ShapeMesh} y se dibuja como quads texturizados, siguiendo a su ancla y a su objetivo.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SceneShapes {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private SceneShapes() {}

    /** Tope de formas en vuelo: al llenarse se descarta la más vieja. */
    private static final int MAX = 32;

    /**
     * One shape in flight; x, y and z are world coordinates, aim has either zero or three elements
     * (three means there is a target), and owner -1 means it ages in real time while clock and
     * lastNow are used only for owned entries.
     */
    private static final class Live {
        final StyleDef.Ev ev;
        final int anchorId;
        final int aimId;
        final float yaw;
        final float start;
        final int c1;
        final int c2;
        double x, y, z;
        final double[] aim;
        int owner = -1;
        float clock;
        float lastNow;
        Live(StyleDef.Ev ev, Entity at, @Nullable Entity aimAt, float yaw, int c1, int c2) {
            this.ev = ev;
            // Only ids are kept, so draw can look the entities up again each frame and keep the
            // last known position when a lookup returns null.
            this.anchorId = at.m_19879_();
            this.aimId = aimAt == null ? -1 : aimAt.m_19879_();
            this.yaw = yaw;
            this.start = SpriteFx.now();
            this.lastNow = this.start;
            this.c1 = c1;
            this.c2 = c2;
            // Uses partial tick 0 and a fresh array, because the shared SEEN array would be
            // overwritten by the aim lookup below.
            double[] p = StyleClient.seenAt(at, 0, new double[3]);
            this.x = p[0]; this.y = p[1]; this.z = p[2];
            double[] q = aimAt == null ? null : StyleClient.seenAt(aimAt, 0, new double[3]);
            // An empty array rather than null marks "no target"; aimY is added to the raw seen
            // height here and on every refresh in draw, so the offset never accumulates.
            this.aim = q == null ? new double[0]
                    : new double[]{q[0], q[1] + ev.aimY, q[2]};
        }
    }

    /**
     * Ordered oldest first, which is why spawn evicts index 0 when MAX is reached.
     */
    private static final List<Live> LIVE = new ArrayList<>();
    /**
     * Scratch array for seenAt during draw; its values are copied out immediately because anchor
     * and aim share it.
     */
    private static final double[] SEEN = new double[3];
    /**
     * Wall-clock milliseconds of the last logged mesh failure, used to throttle warnings.
     */
    private static long lastError;

    public static boolean any() { return !LIVE.isEmpty(); }

    public static void spawn(Entity at, StyleDef.Ev ev, float yaw,
            @Nullable Entity aimAt, int c1, int c2) {
        // Owner -1 ties the shape to real time instead of a scene's speed.
        spawn(at, ev, yaw, aimAt, c1, c2, -1);
    }

    /** Idéntico a arriba, pero atada al MUNDO de esa secuencia: avanza con su velocidad. */
    public static void spawn(Entity at, StyleDef.Ev ev, float yaw,
            @Nullable Entity aimAt, int c1, int c2, int owner) {
        while (LIVE.size() >= MAX) LIVE.remove(0);
        // Colours are masked to 24 bits, dropping any alpha byte: 0x80FF0000 becomes 0xFF0000.
        Live l = new Live(ev, at, aimAt, yaw, c1 & 0xFFFFFF, c2 & 0xFFFFFF);
        l.owner = owner;
        LIVE.add(l);
    }

    /** Vida en SEGUNDOS de cada forma: tiempo real o, si va atada a un mundo, el de ESE mundo. */
    private static float age(Live l, float now, float pt) {
        // Ticks divided by 20 give seconds: start 100 and now 160 give 3 s.
        if (l.owner < 0) return (now - l.start) / 20f;
        // Only forward steps are accumulated, so a repeated or earlier now adds nothing; 4 ticks
        // at speed 0.5 add 2 to clock.
        if (now > l.lastNow) {
            l.clock += (now - l.lastNow) * StyleClient.sceneSpeed(l.owner, pt);
            l.lastNow = now;
        }
        return l.clock / 20f;
    }

    /**
     * Dibuja todas las formas vivas y retira las que ya acabaron.
     */
    public static void draw(Matrix4f m, Camera cam, float pt) {
        if (LIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, every shape is dropped rather than kept for later.
        if (mc.f_91073_ == null) { LIVE.clear(); return; }
        // Adding the partial tick lets the age interpolate smoothly between ticks.
        float now = SpriteFx.now() + pt;
        Vec3 c = cam.m_90583_();
        // Divides the mesh segment count under lighter particle settings, with a floor of 8 in the
        // build call: 48 segments on minimal give 16, while 12 give 4 and are raised to 8.
        int segDiv = ParticleFx.minimal() ? 3 : ParticleFx.reduced() ? 2 : 1;

        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Depth test stays on so world geometry hides the shapes, but depth writes are off so
        // translucent shapes do not hide each other.
        RenderSystem.depthMask(false);
        // Sin cull: las caras se ven también por dentro.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);

        // Shared by all shapes this frame; shade overwrites it for every vertex.
        float[] rgba = new float[4];   // tinte por vértice
        ShapeMesh.Frame frame = new ShapeMesh.Frame();
        try {
            Iterator<Live> it = LIVE.iterator();
            while (it.hasNext()) {
                Live l = it.next();
                float age = age(l, now, pt);
                float life = l.ev.dur / 20f;
                // Removed once age passes ev.dur/20 seconds (dur 40 ends after 2 s) or falls below
                // -1 s.
                if (age > life || age < -1f) { it.remove(); continue; }
                float alpha = ShapeMesh.alphaK(l.ev, age, life);
                // Nearly invisible or untextured shapes are skipped this frame but stay in the
                // list.
                if (alpha <= 0.004F) continue;
                ResourceLocation tex = SpriteFx.texture(l.ev.texture);
                if (tex == null) continue;

                if (l.ev.follow) {
                    Entity anchor = mc.f_91073_.m_6815_(l.anchorId);
                    if (anchor != null) {
                        double[] p = StyleClient.seenAt(anchor, pt, SEEN);
                        l.x = p[0]; l.y = p[1]; l.z = p[2];
                    }
                }
                if (l.aimId >= 0 && l.aim.length == 3) {
                    Entity aimEnt = mc.f_91073_.m_6815_(l.aimId);
                    if (aimEnt != null) {
                        double[] q = StyleClient.seenAt(aimEnt, pt, SEEN);
                        l.aim[0] = q[0]; l.aim[1] = q[1] + l.ev.aimY; l.aim[2] = q[2];
                    }
                }
                // Shapes more than 128 blocks from the camera on x or z are skipped, not removed;
                // height is not checked, and positions were already refreshed above.
                if (Math.abs(l.x - c.f_82479_) > 128
                        || Math.abs(l.z - c.f_82481_) > 128) continue;

                frame.place(l.ev, l.x, l.y, l.z, l.yaw, l.aim.length == 3 ? l.aim : null);

                // La malla se rehace cada frame: por vértice se guardan posición relativa a la
                // cámara, UV y tinte (9 floats), y luego se vuelcan como QUADS.
                float al = alpha;
                // Starts with room for 113 vertices of 9 floats; the single-element arrays let the
                // lambda grow the buffer and bump the count.
                float[] buf = new float[1024];
                int[] n = {0};
                float[][] holder = {buf};
                // Called once per face with 4 vertices: pos and nrm hold 12 floats, uv 8 and part
                // 4.
                ShapeMesh.build(l.ev, age, life, frame, Math.max(8, l.ev.segments / segDiv),
                        (pos, nrm, uv, part) -> {
                    for (int k = 0; k < 4; k++) {
                        ShapeMesh.shade(l.ev, l.c1, l.c2, al,
                                pos[k * 3], pos[k * 3 + 1], pos[k * 3 + 2],
                                nrm[k * 3], nrm[k * 3 + 1], nrm[k * 3 + 2], part[k],
                                c.f_82479_, c.f_82480_, c.f_82481_, rgba);
                        float[] b = holder[0];
                        int o = n[0] * 9;
                        // Doubling keeps appends cheap: at 1024 floats the 114th vertex triggers a
                        // copy to 2048.
                        if (o + 9 > b.length) { b = Arrays.copyOf(b, b.length * 2); holder[0] = b; }
                        // Positions are made camera-relative in double before the cast, so float
                        // precision is spent near the viewer.
                        b[o] = (float) (pos[k * 3] - c.f_82479_);
                        b[o + 1] = (float) (pos[k * 3 + 1] - c.f_82480_);
                        b[o + 2] = (float) (pos[k * 3 + 2] - c.f_82481_);
                        b[o + 3] = uv[k * 2];
                        b[o + 4] = uv[k * 2 + 1];
                        b[o + 5] = rgba[0];
                        b[o + 6] = rgba[1];
                        b[o + 7] = rgba[2];
                        b[o + 8] = rgba[3];
                        n[0]++;
                    }
                });
                // Fewer than four vertices cannot form a quad, so nothing is uploaded.
                if (n[0] < 4) continue;
                RenderSystem.setShaderTexture(0, tex);
                // Glow shapes blend additively (source alpha, one), so they brighten what is
                // behind them.
                if (l.ev.glow) {
                    RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                } else {
                    RenderSystem.defaultBlendFunc();
                }

                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                float[] v = holder[0];
                // Only whole quads are sent, dropping any trailing partial group.
                int verts = n[0] - (n[0] % 4);
                for (int i = 0; i < verts; i++) {
                    int o = i * 9;
                    bb.m_252986_(m, v[o], v[o + 1], v[o + 2])
                            .m_7421_(v[o + 3], v[o + 4])
                            .m_85950_(v[o + 5], v[o + 6], v[o + 7], v[o + 8])
                            .m_5752_();
                }
                // One draw call per shape, using the texture and blend mode chosen above.
                BufferUploader.m_231202_(bb.m_231175_());
            }
        } catch (RuntimeException e) {
            // Una malla que falle no tumba el frame; se avisa como mucho cada 10 s.
            long ms = System.currentTimeMillis();
            // A failure stops the remaining shapes for this frame but leaves them in the list; the
            // warning is logged at most once every 10 s.
            if (ms - lastError > 10000) {
                lastError = ms;
                EvsaTec.LOGGER.warn("[Escenas] forma: {}", e.toString());
            }
        } finally {
            // Restores the default blend, depth writes and culling whether or not drawing failed.
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops every shape so none carry over to the next session.
        LIVE.clear();
    }
}
