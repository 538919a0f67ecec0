package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.kick.KickFxClient;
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
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Client-only stun visuals: an orbiting star ring and, for dizzy mobs, an
 * impact icon, plus a whole-body wobble, flight and kick poses, and a camera
 * roll while the local player is dizzy.
 * <p>
 * Stars and icon are camera-facing quads drawn in the particle stage. Entity
 * poses are pushed onto the {@code PoseStack} in the render Pre event; for the
 * vanilla renderer the inverse is applied in the matching Post.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class StunVisuals {
    private StunVisuals() {}

    private static final ResourceLocation STAR = EvsaTec.id("textures/effect/stun_star.png");
    private static final ResourceLocation ICON = EvsaTec.id("textures/effect/stun_icon.png");
    private static final double MAX_DISTANCE = 64.0;

    /** Set while a screen renders, so entities drawn there are not posed. */
    static boolean suppress;

    // Transforms pushed per entity id in the vanilla Pre and undone in the
    // matching Post; a stack so nested renders of the same entity unwind in order.
    private record Applied(Quaternionf rot, float pivot, float lift) {}

    private static final Map<Integer, ArrayDeque<Applied>> WOBBLING = new HashMap<>();

    // Monotonic tick counter for smooth animation (never pauses with the world).
    private static long ticks;

    // ===== Stars + icon (particle pass) =======================================================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        var mc = Minecraft.m_91087_();
        var level = mc.f_91073_;
        ClientConfig cfg = GalaxyConfig.client();
        if (level == null || !cfg.stunStars) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float partialTick = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        boolean drewStars = false;
        boolean drewIcon = false;
        // 20 ticks per second; the partial tick keeps motion smooth between ticks.
        double time = (ticks + partialTick) / 20.0; // seconds, frame-smooth

        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            boolean dizzy = StunClient.isDizzy(living);
            boolean effective = dizzy || StunClient.isStunned(living);
            long stunnedMs = StunClient.stunnedMs(living, effective && living.m_6084_());
            if (!effective || !living.m_6084_() || living.m_20145_()) {
                continue;
            }
            if (living == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
                continue; // no world-space FX on self in first person
            }
            // Squared distance before the AABB + frustum cull.
            if (living.m_20238_(cam) > MAX_DISTANCE * MAX_DISTANCE) {
                continue;
            }
            // The box is grown by 1 block so a ring reaching past the hitbox is not culled.
            if (!event.getFrustum().m_113029_(living.m_20191_().m_82400_(1.0))) {
                continue;
            }

            double x = Mth.m_14139_(partialTick, living.f_19854_, living.m_20185_()) - cam.f_82479_;
            double y = Mth.m_14139_(partialTick, living.f_19855_, living.m_20186_()) - cam.f_82480_
                    + living.m_20206_() + (dizzy ? 0.28 : 0.2);
            double z = Mth.m_14139_(partialTick, living.f_19856_, living.m_20189_()) - cam.f_82481_;
            // Anchor the ring to the HEAD (pitched flight rotates the whole
            // entity about the feet).
            Vec3 head = FlightPose.headOffset(living, partialTick);
            if (head != null) {
                x += head.f_82479_;
                // The head offset already includes the height, so the height added above is
                // removed.
                y += head.f_82480_ - living.m_20206_();
                z += head.f_82481_;
            }

            // Stars grow in over the first 260 ms of the stun, then stay at full size.
            float pop = easeOutBack(Mth.m_14036_(stunnedMs / 260.0F, 0.0F, 1.0F));
            // Extra overshoot right after becoming dizzy.
            long dizzyAge = StunClient.dizzyAgeMs(living);
            if (dizzy && dizzyAge < 400L) {
                // Extra boost fades linearly: x1.5 at 0 ms, x1.25 at 200 ms, none from 400 ms.
                pop *= 1.0F + 0.5F * (1.0F - (float) dizzyAge / 400.0F);
            }
            // The width floor of 0.5 keeps tiny mobs' rings visible. For a 0.6-wide dizzy mob,
            // radius is 0.42 + 0.21 = 0.63 and base size 0.26 * 1.0.
            float width = Math.max(0.5F, living.m_20205_());
            // Dizzy = more, larger, slower stars; plain stun = smaller ring.
            int count = dizzy ? 5 : 3;
            double radius = (dizzy ? 0.42 : 0.34) + width * 0.35;
            // The width factor caps at 1.8, reached at width 2.2.
            float size = (dizzy ? 0.26F : 0.19F) * Math.min(1.8F, 0.7F + width * 0.5F) * pop;
            double speed = dizzy ? 2.6 : 3.4;

            VertexConsumer stars = buffers.m_6299_(RenderType.m_110497_(STAR));
            for (int i = 0; i < count; i++) {
                // Stars sit 2π/count apart (72 degrees for five); the id offset desyncs different
                // entities' rings.
                double a = time * speed + i * (Math.PI * 2.0 / count) + living.m_19879_() * 0.7;
                double sx = x + Math.cos(a) * radius;
                double sz = z + Math.sin(a) * radius;
                double sy = y + Math.sin(a * 2.0 + i) * 0.05;
                // Cheap depth cue: stars on one side of the ring read larger
                // and brighter than the other.
                float depth = (float) (0.5 + 0.5 * Math.sin(a));
                float twinkle = 0.85F + 0.15F * (float) Math.sin(time * 9.0 + i * 1.7);
                float s = size * (0.8F + 0.25F * depth);
                float shade = (0.72F + 0.28F * twinkle) * (0.8F + 0.2F * depth);
                quad(pose, camera, stars, sx, sy, sz, s,
                        (float) (time * 3.0 + i), shade, shade, shade * 0.95F, 1.0F);
            }
            drewStars = true;

            if (dizzy) {
                // Floating impact icon that bobs; bigger on bigger entities.
                double iy = y + 0.42 + 0.05 * Math.sin(time * 4.0) + width * 0.1;
                float isize = 0.46F * Math.min(1.6F, 0.8F + width * 0.35F) * pop;
                VertexConsumer icon = buffers.m_6299_(RenderType.m_110497_(ICON));
                quad(pose, camera, icon, x, iy, z, isize, (float) (-time * 4.0), 1.0F, 1.0F, 1.0F, 1.0F);
                drewIcon = true;
            }
        }
        // Each render type is flushed once after the loop, and only if something was queued into
        // it.
        if (drewStars) {
            buffers.m_109912_(RenderType.m_110497_(STAR));
        }
        if (drewIcon) {
            buffers.m_109912_(RenderType.m_110497_(ICON));
        }
    }

    private static void quad(PoseStack pose, Camera camera, VertexConsumer vc,
                             double x, double y, double z, float size, float roll,
                             float r, float g, float b, float a) {
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        pose.m_252781_(camera.m_253121_());          // billboard to camera
        pose.m_252781_(Axis.f_252403_.m_252961_(roll)); // in-plane spin
        pose.m_85841_(size * 0.5F, size * 0.5F, size * 0.5F);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Full-bright light so the quads don't render dark at night.
        final int light = 0x00F0_00F0;
        // U runs opposite to x, so the texture is mirrored horizontally.
        vc.m_252986_(m, -1, -1, 0).m_85950_(r, g, b, a).m_7421_(1, 1).m_85969_(light).m_5752_();
        vc.m_252986_(m, -1, 1, 0).m_85950_(r, g, b, a).m_7421_(1, 0).m_85969_(light).m_5752_();
        vc.m_252986_(m, 1, 1, 0).m_85950_(r, g, b, a).m_7421_(0, 0).m_85969_(light).m_5752_();
        vc.m_252986_(m, 1, -1, 0).m_85950_(r, g, b, a).m_7421_(0, 1).m_85969_(light).m_5752_();
        pose.m_85849_();
    }

    private static float easeOutBack(float t) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        // Ease-out-back: t = 0 gives 0 and t = 1 gives 1, overshooting past 1 in between; t = 0.5
        // gives about 1.088.
        return 1.0F + c3 * (t - 1.0F) * (t - 1.0F) * (t - 1.0F) + c1 * (t - 1.0F) * (t - 1.0F);
    }

    // ===== Wobble =============================================================================

    private static float wobbleAmount(LivingEntity entity) {
        if (suppress || !GalaxyConfig.client().stunWobble || !entity.m_6084_()) {
            return 0.0F;
        }
        var mc = Minecraft.m_91087_();
        if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
            return 0.0F;
        }
        boolean stunned = StunClient.isStunned(entity);
        long stunnedMs = StunClient.stunnedMs(entity, stunned);
        if (StunClient.isDizzy(entity)) {
            long age = StunClient.dizzyAgeMs(entity);
            // Dizzy wobble is 9 degrees, boosted to 21.6 at age 0 and 15.3 at 175 ms, back to 9
            // from 350 ms.
            return 9.0F * (age < 350L ? 1.0F + 1.4F * (1.0F - (float) age / 350.0F) : 1.0F); // impact shove-in
        }
        // A plain stun wobbles only after 700 ms, and at 3.5 degrees.
        return stunned && stunnedMs > 700L ? 3.5F : 0.0F;
    }

    private static Quaternionf wobble(LivingEntity entity, float amount, float partialTick) {
        // The entity id offsets the phase so neighbouring entities do not sway in sync.
        float t = (entity.f_19797_ + partialTick) * 0.22F + entity.m_19879_();
        // Whole-body rotation only, so limbs stay connected.
        return new Quaternionf()
                .rotateZ(Mth.m_14031_(t) * amount * 0.017453292F)
                .rotateX(Mth.m_14089_(t * 0.8F) * amount * 0.55F * 0.017453292F);
    }

    @Nullable
    private static Applied poseFor(LivingEntity entity, float partialTick) {
        if (suppress) {
            return null;
        }
        // Client-predicted channel flight lean lives in FlightPose.
        var flight = FlightPose.transform(entity, partialTick);
        if (flight != null) {
            return new Applied(flight.rot(), flight.pivotY(), flight.lift());
        }
        // Entities posed by FlightPose get neither the kick lurch nor the wobble.
        if (FlightPose.isPosed(entity)) {
            return null;
        }
        Quaternionf lurch = KickFxClient.lurch(entity, partialTick);
        if (lurch != null) {
            return new Applied(lurch, 0.0F, 0.0F);
        }
        float amount = wobbleAmount(entity);
        return amount > 0.0F ? new Applied(wobble(entity, amount, partialTick), 0.0F, 0.0F) : null;
    }

    /**
     * Moves up by lift + pivot, rotates, then moves down by pivot: the body turns about a point
     * pivot blocks above the feet and ends raised by lift.
     */
    private static void apply(PoseStack pose, Applied a) {
        pose.m_252880_(0.0F, a.lift() + a.pivot(), 0.0F);
        pose.m_252781_(a.rot());
        pose.m_252880_(0.0F, -a.pivot(), 0.0F);
    }

    /**
     * Exact reverse of apply in reverse order. The conjugate equals the inverse only for a unit
     * quaternion.
     */
    private static void undo(PoseStack pose, Applied a) {
        pose.m_252880_(0.0F, a.pivot(), 0.0F);
        pose.m_252781_(new Quaternionf(a.rot()).conjugate());
        pose.m_252880_(0.0F, -(a.lift() + a.pivot()), 0.0F);
    }

    // ===== Vanilla living renderer ============================================================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        Applied a = poseFor(entity, event.getPartialTick());
        if (a == null) {
            return;
        }
        apply(event.getPoseStack(), a);
        WOBBLING.computeIfAbsent(entity.m_19879_(), k -> new ArrayDeque<>()).push(a);
    }

    /**
     * Highest priority so the undo runs before other Post handlers, mirroring Pre running last.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        if (WOBBLING.isEmpty()) {
            return;
        }
        ArrayDeque<Applied> stack = WOBBLING.get(event.getEntity().m_19879_());
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Applied a = stack.pop();
        // Remove emptied stacks so the isEmpty fast paths and the GeckoLib containsKey check stay
        // accurate.
        if (stack.isEmpty()) {
            WOBBLING.remove(event.getEntity().m_19879_());
        }
        undo(event.getPoseStack(), a);
    }

    // ===== GeckoLib renderers =================================================================

    // Only living entities not already posed by the vanilla path.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGeoRenderPre(GeoRenderEvent.Entity.Pre event) {
        // Skip entities whose vanilla Pre already pushed a pose this frame, so the transform is
        // never applied twice; the isEmpty test only avoids a hash lookup.
        if (!(event.getEntity() instanceof LivingEntity entity) || (!WOBBLING.isEmpty() && WOBBLING.containsKey(entity.m_19879_()))) {
            return;
        }
        Applied a = poseFor(entity, event.getPartialTick());
        if (a == null) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        // The pose may already carry the entity's scale. Wrap the transform:
        // invert the incoming scale, apply the pose, then re-apply the same scale.
        Matrix4f m = pose.m_85850_().m_252922_();
        // Length of each basis column of the 3x3 part is the axis scale, unaffected by rotation
        // when there is no shear.
        float sx = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        float sy = (float) Math.sqrt(m.m10() * m.m10() + m.m11() * m.m11() + m.m12() * m.m12());
        float sz = (float) Math.sqrt(m.m20() * m.m20() + m.m21() * m.m21() + m.m22() * m.m22());
        boolean scaled = Math.abs(sx - 1.0F) > 0.001F || Math.abs(sy - 1.0F) > 0.001F || Math.abs(sz - 1.0F) > 0.001F;
        // The 0.001 band treats near-1 scales as unscaled and guards the divisions; with sx = 2
        // the pose is scaled by 0.5, posed, then scaled back by 2.
        if (scaled && sx > 0.001F && sy > 0.001F && sz > 0.001F) {
            pose.m_85841_(1.0F / sx, 1.0F / sy, 1.0F / sz);
            apply(pose, a);
            pose.m_85841_(sx, sy, sz);
        } else {
            apply(pose, a);
        }
    }

    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        // Stays set until the matching Post, so entities drawn inside a screen get no pose.
        suppress = true;
    }

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        suppress = false;
    }

    // ===== Camera shake (dizzy first-person) ==================================================

    // Rolls the camera while the local player is dizzy.
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) {
            return; // no roll while piloting
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !GalaxyConfig.client().stunWobble || !StunClient.isDizzy(mc.f_91074_)) {
            return;
        }
        // Small barrel roll only.
        double t = (mc.f_91074_.f_19797_ + event.getPartialTick()) * 0.22;
        // A ±4 degree roll at the same rate as the body wobble.
        event.setRoll(event.getRoll() + (float) Math.sin(t) * 4.0F);
    }

    // ===== Ticks =============================================================================

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Clearing at frame start stops a Pre without a matching Post from leaving a stale pose to
        // undo next frame.
        if (event.phase == TickEvent.Phase.START && !WOBBLING.isEmpty()) {
            // Safety net: stacks normally empty at every frame boundary.
            WOBBLING.clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        var mc = Minecraft.m_91087_();
        // Counted before the pause check so the animation clock keeps running.
        ticks++;
        if (mc.f_91073_ == null || mc.m_91104_()) {
            // Drop stale stacks while paused or without a level.
            WOBBLING.clear();
            return;
        }
        // Every 14 ticks (0.7 s at 20 ticks per second) on the shared counter, so all dizzy
        // entities within 24 blocks (576 squared) chime together.
        if (ticks % 14 == 0 && GalaxyConfig.client().stunStars) {
            ClientLevel level = mc.f_91073_;
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            for (Entity entity : level.m_104735_()) {
                if (!(entity instanceof LivingEntity living) || !StunClient.isDizzy(living) || living.m_20238_(cam) >= 24.0 * 24.0) {
                    continue; // squared distance compare
                }
                // Pitch varies between 1.7 and 2.0. The final false plays it without a distance
                // delay.
                level.m_7785_(living.m_20185_(), living.m_20186_() + living.m_20206_(), living.m_20189_(),
                        SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.35F, 1.7F + level.m_213780_().m_188501_() * 0.3F, false);
            }
        }
    }
}
