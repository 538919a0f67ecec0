package com.evsatec.client.masters;

import com.evsatec.client.SceneCamera;
import com.evsatec.client.clash.ClashFx;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.fx.ComboFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.masters.MasterFxS2C;
import com.evsatec.net.UiFxS2C;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/// World-space effects for combo moments: dash streaks, rush ghosts, impacts, slams and
/// finale rays. All go through the {@link Fx3D} clock and ride the combo3dFx toggle.
///
/// FX keys: 900 = readiness prompt ring; 901 = finale charge per owner; 902 = momentum halo.
public final class ComboFx3D {
    /**
     * Each key is cut together with an entity id, so a new effect replaces the previous one for
     * that owner instead of stacking.
     */
    private static final int K_PROMPT = 900;
    private static final int K_FINALE = 901;
    private static final int K_MOMENTUM = 902;

    /// A recorded position, yaw and Fx3D time.
    private record Origin(double x, double y, double z, float yaw, double tick) {
    }

    /// Where an entity last left an afterimage, for the dash streak.
    private static final Map<Integer, Origin> ORIGINS = new HashMap<>();
    /// Where an entity last arrived (on vanish), for fresh rush ghosts.
    private static final Map<Integer, Origin> ARRIVALS = new HashMap<>();
    /// Rush hits landed per entity, to grow a ghost chain.
    private static final Map<Integer, Integer> RUSH_COUNT = new HashMap<>();
    /**
     * -1 means no ring is tracked. Negative targets are never stored.
     */
    private static int promptTarget = -1;

    private ComboFx3D() {
    }

    private static boolean on() {
        return GalaxyConfig.client().combo3dFx;
    }

    // -------------------------------------------------------------------------
    // Combo world FX
    // -------------------------------------------------------------------------

    /// Tint for a prompt's outcome kind.
    public static int kindColor(byte kind) {
        return switch (kind) {
            case 0 -> 0xFFB347;
            case 2 -> 0xFFD34D;
            case 3 -> 0xBFE6FF;
            default -> 0x7FE0FF;
        };
    }

