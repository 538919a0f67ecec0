/*
 * Maps numeric pose codes to named animation sequences and samples their GeckoLib clips per bone
 * to pose a GeoBone. forPose and run pick a Seq, available tells whether its clip was found, and
 * apply turns an action's elapsed age and duration into a clip time according to the Seq mode. It
 * then samples each axis of the bone's rotation and position keyframes and blends the result into
 * the bone by weight w. Clips are searched by name across FILES in order and cached in CLIPS. The
 * cache is emptied whenever GeckoLib's baked-animation map is a different object from the one last
 * seen.
 */
package com.evsatec.client.raid;

import com.evsatec.client.limbs.LimbModel;
import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.GeckoLibCache;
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
 * Banco de clips de animação (.animation.json) do GeckoLib, amostrados por bone com o progresso
 * de cada ação.
 *
 * <p>Modos de tocada: {@code STRIKE} (windup + impacto), {@code ONCE},
 * {@code LOOP} (time % dur), {@code FIT} (espalha 0..1 na duração), {@code HOLD} (fixa num ponto só).
 */
public final class BuuClips {
    private BuuClips() {}

    /** Modos de tocada. */
    public enum Mode { STRIKE, ONCE, LOOP, FIT, HOLD }

    /**
     * Uma sequência de uso. {@code holdAt} segura o windup nesse instante até a hora do impacto.
     */
    public record Seq(@Nullable String windup, float holdAt, String clip, Mode mode,
                      float impact, float speed, boolean skipRoot) {
        /**
         * of builds a sequence with no windup, impact 0, speed 1 and the root bone animated;
         * strike is the same but in STRIKE mode, with impact as the clip time in seconds where the
         * hit lands.
         */
        static Seq of(String clip, Mode mode) { return new Seq(null, 0f, clip, mode, 0f, 1f, false); }
        static Seq strike(String clip, float impact) {
            return new Seq(null, 0f, clip, Mode.STRIKE, impact, 1f, false);
        }
    }

