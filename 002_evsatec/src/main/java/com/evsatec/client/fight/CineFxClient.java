/*
 * Turns each server cinematic message into client-side visuals: handle first shakes the camera,
 * then forces the aura for certain kinds, and only builds 3D effects when the combo3dFx client
 * option is on. Effects tied to an entity go through attached, which keys them as K_BASE plus
 * kind, so a new effect replaces the old one of the same kind on that entity. dragon draws the
 * same coil as kind 10 without a combo message and shares that key. The warned flag is shared by
 * both paths, so only the first 3D build failure is logged.
 */
package com.evsatec.client.fight;

import com.evsatec.EvsaTec;
import com.evsatec.client.CinematicCamera;
import com.evsatec.client.CinematicFx;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.fx.RoutineFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.CineFxS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Cliente: consume los CineFxS2C que manda el servidor y arma el efecto visual
 * (cámara, aura forzada y efectos 3D).
 */
public final class CineFxClient {
    private CineFxClient() {}

    // Clave base de los efectos 3D atados a una entidad.
    private static final int K_BASE = 960;
    /**
     * Set by the first RuntimeException in either handle or dragon; later failures are swallowed
     * without logging.
     */
    private static boolean warned = false;
    public static final int DRAGON_ORANGE = 0xFF8A1E;

