package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.SparkC2S;
import com.evsatec.net.SparkS2C;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainEffects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Sparking mode client half: the charge-key gesture (double-tap, then hold, to enter; release
 * to leave), the sound + FX layer, and the self-slowdown.
 *
 * <p>The second tap must come within {@link #DOUBLE_TAP_MS} of the first, and the key must then
 * be held for {@link #HOLD_MS} before the request is sent to the server.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SparkingClient {

    /**
     * Shared upward axis for rings, speed lines and the entry burst.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final long DOUBLE_TAP_MS = 450L;
    private static final long HOLD_MS = 180L;

    // Double-tap-then-hold state. A quick second tap arms the gesture; sparking is only
    // requested once the key has stayed down past HOLD_MS, and releasing the key ends it.
    private static boolean wasDown;
    private static long lastPress;    // when the key went down (start of a tap), for the gap test
    /**
     * Sentinel -1 means not armed. The send test checks armedAt > 0.
     */
    private static long armedAt = -1; // time of the second tap once the gap test passes; the send follows a short hold
    private static boolean sentOn;    // already sent for this hold
    private static float selfSlow;

    /**
     * age drives every FX cadence in tickFx. missing counts consecutive ticks with the entity not
     * loaded.
     */
    private static final class Spark {
        final int rgb;
        int age;
        int missing;
        Spark(int rgb) { this.rgb = rgb; }
    }

    private static final Map<Integer, Spark> SPARKING = new HashMap<>();
    @Nullable private static ClientLevel lastLevel;

    private SparkingClient() {}

    /** Server switch: on/off per entity. */
    public static void onServer(SparkS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;

        // The entry is removed even if it was never added, so a repeated off does no harm.
        if (!msg.on) {
            SPARKING.remove(msg.entityId);
            if (self) {
                selfSlow = 0f;
                sentOn = false; // mirror the server's off
            }
            return;
        }

        // A repeated on replaces the entry and resets its age and missing count.
        SPARKING.put(msg.entityId, new Spark(msg.rgb));
        ClientLevel level = mc.f_91073_;
        // The entity may not be loaded yet. The entry is still stored and tickFx picks the entity
        // up once it appears.
        Entity e = level == null ? null : level.m_6815_(msg.entityId);

        if (self) {
            selfSlow = msg.slowdown;
            ClientConfig cfg = GalaxyConfig.client();
            UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.sparking.on"),
                    GalaxyColors.lerp(msg.rgb, 0xFFFFFF, 0.4f), 2.2f, 26);
            if (cfg.uiFovPulse) UiFxClient.fov(0.06f, 12);
        }

        if (e != null && level != null && GalaxyConfig.client().sparkingFx) {
            int bright = GalaxyColors.lerp(msg.rgb, 0xFFFFFF, 0.5f);
            ParticleFx.ring(level, e.m_20185_(), e.m_20186_() + 0.08, e.m_20189_(), UP, 4.0, bright);
            ParticleFx.star(level, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 1.8f, bright);

            // Entry burst on the ground: a crack and a dust ring.
            BlockPos ground = ParticleFx.groundBelow(level, e.m_20185_(), e.m_20186_() + 0.3, e.m_20189_());
            if (ground != null && !ParticleFx.minimal()) {
                double gy = ParticleFx.surfaceY(level, ground);
                ParticleFx.crack(level, e.m_20185_(), gy, e.m_20189_(), 2.4f, msg.rgb, 120);
                UiFxClient.dustRing(level, e.m_20185_(), gy + 0.05, e.m_20189_(), ParticleFx.reduced() ? 10 : 22, 0.35);
            }
        }
    }

    /** True while this entity is sparking. */
    public static boolean isSparking(int entityId) {
        return SPARKING.containsKey(entityId);
    }

    /* ---------- input + the passive layer ---------- */

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so this handler acts once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player or level, all gesture and sparking state is reset.
        if (player == null || mc.f_91073_ == null) {
            SPARKING.clear();
            wasDown = false;
            sentOn = false;
            armedAt = -1;
            selfSlow = 0f;
            return;
        }

        // Stale entries after a level change.
        if (mc.f_91073_ != lastLevel) {
            lastLevel = mc.f_91073_;
            SPARKING.clear();
            selfSlow = 0f;
        }

        handleKey(mc, player);

        // While paused the key is still tracked, so a release sends off; slowdown and FX stop.
        if (mc.m_91104_()) return;

        // Self-slowdown: horizontal and upward motion are damped, falling is left alone.
        if (selfSlow > 0f && SPARKING.containsKey(player.m_19879_())) {
            Vec3 v = player.m_20184_();
            // selfSlow 0.3 scales velocity by 0.7 every tick, compounding; 1 or more stops
            // horizontal and upward motion.
            double k = 1.0 - Math.min(1f, selfSlow);
            player.m_20334_(v.f_82479_ * k, v.f_82480_ > 0 ? v.f_82480_ * k : v.f_82480_, v.f_82481_ * k);
        }

        if (!SPARKING.isEmpty()) tickFx(mc, mc.f_91073_);
    }

    private static void handleKey(Minecraft mc, LocalPlayer player) {
        ClientConfig cfg = GalaxyConfig.client();
        // Only with no screen open, without the second-function key, not spectating and not stunned.
        boolean down = cfg.sparkingKey
                && mc.f_91080_ == null
                && KeyBinds.KI_CHARGE.m_90857_()
                && !KeyBinds.SECOND_FUNCTION_KEY.m_90857_()
                && !player.m_5833_()
                && !player.m_21023_(MainEffects.STUN.get());

        long now = System.currentTimeMillis();

        // Arm on the second quick tap. lastPress is stamped on each down edge so the gap is
        // measured between tap starts. The send waits for the hold below.
        if (down && !wasDown) {
            // Example: taps at 1000 and 1300 ms are 300 apart, within 450, so arming happens at
            // 1300. With lastPress still 0 the first ever press cannot arm.
            armedAt = (now - lastPress <= DOUBLE_TAP_MS) ? now : -1;
            lastPress = now;
        }
        // Losing the held state, including a screen opening or a stun, counts as a release.
        if (!down) armedAt = -1; // released before the hold completed

        // Past the hold gate the request is sent once; releasing the key turns sparking off again.
        if (!down) {
            // off is sent only after on was sent, so a tap that never passed the hold sends
            // nothing.
            if (sentOn) {
                send(false);
                sentOn = false;
                SPARKING.remove(player.m_19879_()); // instant local feedback
                selfSlow = 0f;
            }
        } else if (armedAt > 0 && !sentOn && now - armedAt >= HOLD_MS) {
            send(true);
            sentOn = true;
            armedAt = -1;
        }
        wasDown = down;
    }

    /**
     * A failed send is logged, not thrown. The caller sets sentOn the same as if it had gone
     * through.
     */
    private static void send(boolean on) {
        try {
            GalaxyNetwork.CHANNEL.sendToServer(new SparkC2S(on));
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo mandar las chispas al servidor: {}", e.toString());
        }
    }

    /** Per sparking entity, every client tick: shake, sound, flames, lines, bolts and ground FX. */
    private static void tickFx(Minecraft mc, ClientLevel level) {
        ClientConfig cfg = GalaxyConfig.client();
        boolean fx = cfg.sparkingFx && !ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        RandomSource random = level.m_213780_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();

        // Drop entries whose entity has been missing for more than 40 ticks.
        SPARKING.entrySet().removeIf(e -> {
            Spark s = e.getValue();
            s.missing = level.m_6815_(e.getKey()) == null ? s.missing + 1 : 0;
            return s.missing > 40;
        });

        for (var entry : SPARKING.entrySet()) {
            Spark s = entry.getValue();
            s.age++;
            Entity e = level.m_6815_(entry.getKey());
            // Beyond 64 blocks from the camera nothing plays, but age still advances, so the
            // cadence carries on.
            if (e == null || e.m_20238_(camera) > 64 * 64) continue;

            boolean self = e == mc.f_91074_;
            // First person on yourself: only one flame per tick so the view stays clear.
            boolean firstPersonSelf = self && mc.f_91066_.m_92176_().m_90612_()
                    && mc.m_91288_() == mc.f_91074_;

            double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_();
            double h = e.m_20206_();
            int rgb = s.rgb;
            int bright = GalaxyColors.lerp(rgb, 0xFFFFFF, 0.5f);

            // The local player's camera shakes while sparking.
            if (self && s.age % 4 == 0) ChargeClient.shakeAlways(0.22f, 5);

            // Every 10 ticks, half a second, a sound plays with pitch between 0.5 and 0.7.
            if (s.age % 10 == 0) {
                level.m_7785_(x, y, z, SoundEvents.f_11702_, SoundSource.PLAYERS,
                        0.45f, 0.5f + random.m_188501_() * 0.2f, false);
            }

            // With FX off or minimal, the shake and sound above still run.
            if (!fx) continue;

            // Flames rising around the body; every third one in the brighter color.
            int flames = firstPersonSelf ? 1 : (reduced ? 2 : 5);
            for (int i = 0; i < flames; i++) {
                double a = random.m_188500_() * Math.PI * 2;
                double r = 0.25 + random.m_188500_() * 0.5;
                ParticleFx.flame(level, x + Math.cos(a) * r, y + random.m_188500_() * h * 0.6,
                        z + Math.sin(a) * r, Math.cos(a) * 0.02, 0.6 + random.m_188500_() * 0.6,
                        Math.sin(a) * 0.02, i % 3 == 0 ? bright : rgb);
            }

            // Vertical speed lines around the body.
            if (s.age % 2 == 0) {
                double a = random.m_188500_() * Math.PI * 2;
                double r = 0.9 + random.m_188500_() * 0.8;
                ParticleFx.speedLine(level, x + Math.cos(a) * r, y + random.m_188500_() * h,
                        z + Math.sin(a) * r, UP, 3.0 + random.m_188500_() * 3.0);
            }

            // Wind swirl orbiting the body.
            if (s.age % 3 == 0) {
                double a = s.age * 0.7;
                Vec3 tangent = new Vec3(-Math.sin(a), 0.35, Math.cos(a));
                ParticleFx.wind(level, x + Math.cos(a) * 1.1, y + 0.2 + random.m_188500_() * h,
                        z + Math.sin(a) * 1.1, tangent, 2.2, bright);
            }

            // Occasional short bolts off the body in a random direction.
            if (s.age % 7 == 0 && random.m_188499_()) {
                ParticleFx.bolt(level, x, y + 0.4 + random.m_188500_() * h * 0.8,
                        z, new Vec3(random.m_188583_(), random.m_188583_() * 0.5, random.m_188583_()),
                        1.0 + random.m_188500_(), bright);
            }

            // Ground effects: rings, dust, floating debris and cracks while near the ground.
            BlockPos ground = ParticleFx.groundBelow(level, x, y + 0.3, z);
            if (ground == null) continue;
            double gy = ParticleFx.surfaceY(level, ground);
            // More than 3 blocks above the surface, the ground effects are skipped.
            if (y - gy > 3.0) continue; // too high above the ground

            if (s.age % 8 == 0) {
                ParticleFx.ring(level, x, gy + 0.08, z, UP, 2.4 + random.m_188500_(), rgb);
                UiFxClient.dustRing(level, x, gy + 0.05, z, reduced ? 5 : 12, 0.25);
            }
            if (s.age % (reduced ? 9 : 5) == 0) {
                double a = random.m_188500_() * Math.PI * 2;
                double d = 1.6 + random.m_188500_() * 2.6;
                // Each debris spot is probed from one block above the entity's ground level, 1.6
                // to 4.2 blocks away.
                BlockPos near = ParticleFx.groundBelow(level, x + Math.cos(a) * d, gy + 1.0, z + Math.sin(a) * d);
                if (near != null) ParticleFx.debris(level, near, x + Math.cos(a) * d,
                        ParticleFx.surfaceY(level, near) + 0.05, z + Math.sin(a) * d, 0, 0.07, 0, DebrisParticle.Mode.FLOAT);
            }
            if (s.age % 40 == 0) {
                ParticleFx.crack(level, x, gy, z, 1.6f + random.m_188501_(), rgb, 120);
            }
        }
    }

    /* ---------- lifecycle ---------- */

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // lastLevel is kept, but the tick handler clears the map again when the level changes.
        SPARKING.clear();
        sentOn = false;
        wasDown = false;
        armedAt = -1;
        selfSlow = 0f;
    }
}
