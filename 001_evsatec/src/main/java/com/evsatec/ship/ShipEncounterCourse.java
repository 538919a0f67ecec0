/*
 * Moves an encounter ship one tick along a circle around an anchor point near the player, as a
 * pure function. The caller keeps the returned position, velocity, anchor and angle and passes
 * them back in on the next tick.
 */
package com.evsatec.ship;

import net.minecraft.world.phys.Vec3;

public final class ShipEncounterCourse {
    private ShipEncounterCourse() {
    }

    public record Step(Vec3 position, Vec3 velocity, Vec3 anchor, double angle) {
    }

    public static Step step(Vec3 at, Vec3 velocity, Vec3 anchor, double angle, Vec3 player, boolean warning,
            boolean boarding) {
        double distance = at.m_82554_(player);
        if (anchor == null) {
            anchor = player;
        }
        // Beyond 900 the circle is re-centred on the player's current position, except while
        // boarding.
        if (distance > 900D && !boarding) {
            anchor = player;
        }

        // Holding, which happens while boarding or when unwarned within 210, freezes the angle and
        // sets velocity to zero, so the ship stays put.
        boolean hold = boarding || !warning && distance < 210D;
        if (!hold) {
            angle += warning ? 0.0020D : 0.0042D;
        }

        double radius = warning ? 360D : 230D;
        Vec3 desired = anchor.m_82520_(Math.cos(angle) * radius, 24D * Math.sin(angle * 0.7D), Math.sin(angle) * radius);
        Vec3 wanted = hold ? Vec3.f_82478_ : desired.m_82546_(at);
        // The step toward the target is capped at 7.5 when far and 1.6 otherwise.
        double limit = distance > 900D ? 7.5D : 1.6D;
        if (wanted.m_82553_() > limit) {
            wanted = wanted.m_82541_().m_82490_(limit);
        }

        // Velocity moves 10% of the way toward the wanted step each tick; starting from rest with
        // a wanted step of length 1.6, the first velocity has length 0.16.
        velocity = hold ? Vec3.f_82478_ : velocity.m_82549_(wanted.m_82546_(velocity).m_82490_(0.10D));
        return new Step(at.m_82549_(velocity), velocity, anchor, angle);
    }
}
