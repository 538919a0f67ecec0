package com.evsatec.client.raid;

import com.evsatec.client.BuuRaidClient;
import com.evsatec.client.limbs.LimbModel;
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
import net.minecraft.world.phys.Vec3;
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
 * Físicas secundarias de los miembros de la raid: torso, cabeza, brazos y piernas responden a la
 * velocidad del raider mediante sistemas masa-resorte-amortiguador, uno por bone, aplicados desde un
 * layer de GeckoLib sobre la pose ya animada.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RaidSprings {
    /** Índice de resorte por bone. */
    private static final int WAIST = 0, HEAD = 1, R_ARM = 2, L_ARM = 3, R_LEG = 4, L_LEG = 5;
    /** Frecuencia propia (Hz) y amortiguamiento ζ por bone. */
    private static final float[] FREQ = { 3.2f, 2.7f, 3.6f, 3.6f, 4.2f, 4.2f };
    /**
     * Every ζ is below 1, so each limb overshoots and settles; the head (0.36) swings most.
     * Example: the waist at 3.2 Hz gives ω ≈ 20.1 rad/s.
     */
    private static final float[] ZETA = { 0.50f, 0.36f, 0.42f, 0.42f, 0.55f, 0.55f };

    /** Estado de los resortes de UN raider (x = rotación, v = velocidad angular; 3 ejes × 6 bones). */
    static final class Body {
        /**
         * Layout is joint * 3 + axis (X, Y, Z).
         */
        final float[] x = new float[18];
        final float[] v = new float[18];
        final long[] stepped = new long[6];        // último frame integrado, por resorte
        final boolean[] ready = new boolean[6];    // snap-init hecho
        long lastNs;                               // instante de evaluación anterior: dt real entre frames
        /**
         * Starts at -1 so the first prepare() computes even when frame is still 0.
         */
        long dtFrame = -1;                         // el dt se computa una vez por frame, no por bone
        float dt;
        double lastVy;           // vy anterior: detecta el aterrizaje
        float landKick;          // impulso del aterrizaje de este frame
        float drag;              // componente de la velocidad hacia el frente del cuerpo
        float side;              // componente lateral de la velocidad
    }

    /** Un {@link Body} por id de entidad. */
    private static final Map<Integer, Body> BODIES = new HashMap<>();
    private static long frame;                      // contador de render-ticks → sello único por frame

    private RaidSprings() {}

    /** Añade el layer de resortes a cada renderer de GeckoLib (una sola vez por renderer). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
        GeoRenderer renderer = (GeoRenderer) event.getRenderer();
        List layers = renderer.getRenderLayers();
        for (Object l : layers) {
            // Returns early if a Layer is already present, so a renderer never gets a second one
            // when layers compile again.
            if (l instanceof Layer) return;
        }
        try {
            layers.add(new Layer(renderer));
        } catch (UnsupportedOperationException e) {
            // Lista inmutable: se registra por el evento.
            event.addLayer(new Layer<>(renderer));
        }
    }

    /** Layer que aplica los resortes a los bones hijos del bone renderizado. */
    static final class Layer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
        Layer(GeoRenderer<T> renderer) { super(renderer); }

        @Override
        public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // Solo miembros de la raid.
            if (!(animatable instanceof LivingEntity e) || !BuuRaidClient.isRaidMember(e.m_19879_())) return;
            // El propio jugador en primera persona no se anima.
            Minecraft mc = Minecraft.m_91087_();
            if (e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return;
            List<GeoBone> children = bone.getChildBones();
            // Leaf bones have nothing to drive, so no Body is created for them.
            if (children.isEmpty()) return;
            Body b = BODIES.computeIfAbsent(e.m_19879_(), k -> new Body());
            prepare(b, e);
            int parent = jointOf(bone.getName());
            int n = children.size();
            for (int i = 0; i < n; i++) {
                GeoBone child = children.get(i);
                int j = jointOf(child.getName());
                // Skips a child that maps to the same joint as its parent (e.g. "Torso" under
                // "waist"), so one spring is not applied twice down the chain.
                if (j < 0 || j == parent) continue;
                apply(child, b, j);
            }
        }
    }

    /** Calcula dt, el arrastre frontal/lateral en el marco del cuerpo y el impulso de aterrizaje;
     *  una vez por frame y por raider. */
    private static void prepare(Body b, LivingEntity e) {
        if (b.dtFrame == frame) return;
        b.dtFrame = frame;
        long ns = System.nanoTime();
        // The first evaluation gives dt = 0, which makes apply() snap. The 0.3 s cap plus the 0.25
        // s snap in apply() turns long stalls into a reset, not a large step.
        b.dt = b.lastNs == 0 ? 0f : Mth.m_14036_((ns - b.lastNs) / 1_000_000_000f, 0f, 0.3f);
        b.lastNs = ns;
        // Velocity is measured in blocks per tick from the previous position, not per second.
        Vec3 vel = new Vec3(e.m_20185_() - e.f_19854_, e.m_20186_() - e.f_19855_, e.m_20189_() - e.f_19856_);
        float yaw = e.f_20883_ * (float) (Math.PI / 180.0);   // yaw del cuerpo
        // Projects the velocity onto the body's forward axis (-sin, cos) and its sideways axis.
        double fwd = -Math.sin(yaw) * vel.f_82479_ + Math.cos(yaw) * vel.f_82481_;
        double side = Math.cos(yaw) * vel.f_82479_ + Math.sin(yaw) * vel.f_82481_;
        // En el piso el arrastre es menor y con tope bajo; en el aire, completo.
        boolean air = !e.m_20096_();
        // Example: 0.1 blocks/tick forward gives drag 0.4 in the air and 0.15 on the ground.
        b.drag = air ? (float) Mth.m_14008_(fwd * 4.0, -1.0, 1.0) : (float) Mth.m_14008_(fwd * 1.5, -0.4, 0.4);
        b.side = (float) Mth.m_14008_(side * 3.0, -1.0, 1.0) * (air ? 1.0f : 0.30f);
        // Aterrizaje: caída rápida que el piso frena de golpe → impulso proporcional (tope 6).
        if (b.lastVy < -0.35 && vel.f_82480_ > -0.05 && !air)
            b.landKick = (float) Math.min(6.0, -b.lastVy * 7.0);
        b.lastVy = vel.f_82480_;
    }

    /** Integra y aplica el resorte del bone {@code j} sobre la rotación ya animada de {@code bone}. */
    private static void apply(GeoBone bone, Body b, int j) {
        // Objetivo: inclinación en X por arrastre + escorado lateral en Z (grados).
        float ax = 0, az = 0;
        switch (j) {
            case WAIST -> { ax = 14f * b.drag; }
            case HEAD  -> { ax = -8f * b.drag; }
            case R_ARM, L_ARM -> { ax = 22f * b.drag; az = (j == R_ARM ? 1f : -1f) * (10f * Math.abs(b.drag)) - 12f * b.side; }
            case R_LEG, L_LEG -> { ax = 30f * b.drag + (j == R_LEG ? 4f : 10f) * Math.abs(b.drag); az = -6f * b.side; }
        }
        // Target is the animated rotation plus the offset, converted from degrees to radians; X
        // tilts backwards as drag rises.
        float tgtX = bone.getRotX() - ax * (float) (Math.PI / 180.0);
        float tgtY = bone.getRotY();
        float tgtZ = bone.getRotZ() + az * (float) (Math.PI / 180.0);
        int o = j * 3;
        // A new joint, a zero dt or a time jump snaps to the target and zeroes velocity, so no
        // stored speed carries over.
        if (!b.ready[j] || b.dt <= 0f || b.dt >= 0.25f) { // bone nuevo o salto de tiempo: snap al objetivo
            b.x[o] = tgtX; b.x[o + 1] = tgtY; b.x[o + 2] = tgtZ;
            b.v[o] = b.v[o + 1] = b.v[o + 2] = 0f; b.ready[j] = true; b.stepped[j] = frame;
        } else if (b.stepped[j] != frame) {             // un solo paso por resorte y frame
            b.stepped[j] = frame;
            // Impulso de aterrizaje, con signo por miembro (torso, cabeza y brazos).
            if (b.landKick > 0f && (j == WAIST || j == R_ARM || j == L_ARM || j == HEAD))
                b.v[o] += (j == WAIST ? -1f : j == HEAD ? -0.8f : 0.7f) * b.landKick;
            float w = 6.2831855f * FREQ[j];
            float z = ZETA[j];
            // Sub-steps are at most 8 ms each. Example: dt 0.05 gives 7 steps of about 7.1 ms.
            int steps = Math.max(1, (int) Math.ceil(b.dt / 0.008f));      // sub-pasos de estabilidad
            float h = b.dt / steps;
            float[] tgt = { tgtX, tgtY, tgtZ };
            for (int s = 0; s < steps; s++)
                for (int k = 0; k < 3; k++) {
                    float acc = w * w * (tgt[k] - b.x[o + k]) - 2f * z * w * b.v[o + k];
                    // Velocity is updated before position (semi-implicit Euler), which stays
                    // stable at these step sizes.
                    b.v[o + k] += acc * h;
                    b.x[o + k] += b.v[o + k] * h;
                }
            // Desvío máximo respecto del objetivo.
            for (int k = 0; k < 3; k++) {
                float d = b.x[o + k] - tgt[k];
                // Caps the lag at 1.2 rad, about 69°, so an extreme swing never flips a limb.
                if (Math.abs(d) > 1.2f) b.x[o + k] = tgt[k] + Math.copySign(1.2f, d);
            }
        }
        LimbModel.remember(bone);
        bone.setRotX(b.x[o]); bone.setRotY(b.x[o + 1]); bone.setRotZ(b.x[o + 2]);
    }

    private static int jointOf(@Nullable String name) {
        if (name == null) return -1;
        return switch (name) {
            case "waist", "Waist", "torso", "Torso" -> WAIST;
            case "head", "Head" -> HEAD;
            case "right_arm", "rightArm", "RightArm" -> R_ARM;
            case "left_arm", "leftArm", "LeftArm" -> L_ARM;
            case "right_leg", "rightLeg", "RightLeg" -> R_LEG;
            case "left_leg", "leftLeg", "LeftLeg" -> L_LEG;
            default -> -1;
        };
    }

    // ==== marco =======================================================================

    /** Avanza el contador de frame y descarta el impulso de aterrizaje de los bodies no evaluados. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        frame++;
        if (BODIES.isEmpty()) return;
        for (Body b : BODIES.values())
            if (b.dtFrame != frame) b.landKick = 0f;
    }

    /** Descarta los bodies de entidades que ya no existen, murieron o dejaron la raid; sin mundo o
     *  sin HUD de raid se vacía todo. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || BODIES.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // No world or no raid HUD means no raid members to animate, so all state is dropped.
        if (level == null || BuuRaidClient.hudNow() == null) { BODIES.clear(); return; }
        BODIES.keySet().removeIf(id -> {
            Entity en = level.m_6815_(id);
            return !(en instanceof LivingEntity le) || !le.m_6084_() || !BuuRaidClient.isRaidMember(id);
        });
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) { BODIES.clear(); }
}
