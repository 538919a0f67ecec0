/*
 * Names the pack's player animations and sends them to the player and to everyone tracking that
 * player as TriggerAnimationS2C packets. play sends mode 0, hold sends mode 1, and stop sends the
 * stop type with an empty name. Two per-UUID maps hold state: TOGGLE drives the alternating _a/_b
 * names built by variant, and PRIORITY stores the tick until which play, hold and stop are
 * ignored. priority sets that lock, releasePriority clears it, and forget drops both entries for a
 * player.
 */
package com.evsatec.ui;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Colección central de animaciones del pack y su motor de reproducción. Dos
 * modos: one-shot y hold/stop (TriggerAnimationS2C).
 */
public final class UiAnimations {
    // Transformación.
    public static final String AWAKEN = "transf.evsatec_ui_awaken";
    public static final String AWAKEN_MASTERED = "transf.evsatec_mui_awaken";

    // Esquiva direccional; la clave lleva el lado.
    public enum Dodge {
        LEFT("sway_left"),
        RIGHT("sway_right"),
        BACK("sway_back"),
        DUCK("duck");

        private final String key;

        Dodge(String key) {
            this.key = key;
        }
    }
    /**
     * These are only used as bases for variant, so the names actually sent look like
     * "evsatec.ui_counter_a_fire".
     */
    private static final String COUNTER = "evsatec.ui_counter";
    private static final String DEFLECT = "evsatec.ui_deflect";
    // Combate.
    public static final String CLASH_PUNCH = "evsatec.clash_punch";
    public static final String COMBO_LAUNCH = "evsatec.combo_launch";
    public static final String COMBO_SMASH = "evsatec.combo_smash";
    public static final String COMBO_FINISHER = "evsatec.combo_finisher";

    // Carga y liberación.
    public static final String CHARGE_HOLD = "evsatec.charge_hold";
    public static final String CHARGE_RELEASE = "evsatec.charge_release_fire";
    public static final String CHARGE_RELEASE_MAX = "evsatec.charge_release_max_fire";

    // Reacciones.
    public static final String ZENKAI_AWAKEN = "evsatec.zenkai_awaken";
    public static final String DIZZY = "evsatec.dizzy";

    public static final String CINE_FLURRY = "evsatec.cine_flurry";
    public static final String CINE_KICK = "evsatec.cine_kick";
    public static final String CINE_KNEE = "evsatec.cine_knee";
    public static final String CINE_SPIN_KICK = "evsatec.cine_spin_kick";
    public static final String CINE_ELBOW = "evsatec.cine_elbow";
    public static final String CINE_DOUBLE_PALM = "evsatec.cine_double_palm";

    public static final String GRAB_SPIN = "evsatec.grab_spin_fire";
    public static final String GRAB_METEOR = "evsatec.grab_meteor_fire";
    public static final String GRAB_SLAM = "evsatec.grab_slam_fire";
    public static final String GRAB_KNEE = "evsatec.grab_knee_fire";

    public static final String COMBO_DASH = "evsatec.combo_dash";

    public static final String CINE_FINALE_CHARGE = "evsatec.cine_finale_charge";
    public static final String CINE_FINALE_BLAST = "evsatec.cine_finale_blast_fire";

    public static final String BUU_CANDY = "evsatec.buu_candy";
    public static final String BUU_CANDY_BREAK = "evsatec.buu_candy_break_fire";
    public static final String BUU_DEVOURED = "evsatec.buu_devoured";
    public static final String BUU_REVIVE_GIVE = "evsatec.buu_revive_give";
    public static final String BUU_HIGH_FIVE = "evsatec.buu_high_five";
    public static final String BUU_VICTORY = "evsatec.buu_victory_fire";

