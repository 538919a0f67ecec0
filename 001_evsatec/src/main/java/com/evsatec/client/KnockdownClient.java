/*
 * Runs the local side of a knockdown. handle() reads three packet types: it starts a mash session
 * only when the downed entity is this player, then updates its progress and deadline, and ends it
 * on get-up. While a session is active, onKey turns alternating side presses into MashInputC2S
 * messages, and onMovementInput zeroes movement. onCameraAngles tilts a first-person view, and
 * render draws the gauge through OVERLAY. onClientTick eases the shown bar and drops a session
 * whose server updates stopped, while logout or clone clears it; every handler shares the static
 * fields below.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.KnockdownS2C;
import com.evsatec.net.MashInputC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * 클라이언트 —
 * S2C 수신 시: 그로기 포즈(FlightPose) 트리거, 자신의 다운이면 매시 세션 개시 후
 * 매 프레임 이동 입력을 막고, A/D 연타마다 서버에 입력을 보내며 화면에 미니 게이지를 띄운다.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class KnockdownClient {

    private KnockdownClient() {
    }

    /** 미니 연타 게이지 오버레이. */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, sw, sh) -> render(g, sw, sh);

    // ---- 세션 상태 (자신의 다운) ----
    private static boolean active;
    /**
     * Id from the start packet; update and end packets for this player are ignored unless their id
     * matches, and -1 means no session.
     */
    private static int sessionId = -1;
    private static long startMs;
    private static long endMs;
    /**
     * Kept at 50 or more from the start packet, so the time-left ratio in render never divides by
     * zero.
     */
    private static long totalMs = 1;
    /**
     * Both start far in the past, so the press flash and the wrong-key flash, which compare now
     * against them, stay off until a first press.
     */
    private static long kickMs = -100000L;
    private static long wrongMs = -100000L;

    private static float bar;        // 목표 진행도 (서버 동기화)
    /**
     * bar jumps on presses and server updates; shownBar is eased toward it each client tick and is
     * the value render and bar() use.
     */
    private static float shownBar;   // 부드럽게 추종하는 표시값
    /**
     * Presses needed to fill the gauge; each accepted press adds 1/need to bar, and render draws
     * need - 1 tick marks.
     */
    private static int need = 1;

    /** 마지막에 누른 쪽. 0=없음 — 같은 쪽 연속 입력은 클라에서 먼저 거른다. */
    private static byte lastSide = 0;

    public static boolean active() {
        return active;
    }

    /** 진행도 (0~1, 스무딩된 표시값). */
    public static float bar() {
        return active ? Mth.m_14036_(shownBar, 0f, 1f) : 0f;
    }

    public static void handle(KnockdownS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = System.currentTimeMillis();
        // Only a packet about this player's own entity opens, updates or closes the session; other
        // entities just get the pose and dust effects.
        boolean self = mc.f_91074_ != null && msg.entityId == mc.f_91074_.m_19879_();

        switch (msg.type) {
            case 0 -> {
                // Type 0 is the knockdown itself; ticks become milliseconds at 50 per tick, so 60
                // ticks gives a 3000 ms pose and session.
                FlightPose.knockdown(msg.entityId, msg.ticks * 50L, msg.dirX, msg.dirZ);
                Entity e = mc.f_91073_.m_6815_(msg.entityId);
                if (e != null) UiFxClient.dustRing(mc.f_91073_, e.m_20185_(), e.m_20186_() + 0.05, e.m_20189_(), 12, 0.25);
                if (self) {
                    active = true;
                    sessionId = msg.sessionId;
                    startMs = now;
                    totalMs = Math.max(50, msg.ticks * 50L);
                    endMs = now + totalMs;
                    need = Math.max(1, msg.need);
                    shownBar = 0f;
                    bar = 0f;
                    // Clearing lastSide lets either side count as the first press of the new
                    // session.
                    lastSide = 0;
                    ChargeClient.shakeAlways(1.0f, 10);
                    mc.m_91106_().m_120367_(
                            SimpleSoundInstance.m_119755_(SoundEvents.f_12274_, 0.6f, 0.6f));
                }
            }
            case 1 -> {
                if (self && active && msg.sessionId == sessionId) {
                    // Type 1 sets the deadline relative to now and replaces the local bar with the
                    // server's progress, overriding any gain onKey added; a need of zero or less
                    // keeps the old value.
                    endMs = now + msg.ticks * 50L;
                    bar = Mth.m_14036_(msg.progress, 0f, 1f);
                    if (msg.need > 0) need = msg.need;
                }
            }
            case 2 -> {
                FlightPose.getUp(msg.entityId);
                // The get-up pose plays for any entity, but only a matching own session closes;
                // upMs starts the 400 ms camera return.
                if (self && msg.sessionId == sessionId) {
                    active = false;
                    upMs = now;
                }
            }
            default -> {
            }
        }
    }

    /** 기립 시각 (카메라 복귀 기준). */
    private static long upMs = -100000L;

    // ---- 입력 차단 ----

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        if (ShipControls.active()) return;
        if (!active || event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        byte side = MashKeys.sideOf(mc, event.getKey(), event.getScanCode());
        if (side == 0) return;
        long now = System.currentTimeMillis();
        // A press on the same side as the last accepted one only flashes and sounds wrong, with no
        // message sent; lastSide is unchanged, so the other side is still required.
        if (side == lastSide) {
            wrongMs = now; // 같은 키 연타 → 오답 플래시, 서버에 보내지 않음
            mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.4f));
            return;
        }
        lastSide = side;
        kickMs = now;
        // 표시값도 즉시 올린다
        bar = Math.min(1f, bar + 1f / need);
        shownBar = Math.max(shownBar, Math.min(1f, shownBar + 0.5f / need));
        GalaxyNetwork.CHANNEL.sendToServer(
                new MashInputC2S((byte) 0, sessionId, side));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11678_,
                1.0f + bar * 0.8f, 0.5f));
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Runs on every movement update while a session is active, zeroing the two axes and six
        // flags below so the player stays put.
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

    /** 다운 순간의 카메라 틸트 + 기립 후 복귀 (자신의 다운, 1인칭에만). */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()
                || mc.m_91288_() != mc.f_91074_) return;
        long now = System.currentTimeMillis();
        // s: 1=완전 다운, 0=원래 시점. 다운 중엔 200ms 동안 1까지 오르고,
        // 기립 후 400ms 동안 0으로 돌아간다.
        float s;
        if (active) {
            s = Mth.m_14036_((now - startMs) / 200f, 0f, 1f);
        } else if (now - upMs < 400) {
            s = 1f - (now - upMs) / 400f;
        } else {
            return; // 연출 완료 — 앵글을 손대지 않는다
        }
        // Smoothstep eases both ends of the blend: s of 0.25 becomes about 0.156, and 0.5 stays
        // 0.5.
        s = s * s * (3 - 2 * s);
        // Blends toward 55 degrees, so at s = 1 the view points down at the ground.
        event.setPitch(Mth.m_14179_(s, event.getPitch(), 55f)); // 땅바닥을 본다
        event.setRoll(event.getRoll() + 14f * s); // 한쪽으로 기울어진다
    }

    // ---- 렌더 ----

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active || mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        int cx = width / 2;
        int y = (int) (height * 0.52f);

        // 헤더 — 맥박
        float pulse = 1f + 0.05f * (float) Math.sin(now / 90.0);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(1.8f * pulse, 1.8f * pulse, 1f);
        g.m_280653_(font, Component.m_237115_("evsatec.knockdown.title"), 0, 0, 0xFFFF8A4D);
        g.m_280168_().m_85849_();

        // 연타 게이지
        int w = 150;
        int x0 = cx - w / 2;
        // For 110 ms after an accepted press, the frame grows one pixel each way and the fill
        // turns white.
        boolean kick = now - kickMs < 110;
        int grow = kick ? 1 : 0;
        float fill = Mth.m_14036_(shownBar, 0f, 1f);
        g.m_280509_(x0 - 2, y + 18 - grow, x0 + w + 2, y + 28 + grow, 0xD0101820); // 테두리
        int color = fill > 0.75f ? 0xFFFFE07A : fill > 0.4f ? 0xFFFFB04D : 0xFFFF8A4D;
        g.m_280509_(x0, y + 20, x0 + (int) (w * fill), y + 26, kick ? 0xFFFFFFFF : color);

        // 필요 입력 수만큼 눈금
        if (need > 1 && need <= 30) {
            for (int i = 1; i < need; i++) {
                int mx = x0 + Math.round(w * (float) i / need);
                g.m_280509_(mx, y + 20, mx + 1, y + 26, 0x50000000);
            }
        }

        // 남은 시간 실선 (게이지 바로 아래)
        float left = Mth.m_14036_((float) (endMs - now) / totalMs, 0f, 1f);
        g.m_280509_(x0, y + 30, x0 + (int) (w * left), y + 31, 0x90FFFFFF);

        // 지금 눌러야 할 키 표시
        MashKeys.draw(g, font, cx, y + 36, lastSide, now, kickMs, wrongMs, 0xFFFF8A4D);
        // 보조 힌트 (깜빡임)
        g.m_280653_(font, MashKeys.hint("evsatec.knockdown.hint_ad"),
                cx, y + 60, (now / 250) % 2 == 0 ? 0xFFFFFFFF : 0xFFB8C0CC);
    }

    /** 게이지 스무딩 + 세션 만료 처리. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active) return;
        // 표시 게이지 스무딩
        shownBar = Mth.m_14179_(0.4f, shownBar, bar);
        Minecraft mc = Minecraft.m_91087_();
        // Ends the session 3 s past the deadline if no get-up packet came, or at once when the
        // world or player is gone, and plays the get-up pose for the player if one exists.
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || System.currentTimeMillis() > endMs + 3000L) {
            active = false;
            sessionId = -1;
            if (mc.f_91074_ != null) FlightPose.getUp(mc.f_91074_.m_19879_());
        }
    }

    /**
     * Logging out ends any session so its id and flag do not carry over.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        sessionId = -1;
    }

    /**
     * A clone of the local player also ends the session, like logout.
     */
    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        active = false;
        sessionId = -1;
    }
}
