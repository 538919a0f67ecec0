package com.evsatec.client;

import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.fx.AuraFx;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.LimitS2C;
import com.evsatec.util.GalaxyColors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the sparking Limit: the activation burst, the AuraFx volume kept around each
 * sparking entity with its particles, and the screen-edge glow shown while the local player is
 * sparking.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SparkingLimitClient {

    /** Fx3D channel id for the Limit aura. */
    private static final int K_LIMIT = 1533;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Limit {
        final int rgb;
        final int total;
        final long startMs;
        int left;
        int age;
        /** Ticks this entity has been expected-but-missing; lets the Limit survive chunk blips. */
        int missing;
        @Nullable AuraFx fx;

        Limit(int rgb, int ticks) {
            this.rgb = rgb;
            // Clamped to at least 1 so selfFraction never divides by zero.
            this.total = Math.max(1, ticks);
            this.left = this.total;
            this.startMs = System.currentTimeMillis();
        }
    }

    private static final Map<Integer, Limit> ACTIVE = new HashMap<>();
    @Nullable private static ClientLevel lastLevel;

    private SparkingLimitClient() {}

    public static final IGuiOverlay OVERLAY = SparkingLimitClient::render;

    /**
     * Network entry point from {@link LimitS2C}. On the fresh activation edge this also plays the
     * burst: popup, screen flash, FOV pulse, shake, and the ground effects.
     */
    public static void onServer(LimitS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // self is decided from the id alone, so the popup, flash, FOV pulse and shake play even
        // when the entity is not loaded.
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
        if (!msg.on) {
            Limit old = ACTIVE.remove(msg.entityId);
            if (old != null) {
                // Only cut if this client was tracking the entity.
                Fx3D.cut(K_LIMIT, msg.entityId);
            }
            return;
        }
        // Replacing the entry restarts the countdown, age and startMs, and drops the fx reference.
        // A repeated on-message therefore restarts the swell.
        ACTIVE.put(msg.entityId, new Limit(msg.rgb, msg.ticks));
        if (!msg.fresh) {
            return;
        }
        ClientLevel level = mc.f_91073_;
        Entity e = level == null ? null : level.m_6815_(msg.entityId);
        ClientConfig cfg = GalaxyConfig.client();
        int bright = GalaxyColors.lerp(msg.rgb, 0xFFFFFF, 0.55f);
        if (self) {
            UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.sparking.limit.popup"),
                    GalaxyColors.lerp(0xFFD54A, msg.rgb, 0.25f), 3.0f, 34);
            if (cfg.uiScreenFlash) UiFxClient.flash(0.45f, 8);
            if (cfg.uiFovPulse) UiFxClient.fov(0.10f, 16);
            ChargeClient.shakeAlways(0.9f, 14);
        }
        if (e == null || level == null || ParticleFx.minimal()) {
            return;
        }
        // Sky pillar + dual rings + star on the entity, a crack on the ground under it, and a soft
        // dust ring along the surface.
        ParticleFx.pillar(level, e.m_20185_(), e.m_20186_(), e.m_20189_(), 14, 1.6f, bright, 26);
        ParticleFx.ring(level, e.m_20185_(), e.m_20186_() + 0.08, e.m_20189_(), UP, 6.0, bright);
        ParticleFx.ring(level, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), UP, 3.5, msg.rgb);
        ParticleFx.star(level, e.m_20185_(), e.m_20186_() + 1.1, e.m_20189_(), 2.6f, bright);
        BlockPos gp = ParticleFx.groundBelow(level, e.m_20185_(), e.m_20186_() + 0.3, e.m_20189_());
        if (gp != null) {
            double gy = ParticleFx.surfaceY(level, gp);
            ParticleFx.crack(level, e.m_20185_(), gy, e.m_20189_(), 3.2f, msg.rgb, 140);
            UiFxClient.dustRing(level, e.m_20185_(), gy + 0.05, e.m_20189_(),
                    ParticleFx.reduced() ? 12 : 30, 0.45);
        }
    }

    public static boolean selfActive() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ACTIVE.containsKey(mc.f_91074_.m_19879_());
    }

    /** Remaining fraction 0..1 of the local player's Limit, or 0 when not active. */
    public static float selfFraction() {
        Minecraft mc = Minecraft.m_91087_();
        Limit l = mc.f_91074_ == null ? null : ACTIVE.get(mc.f_91074_.m_19879_());
        return l == null ? 0f : Mth.m_14036_(l.left / (float) l.total, 0f, 1f);
    }

    public static long selfAgeMs() {
        Minecraft mc = Minecraft.m_91087_();
        Limit l = mc.f_91074_ == null ? null : ACTIVE.get(mc.f_91074_.m_19879_());
        // -1 marks "not active"; a real age is never negative.
        return l == null ? -1L : System.currentTimeMillis() - l.startMs;
    }

    public static int selfRgb(int fallback) {
        Minecraft mc = Minecraft.m_91087_();
        Limit l = mc.f_91074_ == null ? null : ACTIVE.get(mc.f_91074_.m_19879_());
        return l == null ? fallback : l.rgb;
    }

    public static boolean isActive(int entityId) {
        return ACTIVE.containsKey(entityId);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Drop the auras and the Limit state as soon as the player leaves play.
        if (mc.f_91074_ == null || level == null) {
            clearAll();
            return;
        }
        // The first tick on a new level only clears and records it, so nothing ages or renders on
        // that tick.
        if (level != lastLevel) {
            lastLevel = level;
            clearAll(); // level change: nothing from the old level survives it
            return;
        }
        // Limits do not count down while the game is paused.
        if (ACTIVE.isEmpty() || mc.m_91104_()) {
            return;
        }
        double now = Fx3D.now();
        RandomSource r = level.m_213780_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        boolean full = !ParticleFx.minimal();

        Iterator<Map.Entry<Integer, Limit>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Limit> en = it.next();
            int id = en.getKey();
            Limit l = en.getValue();
            l.age++;
            l.left--;
            Entity ent = level.m_6815_(id);
            // A missing entity is usually just an unloaded chunk, not a death. Cut only after
            // sustained absence so the aura survives a streaming flicker.
            l.missing = ent == null ? l.missing + 1 : 0;
            // The Limit is dropped 21 ticks after its countdown runs out, or after 41 ticks in a
            // row without the entity. With ticks=100 and no off message, it is removed on the
            // 121st tick. The margin keeps the aura alive long enough for fade to finish.
            if (l.left < -20 || l.missing > 40) {
                Fx3D.cut(K_LIMIT, id);
                it.remove();
                continue;
            }
            // The comparison uses squared distance, so this is a 96-block radius from the camera.
            if (ent == null || ent.m_20238_(cam) > 96.0 * 96.0) {
                continue; // logical state ticks on, but no cosmetics for an out-of-range volume
            }
            boolean self = ent == mc.f_91074_;
            boolean firstPerson = self && mc.f_91066_.m_92176_().m_90612_()
                    && mc.m_91288_() == mc.f_91074_;
            // find is compared by identity, so a new AuraFx is built and registered whenever Fx3D
            // no longer holds this Limit's instance. This also covers the first tick after
            // onServer replaced the Limit.
            if (l.fx == null || Fx3D.find(K_LIMIT, id) != l.fx) {
                l.fx = new AuraFx(now, id, l.rgb, GalaxyColors.lerp(l.rgb, 0xFFFFFF, 0.6f),
                        0, id * 2654435761L);
                l.fx.anchor = id;
                Fx3D.add(K_LIMIT, l.fx);
            }
            // Swell over the first ~600ms, hold with a slow pulse, then bleed off over the
            // last 12 ticks.
            float swell = Mth.m_14036_((System.currentTimeMillis() - l.startMs) / 600f, 0f, 1f);
            // fade is 1 while 12 or more ticks are left and reaches 0 at left ≤ 0. It stays at 0
            // through the grace ticks before removal.
            float fade = Mth.m_14036_(l.left / 12f, 0f, 1f);
            // Radius follows height with a floor of 0.6, so a 1.8-tall entity gets 1.0 and
            // anything 1.08 or shorter gets 0.6.
            double radius = Math.max(0.6, ent.m_20206_() / 1.8);
            // The swell factor is smoothstep (3s²−2s³), so growth starts and ends gently. For a
            // 1.8-tall entity (radius 1.0), size goes from 1.15 to 2.8 as swell reaches 1. With
            // fade at 0 it shrinks to 2.8×0.55 = 1.54.
            l.fx.sizeOverride = radius * (1.15 + 1.65 * swell * swell * (3f - 2f * swell))
                    * (0.55 + 0.45 * fade);
            // The pulse keeps power between 2.05 and 2.75, and a fade of 0 halves it.
            l.fx.power = (2.4f + 0.35f * Mth.m_14031_(l.age * 0.45f)) * (0.5f + 0.5f * fade);
            l.fx.charge = 1f; // hot bright core for the whole burst
            l.fx.bolts = GalaxyColors.lerp(l.rgb, 0xFFFFFF, 0.7f);
            // Marks the aura as seen from inside by the local player in first person.
            l.fx.selfView = firstPerson;
            l.fx.keep(now);

            if (!full) {
                continue;
            }
            int bright = GalaxyColors.lerp(l.rgb, 0xFFFFFF, 0.55f);
            double h = ent.m_20206_();
            // Bolts along the body (skipped in first person).
            if (l.age % 3 == 0 && !firstPerson) {
                ParticleFx.bolt(level, ent.m_20185_(), ent.m_20186_() + 0.3 + r.m_188500_() * h, ent.m_20189_(),
                        new Vec3(r.m_188583_(), r.m_188583_() * 0.6, r.m_188583_()),
                        1.2 + r.m_188500_() * 1.4, bright);
            }
            // Upward speed streaks at a random point around the body.
            if (l.age % 2 == 0) {
                double a = r.m_188500_() * Math.PI * 2;
                double rr = 0.8 + r.m_188500_() * 1.2;
                ParticleFx.speedLine(level, ent.m_20185_() + Math.cos(a) * rr, ent.m_20186_() + r.m_188500_() * h,
                        ent.m_20189_() + Math.sin(a) * rr, UP, 3.5 + r.m_188500_() * 3.5);
            }
            // A slow standing ring at the feet.
            if (l.age % 10 == 0) {
                ParticleFx.ring(level, ent.m_20185_(), ent.m_20186_() + 0.08, ent.m_20189_(), UP,
                        3.0 + r.m_188500_() * 1.5, l.rgb);
            }
        }
    }

    private static void clearAll() {
        for (Integer id : ACTIVE.keySet()) {
            Fx3D.cut(K_LIMIT, id);
        }
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving a world resets the Limit state so nothing persists into a fresh join.
        ACTIVE.clear();
        // Resetting lastLevel means the next level seen goes through the level-change path.
        lastLevel = null;
    }

    // -----------------------------------------------------------------------------------------
    //  The peripheral glow: a pulsing edge band while the local player is sparking.
    // -----------------------------------------------------------------------------------------

    private static void render(ForgeGui gui,
                               GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || !selfActive() || !GalaxyConfig.client().uiScreenFlash) {
            return; // hidden with the GUI
        }
        long now = System.currentTimeMillis();
        // Breathing pulse, faded out over the last quarter of the Limit.
        float a = Mth.m_14036_(selfFraction() * 4f, 0f, 1f)
                * (0.10f + 0.07f * (float) Math.sin(now / 90.0));
        int warm = GalaxyColors.lerp(selfRgb(0xFFD54A), 0xFFFFFF, 0.25f);
        PanelRenderer.batch(g, () -> edge(g, sw, sh, a, warm));
    }

    /** Four soft bands flushing the screen edges; nothing touches the center of view. */
    private static void edge(GuiGraphics g, int sw, int sh, float alpha, int rgb) {
        int steps = 8;
        // Each of the 8 steps is a tenth of a tenth of the screen. At 1920 wide that is 24 px per
        // step and 192 px in total, with a floor of 1 px on tiny screens.
        int bw = Math.max(1, sw / 10 / steps);
        int bh = Math.max(1, sh / 10 / steps);
        for (int i = 0; i < steps; i++) {
            float t = 1f - (float) i / steps;
            // Alpha falls off quadratically inward: step 0 uses t=1 and step 7 uses t=0.125.
            int a = Mth.m_14045_((int) (alpha * t * t * 255f), 0, 255);
            if (a <= 0) {
                continue;
            }
            int c = (a << 24) | (rgb & 0xFFFFFF);
            int x0 = i * bw, y0 = i * bh;
            g.m_280509_(x0, y0, sw - x0, y0 + bh, c);                       // top
            g.m_280509_(x0, sh - y0 - bh, sw - x0, sh - y0, c);             // bottom
            // The side bands run only between the top and bottom bands, so corners are not painted
            // twice.
            g.m_280509_(x0, y0 + bh, x0 + bw, sh - y0 - bh, c);             // left
            g.m_280509_(sw - x0 - bw, y0 + bh, sw - x0, sh - y0 - bh, c);   // right
        }
    }
}
