package com.evsatec.client.masters;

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

/**
 * World FX for combo events: a dash trail between an after-image and the vanish point, impacts
 * and ghosts for rush hits, counter and clash impacts, launches, finisher slams, the finale
 * charge and blast, button-prompt rings and the momentum link visuals.
 *
 * <p>Everything is added to the Fx3D layer. The combo3dFx client option turns all of it off.
 */
public final class ComboFx3D {

    /// The layer keys FX are filed under and replace into: prompt rings, finale charges and momentum auras.
    private static final int K_PROMPT = 900, K_FINALE = 901, K_MOMENTUM = 902;

    /**
     * Snapshot of a position, facing and FX tick, kept per entity id.
     */
    private record Origin(double x, double y, double z, float yaw, double tick) {}

    /// Where each entity was at its last AFTERIMAGE and VANISH; rush ghosts read their spot from ARRIVALS.
    private static final Map<Integer, Origin> ORIGINS = new HashMap<Integer, Origin>();
    /**
     * Both maps are pruned only at the end of ui(), and only after they pass 64 entries; clear()
     * empties them.
     */
    private static final Map<Integer, Origin> ARRIVALS = new HashMap<Integer, Origin>();

    /// Rush hits of the current finisher per attacker: one ghost per hit so the volley reads as a chain of bodies.
    private static final Map<Integer, Integer> RUSH_COUNT = new HashMap<Integer, Integer>();

    /// The entity currently showing a button-prompt ring, for instant cleanup when the window clears.
    private static int promptTarget = -1;

    private ComboFx3D() {}

    private static boolean on() {
        return GalaxyConfig.client().combo3dFx;
    }

    /**
     * The accent each FX kind draws in.
     */
    public static int kindColor(byte kind) {
        // Kinds 0, 2 and 3 have their own accent; every other kind falls back to the last color.
        return switch (kind) {
            case 0 -> 0xFFB347;
            case 2 -> 0xFFD34D;
            case 3 -> 0xBFE6FF;
            default -> 0x7FE0FF;
        };
    }

