package com.evsatec.client.kick;

import com.evsatec.client.EnemyTarget;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.kick.KickFxS2C;
import com.evsatec.kick.KickMove;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side kick presentation. Every emission runs through {@link ParticleFx}/{@link KickTrails},
 * so the performance tiers are respected centrally.
 *
 * <ul>
 *   <li>{@code kind=0} wind-up → charge flash + a handful of motes.</li>
 *   <li>{@code kind=1} land → per-move impact (rings tied to the strike direction, special
 *       bursts with a popup, camera shake) plus a per-move fading {@link KickTrails trail}.</li>
 *   <li>{@code kind=2} backstab → crit burst, ice-tinted when flagged; a brief <b>stun lurch</b>
 *       on the struck entity is applied here.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class KickFxClient {

    /**
     * Extra colour mixed into sparks and rings; the alternating patterns below use it every second
     * or third particle.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // --- Stun lurch (knockback wobble) ---
    private static final long LURCH_MS = 480L;
    /**
     * Strike direction (unit x/z from flat) plus a wall-clock start, so the wobble decays by real
     * time rather than by ticks.
     */
    private record Lurch(float dx, float dz, long startMs) {}
    /**
     * One entry per entity id; a new backstab on the same entity replaces the entry and restarts
     * the wobble. Entries are pruned on the client tick and cleared on logout or when no level is
     * loaded.
     */
    private static final Map<Integer, Lurch> LURCH = new HashMap<>();

    // --- Camera shake ---
    private static int shakeTicks;
    /**
     * Kept apart from shakeTicks so the fade can be worked out as a fraction, e.g. 3 ticks left of
     * 6 gives half strength.
     */
    private static int shakeTotal;
    private static float shakeStrength;

    private KickFxClient() {}

    private static int color(KickMove move) {
        // A switch expression over the enum, so adding a KickMove constant will not compile until
        // it gets a colour here.
        return switch (move) {
            case FRONT -> 0xE8F4FF;    // cool white
            case SPIN -> 0xFFE3A0;     // pale gold
            case BACK -> 0xFF7A3A;     // fiery
            case RISING -> 0x9FE8FF;   // light blue — upward
            case METEOR -> 0xFFB040;   // meteor orange
        };
    }

    /** Plays one cosmetic effect from the S2C payload (client-only). */
    public static void handle(KickFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // With no local player both flags stay false; particles still play, but there is no popup,
        // shake or target hint.
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.attackerId;
        // A negative targetId never counts as the local player.
        boolean victimSelf = mc.f_91074_ != null && msg.targetId >= 0
                && mc.f_91074_.m_19879_() == msg.targetId;
        KickMove move = msg.moveType();

        // Unknown kinds are ignored, so a newer sender cannot break this client.
        switch (msg.kind) {
            case 0 -> windup(level, msg, move);
            case 1 -> kick(level, msg, move, self, victimSelf);
            case 2 -> backstab(level, msg, self, victimSelf);
            default -> { }
        }
    }

    /** Horizontal, renormalised direction (never zero, never pointing at the sky). */
    private static Vec3 flat(float x, float z) {
        Vec3 v = new Vec3(x, 0, z);
        // The threshold is on the squared length, so anything shorter than about 0.001 falls back
        // to +Z.
        return v.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : v.m_82541_();
    }

    /** Wind-up: a tiny flash + a few motes at the given point. */
    private static void windup(ClientLevel level, KickFxS2C msg, KickMove move) {
        int color = color(move);
        ParticleFx.glint(level, msg.x, msg.y, msg.z, 0.75f, color);
        // The minimal tier keeps only the glint.
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        for (int i = 0; i < 5; i++) {
            ParticleFx.spark(level, msg.x, msg.y, msg.z,
                    r.m_188583_() * 0.12, 0.05 + r.m_188500_() * 0.10,
                    r.m_188583_() * 0.12, (i % 2 == 0) ? WHITE : color);
        }
    }

    /** Landed hit: per-move impact burst + fading trail, with popup/shake feedback when relevant. */
    private static void kick(ClientLevel level, KickFxS2C msg, KickMove move, boolean self, boolean victimSelf) {
        Vec3 at = new Vec3(msg.x, msg.y, msg.z);
        Vec3 dir = flat(msg.dx, msg.dz);
        int color = color(move);
        // The trail is drawn for every landed kick, whatever the flags.
        trail(level, msg, move, at);

        boolean minimal = ParticleFx.minimal();
        RandomSource r = level.m_213780_();

        // Flag 1 takes precedence over flag 2. With neither set, only a wind puff plays, and
        // nothing at all on the minimal tier.
        if (msg.has(1)) {
            boolean special = move.special();

            // A crit star + the move's signature impact.
            ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, special ? 1.5f : 0.8f, WHITE);
            switch (move) {
                case SPIN -> {
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 1.6, color);
                    Entity mine = level.m_6815_(msg.attackerId);
                    if (mine != null) {
                        ParticleFx.ring(level, mine.m_20185_(), mine.m_20186_() + mine.m_20206_() * 0.5,
                                mine.m_20189_(), UP, 2.0, color);   // the orbit reads as a spin
                    }
                }
                case RISING -> ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.4, color);
                case METEOR -> {
                    // Horizontal strike ring plus a ground ring, crack and a short debris burst.
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.6, color);
                    BlockPos ground = ParticleFx.groundBelow(level, at.f_82479_, at.f_82480_, at.f_82481_);
                    if (ground != null) {
                        double gy = ParticleFx.surfaceY(level, ground) + 0.05;
                        ParticleFx.ring(level, at.f_82479_, gy, at.f_82481_, UP, 2.6, color);
                        ParticleFx.crack(level, at.f_82479_, gy, at.f_82481_, 1.4f, color, 60);
                        if (!minimal) {
                            ParticleFx.debrisBurst(level, at.f_82479_, gy, at.f_82481_,
                                    ParticleFx.reduced() ? 4 : 8, 0.30);
                        }
                    }
                }
                case BACK -> {
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 1.8, color);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 1.0, WHITE);
                    if (!minimal) {
                        for (int i = 0; i < (ParticleFx.reduced() ? 2 : 4); i++) {
                            ParticleFx.wind(level,
                                    at.f_82479_ - dir.f_82479_ * 0.4, at.f_82480_ + r.m_188583_() * 0.3,
                                    at.f_82481_ - dir.f_82481_ * 0.4, dir,
                                    2.2 + r.m_188500_() * 1.4, WHITE);
                        }
                    }
                }
                default -> ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 0.9, color);
            }

            if (!minimal) {
                // Special moves get 10 sparks (5 when reduced); the rest get 5 (3 when reduced).
                int count = special ? (ParticleFx.reduced() ? 5 : 10) : (ParticleFx.reduced() ? 3 : 5);
                // Sparks follow the move's push direction.
                Vec3 push = (move == KickMove.METEOR) ? new Vec3(0, -1, 0)
                        : (move == KickMove.RISING) ? UP : dir;
                for (int i = 0; i < count; i++) {
                    ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                            push.f_82479_ * 0.25 + r.m_188583_() * 0.12,
                            push.f_82480_ * 0.25 + r.m_188583_() * 0.12,
                            push.f_82481_ * 0.25 + r.m_188583_() * 0.12,
                            (i % 3 == 0) ? WHITE : color);
                }
            }

            // If the local player is both attacker and victim, both shakes run. The victim shake
            // is stronger, so it wins.
            if (self) {
                // Let nametags prefer "the thing I just hit".
                EnemyTarget.hint(msg.targetId);
                // A light tap for normals, a stronger thump for specials.
                shake(special ? 0.55f : 0.22f, special ? 6 : 3);
                if (special) {
                    // For BACK, 0xFF7A3A lightens to 0xFFBC9C.
                    KickHud.popup(Component.m_237115_(move.popupKey()), lighten(color), 1.35f, 22);
                }
            }
            // Victim feedback: camera shake.
            if (victimSelf) {
                shake(special ? 0.70f : 0.30f, special ? 7 : 3);
            }
        } else if (msg.has(2)) {
            // Sparks fly against the strike direction (-dir) here.
            ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 0.8, 0xBFD4FF);
            if (!minimal) {
                for (int i = 0; i < 4; i++) {
                    ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                            -dir.f_82479_ * 0.15 + r.m_188583_() * 0.10, r.m_188583_() * 0.10,
                            -dir.f_82481_ * 0.15 + r.m_188583_() * 0.10, 0xBFD4FF);
                }
            }
        } else if (!minimal) {
            ParticleFx.wind(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 1.6, 0xE6F4FF);
        }
    }

    /** Per-move fading trail anchored at the attacker's position. */
    private static void trail(ClientLevel level, KickFxS2C msg, KickMove move, Vec3 impact) {
        float yawRad = msg.yaw * ((float) Math.PI / 180F);
        // Minecraft yaw convention: yaw 0 faces +Z and yaw 90 faces -X.
        Vec3 fwd = new Vec3(-Mth.m_14031_(yawRad), 0, Mth.m_14089_(yawRad));
        Vec3 right = new Vec3(-Mth.m_14089_(yawRad), 0, -Mth.m_14031_(yawRad)); // fwd × up

        Entity mine = level.m_6815_(msg.attackerId);
        Vec3 foot;
        double k;
        if (mine != null) {
            foot = mine.m_20182_();
            // Scales the trail to body height relative to 1.8. A 0.9-tall entity clamps to 0.5, a
            // 2.7-tall one gives 1.5.
            k = Mth.m_14008_(mine.m_20206_() / 1.8, 0.5, 3.0);
        } else {
            // No attacker entity available: estimate a body from the impact point.
            foot = impact.m_82546_(fwd.m_82490_(1.2)).m_82492_(0, 0.9, 0);
            k = 1.0;
        }
        int color = color(move);
        float kf = (float) k;
        // A statement switch, so a move with no case here simply draws no trail.
        switch (move) {
            case FRONT -> KickTrails.arc(
                    foot.m_82520_(0, 0.95 * k, 0).m_82549_(right.m_82490_(0.1 * k)),
                    UP.m_82490_(-1.0),
                    fwd.m_82490_(0.94).m_82549_(UP.m_82490_(0.34)),
                    1.0f * kf, 0.22f, color, 7);
            case SPIN -> KickTrails.circle(foot.m_82520_(0, 1.0 * k, 0), fwd, right,
                    1.15f * kf, 0.26f, color, 10);
            case RISING -> KickTrails.arc(foot.m_82520_(0, 0.95 * k, 0),
                    fwd.m_82490_(0.5).m_82549_(UP.m_82490_(-0.87)),
                    UP.m_82490_(0.98).m_82549_(fwd.m_82490_(0.2)),
                    1.15f * kf, 0.24f, color, 8);
            case METEOR -> KickTrails.arc(foot.m_82520_(0, 1.05 * k, 0).m_82549_(fwd.m_82490_(0.2 * k)),
                    UP.m_82490_(0.95).m_82549_(fwd.m_82490_(0.3)),
                    fwd.m_82490_(0.55).m_82549_(UP.m_82490_(-0.83)),
                    1.2f * kf, 0.30f, color, 9);
            case BACK -> KickTrails.arc(foot.m_82520_(0, 0.95 * k, 0),
                    UP.m_82490_(-0.85).m_82549_(fwd.m_82490_(-0.5)),
                    fwd.m_82490_(0.98).m_82549_(UP.m_82490_(0.10)),
                    1.3f * kf, 0.32f, color, 9);
        }
    }

    /** Backstab: orange crit burst (ice-tinted when flagged), self popup + shake, victim wobble. */
    private static void backstab(ClientLevel level, KickFxS2C msg, boolean self, boolean victimSelf) {
        Vec3 at = new Vec3(msg.x, msg.y, msg.z);
        Vec3 dir = flat(msg.dx, msg.dz);
        boolean ice = msg.has(8);
        int color = ice ? 0x9FD8FF : 0xFF8A3C;

        ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 0.9f, color);
        ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 1.1, color);
        if (!ParticleFx.minimal()) {
            RandomSource r = level.m_213780_();
            for (int i = 0; i < (ParticleFx.reduced() ? 4 : 8); i++) {
                ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                        dir.f_82479_ * 0.2 + r.m_188583_() * 0.10, r.m_188583_() * 0.10,
                        dir.f_82481_ * 0.2 + r.m_188583_() * 0.10, (i % 2 == 0) ? WHITE : color);
            }
        }
        if (self) {
            KickHud.popup(Component.m_237115_("evsatec.kick.backstab"),
                    ice ? 0xBFE6FF : 0xFFB060, 1.5f, 20);
            shake(0.25f, 3);
        }
        if (victimSelf) {
            shake(ice ? 0.30f : 0.50f, 5);
        }
        // Stun lurch: only for non-player living victims.
        if (msg.has(4) && GalaxyConfig.client().stunWobble) {
            Entity target = level.m_6815_(msg.targetId);
            if (target instanceof LivingEntity living && !(living instanceof Player)) {
                LURCH.put(msg.targetId, new Lurch((float) dir.f_82479_, (float) dir.f_82481_, System.currentTimeMillis()));
            }
        }
    }

    /**
     * Visual knockback lurch for a recently-struck entity, or {@code null}. The tilt is
     * time-decaying — a quick rise to the peak followed by a damped swing — and hidden for the
     * camera entity in first person.
     */
    @Nullable
    public static Quaternionf lurch(LivingEntity entity, float partialTick) {
        if (LURCH.isEmpty()) return null;
        Lurch l = LURCH.get(entity.m_19879_());
        if (l == null) return null;
        Minecraft mc = Minecraft.m_91087_();
        // The camera entity's own tilt is suppressed in first person.
        if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return null;
        // Fraction of the 480 ms window, e.g. 240 ms elapsed gives 0.5. A negative value, if the
        // clock steps back, shows nothing.
        float t = (System.currentTimeMillis() - l.startMs()) / (float) LURCH_MS;
        if (t < 0f || t >= 1f) return null;
        // Quick rise to the peak, then a damped swing back.
        float angle;
        // Peaks at 24 degrees at t = 0.2 (96 ms). Both pieces give 24 there, so the curve is
        // continuous.
        if (t < 0.2f) {
            float u = t / 0.2f;
            angle = 24f * (1f - (1f - u) * (1f - u)); // ease-out to the peak
        } else {
            float u = (t - 0.2f) / 0.8f;
            // The cosine turns negative after u = 1/3 and reaches zero at u = 1, so the tilt
            // swings back past upright, e.g. about -1.8 degrees at t = 0.5.
            angle = 24f * (1f - u) * (1f - u) * Mth.m_14089_(u * (float) Math.PI * 1.5f); // damped overshoot
        }
        // Tilt axis = up × horizontal(dx,dz): toppling along the strike direction.
        Vector3f side = new Vector3f(0, 1, 0).cross(new Vector3f(l.dx(), 0, l.dz()));
        // Guards normalize() against a zero-length axis.
        if (side.lengthSquared() < 1.0e-6f) return null;
        side.normalize();
        return new Quaternionf().rotateAxis(angle * ((float) Math.PI / 180F), side.x, side.y, side.z);
    }

    // --- Lifecycle & camera ---

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so timers step once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Make sure the kick animation hook is in place.
        KickAnimationInjector.ensureInjected();
        Minecraft mc = Minecraft.m_91087_();
        // With no level, all transient state is dropped so nothing carries into the next world.
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        // While paused, shake and popup timers freeze. Lurches still expire by wall clock, because
        // lurch() checks elapsed time itself.
        if (mc.m_91104_()) return;
        KickTrails.tick();
        KickHud.tick();
        if (shakeTicks > 0) shakeTicks--;
        if (!LURCH.isEmpty()) {
            long now = System.currentTimeMillis();
            LURCH.values().removeIf(l -> now - l.startMs() > LURCH_MS);
        }
    }

    private static void shake(float strength, int ticks) {
        if (!GalaxyConfig.client().chargeCameraShake) return;
        // Equal or stronger shakes replace the current one and restart its timer.
        if (shakeTicks > 0 && shakeStrength > strength) return; // don't let a weak tap stomp a big shake
        shakeStrength = strength;
        shakeTotal = ticks;
        shakeTicks = ticks;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) return; // ship controls own the camera
        if (shakeTicks > 0 && shakeTotal > 0) {
            // Linear fade that is smooth between ticks, e.g. 3 ticks left of 6 at partialTick 0.5
            // gives 2.5/6, about 0.42.
            float fall = Mth.m_14036_((shakeTicks - (float) event.getPartialTick()) / shakeTotal, 0f, 1f);
            // Wall-clock phase keeps the wobble frequencies independent of frame rate; sin(43t) is
            // roughly 6.8 Hz.
            double phase = (System.currentTimeMillis() / 1000.0);
            float amp = shakeStrength * fall;
            // Offsets are in degrees. A strength of 0.55 rolls at most about 0.39 degrees.
            event.setRoll(event.getRoll() + (float) (Math.sin(phase * 43.0) * 0.7 * amp));
            event.setPitch(event.getPitch() + (float) (Math.sin(phase * 37.0 + 1.3) * 0.5 * amp));
            event.setYaw(event.getYaw() + (float) (Math.sin(phase * 29.0 + 2.1) * 0.4 * amp));
        }
    }

    private static void clear() {
        LURCH.clear();
        KickTrails.clear();
        KickHud.clear();
        // shakeStrength is left as it is. With shakeTicks at 0, the next shake is always accepted.
        shakeTicks = 0;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** Moves each RGB channel halfway to white. */
    private static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Integer halving rounds down, and no channel can exceed 255.
        return ((r + (255 - r) / 2) << 16) | ((g + (255 - g) / 2) << 8) | (b + (255 - b) / 2);
    }

}
