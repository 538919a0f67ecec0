/*
 * Runs the client side of a timed limb aim against another living entity. A press of the key is
 * picked up in `onClientTick` and goes to `tryStart`. It picks a target, locks the part under the
 * crosshair and sends a start message with a new session number. While aiming, each tick re-reads
 * the crosshair part unless the wheel was used recently. The aim is released when the key is no
 * longer down or the ring time runs out, and cancelled if the target is lost. `onResult` accepts
 * only the verdict for the current session; it sets the cooldown and the result that `render`
 * fades out. All state lives in static fields shared by the tick, input handlers and overlay, and
 * logout resets them.
 */
package com.evsatec.client.limbs;

import com.evsatec.client.EnemyTarget;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.limbs.LimbAimC2S;
import com.evsatec.limbs.LimbAimS2C;
import com.evsatec.limbs.LimbNetwork;
import com.evsatec.limbs.LimbPart;
import com.evsatec.limbs.LimbSettingsS2C;
import com.evsatec.limbs.LimbStatus;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.client.events.LockOnEvent;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The limb aim mechanic. Holding the key shows the enemy's body map and a
 * timing bar. Press starts a session and locks the body part under the
 * crosshair; release tells the server, which judges the hit and answers with
 * the verdict.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class LimbAimClient {

    /**
     * Presses are polled in the tick loop; releases are also caught in `onKey` for keyboard
     * bindings or `onMouseButton` for mouse bindings, so release time is taken at the event rather
     * than the next tick.
     */
    public static final KeyMapping KEY = new KeyMapping("key.evsatec.limb_aim",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 96, "key.categories.evsatec");

    /**
     * Partial tick is ignored; `render` draws only while aiming, waiting for a verdict, or inside
     * the result window.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> render(g, w, h);

    /**
     * The verdict display fades linearly over this time, e.g. 325 ms after the verdict the fade is
     * 0.5.
     */
    private static final long RESULT_SHOW_MS = 650L;
    /**
     * Size in GUI pixels of the timing bar; window fractions from the settings are multiplied by
     * this width.
     */
    private static final int BAR_W = 96;
    private static final int BAR_H = 6;

    private static boolean aiming;
    /**
     * Incremented on every start and sent with each message; `onResult` drops verdicts whose
     * session differs, so a late answer for an abandoned aim cannot apply.
     */
    private static int session;
    /**
     * -1 means no target; `aimTarget` returns null for any negative id.
     */
    private static int targetId = -1;
    private static LimbPart part = LimbPart.TORSO;
    /**
     * The ring fraction is (now - startMs) / aimRingMs, clamped to 0..1.
     */
    private static long startMs;
    private static long manualMs; // time of the last wheel override, 0 if none
    private static boolean waiting; // released, waiting for the server verdict
    private static long releasedMs;
    /**
     * Fraction frozen at release so the bar cursor stays where the player let go while waiting and
     * while the result fades.
     */
    private static float releasedAt;
    private static long cooldownUntilMs;
    /**
     * -1 means no verdict to show; `onResult` treats 1 as miss, 2 good, 3 perfect and anything
     * else as a denial.
     */
    private static byte result = -1;
    private static long resultMs;

    private LimbAimClient() {}

    /** The entity currently being aimed at, or null. */
    @Nullable
    public static LivingEntity aimTarget() {
        // Returns null once neither aiming nor waiting, so after a verdict `render` falls back to
        // looking the id up itself.
        if ((!aiming && !waiting) || targetId < 0) return null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        Entity e = mc.f_91073_.m_6815_(targetId);
        return e instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    // -------------------------------------------------------- tick logic

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, in the start phase only.
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        long now = System.currentTimeMillis();

        // Ends the wait after 2.5 s so the HUD closes; the session is unchanged, so a verdict that
        // still arrives later is accepted.
        if (waiting && now - releasedMs > 2500) waiting = false; // verdict lost

        // No player or level, or a screen is open (chat, inventory, pause):
        // never trap the key down, and never stay mid-aim behind a menu.
        if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            // `cancel` tells the server the aim is aborted; draining the presses keeps one made
            // behind a screen from starting an aim once it closes.
            if (aiming) cancel();
            while (KEY.m_90859_()) {}
            return;
        }

        LimbSettingsS2C s = LimbClient.settings();
        // Several buffered presses collapse into a single start attempt.
        if (!aiming) {
            boolean clicked = false;
            while (KEY.m_90859_()) clicked = true;
            if (clicked) tryStart(mc, player, s, now);
            return;
        }

        // Aiming.
        while (KEY.m_90859_()) {} // the press had no effect; eat the buffer
        LivingEntity target = aimTarget();
        // The aim survives up to 4 blocks beyond the start range, compared squared: aimRange 12
        // gives 16, so a squared distance above 256 cancels.
        double maxDist = s.aimRange + 4;
        if (target == null || !player.m_6084_()
                || target.m_20280_(player) > maxDist * maxDist) {
            cancel();
            return;
        }
        // `manualMs` is 0 after a start, so crosshair tracking begins at once; a scroll holds the
        // chosen part for 1500 ms.
        if (now - manualMs > 1500) { // wheel override wins for a moment
            LimbPart under = crosshairPart(player, target, maxDist);
            // A ray that misses or lands on a severed part leaves the previous part locked.
            if (under != null && LimbClient.status(target, under) != LimbStatus.SEVERED) {
                part = under;
            }
        }
        long elapsed = now - startMs;
        // Auto-releases 250 ms after the ring fills: with aimRingMs 1200 the aim ends at 1450 ms
        // and `releasedAt` clamps to 1.
        if (!KEY.m_90857_() || elapsed > s.aimRingMs + 250) {
            release(now);
        }
    }

    /**
     * Checks run in order, and each denial only shows a popup, leaving all aim state unchanged.
     */
    private static void tryStart(Minecraft mc, LocalPlayer player, LimbSettingsS2C s, long now) {
        if (!GalaxyConfig.client().limbs.aimKey) return;
        if (!player.m_6084_() || player.m_5833_()) return;
        if (!s.enabled || !s.aimEnabled || mc.m_91403_() == null
                || !LimbNetwork.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_())) {
            LimbFxClient.popup(Component.m_237115_("evsatec.limbs.aim.deny.off"),
                    0xB0B0B0, 1.0f, 30);
            return;
        }
        if (now < cooldownUntilMs) {
            // Rounds remaining time up to whole seconds: 1001 ms left shows 2, exactly 1000 ms
            // shows 1.
            long secs = (cooldownUntilMs - now + 999) / 1000;
            LimbFxClient.popup(Component.m_237110_("evsatec.limbs.aim.cooldown", secs),
                    0xB0B0B0, 1.0f, 25);
            return;
        }
        LivingEntity target = pickTarget(mc, player, s.aimRange);
        if (target == null) {
            LimbFxClient.popup(Component.m_237115_("evsatec.limbs.aim.deny.no_target"),
                    0xB0B0B0, 1.0f, 30);
            return;
        }
        // Start uses aimRange + 2 as reach; `crosshairPart` extends the ray by another 2.
        LimbPart under = crosshairPart(player, target, s.aimRange + 2);
        // Falls back to TORSO when the ray misses or lands on a severed part.
        part = under != null && LimbClient.status(target, under) != LimbStatus.SEVERED
                ? under : LimbPart.TORSO;
        manualMs = 0;
        // State is reset before sending; clearing `result` hides any verdict still fading from the
        // previous aim.
        session++;
        aiming = true;
        waiting = false;
        result = -1;
        startMs = now;
        targetId = target.m_19879_();
        // Message kind 0 starts the aim; 1 releases and 2 cancels, all carrying session, target
        // and part.
        LimbNetwork.sendToServer(new LimbAimC2S((byte) 0, session, targetId, part.index()));
    }

    private static void release(long now) {
        if (!aiming) return;
        LimbSettingsS2C s = LimbClient.settings();
        aiming = false;
        waiting = true;
        releasedMs = now;
        // E.g. a release at 600 ms with aimRingMs 1200 gives 0.5; `Math.max(1, …)` avoids dividing
        // by zero when aimRingMs is 0.
        releasedAt = Mth.m_14036_((float) (now - startMs) / Math.max(1, s.aimRingMs), 0f, 1f);
        // The server judges the hit from this release; the client only shows the verdict it sends
        // back.
        LimbNetwork.sendToServer(new LimbAimC2S((byte) 1, session, targetId, part.index()));
    }

    /**
     * Only an active aim is reported; a pending wait is dropped locally with no message.
     */
    private static void cancel() {
        if (aiming) {
            LimbNetwork.sendToServer(new LimbAimC2S((byte) 2, session, targetId, part.index()));
        }
        aiming = false;
        waiting = false;
    }

    /** Server verdict; verdicts for other sessions are ignored. */
    public static void onResult(LimbAimS2C msg) {
        long now = System.currentTimeMillis();
        if (msg.session != session) return; // a verdict of a session we no longer track
        // The server's cooldown length counts from when the verdict arrives here.
        cooldownUntilMs = now + msg.cooldownMs;
        aiming = false;
        waiting = false;
        result = msg.result;
        resultMs = now;

        Component partName = Component.m_237115_(
                "evsatec.limbs.part_in." + LimbPart.byIndex(msg.part).id);
        switch (msg.result) {
            case 1 ->
                    LimbFxClient.popup(Component.m_237115_("evsatec.limbs.aim.miss"),
                            0xB0B0B0, 1.3f, 25);
            case 2 ->
                    LimbFxClient.popup(Component.m_237110_("evsatec.limbs.aim.good", partName),
                            0xFFE066, 1.45f, 30);
            case 3 ->
                    LimbFxClient.popup(Component.m_237110_("evsatec.limbs.aim.perfect", partName),
                            0xFFFFFF, 1.6f, 35);
            default -> {
                // An empty reason falls back to the generic "off" key; the cooldown reason is
                // reworded with seconds rounded up as in `tryStart`.
                String key = msg.reason.isEmpty() ? "evsatec.limbs.aim.deny.off" : msg.reason;
                if (key.equals("evsatec.limbs.aim.deny.cooldown")) {
                    LimbFxClient.popup(
                            Component.m_237110_("evsatec.limbs.aim.cooldown", (msg.cooldownMs + 999) / 1000),
                            0xB0B0B0, 1.0f, 25);
                } else {
                    LimbFxClient.popup(Component.m_237115_(key), 0xFF8A6A, 1.05f, 35);
                }
            }
        }
    }

    // -------------------------------------------------------------- input

    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        // While ship controls are active this handler does nothing; the tick loop still releases
        // once the key is no longer reported down.
        if (ShipControls.active()) return; // ship controls take the keys
        // Handles keyboard bindings only; a mouse binding is matched by button in `onMouseButton`.
        if (aiming && e.getAction() == GLFW.GLFW_RELEASE
                && KEY.getKey().m_84868_() != InputConstants.Type.MOUSE
                && KEY.m_90832_(e.getKey(), e.getScanCode())) {
            release(System.currentTimeMillis());
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Post e) {
        if (aiming && e.getAction() == GLFW.GLFW_RELEASE
                && KEY.getKey().m_84868_() == InputConstants.Type.MOUSE
                && KEY.getKey().m_84873_() == e.getButton()) {
            release(System.currentTimeMillis());
        }
    }

    /** Wheel cycles the locked part while aiming. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent e) {
        if (!aiming) return;
        LivingEntity target = aimTarget();
        // Scrolling up moves to the previous entry in the cycle, scrolling down to the next.
        int dir = e.getScrollDelta() > 0 ? -1 : 1;
        int idx = 0;
        // If the locked part is not in the cycle, stepping starts from index 0.
        for (int i = 0; i < LimbPart.CYCLE.length; i++) {
            if (LimbPart.CYCLE[i] == part) idx = i;
        }
        // At most one full lap is tried, skipping severed parts; if every part is severed, `part`
        // stays as it was. With no live target, any part is accepted.
        for (int step = 0; step < LimbPart.CYCLE.length; step++) {
            idx = Math.floorMod(idx + dir, LimbPart.CYCLE.length);
            LimbPart p = LimbPart.CYCLE[idx];
            if (target == null || LimbClient.status(target, p) != LimbStatus.SEVERED) {
                part = p;
                break;
            }
        }
        // Set even when no part changed, so any scroll pauses crosshair tracking.
        manualMs = System.currentTimeMillis();
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        aiming = false;
        waiting = false;
        targetId = -1;
        cooldownUntilMs = 0;
    }

    // ----------------------------------------------------- target picking

    @Nullable
    private static LivingEntity pickTarget(Minecraft mc, LocalPlayer player, double range) {
        // Preference order: the lock-on target, then the entity under the crosshair, then the
        // HUD's current enemy.
        LivingEntity locked = LockOnEvent.getLockedTarget();
        if (ok(player, locked, range)) return locked;
        if (mc.f_91076_ instanceof LivingEntity look && ok(player, look, range)) {
            return look;
        }
        LivingEntity hud = EnemyTarget.current(mc);
        return ok(player, hud, range) ? hud : null;
    }

    private static boolean ok(LocalPlayer player, @Nullable LivingEntity e, double range) {
        if (e == null || e == player || !e.m_6084_()) return false;
        // Range is padded by half the target's width: range 10 and width 0.6 give 10.3, squared
        // 106.09.
        double r = range + e.m_20205_() * 0.5;
        return e.m_20280_(player) <= r * r && player.m_142582_(e);
    }

    /** Classifies the body part under the crosshair by where the ray enters the box. */
    @Nullable
    private static LimbPart crosshairPart(LocalPlayer player, LivingEntity target, double reach) {
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 look = player.m_20252_(1.0f);
        AABB box = target.m_20191_();
        // The box is grown by 0.25 on every side so rays just past the edge still hit; the ray
        // runs from the eye for reach + 2 blocks.
        Optional<Vec3> clip = box.m_82400_(0.25).m_82371_(eye, eye.m_82549_(look.m_82490_(reach + 2)));
        if (clip.isEmpty()) return null;
        Vec3 hit = clip.get();
        double height = Math.max(0.1, target.m_20206_());
        // A hit 1.5 above the feet of a 1.8-tall target gives rel 0.83, which is HEAD; the 0.1
        // floor guards against zero height.
        double rel = (Mth.m_14008_(hit.f_82480_, box.f_82289_, box.f_82292_) - target.m_20186_()) / height; // 0 feet .. 1 top
        double yaw = Math.toRadians(target.f_20883_);
        double rx = -Math.cos(yaw);
        // Horizontal axis derived from the body yaw; a positive projection counts as the target's
        // right side.
        double rz = -Math.sin(yaw);
        double half = Math.max(0.2, target.m_20205_() * 0.5);
        // Offset along that axis divided by half the width: with width 0.6, an offset of 0.24
        // gives 0.8. The grown box lets the value exceed 1.
        double lateral = ((hit.f_82479_ - target.m_20185_()) * rx + (hit.f_82481_ - target.m_20189_()) * rz) / half;
        // Height bands: 0.76 and above is head, 0.40 to 0.76 is torso unless the lateral value
        // exceeds 0.55, which makes it an arm, and below 0.40 is a leg.
        if (rel >= 0.76) return LimbPart.HEAD;
        if (rel >= 0.40) {
            if (Math.abs(lateral) > 0.55) {
                return lateral > 0 ? LimbPart.RIGHT_ARM : LimbPart.LEFT_ARM;
            }
            return LimbPart.TORSO;
        }
        // A lateral value of exactly 0 counts as the right leg.
        return lateral >= 0 ? LimbPart.RIGHT_LEG : LimbPart.LEFT_LEG;
    }

    // --------------------------------------------------------------- HUD

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        Options opts = mc.f_91066_;
        if (opts.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        // The result shows only after a verdict, with no aim or wait running, and for under 650
        // ms.
        boolean showResult = !aiming && !waiting && result >= 0
                && now - resultMs < RESULT_SHOW_MS;
        if (!aiming && !waiting && !showResult) return;

        LivingEntity target = aimTarget();
        // After the verdict `aimTarget` returns null, so the id is looked up directly, without the
        // alive check, to keep the body map during the fade.
        if (target == null && mc.f_91073_ != null && targetId >= 0
                && mc.f_91073_.m_6815_(targetId) instanceof LivingEntity le) {
            target = le;
        }
        LimbSettingsS2C s = LimbClient.settings();
        float frac = aiming
                ? Mth.m_14036_((float) (now - startMs) / Math.max(1, s.aimRingMs), 0f, 1f)
                : releasedAt;
        float fade = 1f;
        if (showResult) {
            fade = 1f - (now - resultMs) / (float) RESULT_SHOW_MS;
        }
        int alphaByte = Math.round(fade * 255f);
        // Alpha below 8 needs fade under about 0.03, i.e. the last 20 ms or so of the result
        // window; nothing is drawn then.
        if (alphaByte < 8) return;

        // Body map on the right of the crosshair: the enemy's actual limbs.
        final float bodyScale = 1.1f;
        int bw = Math.round(LimbBodyDraw.W * bodyScale);
        int bh = Math.round(LimbBodyDraw.H * bodyScale);
        Font font = mc.f_91062_;
        Component hint = Component.m_237115_("evsatec.limbs.aim.hint");
        float hintScale = 0.70f;
        // With the body map scaled to 35x70, the bar's 96 dominates and the width is 108, unless
        // the scaled hint plus 10 is wider.
        int panelW = Math.max(Math.max(BAR_W, bw) + 12,
                Math.round(font.m_92852_(hint) * hintScale) + 10);
        int panelH = bh + 40;
        // Placed 26 px right of the screen centre, pulled left to keep 4 px from the right edge
        // but never past x = 2.
        int x = Math.max(2, Math.min(width / 2 + 26, width - panelW - 4));
        int y = height / 2 - panelH / 2;

        g.m_280509_(x, y, x + panelW, y + panelH, GalaxyColors.argb(Math.round(fade * 165), 0x0B0B12));
        g.m_280509_(x, y, x + panelW, y + 1, GalaxyColors.argb(alphaByte, 0xFFE066));

        Component title = Component.m_237115_(part.nameKey());
        g.m_280614_(font, title, x + panelW / 2 - font.m_92852_(title) / 2, y + 3,
                GalaxyColors.argb(alphaByte, 0xFFE066), true);

        LimbBodyDraw.draw(g, x + panelW / 2f - bw / 2f, y + 14, bodyScale,
                LimbClient.body(target), part, LimbFxClient.markOn(target), fade, now);

        // The timing bar: did you release inside the band?
        int bx = x + (panelW - BAR_W) / 2;
        int by = y + 14 + bh + 6;
        g.m_280509_(bx - 1, by - 1, bx + BAR_W + 1, by + BAR_H + 1, GalaxyColors.argb(alphaByte, 0x05050A));
        g.m_280509_(bx, by, bx + BAR_W, by + BAR_H, GalaxyColors.argb(alphaByte, 0x2A2A38));
        // The good band is drawn first and the perfect band over it, so where they overlap the
        // perfect colour shows; goodFrom 0.6 starts at round(57.6) = 58 px.
        g.m_280509_(bx + Math.round(s.goodFrom * BAR_W), by,
                bx + Math.round(s.goodTo * BAR_W), by + BAR_H,
                GalaxyColors.argb(alphaByte, 0xC9A227));
        g.m_280509_(bx + Math.round(s.perfectFrom * BAR_W), by,
                bx + Math.round(s.perfectTo * BAR_W), by + BAR_H,
                GalaxyColors.argb(alphaByte, 0xF4F4F8));
        int cx = bx + Math.round(frac * BAR_W);
        int cursor = 0xFF5A3A;
        if (showResult) {
            // Miss and denial results share the red cursor.
            cursor = result == 3 ? 0x7CFFB0
                    : result == 2 ? 0xFFE066 : 0xFF5A5A;
        }
        // The cursor is 2 px wide and sticks out 3 px above and below the bar.
        g.m_280509_(cx - 1, by - 3, cx + 1, by + BAR_H + 3, GalaxyColors.argb(alphaByte, cursor));

        if (aiming) {
            g.m_280168_().m_85836_();
            // The scaled translate for the hint is undone in `finally`, so the pose stack stays
            // balanced even if drawing throws.
            try {
                g.m_280168_().m_85837_(x + panelW / 2f - font.m_92852_(hint) * hintScale / 2f, by + BAR_H + 5, 0);
                g.m_280168_().m_85841_(hintScale, hintScale, 1f);
                g.m_280614_(font, hint, 0, 0,
                        GalaxyColors.argb(Math.round(alphaByte * 0.8f), 0xC8C8D0), true);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
    }
}