    public static final String RAID_STANCE = "evsatec.raid_stance";
    public static final String RAID_READY = "evsatec.raid_ready";
    public static final String ENDURANCE_HOLD = "evsatec.endurance_hold";
    public static final String ENDURANCE_DEFLECT = "evsatec.endurance_deflect_fire";
    public static final String LAST_STAND = "evsatec.last_stand";
    public static final String LAST_STAND_RISE = "evsatec.last_stand_rise_fire";
    public static final String BARRIER_HOLD = "evsatec.barrier_hold";
    public static final String BARRIER_BURST = "evsatec.barrier_burst_fire";
    public static final String CARRY_HOLD = "evsatec.carry_hold";
    public static final String CARRY_THROW = "evsatec.carry_throw_fire";
    public static final String KISTOP_PUSH = "evsatec.kistop_push";
    public static final String KISTOP_RETURN = "evsatec.kistop_return_fire";
    public static final String KISTOP_ABSORB = "evsatec.kistop_absorb_fire";

    public static final String M_IT = "evsatec.m_it_fire";
    public static final String M_MAFUBA = "evsatec.m_mafuba_fire";
    public static final String M_ELECTRO = "evsatec.m_electro_hold";
    public static final String M_GENKI = "evsatec.m_genki_hold";
    public static final String M_SENSE = "evsatec.m_sense_fire";
    public static final String M_GRAVITY = "evsatec.m_gravity_fire";
    public static final String M_HELLZONE = "evsatec.m_hellzone_fire";
    public static final String M_REGEN = "evsatec.m_regen_fire";
    public static final String M_RAGE = "evsatec.m_rage_fire";
    public static final String M_TK = "evsatec.m_tk_hold";
    public static final String M_BIND = "evsatec.m_bind_fire";
    public static final String M_PRAY = "evsatec.m_pray_fire";
    public static final String M_SHOT = "evsatec.m_shot_fire";
    public static final String M_SNAP = "evsatec.m_snap_fire";
    public static final String M_REWIND = "evsatec.m_rewind_fire";
    public static final String M_GUARD = "evsatec.m_guard_fire";
    public static final String M_CHOP = "evsatec.m_chop_fire";
    public static final String M_SPHERE = "evsatec.m_sphere_fire";
    public static final String M_PRESSURE = "evsatec.m_pressure_fire";
    public static final String M_RITUAL = "evsatec.m_ritual_fire";
    public static final String M_ZSWORD = "evsatec.m_zsword_fire";

    public static final String CINE_JAB_RUSH = "evsatec.cine_jab_rush";
    public static final String CINE_SKY_KNEE = "evsatec.cine_sky_knee";
    public static final String CINE_HAMMER_SPIN = "evsatec.cine_hammer_spin";
    public static final String CINE_CROSS_HOOK = "evsatec.cine_cross_hook";
    public static final String CINE_LAUNCH_KICK = "evsatec.cine_launch_kick";
    public static final String CINE_WOLF_CLAW = "evsatec.cine_wolf_claw";
    public static final String CINE_WOLF_PALM = "evsatec.cine_wolf_palm";
    public static final String CINE_WOLF_DOUBLE = "evsatec.cine_wolf_double";
    public static final String CINE_WOLF_SWEEP = "evsatec.cine_wolf_sweep";
    public static final String CINE_WOLF_RISE = "evsatec.cine_wolf_rise";
    public static final String CINE_INTERCEPT = "evsatec.cine_intercept";
    public static final String CINE_SPIRAL_KICK = "evsatec.cine_spiral_kick";
    public static final String CINE_GUT_PUNCH = "evsatec.cine_gut_punch";
    public static final String CINE_HEADBUTT = "evsatec.cine_headbutt";
    public static final String CINE_ELBOW_SMASH = "evsatec.cine_elbow_smash";
    public static final String CINE_PINCER = "evsatec.cine_pincer";
    public static final String CINE_VANISH_STRIKE = "evsatec.cine_vanish_strike";

    public static final String CINE_SHOULDER_CHARGE = "evsatec.cine_shoulder_charge";
    public static final String CINE_SPIN_BACKFIST = "evsatec.cine_spin_backfist";
    public static final String CINE_RISING_DRAGON = "evsatec.cine_rising_dragon";
    public static final String CINE_AXE_KICK = "evsatec.cine_axe_kick";