    /**
     * Turn one UiFx packet into world FX.
     */
    public static void ui(UiFxS2C msg, boolean self) {
        if (!on()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        double now = Fx3D.now();
        // The seed mixes the position with the current tick, so the same spot varies from tick to
        // tick; x=10, z=2 gives 310 + 34 = 344, XORed with the tick.
        long seed = (long) (msg.x * 31 + msg.z * 17) ^ (long) now;
        switch (msg.type) {
            case AFTERIMAGE -> ORIGINS.put(msg.entityId, new Origin(msg.x, msg.y, msg.z, msg.yaw, now));
            case VANISH -> {
                // The origin is consumed here, so one afterimage feeds at most one dash trail.
                Origin previous = ORIGINS.remove(msg.entityId);
                ARRIVALS.put(msg.entityId, new Origin(msg.x, msg.y, msg.z, msg.yaw, now));
                Entity e = level.m_6815_(msg.entityId);
                // 1.8 stands in when no entity with this id is found on the client.
                double h = e != null ? e.m_20206_() : 1.8;
                // A trail draws only when the afterimage is at most 3 ticks old; with a stale or
                // missing one, only the arrival is recorded.
                if (previous != null && now - previous.tick() <= 3.0)
                    Fx3D.add(new ComboFx.Dash(now, msg.entityId, new double[]{previous.x(), previous.y(),
                            previous.z()}, new double[]{msg.x, msg.y, msg.z}, msg.yaw, h, 0x9FD8FF, seed));
            }
            case RUSH_HIT -> {
                // A strength of 2 or more marks the last hit of the rush and draws the larger
                // impact.
                boolean last = msg.strength >= 2f;
                Fx3D.add(new ComboFx.Impact(now, msg.x, msg.y, msg.z, msg.yaw, last ? 1.5 : 0.95, 0xFFE08A, seed));
                Entity e = level.m_6815_(msg.entityId);
                // Seen through own eyes the final hit adds no ghost; the earlier ghosts get an offset.
                boolean firstPerson = self && mc.f_91066_.m_92176_().m_90612_();
                if (e != null && !(firstPerson && last)) {
                    // Counts up from 1 per attacker; the count is passed to the ghost as its place
                    // in the chain.
                    int n = RUSH_COUNT.merge(msg.entityId, 1, Integer::sum);
                    // A fresh vanish arrival gives the ghost's spot; otherwise the entity's own position.
                    Origin at = ARRIVALS.get(msg.entityId);
                    // An arrival counts only within 2 ticks; an older one falls back to the
                    // entity's live position.
                    boolean fresh = at != null && now - at.tick() <= 2;
                    double gx = fresh ? at.x() : e.m_20185_(), gy = fresh ? at.y() : e.m_20186_();
                    double gz = fresh ? at.z() : e.m_20189_();
                    float yaw = fresh ? at.yaw() : e.m_146908_();
                    Fx3D.add(new ComboFx.RushGhost(now, gx, gy, gz, yaw,
                            e.m_20206_(), 0xFFD9A0, n, firstPerson ? 3 : 0));
                }
                // Only the last hit or clear() resets the count, even when no ghost was added, so
                // the next rush starts at 1.
                if (last) RUSH_COUNT.remove(msg.entityId);
            }
            case COUNTER ->
                    Fx3D.add(new ComboFx.Impact(now, msg.x, msg.y, msg.z, msg.yaw, 1.5, 0xBFE6FF, seed));
            case CLASH_HIT ->
                    Fx3D.add(new ComboFx.Impact(now, msg.x, msg.y, msg.z, msg.yaw,
                            msg.strength >= 2f ? 1.4 : 0.9, 0xFFE9B0, seed));
            case COMBO_LAUNCH ->
                    Fx3D.add(new ComboFx.Launch(now, msg.x, msg.y, msg.z, msg.yaw, 0xFFE08A, seed));
            case COMBO_FINISH -> {
                boolean fromAir = msg.strength >= 2f; // from the air: adds a delayed ground slam
                Fx3D.add(new ComboFx.Impact(now, msg.x, msg.y, msg.z, msg.yaw, fromAir ? 1.4 : 1.6, 0xFF9A50, seed));
                double gy = ground(level, msg.x, msg.y, msg.z);
                // The slam waits 1.2 ticks per block of drop, clamped to 2..10: a 5-block drop
                // lands after 6 ticks. No ground within 8 blocks means no slam.
                if (fromAir && !Double.isNaN(gy))
                    Fx3D.add(new ComboFx.Slam(now + Math.min(10, Math.max(2, (msg.y - gy) * 1.2)),
                            msg.x, gy, msg.z, 0xFF9A50, true, seed));
            }
            case FINALE_CHARGE -> {
                Fx3D.cut(K_FINALE, msg.entityId); // a fresh charge replaces the previous one
                Fx3D.add(K_FINALE, new ComboFx.FinaleCharge(now, Math.max(4, msg.strength),
                        msg.entityId, new double[]{msg.x, msg.y, msg.z}, 0x8FDCFF));
            }
            case FINALE_BLAST -> {
                // A blast also ends any charge still showing for this entity.
                Fx3D.cut(K_FINALE, msg.entityId);
                Fx3D.add(new ComboFx.FinaleBlast(now, msg.entityId, new double[]{msg.x, msg.y, msg.z}, msg.yaw, msg.strength, 0x8FDCFF));
                // Strong blasts slam the ground too, but only when it lies less than 3 blocks
                // below.
                if (msg.strength >= 1.5f) {
                    double gy = ground(level, msg.x, msg.y, msg.z);
                    if (!Double.isNaN(gy) && msg.y - gy < 3)
                        Fx3D.add(new ComboFx.Slam(now + 1, msg.x, gy, msg.z, 0x8FDCFF, true, seed));
                }
            }
            default -> {
            }
        }
        // Only entries older than 20 ticks go, so a map can stay above 64 while all are recent.
        if (ORIGINS.size() > 64) ORIGINS.values().removeIf(o -> now - o.tick() > 20);
        if (ARRIVALS.size() > 64) ARRIVALS.values().removeIf(o -> now - o.tick() > 20);
    }

    /**
     * The top of the first solid block within 8 blocks below (x,y,z) — the slam's landing spot — or NaN when there is none.
     */
    private static double ground(ClientLevel level, double x, double y, double z) {
        BlockPos base = BlockPos.m_274561_(x, y, z);
        // The scan includes the starting block itself (dy = 0) and checks 8 blocks in all.
        for (int dy = 0; dy < 8; dy++) {
            BlockPos at = base.m_6625_(dy);
            // Returns the block's top face, its y + 1.
            if (!level.m_8055_(at).m_60812_(level, at).m_83281_()) return at.m_123342_() + 1d;
        }
        return Double.NaN;
    }

    // ===== the button-prompt ring =====

    /**
     * Show a prompt ring on `target` for `windowTicks`, replacing any previous ring; a negative
     * target only clears.
     */
    public static void prompt(int target, byte kind, int windowTicks) {
        // Clears first, so a disabled option or a negative target still removes the old ring.
        promptEnd();
        if (!on() || target < 0) return;
        promptTarget = target;
        Fx3D.add(K_PROMPT, new ComboFx.PromptRing(Fx3D.now(), target, windowTicks, kindColor(kind)));
    }

    /**
     * Remove the current prompt ring.
     */
    public static void promptEnd() {
        // -1 means no ring is tracked, so there is nothing to cut.
        if (promptTarget >= 0) Fx3D.cut(K_PROMPT, promptTarget);
        promptTarget = -1;
    }

    // ===== momentum links and breaks =====

    /**
     * World FX for master link packets: link chains, breaks and momentum auras.
     */
    static void master(MasterFxS2C msg, boolean mine) {
        if (!on()) return;
        double now = Fx3D.now();
        double[] at = {msg.x, msg.y, msg.z};
        // Kinds other than 46, 47 and 48 draw nothing here.
        switch (msg.kind) {
            case 46 ->
                    Fx3D.add(new ComboFx.LinkChain(now, msg.target, at, msg.color, msg.power));
            case 47 ->
                    Fx3D.add(new ComboFx.Break(now, msg.source, at, msg.color, (long) (msg.x * 13) ^ (long) now));
            case 48 -> {
                // One aura per source: a new one replaces the previous.
                Fx3D.cut(K_MOMENTUM, msg.source);
                Fx3D.add(K_MOMENTUM, new ComboFx.Momentum(now, msg.source, msg.color));
            }
        }
    }

    /**
     * Forget tracked positions, rush counts and the prompt target.
     */
    public static void clear() {
        ORIGINS.clear();
        ARRIVALS.clear();
        RUSH_COUNT.clear();
        // This forgets the target without cutting the ring, unlike promptEnd().
        promptTarget = -1;
    }
}
