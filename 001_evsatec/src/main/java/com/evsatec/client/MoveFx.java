/*
 * Turns one fight-effect packet into particles, popups, camera effects and sounds in the client
 * level. handle branches on msg.type, and for GRAB on the rounded strength, which acts as a stage
 * code; Z_EXCHANGE goes to exchange and the stages 6 and 7 go to impact. The sender packs extra
 * data into the strength and yaw fields, so their meaning changes by branch. Particles play for
 * every receiver, while popups, flashes, FOV pulses and sounds are mostly limited to self. Some
 * shakes are limited by distance instead.
 */
package com.evsatec.client;

import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.UiFxS2C;
import com.evsatec.particle.GalaxyParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Renders incoming fight-effect packets: grab/throw/vanish particle shapes, popups, feedback. */
final class MoveFx {

    private static final int WIND_RGB = 0xE6F4FF;

    private MoveFx() {}

    /**
     * Does nothing while there is no client level. The self flag decides whether player-facing
     * feedback plays on top of the world particles.
     */
    static void handle(UiFxS2C msg, boolean self) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        ClientConfig cfg = GalaxyConfig.client();
        RandomSource rnd = level.m_213780_();
        // This one-block lift is used only by the vanish branch. The other branches place effects
        // at msg.y itself.
        double cy = msg.y + 1.0;