    // ── sequências (pose ↔ clip do .json) ─────────────────────────
    private static final Seq PUNCH_R = Seq.strike("base.jab_right", 0.16f);
    private static final Seq PUNCH_L = Seq.strike("base.jab_left", 0.16f);
    /**
     * The windup clip plays up to 0.30 s of its own time and is held there until the switch; the
     * fire clip then reaches its 0.12 s mark exactly at the hit.
     */
    private static final Seq SUPER = new Seq("base.charge_heavy_punch", 0.30f,
            "base.charge_heavy_punch_fire", Mode.STRIKE, 0.12f, 1f, false);
    private static final Seq KICK = Seq.strike("combat.gutkick_right", 0.20f);
    private static final Seq UPPER = Seq.strike("combat.one_handed_uppercut_right", 0.20f);
    private static final Seq SMASH = Seq.strike("combat.two_handed_slam", 0.16f);
    private static final Seq KI_CHARGE = Seq.of("base.ki_charge", Mode.LOOP);
    private static final Seq BALL_CAST = Seq.of("ki.large_ball_cast", Mode.ONCE);
    private static final Seq BEAM_CAST = Seq.of("ki.kameha_cast", Mode.ONCE);
    private static final Seq BEAM_FIRE = Seq.of("ki.kameha_fire", Mode.ONCE);
    private static final Seq BLAST = Seq.of("ki.barrage_fire", Mode.LOOP);
    private static final Seq RAISE = Seq.of("ki.kienzan_cast", Mode.ONCE);
    // Agarrão (FIT na duração) e segurar (HOLD num ponto fixo do mesmo clip); o root fica parado.
    private static final Seq GRAB = new Seq(null, 0f, "skp.grab", Mode.FIT, 0f, 1f, true);
    /**
     * In HOLD mode the impact field is the frozen clip time, so this shows the grab clip fixed at
     * 0.3 s.
     */
    private static final Seq HOLD = new Seq(null, 0f, "skp.grab", Mode.HOLD, 0.3f, 1f, true);
    private static final Seq DODGE_L = Seq.of("base.dodge_left", Mode.ONCE);
    private static final Seq DODGE_R = Seq.of("base.dodge_right", Mode.ONCE);
    private static final Seq DASH = Seq.of("base.dash_front", Mode.ONCE);
    private static final Seq FLEX = Seq.of("base.flex", Mode.LOOP);
    private static final Seq EAT = Seq.of("base.eat", Mode.LOOP);
    private static final Seq RUN = Seq.of("base.run", Mode.LOOP);
    private static final Seq FLY_FAST = Seq.of("base.fly_fast", Mode.LOOP);
    private static final Seq BEARHUG = Seq.of("evsatec.broly_bearhug", Mode.LOOP);
    private static final Seq POUND = Seq.of("evsatec.broly_pound", Mode.LOOP);
    private static final Seq ROAR_SKY = Seq.of("evsatec.broly_roar", Mode.ONCE);
    private static final Seq LIFT = Seq.of("evsatec.broly_lift", Mode.ONCE);
    private static final Seq KNEEL = Seq.of("evsatec.broly_kneel", Mode.ONCE);
    private static final Seq LARIAT = Seq.strike("evsatec.broly_lariat", 0.12f);
    private static final Seq SHOULDER = Seq.strike("evsatec.broly_shoulder", 0.14f);
    private static final Seq LYING = Seq.of("evsatec.broly_lying", Mode.ONCE);
    private static final Seq FUSION_L = Seq.of("evsatec.broly_fusion_l", Mode.ONCE);
    private static final Seq FUSION_R = Seq.of("evsatec.broly_fusion_r", Mode.ONCE);
    private static final Seq PRAY = Seq.of("evsatec.m_pray_fire", Mode.ONCE);
    private static final Seq WALK = Seq.of("evsatec.broly_walk", Mode.LOOP);
    private static final Seq CATCH = Seq.of("evsatec.broly_catch", Mode.ONCE);
    private static final Seq HEADBUTT = Seq.strike("evsatec.cine_headbutt_a_fire", 0.20f);

    /** Sequência da pose; null = pose sem clip. Soco direito longo (&gt; 900 ms) vira o soco carregado. */
    @Nullable
    public static Seq forPose(int pose, long durMs) {
        // Codes without a case, such as 0, 1 or 3, give null, and 16 and 25 both give BEAM_FIRE.
        // The duration test is strict: pose 10 with durMs 1200 gives SUPER, with exactly 900 gives
        // PUNCH_R.
        return switch (pose) {
            case 2 -> EAT;
            case 4 -> KI_CHARGE;
            case 8 -> FLEX;
            case 10 -> durMs > 900 ? SUPER : PUNCH_R;
            case 11 -> PUNCH_L;
            case 12 -> KICK;
            case 13 -> UPPER;
            case 14 -> SMASH;
            case 15 -> BALL_CAST;
            case 16 -> BEAM_FIRE;
            case 17 -> RAISE;
            case 18 -> GRAB;
            case 19 -> HOLD;
            case 20 -> DODGE_L;
            case 21 -> DODGE_R;
            case 22 -> DASH;
            case 23 -> BLAST;
            case 24 -> BEAM_CAST;
            case 25 -> BEAM_FIRE;
            case 26 -> BEARHUG;
            case 27 -> ROAR_SKY;
            case 28 -> LIFT;
            case 29 -> KNEEL;
            case 30 -> LARIAT;
            case 31 -> SHOULDER;
            case 32 -> LYING;
            case 33 -> FUSION_L;
            case 34 -> FUSION_R;
            case 35 -> PRAY;
            case 36 -> WALK;
            case 37 -> CATCH;
            case 38 -> HEADBUTT;
            case 39 -> POUND;
            default -> null;
        };
    }

    /** Corrida no chão ou voo rápido no ar. */
    public static Seq run(boolean flying) { return flying ? FLY_FAST : RUN; }