    /// Spawns the world effect for a combo UI event; {@code self} marks events of the local player.
    public static void ui(UiFxS2C msg, boolean self) {
        if (!on()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        double now = Fx3D.now();
        // The seed mixes position with time so effects at one spot differ from tick to tick.
        // Example: x=10.5 and z=2 give 325.5+34=359.5, truncated to 359, then XORed with the whole
        // part of now.
        long seed = (long) (msg.x * 31.0 + msg.z * 17.0) ^ (long) now;
        switch (msg.type) {
            // An afterimage only records a point. The streak is drawn when the matching VANISH
            // arrives.
            case AFTERIMAGE -> ORIGINS.put(msg.entityId,
                    new Origin(msg.x, msg.y, msg.z, msg.yaw, now));
            case VANISH -> {
                // Removed so one afterimage pairs with at most one vanish.
                Origin o = ORIGINS.remove(msg.entityId);
                ARRIVALS.put(msg.entityId, new Origin(msg.x, msg.y, msg.z, msg.yaw, now));
                Entity e = level.m_6815_(msg.entityId);
                // 1.8 is used as the height when the entity is not loaded on this client.
                double h = e != null ? e.m_20206_() : 1.8;
                // Streak joins fresh pairs only.
                if (o != null && now - o.tick() <= 3) {
                    Fx3D.add(new ComboFx.Dash(now, msg.entityId,
                            new double[]{o.x(), o.y(), o.z()},
                            new double[]{msg.x, msg.y, msg.z}, msg.yaw, h,
                            0x9FD8FF, seed));
                }
            }
            case RUSH_HIT -> {
                // Strength 2 or more marks the last hit of a rush. It gets the larger impact and
                // ends the ghost chain.
                boolean last = msg.strength >= 2.0f;
                Fx3D.add(new ComboFx.Impact(now, msg.x, msg.y, msg.z, msg.yaw,
                        last ? 1.5 : 0.95, 0xFFE08A, seed));
                Entity e = level.m_6815_(msg.entityId);
                boolean myBody = self
                        && mc.f_91066_.m_92176_().m_90612_()
                        && (mc.m_91288_() == mc.f_91074_ || SceneCamera.povActive());
                // In own first person, the last hit gets no ghost.
                if (e != null && (!myBody || !last)) {
                    // n counts hits since the last finishing hit, starting at 1.
                    int n = RUSH_COUNT.merge(msg.entityId, 1, Integer::sum);
                    Origin at = ARRIVALS.get(msg.entityId);
                    // A ghost starts where the entity arrived if it vanished within 2 Fx3D time
                    // units; otherwise at its current position.
                    boolean fresh = at != null && now - at.tick() <= 2;
                    double gx = fresh ? at.x() : e.m_20185_();
                    double gy = fresh ? at.y() : e.m_20186_();
                    double gz = fresh ? at.z() : e.m_20189_();
                    float yaw = fresh ? at.yaw() : e.m_146908_();
                    Fx3D.add(new ComboFx.RushGhost(now, gx, gy, gz, yaw, e.m_20206_(),
                            0xFFD9A0, n, myBody ? 3.0 : 0.0));
                }
                // The count resets even when the ghost was skipped, so the next rush starts again
                // at 1.
                if (last) {
                    RUSH_COUNT.remove(msg.entityId);
                }
            }
            case COUNTER ->
                    Fx3D.add(new ComboFx.Impact(now, msg.x, msg.y, msg.z, msg.yaw, 1.5,
                            0xBFE6FF, seed));
            case CLASH_HIT -> {
                // Only when ClashFx isn't drawing the clash itself.
                if (!ClashFx.on()) {
                    Fx3D.add(new ComboFx.Impact(now, msg.x, msg.y, msg.z, msg.yaw,
                            msg.strength >= 2.0f ? 1.4 : 0.9, 0xFFE9B0, seed));
                }
            }
            case COMBO_LAUNCH ->
                    Fx3D.add(new ComboFx.Launch(now, msg.x, msg.y, msg.z, msg.yaw, 0xFFE08A, seed));
            case COMBO_FINISH -> {
                boolean fromAir = msg.strength >= 2.0f;
                // Airborne versions pop slightly smaller.
                Fx3D.add(new ComboFx.Impact(now, msg.x, msg.y, msg.z, msg.yaw, fromAir ? 1.4 : 1.6,
                        0xFF9A50, seed));
                // Aerial finish: a follow-up slam on the ground below, delayed by fall height.
                double gy = ground(level, msg.x, msg.y, msg.z);
                if (fromAir && !Double.isNaN(gy)) {
                    // The slam delay is the fall height times 1.2, clamped to 2..10. Example: y 70
                    // over ground 64 gives 7.2; a 1-block drop gives 2; a 20-block drop gives 10.
                    // NaN means no ground within 8 blocks, so no slam.
                    Fx3D.add(new ComboFx.Slam(now + Math.min(10, Math.max(2, (msg.y - gy) * 1.2)),
                            msg.x, gy, msg.z, 0xFF9A50, true, seed));
                }
            }
            case FINALE_CHARGE -> {
                // The cut comes first so a repeated charge from the same owner replaces its effect
                // rather than stacking. Strength is floored at 4.
                Fx3D.cut(K_FINALE, msg.entityId);
                Fx3D.add(K_FINALE,
                        new ComboFx.FinaleCharge(now, Math.max(4f, msg.strength), msg.entityId,
                                new double[]{msg.x, msg.y, msg.z}, 0x8FDCFF));
            }
            case FINALE_BLAST -> {
                // The blast ends that owner's charge before drawing.
                Fx3D.cut(K_FINALE, msg.entityId);
                Fx3D.add(new ComboFx.FinaleBlast(now, msg.entityId, new double[]{msg.x, msg.y, msg.z},
                        msg.yaw, msg.strength, 0x8FDCFF));
                // Strong blasts close to the ground slam it.
                if (msg.strength >= 1.5f) {
                    double gy = ground(level, msg.x, msg.y, msg.z);
                    // A slam happens only when the blast is less than 3 blocks above the found
                    // ground.
                    if (!Double.isNaN(gy) && msg.y - gy < 3) {
                        Fx3D.add(new ComboFx.Slam(now + 1, msg.x, gy, msg.z, 0x8FDCFF, true, seed));
                    }
                }
            }
            default -> {
            }
        }
        // Pruning runs only above 64 entries and drops only entries older than 20 units, so a map
        // of recent entries can stay larger.
        if (ORIGINS.size() > 64) {
            ORIGINS.values().removeIf(o -> now - o.tick() > 20);
        }
        if (ARRIVALS.size() > 64) {
            ARRIVALS.values().removeIf(o -> now - o.tick() > 20);
        }
    }

    /// Top of the first colliding block within 8 below {@code (x,y,z)}, or NaN.
    private static double ground(ClientLevel level, double x, double y, double z) {
        BlockPos base = BlockPos.m_274561_(x, y, z);
        // dy 0 is the block containing the point, so a point inside a solid block returns that
        // block's top, which can lie above y.
        for (int dy = 0; dy < 8; dy++) {
            BlockPos at = base.m_6625_(dy);
            if (!level.m_8055_(at).m_60812_(level, at).m_83281_()) {
                return at.m_123342_() + 1.0;
            }
        }
        return Double.NaN;
    }

    /// Readiness prompt ring on the target. Ends early via {@link #promptEnd}.
    public static void prompt(int target, byte kind, int windowTicks) {
        // Any previous ring is cut first.
        promptEnd();
        // promptEnd has already run, so turning the toggle off still cuts an old ring.
        if (!on() || target < 0) {
            return;
        }
        promptTarget = target;
        Fx3D.add(K_PROMPT,
                new ComboFx.PromptRing(Fx3D.now(), target, windowTicks, kindColor(kind)));
    }

    public static void promptEnd() {
        if (promptTarget >= 0) {
            Fx3D.cut(K_PROMPT, promptTarget);
        }
        promptTarget = -1;
    }

    // -------------------------------------------------------------------------
    // Master world FX
    // -------------------------------------------------------------------------

    static void master(MasterFxS2C msg, boolean mine) {
        if (!on()) {
            return;
        }
        double now = Fx3D.now();
        double[] at = {msg.x, msg.y, msg.z};
        // Kinds 46 to 48 match the ones ComboLinkHud.handle reacts to. Other kinds draw nothing
        // here.
        switch (msg.kind) {
            case 46 -> Fx3D.add(
                    new ComboFx.LinkChain(now, msg.target, at, msg.color, msg.power));
            case 47 -> Fx3D.add(
                    new ComboFx.Break(now, msg.source, at, msg.color, (long) (msg.x * 13) ^ (long) now));
            case 48 -> {
                Fx3D.cut(K_MOMENTUM, msg.source); // one halo per source
                Fx3D.add(K_MOMENTUM, new ComboFx.Momentum(now, msg.source, msg.color));
            }
            default -> {
            }
        }
    }

    /**
     * Only local bookkeeping is reset. Effects already handed to Fx3D are not cut here.
     */
    public static void clear() {
        ORIGINS.clear();
        ARRIVALS.clear();
        RUSH_COUNT.clear();
        promptTarget = -1;
    }
}