    public static final String FIN_METEOR_RAISE = "evsatec.fin_meteor_raise";
    public static final String FIN_METEOR_SMASH = "evsatec.fin_meteor_smash_fire";
    public static final String FIN_WOLF_CROUCH = "evsatec.fin_wolf_crouch";
    public static final String FIN_WOLF_BARRAGE = "evsatec.fin_wolf_barrage_fire";
    public static final String FIN_WOLF_FANG = "evsatec.fin_wolf_fang_fire";
    public static final String FIN_STAR_FLIP = "evsatec.fin_star_flip_fire";
    public static final String FIN_STAR_DIVE = "evsatec.fin_star_dive";
    public static final String FIN_GRAB_COLLAR = "evsatec.fin_grab_collar";
    public static final String FIN_CHARGE_PALM = "evsatec.fin_charge_palm";
    public static final String FIN_BLAST_PALM = "evsatec.fin_blast_palm_fire";
    public static final String FIN_MIRAGE_POSE = "evsatec.fin_mirage_pose";
    public static final String FIN_MIRAGE_STRIKE = "evsatec.fin_mirage_strike_fire";
    public static final String FIN_DRAGON_STANCE = "evsatec.fin_dragon_stance";
    public static final String FIN_DRAGON_PUNCH = "evsatec.fin_dragon_punch_fire";

    /**
     * Unlike the other constants, this is only a prefix; nothing in this class completes it.
     */
    public static final String MSTANCE_PREFIX = "evsatec.mstance_";
    public static final String MCOMBO_FLARE = "evsatec.mcombo_flare_fire";
    public static final String REACT_FOLD = "evsatec.react_fold";
    public static final String REACT_LIFTED = "evsatec.react_lifted";
    public static final String REACT_CRASH = "evsatec.react_crash_fire";
    public static final String MELEE_HERMIT_PALM = "evsatec.melee_hermit_palm";
    public static final String MELEE_ROCK_CRUSHER = "evsatec.melee_rock_crusher";
    public static final String MELEE_JANKEN = "evsatec.melee_janken";
    public static final String MELEE_PRINCE_KNEE = "evsatec.melee_prince_knee";
    public static final String MELEE_HELL_CLAW = "evsatec.melee_hell_claw";
    public static final String MELEE_KAIOKEN_RUSH = "evsatec.melee_kaioken_rush";
    public static final String MELEE_KAI_PUSH = "evsatec.melee_kai_push";
    public static final String MELEE_HIT_FLASH = "evsatec.melee_hit_flash";
    public static final String MELEE_ANGEL_TAP = "evsatec.melee_angel_tap";
    public static final String MELEE_STAFF_SWEEP = "evsatec.melee_staff_sweep";
    public static final String MELEE_DESTROYER_SWIPE = "evsatec.melee_destroyer_swipe";
    public static final String MELEE_HAKAI_PALM = "evsatec.melee_hakai_palm";
    public static final String MELEE_ELDER_PALM = "evsatec.melee_elder_palm";

    // Superdash.
    public static final String SUPERDASH = "evsatec.superdash";
    public static final String SUPERDASH_STRIKE = "evsatec.superdash_strike";
    public static final String SUPERDASH_RECOIL = "evsatec.superdash_recoil_fire";

    public static final String LIMIT_BREAK = "evsatec.limit_break_fire";
    public static final String INSTANT_TRANSMISSION = "evsatec.instant_transmission";
    public static final String INSTANT_TRANSMISSION_GO = "evsatec.instant_transmission_fire";

