/*
 * Turns effect packets from the server into changes to the shared client-side Fx3D registry, where
 * each effect is filed under a numeric kind key and an entity id. handle branches on msg.kind.
 * Most branches first cut any effect already stored under the same key and entity, so only one of
 * that kind stays per source or target, and then add a new effect built from the packet's time,
 * ticks, position, colour and power. Kind 23 goes to finisher, which branches on msg.text instead.
 * ground supplies the floor height several effects need.
 */
package com.evsatec.client.masters;

import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.fx.BeerusFx;
import com.evsatec.client.masters.fx3d.fx.Common;
import com.evsatec.client.masters.fx3d.fx.GokuFx;
import com.evsatec.client.masters.fx3d.fx.HitFx;
import com.evsatec.client.masters.fx3d.fx.KaioFx;
import com.evsatec.client.masters.fx3d.fx.OldKaiFx;
import com.evsatec.client.masters.fx3d.fx.PiccoloFx;
import com.evsatec.client.masters.fx3d.fx.RoshiFx;
import com.evsatec.client.masters.fx3d.fx.ShinFx;
import com.evsatec.client.masters.fx3d.fx.VegetaFx;
import com.evsatec.client.masters.fx3d.fx.WhisFx;
import com.evsatec.masters.MasterFxS2C;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * 마스터 이펙트 패킷을 클라이언트 3D 이펙트 레지스트리(Fx3D)에 반영한다 — 클라이언트 전용.
 */
public final class MasterFx3D {

    static {
        // Runs once, when the class is first initialised by a call to clear or handle, so arm
        // colours are looked up through MasterWorldFx only from then on.
        Fx3D.skin = MasterWorldFx::armColor; // 마스터 팔 색 조회
    }

    private MasterFx3D() {}

    public static void clear() {
        // Only empties the registry; the skin hook set at class load stays in place.
        Fx3D.clear();
    }

