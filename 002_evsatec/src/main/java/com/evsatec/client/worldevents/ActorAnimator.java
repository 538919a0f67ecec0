package com.evsatec.client.worldevents;

import com.evsatec.EvsaTec;
import com.evsatec.client.GalaxyNpcModel;
import com.evsatec.client.RagdollBones;
import com.evsatec.client.limbs.LimbModel;
import com.evsatec.npc.GalaxyNpcEntity;
import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.core.molang.MolangParser;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Reproduce en el cliente las animaciones de los actores de los mundos de evento: muestrea clips de
 * actors.animation.json y los mezcla por peso sobre los huesos del modelo.
 *
 * <p>En cada frame conviven el clip actual (cur) y el anterior (prev, con fundido de salida al cambiar
 * la orden). En rigs planos (body y cabeza sueltos en el nivel superior) el canal "body" del clip se
 * aplica girando el body alrededor de la cadera y arrastrando cabeza y brazos sueltos con él.
 * La orden llega como "clip|start|ticks|flags".
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ActorAnimator {

    private static final ResourceLocation FILE =
            EvsaTec.id("animations/entity/worldevents/actors.animation.json");
    /** Segundos del fundido de entrada (también el de prev al soltarse) y del de salida. */
    private static final float BLEND_IN = 0.22f, BLEND_OUT = 0.32f;
    /** Peso del clip en el brazo que sujeta el micro. */
    private static final float HOLD_ARM = 0.18f;
    /** Prefijo de los clips que gobiernan por completo el brazo que sujeta el micro. */
    private static final String HOLD_CLIPS = "we.mic_";

    private record Clip(@Nullable Animation anim, Map<String, BoneAnimation> bones, double ticks) {}

    private static final class Play {
        Clip clip; long start; int ticks; boolean loop, hold, upper;
        /** Peso al empezar el fundido de salida y CUÁNDO (s de reloj de pared: no se congela al pausar). */
        float fadeFrom; double fadeAt = -1;
    }

    private static final class State {
        String raw = "";
        @Nullable Play cur, prev;
        long frame = -1;
        float wCur, wPrev; double tCur, tPrev;
        final float[] body = new float[6];       //{rotX,rotY,rotZ, posX,posY,posZ}
        boolean bodyMoves;
    }

    private static final class RigInfo {
        final Map<String, String> canon = new HashMap<>();
        boolean flat;
        float bodyPx, bodyPy, bodyPz;            //pivote del body
        float hipPx, hipPy, hipPz;               //cadera: x/z del body, y de la pierna
        @Nullable String bodyBone;
        boolean holdR, holdL;                    //antebrazo doblado: sujeta el micro
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    private static final Map<String, Clip> CLIPS = new HashMap<>();
    private static final Map<BakedGeoModel, RigInfo> RIGS = new IdentityHashMap<>();
    @Nullable private static Map<ResourceLocation, BakedAnimations> source;
    @Nullable private static Object rigSource;
    private static long frame;

    private ActorAnimator() {}

    /** Mezcla la pose del clip activo sobre un hueso. Si el actor no lleva orden, no toca nada. */
    public static void apply(GalaxyNpcEntity entity, GeoBone bone, float partial) {
        State st = prepare(entity, partial);
        if (st == null) return;
        // Con el ragdoll activo manda su pose y el mezclador no debe pisarla.
        if (RagdollBones.liveWeight(entity.m_19879_()) > 0.05f) return;
        RigInfo rig = rig(entity);
        // Without a rig, any recognised name is animated. With one, only bones registered in its
        // canon map are.
        String canon = rig != null ? rig.canon.get(bone.getName()) : canon(bone.getName(), bone.getParent() == null);
        if (canon == null || "root".equals(canon)) return;

        // Fuera de los clips del micro, el brazo que lo sujeta apenas recibe el clip y su antebrazo no se toca.
        boolean leg = canon.endsWith("_leg") || canon.endsWith("_foot");
        float k = 1f;
        // "right_leg" also starts with "right_", hence the !leg test. With no cur, only a fading
        // prev, the arm is damped too.
        if (rig != null && ((rig.holdR && canon.startsWith("right_")) || (rig.holdL && canon.startsWith("left_"))) && !leg) {
            // Only clips whose name starts with HOLD_CLIPS drive the holding arm fully. Any other
            // clip leaves the forearm alone and reaches the upper arm at 18 % of its weight.
            if (st.cur == null || st.cur.clip.anim() == null || !st.cur.clip.anim().name().startsWith(HOLD_CLIPS)) {
                if (canon.endsWith("_forearm")) return;
                k = HOLD_ARM;
            }
        }

        boolean touched = false;
        // Los clips de solo torso (upper) no mueven las piernas.
        if (st.prev != null && st.wPrev > 1e-3f && !(leg && st.prev.upper))
            touched |= sample(st.prev.clip, canon, bone, st.tPrev, st.wPrev * k);
        if (st.cur != null && st.wCur > 1e-3f && !(leg && st.cur.upper))
            touched |= sample(st.cur.clip, canon, bone, st.tCur, st.wCur * k);

        // Runs after sampling, so the hip offset and follow are added on top of the clip pose.
        if (rig != null && rig.flat && st.bodyMoves) {
            if ("body".equals(canon) && bone.getName().equals(rig.bodyBone)) {
                // El body gira alrededor de la cadera, no de su propio pivote.
                if (!touched) LimbModel.remember(bone);
                hip(bone, st.body, rig);
                return;
            }
            // Only top-level head and arms need this; nested ones already inherit from their
            // parent.
            if (bone.getParent() == null && ("head".equals(canon) || "right_arm".equals(canon) || "left_arm".equals(canon))) {
                // Cabeza y brazos sueltos no heredan el movimiento del body: se les aplica a mano.
                if (!touched) LimbModel.remember(bone);
                follow(bone, st.body, rig.hipPx, rig.hipPy, rig.hipPz);
            }
            return;
        }
    }

    /** Desplaza el body para que su rotación gire alrededor de la cadera en lugar de su pivote. */
    private static void hip(GeoBone bone, float[] body, RigInfo rig) {
        Matrix3f r = rot(body[0], body[1], body[2]);
        Vector3f d = new Vector3f(rig.hipPx - rig.bodyPx, rig.hipPy - rig.bodyPy, rig.hipPz - rig.bodyPz);
        Vector3f rd = r.transform(new Vector3f(d));
        // Rotating about the body pivot moves the hip from d to R·d; subtracting d − R·d keeps it
        // in place. Body pivot y 24, hip y 12 and 90° about X give d = (0,−12,0) and R·d =
        // (0,0,−12), so Y moves by −12 and Z by +12.
        Vector3f o = d.sub(rd);                 //desplazamiento que hay que compensar
        // X is subtracted because bone X runs opposite, as in follow.
        bone.setPosX(bone.getPosX() - o.x);
        bone.setPosY(bone.getPosY() + o.y);
        bone.setPosZ(bone.getPosZ() + o.z);
    }

    /** Aplica el canal "root" del clip a la pose entera del modelo. */
    public static void applyRoot(GalaxyNpcEntity entity, PoseStack pose, float partial) {
        State st = prepare(entity, partial);
        if (st == null) return;
        // Starts at zero and clips lerp into it, so one clip at weight 0.5 yields half its root
        // motion.
        float[] r = new float[6];                //[rx,ry,rz,dx,dy,dz]
        boolean any = false;
        if (st.prev != null && st.wPrev > 1e-3f) any |= root(st.prev.clip, st.tPrev, st.wPrev, r);
        if (st.cur != null && st.wCur > 1e-3f) any |= root(st.cur.clip, st.tCur, st.wCur, r);
        if (!any) return;
        // Pasa al espacio del cuerpo (180 - lerp(bodyYaw)) y lo deshace al final.
        float yaw = 180.0F - Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        // Offsets are in model pixels, 16 per block; X is negated as on bones.
        pose.m_252880_(-r[3] / 16f, r[4] / 16f, r[5] / 16f);
        // Applying Z, then Y, then X composes Rz·Ry·Rx, the same order as rot().
        if (r[2] != 0f) pose.m_252781_(Axis.f_252403_.m_252961_(r[2]));   //Z
        if (r[1] != 0f) pose.m_252781_(Axis.f_252436_.m_252961_(r[1]));   //Y
        if (r[0] != 0f) pose.m_252781_(Axis.f_252529_.m_252961_(r[0]));   //X
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
    }

    /** ¿Hay algún clip con peso apreciable sobre el actor? */
    public static boolean acting(GalaxyNpcEntity entity) {
        State st = STATES.get(entity.m_19879_());
        // Reads the weights from the last prepare without recomputing; an actor with no State
        // counts as idle.
        return st != null && (st.wCur > 0.01f || st.wPrev > 0.01f);
    }

    // -------------------------------------------------------------------------------------------

    @Nullable
    private static State prepare(GalaxyNpcEntity entity, float partial) {
        String raw = entity.getActRaw();
        State st = STATES.get(entity.m_19879_());
        if (st == null) {
            // An empty order never creates a State.
            if (raw.isEmpty()) return null;              // sin orden: nada que hacer
            st = new State();
            STATES.put(entity.m_19879_(), st);
        }
        // Runs once per render frame per actor. apply is called for every bone and applyRoot once
        // more, and all of them must see the same weights, times and body channel. The frame
        // counter only moves at the start of each render tick.
        if (st.frame == frame) return st;
        st.frame = frame;
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        double now = lvl == null ? 0.0 : lvl.m_46467_() + partial;
        double wall = System.nanoTime() / 1.0e9;

        // When the order changes, cur becomes prev only if it still has weight above 0.01.
        // Otherwise the older prev keeps fading and the replaced clip just vanishes.
        if (!raw.equals(st.raw)) {
            if (st.cur != null && st.wCur > 0.01f) {     // el clip anterior se desvanece
                // fadeAt uses wall-clock seconds, so the handover keeps fading while world time is
                // frozen. prev fades over BLEND_IN (0.22 s), not BLEND_OUT.
                st.prev = st.cur; st.prev.fadeFrom = st.wCur; st.prev.fadeAt = wall; st.tPrev = st.tCur;
            }
            st.cur = parse(raw); st.raw = raw;
        }
        // cur: fundido de entrada y, salvo en bucle o hold, de salida al acabar su duración.
        st.wCur = 0f; st.bodyMoves = false; Arrays.fill(st.body, 0f);
        if (st.cur != null && st.cur.clip.anim() != null) {
            double age = Math.max(0.0, (now - st.cur.start) / 20.0);
            double len = st.cur.clip.ticks() / 20.0, dur = st.cur.ticks / 20.0;
            // With start 100, a world time of 102.2 gives age 0.11 s, so in = smooth(0.5) = 0.5.
            // With ticks 40, dur is 2 s and out falls from 1 to 0 between 2.00 s and 2.32 s.
            float in = smooth((float) (age / BLEND_IN)), out = st.cur.loop || st.cur.hold ? 1f : 1f - smooth((float) ((age - dur) / BLEND_OUT));
            st.wCur = in * out;
            // A loop wraps only when the clip is longer than 0.05 s; a shorter loop lets time grow
            // unbounded. Non-looping and hold clips clamp at the clip length, so the last pose
            // stays while fading.
            st.tCur = st.cur.loop ? (len > 0.05 ? age % len : age) : Math.min(age, Math.max(0, len));
            // st.raw is left unchanged, so the same order does not replay; only a different order
            // string starts a new cur.
            if (out <= 0f && !st.cur.loop && !st.cur.hold) st.cur = null;   // clip y fundido terminados
        }
        st.wPrev = 0f;
        if (st.prev != null) {
            float f = smooth((float) ((wall - st.prev.fadeAt) / BLEND_IN));
            st.wPrev = st.prev.fadeFrom * (1f - f);
            // A looping prev keeps advancing its own time and wraps at its length. A non-looping
            // prev stays frozen at the time it had when replaced.
            if (st.prev.loop && st.prev.clip.ticks() > 1) st.tPrev = (st.tPrev + Minecraft.m_91087_().m_91297_() / 20.0) % (st.prev.clip.ticks() / 20.0);
            if (st.wPrev <= 1e-3f) st.prev = null;
        }
        // prev is mixed first and cur second, so cur lerps over prev's result. bodyMoves turns on
        // only if some sampled value exceeds 1e-4.
        if (st.prev != null && st.wPrev > 1e-3f) st.bodyMoves |= channel(st.prev.clip, "body", st.tPrev, st.wPrev, st.body);
        if (st.cur != null && st.wCur > 1e-3f) st.bodyMoves |= channel(st.cur.clip, "body", st.tCur, st.wCur, st.body);
        // State is dropped only when nothing is playing or fading and the order is empty. The next
        // non-empty order creates a fresh State.
        if (st.cur == null && st.prev == null && raw.isEmpty()) { STATES.remove(entity.m_19879_()); return null; }
        return st;
    }

    @Nullable
    private static Play parse(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        // The pipe is escaped because split takes a regex. Fields past the fourth are ignored.
        String[] p = raw.split("\\|");
        if (p.length < 4) return null;                   //formato incompleto: ignorar
        Play play = new Play();
        // The clip is resolved before the numbers are checked, so even a malformed order caches
        // its name.
        play.clip = clip(p[0]);
        try {
            play.start = Long.parseLong(p[1]);
            play.ticks = Integer.parseInt(p[2]);
            int flags = Integer.parseInt(p[3]);
            // Flag bits: 1 loop, 2 hold, 4 upper-body only.
            play.loop = (flags & 1) != 0;
            play.hold = (flags & 2) != 0;
            play.upper = (flags & 4) != 0;
        } catch (NumberFormatException ex) { return null; }
        return play.clip.anim() == null ? null : play;
    }

    /** Muestrea el clip en t y MEZCLA el hueso (lerp por peso) hacia esa pose; false si el clip no lo anima. */
    private static boolean sample(Clip clip, String canon, GeoBone bone, double t, float w) {
        BoneAnimation ba = clip.bones().get(canon);
        if (ba == null) return false;
        double animTime = t;                     //molang evaluado en el instante de este frame
        // The Molang parser is shared, so query.anim_time is set right before this clip's
        // keyframes are evaluated. It is copied to a local because the lambda needs a fixed value.
        MolangParser.INSTANCE.setValue("query.anim_time", () -> animTime);
        // Keyframe lengths are in ticks: 1.5 s becomes 30 ticks.
        double tk = t * 20.0;
        // Rotación y posición del clip son relativas a la pose inicial del hueso.
        BoneSnapshot init = bone.getInitialSnapshot();
        LimbModel.remember(bone);
        KeyframeStack<Keyframe<IValue>> rot = ba.rotationKeyFrames();
        if (rot != null) {
            double x= sampleAxis(rot.xKeyframes(), tk, true, 0);
            double y = sampleAxis(rot.yKeyframes(), tk, true, 1);
            double z = sampleAxis(rot.zKeyframes(), tk, true, 2);
            // A NaN axis has no keyframes and leaves that component of the bone as it is.
            if (!Double.isNaN(x)) bone.setRotX(Mth.m_14179_(w, bone.getRotX(), init.getRotX() + (float) x));
            if (!Double.isNaN(y)) bone.setRotY(Mth.m_14179_(w, bone.getRotY(), init.getRotY() + (float) y));
            if (!Double.isNaN(z)) bone.setRotZ(Mth.m_14179_(w, bone.getRotZ(), init.getRotZ() + (float) z));
        }
        KeyframeStack<Keyframe<IValue>> pos = ba.positionKeyFrames();
        if (pos != null) {
            double x = sampleAxis(pos.xKeyframes(), tk, false, 0);
            double y = sampleAxis(pos.yKeyframes(), tk, false, 1);
            double z= sampleAxis(pos.zKeyframes(), tk, false, 2);
            if (!Double.isNaN(x)) bone.setPosX(Mth.m_14179_(w, bone.getPosX(), init.getOffsetX() + (float) x));
            if (!Double.isNaN(y)) bone.setPosY(Mth.m_14179_(w, bone.getPosY(), init.getOffsetY() + (float) y));
            if (!Double.isNaN(z)) bone.setPosZ(Mth.m_14179_(w, bone.getPosZ(), init.getOffsetZ() + (float) z));
        }
        KeyframeStack<Keyframe<IValue>> scl = ba.scaleKeyFrames();
        if (scl != null) {
            double x = sampleAxis(scl.xKeyframes(), tk, false, 0);
            double y = sampleAxis(scl.yKeyframes(), tk, false, 1);
            double z = sampleAxis(scl.zKeyframes(), tk, false, 2);
            // Scale is absolute, unlike rotation and position, which are relative to the initial
            // snapshot.
            if (!Double.isNaN(x)) bone.setScaleX(Mth.m_14179_(w, bone.getScaleX(), (float) x));
            if (!Double.isNaN(y)) bone.setScaleY(Mth.m_14179_(w, bone.getScaleY(), (float) y));
            if (!Double.isNaN(z)) bone.setScaleZ(Mth.m_14179_(w, bone.getScaleZ(), (float) z));
        }
        return true;
    }

    /** Mezcla por peso los canales de un hueso en out = {rotX,rotY,rotZ,posX,posY,posZ}; true si alguno no es nulo. */
    private static boolean channel(Clip clip, String canon, double t, float w, float[] out) {
        BoneAnimation ba = clip.bones().get(canon);
        if (ba == null) return false;
        double animTime = t;
        MolangParser.INSTANCE.setValue("query.anim_time", () -> animTime);
        double tk = t * 20.0;
        boolean any = false;
        KeyframeStack<Keyframe<IValue>> rot = ba.rotationKeyFrames();
        if (rot != null) {
            double[] v = {sampleAxis(rot.xKeyframes(), tk, true, 0), sampleAxis(rot.yKeyframes(), tk, true, 1),
                    sampleAxis(rot.zKeyframes(), tk, true, 2)};
            // Channel values are raw, with no initial snapshot added.
            for (int i = 0; i < 3; i++) if (!Double.isNaN(v[i])) { out[i] = Mth.m_14179_(w, out[i], (float) v[i]); any |= Math.abs(v[i]) > 1e-4; }
        }
        KeyframeStack<Keyframe<IValue>> pos = ba.positionKeyFrames();
        if (pos != null) {
            double[] v = {sampleAxis(pos.xKeyframes(), tk, false, 0), sampleAxis(pos.yKeyframes(), tk, false, 1),
                    sampleAxis(pos.zKeyframes(), tk, false, 2)};
            for (int i = 0; i < 3; i++) if (!Double.isNaN(v[i])) { out[3 + i] = Mth.m_14179_(w, out[3 + i], (float) v[i]); any |= Math.abs(v[i]) > 1e-4; }
        }
        return any;
    }

    /** Canal del hueso "root": out = {rx, ry, rz, dx, dy, dz} mezclado por peso. */
    private static boolean root(Clip clip, double t, float w, float[] out) {
        return channel(clip, "root", t, w, out);
    }

    /** Hace que un hueso suelto siga al body como si colgara de la cadera: orbita su posición alrededor
     * de ella y compone las rotaciones (R = Rz*Ry*Rx), devolviendo los ángulos resultantes. */
    private static void follow(GeoBone bone, float[] body, float bpx, float bpy, float bpz) {
        Matrix3f rb = rot(body[0], body[1], body[2]);
        Matrix3f rc = rot(bone.getRotX(), bone.getRotY(), bone.getRotZ());
        Vector3f ob = new Vector3f(-body[3], body[4], body[5]);     //x invertida como en el hueso
        Vector3f oc = new Vector3f(-bone.getPosX(), bone.getPosY(), bone.getPosZ());
        Vector3f pc = new Vector3f(bone.getPivotX(), bone.getPivotY(), bone.getPivotZ());
        Vector3f pb = new Vector3f(bpx, bpy, bpz);
        // posición del hueso relativa a la cadera, rotada con el body y vuelta a su pivote
        Vector3f v = new Vector3f(oc).add(pc).sub(pb);
        rb.transform(v);
        v.add(ob).add(pb).sub(pc);
        // rotación combinada y sus ángulos (descomposición R = Rz*Ry*Rx)
        Matrix3f r = new Matrix3f(rb).mul(rc);
        float r02 = r.m02(), r12 = r.m12(), r22 = r.m22(), r01 = r.m01(), r00 = r.m00();
        // Clamped so float error slightly beyond ±1 cannot make asin return NaN.
        float ry = (float) Math.asin(Mth.m_14036_(-r02, -1f, 1f));
        float rx, rz;
        // Near |r02| = 1, ry is about ±90° and both atan2 pairs tend to 0/0, so Z is pinned to 0.
        if (Math.abs(r02) < 0.9999f) {
            rx = (float) Math.atan2(r12, r22);
            rz = (float) Math.atan2(r01, r00);
        } else {   //gimbal: rz fijo en 0, rx absorbe
            rx = (float) Math.atan2(-r.m21(), r.m11());
            rz = 0f;
        }
        bone.setRotX(rx); bone.setRotY(ry); bone.setRotZ(rz);
        bone.setPosX(-v.x); bone.setPosY(v.y); bone.setPosZ(v.z);
    }

    private static Matrix3f rot(float x, float y, float z) {
        // R = Rz(z) * Ry(y) * Rx(x)
        return new Matrix3f().rotationZ(z).rotateY(y).rotateX(x);
    }

    /** Valor interpolado de un eje en el tick dado; NaN si no hay keyframes. Pasado el último, se queda en su final. */
    private static double sampleAxis(List<Keyframe<IValue>> frames, double tk, boolean rot, int axis) {
        if (frames == null || frames.isEmpty()) return Double.NaN;
        double start = 0;
        Keyframe<IValue> cur = null;
        double localTime = 0;
        int n = frames.size();
        for (int i = 0; i < n; i++) {
            Keyframe<IValue> kf = frames.get(i);
            // Keyframe lengths are summed to find the active one. Lengths 10 and 20 with tk = 15
            // pick the second at localTime 5. A tick exactly on a boundary belongs to the next
            // keyframe.
            if (tk < start + kf.length()) { cur = kf; localTime = tk - start; break; }
            start += kf.length();
        }
        if (cur == null) { cur = frames.get(frames.size() - 1); localTime = cur.length(); }

        double a = value(cur.startValue(), rot, axis), b = value(cur.endValue(), rot, axis);
        // Zero-length keyframes jump to their end value and avoid dividing by zero.
        if (cur.length() <= 0) return b;
        try {
            return EasingType.lerpWithOverride(
                    new AnimationPoint(cur, localTime, cur.length(), a, b), null);
        } catch (RuntimeException ex) {
            // If eased interpolation throws, linear interpolation is used instead.
            return Mth.m_14139_(localTime / cur.length(), a, b);
        }
    }

    /** Valor de un keyframe; las rotaciones no constantes pasan de grados a radianes con X/Y negadas. */
    private static double value(IValue v, boolean rot, int axis) {
        double d;
        // An expression that fails to evaluate counts as 0.
        try { d = v.get(); } catch (RuntimeException ex) { return 0; }
        if (!rot || v instanceof Constant) return d;
        d = Math.toRadians(d);
        // Axes 0 and 1 (X and Y) are negated; Z keeps its sign.
        return axis < 2 ? -d : d;
    }

    private static Clip clip(String name) {
        Map<ResourceLocation, BakedAnimations> now = GeckoLibCache.getBakedAnimations();
        // The cache is tied to the map instance by reference, so any new baked map from GeckoLib
        // empties it.
        if (now != source) { CLIPS.clear(); source = now; }
        return CLIPS.computeIfAbsent(name, ActorAnimator::find);
    }

    private static Clip find(String name) {
        Map<ResourceLocation, BakedAnimations> all = GeckoLibCache.getBakedAnimations();
        BakedAnimations baked = all == null ? null : all.get(FILE);
        Animation anim = baked == null ? null : baked.getAnimation(name);
        if (anim == null) {
            if (baked != null) EvsaTec.LOGGER.debug("[DB Galaxy] Actores: no existe el clip {}", name);
            // Missing clips are cached too, as an empty clip with a null animation; parse rejects
            // them.
            return new Clip(null, Map.of(), 0);                    //clip vacío
        }
        Map<String, BoneAnimation> bones = new HashMap<>();
        for (BoneAnimation ba : anim.boneAnimations()) bones.put(ba.boneName(), ba);
        double ticks = anim.length();
        // !(ticks > 0) also catches NaN. The fallback uses rotation and position keys only; scale
        // keys are ignored.
        if (!(ticks > 0) || Double.isInfinite(ticks)) {
            ticks = 0;                           // sin length válida: último keyframe de rotación o posición
            for (BoneAnimation ba : anim.boneAnimations()) {
                if (ba.rotationKeyFrames() != null) ticks = Math.max(ticks, ba.rotationKeyFrames().getLastKeyframeTime());
                if (ba.positionKeyFrames() != null) ticks = Math.max(ticks, ba.positionKeyFrames().getLastKeyframeTime());
            }
        }
        return new Clip(anim, bones, ticks);
    }

    // -------------------------------------------------------------------------------------------

    @Nullable
    private static RigInfo rig(GalaxyNpcEntity entity) {
        Map<ResourceLocation, BakedGeoModel> models;
        try { models = GeckoLibCache.getBakedModels(); } catch (RuntimeException ex) { return null; }
        // Same reference check as clip(). RIGS is identity-keyed, so each baked model instance
        // gets its own RigInfo.
        if (models != rigSource) { RIGS.clear(); rigSource = models; }
        BakedGeoModel m = models.get(GalaxyNpcModel.INSTANCE.getModelResource(entity));
        if (m == null) return null;
        return RIGS.computeIfAbsent(m, ActorAnimator::build);
    }

    private static RigInfo build(BakedGeoModel model) {
        RigInfo r = new RigInfo();
        GeoBone body = null, legNested = null;
        boolean looseHead = false;
        for (GeoBone top : model.topLevelBones()) {
            collect(top, true, r.canon);
            holding(top, r);
            String c = r.canon.get(top.getName());
            if ("body".equals(c) && body == null) body = top;
            if ("head".equals(c)) looseHead = true;
            if (("right_leg".equals(c) || "left_leg".equals(c)) && legNested == null) legNested = top;
        }
        // Rig plano: body y cabeza sueltos en el nivel superior.
        if (body != null && looseHead) {
            r.flat = true; r.bodyBone = body.getName();
            r.bodyPx = body.getPivotX(); r.bodyPy = body.getPivotY(); r.bodyPz = body.getPivotZ();
            r.hipPx = r.bodyPx; r.hipPz = r.bodyPz;
            // Only a top-level leg is considered; otherwise the hip sits at the body pivot height.
            r.hipPy = legNested != null ? legNested.getPivotY() : r.bodyPy;    // la pierna manda la altura
        }
        return r;
    }

    /** Marca el brazo que sujeta el micro: antebrazo doblado de por sí o con un hijo "arm[rl]3" doblado. */
    private static void holding(GeoBone bone, RigInfo r) {
        String c = r.canon.get(bone.getName());
        if (("right_forearm".equals(c) || "left_forearm".equals(c))
                && (bent(bone) || bone.getChildBones().stream().anyMatch(ch ->
                        ch.getName().toLowerCase(Locale.ROOT).replace("_", "").matches("arm[rl]3") && bent(ch)))) {
            if (c.startsWith("right")) r.holdR = true; else r.holdL = true;
        }
        for (GeoBone ch : bone.getChildBones()) holding(ch, r);
    }

    private static boolean bent(GeoBone bone) {
        BoneSnapshot s = bone.getInitialSnapshot();
        float max = Math.max(Math.abs(s.getRotX()), Math.max(Math.abs(s.getRotY()), Math.abs(s.getRotZ())));
        // Bent means some initial rotation axis exceeds 40°.
        return max > (float) Math.toRadians(40);
    }

    private static void collect(GeoBone bone, boolean top, Map<String, String> out) {
        String c = canon(bone.getName(), top);
        // The first bone to claim a canonical name wins, depth-first in top-level order; later
        // duplicates stay unmapped and are never animated.
        if (c != null && !out.containsValue(c)) out.put(bone.getName(), c);
        for (GeoBone ch : bone.getChildBones()) collect(ch, false, out);
    }

    /** Nombre de hueso del modelo al vocabulario de los clips; null si no se reconoce. */
    @Nullable
    static String canon(String name, boolean top) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT).replace("_", "");
        return switch (n) {     //coincidencia exacta tras quitar "_" y pasar a minúsculas
            case "root" -> "root";
            case "head", "head1", "cabeza" -> "head";
            case "body", "body1", "torso" -> "body";
            case "waist" -> "waist";
            // A bare "arm" counts as the right arm.
            case "armr", "armr1", "arm1r", "rightarm", "arm"-> "right_arm";
            case "arml", "arml1", "arm1l", "leftarm" -> "left_arm";
            case "armr2", "arm2r", "rightforearm" -> "right_forearm";
            case "arml2", "arm2l", "leftforearm" -> "left_forearm";
            case "legr", "legr1", "leg1r", "rightleg" -> "right_leg";
            case "legl", "legl1", "leg1l", "leftleg" -> "left_leg";
            case "legr2", "feetr", "footr", "rightfoot" -> "right_foot";
            case "legl2", "feetl", "footl", "leftfoot" -> "left_foot";
            case "tail", "tail1"  -> "tail";
            default -> null;
        };
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0, 1);
        // Smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and input is clamped to [0,1].
        return x * x * (3 - 2 * x);
    }

    // -------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) frame++;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Cada 40 ticks se descartan los estados de entidades que ya no existen o han muerto.
        if (event.phase != TickEvent.Phase.END || STATES.isEmpty()) return;
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        // Without a level, every State is dropped at once.
        if (lvl == null) { STATES.clear(); return; }
        // The sweep runs only when world time is a multiple of 40, every 2 s at 20 ticks per
        // second.
        if (lvl.m_46467_() % 40 != 0) return;
        STATES.keySet().removeIf(id -> {
            Entity e = lvl.m_6815_(id);
            return !(e instanceof GalaxyNpcEntity g) || !g.m_6084_();
        });
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clip and rig caches are cleared with the states, so the next session rebuilds them.
        STATES.clear(); RIGS.clear(); CLIPS.clear();
    }
}