    public static void handle(CineFxS2C msg) {
        // Without a loaded level there are no entities to look up or anchor to, so the whole
        // message is dropped.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // --- Cámara ---
        shake(mc, msg);

        int color = msg.color & 0xFFFFFF;

        // --- Aura y destello cinemáticos ---
        if (msg.kind == 14) {
            CinematicFx.masterAura(msg.a, msg.ticks > 0 ? msg.ticks : 34, color);
        } else if (msg.kind == 15) {
            CinematicFx.masterFlare(msg.a, msg.x, msg.y, msg.z, color);
        }

        // --- Fuerza el aura de DMZ mientras dura el efecto ---
        if (msg.kind == 14) {
            // A missing tick count falls back to 34, and 24 more ticks are added so the forced
            // aura outlasts the effect. For example, ticks 0 gives t = 58.
            int t = (msg.ticks > 0 ? msg.ticks : 34) + 24;
            DmzAuraForce.force(msg.a, t, color, t);
        } else if (msg.kind == 3) {
            int t = (msg.ticks > 0 ? msg.ticks : 30) + 6;
            DmzAuraForce.force(msg.a, t, color, t);
        } else if (msg.kind == 15) {
            DmzAuraForce.force(msg.a, 30, color, 30);
        } else if (msg.kind == 6 || msg.kind == 10) {
            int t = (msg.ticks > 0 ? msg.ticks : 20) + 8;
            DmzAuraForce.force(msg.a, t, color, t);
        }

        // Everything above this check always runs; everything below needs the combo 3D option.
        if (!GalaxyConfig.client().combo3dFx) return;

        double now = Fx3D.now();
        int rgb = msg.color & 0xFFFFFF;
        // Semilla por evento: posición, momento y tipo.
        long seed = ((long) (msg.x * 31.0 + msg.z * 17.0)) ^ ((long) (now * 7.0)) << 3 ^ msg.kind;

        try {
            switch (msg.kind) {
                case 0 -> Fx3D.add(new RoutineFx.Crater(
                        now, msg.x, msg.y, msg.z, or(msg.size, 2.5), rgb, seed));
                case 1 -> Fx3D.add(new RoutineFx.Meteor(
                        now, from(msg), to(msg), rgb, seed));
                case 2 -> Fx3D.add(new RoutineFx.FangBite(
                        now, msg.x, msg.y, msg.z, msg.yaw, or(msg.size, 1.4), rgb, seed));
                case 3 -> {
                    RoutineFx.FangAura fang = new RoutineFx.FangAura(
                            now, msg.a, or(msg.ticks, 30.0), rgb);
                    // The flag is true only when the anchored entity resolves to a Player; an
                    // unloaded or non-player entity leaves it false.
                    fang.dmzAura = mc.f_91073_.m_6815_(msg.a) instanceof Player;
                    attached(msg.kind, msg.a, fang);
                }
                case 4 -> Fx3D.add(new RoutineFx.LightPillar(
                        now, msg.x, msg.y, msg.z, or(msg.size, 6.0), rgb, seed));
                case 5 -> Fx3D.add(new RoutineFx.StarStreak(
                        now, from(msg), to(msg), rgb, seed));
                case 6 -> attached(msg.kind, msg.a, new RoutineFx.PalmCharge(
                        now, msg.a, or(msg.ticks, 12.0), rgb));
                case 7 -> Fx3D.add(new RoutineFx.PointBlank(
                        now, msg.x, msg.y, msg.z, msg.yaw, or(msg.size, 6.0), rgb, seed));
                // A count of 0 or less falls back to 8 copies, and anything above 16 is clamped to
                // 16.
                case 8 -> Fx3D.add(new RoutineFx.MirageRing(
                        now, msg.x, msg.y, msg.z, or(msg.size, 2.4),
                        msg.count > 0 ? Math.min(16, msg.count) : 8, rgb, seed,
                        or(msg.ticks, 22.0)));
                case 9 -> Fx3D.add(new RoutineFx.GhostStrike(
                        now, msg.x, msg.y, msg.z, msg.yaw, rgb, seed));
                case 10 -> attached(msg.kind, msg.a, new RoutineFx.DragonCoil(
                        now, msg.a, msg.b, or(msg.ticks, 34.0), rgb, seed));
                case 11 -> Fx3D.add(new RoutineFx.RuptureBreak(
                        now, msg.x, msg.y, msg.z, rgb, seed));
                case 12 -> Fx3D.add(new RoutineFx.MasterSeal(
                        now, msg.x, msg.y, msg.z, msg.yaw, rgb, seed));
                case 13 -> Fx3D.add(new RoutineFx.ImpactStar(
                        now, msg.x, msg.y, msg.z, msg.yaw, or(msg.size, 1.0), rgb, seed));
                case 14 -> {
                    RoutineFx.MasterAura aura = new RoutineFx.MasterAura(
                            now, msg.a, or(msg.ticks, 34.0), rgb, seed);
                    aura.dmzAura = mc.f_91073_.m_6815_(msg.a) instanceof Player;
                    attached(msg.kind, msg.a, aura);
                }
                case 15 -> {
                    // Pilar + estrella a media altura del cuerpo, todo junto
                    Entity who = mc.f_91073_.m_6815_(msg.a);
                    // An entity that can't be found falls back to a 1.8 body height, which puts
                    // the star 1.08 above msg.y.
                    double h = who != null ? who.m_20206_() : 1.8;
                    Fx3D.add(new RoutineFx.LightPillar(now, msg.x, msg.y, msg.z, 6.5, rgb, seed));
                    Fx3D.add(new RoutineFx.ImpactStar(now, msg.x, msg.y + h * 0.6, msg.z, msg.yaw, 2.2, rgb, seed ^ 0x5deece66dL));
                }
                default -> { }
            }
        } catch (RuntimeException e) {
            if (!warned) {
                warned = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo crear el efecto 3D del combo ({}): {}",
                        msg.kind, e.toString());
            }
        }
    }

    /** Aura forzada y dragón 3D de un ataque concreto, sin paquete de combo. */
    public static void dragon(int attackerId, int victimId, int ticks, int rgb) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || attackerId < 0) return;
        // A colour whose low 24 bits are 0 or 0xFFFFFF is replaced by DRAGON_ORANGE; any other
        // colour keeps those bits.
        int color = (rgb & 0xFFFFFF) != 0 && (rgb & 0xFFFFFF) != 0xFFFFFF ? rgb & 0xFFFFFF : DRAGON_ORANGE;
        int t = ticks > 0 ? ticks : 34;
        // Eight ticks are added so the forced aura lasts a little past the coil. With the default
        // of 34 ticks, the aura gets 42.
        DmzAuraForce.force(attackerId, t + 8, color, t + 8);
        // Sacude la cámara del atacante y de la víctima
        LocalPlayer self = mc.f_91074_;
        // Only the attacker and the victim feel this shake; bystanders don't, unlike the distance
        // rule in shake.
        if (self != null && (attackerId == self.m_19879_() || victimId == self.m_19879_())) {
            CinematicCamera.shake(0.4F, 6);
        }
        if (!GalaxyConfig.client().combo3dFx) return;
        double now = Fx3D.now();
        long seed = ((long) attackerId) * 0x9E3779B97F4A7C15L ^ ((long) (now * 7.0)) << 3 ^ 0xAL;
        try {
            // Kind 10 is passed so the coil uses key 970, the same as a combo kind 10. A dragon
            // call and a kind-10 message on the same attacker therefore cut each other.
            attached((byte) 10, attackerId, new RoutineFx.DragonCoil(
                    now, attackerId, victimId, t, color, seed));
        } catch (RuntimeException e) {
            if (!warned) {
                warned = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo crear el dragon 3D: {}", e.toString());
            }
        }
    }

    /**
     * Suelta el efecto atado al cuerpo: clave propia + ancla (corta antes el
     * efecto del mismo tipo en esa entidad).
     */
    private static void attached(byte kind, int entity, Effect3D effect) {
        // Kinds 0 to 15 map to keys 960 to 975.
        int k = K_BASE + kind;
        // A negative entity id means the effect is neither anchored nor cut. Such effects pile up
        // under the same key instead of replacing one another.
        if (entity >= 0) {
            Fx3D.cut(k, entity);
            effect.anchor = entity;
        }
        Fx3D.add(k, effect);
    }

    /** Sacude la cámara según tipo y tamaño — solo si el evento está cerca o me implica. */
    private static void shake(Minecraft mc, CineFxS2C msg) {
        LocalPlayer self = mc.f_91074_;
        if (self == null) return;
        boolean involved = msg.a == self.m_19879_() || msg.b == self.m_19879_();
        // Compares squared distance to 576, which is 24 blocks. The player is skipped only if both
        // the event point and the attacker are farther than that.
        if (!involved && self.m_20275_(msg.x, msg.y, msg.z) > 24.0 * 24.0) {
            Entity attacker =
                    msg.a >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(msg.a) : null;
            // Un atacante cercano también cuenta aunque el evento caiga lejos
            if (attacker == null || attacker.m_20280_(self) > 24.0 * 24.0) return;
        }
        switch (msg.kind) {
            case 0 -> CinematicCamera.shake(1.6F, 16);
            case 1 -> CinematicCamera.shake(0.6F, 6);
            case 2 -> CinematicCamera.shake(1.1F, 9);
            case 5 -> CinematicCamera.shake(0.6F, 6);
            case 7 -> CinematicCamera.shake(1.3F, 10);
            case 10 -> CinematicCamera.shake(0.4F, 6);
            // Only kind 4 scales by size: pillars of size 6 or more shake at 1.2, smaller ones at
            // 0.6.
            case 4 -> CinematicCamera.shake(msg.size >= 6.0F ? 1.2F : 0.6F, 10);
            case 9 -> CinematicCamera.shake(0.25F, 3);
            case 11 -> CinematicCamera.shake(0.9F, 8);
            // Strength grows with size and is capped at 1.0. Size 1 gives 0.65, and any size from
            // about 2.17 upward hits the cap.
            case 13 -> CinematicCamera.shake(Math.min(1.0F, 0.35F + 0.3F * msg.size), 5);
            case 14 -> CinematicCamera.shake(0.3F, 6);
            default -> { }
        }
    }

    private static double[] from(CineFxS2C msg) { return new double[]{msg.x, msg.y, msg.z}; }
    private static double[] to(CineFxS2C msg) { return new double[]{msg.x2, msg.y2, msg.z2}; }
    /**
     * Zero and negative values count as missing. For example, size 0 gives the default, while size
     * 3 is kept.
     */
    private static double or(float v, double def) { return v > 0 ? v : def; }
    private static double or(int v, double def) { return v > 0 ? v : def; }
}
