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

/** Consumidor de {@link CineFxS2C}: sacudida de camara para los cercanos, aura de DragonMineZ forzada
 *  (con color) via {@link DmzAuraForce}, y el efecto 3D procedural de cada tecnica si la config
 *  ({@code combo3dFx}) lo permite. */
public final class CineFxClient {
    private CineFxClient() {}

    /* Base de los cortes en Fx3D para los efectos anclados: uno por tipo de efecto y entidad, asi un
       re-dispatch del mismo tipo sobre la misma entidad reemplaza al anterior. */
    private static final int K_BASE = 960;

    /**
     * Shake and the DMZ aura forcing run before the combo3dFx check, so turning off 3D effects
     * keeps both of them.
     */
    public static void handle(CineFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        shake(mc, msg);

        int rgb = msg.color & 0xFFFFFF;
        if (msg.kind == 14) {
            /* Aura Maestra en el cliente (34 ticks si no llega duracion). */
            CinematicFx.masterAura(msg.a, msg.ticks > 0 ? msg.ticks : 34, rgb);
        } else if (msg.kind == 15) {
            CinematicFx.masterFlare(msg.a, msg.x, msg.y, msg.z, rgb);
        }

        /* Aura de DMZ forzada (y tenida del color del efecto) mientras dura el efecto, mas un margen. */
        if (msg.kind == 14) {
            // With no duration the aura lasts 34 ticks plus a 24-tick margin, so it is forced for
            // 58 ticks.
            int t = (msg.ticks > 0 ? msg.ticks : 34) + 24;
            // A black color leaves the aura color unchanged, because DmzAuraForce ignores an rgb
            // of 0.
            DmzAuraForce.force(msg.a, t, rgb, t);
        } else if (msg.kind == 3) {
            int t = (msg.ticks > 0 ? msg.ticks : 30) + 6;
            DmzAuraForce.force(msg.a, t, rgb, t);
        } else if (msg.kind == 15) {
            DmzAuraForce.force(msg.a, 30, rgb, 30);
        } else if (msg.kind == 6 || msg.kind == 10) {
            int t = (msg.ticks > 0 ? msg.ticks : 20) + 8;
            DmzAuraForce.force(msg.a, t, rgb, t);
        }

        if (!GalaxyConfig.client().combo3dFx) return;
        double now = Fx3D.now();
        int c = msg.color & 0xFFFFFF;
        // The seed mixes position, time and kind, and each cast to long truncates. For x=10 and
        // z=2 the first term is 344.
        long seed = ((long) (msg.x * 31 + msg.z * 17) ^ ((long) (now * 7) << 3)) ^ msg.kind;
        try {
            switch (msg.kind) {
                case 0 -> Fx3D.add(new RoutineFx.Crater(now, msg.x, msg.y, msg.z, or(msg.size, 2.5), c, seed));
                case 1 -> Fx3D.add(new RoutineFx.Meteor(now, from(msg), to(msg), c, seed));
                case 2 -> Fx3D.add(new RoutineFx.FangBite(now, msg.x, msg.y, msg.z, msg.yaw, or(msg.size, 1.4), c, seed));
                case 3 -> {
                    /* Sobre jugadores el aura de colmillos se dibuja en modo aura de DMZ. */
                    RoutineFx.FangAura fa = new RoutineFx.FangAura(now, msg.a, or(msg.ticks, 30), c);
                    // If no entity has this id, instanceof is false and the effect is drawn in its
                    // normal mode.
                    fa.dmzAura = mc.f_91073_.m_6815_(msg.a) instanceof Player;
                    attached(msg.kind, msg.a, fa);
                }
                case 4 -> Fx3D.add(new RoutineFx.LightPillar(now, msg.x, msg.y, msg.z, or(msg.size, 6.0), c, seed));
                case 5 -> Fx3D.add(new RoutineFx.StarStreak(now, from(msg), to(msg), c, seed));
                case 6 -> attached(msg.kind, msg.a, new RoutineFx.PalmCharge(now, msg.a, or(msg.ticks, 12), c));
                case 7 -> Fx3D.add(new RoutineFx.PointBlank(now, msg.x, msg.y, msg.z, msg.yaw, or(msg.size, 6.0), c, seed));
                // The ring count is capped at 16, and a missing or non-positive count gives 8.
                case 8 -> Fx3D.add(new RoutineFx.MirageRing(now, msg.x, msg.y, msg.z, or(msg.size, 2.4), msg.count > 0 ? Math.min(16, msg.count) : 8, c, seed, or(msg.ticks, 22)));
                case 9 -> Fx3D.add(new RoutineFx.GhostStrike(now, msg.x, msg.y, msg.z, msg.yaw, c, seed));
                case 10 -> attached(msg.kind, msg.a, new RoutineFx.DragonCoil(now, msg.a, msg.b, or(msg.ticks, 34), c, seed));
                case 11 -> Fx3D.add(new RoutineFx.RuptureBreak(now, msg.x, msg.y, msg.z, c, seed));
                case 12 -> Fx3D.add(new RoutineFx.MasterSeal(now, msg.x, msg.y, msg.z, msg.yaw, c, seed));
                case 13 -> Fx3D.add(new RoutineFx.ImpactStar(now, msg.x, msg.y, msg.z, msg.yaw, or(msg.size, 1.0), c, seed));
                case 14 -> {
                    RoutineFx.MasterAura mah = new RoutineFx.MasterAura(now, msg.a, or(msg.ticks, 34), c, seed);
                    mah.dmzAura = mc.f_91073_.m_6815_(msg.a) instanceof Player;
                    attached(msg.kind, msg.a, mah);
                }
                case 15 -> {
                    Entity mo = mc.f_91073_.m_6815_(msg.a); /* solo la columna + la estrella, a 0.6 de la altura */
                    // If the entity is not found, a height of 1.8 is used, which puts the star
                    // 1.08 above y.
                    double mh = mo != null ? mo.m_20206_() : 1.8;
                    Fx3D.add(new RoutineFx.LightPillar(now, msg.x, msg.y, msg.z, 6.5, c, seed));
                    // XOR-ing the seed keeps the star from using the same random sequence as the
                    // pillar.
                    Fx3D.add(new RoutineFx.ImpactStar(now, msg.x, msg.y + mh * 0.6, msg.z, msg.yaw, 2.2, c, seed ^ 0x5DEECE66DL));
                }
                default -> { }
            }
        } catch (RuntimeException e) {
            // The warning is logged only once per session, because warned is never reset.
            if (!warned) { warned = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo crear el efecto 3D del combo ({}): {}", msg.kind, e.toString()); }
        }
    }

    private static boolean warned;

    /** Registra un efecto ANCLADO al entity-id {@code entity} (-1 = no se engancha a nadie): corta en
        {@link Fx3D} la capa tipo+entity de ESE id y suelta el efecto ya anclado, asi un cast nuevo del
        mismo tipo sobre la misma entidad elimina el anterior. */
    private static void attached(byte kind, int entity, Effect3D e) {
        // The cut layer is 960 plus kind, so kinds 3, 6, 10 and 14 use layers 963, 966, 970 and
        // 974.
        int k = K_BASE + kind;
        // With entity -1 nothing is cut and no anchor is set, but the effect is still added.
        if (entity >= 0) { Fx3D.cut(k, entity); e.anchor = entity; }
        Fx3D.add(k, e);
    }
    private static double[] from(CineFxS2C m) { return new double[]{m.x, m.y, m.z}; }
    private static double[] to(CineFxS2C m) { return new double[]{m.x2, m.y2, m.z2}; }
    /**
     * Zero or negative values fall back to the default, so a size of 0 means "use the default".
     */
    private static double or(float v, double d) { return v > 0 ? v : d; }
    private static double or(int v, double d) { return v > 0 ? v : d; }

    private static void shake(Minecraft mc, CineFxS2C msg) {
        LocalPlayer me = mc.f_91074_; if (me == null) return;
        boolean involved = msg.a == me.m_19879_() || msg.b == me.m_19879_();
        // Squared distances are compared, so 576 is a 24-block radius. Players in the hit skip
        // this check.
        if (!involved && me.m_20275_(msg.x, msg.y, msg.z) > 24.0 * 24.0) {
            // A far player still feels the shake if the attacker is within 24 blocks of them.
            Entity att = msg.a >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(msg.a) : null;
            if (att == null || att.m_20280_(me) > 24.0 * 24.0) return; /* solo los cercanos lo sienten */
        }
        switch (msg.kind) {
            case 0 -> CinematicCamera.shake(1.6f, 16);
            case 1, 5 -> CinematicCamera.shake(0.6f, 6);
            case 2 -> CinematicCamera.shake(1.1f, 9);
            // Pillars of size 6 or more shake twice as hard.
            case 4 -> CinematicCamera.shake(msg.size >= 6.0f ? 1.2f : 0.6f, 10);
            case 7 -> CinematicCamera.shake(1.3f, 10);
            case 9 -> CinematicCamera.shake(0.25f, 3);
            case 10 -> CinematicCamera.shake(0.4f, 6);
            case 11 -> CinematicCamera.shake(0.9f, 8);
            /* sacudida escalada por la fuerza del impacto, con tope en 1 */
            case 13 -> CinematicCamera.shake(Math.min(1.0f, 0.35f + 0.3f * msg.size), 5);
            case 14 -> CinematicCamera.shake(0.3f, 6);
            default -> { }
        }
    }
}
