/*
 * Runs the client side of an escape minigame: server messages drive static state through handle,
 * arrow presses become inputs sent back to the server, and an overlay draws the prompt from that
 * same state. A session id ties updates, results and input to the escape the server started.
 * Timestamps for showing, hits, misses, the end and the input lock drive the fades, shake, flashes
 * and lock colouring, so render only reads them against the current time.
 */
package com.evsatec.client;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.EscapeInputC2S;
import com.evsatec.net.EscapeS2C;
import com.evsatec.net.GalaxyNetwork;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Escape minigame: renders the arrow prompt and turns the local player's arrow presses into
 * server inputs. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EscapeClient {

	private EscapeClient() {}

	private static boolean active;
	private static int sessionId = -1;
	private static byte arrow;
	private static int progress, required = 1;
	/**
	 * The far-past sentinel makes every time-since check exceed its window, so nothing flashes,
	 * shakes or fades before a real event sets it.
	 */
	private static long shownMs = -100_000L;
	private static long hitMs = -100_000L, missMs = -100_000L;
	private static long lockUntilMs;
	private static long endMs = -100_000L;

	/** Drop the input + overlay immediately, without the fade-out. */
	public static void cancel() {
		active = false;
		// Resetting endMs as well stops render's 350 ms ending fade from starting.
		endMs = -100_000L;
	}

	public static void handle(EscapeS2C msg) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		long now = System.currentTimeMillis();
		switch (msg.type) {
			case 0 -> {
				// A fresh escape replaces any lingering rupture overlay so the escape UI owns the screen.
				com.evsatec.client.fight.RuptureHud.cancelSession();
				active = true;
				sessionId = msg.sessionId;
				update(msg, now);
				shownMs = now;
				missMs = hitMs = -100_000L;
				mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.4f, 0.9f));
			}
			// Updates are dropped unless they belong to the running session; the hit sound's pitch
			// rises with progress, e.g. 0.9 + 0.1 × 3 = 1.2 at three successes.
			case 1 -> {
				if (!active || msg.sessionId != sessionId) return;
				update(msg, now);
				if (msg.flag == 1) {
					hitMs = now;
					mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 0.9f + 0.1f * progress, 0.7f));
				} else if (msg.flag == 2) {
					missMs = now;
					mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12346_, 0.7f, 0.8f));
				}
			}
			// Success checks only the session id, not active; filling progress to required shows
			// every pip lit during the fade-out.
			case 2 -> {
				if (msg.sessionId != sessionId) return;
				active = false;
				endMs = now;
				progress = required;
				UiFxClient.bigPopup(net.minecraft.network.chat.Component.m_237115_("evsatec.escape.done"), 0x7FE0FF);
				if (GalaxyConfig.client().uiScreenFlash) UiFxClient.flash(0.35f, 8);
				mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 1.4f, 0.6f));
			}
			// Aborting leaves endMs untouched, so no fade-out starts.
			case 3 -> { if (msg.sessionId == sessionId) active = false; }
			case 4 -> {
				// On-screen notice, skipped when a rival break was just shown.
				if (!com.evsatec.client.fight.RuptureHud.rivalBrokeRecently()) {
					UiFxClient.bigPopup(net.minecraft.network.chat.Component.m_237115_("evsatec.escape.notice"), 0xEB5757);
				}
			}
		}
	}

	private static void update(EscapeS2C msg, long now) {
		arrow = msg.arrow;
		progress = msg.progress;
		required = Math.max(1, msg.required);
		// Lock ticks are converted at 50 ms each, e.g. 10 ticks gives 500 ms in which onKey drops
		// presses and render draws the frame red.
		lockUntilMs = now + (long) msg.lockTicks * 50L;
	}

	@SubscribeEvent
	public static void onKey(net.minecraftforge.client.event.InputEvent.Key event) {
		// Ship controls own the arrow keys while active.
		if (com.evsatec.client.buildings.ShipControls.active()) return;
		// Only the initial press counts, so key repeats and releases send nothing.
		if (!active || event.getAction() != GLFW.GLFW_PRESS || com.evsatec.client.fight.RuptureHud.isActive()) return;
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		// Presses are ignored while any screen is open.
		if (mc.f_91074_ == null || mc.f_91080_ != null) return;
		int dir = ClashScreen.direction(event.getKey(), event.getScanCode());
		// Keys that ClashScreen.direction maps to no direction give a negative value and are
		// dropped, as are presses during the lock.
		if (dir < 0 || System.currentTimeMillis() < lockUntilMs) return;
		GalaxyNetwork.CHANNEL.sendToServer(new EscapeInputC2S(sessionId, (byte) dir));
	}

	public static final net.minecraftforge.client.gui.overlay.IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

	private static void render(net.minecraft.client.gui.GuiGraphics g, int width, int height) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
		// The rupture HUD owns the screen — never overlap it.
		if (com.evsatec.client.fight.RuptureHud.isActive()) return;

		long now = System.currentTimeMillis();
		// After success the overlay keeps drawing for 350 ms to fade out.
		boolean ending = !active && (now - endMs) < 350L;
		if (!active && !ending) return;

		net.minecraft.client.gui.Font font = mc.f_91062_;
		int cx = width / 2, cy = (int) (height * 0.6f);

		float appear = net.minecraft.util.Mth.m_14036_((now - shownMs) / 150f, 0f, 1f);
		float out = ending ? 1f - (now - endMs) / 350f : 1f;
		// Alpha is the fade-in over 150 ms times the fade-out, e.g. 175 ms after the end out is
		// 0.5, giving alpha 127.
		int alpha = (int) (255 * net.minecraft.util.Mth.m_14036_(appear * out, 0f, 1f));
		if (alpha < 8) return;

		// Title.
		float pulse = 1f + 0.06f * (float) Math.sin(now / 90.0);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(cx, cy - 44, 0);
		g.m_280168_().m_85841_(1.7f * pulse, 1.7f * pulse, 1f);
		g.m_280653_(font, net.minecraft.network.chat.Component.m_237115_("evsatec.escape.title"), 0, 0, (alpha << 24) | 0x7FE0FF);
		g.m_280168_().m_85849_();

		// Big arrow frame.
		boolean locked = now < lockUntilMs;
		long sinceMiss = now - missMs, sinceHit = now - hitMs;
		// A miss shakes the frame by up to 4 px, decaying to zero over 250 ms.
		int shake = sinceMiss < 250 ? (int) (Math.sin(now / 18.0) * 4.0 * (1f - sinceMiss / 250f)) : 0;
		int box = 17;
		// The lock's red takes precedence over the green shown for 180 ms after a hit.
		int border = locked ? 0xEB5757 : sinceHit < 180 ? 0x55E07A : 0xFFFFFF;
		int x0 = cx - box + shake, y0 = cy - box;
		g.m_280509_(x0 - 2, y0 - 2, x0 + box * 2 + 2, y0 + box * 2 + 2, (alpha << 24) | border);
		g.m_280509_(x0, y0, x0 + box * 2, y0 + box * 2, ((alpha * 15 / 16) << 24) | 0x141A24);
		// A hit enlarges the arrow to 1.35× and shrinks it back over 150 ms.
		float pop = sinceHit < 150 ? 1f + 0.35f * (1f - sinceHit / 150f) : 1f;
		int arrowColor = (alpha << 24) | (locked ? 0x8A4040 : 0xFFD34D);
		ClashScreen.drawArrow(g, cx + shake, cy + 4, 9, arrow, arrowColor, pop);

		// Success pips.
		int dot = 6, gap = 4;
		// Total pip width centres the row, e.g. required 3 gives 3×6 + 2×4 = 26, so it starts 13
		// px left of centre.
		int total = required * dot + (required - 1) * gap;
		int left = cx - total / 2, dy = cy + box + 8;
		for (int i = 0; i < required; i++) {
			int x = left + i * (dot + gap);
			int c = i < progress ? 0x55E07A : 0x3A4150;
			g.m_280509_(x, dy, x + dot, dy + dot, (alpha << 24) | c);
		}
		g.m_280653_(font, net.minecraft.network.chat.Component.m_237115_("evsatec.escape.keys"), cx, dy + 12, ((alpha * 3 / 4) << 24) | 0xB8C0CC);
	}

	@SubscribeEvent
	public static void onLoggedOut(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
		active = false;
		// Clearing the session id makes later updates or success messages for the old session no
		// longer match.
		sessionId = -1;
	}
}
