package com.evsatec.client.clash;

import com.evsatec.client.MashKeys;
import com.evsatec.net.ClashInputC2S;
import com.evsatec.net.ClashStartS2C;
import com.evsatec.net.ClashStateS2C;
import com.evsatec.net.GalaxyNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The full state of one Clash the local player is in.
 */
public final class ClashSession {

    public final int clashId;
    public final byte role;
    public final int opponentId;
    public final boolean cinematic;
    public final int promptWindowTicks;
    public final int perfectTicks;
    public final Component opponent;
    public final Component self;
    public final int myColor, rivalColor;

    /** The 3D view of this clash, or null. */
    @Nullable
    public ClashView view;

    /** When this session started. */
    public final long startMs;
    /** Total clash time limit (ms). */
    public final long timeLimitMs;

    /** The level this session was built in. */
    @Nullable
    public final ClientLevel level;

    // strength meter, SIGNED for the player: + = you're winning, - = you're losing.
    public float meterTarget;
    public float meterShown;

    // the prompt the player must answer next
    public int promptIndex;
    public byte prompt = -1, next1 = -1, next2 = -1;
    // the prompt clock (ms)
    public long promptDeadlineMs;
    public long lockoutUntilMs;
    public long timeEndMs;

    /** one-shot feedback on the last keypress */
    public byte feedback;
    public long feedbackMs = -100000, shakeUntilMs;

    // juice
    public long lastStateMs;
    public long pressedMs = -100000, promptChangedMs = -100000;
    // mash mode: alternating sides builds the streak; the same side twice (or a slow kick) drops it
    public boolean mash;
    public byte mashLast = 0;
    public long kickMs = -100000, wrongMs = -100000;
    public int mashCount;
    public int beats;
    public long lastBeatMs = -100000;

    // end sequence + kill cinematic
    public boolean finished;
    public byte result;      // 1 win, 0 loss
    public byte winner = -2; // -2 until decided
    public long finishedMs;
    public int holdTicks;
    /** Time of the finishing strike, or -1. */
    public long strikeMs = -1;
    /** Opponent position, if known. */
    @Nullable
    public Vec3 rivalPos;

    // last smooth() call time
    private long lastSmoothNanos;

    public ClashSession(ClashStartS2C msg, boolean cinematic, Component opponent, Component self,
                        int myColor, int rivalColor) {
        Minecraft mc = Minecraft.m_91087_();
        this.clashId = msg.clashId;
        this.role = msg.role;
        this.opponentId = msg.opponentId();
        this.cinematic = cinematic;
        // The server values are floored: the prompt window to at least 1 tick and the perfect
        // window to at least 0, so a zero or negative value never makes an empty or negative
        // window.
        this.promptWindowTicks = Math.max(1, msg.promptWindowTicks);
        this.perfectTicks = Math.max(0, msg.perfectTicks);
        this.opponent = opponent;
        this.self = self;
        this.myColor = myColor;
        this.rivalColor = rivalColor;
        this.level = mc.f_91073_;
        this.mash = msg.mash;
        long now = System.currentTimeMillis();
        this.startMs = now;
        // Ticks become ms at 50 ms per tick, with the cast to long done before multiplying. 160
        // ticks gives 8000 ms, and a negative limit gives 0.
        this.timeLimitMs = (long) Math.max(0, msg.timeLimitTicks) * 50L;
        this.timeEndMs = now + timeLimitMs; // until the server's first word, run out the full limit
        this.lastStateMs = now;
    }

    /** Signed strength meter normalized to -1..+1. */
    public float m() {
        return Math.max(-1f, Math.min(1f, meterShown / 100f));
    }

    /** Exponentially smooth the meter toward the target. */
    public void smooth() {
        long n = System.nanoTime();
        // The first call gives dt 0. Later gaps are capped at 0.1 s so that a stalled frame eases
        // the meter instead of snapping it to the target.
        float dt = lastSmoothNanos == 0 ? 0f :
                Math.max(0f, Math.min(0.1f, (n - lastSmoothNanos) / 1_000_000_000f));
        lastSmoothNanos = n;
        // This is a frame-rate independent ease. At 60 fps dt is about 0.0167 and the rate is 9,
        // so k is about 0.14 of the gap per frame. The rate of 14 after the finish settles it
        // faster.
        float k = 1f - (float) Math.exp(-dt * (finished ? 14f : 9f));
        meterShown += (meterTarget - meterShown) * k;
    }

    /** When the current prompt's answer window opened. */
    public long promptStartMs() {
        // The window is counted back from the deadline and is at least 6 ticks. With a 20-tick
        // window the start is the deadline minus 1000 ms.
        return promptDeadlineMs - (long) Math.max(6, promptWindowTicks) * 50L;
    }

