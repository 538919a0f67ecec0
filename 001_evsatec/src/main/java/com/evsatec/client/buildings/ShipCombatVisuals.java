/*
 * Forwards server weapon messages to the client weapon effects, but only while the current client
 * level is a space level. For kind 5 it also plays a detonation sound scaled by the distance from
 * the camera.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipWeaponS2C;
import com.evsatec.space.SpaceDims;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

/** Bridges server weapon messages into client weapon FX and the detonation sound. */
public final class ShipCombatVisuals {

    private ShipCombatVisuals() {}

    public static void accept(ShipWeaponS2C m) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !SpaceDims.isSpace(mc.f_91073_)) return;
        // Summing all six coordinates makes any NaN or infinite value, or a sum that overflows,
        // reject the message.
        if (!Double.isFinite(m.x() + m.y() + m.z() + m.tx() + m.ty() + m.tz())) return;
        ShipFx3D.weapon(m);
        // kind 5: detonation
        if (m.kind() == 5) {
            double d = mc.f_91063_.m_109153_().m_90583_()
                    .m_82554_(new Vec3(m.tx(), m.ty(), m.tz()));
            // Heard only within 900 blocks; volume falls linearly with distance and is floored at
            // 0.12, e.g. 500 blocks gives 0.5.
            if (d < 900) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvent.m_262824_(EvsaTec.id("ship.detonation")),
                        1f, (float) Math.max(0.12, 1 - d / 1000.0)));
            }
        }
    }
}