    /** false = clip ausente nas animações carregadas: quem chama tem que cair em fallback. */
    public static boolean available(Seq s) { return clip(s.clip()).anim() != null; }

    // ── clips + transforms cacheados ───────────────────────────────────────
    private record Clip(@Nullable Animation anim, Map<String, BoneAnimation> bones, double ticks) {}
    /**
     * Misses are cached too, as a Clip with a null anim, so a missing name is not searched again
     * until the source map changes.
     */
    private static final Map<String, Clip> CLIPS = new HashMap<>();
    /**
     * Compared by reference in clip(); a new map from GeckoLib invalidates every cached clip.
     */
    private static Map<ResourceLocation, BakedAnimations> source;

    /**
     * Aplica a sequência {@code seq} no bone atual ({@code bone}, em {@code age} s de uma ação de
     * {@code dur} s) com mistura {@code w}. Amostra o clip no instante do progresso
     * e mistura componente-a-componente com o valor atual.
     */
    public static void apply(Seq seq, GeoBone bone, float age, float dur, float w) {
        // Weights at or below 0.001 leave the bone untouched, which also skips the sampling work.
        if (w <= 0.001f) return;
        String name = bone.getName();
        if (seq.skipRoot() && "root".equals(name)) return; // root fica parado
        Clip main = clip(seq.clip());
        // A missing clip leaves the bone as it is; available() lets callers detect this case
        // beforehand.
        if (main.anim() == null) return;
        Clip use = main;
        double t;
        switch (seq.mode()) {
            case STRIKE -> {
                // The hit is fixed at 55% of the action's duration, and i0 is impact seconds
                // before it. For dur 1.0 and impact 0.12: hit 0.55, i0 0.43.
                float hit = dur * 0.55f, i0 = hit - seq.impact();
                // Com windup: toca o windup até holdAt e segura ali até o impacto; depois o clip
                // principal parte de seq.impact().
                Clip wu = seq.windup() != null ? clip(seq.windup()) : null;
                // Before i0 the windup clip is shown, its time following age up to holdAt and then
                // wobbling by at most 0.004 s around holdAt. For SUPER at age 0.40, age is past
                // 0.30, so t stays near 0.30.
                if (wu != null && wu.anim() != null && age < i0) { use = wu; t = Math.min(age, seq.holdAt());
                    if (age > seq.holdAt()) // segurando: leve bobble senoidal
                        t = seq.holdAt() + 0.004 * Mth.m_14031_(age * 70f); }
                else if (wu != null && wu.anim() != null) t = seq.impact() + (age - hit);
                else if (age < hit) t = seq.impact() * Mth.m_14036_(age / Math.max(0.05f, hit), 0f, 1f);
                else t = seq.impact() + (age - hit);
                // After the windup, t = impact + (age - hit) starts the main clip at 0 at i0 and
                // reaches impact at the hit. Without a windup, t grows from 0 to impact over
                // 0..hit, with hit floored at 0.05 s. For a jab with dur 0.5: hit 0.275, so at age
                // 0.1375 t is 0.08. The result is then kept within 0..clip length in seconds
                // (ticks / 20).
                t = Mth.m_14036_((float) t, 0f, (float) (use.ticks() / 20.0));
            }
            // Plays once at the given speed and stops on the last frame instead of wrapping.
            case ONCE -> t = Math.min(age * seq.speed(), use.ticks() / 20.0);
            // Wraps the clip time. Clips of 0.5 tick or less use raw age so the modulo is never
            // taken by a near-zero length. A 40-tick clip (2 s) at age 4.5 gives t 0.5.
            case LOOP -> t = use.ticks() > 0.5 ? (age * seq.speed()) % (use.ticks() / 20.0) : age;
            // Stretches the whole clip over the action, with dur floored at 0.05 s. A 30-tick clip
            // (1.5 s) with dur 3 at age 1.5 gives t 0.75.
            case FIT  -> t = use.ticks() / 20.0 * Mth.m_14036_(age / Math.max(0.05f, dur), 0f, 1f);
            case HOLD -> t = seq.impact(); // congela no ponto de pose e segura
            default -> t = age;
        }

        // Bones the clip does not animate are left untouched.
        BoneAnimation b = use.bones().get(name);
        if (b == null) return;
        // The Molang query is set on the shared parser before any sampling, so expression
        // keyframes read in value() see this clip's time; near-zero-length clips get raw age
        // instead.
        double animTime = use.ticks() > 0.5 ? t : age;
        MolangParser.INSTANCE.setValue("query.anim_time", () -> animTime);
        // Keyframe lengths are in ticks, so clip seconds are scaled by 20.
        double tick = t * 20.0;

        // Samples are added to the bone's initial snapshot rather than its current value, so the
        // clip pose is taken relative to the rest pose. The blend then moves the current value
        // toward it by w, and w of 1 replaces it.
        BoneSnapshot init = bone.getInitialSnapshot();
        LimbModel.remember(bone);
        // ROT
        KeyframeStack<Keyframe<IValue>> rs = b.rotationKeyFrames();
        if (rs != null) {
            double rx = sample(rs.xKeyframes(), tick, true, 0);
            double ry = sample(rs.yKeyframes(), tick, true, 1);
            double rz = sample(rs.zKeyframes(), tick, true, 2);
            // NaN means the axis has no keys; that component keeps whatever earlier code set.
            if (!Double.isNaN(rx)) bone.setRotX(Mth.m_14179_(w, bone.getRotX(), init.getRotX() + (float) rx));
            if (!Double.isNaN(ry)) bone.setRotY(Mth.m_14179_(w, bone.getRotY(), init.getRotY() + (float) ry));
            if (!Double.isNaN(rz)) bone.setRotZ(Mth.m_14179_(w, bone.getRotZ(), init.getRotZ() + (float) rz));
        }
        // POS
        KeyframeStack<Keyframe<IValue>> ps = b.positionKeyFrames();
        if (ps != null) {
            double px = sample(ps.xKeyframes(), tick, false, 0);
            double py = sample(ps.yKeyframes(), tick, false, 1);
            double pz = sample(ps.zKeyframes(), tick, false, 2);
            // Position samples are limited to -8..8 before being added to the initial offset, so a
            // large key cannot throw the bone far away.
            if (!Double.isNaN(px)) bone.setPosX(Mth.m_14179_(w, bone.getPosX(), init.getOffsetX() + (float) Mth.m_14008_(px, -8, 8)));
            if (!Double.isNaN(py)) bone.setPosY(Mth.m_14179_(w, bone.getPosY(), init.getOffsetY() + (float) Mth.m_14008_(py, -8, 8)));
            if (!Double.isNaN(pz)) bone.setPosZ(Mth.m_14179_(w, bone.getPosZ(), init.getOffsetZ() + (float) Mth.m_14008_(pz, -8, 8)));
        }
    }

