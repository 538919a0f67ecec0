/*
 * Draws client-side meteor streaks, but only while the player is in a space dimension. All state
 * lives in static fields that every caller shares. shower and impact only set a deadline or queue
 * a meteor in METEORS, and tick does all the moving, drawing and removal. Each tick call may spawn
 * an ambient meteor, then advances every queued meteor one step along its fixed velocity and emits
 * particles. A meteor is dropped once its age reaches its life, and impact meteors finish with a
 * flash and a sound.
 */
package com.evsatec.client.mining;

import com.evsatec.particle.GalaxyParticles;
import com.evsatec.space.SpaceDims;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

final class MeteorFx {

    /**
     * Cap on queued meteors, checked only before ambient spawns, so impact calls can push the list
     * past it.
     */
    private static final int MAX = 6;

    private static final class Meteor {
        double x;
        double y;
        double z;
        double vx;
        double vy;
        double vz;
        int age;
        /**
         * Ticks the meteor flies before tick removes it.
         */
        int life;
        float size;
        /**
         * When set, tick plays the burst and sound at the final position instead of simply
         * dropping the meteor.
         */
        boolean impact;
    }

    private static final List<Meteor> METEORS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Wall-clock deadline in milliseconds, not ticks, so time spent paused still counts toward the
     * end of a shower.
     */
    private static long showerUntil;

    private MeteorFx() {
    }

    /** Makes ambient streaks rain for {@code seconds}; zero or less stops the shower. */
    static void shower(int seconds) {
        // The 1000L makes the product a long, so large second counts cannot overflow int; for
        // example, 30 seconds sets the deadline to now plus 30000 ms.
        showerUntil = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L;
    }

    static void reset() {
        METEORS.clear();
        showerUntil = 0L;
    }

    /** Sends a meteor in a straight line that crashes at the given point after 30 ticks. */
    static void impact(double x, double y, double z) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !SpaceDims.isSpace(mc.f_91073_)) return;

        // Start 55 blocks out on a random compass heading and 40 to 60 blocks above the target.
        double angle = RANDOM.m_188500_() * Math.PI * 2;
        double sx = x + Math.cos(angle) * 55;
        double sz = z + Math.sin(angle) * 55;
        double sy = y + 40 + RANDOM.m_188500_() * 20;
        Meteor m = new Meteor();
        m.life = 30;
        m.x = sx;
        m.y = sy;
        m.z = sz;
        // Each velocity component is the distance divided by life, so after 30 steps the meteor
        // lands exactly on the point; for example, y=64 and sy=100 give vy=-1.2 per tick.
        m.vx = (x - sx) / m.life;
        m.vy = (y - sy) / m.life;
        m.vz = (z - sz) / m.life;
        m.size = 3f;
        m.impact = true;
        METEORS.add(m);
    }

    static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        Player player = mc.f_91074_;
        if (level == null || player == null || mc.m_91104_()) return;
        if (!SpaceDims.isSpace(level)) {
            // Leaving space drops every meteor, so none resume on return.
            if (!METEORS.isEmpty()) METEORS.clear();
            return;
        }

        // Roughly one spawn attempt in 12 ticks while the shower lasts and fewer than MAX meteors
        // are queued.
        if (System.currentTimeMillis() < showerUntil && METEORS.size() < MAX
                && RANDOM.m_188503_(12) == 0) {
            spawnAmbient(player);
        }
        if (METEORS.isEmpty()) return;

        Iterator<Meteor> it = METEORS.iterator();
        while (it.hasNext()) {
            Meteor m = it.next();
            // The pre-move position is kept so the streak and trail can cover the step just taken.
            double px = m.x;
            double py = m.y;
            double pz = m.z;
            m.x += m.vx;
            m.y += m.vy;
            m.z += m.vz;
            m.age++;

            // Glowing core and halo, a streak along the flight path,
            // and trail particles along the last step.
            level.m_6485_(GalaxyParticles.CHARGE_GLOW.get(), true, m.x, m.y, m.z, m.size, 3, 0);
            level.m_6485_(GalaxyParticles.CHARGE_GLOW.get(), true, m.x, m.y, m.z, m.size * 0.45, -1, 0);
            level.m_6485_(GalaxyParticles.SPEED_LINE.get(), true,
                    (px + m.x) * 0.5, (py + m.y) * 0.5, (pz + m.z) * 0.5,
                    -m.vx * 2.5, -m.vy * 2.5, -m.vz * 2.5);
            for (int k = 0; k < 2; k++) {
                double t = RANDOM.m_188500_();
                level.m_6485_(ParticleTypes.f_123744_, true,
                        px + (m.x - px) * t, py + (m.y - py) * t, pz + (m.z - pz) * t,
                        (RANDOM.m_188500_() - 0.5) * 0.05,
                        (RANDOM.m_188500_() - 0.5) * 0.05,
                        (RANDOM.m_188500_() - 0.5) * 0.05);
            }
            // Smoke is left only on even ages, which halves its particle count.
            if ((m.age & 1) == 0) {
                level.m_6485_(ParticleTypes.f_123755_, true, px, py, pz, 0, 0, 0);
            }

            // Removal goes through the iterator, since removing from METEORS directly would break
            // this loop.
            if (m.age >= m.life) {
                if (m.impact) {
                    // Impact flash, burst and sound at the end point.
                    level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true, m.x, m.y, m.z, 3.5, 0, 0);
                    level.m_6485_(ParticleTypes.f_123812_, true, m.x, m.y, m.z, 0, 0, 0);
                    level.m_7785_(m.x, m.y, m.z, SoundEvents.f_11913_, SoundSource.AMBIENT,
                            2f, 0.6f, false);
                }
                it.remove();
            }
        }
    }

    private static void spawnAmbient(Player player) {
        double angle = RANDOM.m_188500_() * Math.PI * 2;
        // Start 40 to 80 blocks out and 20 to 50 above the player, and aim past them on the
        // opposite side at 0.6 times that distance, jittered by up to 20 blocks and 20 to 50
        // below.
        double dist = 40 + RANDOM.m_188500_() * 40;
        double sx = player.m_20185_() + Math.cos(angle) * dist;
        double sz = player.m_20189_() + Math.sin(angle) * dist;
        double sy = player.m_20186_() + 20 + RANDOM.m_188500_() * 30;
        double tx = player.m_20185_() - Math.cos(angle) * dist * 0.6 + (RANDOM.m_188500_() - 0.5) * 40;
        double tz = player.m_20189_() - Math.sin(angle) * dist * 0.6 + (RANDOM.m_188500_() - 0.5) * 40;
        double ty = player.m_20186_() - 20 - RANDOM.m_188500_() * 30;

        double dx = tx - sx;
        double dy = ty - sy;
        double dz = tz - sz;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1) return;
        double speed = 1.6 + RANDOM.m_188500_() * 1.2;
        Meteor m = new Meteor();
        m.x = sx;
        m.y = sy;
        m.z = sz;
        m.vx = dx / len * speed;
        m.vy = dy / len * speed;
        m.vz = dz / len * speed;
        // Life is the number of steps needed to cover the path, capped at 70; for example, len 120
        // at speed 2 gives 60 ticks, while len 200 would need 100, is capped at 70, and the meteor
        // fades before reaching its target.
        m.life = (int) Math.min(70, len / speed);
        m.size = 1.2f + RANDOM.m_188501_() * 1.0f;
        METEORS.add(m);
    }
}
