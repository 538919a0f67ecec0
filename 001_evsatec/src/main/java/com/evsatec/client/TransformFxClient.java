package com.evsatec.client;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fx.FormStyles;
import com.evsatec.net.TransformFxS2C;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side renderer of {@link TransformFxS2C} bursts plus the charge-progress FX while a
 * stack/form is powering up. Everything here is cosmetic and can be switched off through the
 * client config or scaled by the visual performance preset.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TransformFxClient {

    /**
     * Rings are passed this as their axis, so they lie flat on the ground.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** An action waiting a number of ticks before it runs. */
    private static final class Delayed {
        /**
         * Counts down once per unpaused client tick; the action runs when it reaches zero or
         * below.
         */
        int ticks;
        final Runnable action;

        Delayed(int ticks, Runnable action) {
            this.ticks = ticks;
            this.action = action;
        }
    }

    /**
     * Filled by schedule, drained in onClientTick and cleared on logout.
     */
    private static final List<Delayed> DELAYED = new ArrayList<>();

    /** Last observed charge percent per player, so milestone cracks fire once as it crosses 50/80. */
    private static final Map<Integer, Integer> LAST_CHARGE = new HashMap<>();

    /** Global tick timer used to pace charge FX. */
    private static long ticks = 0L;

    private TransformFxClient() {}

    /**
     * Only kind 1 selects the zenkai variant; any other kind gives the normal burst.
     */
    public static void handle(TransformFxS2C msg) {
        burst(msg.entityId, msg.x, msg.y, msg.z, msg.rgb, msg.intensity, msg.kind == 1, msg.style);
    }

    static void burst(int entityId, double x, double y, double z, int rgb, float intensity, boolean zenkai, byte style) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        ClientConfig cfg = GalaxyConfig.client();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId;
        // Floored so weak or zero intensity still gives a visible burst: intensity 0.1 becomes
        // power 0.4.
        float power = Math.max(0.4F, intensity);

        // Distinct per-form signature layer (independent of the generic "transform FX" toggle below).
        if (style != 0 && cfg.formSignatureFx) {
            // This runs before the transformFx check below, so signatures still show with that
            // toggle off.
            FormFxClient.signature(level, entityId, x, y, z, rgb, power, style, self);
        }

        if (!cfg.transformFx) return;

        int bright = GalaxyColors.lerp(rgb, 0xFFFFFF, 0.55F);
        boolean calm = FormStyles.serene(style);
        net.minecraft.util.RandomSource rnd = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();

        BlockPos ground = ParticleFx.groundBelow(level, x, y + 0.3, z);
        // With no ground found, gy falls back to the burst height, so the pillar and rings start
        // at the entity.
        double gy = ground != null ? ParticleFx.surfaceY(level, ground) : y;
        boolean firstPersonSelf = self && mc.f_91066_.m_92176_().m_90612_();
        // Counts as grounded only when the surface is less than 2.5 blocks below; airborne bursts
        // skip cracks, dust and debris.
        boolean onGround = ground != null && (y - gy) < 2.5;

        // Ground impact: a star crack sized to the moment, echoed by smaller cracks around it.
        if (onGround && !calm) {
            // For example, power 1.0 gives 3.2 + 1.8 = 5.0, and zenkai adds 1.5 for 6.5. The
            // radius is capped at 9.
            float radius = Math.min(9.0F, 3.2F + 1.8F * power + (zenkai ? 1.5F : 0F));
            ParticleFx.crack(level, x, gy, z, radius, rgb, 200);
            if (!minimal) {
                int rings = reduced ? 1 : 3;
                for (int i = 0; i < rings; i++) {
                    double a = rnd.m_188500_() * Math.PI * 2;
                    // Echo cracks sit 0.9 to 1.4 radii from the centre, each at 0.35 of the main
                    // radius.
                    double d = radius * (0.9 + rnd.m_188500_() * 0.5);
                    // The probe starts one block above the centre surface, so slightly raised
                    // ground nearby is still found.
                    BlockPos near = ParticleFx.groundBelow(level, x + Math.cos(a) * d, gy + 1.0, z + Math.sin(a) * d);
                    if (near != null) {
                        ParticleFx.crack(level, x + Math.cos(a) * d, ParticleFx.surfaceY(level, near), z + Math.sin(a) * d,
                                radius * 0.35F, rgb, 160);
                    }
                }
            }
        }

        // Column of light shooting up from the feet (hidden in first person so the camera stays readable).
        if (!firstPersonSelf) {
            ParticleFx.pillar(level, x, gy, z, 12.0F + 7.0F * power, 1.6F + 0.8F * power, bright, 28);
            ParticleFx.star(level, x, y + 1.1, z, 2.2F + power, bright);
        }

        // Expanding shockwave rings on the ground that spread outward at staggered ticks.
        int orbit = 3;
        for (int i = 0; i < orbit; i++) {
            // At power 1.0 the factor is 1.1, giving radii 4.4, 7.7 and 11.0 at ticks 0, 3 and 6.
            // The first ring draws immediately.
            double radius = (4.0 + 3.0 * i) * (0.8 + 0.3 * power);
            int color = i == 0 ? bright : rgb;
            schedule(i * 3, () -> ParticleFx.ring(level, x, gy + 0.08, z, UP, radius, color));
        }

        // Vertical hoop around the body.
        double ringAngle = rnd.m_188500_() * Math.PI;
        ParticleFx.ring(level, x, y + 1.0, z, new Vec3(Math.cos(ringAngle), 0, Math.sin(ringAngle)), 3.0 + power, bright);

        if (!minimal && !calm) {
            // Aura flames climbing from the body.
            int flames = reduced ? 12 : 28;
            for (int i = 0; i < flames; i++) {
                double a = rnd.m_188500_() * Math.PI * 2;
                double r = 0.3 + rnd.m_188500_() * 0.5;
                ParticleFx.flame(level, x + Math.cos(a) * r, y + rnd.m_188500_() * 0.6, z + Math.sin(a) * r,
                        Math.cos(a) * 0.08, 0.25 + rnd.m_188500_() * 0.3, Math.sin(a) * 0.08,
                        i % 3 == 0 ? bright : rgb);
            }
            // Bright sparks flung outward.
            int sparks = reduced ? 8 : 20;
            for (int i = 0; i < sparks; i++) {
                ParticleFx.spark(level, x, y + 1.0, z, rnd.m_188583_() * 0.35, 0.1 + rnd.m_188583_() * 0.3,
                        rnd.m_188583_() * 0.35, bright);
            }
            // Ground dust + a drifting debris cluster anchored to the surface.
            if (onGround && ground != null) {
                UiFxClient.dustRing(level, x, gy + 0.05, z, reduced ? 12 : 26, 0.3 + 0.08 * power);
                // The ternary binds first, so the reduced preset gets a flat 8. Otherwise power
                // 1.0 gives 18 + 6 = 24.
                int debris = reduced ? 8 : 18 + (int) (6 * power);
                ParticleFx.debrisBurst(level, x, gy, z, debris, 0.25 + 0.08 * power);
                int graceful = reduced ? 6 : 14;
                for (int i = 0; i < graceful; i++) {
                    double a = rnd.m_188500_() * Math.PI * 2;
                    double d = 1.5 + rnd.m_188500_() * (2.5 + power);
                    double fx = x + Math.cos(a) * d;
                    double fz = z + Math.sin(a) * d;
                    BlockPos near = ParticleFx.groundBelow(level, fx, gy + 1.0, fz);
                    if (near != null) {
                        ParticleFx.debris(level, near, fx, ParticleFx.surfaceY(level, near) + 0.05, fz,
                                0.0, 0.05, 0.0, com.evsatec.client.particle.DebrisParticle.Mode.FLOAT);
                    }
                }
            }
        }

        // Screen / FOV feedback: flash and pulse for self, proximity shake for nearby bystanders.
        if (mc.f_91074_ != null) {
            double dist = Math.sqrt(mc.f_91074_.m_20275_(x, y, z));
            if (self) {
                if (cfg.uiScreenFlash) UiFxClient.flash(zenkai ? 0.45F : 0.30F, 10);
                if (cfg.uiFovPulse) UiFxClient.fov(0.08F, 16);
                ChargeClient.shake((calm ? 0.4F : 1.2F) + 0.4F * power, 16);
            } else if (dist < 28.0 && cfg.transformCameraShake) {
                // Shake falls linearly to zero at 28 blocks. At 14 blocks, power 1.0, not calm:
                // 0.5 × 1.2 = 0.6.
                ChargeClient.shake((float) ((1.0 - dist / 28.0) * (calm ? 0.3 : 0.8 + 0.4 * power)), 12);
            }
        }
    }

    /** Queues {@code action} to run {@code delay} ticks from now (0 = immediately). */
    static void schedule(int delay, Runnable action) {
        // A zero or negative delay runs the action synchronously inside the caller.
        if (delay <= 0) {
            action.run();
        } else {
            DELAYED.add(new Delayed(delay, action));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so ticks and delays advance once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // While paused or with no level, the timer and pending delays freeze rather than fire.
        if (level == null || mc.m_91104_()) return;
        ticks++;

        if (!DELAYED.isEmpty()) {
            java.util.Iterator<Delayed> it = DELAYED.iterator();
            // Due actions are collected and run after the loop. An action that calls schedule
            // appends to DELAYED, and doing that mid-iteration would throw
            // ConcurrentModificationException.
            List<Runnable> due = new ArrayList<>();
            while (it.hasNext()) {
                Delayed d = it.next();
                // The counter is decremented before the test, so a delay of 3 runs on the third
                // tick after scheduling.
                if (--d.ticks <= 0) {
                    due.add(d.action);
                    it.remove();
                }
            }
            due.forEach(Runnable::run);
        }

        ClientConfig cfg = GalaxyConfig.client();
        // Delayed actions above still drain when transformFx is off; only the charge FX is
        // skipped.
        if (!cfg.transformFx || ParticleFx.minimal()) return;  // charge FX is skipped on the minimal preset

        tickCharging(mc, level);
    }

    /**
     * While a player is charging in Stack/Form mode, periodically drop cheap rock-fragment debris
     * around them and crack the ground as their charge crosses 50 and 80.
     */
    private static void tickCharging(Minecraft mc, ClientLevel level) {
        net.minecraft.util.RandomSource rnd = level.m_213780_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        for (AbstractClientPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            // Only players within 48 blocks of the camera get charge FX.
            if (player.m_20238_(camera) > 48.0 * 48.0) continue;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) continue;

            ActionMode mode = data.getStatus().getSelectedAction();
            boolean charging = data.getStatus().isActionCharging()
                    && (mode == ActionMode.FORM || mode == ActionMode.STACK);
            if (!charging) {
                // Dropping the entry makes the next charge start from 0, so its milestone cracks
                // fire again.
                LAST_CHARGE.remove(player.m_19879_());
                continue;
            }

            int rgb = chargeColor(data, mode == ActionMode.STACK);
            int charge = Math.round(data.getResources().getActionCharge());
            // A player first seen mid-charge counts as having been at 0. If already at 80 or more,
            // both cracks fire on the same tick.
            int last = LAST_CHARGE.getOrDefault(player.m_19879_(), 0);
            // This is stored before the ground check. A milestone crossed while airborne is
            // consumed and does not crack later on landing.
            LAST_CHARGE.put(player.m_19879_(), charge);

            // Ground under the charging player.
            BlockPos ground = ParticleFx.groundBelow(level, player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_());
            if (ground == null) continue;
            double gy = ParticleFx.surfaceY(level, ground);

            // Crack the ground the moment charge passes 50, then 80.
            if (last < 50 && charge >= 50) ParticleFx.crack(level, player.m_20185_(), gy, player.m_20189_(), 1.6F, rgb, 140);
            if (last < 80 && charge >= 80) ParticleFx.crack(level, player.m_20185_(), gy, player.m_20189_(), 2.6F, rgb, 140);

            // Cheap debris plus a faint dust ring, whose rate builds with the charge.
            float progress = Math.max(0.2F, charge / 100.0F);
            // Charge 0 floors progress to 0.2, so round(1.0) = 1 gives a 6-tick cadence. Charge
            // 100 gives 7 − 5 = 2, which is also the floor.
            long cadence = Math.max(2, 7 - Math.round(progress * 5.0F));
            // Adding the entity id staggers players so their debris does not spawn on the same
            // tick.
            if ((ticks + player.m_19879_()) % cadence == 0) {
                double a = rnd.m_188500_() * Math.PI * 2;
                double d = 1.2 + rnd.m_188500_() * (1.5 + 2.0 * progress);
                double fx = player.m_20185_() + Math.cos(a) * d;
                double fz = player.m_20189_() + Math.sin(a) * d;
                BlockPos near = ParticleFx.groundBelow(level, fx, gy + 1.0, fz);
                if (near != null) {
                    ParticleFx.debris(level, near, fx, ParticleFx.surfaceY(level, near) + 0.05, fz,
                            0.0, 0.04, 0.0, com.evsatec.client.particle.DebrisParticle.Mode.FLOAT);
                }
            }
            if ((ticks + player.m_19879_()) % 12 == 0) {
                UiFxClient.dustRing(level, player.m_20185_(), gy + 0.05, player.m_20189_(), 6, 0.08 + 0.1 * progress);
            }
        }
    }

    /** Best-effort aura color for the player's next stack/form. */
    private static int chargeColor(StatsData data, boolean stack) {
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        String hex = null;
        try {
            FormConfig.FormData next = stack
                    ? TransformationsHelper.getNextAvailableStackForm(data)
                    : TransformationsHelper.getNextAvailableForm(data);
            if (next != null) hex = next.getAuraColor();
        } catch (RuntimeException ignored) {
            // Fall back to the player's own aura below.
        }
        // An empty or missing form colour falls back to the character's aura; 0xFFD700 is the
        // default handed to parse.
        if (hex == null || hex.isEmpty()) hex = c.getAuraColor();
        return GalaxyColors.parse(hex, 0xFFD700);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // This keeps delayed bursts from the old level out of the next session and resets charge
        // milestones.
        DELAYED.clear();
        LAST_CHARGE.clear();
    }
}
