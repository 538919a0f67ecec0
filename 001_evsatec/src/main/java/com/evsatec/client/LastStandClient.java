/*
 * Plays the client side of a last stand. handle() records a timed aura for any entity in a start
 * packet, and when that entity is this player it opens a mash session whose gauge, deadline and
 * need follow later update packets until a result packet closes it. While the session is active,
 * onKey sends alternating side presses as MashInputC2S with kind 1, onMovementInput zeroes
 * movement, and render draws a pulsing red vignette, title, gauge and key prompt through OVERLAY.
 * onClientTick eases the gauge, expires stale sessions and sprays flames around aura entities, and
 * the result text stays on screen for 1.6 s after the session ends.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.LastStandS2C;
import com.evsatec.net.MashInputC2S;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * 클라이언트 — 결전(Last Stand) 연출 + 후광 파티클 + 자신의 결전 중 입력 잠금.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class LastStandClient {

    private LastStandClient() {
    }

    /** 결전 오버레이. */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, sw, sh) -> render(g, sw, sh);

    // ---- 자신의 결전 상태 ----
    private static boolean active;
    private static int sessionId = -1;
    /**
     * Set from the start packet's flag; it picks the knockdown variant of the title key.
     */
    private static boolean knockdownMode;
    private static long startMs;
    private static long endMs;
    private static float bar;
    private static float shownBar;
    private static long kickMs = -100000L;
    private static long wrongMs = -100000L;
    private static int need = 1;
    private static byte lastSide = 0;

    /**
     * Starts far in the past so no result text shows before the first result packet.
     */
    private static long resultMs = -100000L;
    private static boolean resultOk;

    // ---- 후광 (엔티티 ID → 만료 시각) ----
    private static final Map<Integer, Long> AURAS = new ConcurrentHashMap<>();

    public static boolean active() {
        return active;
    }

    public static void handle(LastStandS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = System.currentTimeMillis();
        boolean self = mc.f_91074_ != null && msg.entityId == mc.f_91074_.m_19879_();

        switch (msg.type) {
            case 0 -> {
                // Put before the self check, so every entity in a last stand gets an aura, lasting
                // the session plus 500 ms: 40 ticks keep it until 2500 ms from now.
                AURAS.put(msg.entityId, now + msg.ticks * 50L + 500L);
                if (!self) return;
                active = true;
                sessionId = msg.sessionId;
                knockdownMode = msg.flag == 1;
                startMs = now;
                // No total span is stored; render derives it from endMs - startMs.
                endMs = now + msg.ticks * 50L;
                shownBar = 0f;
                bar = 0f;
                need = Math.max(1, msg.need);
                lastSide = 0;
                if (GalaxyConfig.client().uiScreenFlash) {
                    UiFxClient.flash(0.5f, 8);
                }
                ChargeClient.shakeAlways(1.2f, 12);
            }
            case 1 -> {
                if (self && active && msg.sessionId == sessionId) {
                    // Progress is taken as sent; render clamps it for the fill width, but the
                    // colour thresholds read shownBar unclamped.
                    bar = msg.progress;
                    endMs = now + msg.ticks * 50L;
                    if (msg.need > 0) need = msg.need;
                }
            }
            case 2 -> {
                AURAS.remove(msg.entityId);
                // Flag 1 selects the ok text and, for any entity, the impact and dust burst; the
                // flash, shake and sound play only for this player's own session.
                boolean ok = msg.flag == 1;
                Entity e = mc.f_91073_.m_6815_(msg.entityId);
                if (ok && e != null) {
                    UiFxClient.impact(mc.f_91073_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(),
                            e.m_146908_(), 2.4f, 5.0, 24);
                    UiFxClient.dustRing(mc.f_91073_, e.m_20185_(), e.m_20186_() + 0.05, e.m_20189_(), 20, 0.5);
                }
                if (self && msg.sessionId == sessionId) {
                    active = false;
                    resultOk = ok;
                    // resultMs starts the result text in render, which draws it whether or not a
                    // session is active.
                    resultMs = now;
                    if (ok) {
                        if (GalaxyConfig.client().uiScreenFlash) {
                            UiFxClient.flash(0.7f, 10);
                        }
                        ChargeClient.shakeAlways(1.5f, 14);
                        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 0.8f, 0.8f));
                    }
                }
            }
            default -> {
            }
        }
    }

    // ---- 입력 잠금 (자신의 결전 중) ----

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        if (ShipControls.active()) return;
        if (!active || event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        byte side = MashKeys.sideOf(mc, event.getKey(), event.getScanCode());
        if (side == 0) return;
        long now = System.currentTimeMillis();
        // A repeat of the last accepted side only flashes and sounds wrong; nothing is sent, and
        // the other side is still required.
        if (side == lastSide) {
            wrongMs = now;
            mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.4f));
            return;
        }
        lastSide = side;
        kickMs = now;
        // Local gain before the server reply; with need 5, bar rises 0.2 per press and shownBar at
        // least 0.1.
        bar = Math.min(1f, bar + 1f / need);
        shownBar = Math.max(shownBar, Math.min(1f, shownBar + 0.5f / need));
        // Kind byte 1 marks this press as last-stand input; KnockdownClient sends 0 on the same
        // channel.
        GalaxyNetwork.CHANNEL.sendToServer(
                new MashInputC2S((byte) 1, sessionId, side));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144245_,
                0.8f + bar * 0.8f, 0.6f));
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // While active, the player's two movement axes and six flags are zeroed on every update.
        if (!active || event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        Input input = event.getInput();
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    // ---- 틱 (게이지 추종 + 후광) ----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a world, auras and the session flag are dropped at once; sessionId stays until
        // the next start packet or logout replaces it.
        if (level == null) {
            AURAS.clear();
            active = false;
            return;
        }
        shownBar = Mth.m_14179_(0.35f, shownBar, bar);
        long now = System.currentTimeMillis();
        // Ends the session 3 s past the deadline if no result packet came, or when the player is
        // gone.
        if (active && (mc.f_91074_ == null || now > endMs + 3000L)) {
            active = false;
            sessionId = -1;
        }
        // Particles and expiry pruning both wait while no aura is left, mc.m_91104_() is true or
        // ParticleFx.minimal() holds, so expired entries can linger until effects resume.
        if (AURAS.isEmpty() || mc.m_91104_() || ParticleFx.minimal()) {
            return;
        }
        RandomSource rng = level.m_213780_();
        // Expired auras are pruned before spawning, so an entity never gets flames past its
        // expiry.
        AURAS.entrySet().removeIf(en -> now > en.getValue());
        for (int id : AURAS.keySet()) {
            Entity e = level.m_6815_(id);
            if (e == null) continue;
            // Per entity per tick, 1 flame in reduced mode or 3 otherwise, on a ring 0.4 to 0.8
            // blocks out, up to 0.4 above the feet, rising at 0.06 to 0.11, in one of two colours
            // picked at random.
            for (int i = 0; i < (ParticleFx.reduced() ? 1 : 3); i++) {
                double a = rng.m_188500_() * Math.PI * 2;
                double r = 0.4 + rng.m_188500_() * 0.4;
                ParticleFx.flame(level,
                        e.m_20185_() + Math.cos(a) * r,
                        e.m_20186_() + rng.m_188500_() * 0.4,
                        e.m_20189_() + Math.sin(a) * r, 0, 0.06 + rng.m_188500_() * 0.05, 0,
                        rng.m_188499_() ? 0xFF3B2E : 0xFFD34D);
            }
        }
    }

    // ---- 렌더 ----

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        int cx = width / 2;

        if (active) {
            // 위기 비네트 — 위아래 가장자리에서 맥박치는 붉은 띠
            float beat = (float) Math.pow(Math.max(0, Math.sin(now / 160.0)), 6.0);
            int a = (int) (90 + 90 * beat);
            int edge = Math.max(10, height / 4);
            // Each band fades from the pulsing alpha at the screen edge to fully transparent
            // inward; edge is a quarter of the height but at least 10 px.
            g.m_280024_(0, 0, width, edge, (a << 24) | 0x5A0000, 0x5A0000);
            g.m_280024_(0, height - edge, width, height, 0x5A0000, (a << 24) | 0x5A0000);

            int y = (int) (height * 0.30f);
            float pulse = 1f + 0.06f * beat;
            Component title = Component.m_237115_(knockdownMode
                    ? "evsatec.last_stand.title_ko" : "evsatec.last_stand.title");
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, y, 0);
            g.m_280168_().m_85841_(2.4f * pulse, 2.4f * pulse, 1f);
            g.m_280653_(font, title, 0, 0, 0xFFFF4D3A);
            g.m_280168_().m_85849_();
            // 연타 힌트 (깜빡임)
            g.m_280653_(font, MashKeys.hint("evsatec.last_stand.hint_ad"), cx, y + 26,
                    (now / 200) % 2 == 0 ? 0xFFFFFFFF : 0xFFFFD34D);

            // 게이지
            int by = (int) (height * 0.62f);
            int w = 180;
            int x0 = cx - w / 2;
            // For 90 ms after an accepted press, the frame grows one pixel each way and the fill
            // turns white.
            boolean kick = now - kickMs < 90;
            g.m_280509_(x0 - 3, by - 3 - (kick ? 1 : 0), x0 + w + 3, by + 11 + (kick ? 1 : 0),
                    0xE0100808);
            int fill = (int) (w * Mth.m_14036_(shownBar, 0f, 1f));
            int color = shownBar > 0.75f ? 0xFFFFD34D : shownBar > 0.4f ? 0xFFFF8A3A : 0xFFFF3B2E;
            g.m_280509_(x0, by, x0 + fill, by + 8, kick ? 0xFFFFFFFF : color);
            // Tick marks only for need from 2 to 30; need 3 on the 180 px bar puts them at 60 and
            // 120 px.
            if (need > 1 && need <= 30) {
                for (int i = 1; i < need; i++) {
                    int mx = x0 + Math.round(w * (float) i / need);
                    g.m_280509_(mx, by, mx + 1, by + 8, 0x50000000);
                }
            }
            // 시간 실선 (게이지 바로 아래)
            float frac = Mth.m_14036_((float) (endMs - now) / Math.max(1, endMs - startMs), 0f, 1f);
            g.m_280509_(x0, by + 13, x0 + (int) (w * frac), by + 15, 0xC0FFFFFF);
            // 지금 눌러야 할 키 표시
            MashKeys.draw(g, font, cx, by + 21, lastSide, now, kickMs, wrongMs, 0xFFFFD34D);
        }

        // 결과 플래시
        long age = now - resultMs;
        // The text is fully opaque for 1200 ms and then fades over 400 ms: at age 1400, a is 0.5
        // and alpha 127; below alpha 5 nothing is drawn.
        if (age < 1600) {
            float a = age < 1200 ? 1f : 1f - (age - 1200) / 400f;
            int alpha = (int) (Mth.m_14036_(a, 0f, 1f) * 255);
            if (alpha < 5) return;
            Component text = Component.m_237115_(resultOk
                    ? "evsatec.last_stand.ok" : "evsatec.last_stand.fail");
            // Scale starts at 3.4 and shrinks linearly to 2.6 over the first 150 ms, then holds.
            float s = 2.6f + 0.8f * (1f - Mth.m_14036_(age / 150f, 0f, 1f));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, (int) (height * 0.35f), 0);
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280653_(font, text, 0, 0, (alpha << 24) | (resultOk ? 0xFFD34D : 0x8A8A8A));
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Logging out ends the session and forgets every aura.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        sessionId = -1;
        AURAS.clear();
    }

    /**
     * A clone of the local player clears the session and auras, like logout.
     */
    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        active = false;
        sessionId = -1;
        AURAS.clear();
    }
}
