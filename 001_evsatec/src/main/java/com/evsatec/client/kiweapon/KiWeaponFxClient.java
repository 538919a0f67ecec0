/*
 * Turns each incoming weapon-effect message into SlashRenderer shapes, ParticleFx particles,
 * camera shake or a popup, chosen by its kind code. Kind 0 messages fill the shared CHARGING map.
 * onClientTick walks that map at the end of every tick to emit charge particles, and drops an
 * entry once its caster is gone, is not a living Player, or has not been refreshed for more than
 * 50 units of SlashRenderer.now(). Shake is a single static slot of strength, total and remaining
 * ticks. shake sets it, onClientTick counts it down and onCameraAngles reads it each frame.
 * Leaving the world or logging out clears the map and the SlashRenderer state.
 */
package com.evsatec.client.kiweapon;

import com.evsatec.client.UiFxClient;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.kiweapon.KiWeaponFxS2C;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side effects for Ki Weapons. Two jobs:
 *
 * <ol>
 *   <li><b>Turn each {@link KiWeaponFxS2C} into matched visuals + particles</b> — the
 *       slashes / waves / bursts ({@link SlashRenderer}) alongside a block-aware
 *       shockwave (cracked ground, a rising pillar, kicked-up debris).</li>
 *   <li><b>Keep weapon charging visible</b> — data {@code >= 0} marks a caster as charging;
 *       tracked per caster, with a glow at the hand and sparks along the weapon every tick,
 *       and a burst whenever the charge level steps up. Heavy hits also shake the camera,
 *       and {@code kind=10} combo codes show a popup.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class KiWeaponFxClient {

    /**
     * Per-caster charge state taken from the latest kind 0 message; seen is the
     * SlashRenderer.now() stamp that onClientTick uses to expire the entry.
     */
    private static final class Glow {
        int color;
        byte weapon;
        int level;
        long seen;
    }

    /** Casters currently reported as using a weapon, for tick-rate charge particles. */
    private static final Map<Integer, Glow> CHARGING = new HashMap<>();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private KiWeaponFxClient() {
    }

    /**
     * self is true only when the local player's entity id matches the message's entityId, and it
     * gates every camera shake and the kind 10 popup. The minimal flag skips particle work, but
     * the SlashRenderer shapes are still drawn in every kind.
     */
    public static void handle(KiWeaponFxS2C msg) {
        var mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level there is nothing to draw into; onClientTick also clears CHARGING while
        // the level is null.
        if (level == null) return;
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
        Vec3 at = new Vec3(msg.x, msg.y, msg.z);
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        int color = msg.color;

        switch (msg.kind) {
            case 0 -> {
                // A negative data value ends the charge for this caster; break leaves only this
                // switch arm.
                if (msg.data < 0) {
                    CHARGING.remove(msg.entityId);
                    break;
                }
                Glow g = CHARGING.computeIfAbsent(msg.entityId, id -> new Glow());
                // up is computed before g.level is overwritten. A fresh Glow starts at level 0, so
                // a first message with data 2 bursts, data 0 does not, and a drop from 3 to 1
                // never bursts.
                boolean up = msg.data > g.level;
                g.color = color;
                g.weapon = msg.weapon;
                g.level = msg.data;
                // Each kind 0 message refreshes this stamp; without refreshes the entry expires
                // after 50 units of now().
                g.seen = SlashRenderer.now();
                if (up && msg.data > 0) levelBurst(level, msg.entityId, g);
            }
            case 1 -> {
                // Flag 1 marks a big stroke, which adds sparks, a star and possible shake; flag 2
                // is only passed through to slash.
                boolean big = msg.has(1);
                // the arc's center sits back from the hit point by a share of the stroke size
                Vec3 front = SlashRenderer.forward(msg.yaw, msg.pitch);
                // For size 2.0 the center sits 1.1 units behind the hit point, against the facing
                // direction.
                Vec3 center = at.m_82546_(front.m_82490_(msg.size * 0.55));
                SlashRenderer.slash(center, msg.yaw, msg.pitch, msg.roll, msg.size,
                        msg.a, msg.has(2), big, color, 0);
                if (!minimal) {
                    // Eight sparks for a big stroke, four otherwise.
                    sparksAlong(level, center, msg.yaw, msg.pitch, msg.roll, msg.size,
                            color, big ? 8 : 4);
                }
                if (big) {
                    ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.2F, color);
                    if (self) shake(0.35F, 4);
                }
            }
            case 2 -> {
                // The trail starts at the caster's estimated hand and ends at the hit point; the
                // trail size is floored at 0.1.
                Vec3 from = handOf(level, msg.entityId, msg.yaw, at);
                SlashRenderer.thrust(from, at, Math.max(0.1F, msg.size), color);
                if (!minimal) {
                    ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_,
                            0.6F + msg.size * 2.0F, color);
                    Vec3 axis = at.m_82546_(from);
                    // A near-zero hand-to-hit axis is not normalized; the fixed Vec3.f_82478_ is
                    // used as the direction instead.
                    Vec3 dir = axis.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : axis.m_82541_();
                    // Six sparks are pushed along the thrust direction with random spread; i = 0
                    // and 3 are white.
                    for (int i = 0; i < 6; i++) {
                        ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                                dir.f_82479_ * 0.25 + random.m_188583_() * 0.12,
                                dir.f_82480_ * 0.25 + random.m_188583_() * 0.12,
                                dir.f_82481_ * 0.25 + random.m_188583_() * 0.12,
                                i % 3 == 0 ? 0xFFFFFF : color);
                    }
                    // an impact ring perpendicular to the thrust axis
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir,
                            0.9 + msg.size * 2.0, color);
                }
                // Only thrusts of size 0.35 or more shake the caster's camera.
                if (self && msg.size >= 0.35F) shake(0.4F, 4);
            }
            case 3 -> {
                // The spin draws a ring 0.6 below the point with radius size + 0.8, and sparks at
                // ten points on a circle of radius size.
                SlashRenderer.spin(at, msg.yaw, msg.size, color);
                if (!minimal) {
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_ - 0.6, at.f_82481_,
                            new Vec3(0, 1, 0), msg.size + 0.8, color);
                    // Flag 4 adds wind at each point, aimed back toward the center.
                    boolean pull = msg.has(4);
                    for (int i = 0; i < 10; i++) {
                        // The ten angles are 36° apart, so i = 0 is at +x and i = 5 is at -x.
                        double theta = Math.PI * 2 * i / 10.0;
                        Vec3 p = at.m_82520_(Math.cos(theta) * msg.size,
                                random.m_188583_() * 0.3, Math.sin(theta) * msg.size);
                        Vec3 toward = at.m_82546_(p).m_82541_();
                        if (pull) {
                            ParticleFx.wind(level, p.f_82479_, p.f_82480_, p.f_82481_,
                                    toward, 1.6, color);
                        }
                        // This is the radius direction (cos, 0, sin) turned 90° in the horizontal
                        // plane; theta 0 gives (0, 0, 1), so the sparks circle the center.
                        Vec3 tangent = new Vec3(-Math.sin(theta), 0, Math.cos(theta));
                        ParticleFx.spark(level, p.f_82479_, p.f_82480_, p.f_82481_,
                                tangent.f_82479_ * 0.3, 0.05, tangent.f_82481_ * 0.3,
                                i % 2 == 0 ? 0xFFFFFF : color);
                    }
                }
                if (self) shake(0.45F, 5);
            }
            case 4 -> {
                SlashRenderer.crescent(at, msg.yaw, msg.pitch, msg.roll, msg.size, msg.a, msg.b, color);
                if (!minimal) {
                    Vec3 front = SlashRenderer.forward(msg.yaw, msg.pitch);
                    for (int i = 0; i < 4; i++) {
                        // Four wind motes sit 1, 2, 3 and 4 units ahead along the facing, with
                        // random jitter.
                        Vec3 p = at.m_82549_(front.m_82490_(1.0 + i)).m_82520_(
                                random.m_188583_() * 0.4, random.m_188583_() * 0.8,
                                random.m_188583_() * 0.4);
                        ParticleFx.wind(level, p.f_82479_, p.f_82480_, p.f_82481_,
                                front, 2.4, color);
                    }
                    ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 2.2F, color);
                }
                // Other players feel this shake only within 6 blocks of the point.
                if (self) shake(0.9F, 8);
                else nearShake(mc, at, 6.0, 0.5F, 5);
            }
            case 5 -> {
                // crossed diagonal strokes + a pop
                Vec3 center = at.m_82546_(SlashRenderer.forward(msg.yaw, 0).m_82490_(msg.size * 0.55));
                // Both strokes force pitch to 0 and use 150 for the a argument. They differ only
                // in tilt (+45 and -45) and in their flag and final arguments.
                SlashRenderer.slash(center, msg.yaw, 0, 45, msg.size, 150, false, true, color, 0);
                SlashRenderer.slash(center, msg.yaw, 0, -45, msg.size, 150, true, true, color, 2);
                if (!minimal) {
                    ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_,
                            1.0F + msg.size * 0.5F, color);
                    sparksAlong(level, center, msg.yaw, 0, 45, msg.size, color, 5);
                    sparksAlong(level, center, msg.yaw, 0, -45, msg.size, color, 5);
                }
                // Size 2.5 or more gives a 0.9-strength, 8-tick shake; smaller sizes give 0.4 for
                // 4 ticks.
                if (self) shake(msg.size >= 2.5F ? 0.9F : 0.4F, msg.size >= 2.5F ? 8 : 4);
            }
            case 6 -> {
                // a burst with a ground blast
                SlashRenderer.burst(at, msg.size, color);
                // blast checks minimal itself, so this call is not gated here.
                blast(level, at, msg.size, color, random, minimal);
                if (self) shake(1.0F, 8);
                else nearShake(mc, at, 10.0, 0.6F, 6);
            }
            case 7 -> {
                // a wave + a forward fan of sparks
                SlashRenderer.wave(msg.data, at, msg.yaw, msg.pitch, msg.roll,
                        msg.size, msg.a, msg.b, color);
                if (!minimal) {
                    Vec3 front = SlashRenderer.forward(msg.yaw, msg.pitch);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, front, 1.2, color);
                    for (int i = 0; i < 8; i++) {
                        // The fan spreads along the horizontal part of front; the vertical
                        // velocity is only noise.
                        ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                                front.f_82479_ * 0.6 + random.m_188583_() * 0.15,
                                random.m_188583_() * 0.1,
                                front.f_82481_ * 0.6 + random.m_188583_() * 0.15,
                                i % 2 == 0 ? 0xFFFFFF : color);
                    }
                }
                if (self) shake(0.5F, 5);
            }
            case 8 -> {
                // The same data value handed to wave in kind 7 is passed to stopWave here.
                SlashRenderer.stopWave(msg.data, at);
                if (!minimal) {
                    // a pop where the wave ended
                    ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_,
                            msg.size > 0 ? 1.6F : 1.0F, color);
                    for (int i = 0; i < 10; i++) {
                        ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                                random.m_188583_() * 0.3, random.m_188583_() * 0.25,
                                random.m_188583_() * 0.3, i % 2 == 0 ? 0xFFFFFF : color);
                    }
                    // a non-zero size also kicks up debris
                    if (msg.size > 0) {
                        ParticleFx.debrisBurst(level, at.f_82479_, at.f_82480_ - 0.5, at.f_82481_,
                                6, 0.3);
                    }
                }
            }
            case 9 -> {
                // the weapon hammering the ground — a burst + ground blast
                SlashRenderer.burst(at, 1.2F + msg.size, color);
                blast(level, at, 1.0F + msg.size, color, random, minimal);
                if (self) shake(1.1F, 9);
                else nearShake(mc, at, 10.0, 0.6F, 6);
            }
            case 10 -> {
                // Only the caster gets the popup; return exits handle entirely.
                if (!self) return;
                // data 0 to 2 select a translation key; any other value shows nothing.
                String key = switch (msg.data) {
                    case 0 -> "evsatec.kiweapon.move.blade_wave";
                    case 1 -> "evsatec.kiweapon.move.scythe_combo";
                    case 2 -> "evsatec.kiweapon.move.trident_combo";
                    default -> null;
                };
                if (key != null) {
                    // The popup uses a lightened version of the weapon colour.
                    UiFxClient.bigPopup(Component.m_237115_(key), lighten(color));
                }
            }
            default -> {
            }
        }
    }

    /** Particles travelling along an arc stroke's path. */
    private static void sparksAlong(ClientLevel level, Vec3 center, float yaw, float pitch,
                                    float tilt, float radius, int color, int count) {
        RandomSource random = level.m_213780_();
        // Particles lie on an arc of the given radius around center, in the plane spanned by
        // forward and side.
        Vec3 forward = SlashRenderer.forward(yaw, pitch);
        Vec3 side = SlashRenderer.side(yaw, pitch, tilt);
        for (int i = 0; i < count; i++) {
            // theta is a random angle measured from forward toward side.
            double theta = (random.m_188500_() - 0.5) * Math.PI * 0.8;
            Vec3 dir = forward.m_82490_(Math.cos(theta)).m_82549_(side.m_82490_(Math.sin(theta)));
            Vec3 p = center.m_82549_(dir.m_82490_(radius));
            // tangent to the stroke, with a slight outward drift
            Vec3 tangent = forward.m_82490_(-Math.sin(theta))
                    .m_82549_(side.m_82490_(Math.cos(theta))).m_82490_(-0.25);
            ParticleFx.spark(level, p.f_82479_, p.f_82480_, p.f_82481_,
                    tangent.f_82479_ + dir.f_82479_ * 0.08,
                    tangent.f_82480_ + dir.f_82480_ * 0.08,
                    tangent.f_82481_ + dir.f_82481_ * 0.08,
                    i % 3 == 0 ? 0xFFFFFF : color);
        }
    }

    /** A weapon smashing the ground: star pop, two rings, motes, cracks+pillar+debris. */
    private static void blast(ClientLevel level, Vec3 at, float size, int color,
                              RandomSource random, boolean minimal) {
        // Minimal mode skips the whole blast, ground effects included.
        if (minimal) return;
        // For size 2 the star is 2.7, the flat ring 3.5 and the white ring 2.6.
        ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.5F + size * 0.6F, color);
        // the flat shockwave ring + a randomly tilted white ring
        ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, new Vec3(0, 1, 0),
                1.5 + size, color);
        // The tilted ring's normal takes random x and z with a fixed 0.6 y, so each blast tilts it
        // differently.
        ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_,
                new Vec3(random.m_188583_(), 0.6, random.m_188583_()), 1.0 + size * 0.8, 0xFFFFFF);
        for (int i = 0; i < 14; i++) {
            ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                    random.m_188583_() * 0.4, 0.1 + random.m_188583_() * 0.3,
                    random.m_188583_() * 0.4, i % 3 == 0 ? 0xFFFFFF : color);
        }
        // ground effects on the surface below, if there is one
        BlockPos ground = ParticleFx.groundBelow(level, at.f_82479_, at.f_82480_, at.f_82481_);
        // With no ground below, only the airborne effects above remain.
        if (ground != null) {
            // The 0.05 lift keeps the crack and pillar just above the block surface.
            double top = ParticleFx.surfaceY(level, ground) + 0.05;
            ParticleFx.crack(level, at.f_82479_, top, at.f_82481_, 1.0F + size * 0.4F, color, 50);
            // Pillar arguments grow with size, giving 6.0 and 1.2 at size 2.
            ParticleFx.pillar(level, at.f_82479_, top, at.f_82481_,
                    4.0F + size, 0.8F + size * 0.2F, color, 14);
            ParticleFx.debrisBurst(level, at.f_82479_, top, at.f_82481_, 8, 0.4);
        }
    }

    /** Particle burst at the hand when the charge level steps up. */
    private static void levelBurst(ClientLevel level, int entityId, Glow g) {
        // Unknown ids and non-Player entities get no burst.
        if (ParticleFx.minimal()) return;
        Entity e = level.m_6815_(entityId);
        if (!(e instanceof Player player)) return;
        Vec3 hand = chargeHand(player);
        // At level 2 the star is 1.0 and ten sparks follow (4 + 3*2); at level 0 it is 0.5 with
        // four.
        ParticleFx.star(level, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                0.5F + 0.25F * g.level, g.color);
        RandomSource random = level.m_213780_();
        for (int i = 0; i < 4 + 3 * g.level; i++) {
            ParticleFx.spark(level, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                    random.m_188583_() * 0.15, random.m_188583_() * 0.15,
                    random.m_188583_() * 0.15, i % 2 == 0 ? 0xFFFFFF : g.color);
        }
    }

    /** Where a held weapon's charge glow collects for this caster. */
    private static Vec3 chargeHand(Player player) {
        var mc = Minecraft.m_91087_();
        // The local player, when the option check on mc.f_91066_ passes, gets a point 0.7 along
        // the look, 0.35 right and 0.35 down from the eyes.
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            LocalPlayer self = mc.f_91074_;
            Vec3 look = self.m_20154_();
            return self.m_146892_().m_82549_(look.m_82490_(0.7)).m_82549_(
                    SlashRenderer.right(self.m_146908_()).m_82490_(0.35)).m_82492_(0, 0.35, 0);
        }
        // Other cases work from the player's f_20883_ angle rather than the look direction.
        float yaw = player.f_20883_;
        Vec3 forward = SlashRenderer.forward(yaw, 0);
        Vec3 right = SlashRenderer.right(yaw);
        // s is m_20206_() divided by 1.8. A value of 1.8 gives s = 1, so the glow sits 0.32 right,
        // 0.5 back and 0.85 up from the player's position.
        double s = player.m_20206_() / 1.8;
        return player.m_20182_().m_82549_(right.m_82490_(0.32 * s))
                .m_82549_(forward.m_82490_(-0.5 * s)).m_82520_(0, 0.85 * s, 0);
    }

    /** Best-effort "hand" position of an entity, for thrust trails. */
    private static Vec3 handOf(ClientLevel level, int entityId, float yaw, Vec3 fallback) {
        Entity e = level.m_6815_(entityId);
        // An unknown entity falls back to a point 2 units behind the hit point along the message
        // yaw.
        if (e == null) return fallback.m_82546_(SlashRenderer.forward(yaw, 0).m_82490_(2.0));
        var mc = Minecraft.m_91087_();
        if (e == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            Vec3 look = mc.f_91074_.m_20154_();
            return mc.f_91074_.m_146892_().m_82549_(look.m_82490_(0.5)).m_82549_(
                    SlashRenderer.right(mc.f_91074_.m_146908_()).m_82490_(0.3)).m_82492_(0, 0.3, 0);
        }
        // The remote case uses the message yaw, not the entity's own angle. At s = 1 the point is
        // 0.3 right, 0.4 forward and 1.25 up.
        Vec3 right = SlashRenderer.right(yaw);
        Vec3 forward = SlashRenderer.forward(yaw, 0);
        double s = e.m_20206_() / 1.8;
        return e.m_20182_().m_82549_(right.m_82490_(0.3 * s)).m_82549_(forward.m_82490_(0.4 * s))
                .m_82520_(0, 1.25 * s, 0);
    }

    // --- per-tick: trails, charge maintenance, shake decay -------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // The injector check runs on every tick, before any world check.
        KiWeaponAnimationInjector.ensureInjected();
        // With no world, all effect state is dropped so nothing carries into the next world.
        if (mc.f_91073_ == null) {
            CHARGING.clear();
            SlashRenderer.clear();
            return;
        }
        // nothing advances while paused
        if (mc.m_91104_()) return;
        SlashRenderer.tick();
        // One tick is removed per client tick; onCameraAngles smooths between ticks.
        if (shakeTicks > 0) shakeTicks--;
        if (CHARGING.isEmpty()) return;
        ClientLevel level = mc.f_91073_;
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        long now = SlashRenderer.now();
        Iterator<Map.Entry<Integer, Glow>> it = CHARGING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Glow> entry = it.next();
            Glow g = entry.getValue();
            Entity e = level.m_6815_(entry.getKey());
            // An entry is removed when its entity is missing, is not a Player, is not alive by
            // m_6084_(), or was last seen more than 50 units ago.
            if (!(e instanceof Player p)
                    || !p.m_6084_() || now - g.seen > 50) {
                it.remove();
                continue;
            }
            // Minimal mode and m_20145_() players only skip drawing; their entries stay so the
            // charge resumes later.
            if (minimal || p.m_20145_()) continue;
            // charge aura at the held hand: a glow, sparks up the weapon line,
            // and a ground ring at the higher levels
            Vec3 hand = chargeHand(p);
            ParticleFx.glow(level, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                    0.22F + 0.09F * g.level, g.color);
            // The line points back 0.55 and up 0.85 from the hand, then is normalized, so sparks
            // run up the held weapon.
            Vec3 line = SlashRenderer.forward(p.f_20883_, 0).m_82490_(-0.55).m_82520_(0, 0.85, 0)
                    .m_82541_();
            // The count is 1 when reduced or 2 otherwise, plus 1 from level 2 up. For example,
            // reduced at level 2 gives 2, and full at level 3 gives 3.
            int count = (reduced ? 1 : 2) + (g.level >= 2 ? 1 : 0);
            for (int i = 0; i < count; i++) {
                // Weapon code 3 widens the random spread along the line from 1.1 to 1.6.
                double along = 0.2 + random.m_188500_() * (g.weapon == 3 ? 1.6 : 1.1);
                Vec3 pt = hand.m_82549_(line.m_82490_(along));
                ParticleFx.spark(level, pt.f_82479_ + random.m_188583_() * 0.05, pt.f_82480_,
                        pt.f_82481_ + random.m_188583_() * 0.05,
                        random.m_188583_() * 0.02, 0.03 + 0.02 * g.level,
                        random.m_188583_() * 0.02,
                        random.m_188503_(3) == 0 ? 0xFFFFFF : g.color);
            }
            // Adding the entity id staggers casters across the 8-step cycle, so their floor rings
            // don't all fire on the same tick.
            if (g.level >= 3 && (now + entry.getKey()) % 8 == 0) {
                ParticleFx.ring(level, p.m_20185_(), p.m_20186_() + 0.06, p.m_20189_(),
                        new Vec3(0, 1, 0), 1.6, g.color);
            }
        }
    }

    // --- camera shake --------------------------------------------------------

    private static int shakeTicks;
    /**
     * shakeTotal keeps the full length, which onCameraAngles needs to compute the fade ratio.
     */
    private static int shakeTotal;
    private static float shakeStrength;

    private static void shake(float strength, int ticks) {
        if (!GalaxyConfig.client().chargeCameraShake) return;
        // A weaker request cannot cut short a running stronger shake; equal or stronger requests
        // restart the timer. For example, during a 1.0 shake a 0.4 request is ignored.
        if (shakeTicks > 0 && shakeStrength > strength) return;
        shakeStrength = strength;
        shakeTotal = ticks;
        shakeTicks = ticks;
    }

    private static void nearShake(Minecraft mc, Vec3 at, double radius, float strength, int ticks) {
        // The distance is compared with radius squared, so a radius of 10 means 100.
        if (mc.f_91074_ != null && mc.f_91074_.m_20238_(at) < radius * radius) {
            shake(strength, ticks);
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) return; // no shake while ship controls are active
        // shakeTotal of 0 is checked too, because it is the divisor below.
        if (shakeTicks <= 0 || shakeTotal <= 0) return;
        // For a total of 8 with 4 ticks left and a partial tick of 0.5, fade is 3.5/8 = 0.4375.
        float fade = Mth.m_14036_((shakeTicks - (float) event.getPartialTick()) / shakeTotal, 0, 1);
        // Wall-clock sines at 43, 37 and 29 rad/s, with phase offsets, keep the three axes out of
        // step. Roll, pitch and yaw move by up to 0.7, 0.5 and 0.4 times s.
        double t = System.currentTimeMillis() / 1000.0;
        float s = shakeStrength * fade;
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 43) * 0.7 * s));
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 37 + 1.3) * 0.5 * s));
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 29 + 2.1) * 0.4 * s));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // shakeTotal is left as is; a zero shakeTicks alone stops the shake.
        CHARGING.clear();
        SlashRenderer.clear();
        shakeTicks = 0;
    }

    private static int lighten(int rgb) {
        // Each channel moves halfway to 255 by integer division, and any alpha bits are dropped.
        // For example, 0x204080 becomes 0x8F9FBF.
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        return (r + (255 - r) / 2) << 16 | (g + (255 - g) / 2) << 8 | (b + (255 - b) / 2);
    }
}