    /** Amostra um eixo dos keyframes no instante {@code tick}. Rotação → radianos com
     *  x/y invertidos. NaN = sem keys. */
    private static double sample(List<Keyframe<IValue>> frames, double tick, boolean rot, int axis) {
        // Walks the keys, adding up their lengths, to find the one that contains tick; local is
        // the time inside it. For lengths 5 and 10, tick 8 selects the second key with local 3.
        // Past the end, the last key is used at its full length, so the pose holds its end value.
        if (frames == null || frames.isEmpty()) return Double.NaN;
        double start = 0;
        Keyframe<IValue> kf = null;
        double local = 0;
        for (int i = 0, n = frames.size(); i < n; i++) {
            Keyframe<IValue> f = frames.get(i);
            if (tick < start + f.length()) { kf = f; local = tick - start; break; }
            start += f.length();
        }
        if (kf == null) { kf = frames.get(frames.size() - 1); local = kf.length(); }
        double from = value(kf.startValue(), rot, axis);
        double to = value(kf.endValue(), rot, axis);
        // A zero-length key returns its end value directly, which also keeps the linear fallback
        // from dividing by zero.
        if (kf.length() <= 0) return to;
        // GeckoLib's easing is tried first; if it throws, the value falls back to straight
        // interpolation by local / length.
        try {
            return EasingType.lerpWithOverride(new AnimationPoint(kf, local, kf.length(), from, to), null);
        } catch (RuntimeException e) {
            return Mth.m_14139_(local / kf.length(), from, to);
        }
    }

