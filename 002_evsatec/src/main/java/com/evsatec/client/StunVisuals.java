package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.armor3d.Armor3DRender;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.dash.DashPose;
import com.evsatec.client.kick.KickFxClient;
import com.evsatec.client.styles.SceneActors;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Stun presentation for vanilla and GeckoLib entity renders.
 *
 * <ul>
 *   <li><b>Orbiting stars</b> - a ring of stars above stunned mobs, a larger and slower ring for
 *       dizziness, with a small {@code textures/effect/stun_icon.png} floating above the head.
 *   <li><b>Whole-body pose</b> - {@link #poseFor} picks a rotation (puppet pose, flight pose,
 *       kick lurch or stun wobble) that is applied to the model for vanilla renders via
 *       {@link RenderLivingEvent} and for GeckoLib renders via {@link GeoRenderEvent}.
 *   <li><b>Dizzy camera roll</b> - {@link #onCameraAngles} rolls your own view while dizzy.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class StunVisuals {

    private StunVisuals() {}

    private static final ResourceLocation STAR =
            EvsaTec.id("textures/effect/stun_star.png");
    private static final ResourceLocation ICON =
            EvsaTec.id("textures/effect/stun_icon.png");

    private static final double MAX_DISTANCE = 64.0;

    /** Poses applied in a living pre event and awaiting undo in the matching post, per entity id. */
    private static final Map<Integer, ArrayDeque<Applied>> WOBBLING = new HashMap<>();

    /**
     * What {@link #poseFor} decided for a mob: a whole-body rotation {@code rot} about a pivot at
     * {@code pivotY} (local space above the feet), plus {@code lift} blocks of extra height and a
     * horizontal shift ({@code dx}, {@code dz}), all undone in reverse.
     */
    private record Applied(Quaternionf rot, float pivotY, float lift, float dx, float dz) {
        /**
         * No horizontal shift.
         */
        Applied(Quaternionf rot, float pivot, float lift) {
            this(rot, pivot, lift, 0f, 0f);
        }
    }

    /** Scratch for {@link StyleClient#puppet} so the per-frame dispatch never allocates. */
    private static final double[] PUPPET = new double[8];

    /** True while a screen renders; no stun poses are applied then. */
    static boolean suppress;

    /** Client-thread tick clock for star orbits and the periodic chime. */
    private static long ticks;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        ClientConfig cfg = GalaxyConfig.client();
        if (level == null || !cfg.stunStars) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float partialTick = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        boolean drewStars = false;
        boolean drewIcon = false;
        // Orbit time in seconds from the client tick clock.
        double time = (ticks + partialTick) / 20.0;

        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof LivingEntity living)) continue;
            boolean dizzy = StunClient.isDizzy(living);
            boolean stunned = dizzy || StunClient.isStunned(living);
            // Queried before the skip checks below, for every living entity in range of the loop.
            long stunnedMs = StunClient.stunnedMs(living, stunned && living.m_6084_());
            if (!stunned || !living.m_6084_() || living.m_20145_()) continue;
            // No stars around your own view in first person.
            if (living == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            // Squared distances are compared, so the 64-block limit is 4096.
            if (living.m_20238_(cam) > MAX_DISTANCE * MAX_DISTANCE) continue;
            // Puppeted entities get no stars.
            if (StyleClient.puppet(living, partialTick, PUPPET)) continue;
            // The box is grown by 1 so the ring above the head stays visible when the body is just
            // outside the view.
            if (!event.getFrustum().m_113029_(living.m_20191_().m_82400_(1.0))) continue;

            double x = Mth.m_14139_(partialTick, living.f_19854_, living.m_20185_()) - cam.f_82479_;
            double y = Mth.m_14139_(partialTick, living.f_19855_, living.m_20186_()) - cam.f_82480_
                    + living.m_20206_() + (dizzy ? 0.28 : 0.20);
            double z = Mth.m_14139_(partialTick, living.f_19856_, living.m_20189_()) - cam.f_82481_;
            // Follow the head of an airborne pose instead of the entity's real height.
            Vec3 head = FlightPose.headOffset(living, partialTick);
            if (head != null) {
                x += head.f_82479_;
                // The head offset replaces the entity's height added above. The 0.20 or 0.28 gap
                // above the head stays.
                y += head.f_82480_ - living.m_20206_();
                z += head.f_82481_;
            }

            // Pop in as the stun starts instead of snapping on.
            float pop = easeOutBack(Mth.m_14036_(stunnedMs / 260f, 0f, 1f));
            // A fresh dizzy stun pops larger, fading over its first 400 ms.
            long dizzyAge = StunClient.dizzyAgeMs(living);
            if (dizzy && dizzyAge < 400) {
                // At age 0 the ring is 1.5 times its size, at 200 ms 1.25 times, and from 400 ms
                // on it is normal size.
                pop *= 1f + 0.5f * (1f - dizzyAge / 400f);
            }
            // Widths below 0.5 are clamped up so very small mobs still get a visible ring.
            float width = Math.max(0.5f, living.m_20205_());
            int count = dizzy ? 5 : 3;
            double radius = (dizzy ? 0.42 : 0.34) + width * 0.35;
            // Scales with width: a width of 1 gives 1.2, so a dizzy star is 0.312. Widths of 2.2
            // and above are capped at 1.8.
            float size = (dizzy ? 0.26f : 0.19f) * Math.min(1.8f, 0.7f + width * 0.5f) * pop;
            double speed = dizzy ? 2.6 : 3.4;

            VertexConsumer stars = buffers.m_6299_(RenderType.m_110497_(STAR));
            for (int i = 0; i < count; i++) {
                // The entity id shifts the phase so that rings on neighbouring mobs don't line up.
                double a = time * speed + i * (2 * Math.PI / count) + living.m_19879_() * 0.7;
                double sx = x + Math.cos(a) * radius;
                double sz = z + Math.sin(a) * radius;
                double sy = y + Math.sin(a * 2 + i) * 0.05;
                // Stars vary in size and brightness around the orbit.
                float depth = (float) (0.5 + 0.5 * Math.sin(a));
                float twinkle = 0.85f + 0.15f * (float) Math.sin(time * 9 + i * 1.7);
                float s = size * (0.8f + 0.25f * depth);
                float shade = (0.72f + 0.28f * twinkle) * (0.8f + 0.2f * depth);
                quad(pose, camera, stars, sx, sy, sz, s,
                        (float) (time * 3 + i), shade, shade, shade * 0.95f, 1f);
            }
            drewStars = true;

            if (dizzy) {
                double iy = y + 0.42 + 0.05 * Math.sin(time * 4) + width * 0.1;
                float isize = 0.46f * Math.min(1.6f, 0.8f + width * 0.35f) * pop;
                VertexConsumer icon = buffers.m_6299_(RenderType.m_110497_(ICON));
                quad(pose, camera, icon, x, iy, z, isize, (float) (-time * 4), 1f, 1f, 1f, 1f);
                drewIcon = true;
            }
        }

        // Only batches that received vertices are flushed, once after the loop, so all entities
        // share one draw per texture.
        if (drewStars) buffers.m_109912_(RenderType.m_110497_(STAR));
        if (drewIcon) buffers.m_109912_(RenderType.m_110497_(ICON));
    }

    /** Camera-facing quad with a freely spinning roll. */
    private static void quad(PoseStack pose, Camera camera, VertexConsumer vc,
                             double x, double y, double z, float size, float roll,
                             float r, float g, float b, float a) {
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        // The camera rotation turns the quad to face the view before the roll is applied.
        pose.m_252781_(camera.m_253121_());
        pose.m_252781_(Axis.f_252403_.m_252961_(roll));
        // The quad spans -1..1, so halving the scale makes its side equal to size.
        pose.m_85841_(size * 0.5f, size * 0.5f, size * 0.5f);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Packed block and sky light, both at maximum.
        int light = 0xF000F0; // fully lit
        vc.m_252986_(m, -1f, -1f, 0f).m_85950_(r, g, b, a).m_7421_(1f, 1f)
                .m_85969_(light).m_5752_();
        vc.m_252986_(m, -1f, 1f, 0f).m_85950_(r, g, b, a).m_7421_(1f, 0f)
                .m_85969_(light).m_5752_();
        vc.m_252986_(m, 1f, 1f, 0f).m_85950_(r, g, b, a).m_7421_(0f, 0f)
                .m_85969_(light).m_5752_();
        vc.m_252986_(m, 1f, -1f, 0f).m_85950_(r, g, b, a).m_7421_(0f, 1f)
                .m_85969_(light).m_5752_();
        pose.m_85849_();
    }

    private static float easeOutBack(float t) {
        final float c1 = 1.70158f;
        final float c3 = c1 + 1f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Wobble amount in degrees for {@code entity} right now: the dizzy sway (stronger right after
     * the dizziness starts), a gentler sway once a plain stun has lasted over 700 ms, 0 otherwise.
     */
    private static float wobbleAmount(LivingEntity entity) {
        if (suppress || !GalaxyConfig.client().stunWobble || !entity.m_6084_()) return 0f;
        // No wobble for the camera entity in first person.
        Minecraft mc = Minecraft.m_91087_();
        if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return 0f;
        boolean stunned = StunClient.isStunned(entity);
        long stunnedMs = StunClient.stunnedMs(entity, stunned);
        if (StunClient.isDizzy(entity)) {
            // A fresh dizzy stun starts stronger and settles over 350 ms.
            long age = StunClient.dizzyAgeMs(entity);
            // At age 0 the wobble is 21.6 degrees, at 175 ms 15.3, and from 350 ms on 9.
            return 9f * (age < 350 ? 1f + 1.4f * (1f - age / 350f) : 1f);
        }
        // A plain stun only sways after 700 ms, at 3.5 degrees.
        return stunned && stunnedMs > 700 ? 3.5f : 0f;
    }

    /** The wobble rotation: a tilt rocking about Z and X. */
    private static Quaternionf wobble(LivingEntity entity, float amount, float partialTick) {
        // The entity id offsets the phase so that nearby mobs sway out of step.
        float t = (entity.f_19797_ + partialTick) * 0.22f + entity.m_19879_();
        // The X tilt is 55% as large and 0.8 times as fast as the Z tilt, so the sway traces a
        // loop rather than a line. 0.017453292 converts degrees to radians.
        return new Quaternionf().rotateZ(Mth.m_14031_(t) * amount * 0.017453292f)
                .rotateX(Mth.m_14089_(t * 0.8f) * amount * 0.55f * 0.017453292f);
    }

    /**
     * The whole-body pose for {@code entity} this frame: null while suppressed, while the entity is
     * drawn as a scene actor or held as the 3D armor puppet; otherwise the puppet pose verbatim,
     * then a flight pose (null if the entity is posed without one), then a dash lean or flinch, then a
     * kick lurch, then the stun wobble.
     */
    @Nullable
    private static Applied poseFor(LivingEntity entity, float partialTick) {
        // The first source that applies wins. The order matters because only one pose is applied
        // per render.
        if (suppress || SceneActors.drawing(entity.m_19879_())) return null;
        Armor3DRender.PuppetPose pz = Armor3DRender.puppet;
        if (pz != null && pz.entityId() == entity.m_19879_()) return null;
        if (StyleClient.puppet(entity, partialTick, PUPPET)) {
            // PUPPET layout: [0] dx, [1] lift, [2] dz, [3..6] quaternion x, y, z, w, [7] pivot.
            return new Applied(
                    new Quaternionf((float) PUPPET[3], (float) PUPPET[4],
                            (float) PUPPET[5], (float) PUPPET[6]),
                    (float) PUPPET[7], (float) PUPPET[1],
                    (float) PUPPET[0], (float) PUPPET[2]);
        }
        FlightPose.Transform flight = FlightPose.transform(entity, partialTick);
        if (flight != null) {
            return new Applied(flight.rot(), flight.pivotY(), flight.lift());
        }
        // An entity posed without a flight transform gets no lurch or wobble on top.
        if (FlightPose.isPosed(entity)) return null;
        // The dash lean turns about mid-height, like the dash ghosts.
        Quaternionf dash = DashPose.active() ? DashPose.rotation(entity, partialTick) : null;
        if (dash != null) return new Applied(dash, entity.m_20206_() * 0.5f, 0f);
        Quaternionf lurch = KickFxClient.lurch(entity, partialTick);
        if (lurch != null) return new Applied(lurch, 0f, 0f);
        float amount = wobbleAmount(entity);
        return amount > 0f ? new Applied(wobble(entity, amount, partialTick), 0f, 0f) : null;
    }

    /** Shift by ({@code dx}, {@code lift + pivotY}, {@code dz}), then rotate about the pivot. */
    private static void apply(PoseStack pose, Applied a) {
        // Up by lift + pivotY, rotate, then down by pivotY: the rotation turns about a point
        // pivotY above the feet. With pivot 1 and lift 0.5 the net shift is 0.5 up.
        pose.m_252880_(a.dx(), a.lift() + a.pivotY(), a.dz());
        pose.m_252781_(a.rot());
        pose.m_252880_(0f, -a.pivotY(), 0f);
    }

    private static void undo(PoseStack pose, Applied a) {
        // Undo runs the three steps of apply in reverse order with negated values, so the stack
        // ends exactly where it started.
        pose.m_252880_(0f, a.pivotY(), 0f);
        // JOML's conjugate() changes the quaternion it is called on, so a copy is inverted and the
        // stored rotation stays intact. For a unit quaternion the conjugate is its inverse.
        pose.m_252781_(new Quaternionf(a.rot()).conjugate());
        pose.m_252880_(-a.dx(), -(a.lift() + a.pivotY()), -a.dz());
    }

    /** Applies the pose before a living render and stacks it for the matching post event. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        Applied a = poseFor(entity, event.getPartialTick());
        if (a == null) return;
        apply(event.getPoseStack(), a);
        // Stored per entity id in a stack, so nested pre/post pairs for the same id are undone
        // last-in first-out.
        WOBBLING.computeIfAbsent(entity.m_19879_(), k -> new ArrayDeque<>()).push(a);
    }

    /**
     * Post runs at HIGHEST and pre at LOWEST, so the pose wraps only the render itself and other
     * listeners' transforms stay outside it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        if (WOBBLING.isEmpty()) return;
        ArrayDeque<Applied> stack = WOBBLING.get(event.getEntity().m_19879_());
        if (stack == null || stack.isEmpty()) return;
        Applied a = stack.pop();
        // Empty deques are removed so that a key in WOBBLING always means an undo is still
        // pending.
        if (stack.isEmpty()) WOBBLING.remove(event.getEntity().m_19879_());
        undo(event.getPoseStack(), a);
    }

    /**
     * GeckoLib entity renders: applies the pose unless a living render already applied one for the
     * entity. If the pose stack carries a scale, the pose is applied in unscaled space.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGeoRenderPre(GeoRenderEvent.Entity.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        // A living pre event already posed this entity this frame, so posing again here would
        // apply the rotation twice.
        if (!WOBBLING.isEmpty() && WOBBLING.containsKey(entity.m_19879_())) return;
        Applied a = poseFor(entity, event.getPartialTick());
        if (a == null) return;
        PoseStack pose = event.getPoseStack();
        Matrix4f m = pose.m_85850_().m_252922_();
        // Each value is the length of one basis column of the current matrix, which is the scale
        // along that axis.
        float sx = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        float sy = (float) Math.sqrt(m.m10() * m.m10() + m.m11() * m.m11() + m.m12() * m.m12());
        float sz = (float) Math.sqrt(m.m20() * m.m20() + m.m21() * m.m21() + m.m22() * m.m22());
        boolean scaled = Math.abs(sx - 1f) > 1e-3f || Math.abs(sy - 1f) > 1e-3f
                || Math.abs(sz - 1f) > 1e-3f;
        // Scale is divided out first so that lift, pivot and shift are in blocks rather than model
        // units, then put back. With sx = 2, a lift of 1 still moves 1 block. The 1e-3 guard keeps
        // 1/sx finite.
        if (scaled && sx > 1e-3f && sy > 1e-3f && sz > 1e-3f) {
            pose.m_85841_(1f / sx, 1f / sy, 1f / sz);
            apply(pose, a);
            pose.m_85841_(sx, sy, sz);
        } else {
            apply(pose, a);
        }
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Puppeted entities hide their name tag.
        if (event.getEntity() instanceof LivingEntity le
                && StyleClient.puppet(le, event.getPartialTick(), PUPPET)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        // Entity renders that happen while a screen is drawing get no stun pose.
        suppress = true;
    }

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        suppress = false;
    }

    /** Roll your own view while dizzy. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // No dizzy roll while ship controls are active.
        if (ShipControls.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (GalaxyConfig.client().stunWobble && StunClient.isDizzy(mc.f_91074_)) {
            double t = (mc.f_91074_.f_19797_ + event.getPartialTick()) * 0.22;
            // Sways by up to 4 degrees, at the same 0.22 rate as the body wobble.
            event.setRoll(event.getRoll() + (float) Math.sin(t) * 4f);
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Drop any poses left open from the previous frame.
        if (event.phase == TickEvent.Phase.START && !WOBBLING.isEmpty()) WOBBLING.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Counts every client tick, including paused ones and ticks with no level.
        ticks++;
        // Without a running level, clear any open poses.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            // While paused or with no level, no post events will come to close open poses.
            WOBBLING.clear();
            return;
        }
        // Periodic chime near dizzy mobs.
        if (ticks % 14 == 0 && GalaxyConfig.client().stunStars) {
            ClientLevel level = mc.f_91073_;
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            for (Entity entity : level.m_104735_()) {
                if (entity instanceof LivingEntity living && StunClient.isDizzy(living)
                        && living.m_20238_(cam) < 24 * 24) {
                    level.m_7785_(living.m_20185_(), living.m_20186_() + living.m_20206_(),
                            living.m_20189_(), SoundEvents.f_144243_,
                            SoundSource.NEUTRAL, 0.35f, 1.7f + level.m_213780_().m_188501_() * 0.3f, false);
                }
            }
        }
    }
}
