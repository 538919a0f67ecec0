package com.evsatec.client;

import com.evsatec.client.limbs.LimbModel;
import com.evsatec.client.masters.fx3d.RagdollRig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Client: applies the verlet ragdoll rig to Geo entity bones.
 *
 * <p>Renderers with an explicit body root bone use {@link #applyRoot}; otherwise a render
 * layer applies the rig to the joint children of each bone.</p>
 *
 * <p>The ragdoll is applied as a blend: each bone's animated rotation is first remembered
 * via {@link LimbModel#remember}, then overwritten with {@code lerp(anim, ragdoll, weight)}.</p>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RagdollBones {

    /** Rig per entity id. */
    private static final Map<Integer, RagdollRig> BODIES = new HashMap<>();
    /** Last render frame that stepped a rig, per entity id. */
    private static final Map<Integer, Long> STEPPED = new HashMap<>();
    /**
     * Counts render frames; compared against STEPPED so an entity drawn more than once in a frame
     * steps its rig only once.
     */
    private static long frame;

    private RagdollBones() {}

    /** Ragdolls need both flight poses and lively limbs enabled. */
    private static boolean on() {
        // Turning either flag off freezes rigs rather than dropping them; they stay in BODIES
        // until onClientTick or logout removes them.
        return GalaxyConfig.client().flightPose && GalaxyConfig.client().livelyLimbs;
    }

    /**
     * Install the ragdoll layer at the front of every Geo entity renderer's layers. Idempotent.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
        GeoRenderer renderer = (GeoRenderer) event.getRenderer();
        List layers = renderer.getRenderLayers();
        // The whole list is scanned so a repeated compile event never stacks a second layer, which
        // would blend the rig in twice.
        for (Object l : layers) if (l instanceof Layer) return;     // already added (idempotent)
        try {
            // Index 0 puts this layer ahead of the renderer's other layers in iteration order.
            layers.add(0, new Layer<>(renderer));
        } catch (UnsupportedOperationException e) {
            event.addLayer(new Layer<>(renderer));                   // immutable list: add through the event
        }
    }

    /** Render layer: re-apply the rig over the animation, every frame. */
    static final class Layer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
        Layer(GeoRenderer<T> renderer) { super(renderer); }

        @Override
        public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                  int packedLight, int packedOverlay) {
            // The empty-map check comes first because this runs for every bone of every Geo entity
            // each frame.
            if (BODIES.isEmpty() || !(animatable instanceof LivingEntity e) || StunVisuals.suppress) return;
            RagdollRig b = BODIES.get(e.m_19879_());
            // Weights at or below 0.01 are skipped as no visible change.
            if (b == null || b.weight <= 0.01f || !on()) return;
            Minecraft mc = Minecraft.m_91087_();
            // No ragdoll on the camera entity in first person.
            if (e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return;
            /* The body container falls through to its joint children. */
            List<GeoBone> children = bone.getChildBones();
            if (children.isEmpty()) return;
            // A child sharing its parent's joint is skipped, since rotations nest and the parent
            // already carries that joint's angles.
            int parent = jointOf(bone.getName());
            int n = children.size();
            for (int i = 0; i < n; i++) {
                GeoBone child = children.get(i);
                // A container child counts as joint 0 only when it holds a head or arm bone.
                int j = jointFor(child);
                if (j < 0 || j == parent) continue;                 // skip non-joints and the parent's own joint
                apply(child, b, j);                                 // remember + overwrite
            }
        }
    }

    /** Apply the rig directly to one renderer owned body root bone before any descendants read it. */
    static void applyRoot(LivingEntity e, GeoBone bone) {
        // Unlike the layer path, this also requires the npcRagdoll option.
        if (BODIES.isEmpty() || StunVisuals.suppress || !GalaxyConfig.client().npcRagdoll) return;
        RagdollRig b = BODIES.get(e.m_19879_());
        if (b == null || b.weight <= 0.01f || !on()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return;
        int j = jointFor(bone);
        // Bones mapping to -1 keep their animated rotation.
        if (j >= 0) apply(bone, b, j);
    }

    /**
     * Returns 0 when disabled or rigless, otherwise the raw weight, including values at or below
     * 0.01 that the apply paths ignore.
     */
    public static float liveWeight(int entityId) {
        if (BODIES.isEmpty() || !on()) return 0f;
        RagdollRig b = BODIES.get(entityId);
        return b == null ? 0f : b.weight;
    }

    /** Which joint a bone feeds. 0 = body container, 1 = head, 2/3 = right/left arm, 4/5 = right/left leg, -1 none. */
    private static int jointFor(GeoBone bone) {
        // Any non-torso result, including -1, returns directly; only torso names go on to the
        // child test.
        int j = jointOf(bone.getName());
        if (j != 0) return j;
        List<GeoBone> children = bone.getChildBones();
        int n = children.size();
        for (int i = 0; i < n; i++) {
            int c = jointOf(children.get(i).getName());
            // Legs do not qualify: a torso-named bone holding only legs returns -1.
            if (c == 1 || c == 2 || c == 3) return 0;
        }
        return -1;
    }

    /**
     * Matching is exact and case-sensitive over the listed spellings; null or any other name gives
     * -1.
     */
    private static int jointOf(@Nullable String name) {
        if (name == null) return -1;
        return switch (name) {
            case "waist", "Waist", "torso", "Torso", "chest", "Chest" -> 0;   // TORSO
            case "head", "Head", "Head1" -> 1;                                // HEAD
            case "right_arm", "rightArm", "RightArm", "arm_right", "ArmRight",
                 "rightarm", "ArmR", "ArmR1", "Arm1R" -> 2;                   // R ARM
            case "left_arm", "leftArm", "LeftArm", "arm_left", "ArmLeft",
                 "leftarm", "ArmL", "ArmL1", "Arm1L" -> 3;                    // L ARM
            case "right_leg", "rightLeg", "RightLeg", "leg_right", "LegRight",
                 "rightleg", "LegR", "LegR1", "Leg1R" -> 4;                   // R LEG
            case "left_leg", "leftLeg", "LeftLeg", "leg_left", "LegLeft",
                 "leftleg", "LegL", "LegL1", "Leg1L" -> 5;                    // L LEG
            default -> -1;
        };
    }

    /** Blend the rig's joint angles (degrees) over the animated rotation by the rig weight. */
    private static void apply(GeoBone bone, RagdollRig b, int j) {
        float w = b.weight;
        // X and Y are negated to match the bone axes
        float rx = -b.ang[j * 3]      * ((float) Math.PI / 180F);
        float ry = -b.ang[j * 3 + 1]  * ((float) Math.PI / 180F);
        float rz =  b.ang[j * 3 + 2]  * ((float) Math.PI / 180F);
        // Must run before the setters so the remembered value is this frame's animation, not the
        // blend.
        LimbModel.remember(bone);                                   // animated base (set THIS frame)
        // Per the class blend, weight 0.25 with animated 0.4 and rig 0.8 gives 0.5.
        bone.setRotX(Mth.m_14179_(w, bone.getRotX(), rx));
        bone.setRotY(Mth.m_14179_(w, bone.getRotY(), ry));
        bone.setRotZ(Mth.m_14179_(w, bone.getRotZ(), rz));
    }

    /** Advance every active actor's rig once per frame, from its FlightPose info. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGeoPre(GeoRenderEvent.Entity.Pre event) {
        // HIGH priority steps the rig before this entity's bones are drawn, so the layer and
        // applyRoot read this frame's angles.
        if (!(event.getEntity() instanceof LivingEntity e) || !on()) return;
        RagdollRig b = BODIES.get(e.m_19879_());
        FlightPose.Info info = FlightPose.info(e);
        /* A stunned actor sags: the rig drives from an idle state. */
        boolean dizzy = info == null && StunClient.isDizzy(e) && e.m_6084_();
        if (b == null) {
            if (info != null || dizzy) BODIES.put(e.m_19879_(), b = new RagdollRig(e.m_19879_()));
            else return;                                            // nobody airborne: no rig
        }
        Long last = STEPPED.get(e.m_19879_());
        // Later renders of the same entity in this frame reuse the angles already stepped.
        if (last != null && last.longValue() == frame) return;
        STEPPED.put(e.m_19879_(), frame);

        long ns = System.nanoTime();
        // A new rig has no previous timestamp, so its first step uses 0.016 s.
        float dt = b.lastNs == 0 ? 0.016f : Mth.m_14036_((ns - b.lastNs) / 1_000_000_000f, 0f, 0.1f);
        b.lastNs = ns;
        float t = (e.f_19797_ + Minecraft.m_91087_().m_91296_()) / 20f;

        RagdollRig.In in;
        if (info == null) in = RagdollRig.In.none(dizzy);
        else {
            // Example: flightMs 1200 with bounceMs 30 gives 1170; a negative or older bounce
            // passes Long.MIN_VALUE.
            RagdollRig.In fin = new RagdollRig.In(info.phase(), info.phaseMs(), info.flightMs(),
                    info.strength(), info.faceFirst(), info.falling(),
                    info.rollSpeed(),
                    // Bounce time when a bounce happened within the last 80 ms.
                    info.bounceMs() >= 0 && info.bounceMs() < 80L ? info.flightMs() - info.bounceMs() : Long.MIN_VALUE,
                    info.seed(), FlightPose.struggleNow(e), false, info.tilt(), info.roll());
            in = fin;
        }
        // Both maps are cleared together so a later flight starts a fresh rig.
        if (!b.step(in, t, dt)) {
            BODIES.remove(e.m_19879_());
            STEPPED.remove(e.m_19879_());
        }   // rig finished
    }

    /** Counts render frames so each rig steps at most once per frame. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the START phase counts, giving one increment per frame.
        if (event.phase == TickEvent.Phase.START) frame++;
    }

    /** Evict rigs for gone or dead entities each client tick, bounding the map by the world's actors. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || BODIES.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            BODIES.clear();
            return;
        }
        // Rigs are removed when their id no longer resolves to a living entity.
        BODIES.keySet().removeIf(id -> {
            Entity found = level.m_6815_(id);
            return !(found instanceof LivingEntity le) || !le.m_6084_();
        });
        // Keeps STEPPED's keys a subset of BODIES.
        STEPPED.keySet().retainAll(BODIES.keySet());
    }

    /** Drop all rigs when leaving a session. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BODIES.clear();
        STEPPED.clear();
    }
}
