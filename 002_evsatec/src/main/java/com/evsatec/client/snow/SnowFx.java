package com.evsatec.client.snow;

import com.evsatec.EvsaTec;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.styles.SpriteFx;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.snow.SnowDef;
import com.evsatec.snow.SnowEmitter;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Los emisores de partículas vivos del cliente. Cada uno se guarda con su dueño,
 * avanza cada tic con la velocidad de su escena y se dibuja con cada partícula
 * encarada a la cámara.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SnowFx {

    /**
     * This is a hard cap on live emitters. LIVE keeps creation order, so index 0 is the oldest.
     */
    private static final int MAX_EMITTERS = 96;
    private static final int ENDLESS_TICKS = 100;

    private static final class Live {
        SnowEmitter em;
        int anchorId;
        int targetId = -1;
        boolean follow, aim;
        double x, y, z, tx, ty, tz;
        float yaw, ahead, side, up, aimY;
        float ticksLeft;
        int age;
        int owner = -1;
        ResourceLocation tex;
        /** Clave cuando el emisor se sostiene. */
        @Nullable String key;
        boolean fixedYaw;
    }

    /** Buffer para el desplazamiento de títere que devuelve StyleClient. */
    private static final double[] PUP = new double[8];
    /**
     * Sustained emitters get this many ticks and must be refreshed within them to stay alive.
     */
    private static final int SUSTAIN_TICKS = 6;
    /**
     * New sustained emitters are only created while fewer than 72 (96 minus 24) emitters exist.
     */
    private static final int SUSTAIN_ROOM = 24;

    /** Posición de un ancla, con el desplazamiento de títere si lo tiene. */
    private static double[] pos(Entity e) {
        double[] p = {e.m_20185_(), e.m_20186_(), e.m_20189_()};
        // Only the first three slots are added, and the shared buffer is overwritten on each call.
        if (StyleClient.puppet(e, 0f, PUP)) { p[0] += PUP[0]; p[1] += PUP[1]; p[2] += PUP[2]; }
        return p;
    }

    private static final List<Live> LIVE = new ArrayList<>();

    /** Definiciones leídas del index, cacheadas por entrega. */
    private static final java.util.Map<String, SnowDef> DEFS = new java.util.HashMap<>();
    /**
     * This sentinel is restored on logout so the next def() call re-reads the index, unless
     * transfer() itself returns Integer.MIN_VALUE.
     */
    private static int defsOf = Integer.MIN_VALUE;

    private SnowFx() {}

    public static boolean any() { return !LIVE.isEmpty(); }

    /**
     * Definición por nombre, leída de {@code styles.snow} en el index. Caché invalidada
     * con cada entrega.
     */
    @Nullable
    public static SnowDef def(@Nullable String id) {
        // The whole cache is rebuilt whenever the transfer counter changes, even on a call with a
        // null id.
        if (ClientAssets.transfer() != defsOf) {
            defsOf = ClientAssets.transfer();
            DEFS.clear();
            com.google.gson.JsonObject styles = ClientAssets.index().getAsJsonObject("styles");
            com.google.gson.JsonObject snow = styles != null && styles.has("snow") && styles.get("snow").isJsonObject()
                    ? styles.getAsJsonObject("snow") : null;
            if (snow != null) {
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : snow.entrySet()) {
                    // Non-object entries and null parses are skipped silently. A parse that throws
                    // is logged, and the remaining entries are still read.
                    if (!e.getValue().isJsonObject()) continue;
                    try {
                        SnowDef d = SnowDef.parse(e.getValue().getAsJsonObject(), null);
                        if (d != null) DEFS.put(e.getKey(), d);
                    } catch (RuntimeException ex) {
                        com.evsatec.EvsaTec.LOGGER.warn("[Particulas] {} no se pudo leer: {}", e.getKey(), ex.toString());
                    }
                }
            }
        }
        return id == null ? null : DEFS.get(id);
    }

    /** Enciende el emisor de una partícula anclado al actor, con el yaw del actor. */
    public static void play(Entity at, String effect, float ahead, float side, float up, boolean follow,
                            float scale, int rgb, int ticks, long seed,
                            @Nullable Entity aimAt, float aimY, @Nullable java.util.Map<String, Float> vars) {
        play(at, effect, ahead, side, up, follow, scale, rgb, ticks, seed, aimAt, aimY, vars, Float.NaN);
    }

    /**
     * Como el anterior, con un yaw fijo para el anclaje; con NaN se usa el yaw del actor.
     */
    public static void play(Entity at, String effect, float ahead, float side, float up, boolean follow,
                            float scale, int rgb, int ticks, long seed,
                            @Nullable Entity aimAt, float aimY, @Nullable java.util.Map<String, Float> vars,
                            float frameYaw) {
        play(at, effect, ahead, side, up, follow, scale, rgb, ticks, seed, aimAt, aimY, vars, frameYaw, -1);
    }

    /**
     * Como el anterior pero con dueño: la duración se consume con la velocidad de la
     * escena de ese dueño.
     */
    public static void play(Entity at, String effect, float ahead, float side, float up, boolean follow,
                            float scale, int rgb, int ticks, long seed,
                            @Nullable Entity aimAt, float aimY, @Nullable java.util.Map<String, Float> vars,
                            float frameYaw, int owner) {
        SnowDef d = def(effect);
        if (d == null) { EvsaTec.LOGGER.debug("[Particulas] no existe la particula {}", effect); return; }
        // At the cap, the oldest emitter is evicted, whether sustained or not.
        if (LIVE.size() >= MAX_EMITTERS) LIVE.remove(0);

        Live l = new Live();
        // entityBox: medidas del actor para las referencias relativas a la entidad.
        l.em = new SnowEmitter(d, seed)
                .scale(scale)
                .tint(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f)
                .entityBox(at.m_20205_(), at.m_20206_());
        // Las variables se fijan antes del primer tic.
        if (vars != null) {
            for (java.util.Map.Entry<String, Float> ev : vars.entrySet()) l.em.var(ev.getKey(), ev.getValue());
        }
        l.anchorId = at.m_19879_();
        l.follow = follow;
        double[] p = pos(at);
        l.x = p[0]; l.y = p[1]; l.z = p[2];
        // NaN selects the actor's yaw, which tick keeps updating while following. A fixed yaw
        // never changes.
        l.fixedYaw = !Float.isNaN(frameYaw);
        l.yaw = l.fixedYaw ? frameYaw : at.m_146908_();
        l.ahead = ahead; l.side = side; l.up = up;
        // A positive ticks value wins. Otherwise "once" gets a duration the age cap always beats,
        // so it ends through done() or that cap; anything else gets ENDLESS_TICKS.
        l.ticksLeft = ticks > 0 ? ticks : ("once".equals(d.lifetime) ? Integer.MAX_VALUE : ENDLESS_TICKS);
        l.owner = owner;
        if (aimAt != null) {
            l.aim = true; l.targetId = aimAt.m_19879_(); l.aimY = aimY;
            // Punto inicial del objetivo; el tic lo refresca.
            double[] q = pos(aimAt);
            // aimY lifts the target point here and again on every refresh in tick.
            l.tx = q[0]; l.ty = q[1] + aimY; l.tz = q[2];
        }
        LIVE.add(l);
    }

    /**
     * Enciende un emisor en un punto fijo del mundo, sin actor; usa una caja de entidad
     * por defecto.
     */
    public static void playAt(double x, double y, double z, double floorY,
                              String effect, float scale, int rgb, int ticks, long seed, float yaw, int owner) {
        playAt(x, y, z, floorY, effect, scale, rgb, ticks, seed, yaw, owner, null);
    }

    /** Igual que el anterior, con variables. */
    public static void playAt(double x, double y, double z, double floorY,
                              String effect, float scale, int rgb, int ticks, long seed, float yaw, int owner,
                              @Nullable java.util.Map<String, Float> vars) {
        SnowDef d = def(effect);
        if (d == null) { EvsaTec.LOGGER.debug("[Particulas] no existe la particula {}", effect); return; }
        if (LIVE.size() >= MAX_EMITTERS) LIVE.remove(0);

        Live l = new Live();
        // rgb is read as 0xRRGGBB. Its top byte is ignored and alpha is always 1; 0xFF8000 gives
        // 1, about 0.502, and 0.
        l.em = new SnowEmitter(d, seed)
                .scale(scale)
                .tint(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f)
                .entityBox(0.6000000238418579, 1.7999999523162842);
        if (vars != null) {
            for (java.util.Map.Entry<String, Float> ev : vars.entrySet()) l.em.var(ev.getKey(), ev.getValue());
        }
        // Without an anchor, tick never looks up an entity and keeps this position.
        l.anchorId = -1;
        l.follow = false;
        // The anchor sits at floorY and the height goes into up, so floor() in tick receives the
        // floor. For example, y 65.5 and floorY 64 give up 1.5, an emitter at 65.5 and a floor at
        // 64.
        l.x = x; l.y = floorY; l.z = z;
        l.up = (float) (y - floorY);
        l.fixedYaw = true;
        l.yaw = yaw;
        l.ticksLeft = ticks > 0 ? ticks : ("once".equals(d.lifetime) ? Integer.MAX_VALUE : ENDLESS_TICKS);
        l.owner = owner;
        LIVE.add(l);
    }

    /**
     * Mantiene vivo un emisor por clave mientras se siga pidiendo. Si ya existe se
     * refresca; si no, se crea.
     */
    public static void sustain(String key, Entity at, String effect, float ahead, float side,
                               float up, float scale, int rgb) {
        for (Live l : LIVE) {
            // Only an emitter with time left is refreshed. One with the same key that is already
            // stopping keeps fading out, and a fresh one is created beside it.
            if (key.equals(l.key) && l.ticksLeft > 0) {
                // Resetting age keeps a long-held sustained emitter from reaching the 1800-tick
                // cap.
                l.ticksLeft = SUSTAIN_TICKS; l.age = 0;
                return;
            }
        }
        // Deja hueco en el tope para los emisores que no se sostienen.
        if (LIVE.size() >= MAX_EMITTERS - SUSTAIN_ROOM) return;
        int before = LIVE.size();
        // The seed depends only on the key and the anchor id, so the same key and actor always
        // give the same seed.
        play(at, effect, ahead, side, up, true, scale, rgb, SUSTAIN_TICKS,
                key.hashCode() * 31L + at.m_19879_(), null, 0f, null);
        // play() no devuelve el Live, así que el recién añadido está al final; se
        // comprueba por si no se añadió.
        if (LIVE.size() > before) LIVE.get(LIVE.size() - 1).key = key;
    }

    // ----- tick -----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances emitters once.
        if (event.phase != TickEvent.Phase.END || LIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no world, every emitter is dropped. While paused, nothing advances or expires.
        if (mc.f_91073_ == null) { LIVE.clear(); return; }
        else if (mc.m_91104_()) return;

        java.util.Iterator<Live> it = LIVE.iterator();
        while (it.hasNext()) {
            Live l = it.next();

            // When the anchor is not found, the last position and yaw are kept and the emitter
            // carries on there.
            Entity e = l.follow ? mc.f_91073_.m_6815_(l.anchorId) : null;
            if (e != null) {
                double[] p = pos(e); l.x = p[0]; l.y = p[1]; l.z = p[2];
                if (!l.fixedYaw) l.yaw = e.m_146908_();
            }
            // Posición del emisor desplazada delante, al lado y arriba según el yaw.
            double look = Math.toRadians(l.yaw);
            // Offsets turn with yaw. At yaw 0, ahead adds to z and side subtracts from x; at yaw
            // 90, ahead subtracts from x and side subtracts from z.
            l.em.pose(l.x - Math.sin(look) * l.ahead - Math.cos(look) * l.side,
                    l.y + l.up,
                    l.z + Math.cos(look) * l.ahead - Math.sin(look) * l.side,
                    l.yaw);
            // The floor follows the anchor's y, not the raised emitter position.
            l.em.floor(l.y);
            if (l.aim) {
                Entity t = mc.f_91073_.m_6815_(l.targetId);
                if (t != null) {
                    // Sigue al objetivo mientras exista; si no, queda su último punto.
                    double[] q = pos(t);
                    l.tx = q[0];
                    l.ty = q[1] + l.aimY;
                    l.tz = q[2];
                }
                l.em.aim(l.tx, l.ty, l.tz);
            }
            // La duración y el avance del emisor van con la velocidad de la escena del dueño.
            float sp = l.owner < 0 ? 1f : com.evsatec.client.styles.StyleClient.sceneSpeed(l.owner, 0f);
            l.ticksLeft -= sp;
            // Once the time is used up, stop() is called every tick until done() reports the
            // emitter finished.
            if (l.ticksLeft <= 0) l.em.stop();
            l.em.tick(0.05 * sp);

            // The age cap counts client ticks regardless of scene speed, so an emitter frozen at
            // speed 0 is still removed after 1800 ticks. done() is checked first, and a finished
            // emitter skips the increment.
            if (l.em.done() || ++l.age > 1800) it.remove();
        }
    }

    // ----- render -----

    /** Dibuja todo el registro, agrupado por textura y modo de fusión. */
    public static void draw(Matrix4f view, Camera cam, float partialTick) {
        if (LIVE.isEmpty()) return;

        Vec3 c = cam.m_90583_();
        // Ejes de la cámara para encarar las partículas.
        org.joml.Quaternionf rot = cam.m_253121_();
        org.joml.Vector3f left = new org.joml.Vector3f(1f, 0f, 0f).rotate(rot);
        org.joml.Vector3f up = new org.joml.Vector3f(0f, 1f, 0f).rotate(rot);
        SnowEmitter.View sv = new SnowEmitter.View();
        sv.x = c.f_82479_; sv.y = c.f_82480_; sv.z = c.f_82481_;
        // The camera's local +x is negated to give the view's right axis.
        sv.rx = -left.x(); sv.ry = -left.y(); sv.rz = -left.z();
        sv.ux = up.x(); sv.uy = up.y(); sv.uz = up.z();

        // Cada grupo de textura y modo de fusión va en su propio buffer.
        Map<String, List<Live>> groups = new HashMap<>();
        for (Live l : LIVE) {
            // Emitters with no particles or an unresolved texture are skipped here but keep
            // ticking.
            if (l.em.count() == 0) continue;
            // The texture is kept on the Live so the group loop can bind it from its first member.
            l.tex = SpriteFx.texture(l.em.def.texture);
            if (l.tex == null) continue;
            // The key joins texture and blend mode, so one texture drawn both ways forms two
            // groups. Each group is bound and blended from its first member.
            groups.computeIfAbsent(l.tex + (l.em.def.additive ? "#g" : "#n"), k -> new ArrayList<>()).add(l);
        }
        if (groups.isEmpty()) return;

        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Sin escritura de profundidad, para que las partículas superpuestas no se recorten entre sí.
        RenderSystem.depthMask(false);
        // Doble cara.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);

        try {
            for (List<Live> group : groups.values()) {
                Live first = group.get(0);
                RenderSystem.setShaderTexture(0, first.tex);
                if (first.em.def.additive) {
                    // Additive blending adds the colour, weighted by alpha, onto what is already
                    // drawn, so overlaps brighten.
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                } else {
                    RenderSystem.defaultBlendFunc();
                }

                // The same builder is reused; each group begins and uploads its own batch.
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                int[] n = {0};
                // Each quad arrives as four xyz corners in q and is sent relative to the camera,
                // so float vertices keep precision far from the origin. UVs go round the corners
                // as (u0,v0), (u1,v0), (u1,v1), (u0,v1).
                for (Live l : group) l.em.render(partialTick, sv, (q, u0, v0, u1, v1, r, g, b, a) -> {
                    bb.m_252986_(view, (float) (q[0] - c.f_82479_), (float) (q[1] - c.f_82480_), (float) (q[2] - c.f_82481_))
                            .m_7421_(u0, v0).m_85950_(r, g, b, a).m_5752_();
                    bb.m_252986_(view, (float) (q[3] - c.f_82479_), (float) (q[4] - c.f_82480_), (float) (q[5] - c.f_82481_))
                            .m_7421_(u1, v0).m_85950_(r, g, b, a).m_5752_();
                    bb.m_252986_(view, (float) (q[6] - c.f_82479_), (float) (q[7] - c.f_82480_), (float) (q[8] - c.f_82481_))
                            .m_7421_(u1, v1).m_85950_(r, g, b, a).m_5752_();
                    bb.m_252986_(view, (float) (q[9] - c.f_82479_), (float) (q[10] - c.f_82480_), (float) (q[11] - c.f_82481_))
                            .m_7421_(u0, v1).m_85950_(r, g, b, a).m_5752_();
                    n[0]++;
                });
                if (n[0] == 0) {
                    // Sin cuádruples se manda uno degenerado e invisible, para no subir un buffer vacío.
                    for (int i = 0; i < 4; i++) bb.m_252986_(view, 0f, -10000f, 0f)
                            .m_7421_(0f, 0f).m_85950_(0f, 0f, 0f, 0f).m_5752_();
                }
                BufferUploader.m_231202_(bb.m_231175_());
            }
        } finally {
            // These are restored in finally so a failing render does not leave blend, depth writes
            // or culling changed for later drawing.
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Emitters and cached definitions are dropped together on logout.
        LIVE.clear();
        DEFS.clear();
        defsOf = Integer.MIN_VALUE;
    }
}