    /** 패킷 하나를 kind 별 이펙트로 레지스트리에 반영한다. */
    static void handle(MasterFxS2C msg, ClientLevel level, LocalPlayer self) {
        double now = Fx3D.now();
        int src = msg.source;
        int tgt = msg.target;
        // Keeps the low 24 bits as RGB and drops the alpha or any higher bits, for example
        // 0xFF112233 becomes 0x112233.
        int rgb = (int) (msg.color & 0xFFFFFFL);
        // A fresh array is built for each packet and handed to the effects and to ground.
        double[] at = new double[] {msg.x, msg.y, msg.z};
        switch (msg.kind) {
            case 0 -> { // 잔상권 팔 — 기존 팔을 끊고 교체
                // Cutting before adding keeps at most one arm per source, so a repeated packet
                // restarts the arm instead of stacking it.
                Fx3D.cut(0, src);
                Fx3D.add(0, new RoshiFx.ZanzokenArm(now, msg.ticks, src, rgb));
            }
            case 1 -> { // power≥0.75 → 기존 팔 즉시 끊기
                // The same 0.75 threshold decides both the cut and the flag passed to the dodge,
                // so they always agree.
                if (msg.power >= 0.75f) {
                    Fx3D.cut(0, src);
                }
                Fx3D.add(1,
                        new RoshiFx.ZanzokenDodge(now, src, at, rgb, msg.power >= 0.75f));
            }
            case 2 -> { // power<0 = 해제
                Fx3D.cut(2, src);
                // A power of exactly 0 still counts as active. Only a negative power means
                // release, and that leaves the effect cut.
                if (msg.power >= 0f) {
                    Fx3D.add(2, new KaioFx.Genki(now, msg.ticks, src, rgb));
                }
            }
            case 4 -> Fx3D.add(4,
                    new VegetaFx.ExplosiveWave(now, src, at, ground(level, at), Math.max(1.5, msg.power), rgb));
            case 5 -> Fx3D.add(5, new GokuFx.Teleport(now, src, at, rgb));
            case 6 -> { // 이미 붙어 있으면 무시
                // The null check stops a repeated telekinesis packet from stacking a second effect
                // on the same target.
                if (Fx3D.find(6, tgt) == null) {
                    Fx3D.add(6, new ShinFx.Telekinesis(now, msg.ticks, src, tgt, rgb));
                }
            }
            case 7 -> {
                // Throwing ends the telekinesis held on that target, because both use the target
                // id with key 6.
                Fx3D.cut(6, tgt);
                Fx3D.add(7, new ShinFx.Throw(now, tgt, rgb));
            }
            case 8 -> {
                Fx3D.cut(8, tgt);
                Fx3D.add(8, new ShinFx.Bind(now, msg.ticks, tgt, rgb));
            }
            case 9 -> {
                Fx3D.cut(9, src);
                Fx3D.add(9, new ShinFx.Regen(now, msg.ticks, src, rgb));
            }
            case 10 -> Fx3D.add(10, new ShinFx.Shot(now, src, at, rgb));
            case 11 -> { // target<0 = 자기 타임 다이얼, 그 외 = 얼린 엔티티
                // Both cases share key 11, but the dial is stored under the caster's id and the
                // freeze under the target's id.
                if (tgt < 0) {
                    Fx3D.cut(11, src);
                    Fx3D.add(11, new HitFx.TimeDial(now, msg.ticks, src, rgb));
                } else {
                    Fx3D.cut(11, tgt);
                    Fx3D.add(11, new HitFx.Frozen(now, msg.ticks, tgt, rgb));
                }
            }
            case 12 -> { // 대상에 붙은 구속류 이펙트 일괄 해제
                // Adds nothing and only cuts the target's effects under keys 11, 6, 8 and 25.
                Fx3D.cut(11, tgt);
                Fx3D.cut(6, tgt);
                Fx3D.cut(8, tgt);
                Fx3D.cut(25, tgt);
            }
            case 13 -> Fx3D.add(13, new WhisFx.Rewind(now, src, at, rgb));
            // Ticks are raised to at least 4.
            case 14 -> Fx3D.add(14, new BeerusFx.Sphere(now, Math.max(4, msg.ticks), src, at));
            case 15 -> {
                // The explosion replaces the sphere of the same source.
                Fx3D.cut(14, src);
                Fx3D.add(15, new Common.Explosion(now, 36, at[0], at[1], at[2],
                        ground(level, at), Math.max(2.0, msg.power), 0xFFA726, rgb, (long) now, true));
            }
            case 16 -> {
                Fx3D.cut(16, src);
                Fx3D.add(16, new OldKaiFx.Ritual(now, msg.ticks, src, rgb));
            }
            case 23 -> finisher(msg, level, now, at, rgb);
            case 25 -> Fx3D.add(25,
                    new RoshiFx.MafubaTornado(now, Math.max(4, msg.ticks), src, tgt, at, rgb));
            case 26 -> { // power=반경
                Fx3D.add(26, new KaioFx.Sense(now, src, at, Math.max(4.0, msg.power), rgb));
                // Only the caster's own client parses the text and places target markers.
                if (src == self.m_19879_()) {
                    // text = "수명;id,id,..." — 시전자 본인에게만 대상 표식을 띄운다
                    String[] parts = msg.text.split(";", 2);
                    // Stays at 160 when the first field does not parse, and a parsed value is
                    // raised to at least 40. For example "abc;5,7" gives 160 ticks, while "20;5"
                    // gives 40.
                    int life = 160;
                    try {
                        life = Math.max(40, Integer.parseInt(parts[0].trim()));
                    } catch (RuntimeException ignored) {
                    }
                    // Without a ';' only the life field exists and no marker is placed.
                    if (parts.length > 1) {
                        for (String id : parts[1].split(",")) {
                            try {
                                // Each id is parsed on its own, so one bad entry such as "x" in
                                // "5,x,7" is skipped while markers still go on 5 and 7.
                                int eid = Integer.parseInt(id.trim());
                                // Key 126 keeps these markers apart from the kind-26 sense effect.
                                // Each marker replaces an earlier one on the same entity and
                                // starts 4 ticks later.
                                Fx3D.cut(26 + 100, eid);
                                Fx3D.add(26 + 100, new KaioFx.Reticle(now + 4, life, eid, rgb));
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                }
            }
            case 27 -> {
                Fx3D.cut(27, tgt);
                Fx3D.add(27,
                        new PiccoloFx.Hellzone(now, Math.max(10, msg.ticks), src, tgt, at, Math.round(msg.power), rgb));
            }
            case 28 -> {
                // The explosion ends the hellzone held on that target.
                Fx3D.cut(27, tgt);
                Fx3D.add(28, new Common.Explosion(now, 28, at[0], at[1], at[2],
                        ground(level, at), Math.max(1.5, msg.power), rgb, 0x76FF03, (long) now, false));
            }
            case 29 -> {
                Fx3D.cut(29, src);
                Fx3D.add(29, new VegetaFx.SaiyanRage(now, msg.ticks, src, rgb));
            }
            case 30 -> { // power<0 = 취소, <0.5 = 충전, 그 외 = 발사
                // Every sub-case clears the source's earlier charge first, so cancel, charge and
                // fire each replace it.
                Fx3D.cut(30, src);
                if (msg.power < 0f) {
                    Entity e = level.m_6815_(src);
                    if (e != null) {
                        // The cancel puff sits at the entity's mid-height and is added without a
                        // key, so no cut can remove it. It is skipped when the entity is not
                        // loaded on this client.
                        Fx3D.add(new Common.Hit(now, 8, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5,
                                e.m_20189_(), 0.4, rgb, 2L));
                    }
                } else if (msg.power < 0.5f) {
                    Effect3D charge = new GokuFx.KameCharge(now, Math.max(4, msg.ticks), src, rgb);
                    charge.anchor = src;
                    Fx3D.add(30, charge);
                } else {
                    // The beam and its impact explosion are not keyed, and the explosion starts 3
                    // ticks after the beam.
                    Fx3D.add(new GokuFx.KameBeam(now, Math.max(6, msg.ticks), src, tgt, at, rgb));
                    Fx3D.add(new Common.Explosion(now + 3, 26, at[0], at[1], at[2], ground(level, at), 1.8, rgb,
                            0x2979FF, (long) now, false));
                }
            }
            case 31 -> Fx3D.add(31,
                    new HitFx.InvisibleStrike(now, src, tgt, at, rgb, msg.power > 1.2f));
            case 32 -> { // power=판 수
                Fx3D.cut(32, src);
                Fx3D.add(32, new WhisFx.AngelGuard(now, msg.ticks, src, rgb, Math.round(msg.power)));
            }
            case 33 -> { // 막기 — 시전자 중심에서 at 쪽 방향, power=남은 판 수
                Entity e = level.m_6815_(src);
                // Points along +x when the caster is unknown or sits on the hit point.
                double[] dir = {1.0, 0.0, 0.0};
                if (e != null) {
                    Vec3 d = new Vec3(at[0], at[1], at[2])
                            .m_82492_(e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_());
                    // Skips normalising an offset that is almost zero, which would give an
                    // unusable direction.
                    if (d.m_82556_() > 0.0001) {
                        d = d.m_82541_();
                        dir = new double[] {d.f_82479_, d.f_82480_, d.f_82481_};
                    }
                }
                Fx3D.add(33, new WhisFx.GuardBlock(now, at, dir, rgb));
                // The panel count changes only when a guard of the right type exists for the
                // source; otherwise only the block flash is shown.
                if (Fx3D.find(32, src) instanceof WhisFx.AngelGuard g) {
                    int left = Math.round(msg.power);
                    // Rounding means power 0.4 gives 0 and ends the guard, while 1.6 leaves 2
                    // panels.
                    if (left <= 0) {
                        g.cut(now);
                    } else {
                        g.panels = left;
                    }
                }
            }
            case 34 -> { // target<0 = 압력 파동, 그 외 = 대상 공포
                if (tgt < 0) {
                    Fx3D.add(34,
                            new BeerusFx.Pressure(now, src, at, ground(level, at), Math.max(3.0, msg.power), rgb));
                } else {
                    Fx3D.cut(34, tgt);
                    Effect3D dread = new BeerusFx.Dread(now, msg.ticks, tgt, rgb);
                    Fx3D.add(34, dread);
                }
            }
            case 35 ->
                Fx3D.add(35, new RoshiFx.MafubaSeal(now, at, rgb, msg.power > 0.5f));
            case 36 ->
                Fx3D.add(36, new RoshiFx.MafubaBreak(now, at, rgb));
            case 37 -> {
                // The hit is shown only above half power; lower packets do nothing.
                if (msg.power > 0.5f) {
                    Fx3D.add(37, new Common.Hit(now, 10, at[0], at[1], at[2], 0.6, rgb, 3L));
                }
            }
            case 39 -> { // power<0 = 해제
                Fx3D.cut(39, src);
                if (msg.power >= 0f) {
                    Fx3D.add(39,
                            new RoshiFx.Electroshock(now, Math.max(4, msg.ticks), src, tgt, rgb));
                }
            }
            case 40 -> { // power: 반경
                Fx3D.cut(40, src);
                // A power of zero or less only removes the field. The radius is raised to at least
                // 2 and the ticks to at least 10.
                if (msg.power > 0f) {
                    Fx3D.add(40,
                            new KaioFx.Gravity(now, Math.max(10, msg.ticks), src, at, Math.max(2.0, msg.power), rgb, 30));
                }
            }
            case 41 -> {
                Fx3D.cut(41, tgt);
                Fx3D.add(41, new HitFx.Cage(now, Math.max(4, msg.ticks), tgt, rgb));
            }
            case 42 -> {
                // The shatter ends the cage on that target before drawing the burst.
                Fx3D.cut(41, tgt);
                Fx3D.add(42,
                        new HitFx.CageShatter(now, at, Math.max(0.5, msg.power), rgb));
            }
            case 43 -> {
                Fx3D.cut(43, tgt);
                Fx3D.add(43,
                        new WhisFx.NeckChop(now, Math.max(10, msg.ticks), src, tgt, at, rgb, msg.power > 0.5f));
            }
            case 44 ->
                Fx3D.add(44, new OldKaiFx.ZSword(now, src, at,
                        ground(level, at), rgb, Math.max(3.0, msg.power)));
            case 45 ->
                Fx3D.add(45, new PiccoloFx.NamekRegen(now, src, rgb));
            default -> {
            }
        }
    }

    private static void finisher(MasterFxS2C msg, ClientLevel level, double now, double[] at, int rgb) {
        // Picks the finisher style by text, and any unknown name falls back to a plain hit.
        switch (msg.text) {
            case "burst" -> Fx3D.add(new Common.Explosion(now, 26, at[0], at[1], at[2], ground(level, at),
                    1.5 + msg.power * 0.6, rgb, rgb, (long) now, false));
            // The blast is placed 0.4 above the ground below the point and starts 4 ticks late.
            case "meteor" -> Fx3D.add(new Common.Explosion(now + 4, 26, at[0], ground(level, at) + 0.4, at[2],
                    ground(level, at), 1.6, rgb, 0xFF7043, (long) now, false));
            case "launch" -> Fx3D.add(new Common.Hit(now, 12, at[0], at[1], at[2], 0.9, rgb, 4L));
            // The stream runs from the target back to the source.
            case "drain" -> Fx3D.add(new Common.Stream(now, 26, msg.target, msg.source, rgb));
            case "mark" -> {
                // A mark replaces an earlier one on the same target, with a fixed red colour and a
                // life of 160.
                Fx3D.cut(23, msg.target);
                Fx3D.add(23, new KaioFx.Reticle(now, 160, msg.target, 0xFF5252));
            }
            case "regen" -> Fx3D.add(new ShinFx.Regen(now, 30, msg.source, rgb));
            default -> Fx3D.add(new Common.Hit(now, 10, at[0], at[1], at[2], 0.7, rgb, 5L));
        }
    }

    private static double ground(ClientLevel level, double[] at) {
        try {
            return MasterFxClient.ground(level, new Vec3(at[0], at[1], at[2]));
        } catch (RuntimeException e) {
            // Falls back to one block below the packet height, for example y 64.5 gives 63.5.
            return at[1] - 1.0;
        }
    }
}
