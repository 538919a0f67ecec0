package com.evsatec.client;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.BeamClashFxS2C;
import com.dragonminez.common.init.MainSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client VFX for beam clashes (see {@link BeamClashFxS2C}). The server sends the
 * clash point, axis, colours and advantage; this keeps each clash alive for a
 * short grace window after its last update and drives a continuous effect every
 * client tick: a pulsing core at the meeting point, lightning arcs, sparks pushed
 * along the axis and ground debris.
 *
 * <p>Start, win and loss pop-ups are shown to the players taking part. On logout
 * the {@link #CLASHES} map is cleared.</p>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BeamClashFx {
    private BeamClashFx() {
    }

    /**
     * Live clashes keyed by the server's clash id. An entry is removed on an end message, after
     * 1.5 s without an update, when there is no level, or on logout.
     */
    private static final Map<Integer, Clash> CLASHES = new HashMap<>();

    public static void handle(BeamClashFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        ClientConfig cfg = GalaxyConfig.client();
        Vec3 point = new Vec3(msg.x, msg.y, msg.z);
        Vec3 axis = new Vec3(msg.ax, msg.ay, msg.az);
        boolean mine = mc.f_91074_ != null
                && (mc.f_91074_.m_19879_() == msg.ownerA || mc.f_91074_.m_19879_() == msg.ownerB);

        switch (msg.type) {
            // 0 = start, 1 = tick update
            case 0, 1 -> {
                // A tick update also creates the entry, so a clash whose start message was missed
                // still renders, just without the opening burst.
                Clash c = CLASHES.computeIfAbsent(msg.clashId, k -> new Clash());
                c.point = point;
                c.axis = axis;
                // Only the low 24 RGB bits are kept, so any high byte in the sent colour is
                // ignored.
                c.colorA = msg.colorA & 0xFFFFFF;
                c.colorB = msg.colorB & 0xFFFFFF;
                c.ownerA = msg.ownerA;
                c.ownerB = msg.ownerB;
                c.advantage = msg.advantage;
                // The server's age replaces the local count on every update, and onClientTick adds
                // one per tick in between, so the growth stays in step with the server.
                c.age = msg.age;
                c.lastMs = System.currentTimeMillis();
                if (msg.type == 0 && cfg.beamClashFx) {
                    burst(level, c, 1.0F);
                    if (mine) {
                        UiFxClient.bigPopup(Component.m_237115_("evsatec.beam_clash.start"), 0xFFD34D);
                        if (cfg.uiScreenFlash) {
                            UiFxClient.flash(0.4F, 8);
                        }
                    }
                }
            }
            // 2 = end
            case 2 -> {
                // The entry is removed before the config check, so an end message clears it even
                // when effects are off.
                Clash c = CLASHES.remove(msg.clashId);
                // Participants still get the win or lose popup below with effects disabled.
                if (!cfg.beamClashFx && !mine) {
                    return;
                }
                // If no entry exists for this id, a temporary one is built from the message so the
                // burst still has a point, axis and colours.
                if (c == null) {
                    c = new Clash();
                    c.point = point;
                    c.axis = axis;
                    c.colorA = msg.colorA & 0xFFFFFF;
                    c.colorB = msg.colorB & 0xFFFFFF;
                }
                // Winner 0 = none, 1 = side A, 2 = side B, 3 = draw; a draw gets a bigger blast.
                if (msg.winner != 0 && cfg.beamClashFx) {
                    burst(level, c, msg.winner == 3 ? 2.0F : 1.6F);
                    // Squared distances are compared, so this is a 40-block radius.
                    if (mc.f_91074_ != null && mc.f_91074_.m_20238_(point) < 40.0 * 40.0) {
                        if (cfg.uiScreenFlash) {
                            UiFxClient.flash(0.5F, 10);
                        }
                    }
                }
                if (mine && (msg.winner == 1 || msg.winner == 2)) {
                    // The player won if side A won and the player is owner A, or side B won and
                    // they are not. For example, owner B with winner 2 gives false == false, so it
                    // is a win. The player is non-null here because mine required it.
                    boolean won = (msg.winner == 1)
                            == (mc.f_91074_.m_19879_() == msg.ownerA);
                    UiFxClient.bigPopup(Component.m_237115_(won
                                    ? "evsatec.beam_clash.win" : "evsatec.beam_clash.lose"),
                            won ? 0xFFD34D : 0xEB5757);
                }
            }
            default -> {
            }
        }
    }

    /** One-shot clash blast: a white star, three rings, eight radial bolts, debris and an impact sound. */
    private static void burst(ClientLevel level, Clash c, float s) {
        // Bright white flash halo.
        ParticleFx.star(level, c.point.f_82479_, c.point.f_82480_, c.point.f_82481_, 2.4F * s, 0xFFFFFF);

        // Two energy rings around the axis (one per side) and a white horizontal ring.
        ParticleFx.ring(level, c.point.f_82479_, c.point.f_82480_, c.point.f_82481_, c.axis, 4.0 * s, c.colorA);
        ParticleFx.ring(level, c.point.f_82479_, c.point.f_82480_, c.point.f_82481_, c.axis, 2.6 * s, c.colorB);
        ParticleFx.ring(level, c.point.f_82479_, c.point.f_82480_, c.point.f_82481_, UiFxClient.UP, 5.0 * s, 0xFFFFFF);

        // Eight bolts fanning out horizontally, alternating the two colours.
        for (int i = 0; i < 8; i++) {
            // Steps of 45 degrees give eight evenly spaced directions. The random y adds some
            // tilt.
            double ang = i * Math.PI / 4.0;
            ParticleFx.bolt(level, c.point.f_82479_, c.point.f_82480_, c.point.f_82481_,
                    new Vec3(Math.cos(ang), level.m_213780_().m_188583_() * 0.5, Math.sin(ang)), 2.5 * s,
                    i % 2 == 0 ? c.colorA : c.colorB);
        }

        if (!ParticleFx.minimal()) {
            // Debris starts 2 blocks below the clash point.
            ParticleFx.debrisBurst(level, c.point.f_82479_, c.point.f_82480_ - 2.0, c.point.f_82481_,
                    ParticleFx.reduced() ? 6 : 14, 0.3 * s);
        }

        level.m_7785_(c.point.f_82479_, c.point.f_82480_, c.point.f_82481_,
                MainSounds.KI_EXPLOSION_IMPACT.get(),
                SoundSource.PLAYERS, 1.5F * s, 0.7F, false);

        // Big shake on a nearby impact (scaled).
        Minecraft mc = Minecraft.m_91087_();
        // 30-block radius, using squared distance.
        if (mc.f_91074_ != null && mc.f_91074_.m_20238_(c.point) < 30.0 * 30.0) {
            ChargeClient.shake(0.9F * s, 12);
        }
    }

    /**
     * Per-tick clash effect. Clashes not updated for 1.5 s are dropped. Each live
     * clash draws a pulsing tinted core and a white core; unless particles are
     * minimal it also draws lightning arcs, sparks pushed along the axis (side A's
     * share set by the advantage), a periodic ring with a crackle sound, ground
     * dust, floating debris and cracks, and a camera shake for nearby players.
     * The intensity grows with the clash's age.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the effect fires once per tick.
        if (event.phase != TickEvent.Phase.END || CLASHES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            CLASHES.clear();
            return;
        }
        // While paused, nothing is pruned or drawn. Because lastMs is wall-clock time, any clash
        // not updated for 1.5 s is dropped on the first tick after unpausing.
        if (mc.m_91104_()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Pruning happens before the config check so entries still expire with effects off.
        CLASHES.values().removeIf(c -> now - c.lastMs > 1500);
        if (!GalaxyConfig.client().beamClashFx) {
            return;
        }

        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();

        for (Clash c : CLASHES.values()) {
            c.age++;
            Vec3 p = c.point;
            // Pulsing core alternating the two tints, plus a white core, growing with age.
            float grow = Mth.m_14036_(c.age / 200.0F, 0.0F, 1.0F);
            // The pulse factor swings between 0.75 and 1.25.
            float pulse = 1.0F + 0.25F * Mth.m_14031_(c.age * 0.9F);
            ParticleFx.glow(level, p.f_82479_, p.f_82480_, p.f_82481_, (1.8F + 1.2F * grow) * pulse,
                    (c.age % 2 == 0) ? c.colorA : c.colorB);
            ParticleFx.glow(level, p.f_82479_, p.f_82480_, p.f_82481_, (1.0F + 0.6F * grow) * pulse, 0xFFFFFF);
            if (minimal) {
                continue;
            }

            // Lightning arcs in random directions; more of them as the clash grows.
            int streaks = reduced ? 1 : (2 + (int) (2.0F * grow));
            for (int i = 0; i < streaks; i++) {
                Vec3 dir = new Vec3(random.m_188583_(), random.m_188583_() * 0.8,
                        random.m_188583_());
                double len = 1.5 + random.m_188500_() * (2.0 + 2.0 * grow);
                // Each arc is either side A's colour or white.
                ParticleFx.bolt(level, p.f_82479_, p.f_82480_, p.f_82481_, dir, len,
                        random.m_188499_() ? c.colorA : 0xFFFFFF);
            }

            // Sparks pushed along the axis every tick; the advantage sets how many come from side A.
            int flow = reduced ? 2 : 5;
            for (int i = 0; i < flow; i++) {
                // advantage acts as side A's share of the sparks. For example, 0.7 sends about 70%
                // from A; 0 or below sends none from A, and 1 or above sends all.
                boolean fromA = random.m_188501_() < c.advantage;
                Vec3 push = fromA ? c.axis : c.axis.m_82490_(-1.0);
                // Only the axis's x and z push the spark. Its vertical velocity is random.
                ParticleFx.spark(level, p.f_82479_, p.f_82480_, p.f_82481_,
                        push.f_82479_ * 0.25 + random.m_188583_() * 0.25,
                        random.m_188583_() * 0.25,
                        push.f_82481_ * 0.25 + random.m_188583_() * 0.25,
                        fromA ? c.colorA : c.colorB);
            }

            // This fires every 8 ticks. The age % 16 test then alternates A and B on each firing.
            if (c.age % 8 == 0) {
                // Periodic ring alternating between the two colours, with a crackle sound.
                ParticleFx.ring(level, p.f_82479_, p.f_82480_, p.f_82481_, c.axis, 2.5 + 2.5 * grow,
                        c.age % 16 == 0 ? c.colorA : c.colorB);
                level.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_,
                        MainSounds.KI_SPARKS.get(),
                        SoundSource.PLAYERS, 0.8F, 0.7F + random.m_188501_() * 0.4F, false);
            }

            // Ground effects when the clash is near the surface: a dust ring,
            // floating debris around the point and a periodic crack under the core.
            BlockPos ground = ParticleFx.groundBelow(level, p.f_82479_, p.f_82480_ - 1.0, p.f_82481_);
            // If there is no ground 1 block below, it searches again from 4 blocks below.
            if (ground == null) {
                ground = ParticleFx.groundBelow(level, p.f_82479_, p.f_82480_ - 4.0, p.f_82481_);
            }
            if (ground != null) {
                // Effects sit slightly above the surface.
                double fy = ParticleFx.surfaceY(level, ground) + 0.02;
                if (c.age % 3 == 0) {
                    UiFxClient.dustRing(level, p.f_82479_, fy, p.f_82481_,
                            reduced ? 3 : 6, 0.18 + 0.1 * grow);
                }
                if (c.age % 4 == 0) {
                    // A piece of ground at a random spot around the point floats upward.
                    double ang = random.m_188500_() * Math.PI * 2.0;
                    double rad = 1.0 + random.m_188500_() * 3.0;
                    ParticleFx.debris(level, ground, p.f_82479_ + Math.cos(ang) * rad, fy,
                            p.f_82481_ + Math.sin(ang) * rad, 0.0,
                            0.04 + random.m_188500_() * 0.05, 0.0,
                            DebrisParticle.Mode.FLOAT);
                }
                if (c.age % 40 == 0) {
                    // The crack under the core gets larger as the clash grows.
                    ParticleFx.crack(level, p.f_82479_, fy, p.f_82481_,
                            1.5F + 2.0F * grow, c.colorA, 120);
                }
            }

            // Camera tremor scaled by closeness and by how long the clash has built.
            if (mc.f_91074_ != null && c.age % 3 == 0) {
                // The real distance is needed for the linear falloff. For example, d = 15 with
                // grow = 1 gives 0.6 * 0.5 + 0.1 = 0.4, and the shake never drops below 0.1 inside
                // 30 blocks.
                double d = Math.sqrt(mc.f_91074_.m_20238_(p));
                if (d < 30) {
                    ChargeClient.shake((float) (0.25 + 0.35 * grow) * (float) (1.0 - d / 30.0) + 0.1F, 4);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drop clashes from the session being left.
        CLASHES.clear();
    }

    private static final class Clash {
        Vec3 point;
        Vec3 axis;
        int colorA;
        int colorB;
        int ownerA;
        int ownerB;
        float advantage;
        int age;
        long lastMs;
    }
}
