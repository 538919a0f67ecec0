package com.evsatec.client.combatfx;

import com.evsatec.client.SceneCamera;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.net.MeleeFxS2C;
import com.evsatec.particle.GalaxyParticles;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the melee hit FX: the impact burst (via {@link HitBurst}),
 * the camera and screen feeling for the local attacker or victim, and the
 * remembered aura colors per entity.
 *
 * <h3>No duplicates</h3>
 * Positions painted through {@link #decorate} are remembered for a few ticks;
 * a {@link MeleeFxS2C} landing near one of them skips its own burst and its
 * screen effects, keeping only the aura memory and the camera feeling.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MeleeFxClient {

    private MeleeFxClient() {}

    /** Default aura if it cannot be resolved. */
    private static final int NEUTRAL_RGB = 0xFFE3BF;
    /** Red vignette of the local victim when a hit lands. */
    private static final int HURT_RGB = 0xC0201A;
    /** Cold blue vignette of the local victim on top-tier hits. */
    private static final int GUARD_RGB = 0x8FD8FF;

    /**
     * Recent positions decorated through {@link #decorate}: a melee packet
     * near one of them does not burst again.
     */
    private static final int DECOR_N = 8;
    private static final double[] DECOR_X = new double[DECOR_N];
    private static final double[] DECOR_Y = new double[DECOR_N];
    private static final double[] DECOR_Z = new double[DECOR_N];
    private static final long[] DECOR_T = new long[DECOR_N];
    private static int decorNext;
    /** Ticks a decorated position keeps suppressing duplicates. */
    private static final long DECOR_TICKS = 3L;
    /**
     * Kept squared so the test needs no square root; the radius is 3.
     */
    private static final double DECOR_DIST_SQ = 3.0 * 3.0;

    static {
        // Far in the past: no slot counts as recently decorated.
        for (int i = 0; i < DECOR_N; i++) DECOR_T[i] = Long.MIN_VALUE / 2;
    }

    /** Remembered aura color and the tick it was seen. */
    private record Tint(int rgb, long tick) {}

    private static final Map<Integer, Tint> HIT_COLOR = new HashMap<>();
    private static final Map<Integer, Tint> ATTACKER_COLOR = new HashMap<>();

    /** How long a remembered color stays valid. */
    private static final long COLOR_TICKS = 200L;

    /**
     * Minimum ticks between the full feelings of the heavy tiers for the local
     * player. A tier-2 hit inside SMASH_GAP of the last one is felt as tier 1;
     * a tier-1 hit inside HEAVY_GAP of the last one is felt as tier 0. Only the
     * FEELING is affected: every hit still bursts.
     */
    private static final long SMASH_GAP = 8L;
    private static final long HEAVY_GAP = 4L;
    /** Game tick of the last tier-2 / tier-1 feeling played. */
    private static long lastSmashFeel = Long.MIN_VALUE / 2;
    /**
     * Halved so that now minus this value cannot overflow. With Long.MIN_VALUE itself the
     * difference would wrap negative and read as time going backwards.
     */
    private static long lastHeavyFeel = Long.MIN_VALUE / 2;

    public static void handle(MeleeFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        long now = level.m_46467_();

        remember(HIT_COLOR, msg.victim, msg.rgb, now);
        remember(ATTACKER_COLOR, msg.attacker, msg.rgb, now);

        // Tint the victim's flight trail with the hit aura, except on tier 3.
        if (msg.tier != 3
                && Fx3D.find(211301, msg.victim) instanceof HitFlightTrail trail) {
            trail.tint(msg.rgb);
        }

        Player me = mc.f_91074_;
        boolean selfAttacker = me != null && me.m_19879_() == msg.attacker;
        boolean selfVictim = me != null && me.m_19879_() == msg.victim;
        boolean decorated = decoratedNear(msg.x, msg.y, msg.z, now);

        int tier = Mth.m_14045_(msg.tier, 0, 3);
        // BURST: only if decorate() has not already painted one here.
        if (!decorated && HitBurst.meleeEnabled()) {
            // Also requires the camera entity to be the local player; viewing through another
            // entity counts as not first person.
            boolean firstPerson = mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() == me;
            // The local victim in first person gets no burst on itself.
            boolean burstVictimFx = !selfVictim || !firstPerson;
            if (burstVictimFx) {
                Entity victim = level.m_6815_(msg.victim);
                // Example: a 1.8-tall victim hit at power 0.6 gives 1.0 * 1.15 = 1.15. Tier 3
                // ignores power.
                float scale = sizeOf(victim) * (tier == 3 ? 1f
                        : 1f + 0.25f * Mth.m_14036_(msg.power, 0f, 1f));
                if (selfAttacker && firstPerson) scale *= 0.85f;
                HitBurst.spawn(msg.x, msg.y, msg.z, msg.dx, msg.dy, msg.dz, tier, msg.rgb, scale);
                // Tier 2 also hits the floor.
                if (tier == 2) smashParticles(level, msg, victim);
            }
        }
        // feelTier runs only when the local player is involved, so the gap state follows only the
        // local player's hits. The burst above always uses the unfiltered tier.
        if (selfAttacker) attackerFeel(msg, feelTier(tier, now), decorated, level);
        else if (selfVictim) victimFeel(msg, feelTier(tier, now), decorated, level);
    }

    /**
     * Feeling tier once repeated heavy hits are filtered: see
     * {@link #SMASH_GAP} and {@link #HEAVY_GAP}. Tier 0 and 3 pass through.
     */
    private static int feelTier(int tier, long now) {
        int feel = tier;
        if (feel == 2) {
            // A negative dt means game time went backwards; it counts as expired rather than
            // suppressing the feeling.
            long dt = now - lastSmashFeel;
            if (dt < 0 || dt >= SMASH_GAP) {
                lastSmashFeel = now;
                // A played tier 2 also starts the HEAVY_GAP window. A demoted tier 2 falls through
                // to the tier-1 check below. Example: smash felt at tick 100; a tier 2 at 105 has
                // dt 5 < 8, becomes 1, and heavy dt 5 >= 4 keeps it at 1. A tier 2 at 102 is
                // demoted twice, to 0.
                lastHeavyFeel = now;
                return feel;
            }
            feel = 1;
        }
        if (feel == 1) {
            long dt = now - lastHeavyFeel;
            if (dt >= 0 && dt < HEAVY_GAP) return 0;
            lastHeavyFeel = now;
        }
        return feel;
    }

    /** Impact scale from the victim's height, relative to a player's. */
    private static float sizeOf(Entity victim) {
        if (victim == null) return 1f;
        // Ratio to 1.8 clamped to 0.75..1.8. A 0.9-tall victim gives 0.5, raised to 0.75; a
        // 4.0-tall one gives 2.2, lowered to 1.8.
        return Mth.m_14036_(victim.m_20206_() / 1.8f, 0.75f, 1.8f);
    }

    /**
     * Radial ground dust under the impact, pushed slightly along the hit
     * direction; with flag 8 also debris and a ground crack. Skipped when the
     * victim is well above the ground.
     */
    private static void smashParticles(ClientLevel level, MeleeFxS2C msg, Entity victim) {
        if (ParticleFx.minimal()) return;
        // Without the entity, the feet are taken as 1.1 below the impact point.
        double feet = victim != null ? victim.m_20186_() : msg.y - 1.1;
        // Searching from 0.3 above the feet still finds the block the victim stands on.
        BlockPos ground = ParticleFx.groundBelow(level, msg.x, feet + 0.3, msg.z);
        if (ground == null) return;
        double top = ParticleFx.surfaceY(level, ground);
        if (feet - top > 2.5) return; // too far above the ground
        RandomSource random = level.m_213780_();
        boolean reduced = ParticleFx.reduced();
        int n = reduced ? 5 : 10;
        double hx = msg.dx;
        double hz = msg.dz;
        for (int i = 0; i < n; i++) {
            // Angles are evenly spaced, 36 degrees apart with 10 particles, plus up to 0.4 rad of
            // jitter. A small push along the hit direction is added below.
            double a = Math.PI * 2 * i / n + random.m_188500_() * 0.4;
            double s = 0.14 + random.m_188500_() * 0.08;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(), msg.x, top + 0.05, msg.z,
                    Math.cos(a) * s + hx * 0.08, 0.02 + random.m_188500_() * 0.02, Math.sin(a) * s + hz * 0.08);
        }
        if (msg.has(8)) {
            ParticleFx.debrisBurst(level, msg.x, top, msg.z, reduced ? 4 : 9, 0.16);
            ParticleFx.crack(level, msg.x, top + 0.02, msg.z, 1.5f, msg.rgb, 80);
        }
    }

    private static void attackerFeel(MeleeFxS2C msg, int tier, boolean decorated, ClientLevel level) {
        // Tiers 0-2 are only felt when the hit was not decorated elsewhere and flag 2 is not set.
        boolean own = !decorated && !msg.has(2);
        switch (tier) {
            case 0 -> {
                if (!own) return;
                CamFeel.shake(0.07f);
                CamFeel.fov(-0.015f);
            }
            case 1 -> {
                if (!own) return;
                CamFeel.shake(0.27f);
                CamFeel.fov(-0.04f);
                ScreenFx.focusLines(0.45f, 170);
            }
            case 2 -> {
                if (!own) return;
                CamFeel.shake(0.55f);
                CamFeel.fov(-0.06f);
                ScreenFx.focusLines(0.8f, 260);
                if (!msg.has(1)) ScreenFx.flash(0xFFFFFF, 0.16f, 110);
            }
            default -> { // tier 3: recoil from the victim's upper body
                // Unlike tiers 0-2, this recoil plays even when decorated or flag 2 is set.
                Entity victim = level.m_6815_(msg.victim);
                Vec3 from = victim != null ? victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.6, 0)
                        : new Vec3(msg.x, msg.y, msg.z);
                CamFeel.recoil(from, 0.30f);
            }
        }
    }

    private static void victimFeel(MeleeFxS2C msg, int tier, boolean decorated, ClientLevel level) {
        // Flag 32: only the red vignette on tiers 1 and 2, no recoil.
        if (msg.has(32)) {
            if (tier == 1) ScreenFx.vignette(HURT_RGB, 0.30f, 320);
            else if (tier == 2) ScreenFx.vignette(HURT_RGB, 0.42f, 450);
            return;
        }

        // Recoil away from the attacker's eyes, or back along the hit direction if it is unknown.
        Entity attacker = level.m_6815_(msg.attacker);
        // Without the attacker, the source is two direction-lengths back from the impact.
        Vec3 from = attacker != null ? attacker.m_146892_()
                : new Vec3(msg.x - msg.dx * 2, msg.y - msg.dy * 2, msg.z - msg.dz * 2);

        // Focus lines and flash only when the hit was not decorated elsewhere.
        boolean screen = !decorated;
        // Recoil, shake and vignette play even on decorated hits; only focus lines and the flash
        // are gated.
        switch (tier) {
            case 0 -> CamFeel.recoil(from, 0.22f);
            case 1 -> {
                CamFeel.recoil(from, 0.55f);
                CamFeel.shake(0.15f);
                ScreenFx.vignette(HURT_RGB, 0.30f, 320);
                if (screen) ScreenFx.focusLines(0.35f, 150);
            }
            case 2 -> {
                CamFeel.recoil(from, 1.0f);
                CamFeel.shake(0.33f);
                ScreenFx.vignette(HURT_RGB, 0.42f, 450);
                if (screen) {
                    ScreenFx.focusLines(0.7f, 240);
                    if (!msg.has(1)) ScreenFx.flash(0xFFFFFF, 0.13f, 100);
                }
            }
            default -> {
                CamFeel.recoil(from, 0.30f);
                ScreenFx.vignette(GUARD_RGB, 0.16f, 220);
            }
        }
    }

    /**
     * Impact burst (3D) for a hit presented by another channel, in the
     * attacker's aura. The position is recorded first so the matching melee
     * packet does not burst again, even when the burst itself is disabled.
     */
    public static void decorate(ClientLevel level, int attackerId, double x, double y, double z,
                                double dx, double dy, double dz, int tier, float scale) {
        if (level == null) return;
        // Recorded before the enable check, so the matching packet stays suppressed while bursts
        // are off.
        note(x, y, z, level.m_46467_());
        if (!HitBurst.meleeEnabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == attackerId
                && mc.f_91066_.m_92176_().m_90612_()
                && (mc.m_91288_() == mc.f_91074_ || SceneCamera.povActive())) {
            scale *= 0.85f; // own hit seen in first person (or through the POV camera): smaller
        }
        HitBurst.spawn(x, y, z, dx, dy, dz, tier, colorOf(level, attackerId), scale);
    }

    // ---------- Deduplication of simultaneous detonations ----------

    public static void note(double x, double y, double z, long tick) {
        DECOR_X[decorNext] = x;
        DECOR_Y[decorNext] = y;
        DECOR_Z[decorNext] = z;
        DECOR_T[decorNext] = tick;
        // Ring of DECOR_N slots: the ninth note overwrites the oldest. More than eight decorations
        // within DECOR_TICKS can therefore let a packet burst again.
        decorNext = (decorNext + 1) % DECOR_N;
    }

    private static boolean decoratedNear(double x, double y, double z, long now) {
        for (int i = 0; i < DECOR_N; i++) {
            long dt = now - DECOR_T[i];
            // The window is inclusive: a note at tick 100 suppresses packets at ticks 100 through
            // 103. Entries stamped after now are ignored.
            if (dt < 0 || dt > DECOR_TICKS) continue;
            double ddx = x - DECOR_X[i];
            double ddy = y - DECOR_Y[i];
            double ddz = z - DECOR_Z[i];
            if (ddx * ddx + ddy * ddy + ddz * ddz <= DECOR_DIST_SQ) return true;
        }
        return false;
    }

    // ---------- Aura memory ----------

    private static void remember(Map<Integer, Tint> map, int id, int rgb, long now) {
        // Above 128 entries, entries older than COLOR_TICKS or stamped in the future are dropped.
        // If more than 256 still remain, everything is cleared. Masking keeps only the 24 RGB
        // bits.
        if (map.size() > 128) map.values().removeIf(t -> now - t.tick() > COLOR_TICKS || now < t.tick());
        if (map.size() > 256) map.clear(); // hard cap
        map.put(id, new Tint(rgb & 0xFFFFFF, now));
    }

    /**
     * Last hit color on {@code victimId} (stale after {@link #COLOR_TICKS}),
     * or {@code fallback}.
     */
    public static int hitColor(int victimId, int fallback) {
        Minecraft mc = Minecraft.m_91087_();
        Tint t = HIT_COLOR.get(victimId);
        if (t == null || mc.f_91073_ == null) return fallback;
        long age = mc.f_91073_.m_46467_() - t.tick();
        // The window is inclusive: a color seen at tick 100 is returned through tick 300.
        return age >= 0 && age <= COLOR_TICKS ? t.rgb() : fallback;
    }

    /** Aura of the entity: last attack color seen, else its saga or form aura. */
    public static int colorOf(ClientLevel level, int entityId) {
        Tint t = ATTACKER_COLOR.get(entityId);
        if (t != null) {
            long age = level.m_46467_() - t.tick();
            if (age >= 0 && age <= COLOR_TICKS) return t.rgb();
        }
        Entity e = level.m_6815_(entityId);
        if (e instanceof DBSagasEntity saga) {
            int c = saga.getAuraColor() & 0xFFFFFF;
            // A black or white saga aura counts as unset.
            return c == 0xFFFFFF || c == 0 ? NEUTRAL_RGB : c;
        }
        if (e instanceof Player p) {
            try {
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
                if (data == null) return NEUTRAL_RGB;
                return auraOf(data.getCharacter());
            } catch (RuntimeException ignored) {
                return NEUTRAL_RGB;
            }
        }
        return NEUTRAL_RGB;
    }

    /** Aura of the character's active form, else the character's own aura. */
    private static int auraOf(com.dragonminez.common.stats.character.Character c) {
        if (c == null) return NEUTRAL_RGB;
        // An active stack form wins over a regular form. A form whose aura is null or empty falls
        // back to the character's aura.
        FormConfig.FormData form = c.hasActiveStackForm() ? c.getActiveStackFormData()
                : c.hasActiveForm() ? c.getActiveFormData() : null;
        String hex = form != null && form.getAuraColor() != null && !form.getAuraColor().isEmpty()
                ? form.getAuraColor() : c.getAuraColor();
        return GalaxyColors.parse(hex, NEUTRAL_RGB);
    }

    /** Forgets the old world's state on logout. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        HIT_COLOR.clear();
        ATTACKER_COLOR.clear();
        // Reset so gaps, colors and decorated positions from the old world cannot affect hits in
        // the next one.
        lastSmashFeel = Long.MIN_VALUE / 2;
        lastHeavyFeel = Long.MIN_VALUE / 2;
        for (int i = 0; i < DECOR_N; i++) DECOR_T[i] = Long.MIN_VALUE / 2;
    }

}
