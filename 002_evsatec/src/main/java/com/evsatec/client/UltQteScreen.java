package com.evsatec.client;

import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.translate.ServerText;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.realms.RealmNetwork;
import com.evsatec.realms.UltQteC2S;
import com.evsatec.realms.UltQteS2C;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Ultimate finisher quick-time event: a row of arrow keys is prompted one at a
 * time and the player presses the matching direction before the timer runs
 * out. The server owns the timing; this screen displays prompts and relays
 * presses.
 *
 * Keys the player was already holding when the screen opened are ignored
 * until released.
 */
public class UltQteScreen extends Screen {

	final int session;
	private final String name;
	private final int color;        // accent color, forced opaque
	private final byte[] keys;      // direction per step

	private final long openedMs;
	private int step;               // key currently being prompted
	private boolean prompt;         // window open, waiting on a keypress
	private int windowTicks;
	private long promptMs;
	private long deadlineMs;

	private final byte[] results;
	private int pressedStep = -1;
	private boolean pressedRight;
	private byte feedback = 0;      // last S2C outcome code (0 = no flash)
	private long feedbackMs;
	private long shakeUntilMs;

	private boolean finished;       // sequence over — await closeAtMs
	private long closeAtMs = Long.MAX_VALUE;
	private byte result = -1;
	private long lastMsgMs;

	private int heldKey = -1;       // key that sent the current press, until released
	private final Set<Integer> staleKeys = new HashSet<>();

	private static final int GOLD = 0xFFFFD34D;
	private static final int GREEN = 0xFF55E07A;
	private static final int RED = 0xFFEB5757;

	@Nullable
	private static UltQteScreen current;

	private UltQteScreen(int session, String name, int color, byte[] keys, int window) {
		super(Component.m_237115_("evsatec.ult.qte.title"));
		this.session = session;
		this.name = name;
		// The high byte of the incoming color is discarded and replaced with full alpha, so
		// 0x123456 and 0x80123456 both become 0xFF123456.
		this.color = 0xFF000000 | (color & 0x00FFFFFF);
		this.keys = keys;
		this.results = new byte[keys.length];
		// Never below one tick, so the deadline and the countdown divisor stay positive.
		this.windowTicks = Math.max(1, window);
		this.openedMs = System.currentTimeMillis();
		this.lastMsgMs = openedMs;

		// Keys already held at open must not count as presses — ignore
		// each one until it is released.
		captureHeldKeys();
	}

	/**
	 * S2C entry point, all phases: open (0), prompt the next key (1),
	 * show the verdict of a press (2), finish or abort (3).
	 */
	public static void handle(UltQteS2C msg) {
		Minecraft mc = Minecraft.m_91087_();
		// With no player present every message is dropped, including an open.
		if (mc.f_91074_ == null) return;
		UltQteScreen s = current;

		// An open always replaces the tracked screen, even if another session is still showing.
		if (msg.type == 0) {
			UltQteScreen screen = new UltQteScreen(msg.session, msg.name, msg.color, msg.keys, msg.window);
			current = screen;
			mc.m_91152_(screen);
			return;
		}

		// Messages for any session other than the tracked one are ignored.
		if (s == null || s.session != msg.session) return;
		s.lastMsgMs = System.currentTimeMillis();
		switch (msg.type) {
			case 1 -> s.prompt(msg.step, msg.window);
			case 2 -> s.state(msg.step, msg.code);
			case 3 -> s.end(msg.code);
			default -> {}
		}
	}

	private void prompt(int step, int window) {
		// Prompts arriving after the end, or with a step outside the key row, are dropped.
		if (finished || step < 0 || step >= keys.length) return;
		long now = System.currentTimeMillis();
		this.step = step;
		this.prompt = true;
		this.windowTicks = Math.max(1, window);
		this.promptMs = now;
		// Ticks are 50 ms, so a 20-tick window gives a deadline 1000 ms out.
		this.deadlineMs = now + windowTicks * 50L;
		sound(SoundEvents.f_12215_.m_203334_(), 1.6f, 0.5f);
	}

