package com.evsatec.client.events;

import com.evsatec.client.notify.NoticeLook;
import com.evsatec.client.notify.NotifyClientConfig;
import com.evsatec.client.notify.NotifyHud;
import com.evsatec.client.space.ClientGalaxy;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.events.EventExtras;
import com.evsatec.events.EventView;
import com.evsatec.events.Waypoint;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.PlanetInfo;
import com.evsatec.util.GalaxyColors;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The client HUD panel for the tracked event: its first objective and clock, a
 * waypoint line with a compass, and an optional extras block (phases, bars,
 * ranking).
 */
public final class EventTrackerHud {

	/** Left edge, right edge and bottom edge of the panel last rendered, or null. */
	@Nullable
	private static int[] lastRect;

	private EventTrackerHud() {}

	@Nullable
	public static int[] lastRect() {
		return lastRect;
	}

	public static final IGuiOverlay OVERLAY = (gui, g, partialTick, sw, sh) -> render(g, sw, sh);

	static void render(GuiGraphics g, int screenW, int screenH) {
		// Cleared first so every early return below leaves it null; callers get null whenever the
		// panel was not drawn this frame.
		lastRect = null;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91073_ == null) return;
		// Any open screen other than chat hides the panel.
		if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) return;
		if (!NotifyClientConfig.get().tracker) return;
		EventView v = EventClient.trackedView();
		if (v == null) return;

		Font font = GalaxyUi.font();
		int color = NoticeLook.orElse(v.color(), NoticeLook.typeColor(v.type()));
		// Width is 36% of the screen, clamped to 150..230; a 480px screen gives 172, an 854px
		// screen gives 307, capped to 230.
		int w = Mth.m_14045_((int) (screenW * 0.36f), 150, 230);
		int h = 30;
		int x = (screenW - w) / 2;
		// Directly under the boss bars when any are shown.
		int bossB = NotifyHud.bossBottom();
		int y = bossB > 0 ? bossB + 2 : 4;
		// The extras block may use only the room between the base panel's bottom and the screen's
		// bottom.
		int extraH = layoutExtras(v.extras(), screenH - y - h);
		h += extraH > 0 ? extraH + 4 : 0;
		// Set before drawing, and includes the extras block, so it covers the whole card.
		lastRect = new int[] { x, x + w, y + h };
		GalaxyUi.card(g, x, y, w, h, 0xD80C0C16, GalaxyColors.fade(color, 0.7f));
		g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, color);
		g.m_280480_(NoticeLook.stack(v.icon(), NoticeLook.typeIcon(v.type())), x + 6, y + 7);
		int tx = x + 26;
		// Fixed 24px box for the arrow on the right; the clock is measured.
		int aw2 = 24;
		// Text width is what is left after the 26px icon inset, the arrow box and a 6px margin; w
		// = 200 gives 144.
		int tw = w - (tx - x) - aw2 - 6;

		Component first = EventText.local(v.objective().isEmpty() ? v.title() : v.objective().get(0));
		int left = EventClient.remaining(v);
		// A negative remaining time means the event has no clock, so no width is reserved for it.
		String clock = left >= 0 ? clockText(left) : "";
		int cw = clock.isEmpty() ? 0 : font.m_92895_(clock) + 4;
		GalaxyUi.clipped(g, first, tx, y + 5, tw - cw, 0xFFF2F2F7);
		if (!clock.isEmpty())
			g.m_280056_(font, clock, tx + tw - cw + 4, y + 5, left < 120 ? 0xFFFFD54A : 0xFF8A8AA0, false);

		drawWaypointLine(g, mc, font, v, color, x, y, w, tx, tw, aw2);
		// The extras block starts just below the 30px base panel.
		if (extraH > 0) drawExtras(g, font, v, color, x, y + h - extraH - 3, w, left);
	}

	/** The waypoint line and its compass: distance to the zone edge, or how far off the exact spot you are. */
	private static void drawWaypointLine(GuiGraphics g, Minecraft mc, Font font, EventView v,
			int color, int x, int y, int w, int tx, int tw, int aw2) {
		Waypoint wp = v.waypoint();
		int ax = x + w - aw2 / 2 - 4, ay = y + 15;
		GalaxyUi.card(g, ax - aw2 / 2 + 1, ay - aw2 / 2 + 2, aw2 - 2, aw2 - 4, 0x90000000, GalaxyColors.fade(color, 0.4f));
		if (wp == null) {
			GalaxyUi.clipped(g, Component.m_237115_("evsatec.events.hud.no_wp"), tx, y + 17, tw, 0xFF8A8AA0);
			g.m_280056_(font, "?", ax - font.m_92895_("?") / 2, ay - 4, 0xFF8A8AA0, false);
			return;
		}
		if (!sameWorld(wp)) {
			GalaxyUi.clipped(g, Component.m_237110_("evsatec.events.hud.go_to", EventText.local(wp.label())),
				tx, y + 17, tw, 0xFFFFD54A);
			g.m_280056_(font, "⇄", ax - font.m_92895_("⇄") / 2, ay - 4, 0xFFFFD54A, false);
			return;
		}
		// The 0.5 aims at the block's centre rather than its corner.
		double dx = wp.x() + 0.5 - mc.f_91074_.m_20185_();
		double dz = wp.z() + 0.5 - mc.f_91074_.m_20189_();
		double dist = Math.sqrt(dx * dx + dz * dz);
		// A radius of 0 marks an exact spot, which has no zone to be inside.
		boolean inZone = wp.radius() > 0 && dist <= wp.radius();
		MutableComponent line;
		if (inZone) {
			line = Component.m_237110_("evsatec.events.hud.inside", wp.radius());
		} else if (wp.radius() > 0) {
			line = Component.m_237110_("evsatec.events.hud.zone",
				EventText.blocks(dist - wp.radius()), wp.radius());
		} else {
			// Exact spot: the distance, plus the height difference when it is 6 blocks or more.
			int dy = (int) Math.round(wp.y() - mc.f_91074_.m_20186_());
			line = Component.m_237110_(Math.abs(dy) >= 6 ? "evsatec.events.hud.exact_y" : "evsatec.events.hud.exact",
				EventText.blocks(dist), dy);
		}
		GalaxyUi.clipped(g, line, tx, y + 17, tw, inZone ? 0xFF7CFC72 : 0xFFE8FBFF);
		// An exact spot counts as reached within 3 blocks.
		if (inZone || (wp.radius() == 0 && dist < 3)) {
			// Inside the zone or on the exact spot: a pulsing cross instead of the compass.
			float pulse = 0.5f + 0.5f * Mth.m_14031_(System.currentTimeMillis() / 180f);
			// The pulse runs 0..1, so the cross arms grow from 3 to 7px.
			int s = 3 + Math.round(pulse * 4);
			g.m_280509_(ax - s, ay - 1, ax + s + 1, ay + 1, GalaxyColors.fade(0xFF7CFC72, 0.9f));
			g.m_280509_(ax - 1, ay - s, ax + 1, ay + s + 1, GalaxyColors.fade(0xFF7CFC72, 0.9f));
		} else {
			// Compass: bearing to the target relative to where the player looks.
			double bearing = Math.toDegrees(Math.atan2(-dx, dz));
			float ang = (float) Math.toRadians(Mth.m_14175_(bearing - mc.f_91074_.m_146908_()));
			arrow(g, ax, ay, Mth.m_14031_(ang), -Mth.m_14089_(ang), 8f, color);
		}
	}

	/** The extras block's rows: phase strip, capped value bars, a short ranking, and your own place line. */
	private static final String[] POS = { "1.", "2.", "3.", "4.", "5.", "6.", "7.", "8.", "9.", "10.", "11.", "12." };
	private static boolean rowPhase;
	private static int rowBars, rowRanks;
	private static boolean rowYou;

	/**
	 * Decides which rows the extras block shows and returns its height, or 0 when it
	 * does not fit: rows are dropped, ranking first, until it fits the room left.
	 */
	private static int layoutExtras(EventExtras ex, int room) {
		// These statics also drive drawExtras, so they are reset every call. An empty or unfitting
		// block must not leave the previous frame's rows behind.
		rowPhase = false; rowBars = 0; rowRanks = 0; rowYou = false;
		if (ex.isEmpty()) return 0;
		var cfg = EventFxConfig.get();
		rowPhase = ex.hasPhase() || ex.stopwatchMs() >= 0;
		rowBars = cfg.trackerBars ? ex.bars().size() : 0;
		rowRanks = cfg.trackerRanking ? Math.min(4, ex.ranking().size()) : 0;
		// "Your" line only when the server ranks you and the list does not already say so.
		boolean selfShown = false;
		// Only the rows that will be shown count; a self entry beyond them still gets the "you"
		// line.
		for (int i = 0; i < rowRanks; i++) selfShown |= ex.ranking().get(i).self();
		rowYou = ex.rank() > 0 && !selfShown && cfg.trackerRanking;
		// Keeps 70px spare below, caps the block at 150 and never goes negative; room 200 gives
		// 130.
		int max = Math.max(0, Math.min(room - 70, 150));
		int h = height();
		while (h > max) {
			// Drop order: ranks down to 2, the "you" line, bars down to 2, the remaining ranks,
			// bars down to 1, then the phase strip. The phase strip goes only while a bar is still
			// left.
			if (rowRanks > 2) { rowRanks--; if (ex.ranking().get(rowRanks).self()) rowYou = ex.rank() > 0; }
			else if (rowYou) rowYou = false;
			else if (rowBars > 2) rowBars--;
			else if (rowRanks > 0) rowRanks--;
			else if (rowBars > 1) rowBars--;
			else if (rowPhase && rowBars > 0) rowPhase = false;
			else break;
			h = height();
		}
		// A block that still does not fit is hidden whole, returning 0.
		return h > max ? 0 : h;
	}

	private static int height() {
		// Phase and bar rows are 11px, rank rows 10px plus 3px padding, and the "you" line is
		// 10px, plus 2px overall. Phase + 2 bars + 3 ranks = 11 + 22 + 33 + 2 = 68.
		int h = (rowPhase ? 11 : 0) + rowBars * 11 + (rowRanks > 0 ? rowRanks * 10 + 3 : 0) + (rowYou ? 10 : 0);
		return h <= 0 ? 0 : h + 2;
	}

	private static void drawExtras(GuiGraphics g, Font font, EventView v, int color,
			int x, int y, int w, int overall) {
		EventExtras ex = v.extras();
		int ix = x + 7, iw = w - 12;
		GalaxyUi.separator(g, ix, x + w - 6, y, GalaxyColors.fade(color, 0.45f));
		int cy = y + 3;
		if (rowPhase) {
			// Dots for the phases; the stopwatch, or a phase clock that is not the overall one.
			int dx = ix;
			// At most 6 dots. phaseIndex is 1-based: earlier phases are faded, the current one is
			// full color, later ones are dark.
			int drawn = Math.min(6, ex.phaseCount());
			for (int i = 1; i <= drawn; i++) {
				int c = i < ex.phaseIndex() ? GalaxyColors.fade(color, 0.6f)
					: i == ex.phaseIndex() ? color : 0xFF3A3A50;
				g.m_280509_(dx, cy + 2, dx + 4, cy + 6, c);
				dx += 6;
			}
			if (drawn > 0) dx += 2;
			String right = "";
			int rc = 0xFF8A8AA0;
			long sw = EventClient.stopwatch(v);
			if (sw >= 0) {
				right = stopwatchText(sw);
				rc = 0xFF7FE0FF;
			} else {
				int p = EventClient.phaseRemaining(v);
				// A phase clock within two seconds of the overall one is not shown.
				if (p >= 0 && Math.abs(p - overall) > 2) {
					right = phaseClock(p);
					rc = p < 30 ? 0xFFFFD54A : 0xFF8A8AA0;
				}
			}
			int rw = right.isEmpty() ? 0 : font.m_92895_(right) + 4;
			GalaxyUi.clipped(g, EventText.local(ex.phaseName()), dx, cy, ix + iw - dx - rw,
				GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.35f));
			if (!right.isEmpty()) g.m_280056_(font, right, ix + iw - rw + 4, cy, rc, false);
			cy += 11;
		}
		for (int i = 0; i < rowBars; i++) {
			var b = ex.bars().get(i);
			// The label column takes 38% of the inner width.
			int lw = (int) (iw * 0.38f);
			GalaxyUi.clipped(g, EventText.local(b.label()), ix, cy + 1, lw - 3, 0xFFC8CCDA);
			// The value text is capped at 48px; blank text gives the bar the whole remaining
			// width.
			int vw = EventExtras.blank(b.text()) ? 0 : Math.min(48, font.m_92852_(b.text())) + 4;
			// The bar stays at least 10px wide, even if that pushes the value text past the edge.
			int bx = ix + lw, bw = Math.max(10, iw - lw - vw);
			// A bar uses its own color, falling back to the event's.
			int bc = NoticeLook.orElse(b.color(), color);
			GalaxyUi.bar(g, bx, cy + 2, bw, 6, b.value(), GalaxyColors.lerpArgb(bc, 0xFF000000, 0.35f), bc);
			if (vw > 0) GalaxyUi.clipped(g, b.text(), bx + bw + 4, cy + 1, vw - 4, 0xFFF2F2F7);
			cy += 11;
		}
		if (rowRanks > 0) {
			cy += 1;
			for (int i = 0; i < rowRanks; i++) { drawRank(g, font, ex.ranking().get(i), ix, cy, iw); cy += 10; }
			cy += 2;
		}
		if (rowYou) GalaxyUi.clipped(g, youText(ex), ix, cy, iw, 0xFFFFD54A);
	}

	private static void drawRank(GuiGraphics g, Font font, EventExtras.Rank r, int x, int y, int w) {
		if (r.self()) g.m_280509_(x - 2, y - 1, x + w + 1, y + 10 - 1, 0x30FFFFFF);
		// Positions outside 1..12 are formatted from the number itself.
		String pos = r.position() >= 1 && r.position() <= POS.length ? POS[r.position() - 1] : r.position() + ".";
		int pc = r.color() != 0 ? NoticeLook.orElse(r.color(), 0xFF8A8AA0) : 0xFF8A8AA0;
		g.m_280056_(font, pos, x, y, pc, false);
		int nx = x + 14;
		int vw = Math.min(56, font.m_92852_(r.value()));
		int nameW = w - 14 - vw - 4;
		String name = r.name();
		// Cut so the name plus ".." fits; nameW below the ".." width cuts to nothing.
		if (font.m_92895_(name) > nameW) name = font.m_92834_(name, Math.max(0, nameW - font.m_92895_("..")))
			+ "..";
		g.m_280056_(font, name, nx, y, r.self() ? 0xFFFFE6B0 : 0xFFF2F2F7, false);
		GalaxyUi.clipped(g, r.value(), x + w - vw, y, vw, r.self() ? 0xFFFFE6B0 : 0xFFB8C4D8);
	}

	/** The per-second strings, cached: the tracker repaints every frame and the seconds do not. */
	private static int clockValue = Integer.MIN_VALUE;
	private static String clockString = "";
	private static int phaseValue = Integer.MIN_VALUE;
	private static String phaseString = "";
	private static long watchValue = Long.MIN_VALUE;
	private static String watchString = "";
	@Nullable
	private static EventExtras youFor;
	private static Component youComponent = Component.m_237119_();

	private static String clockText(int seconds) {
		// The MIN_VALUE start makes the first call always format.
		if (seconds != clockValue) {
			clockValue = seconds;
			clockString = EventText.clock(seconds);
		}
		return clockString;
	}

	private static String phaseClock(int seconds) {
		if (seconds != phaseValue) {
			phaseValue = seconds;
			phaseString = EventText.clock(seconds);
		}
		return phaseString;
	}

	private static String stopwatchText(long ms) {
		// Cached per tenth of a second; 83450ms gives 834 tenths, shown as 1:23.4.
		long tenths = ms / 100;
		if (tenths != watchValue) {
			watchValue = tenths;
			long m = tenths / 600, s = (tenths / 10) % 60;
			watchString = "\u23F1 " + m + ":" + (s < 10 ? "0" : "") + s + "." + (tenths % 10);
		}
		return watchString;
	}

	// Cached by extras identity.
	private static Component youText(EventExtras ex) {
		// Compared by identity: only a different extras object rebuilds the line.
		if (youFor != ex) {
			youFor = ex;
			youComponent = EventExtras.blank(ex.score())
				? Component.m_237110_("evsatec.events.hud.you_rank", ex.rank(), ex.ranked())
				: Component.m_237110_("evsatec.events.hud.you_rank_score", ex.rank(), ex.ranked(),
					EventText.local(ex.score()));
		}
		return youComponent;
	}

	public static boolean sameWorld(Waypoint wp) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
		if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(wp.dimension())) return false;
		// Planets can share a dimension: when the waypoint lies on one, the player must
		// also be inside that planet's disc.
		PlanetInfo p = planetAt(wp.dimension(), wp.x(), wp.z());
		// A point on no planet needs only the dimension to match.
		if (p == null) return true;
		double dx = mc.f_91074_.m_20185_() - p.centerX, dz = mc.f_91074_.m_20189_() - p.centerZ;
		// A player exactly on the disc's edge counts as inside.
		return dx * dx + dz * dz <= (double) p.radius * p.radius;
	}

	/** The non-fixed planet in that dimension whose disc contains the point, or null. */
	@Nullable
	public static PlanetInfo planetAt(String dimension, int x, int z) {
		for (GalaxyPlanet pl : ClientGalaxy.planets()) {
			var info = pl.info;
			// Fixed planets are skipped, and the first disc containing the point wins.
			if (info.fixed || !info.dimension.toString().equals(dimension)) continue;
			double dx = x - info.centerX, dz = z - info.centerZ;
			if (dx * dx + dz * dz <= (double) info.radius * info.radius) return info;
		}
		return null;
	}

	/** Horizontal distance to a waypoint in the player's world, or -1 if the player is not in it. */
	public static double distance(Waypoint wp) {
		Minecraft mc = Minecraft.m_91087_();
		// -1 marks a different world, so callers must check for a negative result before using it
		// as a distance.
		if (mc.f_91074_ == null || !sameWorld(wp)) return -1;
		double dx = wp.x() + 0.5 - mc.f_91074_.m_20185_(), dz = wp.z() + 0.5 - mc.f_91074_.m_20189_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Draws a two-triangle arrowhead at (cx, cy) pointing along (dx, dy), size long, in the given color. */
	private static void arrow(GuiGraphics g, float cx, float cy, float dx, float dy, float size, int color) {
		g.m_280262_();
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();
		// Unit perpendicular to the direction, used for the two wings.
		float px = -dy, py = dx;
		float r = ((color >> 16) & 0xFF) / 255f, gg = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Culling is off because the two halves below wind in opposite directions, so one would be
		// dropped.
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder buf = Tesselator.m_85913_().m_85915_();
		buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
		float tipX = cx + dx * size, tipY = cy + dy * size;
		// For size 8: tip 8 ahead, notch 2.8 back, wings 5.6 back and 5.6 to each side.
		float shaftX = cx - dx * size * 0.35f, shaftY = cy - dy * size * 0.35f;
		float l1x = cx - dx * size * 0.7f - px * size * 0.7f, l1y = cy - dy * size * 0.7f - py * size * 0.7f;
		float l2x = cx - dx * size * 0.7f + px * size * 0.7f, l2y = cy - dy * size * 0.7f + py * size * 0.7f;
		// Left half, then right half.
		buf.m_252986_(m, tipX, tipY, 0).m_85950_(r, gg, b, 1f).m_5752_();
		buf.m_252986_(m, l1x, l1y, 0).m_85950_(r * 0.8f, gg * 0.8f, b * 0.8f, 0.95f).m_5752_();
		buf.m_252986_(m, shaftX, shaftY, 0).m_85950_(r * 0.9f, gg * 0.9f, b * 0.9f, 1f).m_5752_();
		buf.m_252986_(m, tipX, tipY, 0).m_85950_(r, gg, b, 1f).m_5752_();
		buf.m_252986_(m, shaftX, shaftY, 0).m_85950_(r * 0.9f, gg * 0.9f, b * 0.9f, 1f).m_5752_();
		buf.m_252986_(m, l2x, l2y, 0).m_85950_(r * 0.8f, gg * 0.8f, b * 0.8f, 0.95f).m_5752_();
		BufferUploader.m_231202_(buf.m_231175_());
		// Restores the cull and blend state changed above.
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
	}
}