    private static double value(IValue v, boolean rot, int axis) {
        double d;
        // An expression that fails to evaluate counts as 0 rather than aborting the whole bone.
        try { d = v.get(); } catch (RuntimeException e) { return 0; }
        if (rot && !(v instanceof Constant)) { // graus → radianos
            d = Math.toRadians(d);
            if (axis < 2) d = -d; // x/y invertidos
        }
        return d;
    }

    /**
     * The cache is reset when GeckoLib's map changes identity; computeIfAbsent then runs find at
     * most once per name for each map.
     */
    private static Clip clip(String name) {
        Map<ResourceLocation, BakedAnimations> now = GeckoLibCache.getBakedAnimations();
        if (now != source) { CLIPS.clear(); source = now; }
        return CLIPS.computeIfAbsent(name, BuuClips::find);
    }

    /**
     * The first file in FILES that has the name wins. Bone animations are indexed by bone name, so
     * a later duplicate name replaces an earlier one. A name found in no file gives a Clip with a
     * null anim, no bones and 0 ticks.
     */
    private static Clip find(String name) {
        Map<ResourceLocation, BakedAnimations> all = GeckoLibCache.getBakedAnimations();
        if (all != null) for (ResourceLocation file : FILES) {
            BakedAnimations baked = all.get(file);
            if (baked == null) continue;
            Animation a = baked.getAnimation(name);
            if (a != null) {
                Map<String, BoneAnimation> bones = new HashMap<>();
                for (BoneAnimation b : a.boneAnimations()) bones.put(b.boneName(), b);
                double ticks = a.length();
                // The negated comparison also catches NaN, not only zero and negative lengths; in
                // those cases the longest last-key time across the bones is used.
                if (!(ticks > 0) || Double.isInfinite(ticks)) {
                    // sem duração válida: usa a última key dos bones
                    ticks = 0;
                    for (BoneAnimation b : a.boneAnimations()) ticks = Math.max(ticks, last(b));
                }
                return new Clip(a, bones, ticks);
            }
        }
        return new Clip(null, Map.of(), 0);
    }

    /**
     * Takes the larger last-key time of the rotation and position stacks, or 0 when neither
     * exists.
     */
    private static double last(BoneAnimation b) {
        double t = 0;
        if (b.rotationKeyFrames() != null) t = Math.max(t, b.rotationKeyFrames().getLastKeyframeTime());
        if (b.positionKeyFrames() != null) t = Math.max(t, b.positionKeyFrames().getLastKeyframeTime());
        return t;
    }

    /**
     * Os bones do esqueleto base do modelo DMZ.
     */
    public static boolean dmzBone(String n) {
        // Matches exactly these eight names and is case sensitive; anything else is false.
        return switch (n) {
            case "root", "waist", "body", "head",
                 "right_arm", "left_arm", "right_leg", "left_leg" -> true;
            default -> false;
        };
    }

    // Ordem = prioridade: o primeiro arquivo que tiver o clip vence.
    private static final ResourceLocation[] FILES = {
            new ResourceLocation("dragonminez", "animations/entity/races/movement.animation.json"),
            new ResourceLocation("dragonminez", "animations/entity/races/combat.animation.json"),
            new ResourceLocation("dragonminez", "animations/entity/races/ki.animation.json"),
            new ResourceLocation("dragonminez", "animations/entity/races/skp.animation.json"),
    };
}