	private void state(int step, byte code) {
		long now = System.currentTimeMillis();
		feedback = code;
		feedbackMs = now;
		// A knockout is not written into results; moving step past the last key hides the prompt
		// box and the next-key cue and lets the finisher banner show.
		if (code == 5) {
			// Knockout: the sequence is over, close shortly.
			prompt = false;
			this.step = keys.length;
			finish(now + 700L);
			return;
		}
		// An out-of-range step still flashes feedback but records nothing.
		if (step >= 0 && step < results.length) results[step] = code;

		switch (code) {
			case 1 -> {
				sound(SoundEvents.f_11871_, 1.8f, 0.6f);
				sound(SoundEvents.f_144243_, 1.5f, 0.6f);
				if (GalaxyConfig.client().uiScreenFlash) UiFxClient.flash(0.12f, 2);
			}
			case 2 -> sound(SoundEvents.f_11871_, 1.35f, 0.45f);
			case 3, 4 -> {
				shakeUntilMs = now + 350L;
				sound(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.8f);
			}
			default -> {}
		}

		// Advance on a hit (codes 1 and 2); a miss keeps the current step.
		if (code == 1 || code == 2) {
			prompt = false;
			// The next step comes from the server's step index, not the local one.
			this.step = step + 1;
			if (this.step >= keys.length) {
				// Every key was hit.
				sound(SoundEvents.f_11739_, 1.4f, 0.8f);
				finish(now + 650L);
			}
		}
	}

	private void end(byte code) {
		result = code;
		prompt = false;
		long now = System.currentTimeMillis();
		// Code 0 closes after 700 ms, code 3 at once, any other within 300 ms. Because finish
		// keeps the earlier time, a close already scheduled is never pushed later.
		long wait = code == 0 ? now + 700L
				: code == 3 ? now : Math.min(closeAtMs, now + 300L);
		finish(wait);
	}

	private void finish(long closeAt) {
		finished = true;
		// The close time can only move earlier.
		closeAtMs = Math.min(closeAtMs, closeAt);
	}

