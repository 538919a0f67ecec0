package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GuildWorksNetwork;
import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.guildworks.net.GwMinigameS2C;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Shared base for GuildWorks worker minigames.
 *
 * ── Flow ───────────────────────────────────────────────────────────────────────
 *   1. Subclass constructor sets up mechanic state from {@link #msg}/{@link #rng}.
 *   2. {@link #onOpened()} fires after the first {@code init()}.
 *   3. {@link #m_86600_()} ticks {@link #step()} until the subclass {@link #finish}es.
 *   4. A result phase plays, then ONE {@code GW_ACTION} result packet is sent and
 *      the screen closes.
 *
 * ── Input ──────────────────────────────────────────────────────────────────────
 *   LMB or Space is the primary input, RMB or E the secondary action.
 *   Esc = abort (scores 0, still sends).
 */
abstract class MinigameScreen extends Screen {

    /** {@link com.evsatec.guildworks.net.GwActionC2S} action id for a result. */
    static final byte GW_ACTION_RESULT = 50;

    /** Duration of the eased slide-in of the panel. */
    private static final float SLIDE_SECONDS = 0.38f;

    /** How long the result stays up before the screen closes on its own. */
    private static final float RESULT_SECONDS = 2.90f;
    /** Minimum result time before a key or click may skip it. */
    private static final float SKIP_AFTER = 0.80f;

    protected final GwMinigameS2C msg;

    /** Seeded from {@link GwMinigameS2C#seed}. */
    protected final Random rng;

    /** Difficulty clamped to [0,1]. */
    protected final float diff;

    /**
     * Mouse and key holds are tracked apart, so releasing one keeps the hold while the other is
     * still down.
     */
    private boolean holdMouse;
    private boolean holdKey;

    protected int tick;
    protected boolean finished;
    protected boolean won;
    protected boolean perfect;
    protected int score;

    /**
     * Guards the single result packet, since closeNow, m_7379_ and m_7861_ can all reach
     * sendResult.
     */
    private boolean sent;

    /** Shake amplitude in px; subclasses may set it, draw via {@link #shakeX}/{@link #shakeY}. */
    protected float shake;

    /** Burst particles, advanced every frame and drawn by {@link #renderFx}. */
    protected final MinigameParticles fx = new MinigameParticles(240);

    /** Portrait reveal effect for subclasses. */
    protected final MinigameReveal reveal = new MinigameReveal();

    /**
     * Taken at construction, so seconds() and the slide-in start counting before the first init.
     */
    private final long openNs = System.nanoTime();
    /**
     * Stays 0 until finish runs. An aborted round never sets it, so resultSeconds reads 0 for it.
     */
    private long finishNs;
    /**
     * Last hold state reported to onHoldChanged; only changes are reported.
     */
    private boolean lastHold;
    private boolean endHookDone;
    private boolean openHookDone;

    protected MinigameScreen(GwMinigameS2C msg) {
        super(msg.title);
        this.msg = msg;
        // The same seed always gives the same sequence, so the mechanic can be rebuilt from msg
        // alone.
        this.rng = new Random(msg.seed);
        // For example, 1.4 becomes 1 and -0.2 becomes 0.
        this.diff = Mth.m_14036_(msg.difficulty, 0f, 1f);
    }

    // ── Subclass contract ───────────────────────────────────────────────────────

    /** Minigame kind id sent with the result. */
    protected abstract String kindId();

    /** One-time setup after the first {@code init()}. */
    protected void onOpened() {
    }

    /** Called every client tick while the round is live. Call {@link #finish} when the
     *  mechanic resolves. */
    protected abstract void step();

    /** Secondary action: RMB or {@code E}. No-op unless overridden. */
    protected void action() {
    }

    /** Called when the primary hold (LMB or Space) starts or stops. */
    protected void onHoldChanged(boolean held) {
    }

    /** Called on each new primary press (LMB or Space). */
    protected void onPrimaryPress() {
    }

    /** Called exactly once when the round ends; {@code completed} is false when aborted. */
    protected abstract void onEnded(boolean completed);

    // ── Helpers for subclasses ──────────────────────────────────────────────────

    /** True while primary hold is active (mouse LMB or held Space). */
    protected boolean holding() {
        return holdMouse || holdKey;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // init can run more than once, so this flag keeps onOpened to a single call.
        if (!openHookDone) {
            openHookDone = true;
            onOpened();
        }
    }

    /**
     * Resolve the round exactly once. Sends nothing — the result packet goes out when the
     * screen closes. Safe to call from {@link #step()}.
     */
    protected void finish(boolean won, int score, boolean perfect) {
        if (finished) {
            return;
        }
        finished = true;
        finishNs = System.nanoTime();
        this.won = won;
        // For example, 1200 is stored as 1000 and -5 as 0.
        this.score = Mth.m_14045_(score, 0, 1000);
        // A lost round is never perfect.
        this.perfect = won && perfect;
        // finished is already true here, so a hold still down is reported as released before
        // onFinish and onEnded run.
        syncHold();
        onFinish();
        fireEnded(true);
    }

    /** Hook called when the round finishes, before {@link #onEnded}. */
    protected void onFinish() {
    }

    private void fireEnded(boolean completed) {
        // Both finish and the abort paths come here; the flag keeps onEnded to one call.
        if (endHookDone) {
            return;
        }
        endHookDone = true;
        onEnded(completed);
    }

    /** Seconds since the screen opened (eased UI slide-in, shared timebase with subclasses). */
    protected float seconds() {
        return (System.nanoTime() - openNs) / 1_000_000_000f;
    }

    /** Seconds since {@link #finish} (for result-banner easing), or 0 while live. */
    protected float resultSeconds() {
        return (finished && finishNs != 0) ? (System.nanoTime() - finishNs) / 1_000_000_000f : 0f;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (shake > 0f) {
            // The decay is 18% per tick minus a fixed 0.05, so it reaches 0 in a finite number of
            // ticks. For example, 10 becomes 8.15, then about 6.63.
            shake = Math.max(0f, shake * 0.82f - 0.05f);
        }
        if (!finished) {
            // Runs before step, so step sees hold changes that have already been reported.
            syncHold();
            step();
            // Counts live ticks only; it stops at finish.
            tick++;
        } else if (resultSeconds() >= RESULT_SECONDS) {
            // The result phase closes on its own once RESULT_SECONDS have passed since finish.
            closeNow();
        }
    }

    private void syncHold() {
        // Forced false once finished, so a button still held reports a release at the end.
        boolean held = holding() && !finished;
        if (held != lastHold) {
            lastHold = held;
            onHoldChanged(held);
        }
    }

    // ── Result plumbing ─────────────────────────────────────────────────────────

    private void sendResult() {
        if (sent) {
            return;
        }
        // Set before the send, so any later close path sees it and sends nothing.
        sent = true;
        // The score goes out only for a finished round, otherwise 0. Perfect is sent as a text
        // flag.
        GuildWorksNetwork.sendToServer(new GwActionC2S(GW_ACTION_RESULT, kindId(),
                perfect ? "perfect" : "", msg.session, finished ? score : 0, BlockPos.f_121853_));
    }

    private void closeNow() {
        sendResult();
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // Only a live round is scored as aborted. A round that already finished keeps its result
        // and just closes.
        if (!finished) {
            finished = true;
            score = 0;
            perfect = false;
            syncHold();
            fireEnded(false);
        }
        closeNow();
    }

    @Override
    public void m_7861_() {
        // If the screen goes away before a result was sent, a live round is scored as aborted and
        // still reported once.
        if (!sent) {
            if (!finished) {
                score = 0;
                finished = true;
                syncHold();
                fireEnded(false);
            }
            sendResult();
        }
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ── Input ───────────────────────────────────────────────────────────────────

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While finished, every key except 256 is swallowed. The listed codes skip the result, but
        // only after SKIP_AFTER.
        if (finished && keyCode != 256) {
            if (resultSeconds() >= SKIP_AFTER && (keyCode == 32 || keyCode == 69 || keyCode == 257 || keyCode == 335)) {
                closeNow();
            }
            return true;
        }
        if (keyCode == 32) { // Space — primary hold
            // Key repeat sends more presses while held; only the first one counts as a new primary
            // press.
            boolean fresh = !holdKey;
            holdKey = true;
            if (fresh && !finished) {
                onPrimaryPress();
            }
            return true;
        }
        if (keyCode == 69) { // E — secondary
            if (!finished) {
                action();
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers); // Esc → m_7379_ abort path
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // The release is handled even after finish, so holdKey cannot stay stuck.
        if (keyCode == 32) {
            holdKey = false;
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (finished) {
            // Any mouse button skips the result once SKIP_AFTER has passed.
            if (resultSeconds() >= SKIP_AFTER) {
                closeNow();
            }
            return true;
        }
        if (button == 0) {
            holdMouse = true;
            onPrimaryPress();
        } else if (button == 1) {
            action(); // RMB — secondary
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The release is handled even after finish, so holdMouse cannot stay stuck.
        if (button == 0) {
            holdMouse = false;
        }
        return true;
    }

    // ── Shared feel helpers ─────────────────────────────────────────────────────

    /** One-shot UI sound at a given pitch and volume. */
    protected static void sound(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /** Screen-shake x-offset in px (0 unless {@link #shake} is live). Apply as a constant
     *  translate before drawing the shaken scene. */
    protected int shakeX() {
        // Uses Math.random, not rng, so shake does not shift the seeded mechanic sequence. The
        // offset spans ±shake, e.g. -4..4 px at shake 4.
        return shake <= 0.05f ? 0 : Math.round((float) (Math.random() - 0.5) * 2f * shake);
    }

    /** Screen-shake y-offset in px (0 unless {@link #shake} is live). */
    protected int shakeY() {
        return shake <= 0.05f ? 0 : Math.round((float) (Math.random() - 0.5) * 2f * shake);
    }

    /**
     * Stars for a result: 3 for perfect or score ≥ 950, 2 for ≥ 850, 1 for ≥ 700, else 0.
     */
    protected int starsFor(int score, boolean perfect) {
        // Perfect gives 3 stars whatever the score.
        if (perfect || score >= 950) {
            return 3;
        }
        if (score >= 850) {
            return 2;
        }
        if (score >= 700) {
            return 1;
        }
        return 0;
    }

    // ── Layout ──────────────────────────────────────────────────────────────────

    /**
     * Panel rect placed toward the right edge and centered vertically, shrunk to fit the
     * screen. Returns {@code {x, y, w, h}}.
     */
    protected int[] panelRect(int prefW, int prefH) {
        // Leaves at least 6 px on each side.
        int w = Math.min(prefW, f_96543_ - 12);
        int h = Math.min(prefH, f_96544_ - 12);
        // For example, a width of 480 gives a margin of round(28.8) = 29.
        int margin = Mth.m_14045_(Math.round(f_96543_ * 0.06f), 8, 56);
        // Width 480, w 300: x = 151, which is below 216, so it is pushed right to 174, 6 px from
        // the right edge.
        int x = f_96543_ - margin - w;
        if (x < f_96543_ * 0.45f) {
            x = Math.max(6, Math.min(x + margin - 6, f_96543_ - w - 6));
        }
        int y = (f_96544_ - h) / 2;
        return new int[]{x, y, w, h};
    }

    /** Horizontal slide offset in px: 48 at open, eased to 0 at {@link #SLIDE_SECONDS}. */
    protected float slideOffset() {
        float k = MinigameArt.easeOutCubic(seconds() / SLIDE_SECONDS);
        return (1f - k) * 48f;
    }

    /** Whole-overlay alpha ramp (eased). */
    protected float slideAlpha() {
        // Ramps over 0.304 s, so the overlay is fully faded in before the slide ends.
        return MinigameArt.easeOutCubic(seconds() / (SLIDE_SECONDS * 0.8f));
    }

    /**
     * Dims the screen behind the panel with a gradient, fading in with {@link #slideAlpha}.
     */
    protected void renderBackdrop(GuiGraphics g, int panelX) {
        float a = slideAlpha();
        // The gradient starts 90 px left of the panel (never below 0) and runs 30 px into it. Past
        // that point the dim is solid.
        int from = Math.max(0, panelX - 90);
        MinigameArt.hGrad(g, from, 0, panelX + 30, f_96544_, 0x050510, MinigameArt.alpha(0x8A050510, a));
        g.m_280509_(panelX + 30, 0, f_96543_, f_96544_, MinigameArt.alpha(0x8A050510, a));
    }

    /**
     * Shared panel frame: rounded panel, light sweep along the top edge, pulsing corner
     * brackets, item icon + bold title left, optional tag right.
     */
    protected void renderFrame(GuiGraphics g, int x, int y, int w, int h,
                               int border1, int border2, ItemStack icon, Component title,
                               Component tag, int tagColor) {
        float s = seconds();
        float alpha = slideAlpha();

        GalaxyUi.panel(g, x, y, w, h, 20, border1, border2, alpha);
        // light sweep along the top rim
        float run = (s * 0.32f) % 1.6f;
        if (run < 1f) {
            // A 40 px band travels from x-40 to x+w and is clipped 2 px inside the panel edges.
            int gx = x + Math.round(run * (w + 40)) - 40;
            int x0 = Math.max(x + 2, gx);
            int x1 = Math.min(x + w - 2, gx + 40);
            if (x1 > x0) {
                // The first 20 px fade in and the rest fade out.
                MinigameArt.hGrad(g, x0, y, Math.min(x1, gx + 20), y + 1, 0x00FFFFFF, 0xC0FFFFFF);
                if (x1 > gx + 20) {
                    MinigameArt.hGrad(g, Math.max(x0, gx + 20), y, x1, y + 1, 0xC0FFFFFF, 0x00FFFFFF);
                }
            }
        }
        // pulsing corner brackets
        int c = MinigameArt.alpha(MinigameArt.lighten(border1, 0.35f),
                (0.55f + 0.45f * MinigameArt.pulse(s, 0.5f)) * alpha);
        MinigameArt.batch(g, () -> {
            int l = 5;
            // Each corner gets two 5 px strokes forming an L, 1 px outside the panel.
            g.m_280509_(x - 1, y - 1, x - 1 + l, y, c);
            g.m_280509_(x - 1, y - 1, x, y - 1 + l, c);
            g.m_280509_(x + w + 1 - l, y - 1, x + w + 1, y, c);
            g.m_280509_(x + w, y - 1, x + w + 1, y - 1 + l, c);
            g.m_280509_(x - 1, y + h, x - 1 + l, y + h + 1, c);
            g.m_280509_(x - 1, y + h + 1 - l, x, y + h + 1, c);
            g.m_280509_(x + w + 1 - l, y + h, x + w + 1, y + h + 1, c);
            g.m_280509_(x + w, y + h + 1 - l, x + w + 1, y + h + 1, c);
        });
        Font f = f_96547_;
        g.m_280480_(icon, x + 4, y + 2);
        int tagW = 0;
        // Width is reserved for the tag only when it has text; otherwise the title clip gets that
        // room.
        if (!tag.getString().isEmpty()) {
            tagW = f.m_92852_(tag) + 10;
            int tx = x + w - 6 - tagW;
            MinigameArt.round(g, tx, y + 5, tagW, 11, 2, MinigameArt.alpha(tagColor, 0.22f));
            MinigameArt.roundOutline(g, tx, y + 5, tagW, 11, MinigameArt.alpha(tagColor, 0.85f));
            g.m_280614_(f, tag, tx + 5, y + 7, tagColor, false);
        }
        GalaxyUi.clipped(g, GalaxyUi.bold(title), x + 23, y + 6, Math.max(10, w - 32 - tagW), 0xFFFFFFFF);
    }

    /** Pulsing continue hint, shown 1.1 s after the round resolves. */
    protected void renderContinue(GuiGraphics g, int cx, int y) {
        float t = resultSeconds();
        if (t < 1.1f) {
            return;
        }
        // Fades in over 0.3 s, so it is fully in at 1.4 s, then keeps pulsing.
        float a = MinigameArt.clamp01((t - 1.1f) / 0.3f) * (0.55f + 0.45f * MinigameArt.pulse(t, 0.8f));
        Component c = Component.m_237115_("evsatec.gw.ui.minigame.continue");
        GalaxyUi.centered(g, c, cx, y, MinigameArt.alpha(0xFFC8CCE0, a));
    }

    /** Advances the particles every frame, then renders as usual. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Runs once per rendered frame, before anything is drawn.
        fx.update();
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Draws the burst particles on top (call from subclass {@code render}). */
    protected void renderFx(GuiGraphics g) {
        // Push and pop keep the z shift from leaking into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 300f); // above the rest of the scene
        fx.render(g);
        g.m_280168_().m_85849_();
    }
}
