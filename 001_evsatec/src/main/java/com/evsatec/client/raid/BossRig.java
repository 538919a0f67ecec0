package com.evsatec.client.raid;

import com.evsatec.client.BuuRaidClient;
import com.evsatec.client.RagdollBones;
import com.evsatec.client.limbs.LimbModel;
import com.evsatec.net.BuuRaidHudS2C;
import com.evsatec.npc.GalaxyNpcEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Client-side procedural layer for Buu raid bosses. Each arm, leg and the head gets a small
 * procedural pose (breathing, walk swing, attack swing, hurt flinch, air pose) plus drag/lean
 * offsets from movement, blended in only while the bone's own animation is idle, and driven
 * through a per-joint damped spring so the result never snaps.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BossRig {

    // joint index and tuning
    private static final int R_ARM = 0, L_ARM = 1, HEAD = 2, R_LEG = 3, L_LEG = 4;
    /** floats per rig: three rotations for each of the five joints (joint * 3 + axis). */
    private static final int N = 15;

    /**
     * Spring frequencies in Hz per joint; wf = 2π × FREQ.
     */
    private static final float[] FREQ = {3.4f, 3.4f, 2.8f, 4.2f, 4.2f};
    /**
     * Damping ratios are below 1, so every joint overshoots slightly before settling.
     */
    private static final float[] ZETA = {0.42f, 0.42f, 0.38f, 0.55f, 0.55f};

    /** per-entity rig state, keyed by entity id. */
    private static final Map<Integer, Rig> RIGS = new HashMap<>();
    /** render-tick counter, so each joint is stepped only once per frame. */
    private static long frame;

    private BossRig() {}

    private static final class Rig {
        final float[] x = new float[N];        // spring position (radians)
        final float[] v = new float[N];        // spring velocity
        final boolean[] ready = new boolean[5];
        final long[] stepped = new long[5];    // frame a joint was last integrated
        final float[] last = new float[15];    // last seen bone rotation
        final float[] activity = new float[5]; // decaying sum of each bone's rotation change ⇒ layer gate
        /** per-bone procedural-layer weight, 1 = layer fully on (bone idle), 0 = layer off
         *  (bone animating). Eased toward its target with an asymmetric exponential. */
        final float[] procWeight = {1f, 1f, 1f, 1f, 1f};
        long lastNs;
        long dtFrame = -1;

        float dt, time, walkPhase, speed, drag, side, attack, hurt, slide;
        boolean air;
    }

    /** Rig only Buu raid bosses: the HUD's current boss, or a small npc whose model name contains "buu". */
    private static boolean wanted(LivingEntity e) {
        if (!(e instanceof GalaxyNpcEntity npc)) return false;
        BuuRaidHudS2C hud = BuuRaidClient.hudNow();
        if (hud == null) return false;
        // The current boss matches by id regardless of its size or model.
        if (e.m_19879_() == hud.bossId) return true;
        return e.m_20206_() < 1.4f && npc.getGeckolibModelName().contains("buu");
    }

    /**
     * Post-process one boss bone: adds the procedural layer and movement offsets on top of the
     * bone's animated rotation and writes the spring-smoothed result back to the bone.
     */
    public static void apply(LivingEntity entity, GeoBone bone) {
        int j = jointOf(bone.getName());
        if (j < 0 || !wanted(entity)) return;
        // a child bone mapped to the same joint follows its parent; only the outer one is driven
        if (bone.getParent() != null && jointOf(bone.getParent().getName()) == j) return;
        // leave the pose alone while a ragdoll is taking over
        if (RagdollBones.liveWeight(entity.m_19879_()) > 0.05f) return;

        Minecraft mc = Minecraft.m_91087_();
        Rig rig = RIGS.computeIfAbsent(entity.m_19879_(), id -> new Rig());
        prepare(rig, entity, mc.m_91296_());

        // Slot base: HEAD uses x/v indices 6 to 8.
        int o = j * 3;
        float rx = bone.getRotX(), ry = bone.getRotY(), rz = bone.getRotZ();
        // per-bone activity: compare each joint against its own last value, once per frame
        if (rig.stepped[j] != frame) {
            float ch = Math.abs(rx - rig.last[o]) + Math.abs(ry - rig.last[o + 1]) + Math.abs(rz - rig.last[o + 2]);
            rig.last[o] = rx;
            rig.last[o + 1] = ry;
            rig.last[o + 2] = rz;
            // The activity value jumps straight to a new large change and otherwise decays at
            // 1.5/s. At 60 fps that is a factor of about 0.975 per frame. The layer gate opens
            // below 0.004 rad of summed change.
            rig.activity[j] = Math.max(ch, rig.activity[j] * (float) Math.exp(-rig.dt * 1.5f));
            float wTarget = rig.activity[j] > 0.004f ? 0f : 1f;
            // bones driven by the DMZ clips never get the procedural layer
            if (BuuClips.dmzBone(bone.getName())) rig.procWeight[j] = 0f;
            else rig.procWeight[j] += (wTarget - rig.procWeight[j])
                    * Math.min(1f, rig.dt * (wTarget > rig.procWeight[j] ? 1.2f : 6f));
        }
        float[] p = procedural(rig, j);                  // novel look — gated off while animating
        float pw = rig.procWeight[j];                    // smoothed layer multiplier
        float keepX = 0f, keepZ = 0f;
        // movement drag and side lean, applied regardless of the layer weight
        switch (j) {
            case R_ARM:
            case L_ARM:
                keepX = 22f * rig.drag;
                keepZ = (j == R_ARM ? 1f : -1f) * (10f * Math.abs(rig.drag)) - 12f * rig.side;
                break;
            case HEAD:
                keepX = -8f * rig.drag;
                break;
            default:
                keepX = 30f * rig.drag + (j == R_LEG ? 4f : 10f) * Math.abs(rig.drag);
                keepZ = -6f * rig.side;
                break;
        }
        // Degrees to radians (0.0174532925 = π/180). The x and y layer terms are negated, z is
        // not. For example, an arm on the ground with drag 0.4 gets keepX = 22 × 0.4 = 8.8°, about
        // 0.154 rad.
        float tx = rx + (-(p[0] * pw) - keepX) * 0.0174532925f;
        float ty = ry + (-(p[1] * pw)) * 0.0174532925f;
        float tz = rz + (p[2] * pw + keepZ) * 0.0174532925f;

        // prepare clamps dt to 0.3 s, so a frame time between 0.25 and 0.3 s snaps instead of
        // integrating. The first prepared frame has dt = 0 and snaps too.
        if (rig.ready[j] && !(rig.dt <= 0f) && !(rig.dt >= 0.25f)) {
            if (rig.stepped[j] != frame) {
                // This stamp also closes the activity block above. A second call for the same
                // joint in one frame therefore neither measures nor steps, and only rewrites the
                // stored pose.
                rig.stepped[j] = frame;
                // stiffer and more damped while the bone is animating, so it follows the clip closely
                float anim = 1f - pw;
                float wf = 6.2831855f * FREQ[j] * (1f + 1.6f * anim);
                float z = ZETA[j] + 0.25f * anim;
                // Substeps of at most 8 ms keep the integration stable at the stiffest setting.
                // Arms while animating run at 3.4 × 2.6 ≈ 8.8 Hz, so wf ≈ 55.5 rad/s. A dt of 0.05
                // s gives ceil(6.25) = 7 steps of about 7.1 ms.
                int steps = Math.max(1, (int) Math.ceil(rig.dt / 0.008f));
                float hstep = rig.dt / steps;
                float[] target = {tx, ty, tz};
                for (int s = 0; s < steps; s++) {
                    for (int k = 0; k < 3; k++) {
                        float acc = wf * wf * (target[k] - rig.x[o + k]) - 2f * z * wf * rig.v[o + k];
                        // Velocity is updated before position, so the position step uses the new
                        // velocity.
                        rig.v[o + k] += acc * hstep;
                        rig.x[o + k] += rig.v[o + k] * hstep;
                    }
                }
                // never let the spring lag more than 1.1 rad behind its target
                for (int k = 0; k < 3; k++) {
                    float d = rig.x[o + k] - target[k];
                    if (Math.abs(d) > 1.1f) {
                        // 1.1 rad is about 63°.
                        rig.x[o + k] = target[k] + Math.copySign(1.1f, d);
                    }
                }
            }
        } else {
            // first sight or an unusable frame time: snap to the target
            rig.x[o] = tx;
            rig.x[o + 1] = ty;
            rig.x[o + 2] = tz;
            rig.v[o] = 0f;
            rig.v[o + 1] = 0f;
            rig.v[o + 2] = 0f;
            rig.ready[j] = true;
            rig.stepped[j] = frame;
        }
        // This runs while the bone still holds its animated rotation, before the spring result
        // overwrites it.
        LimbModel.remember(bone);
        bone.setRotX(rig.x[o]);
        bone.setRotY(rig.x[o + 1]);
        bone.setRotZ(rig.x[o + 2]);
    }

    /** Blends the run clip onto DMZ-driven bones while the boss is sliding along without posing. */
    public static void locomotion(LivingEntity e, GeoBone bone) {
        // A rig exists only after apply has run for that entity.
        if (RIGS.isEmpty() || !BuuClips.dmzBone(bone.getName()) || !wanted(e)) return;
        Rig rig = RIGS.get(e.m_19879_());
        if (rig == null || rig.slide < 0.02f || BuuRaidClient.hasPose(e.m_19879_())) return;
        if (RagdollBones.liveWeight(e.m_19879_()) > 0.05f) return;
        // The run clip plays at 1.3× rig time, weighted by slide.
        BuuClips.apply(BuuClips.run(rig.air), bone, rig.time * 1.3f, 1f, rig.slide);
    }

    /** Updates the per-frame movement state of a rig once per render frame. */
    private static void prepare(Rig r, LivingEntity e, float partial) {
        // dtFrame starts at -1, so a new rig always prepares on its first call.
        if (r.dtFrame == frame) return;
        r.dtFrame = frame;
        long ns = System.nanoTime();
        // The first call has no previous timestamp, so dt is 0.
        r.dt = r.lastNs == 0L ? 0f : Mth.m_14036_((ns - r.lastNs) / 1E09f, 0f, 0.3f);
        r.lastNs = ns;
        r.time += r.dt;
        double vx = e.m_20185_() - e.f_19854_;
        double vy = e.m_20186_() - e.f_19855_;
        double vz = e.m_20189_() - e.f_19856_;
        float yaw = e.f_20883_ * 0.0174532925f;
        // velocity in body space
        double fwd = -Math.sin(yaw) * vx + Math.cos(yaw) * vz;
        double side = Math.cos(yaw) * vx + Math.sin(yaw) * vz;
        float horiz = (float) Math.sqrt(vx * vx + vz * vz);
        // && binds tighter than ||. Airborne means either the first pair of conditions holds with
        // |vy| over 0.02, or the second flag holds with horiz over 0.05.
        r.air = !e.m_20096_() && Math.abs(vy) > 0.02 || e.m_20068_() && horiz > 0.05f;
        // Speed reaches 1 at a horizontal move of 0.25 per tick and eases in at 8/s.
        r.speed += (Mth.m_14036_(horiz * 4f, 0f, 1f) - r.speed) * Math.min(1f, r.dt * 8f);
        // Phase advances at 4 to 13 rad/s and freezes while speed is at or below 0.05.
        r.walkPhase += r.dt * (4f + 9f * r.speed) * (r.speed > 0.05f ? 1f : 0f);
        // Drag range is ±1 in the air and ±0.4 on the ground.
        r.drag = r.air ? (float) Mth.m_14008_(fwd * 4.0, -1.0, 1.0) : (float) Mth.m_14008_(fwd * 1.5, -0.4, 0.4);
        r.side = (float) Mth.m_14008_(side * 3.0, -1.0, 1.0) * (r.air ? 1f : 0.3f);
        r.attack = e.m_21324_(partial);
        // moving fast without matching velocity means the position is being pushed: slide
        double dm = e.m_20184_().m_165924_();
        // With a small velocity value, a horiz of 0.2 gives no slide, 0.325 gives 0.5, and 0.45 or
        // more gives full slide.
        float slideWant = dm < 0.12 ? Mth.m_14036_((horiz - 0.2f) / 0.25f, 0f, 1f) : 0f;
        r.slide += (slideWant - r.slide) * Math.min(1f, r.dt * (slideWant > r.slide ? 12f : 5f));
        // The divisor is kept at 1 or more, so a zero second timer cannot divide by zero.
        r.hurt = e.f_20916_ > 0 ? (float) e.f_20916_ / Math.max(1, e.f_20917_) : 0f;
    }

    /** Procedural layer for one joint, in degrees (x, y, z). */
    private static float[] procedural(Rig r, int j) {
        float t = r.time;
        float breathe = Mth.m_14031_(t * 2.4f);
        float walk = Mth.m_14031_(r.walkPhase) * r.speed * (r.air ? 0.25f : 1f);
        float x = 0f, y = 0f, z = 0f;
        switch (j) {
            case R_ARM:
            case L_ARM: {
                float sign = j == R_ARM ? 1f : -1f;
                x = -walk * 38f * sign - 4f;
                z = sign * (7f + 2.5f * breathe);
                if (r.air) {
                    x += 18f;
                    z += sign * 10f;
                }
                if (r.attack > 0f) {
                    // The swing is sin(attack × π): 0 at both ends of the attack and peaking at
                    // the midpoint.
                    float swing = Mth.m_14031_(r.attack * 3.1415927f);
                    if (j == R_ARM) {
                        x -= 95f * swing;
                        z -= 12f * swing;
                    } else {
                        x += 20f * swing;
                    }
                }
                if (r.hurt > 0f) {
                    x += 22f * r.hurt;
                    z += sign * 28f * r.hurt;
                }
                break;
            }
            case HEAD:
                x = -2f * breathe + (r.hurt > 0f ? -18f * r.hurt : 0f) + 4f * r.speed;
                // Idle head sway fades out as speed rises.
                y = 6f * Mth.m_14031_(t * 0.7f) * (1f - r.speed);
                break;
            default: {
                float sign = j == R_LEG ? 1f : -1f;
                x = walk * 42f * sign;
                if (r.air) {
                    // In the air the leg pose replaces the walk swing. The left leg is offset by
                    // 1.3 rad of phase.
                    x = (j == R_LEG ? 14f : 26f) + 6f * Mth.m_14031_(t * 3f + (j == R_LEG ? 0f : 1.3f));
                }
                z = sign * 1.5f;
                break;
            }
        }
        return new float[]{x, y, z};
    }

    /** Maps a bone name to its joint index, or -1 for bones that are not rigged. */
    private static int jointOf(String name) {
        if (name == null) return -1;
        switch (name) {
            case "ArmR":
            case "ArmR1":
            case "Arm1R":
            case "right_arm":
            case "RightArm":
            case "rightArm":
                return R_ARM;
            case "ArmL":
            case "ArmL1":
            case "Arm1L":
            case "left_arm":
            case "LeftArm":
            case "leftArm":
                return L_ARM;
            case "Head":
            case "Head1":
            case "head":
                return HEAD;
            case "LegR":
            case "LegR1":
            case "Leg1R":
            case "right_leg":
            case "RightLeg":
            case "rightLeg":
                return R_LEG;
            case "LegL":
            case "LegL1":
            case "Leg1L":
            case "left_leg":
            case "LeftLeg":
            case "leftLeg":
                return L_LEG;
            default:
                return -1;
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            // The counter advances once at the start of every render tick. Both per-frame stamps
            // compare against it.
            frame++;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // While no HUD is present, all rigs are dropped rather than pruned.
        if (event.phase != TickEvent.Phase.END || RIGS.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null && BuuRaidClient.hudNow() != null) {
            // drop rigs of entities that are gone or dead
            RIGS.keySet().removeIf(id -> {
                Entity found = level.m_6815_(id);
                return !(found instanceof LivingEntity le) || !le.m_6084_();
            });
            return;
        }
        RIGS.clear();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RIGS.clear();
    }
}