	private void captureHeldKeys() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.m_91268_() == null) return;
		long window = mc.m_91268_().m_85439_();
		for (int k : new int[]{GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT,
				GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_LEFT}) {
			// Both the raw arrow keys and whatever keys the movement bindings use are captured.
			if (InputConstants.m_84830_(window, k)) staleKeys.add(k);
		}
		for (KeyMapping m : new KeyMapping[]{mc.f_91066_.f_92085_, mc.f_91066_.f_92088_,
				mc.f_91066_.f_92087_, mc.f_91066_.f_92086_}) {
			InputConstants.Key key = m.getKey();
			// Only keyboard keys with a non-negative code can be polled here.
			if (key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() >= 0
					&& InputConstants.m_84830_(window, key.m_84873_())) {
				staleKeys.add(key.m_84873_());
			}
		}
	}

	@Override
	public void m_86600_() {
		long now = System.currentTimeMillis();
		// Close once the scheduled close time has passed.
		if (now >= closeAtMs) {
			// Marking finished first means the close below does not tell the server the player
			// left.
			finished = true;
			m_7379_();
			return;
		}
		// Silence timeout: window plus 6 s while prompting (20 ticks gives 7000 ms), otherwise 20
		// s. It applies only before the end, after which closeAtMs governs.
		if (!finished && now - lastMsgMs > (prompt ? windowTicks * 50L + 6000L : 20_000L)) {
			// finished is still false here, so closing sends the leave message.
			m_7379_(); // no server message for too long
			return;
		}
		// Keys released since open stop being ignored.
		if (!staleKeys.isEmpty()) {
			// Held keys are polled every tick as well as cleared by the release handler.
			long window = Minecraft.m_91087_().m_91268_().m_85439_();
			staleKeys.removeIf(k -> !InputConstants.m_84830_(window, k));
		}
	}

	@Override
	public void m_7861_() {
		// Every normal ending sets finished first, so the leave message goes out only for early
		// exits: Escape or the silence timeout.
		if (!finished) {
			finished = true;
			// Tell the server the player left the sequence.
			RealmNetwork.sendToServer(new UltQteC2S(session, step, (byte) -1));
		}
		// A newer screen opened by a later message stays tracked.
		if (current == this) current = null;
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public boolean m_6913_() {
		return false; // escape is handled in the key handler
	}

	@Override
	public void m_280273_(GuiGraphics g) {
		// No dimmed background behind the sequence.
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			m_7379_();
			return true;
		}
		// Once finished, every key is swallowed. The key that sent a press is ignored until
		// released, so holding it cannot answer the next step.
		if (finished || keyCode == heldKey || staleKeys.contains(keyCode)) return true;
		int dir = ClashScreen.direction(keyCode, scanCode);
		if (dir < 0) return true; // ignore other keys; the timer keeps running
		// One press per step: further presses during the same step are ignored.
		if (!prompt || step >= keys.length || pressedStep == step) return true;

		RealmNetwork.sendToServer(new UltQteC2S(session, step, (byte) dir));
		heldKey = keyCode;
		pressedStep = step;
		// Local guess used only for the frame color; the server sends the actual verdict.
		pressedRight = dir == keys[step];
		if (pressedRight) sound(SoundEvents.f_12316_, 1.2f, 0.35f);
		return true;
	}

	@Override
	public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == heldKey) heldKey = -1;
		staleKeys.remove(keyCode);
		return true;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		long now = System.currentTimeMillis();
		Font font = f_96547_;
		int w = f_96543_;
		int h = f_96544_;
		int cx = w / 2;

		// Fades over the last 350 ms before the close time; a close scheduled for now fades to 0
		// at once.
		float fade = finished ? Mth.m_14036_((closeAtMs - now) / 350f, 0f, 1f) : 1f;
		float in = RadarArt.ease(Mth.m_14036_((now - openedMs) / 220f, 0f, 1f));
		float alpha = Math.min(in, fade);
		if (alpha <= 0.02f) return; // fully faded out

		// ── Kicker + the name, scaling in from slightly oversized ──
		int top = 14;
		Component kicker = Component.m_237115_("evsatec.ult.qte.title");
		int ka = Mth.m_14045_((int) (alpha * 220), 8, 255);
		g.m_280653_(font, kicker, cx, top, (ka << 24) | (RadarArt.mix(color, 0xFFFFFFFF, 0.45f) & 0xFFFFFF));

		Component title = Component.m_237113_(ServerText.str(name)).m_130938_(st -> st.m_131136_(true));
		// Title scaled to fit 80% of the width, capped at 2.2. For example, w=400 and a title 100
		// wide gives 3.2, capped to 2.2.
		float ts = Math.min(2.2f, (w * 0.8f) / Math.max(1, font.m_92852_(title)));
		// The title starts at 1.35x and settles to 1x as the 220 ms intro completes.
		float pop = 1f + 0.35f * (1f - in);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(cx, top + 12, 0);
		g.m_280168_().m_85841_(ts * pop, ts * pop, 1f);
		g.m_280653_(font, title, 0, 0, (Mth.m_14045_((int) (alpha * 255), 8, 255) << 24) | (color & 0xFFFFFF));
		g.m_280168_().m_85849_();

		int lineHalf = (int) (Math.min(w * 0.30f, 160f) * in);
		int lineY = top + 14 + (int) (9 * ts) + 2;
		if (lineHalf > 0) g.m_280509_(cx - lineHalf, lineY, cx + lineHalf, lineY + 1, (ka << 24) | (color & 0xFFFFFF));

		// ── The prompt box, or the next-key cue ──
		int bigY = (int) (h * 0.60f);
		if (prompt && !finished && step < keys.length) {
			renderPrompt(g, font, cx, bigY, now);
		} else if (!finished && step < keys.length) {
			// Between steps: quiet "next" cue.
			renderNext(g, font, cx, bigY, now, alpha);
		}

		// ── Feedback word ──
		renderFeedback(g, font, cx, bigY + 46, now);

		// ── The finisher banner ──
		if (finished && result < 0 && step >= keys.length) {
			long age = now - feedbackMs;
			// Scales from 3.0 down to 2.0 over 160 ms after the last feedback.
			float s = 2.0f + 1.0f * Math.max(0f, 1f - (age / 160f));
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(cx, bigY - 8, 0);
			g.m_280168_().m_85841_(s, s, 1f);
			boolean blink = (now / 80) % 2 == 0;
			g.m_280653_(font, Component.m_237115_("evsatec.ult.qte.finisher"), 0, 0,
					(Mth.m_14045_((int) (alpha * 255), 8, 255) << 24) | ((blink ? 0xFFFFFFFF : GOLD) & 0xFFFFFF));
			g.m_280168_().m_85849_();
		}

		// ── Step pattern: all keys, results filling in ──
		renderRow(g, cx, h - 40, now, alpha);

		g.m_280653_(font, Component.m_237115_("evsatec.ult.qte.hint"), cx, h - 22,
				(Mth.m_14045_((int) (alpha * 200), 8, 255) << 24) | 0x9AA4B2);
	}

	/** The timed box: shake on a miss, slam-in scale, colored countdown bar. */
	private void renderPrompt(GuiGraphics g, Font font, int cx, int cy, long now) {
		boolean pressed = pressedStep == step;
		// Shakes ±4 px for 350 ms after a miss.
		int shake = now < shakeUntilMs ? (int) ((float) Math.sin(now / 12.0) * 4.0f) : 0;
		int box = 46;
		int bx = cx + shake;

		// The box starts at 1.3x and settles over 130 ms.
		float appear = 1.0f + 0.30f * Math.max(0f, 1f - (now - promptMs) / 130f);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(bx, cy, 0);
		g.m_280168_().m_85841_(appear, appear, 1f);

		// Frame: accent/gold blend while waiting, green/red once pressed; drop shadow beneath.
		int border = pressed ? (pressedRight ? GREEN : RED) : RadarArt.mix(color, GOLD, 0.5f);
		g.m_280509_(-box / 2 - 3, -box / 2 - 3, box / 2 + 3, box / 2 + 3, 0xA0000000);
		g.m_280509_(-box / 2 - 2, -box / 2 - 2, box / 2 + 2, box / 2 + 2, border);
		g.m_280509_(-box / 2, -box / 2, box / 2, box / 2, 0xE0101825);

		// The key itself — a shadow arrow offset down-right, plus a white one.
		byte dir = keys[step];
		ClashScreen.drawArrow(g, 1, 1, 8, dir, 0xFF000000, 2.4f);
		ClashScreen.drawArrow(g, 0, 0, 8, dir, 0xFFFFFFFF, 2.4f);
		g.m_280168_().m_85849_();

		// Countdown bar under the box: green → amber → red as it empties.
		float frac = Mth.m_14036_((deadlineMs - now) / (windowTicks * 50.0f), 0f, 1f);
		int barW = box + 30;
		int barY = cy + box / 2 + 7;
		g.m_280509_(bx - barW / 2, barY, bx + barW / 2, barY + 4, 0xC0000000);
		// Above 55% left the bar is green, above 25% amber, otherwise red.
		int timerColor = frac > 0.55f ? GREEN : frac > 0.25f ? 0xFFF2C94C : RED;
		g.m_280509_(bx - barW / 2, barY, bx - barW / 2 + (int) (barW * frac), barY + 4, timerColor);

		g.m_280137_(font, (step + 1) + " / " + keys.length, bx, cy - box / 2 - 14, 0xFFDDE6F5);
	}

	/** Between steps: a dim preview of the upcoming key. */
	private void renderNext(GuiGraphics g, Font font, int cx, int cy, long now, float alpha) {
		int a = Mth.m_14045_((int) (alpha * (110f)), 8, 255);
		int box = 30;
		g.m_280509_(cx - box / 2, cy - box / 2, cx + box / 2, cy + box / 2,
				(Mth.m_14045_((int) (alpha * 90), 0, 255) << 24) | 0x101825);
		ClashScreen.drawArrow(g, cx, cy, 8, keys[step], (a << 24) | 0xFFFFFF, 1.5f);
		g.m_280653_(font, Component.m_237115_("evsatec.ult.qte.ready"), cx, cy + box / 2 + 6,
				(a << 24) | 0xDDE6F5);
	}

	private void renderFeedback(GuiGraphics g, Font font, int cx, int y, long now) {
		long age = now - feedbackMs;
		// Each verdict shows for 650 ms.
		if (feedback == 0 || age > 650L) return;

		String key;
		int col;
		switch (feedback) {
			case 1 -> { key = "evsatec.clash.perfect"; col = 0xFFD34D; }
			case 2 -> { key = "evsatec.clash.good"; col = 0x55E07A; }
			case 5 -> { key = "evsatec.ult.qte.ko"; col = 0xFFD34D; }
			case 3 -> { key = "evsatec.clash.wrong"; col = 0xEB5757; }
			// Code 4 and any unknown code show as late.
			default -> { key = "evsatec.clash.late"; col = 0xEB5757; }
		}
		int a = Mth.m_14045_((int) (255f * (1f - age / 650f)), 8, 255);
		float s = 1.7f + 0.5f * Math.max(0f, 1f - age / 120f);
		g.m_280168_().m_85836_();
		// Drifts up about 1 px per 60 ms while fading.
		g.m_280168_().m_252880_(cx, y - (age / 60f), 0);
		g.m_280168_().m_85841_(s, s, 1f);
		g.m_280653_(font, Component.m_237115_(key), 0, 0, (a << 24) | col);
		g.m_280168_().m_85849_();
	}

	/** The full key row, colored by each step's result. */
	private void renderRow(GuiGraphics g, int cx, int cy, long now, float alpha) {
		int n = keys.length;
		if (n == 0) return;
		// Spacing clamped to 16–30 px. For example, w=400 and n=8 gives 45, clamped to 30.
		int gap = Math.min(30, Math.max(16, (f_96543_ - 40) / Math.max(1, n)));
		int left = cx - gap * (n - 1) / 2;
		for (int i = 0; i < n; i++) {
			// Keys slide in one after another, each starting 35 ms after the previous and taking
			// 160 ms.
			float in = Mth.m_14036_((now - openedMs - i * 35L) / 160f, 0f, 1f);
			if (in <= 0f) continue;
			int x = left + i * gap;
			int yOff = (int) ((1f - RadarArt.ease(in)) * 14f);

			int color;
			byte r = results[i];
			boolean current = i == step && !finished;
			if (r == 1) color = GOLD;
			else if (r == 2) color = GREEN;
			else if (r == 3 || r == 4) color = RED;
			else if (current) color = prompt && (now / 150) % 2 == 0 ? GOLD : 0xFFFFFFFF;
			else color = 0x70FFFFFF;
			// Scales the color's own alpha, so dim keys at 0x70 stay dimmer than lit ones.
			color = (Mth.m_14045_((int) (((color >>> 24) & 0xFF) * alpha), 8, 255) << 24) | (color & 0x00FFFFFF);

			float scale = current ? 1.15f : 0.85f;
			if (current && prompt) g.m_280509_(x - 11, cy + yOff - 11, x + 11, cy + yOff + 11, 0x40FFD34D);
			ClashScreen.drawArrow(g, x, cy + yOff, 8, keys[i], color, scale);
		}
	}

	private static void sound(SoundEvent event, float pitch, float volume) {
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
	}
}