    /** Alterna por jugador entre las variantes _a y _b de la animación. */
    public static String variant(ServerPlayer player, String base) {
        // ConcurrentHashMap.merge updates the entry atomically: the first call for a player stores
        // true, and each later call flips it, so names go _b, _a, _b. One toggle is shared by
        // every base, so for a player with no entry, a dodge followed by a counter gives a _b
        // dodge and then an _a counter.
        boolean b = TOGGLE.merge(player.m_20148_(), true, (old, ignored) -> !old);
        return base + (b ? "_b" : "_a") + "_fire";
    }

    // Bloqueado mientras no venza el tick guardado; al vencer se limpia la entrada.
    private static boolean locked(ServerPlayer p) {
        Long t = PRIORITY.get(p.m_20148_());
        if (t == null) return false;
        // Equal ticks count as expired, so a lock set for 0 ticks blocks nothing.
        if (p.f_8924_.m_129921_() < t) return true;
        // Expired entries are removed lazily here; elsewhere only priority, releasePriority and
        // forget clear PRIORITY.
        PRIORITY.remove(p.m_20148_());
        return false;
    }

    /** Reproduce la animación y bloquea las demás durante los ticks indicados (como mucho 100). */
    public static void priority(ServerPlayer p, String name, int ticks) {
        // The old lock is dropped first so the stop and play below are not swallowed by it.
        PRIORITY.remove(p.m_20148_());
        stop(p);
        play(p, name);
        // The lock is stored only after play, or play would block itself. Ticks are capped, so 250
        // gives the current tick plus 100, and a negative value stores a lock that has already
        // expired.
        PRIORITY.put(p.m_20148_(), (long) p.f_8924_.m_129921_() + Math.min(100, ticks));
    }

    /** Libera el bloqueo de prioridad y detiene la animación. */
    public static void releasePriority(ServerPlayer p) {
        // The lock must go before stop, since stop is ignored while a player is locked.
        PRIORITY.remove(p.m_20148_());
        stop(p);
    }

    /**
     * Entries are created on a player's first variant call, and in this class they are removed
     * only by forget.
     */
    private static final Map<UUID, Boolean> TOGGLE = new ConcurrentHashMap<>();
    /**
     * Values are absolute tick numbers at which the lock ends, not durations.
     */
    private static final Map<UUID, Long> PRIORITY = new ConcurrentHashMap<>();

    private UiAnimations() { }

    /** Esquiva direccional; alterna la variante en cada esquiva. */
    public static String dodgeName(ServerPlayer player, Dodge dodge) {
        // For example, LEFT gives "evsatec.ui_sway_left_b_fire" or
        // "evsatec.ui_sway_left_a_fire", alternating per player.
        return variant(player, "evsatec.ui_" + dodge.key);
    }

    /** Counter; alterna la variante en cada contraataque. */
    public static String counterName(ServerPlayer player) {
        return variant(player, COUNTER);
    }

    /** Defensa; alterna la variante en cada defensa. */
    public static String deflectName(ServerPlayer player) {
        return variant(player, DEFLECT);
    }

    public static void play(ServerPlayer player, String animation) {
        // While a priority lock is active the call is dropped silently, with no return value to
        // tell the caller.
        if (locked(player)) return;
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(player.m_20148_(),
            TriggerAnimationS2C.AnimationType.KI_ANIMATION, 0, -1, animation), player);
    }

    public static void hold(ServerPlayer player, String animation) {
        if (locked(player)) return;
        // Identical to play except for the third argument, 1 instead of 0.
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(player.m_20148_(),
            TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1, animation), player);
    }

    public static void stop(ServerPlayer player) {
        // The lock also blocks stop, which is why priority and releasePriority clear PRIORITY
        // before calling it.
        if (locked(player)) return;
        // Uses the KI_ANIMATION_STOP type and carries no animation name.
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(player.m_20148_(),
            TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""), player);
    }

    /**
     * Removes all per-player state for the UUID, so the player's next variant call starts again at
     * _b; without this call, TOGGLE entries stay in the static map.
     */
    public static void forget(UUID player) {
        TOGGLE.remove(player);
        PRIORITY.remove(player);
    }
}
