/*
 * Client-side effects driven by package-level calls and two static lists, ARMS and JARS: armStart
 * then armGrab control an arm, while jarStart, jarTrap and jarBreak control a jar, and clear
 * empties both. Each client tick drops entries whose end time has passed, and each frame after
 * particles draws the survivors. Arms are flat-colored cuboids stretched from the caster's
 * shoulder toward its target. Jars are an item model that pops in, wobbles or shakes, and shrinks,
 * with a label once filled. Timing uses the level's game-time ticks, and entities are looked up by
 * id every frame, so effects follow moving entities.
 */
package com.evsatec.client.masters;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Dibuja en el mundo los BRAZOS ELÁSTICOS (extremidades que se tienden hacia
 * el objetivo, lo agarran y lo traen) y los TARROS FLOTANTES que atrapan a una
 * entidad, con formas primitivas coloreadas junto a la entidad afectada.
 *
 * Arm ownership: a source entity has at most ONE active arm. A new arm start
 * from the same source replaces the old one.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MasterWorldFx {

    private static final int NAMEK_GREEN = 0x5DAE3F;

    /**
     * Jar states advance from suction to trapped or sealed only through jarTrap; renderJar and the
     * cleanup read them to pick motion, label color and lifetime.
     */
    private static final int JAR_SUCTION = 0;
    private static final int JAR_TRAPPED = 1;
    private static final int JAR_SEALED = 2;

    /**
     * Timing fields are level game ticks; endAt is first start + ticks + 4 and is reset by
     * armGrab, e.g. start 100 with 10 ticks gives endAt 114.
     */
    private static final class Arm {
        final int source;
        final int target;
        final long start;
        final int color;
        /** World tick at which the arm grabbed its target (-1 = not yet). */
        long grabAt = -1L;
        long endAt;
        boolean grabbed;
        /**
         * missAt stays -1 until armGrab reports a miss; renderArm checks it before grabbed, so a
         * miss overrides any grab.
         */
        long missAt = -1L;
        Vec3 missEnd = Vec3.f_82478_;

        Arm(int source, int target, long start, int ticks, int color) {
            this.source = source;
            this.target = target;
            this.start = start;
            this.endAt = start + ticks + 4L;
            this.color = color;
        }
    }

    /**
     * start drives the pop-in scale, stateAt drives the shaking of a trapped jar, and until ends
     * both the shrink of a sealed jar and its lifetime.
     */
    private static final class Jar {
        final int target;
        final Vec3 pos;
        final long start;
        int state;
        long stateAt;
        long until;
        /**
         * Random value in [0, 1) that offsets the shake phase so jars trapped together do not move
         * in step.
         */
        final float seed;

        Jar(int target, Vec3 pos, long start, long until, float seed) {
            this.target = target;
            this.pos = pos;
            this.start = start;
            this.stateAt = start;
            this.until = until;
            this.seed = seed;
        }
    }

    private static final List<Arm> ARMS = new ArrayList<>();
    private static final List<Jar> JARS = new ArrayList<>();

    /** Reusable item stack for the jars (created lazily). */
    @Nullable
    private static ItemStack POT_STACK;

    private MasterWorldFx() {
    }

    /**
     * Returns 0 without a level, so effects created then have start 0; the first tick with a level
     * culls them through the 40-tick backwards check.
     */
    private static long now() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0L : level.m_46467_();
    }

    static void armStart(int source, int target, int ticks, int color) {
        ARMS.removeIf(a -> a.source == source); // un solo brazo por fuente
        // Trims the oldest entry before adding, so the list never grows past 17 arms.
        if (ARMS.size() > 16) ARMS.remove(0);
        ARMS.add(new Arm(source, target, now(), ticks, color));
    }

    /**
     * Updates every arm of this source; armStart keeps one per source, so at most one matches.
     */
    static void armGrab(int source, boolean grabbed, int ticks, Vec3 at) {
        long now = now();
        for (Arm a : ARMS) {
            if (a.source != source) continue;
            if (grabbed) {
                a.grabbed = true;
                a.grabAt = now;
                // The hold lasts at least 2 ticks plus a 4-tick pull-back: grabbing at tick 200
                // with 10 ticks gives endAt 214.
                a.endAt = now + Math.max(2, ticks) + 4L;
            } else {
                a.missAt = now;
                a.missEnd = at;
                // A miss leaves 5 ticks, enough for the 4-tick return in renderArm.
                a.endAt = now + 5L;
            }
        }
    }

    static void jarStart(int target, Vec3 pos, int ticks) {
        JARS.removeIf(j -> j.target == target);
        if (JARS.size() > 12) JARS.remove(0);
        long now = now();
        // The 200 extra ticks keep an untrapped jar floating after the suction window unless
        // jarTrap or jarBreak acts first.
        JARS.add(new Jar(target, pos, now, now + ticks + 200L, (float) Math.random()));
    }

    static void jarTrap(int target, Vec3 pos, int ticks, boolean sealed) {
        long now = now();
        // Acepta el tarro por id o por cercanía.
        Jar jar = null;
        for (Jar j : JARS) {
            // The last matching jar wins; others that also match keep their own state.
            if (j.target == target || j.pos.m_82557_(pos) < 0.25) jar = j;
        }
        if (jar == null) {
            // A trap with no prior jarStart makes a new jar with start = now, so it still plays
            // the pop-in.
            jar = new Jar(target, pos, now, now, (float) Math.random());
            JARS.add(jar);
        }
        jar.state = sealed ? JAR_SEALED : JAR_TRAPPED;
        jar.stateAt = now;
        // Trapped jars get 40 ticks more than sealed ones: 5 ticks trapped gives 10 + 40 = 50
        // ticks of life.
        jar.until = now + Math.max(10, ticks) + (sealed ? 0L : 40L);
    }

    static void jarBreak(int target, Vec3 pos) {
        JARS.removeIf(j -> j.target == target || j.pos.m_82557_(pos) < 0.25);
    }

    static void clear() {
        ARMS.clear();
        JARS.clear();
    }

    // ------------------------------ Tick (limpieza) ------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Cleanup runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (Minecraft.m_91087_().f_91073_ == null) {
            // Leaving a world empties both lists so no ids carry over to the next level.
            if (!ARMS.isEmpty() || !JARS.isEmpty()) clear();
            return;
        }
        long now = now();
        // Entries also go when the clock runs more than 40 ticks behind their start, as when world
        // time is set backwards.
        ARMS.removeIf(a -> now > a.endAt + 2L || now < a.start - 40L);
        JARS.removeIf(j -> now > j.until || now < j.start - 40L);
    }

    // ------------------------------ Render ------------------------------

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ARMS.isEmpty() && JARS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        float pt = event.getPartialTick();
        // Interpolated time lets every animation move between ticks, not in 1-tick steps.
        double t = level.m_46467_() + pt;
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // Ante cualquier error al dibujar se descartan todos los efectos activos.
        try {
            if (!ARMS.isEmpty()) {
                // All arms share one position-color buffer and are flushed together before the
                // jars, which draw through their own render types.
                VertexConsumer vc = buffers.m_6299_(RenderType.m_269166_());
                for (Arm a : ARMS) {
                    renderArm(level, ps, vc, cam, a, t, pt);
                }
                buffers.m_109912_(RenderType.m_269166_()); // vaciar el lote de los brazos
            }
            for (Jar j : JARS) {
                renderJar(mc, level, ps, buffers, camera, cam, j, t);
            }
            // Flushes whatever the jar item models and labels queued.
            buffers.m_109911_();
        } catch (RuntimeException e) {
            clear();
        }
    }

    // ------------------------------ Brazos ------------------------------

    private static void renderArm(ClientLevel level, PoseStack ps, VertexConsumer vc,
                                  Vec3 cam, Arm a, double t, float pt) {
        Entity src = level.m_6815_(a.source);
        // Arms whose caster cannot be resolved are skipped but stay listed until their end time.
        if (!(src instanceof LivingEntity caster)) return; // la fuente ya no existe o no es viva
        Vec3 shoulder = shoulder(caster, pt);
        Entity tgt = level.m_6815_(a.target);
        Vec3 aim = tgt != null
                ? center(tgt, pt)
                : shoulder.m_82549_(caster.m_20252_(pt).m_82490_(6.0)); // agarrar al aire

        // Fase 1: se tiende hacia el objetivo (desaceleración cúbica).
        double age = t - a.start;
        Vec3 end;
        if (a.missAt >= 0L) {
            // Agarre fallido: el puño vuelve al hombro desde donde falló.
            double k = Mth.m_14008_((t - a.missAt) / 4.0, 0.0, 1.0);
            Vec3 from = a.missEnd.m_82556_() > 0.0 ? a.missEnd : aim;
            // Quadratic return: 2 ticks after the miss k = 0.5, so the fist has covered a quarter
            // of the way back.
            end = from.m_165921_(shoulder, k * k);
        } else if (a.grabbed) {
            // Fase 2: tira del objetivo de vuelta hacia sí (recuperación aceleratoria).
            double back = Mth.m_14008_((t - (a.endAt - 4L)) / 4.0, 0.0, 1.0);
            end = aim.m_165921_(shoulder, back * back);
        } else {
            double k = Mth.m_14008_(age / 5.0, 0.0, 1.0);
            // Cubic ease-out over 5 ticks: at age 2.5, k = 0.5 and eased = 0.875, so most of the
            // reach happens early.
            double eased = 1.0 - Math.pow(1.0 - k, 3.0);
            end = shoulder.m_165921_(aim, eased);
        }

        // Colores y grosor: el brazo toma el color del cuerpo de su dueño y el
        // grosor escala con el tamaño del caster.
        int rgb = armColor(caster);
        float scale = caster.m_20206_() / 1.8f;
        // A caster 1.8 tall gets half-thickness 0.12; the clamp keeps it within 0.072 to 0.24.
        float half = 0.12f * Mth.m_14036_(scale, 0.6f, 2.0f);
        Matrix4f m = ps.m_85850_().m_252922_();
        box(vc, m, cam, shoulder, end, half, half, rgb, 1f);
        // Anillos cada 0.9 bloques sobre el brazo, más oscuros que el brazo.
        Vec3 d = end.m_82546_(shoulder);
        double len = d.m_82553_();
        if (len > 1.2) {
            Vec3 dir = d.m_82490_(1.0 / len);
            int dark = shade(rgb, 0.7f);
            // Ring positions start 0.8 from the shoulder and stop 0.5 short of the fist: a 3-unit
            // arm gets rings at 0.8 and 1.7.
            for (double s = 0.8; s < len - 0.5; s += 0.9) {
                Vec3 c = shoulder.m_82549_(dir.m_82490_(s));
                box(vc, m, cam, c.m_82546_(dir.m_82490_(0.04)), c.m_82549_(dir.m_82490_(0.04)),
                        half * 1.12f, half * 1.12f, dark, 1f);
            }
        }
        // Puño.
        Vec3 dir = len > 1.0e-3 ? d.m_82490_(1.0 / len) : new Vec3(0, 0, 1);
        float fist = half * 1.5f;
        // The fist spans from 1.5 half-widths behind the end point to 0.9 in front, so it sits
        // mostly along the arm.
        box(vc, m, cam, end.m_82546_(dir.m_82490_(fist)), end.m_82549_(dir.m_82490_(fist * 0.6f)),
                fist, fist, rgb, 1f);
    }

    /** Hombro en el costado exterior del caster (anclado a la yaw del cuerpo). */
    private static Vec3 shoulder(LivingEntity e, float pt) {
        // The interpolated body yaw is converted from degrees to radians for the trig below.
        float yaw = Mth.m_14179_(pt, e.f_20884_, e.f_20883_) * 0.017453292F;
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
        Vec3 pos = e.m_20318_(pt);
        // The shoulder sits at 76% of entity height, offset sideways by 0.36 for a 0.6-wide entity
        // and in proportion for other widths.
        return pos.m_82520_(0, e.m_20206_() * 0.76, 0)
                .m_82549_(right.m_82490_(0.36 * e.m_20205_() / 0.6));
    }

    private static Vec3 center(Entity e, float pt) {
        return e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.55, 0);
    }

    /** Color representativo del caster: el tinte de su cuerpo si se lee del
     *  StatsCapability; verde Nameko si no (mobs, capability no accesible). */
    static int armColor(LivingEntity e) {
        if (e instanceof Player pl) {
            try {
                StatsData d = StatsProvider.get(StatsCapability.INSTANCE, pl).orElse(null);
                if (d == null) return NAMEK_GREEN;
                float[] c = d.getCharacter().getRgbBodyColor();
                if (c == null || c.length < 3) return NAMEK_GREEN;
                // Each channel is expected in 0 to 1; e.g. {1.0, 0.5, 0.0} gives 0xFF8000, since
                // 0.5 * 255 rounds to 128.
                return (Mth.m_14045_(Math.round(c[0] * 255f), 0, 255) << 16)
                        | (Mth.m_14045_(Math.round(c[1] * 255f), 0, 255) << 8)
                        | Mth.m_14045_(Math.round(c[2] * 255f), 0, 255);
            } catch (RuntimeException | LinkageError ignored) {
                return NAMEK_GREEN;
            }
        }
        return NAMEK_GREEN;
    }

    /**
     * Multiplies each channel and clamps it: NAMEK_GREEN at 0.7 gives 65, 122, 44 for red, green
     * and blue.
     */
    private static int shade(int rgb, float f) {
        int r = Math.round(((rgb >> 16) & 0xFF) * f);
        int g = Math.round(((rgb >> 8) & 0xFF) * f);
        int b = Math.round((rgb & 0xFF) * f);
        return (Mth.m_14045_(r, 0, 255) << 16) | (Mth.m_14045_(g, 0, 255) << 8) | Mth.m_14045_(b, 0, 255);
    }

    // ---- Cuboides (posición + color, sin textura) ----

    private static void box(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 a, Vec3 b,
                            float hw, float hh, int rgb, float alpha) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        // Segments shorter than 0.001 are skipped since their direction cannot be normalized.
        if (len < 1.0e-3) return;
        Vec3 dir = d.m_82490_(1.0 / len);
        // Near-vertical axes use X as the reference, because a cross product with a nearly
        // parallel vector would collapse.
        Vec3 ref = Math.abs(dir.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = dir.m_82537_(ref).m_82541_().m_82490_(hw);
        Vec3 up = right.m_82541_().m_82537_(dir).m_82541_().m_82490_(hh);
        Vec3 a0 = a.m_82546_(right).m_82546_(up);
        Vec3 a1 = a.m_82549_(right).m_82546_(up);
        Vec3 a2 = a.m_82549_(right).m_82549_(up);
        Vec3 a3 = a.m_82546_(right).m_82549_(up);
        Vec3 b0 = a0.m_82549_(d);
        Vec3 b1 = a1.m_82549_(d);
        Vec3 b2 = a2.m_82549_(d);
        Vec3 b3 = a3.m_82549_(d);
        // Each face gets a fixed brightness factor, giving the box shading without lighting or
        // textures.
        quad(vc, m, cam, a3, a2, b2, b3, shade(rgb, 1.0f), alpha); // tapa
        quad(vc, m, cam, a0, b0, b1, a1, shade(rgb, 0.55f), alpha); // base
        quad(vc, m, cam, a1, b1, b2, a2, shade(rgb, 0.80f), alpha);
        quad(vc, m, cam, a0, a3, b3, b0, shade(rgb, 0.72f), alpha);
        quad(vc, m, cam, a0, a1, a2, a3, shade(rgb, 0.65f), alpha);
        quad(vc, m, cam, b0, b3, b2, b1, shade(rgb, 0.90f), alpha);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 cam,
                             Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int rgb, float alpha) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int al = Math.round(Mth.m_14036_(alpha, 0f, 1f) * 255f);
        for (Vec3 p : new Vec3[]{p0, p1, p2, p3}) {
            // Positions are made camera-relative to match the camera-relative pose matrix and keep
            // float precision near the camera.
            vc.m_252986_(m, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_),
                            (float) (p.f_82481_ - cam.f_82481_))
                    .m_6122_(r, g, b, al).m_5752_();
        }
    }

    // ------------------------------ Tarros ------------------------------

    private static void renderJar(Minecraft mc, ClientLevel level, PoseStack ps,
                                  MultiBufferSource buffers, Camera camera, Vec3 cam,
                                  Jar j, double t) {
        double age = t - j.start;
        double stateAge = t - j.stateAt;

        // Escala: surge en ~4 ticks con un pequeño rebote durante los primeros 6.
        float scale = (float) Math.min(1.0, age / 4.0);
        // The bounce peaks mid-way: at age 3 the base 0.75 is multiplied by 1.25 to give about
        // 0.94.
        if (age < 6.0) scale *= (float) (1.0 + 0.25 * Math.sin(Math.min(1.0, age / 6.0) * Math.PI));
        // Los sellados se encogen en sus últimos 10 ticks antes de desaparecer.
        double left = j.until - t;
        if (j.state == JAR_SEALED && left < 10.0) {
            // Linear shrink: 5 ticks before the end a sealed jar is at half size.
            scale *= (float) Mth.m_14008_(left / 10.0, 0.0, 1.0);
        }
        // Near-zero scale skips the model and label entirely.
        if (scale <= 0.01f) return;

        float tiltX = 0f;
        float tiltZ = 0f;
        if (j.state == JAR_TRAPPED) {
            // Un tarro atrapado a alguien NO flota: oscila bruscamente intentando
            // escapar — vaivén + sacudidas bruscas y frecuentes con el seed por tarro.
            double phase = stateAge * 0.9 + j.seed * 10.0;
            tiltX = (float) (Math.sin(phase * 2.3) * 3.0);
            tiltZ = (float) (Math.cos(phase * 1.7) * 3.0);
            // Every 14 ticks, offset by the seed, a 4-tick jolt starts at full strength and fades
            // linearly; the seed picks the X direction.
            double kick = (stateAge + j.seed * 20.0) % 14.0;
            if (kick < 4.0) {
                float k = (float) (1.0 - kick / 4.0);
                tiltX += 14.0f * k * (j.seed > 0.5f ? 1f : -1f);
                tiltZ += 9.0f * k;
            }
        } else if (j.state == JAR_SUCTION) {
            // Aún flotando en su sitio: hamaca ligera.
            tiltZ = (float) (Math.sin(age * 1.5) * 4.0);
        }

        // The stack is built on first draw and reused afterwards.
        if (POT_STACK == null) POT_STACK = new ItemStack(Items.f_271478_);
        // Light is sampled half a unit above the jar origin.
        int light = LevelRenderer.m_109541_(level,
                BlockPos.m_274561_(j.pos.f_82479_, j.pos.f_82480_ + 0.5, j.pos.f_82481_));

        ps.m_85836_();
        ps.m_85837_(j.pos.f_82479_ - cam.f_82479_, j.pos.f_82480_ - cam.f_82480_, j.pos.f_82481_ - cam.f_82481_);
        ps.m_252781_(Axis.f_252529_.m_252977_(tiltX));
        ps.m_252781_(Axis.f_252403_.m_252977_(tiltZ));
        ps.m_85841_(scale, scale, scale);
        // Subimos el modelo y lo ampliamos.
        ps.m_85837_(0, 0.55, 0);
        ps.m_85841_(2.2f, 2.2f, 2.2f);
        mc.m_91291_().m_269128_(POT_STACK, ItemDisplayContext.FIXED, light,
                OverlayTexture.f_118083_, ps, buffers, level, 0);
        ps.m_85849_();

        // "封印" (fuin = sellar) flotando sobre los tarros ATRAPADOS y SELLADOS:
        // es lo que los distingue de un tarro vacío sin depender del color.
        if (j.state != JAR_SUCTION) {
            Font font = mc.f_91062_;
            Component seal = Component.m_237113_("\u5C01\u5370");
            // Pulse runs 0.4 to 1.0, so the trapped label's alpha swings between about 80 and 200.
            float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.3);
            // ARGB: sellado sólido (amarillo), atrapado parpadeante (rojo suave).
            int color = j.state == JAR_SEALED ? 0xFFFFD54A
                    : ((Math.round(200f * pulse) & 0xFF) << 24) | 0xFF5A5A;
            ps.m_85836_();
            // The label rides 1.45 units above the jar and moves down with it as a sealed jar
            // shrinks.
            ps.m_85837_(j.pos.f_82479_ - cam.f_82479_, j.pos.f_82480_ + 1.45 * scale - cam.f_82480_,
                    j.pos.f_82481_ - cam.f_82481_);
            ps.m_252781_(camera.m_253121_());
            // Negative X and Y scale turn the camera-facing text upright and unmirrored at 0.035
            // units per font pixel.
            ps.m_85841_(-0.035f * scale, -0.035f * scale, 0.035f * scale);
            // Subtracting half the text width centers the label over the jar.
            font.m_272077_(seal, -font.m_92852_(seal) / 2f, 0, color, false,
                    ps.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL,
                    0x90000000, LevelRenderer.m_109541_(level, BlockPos.m_274446_(j.pos)) | 0xF000F0);
            ps.m_85849_();
        }
    }
}