    /** Server STATE: resync meter, prompt, time, and any fresh feedback. */
    public void applyState(ClashStateS2C msg) {
        long now = System.currentTimeMillis();
        meterTarget = msg.meter;
        // The view meter is signed as + = A winning, so for role 2 the player's signed value is
        // negated before it is passed on.
        if (view != null) ClashFx.meter(clashId, role == 2 ? -msg.meter : msg.meter);
        // Prompt -2 marks a mash-mode state. Only the clock and a feedback of 3 are applied. The
        // prompt, lockout and deadline fields keep their last values.
        if (msg.prompt == -2) {
            mash = true; // the server switched the clash to mash mode
            timeEndMs = now + msg.timeLeftTicks * 50L;
            lastStateMs = now;
            if (msg.feedback == 3) { wrongMs = now; mashCount = 0; } // full forfeit
            return;
        }
        // Only a different prompt or index restarts the change timer. A repeated state for the
        // same prompt leaves it alone.
        if (msg.prompt != prompt || msg.promptIndex != promptIndex) promptChangedMs = now;
        promptIndex = msg.promptIndex;
        prompt = msg.prompt;
        next1 = msg.next1;
        next2 = msg.next2;
        lockoutUntilMs = now + msg.lockoutTicks * 50L;
        // The deadline runs from the end of the lockout. A lockout of 4 ticks and 10 ticks left
        // put the deadline at now + 700 ms.
        promptDeadlineMs = lockoutUntilMs + (long) msg.promptTicksLeft * 50L;
        timeEndMs = now + msg.timeLeftTicks * 50L;
        lastStateMs = now;
        // Feedback 0 means nothing new, and the previous feedback and its time are kept.
        if (msg.feedback != 0) {
            feedback = msg.feedback;
            feedbackMs = now;
            switch (msg.feedback) {
                case 1 -> {
                    sound(SoundEvents.f_11871_, 1.7f, 0.6f);
                    if (cinematic) ClashCamera.requestCut();
                }
                case 2 -> sound(SoundEvents.f_11871_, 1.3f, 0.45f);
                // Any feedback other than 1 or 2 lands here and shakes the view for 260 ms.
                default -> {
                    sound(SoundEvents.f_12507_, 0.7f, 0.5f);
                    shakeUntilMs = now + 260;
                }
            }
        }
    }

    /** The clash was resolved: record the outcome and push the meter to the winning end. */
    public void finish(byte result, byte winner, int holdTicks) {
        this.finished = true;
        this.result = result;
        this.winner = winner;
        this.holdTicks = Math.max(0, holdTicks);
        this.finishedMs = System.currentTimeMillis();
        // Any other result value leaves the meter target where it was.
        if (result == 1) meterTarget = 100f;
        else if (result == 0) meterTarget = -100f;
    }

    /** Handles a keypress during the clash. */
    public void key(int keyCode, int scanCode) {
        if (finished) return;
        long now = System.currentTimeMillis();
        if (mash) {
            // which mash side the key belongs to (0 = none)
            byte side = MashKeys.sideOf(Minecraft.m_91087_(), keyCode, scanCode);
            if (side == 0) return;
            // mashLast starts at 0 and side is never 0 here, so the first press can never count as
            // a repeat.
            if (side == mashLast) { // same side twice: the streak is lost
                wrongMs = now;
                mashCount = 0;
                sound(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.35f);
                return;
            }
            // A press within 600 ms of the last kick extends the streak. Presses at 0, 400 and
            // 1100 ms give 1, 2, 1.
            mashCount = now - kickMs < 600L ? mashCount + 1 : 1;
            mashLast = side;
            kickMs = now;
            pressedMs = now;
            // Side 1 is sent as direction 3 and the other side as direction 1, always with prompt
            // index 0.
            GalaxyNetwork.CHANNEL.sendToServer(
                    new ClashInputC2S(clashId, 0, (byte) (side == 1 ? 3 : 1)));
            // the further the meter leans your way, the higher the pitch
            sound(SoundEvents.f_12318_,
                    0.9f + 0.3f * Math.max(0f, meterTarget / 100f), 0.35f);
            return;
        }
        int dir = direction(keyCode, scanCode);
        // Presses with no prompt yet or during the lockout are dropped, not buffered for later.
        if (dir < 0 || prompt < 0 || now < lockoutUntilMs) return; // nothing before the lockout ends
        GalaxyNetwork.CHANNEL.sendToServer(new ClashInputC2S(clashId, promptIndex, (byte) dir));
        pressedMs = now;
    }

    /** Map a key to a direction (0 up, 1 right, 2 down, 3 left) via arrow keys or movement bindings, or -1. */
    public static int direction(int keyCode, int scanCode) {
        Minecraft mc = Minecraft.m_91087_();
        // Arrow keys work alongside the movement bindings. The checks run in order, so the first
        // match wins.
        if (keyCode == GLFW.GLFW_KEY_UP || mc.f_91066_.f_92085_.m_90832_(keyCode, scanCode)) return 0;
        if (keyCode == GLFW.GLFW_KEY_RIGHT || mc.f_91066_.f_92088_.m_90832_(keyCode, scanCode)) return 1;
        if (keyCode == GLFW.GLFW_KEY_DOWN || mc.f_91066_.f_92087_.m_90832_(keyCode, scanCode)) return 2;
        if (keyCode == GLFW.GLFW_KEY_LEFT || mc.f_91066_.f_92086_.m_90832_(keyCode, scanCode)) return 3;
        return -1;
    }

    public static void sound(net.minecraft.sounds.SoundEvent ev, float pitch, float vol) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, vol));
    }
}