        switch (msg.type) {
            case Z_VANISH -> {
                // A strength of zero or less means the vanish did not happen. Only the acting
                // player sees the no-ki popup, and no particles are drawn.
                if (msg.strength <= 0.0F) {
                    if (self) UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.vanish.no_ki"), 0x9AA4B2, 1.1F, 16);
                    return;
                }
                // The strength picks the result. For example, 1.0 gives the perfect variant, with
                // the wider 2.2 ring and the 1.4F glint, while 2.0 gives the break variant.
                boolean perfect = msg.strength < 1.5F;
                ParticleFx.ring(level, msg.x, cy, msg.z, UiFxClient.UP, perfect ? 2.2 : 1.6, 0xDDE6FF);
                ParticleFx.ring(level, msg.x, cy, msg.z, UiFxClient.forward(msg.yaw), 1.4, 0xFFFFFF);
                ParticleFx.glint(level, msg.x, cy + 0.3, msg.z, perfect ? 1.4F : 1.0F, 0xCFE4FF);
                for (int i = 0; i < 10; i++)
                    level.m_7106_(GalaxyParticles.UI_SPARK.get(),
                            msg.x + rnd.m_188583_() * 0.35, msg.y + 0.2 + rnd.m_188500_() * 1.7,
                            msg.z + rnd.m_188583_() * 0.35, 0.0, 0.04, 0.0);
                if (self) {
                    UiFxClient.showPopup(cfg,
                            Component.m_237115_(perfect ? "evsatec.vanish.perfect" : "evsatec.vanish.break"),
                            perfect ? 0xCFE4FF : 0xFFE680, perfect ? 1.6F : 1.4F, 22);
                    if (cfg.uiScreenFlash) UiFxClient.vignette(perfect ? 0.4F : 0.3F, 10);
                    if (cfg.uiFovPulse) UiFxClient.fov(0.08F, 8);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_,
                            perfect ? 1.9F : 1.5F, 0.9F));
                }
            }
            case Z_EXCHANGE -> exchange(level, msg, self, cfg, rnd);
            case GRAB -> {
                // The strength is rounded into a stage code. A value of 1.2 therefore lands on
                // stage 1 (catch), yet it still passes the later > 1.1F test for the grab hint.
                int stage = Math.round(msg.strength);
                switch (stage) {
                    case 2 -> {
                        Vec3 dir = UiFxClient.forward(msg.yaw);
                        // Minimal mode skips the wind and speed lines, but the ground dust below
                        // is always emitted. Reduced mode cuts the wind gusts from 3 to 1.
                        if (!ParticleFx.minimal()) {
                            for (int i = 0; i < (ParticleFx.reduced() ? 1 : 3); i++)
                                ParticleFx.wind(level, msg.x - dir.f_82479_ * 0.6,
                                        msg.y + rnd.m_188583_() * 0.3, msg.z - dir.f_82481_ * 0.6,
                                        dir, 1.6 + rnd.m_188500_(), WIND_RGB);
                            ParticleFx.speedLine(level, msg.x, msg.y, msg.z, dir, 1.2);
                        }
                        level.m_7106_(GalaxyParticles.GROUND_DUST.get(), msg.x, msg.y - 1.0, msg.z,
                                -dir.f_82479_ * 0.05, 0.01, -dir.f_82481_ * 0.05);
                    }
                    case 7 -> impact(level, msg, self, cfg, rnd, true);
                    case 6 -> impact(level, msg, self, cfg, rnd, false);
                    // The default sits in the middle of the switch, so the throw visuals play for
                    // stage 3 and for any stage code not listed, including negatives and values
                    // above 7.
                    default -> { // throw
                        Vec3 dir = UiFxClient.forward(msg.yaw);
                        ParticleFx.ring(level, msg.x, msg.y, msg.z, dir, 2.4, WIND_RGB);
                        ParticleFx.ring(level, msg.x, msg.y, msg.z, dir, 1.4, 0xFFFFFF);
                        ParticleFx.star(level, msg.x, msg.y, msg.z, 1.6F, 0xFFFFFF);
                        if (!ParticleFx.minimal())
                            for (int i = 0; i < 6; i++)
                                ParticleFx.wind(level, msg.x,
                                        msg.y + rnd.m_188583_() * 0.3, msg.z, dir,
                                        2.5 + rnd.m_188500_() * 1.5, WIND_RGB);
                        if (self) {
                            UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.grab.throw"), 0xFFB347, 1.6F, 20);
                            ChargeClient.shake(0.6F, 6);
                        }
                    }
                    case 1 -> { // catch
                        ParticleFx.star(level, msg.x, msg.y, msg.z, 1.0F, 0xFFE070);
                        for (int i = 0; i < 8; i++)
                            ParticleFx.spark(level, msg.x, msg.y, msg.z,
                                    rnd.m_188583_() * 0.2, rnd.m_188583_() * 0.2,
                                    rnd.m_188583_() * 0.2, 0xFFD060);
                        if (self) {
                            UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.grab.catch"), 0xFFD34D, 1.3F, 14);
                            // The grab hint only starts when the strength exceeds 1.1F, which
                            // still rounds to stage 1. The yaw field carries the value handed to
                            // GrabHint, not a facing angle.
                            if (msg.strength > 1.1F) GrabHint.start(Math.round(msg.yaw));
                        }
                    }
                    // In this stage the yaw field is a rounded reason code. 1 selects no stamina,
                    // 3 selects hands full, and anything else falls back to no target.
                    case 0 -> { // failed attempt, reason in yaw
                        if (self) {
                            int r = Math.round(msg.yaw);
                            String key = r == 1 ? "evsatec.grab.no_stamina"
                                    : r == 3 ? "evsatec.grab.hands_full"
                                    : "evsatec.grab.no_target";
                            UiFxClient.showPopup(cfg, Component.m_237115_(key), 0x9AA4B2, 1.1F, 16);
                        }
                    }
                    case 4 -> {
                        ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, 2.0, WIND_RGB);
                        ParticleFx.ring(level, msg.x, msg.y - 0.6, msg.z, UiFxClient.UP, 1.3, 0xFFFFFF);
                        ParticleFx.star(level, msg.x, msg.y, msg.z, 1.3F, 0xFFFFFF);
                        if (!ParticleFx.minimal()) {
                            for (int i = 0; i < (ParticleFx.reduced() ? 3 : 7); i++)
                                ParticleFx.wind(level, msg.x + rnd.m_188583_() * 0.4, msg.y - 0.5,
                                        msg.z + rnd.m_188583_() * 0.4, UiFxClient.UP,
                                        3.0 + rnd.m_188500_() * 2.0, WIND_RGB);
                            UiFxClient.dustRing(level, msg.x, msg.y - 1.0, msg.z, 8, 0.14);
                        }
                        if (self) ChargeClient.shake(0.4F, 5);
                    }
                    case 5 -> {
                        ParticleFx.ring(level, msg.x, msg.y + 0.05, msg.z, UiFxClient.UP, 1.8, 0xFFE0B0);
                        for (int i = 0; i < 10; i++)
                            ParticleFx.spark(level, msg.x, msg.y + 0.3, msg.z,
                                    rnd.m_188583_() * 0.25, 0.1 + rnd.m_188500_() * 0.2,
                                    rnd.m_188583_() * 0.25, 0xFFD060);
                        if (self) ChargeClient.shake(0.5F, 6);
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * Draws one beat of an exchange, with the beat number taken from the rounded strength. Zero is
     * the opening, a negative beat is the closing burst, and positive beats scale up with each
     * count.
     */
    private static void exchange(ClientLevel level, UiFxS2C msg, boolean self,
                                 ClientConfig cfg, RandomSource rnd) {
        Minecraft mc = Minecraft.m_91087_();
        int beat = Math.round(msg.strength);
        // This proximity test decides the shakes and flashes below, so nearby onlookers feel hits
        // as well as the participants.
        boolean near = mc.f_91074_ != null && mc.f_91074_.m_20275_(msg.x, msg.y, msg.z) < 100.0;
        if (beat == 0) {
            ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, 2.6, 0xDDE6FF);
            ParticleFx.glint(level, msg.x, msg.y + 0.4, msg.z, 1.6F, 0xFFFFFF);
            if (self) {
                UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.vanish.exchange"), 0xBFE4FF, 1.9F, 26);
                if (cfg.uiScreenFlash) UiFxClient.vignette(0.45F, 12);
                if (cfg.uiFovPulse) UiFxClient.fov(0.1F, 10);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 0.7F, 1.0F));
            }
            return;
        }
        // Any negative beat draws the largest fixed burst and returns before the scaled path runs.
        if (beat < 0) {
            UiFxClient.impact(level, msg.x, msg.y, msg.z, msg.yaw, 1.8F, 2.6, 14);
            ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, 3.0, 0xFFFFFF);
            if (near) ChargeClient.shake(0.7F, 8);
            return;
        }
        Vec3 dir = UiFxClient.forward(msg.yaw);
        // Sizes grow in a straight line with the beat. For beat 3, the impact is 1.85F with spread
        // 2.85, the forward ring is 3.2, the up ring is 2.1, and a nearby viewer gets a 0.75F
        // shake and a 0.24F flash.
        UiFxClient.impact(level, msg.x, msg.y, msg.z, msg.yaw,
                1.4F + beat * 0.15F, 1.8 + beat * 0.35, ParticleFx.reduced() ? 6 : 12);
        ParticleFx.ring(level, msg.x, msg.y, msg.z, dir, 2.0 + beat * 0.4, 0xFFFFFF);
        ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, 1.5 + beat * 0.2, 0xBFE4FF);
        ParticleFx.glint(level, msg.x, msg.y, msg.z, 1.2F, 0xFFFFFF);
        if (!ParticleFx.minimal())
            for (int i = 0; i < (ParticleFx.reduced() ? 3 : 8); i++) {
                // Each speed line starts 1.2 out from the hit along a random normalized direction.
                // The vertical part is damped by 0.6, so the lines fan out mostly sideways.
                Vec3 d = new Vec3(rnd.m_188583_(), rnd.m_188583_() * 0.6, rnd.m_188583_()).m_82541_();
                ParticleFx.speedLine(level, msg.x + d.f_82479_ * 1.2, msg.y + d.f_82480_ * 1.2, msg.z + d.f_82481_ * 1.2, d, 1.6 + rnd.m_188500_());
            }
        if (near) {
            ChargeClient.shake(0.45F + beat * 0.1F, 6);
            if (cfg.uiScreenFlash) UiFxClient.flash(0.15F + beat * 0.03F, 3);
        }
    }

    /**
     * Draws the landing of a grab finisher. knee (stage 7) is the heavier variant: it is raised,
     * uses bigger rings, sends sparks upward and cracks the ground. The stage 6 variant drives
     * wind and a speed line downward.
     */
    private static void impact(ClientLevel level, UiFxS2C msg, boolean self,
                               ClientConfig cfg, RandomSource rnd, boolean knee) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 down = new Vec3(0, -1, 0);
        ParticleFx.star(level, msg.x, msg.y + (knee ? 0.6 : 0.0), msg.z, knee ? 2.2F : 2.0F, 0xFFFFFF);
        ParticleFx.ring(level, msg.x, msg.y + (knee ? 0.05 : 0.0), msg.z,
                UiFxClient.UP, knee ? 3.2 : 2.6, 0xFFB347);
        ParticleFx.ring(level, msg.x, msg.y + (knee ? 0.05 : 0.0), msg.z,
                UiFxClient.UP, knee ? 2.0 : 1.6, 0xFFFFFF);
        for (int i = 0; i < 14; i++)
            ParticleFx.spark(level, msg.x, msg.y + 0.3, msg.z,
                    rnd.m_188583_() * 0.3, (knee ? 0.2 : -0.1) + rnd.m_188583_() * 0.15,
                    rnd.m_188583_() * 0.3, (i % 2 == 0) ? 0xFFD060 : 0xFF7A3A);
        if (!ParticleFx.minimal()) {
            if (knee) {
                ParticleFx.crack(level, msg.x, msg.y, msg.z, 2.6F, -1, 140);
                ParticleFx.debrisBurst(level, msg.x, msg.y, msg.z, ParticleFx.reduced() ? 6 : 16, 0.32);
                UiFxClient.dustRing(level, msg.x, msg.y, msg.z, ParticleFx.reduced() ? 10 : 22, 0.3);
            } else {
                for (int i = 0; i < (ParticleFx.reduced() ? 3 : 7); i++)
                    ParticleFx.wind(level, msg.x + rnd.m_188583_() * 0.4, msg.y + 0.8,
                            msg.z + rnd.m_188583_() * 0.4, down,
                            3.0 + rnd.m_188500_() * 2.0, WIND_RGB);
                ParticleFx.speedLine(level, msg.x, msg.y + 1.0, msg.z, down, 2.4);
            }
        }
        // This shake uses a threshold of 576.0, much wider than exchange's 100.0, so distant
        // players still feel the slam.
        if (mc.f_91074_ != null && mc.f_91074_.m_20275_(msg.x, msg.y, msg.z) < 576.0)
            ChargeClient.shake(knee ? 1.0F : 0.8F, knee ? 12 : 10);
        if (self) {
            UiFxClient.showPopup(cfg,
                    Component.m_237115_(knee ? "evsatec.grab.knee" : "evsatec.grab.meteor"),
                    knee ? 0xFF8A3A : 0xFFB347, 1.9F, 24);
            if (cfg.uiScreenFlash) UiFxClient.flash(0.35F, 8);
            if (cfg.uiFovPulse) UiFxClient.fov(0.1F, 8);
        }
    }
}
