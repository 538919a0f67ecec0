package com.evsatec.client.hud;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.DisplayConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.BoardS2C;
import com.evsatec.util.Markup;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the board HUD.
 *
 * <p>It draws the board sent by the server in place of the vanilla sidebar. When the server sends
 * nothing, the vanilla sidebar can be restyled instead: the same texts, in this mod's panel look.</p>
 *
 * <p>The overlay's x and y are 0..1 fractions of the free space, so the position survives any
 * resolution.</p>
 *
 * <p>In the chat the board can be dragged, scaled with the mouse wheel and minimized with its
 * button; {@link BoardEditScreen} is opened with the {@code board} client command.</p>
 */
@SuppressWarnings("removal")
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BoardClient {

	public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
			render(graphics, width, height);

	public static final KeyMapping KEY = new KeyMapping(
			"key.evsatec.board", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.evsatec");

	private static final int MARGIN = 2;
	private static final int TITLE_H = 15;
	private static final int BUTTON = 7;

	@Nullable
	private static BoardS2C server;
	/** Look of {@link #server}, built once per arriving message instead of once per frame. */
	@Nullable
	private static PanelRenderer.Look serverLook;
	@Nullable
	private static Placed placed;
	/** Millis of the last frame the board was drawn. */
	private static long drawnMs;
	private static long ticks;
	private static boolean dragging;
	private static double dragDX, dragDY;
	/** Ticks until the editor opens after the command. */
	private static int openEditorIn;
	@Nullable
	private static String[][] serverParts;
	@Nullable
	private static BoardS2C serverPartsFor;
	@Nullable
	private static Model serverModel;
	/** What {@link #serverModel} was built from; the model is rebuilt only when a text changed. */
	@Nullable
	private static BoardS2C serverModelMsg;
	private static Component[] serverModelTexts = new Component[0];

	private static ClientConfig.Board cfg() { return GalaxyConfig.client().board; }

	/** One scoreboard board ready to be drawn: the text and the look of the box. */
	record Model(Component title, List<Component[]> lines, PanelRenderer.Look look) {}

	/** Result of placing the board on the screen; what is used to detect interaction with it. */
	record Placed(int x, int y, int w, int h, int fullH, float scale, int buttonX, int buttonY) {

		boolean contains(double mx, double my) {

			// h is the title height while minimized, so then only the title strip counts as the
			// board.
			return mx >= x && mx < x + w * scale && my >= y && my < y + h * scale;
		}

		boolean onButton(double mx, double my) {

			double bx = x + buttonX * scale, by = y + buttonY * scale;
			// The hit area is the button widened by 2 on each side. The leading 2 is in screen
			// pixels and the trailing 2 in board units.
			return mx >= bx - 2 && mx < bx + (BUTTON + 2) * scale && my >= by - 2 && my < by + (BUTTON + 2) * scale;
		}
	}

	private BoardClient() {}

	// Server side

	public static void onServer(BoardS2C msg) {

		// An invisible message clears the board. serverModel is left as is, but model() rebuilds
		// whenever serverModelMsg differs from the current message.
		server = msg.visible ? msg : null;
		serverLook = msg.visible ? PanelRenderer.look(msg.style) : null;
		serverParts = msg.visible ? split(msg) : null;
		serverPartsFor = msg.visible ? msg : null;
	}

	private static String[][] split(BoardS2C msg) {

		String[][] parts = new String[msg.lines.size()][];
		for (int i = 0; i < parts.length; i++) parts[i] = Markup.splitRight(msg.lines.get(i));
		return parts;
	}

	// Drawing models

	/**
	 * The board to draw: the server's board if one is shown, otherwise the restyled vanilla sidebar
	 * when that is enabled. The server model is reused while its texts and look stay the same.
	 */
	@Nullable
	static Model model() {

		Minecraft mc = Minecraft.m_91087_();
		BoardS2C msg = server;
		if (msg != null && serverLook != null) {

			String[][] split = serverParts;
			// onServer normally fills these already; this only catches a message whose parts were
			// never split.
			if (split == null || serverPartsFor != msg) {
				split = split(msg);
				serverParts = split;
				serverPartsFor = msg;
			}

			Component title = Component.m_237119_();
			if (!msg.title.isEmpty()) {

				// Integer division comes before the modulo, and the max guards against a zero or
				// negative frame length. For example, 17 ticks at 5 ticks per frame with 3 frames
				// gives 17 / 5 = 3 and 3 % 3 = 0, the first frame. The title is non-empty here, so
				// the modulo never divides by zero.
				int frame = (int) (ticks / Math.max(1, msg.titleFrameTicks) % msg.title.size());
				title = HudText.get(msg.title.get(frame));
			}

			// Slot 0 holds the title and line i uses slots 1 + 2i and 2 + 2i, so 3 lines need 7
			// slots. The array is reused in place while the line count stays the same.
			Component[] texts = serverModelTexts.length == 1 + 2 * split.length
					? serverModelTexts : new Component[1 + 2 * split.length];
			// This must be evaluated before texts[0] is overwritten. The comparisons are by
			// reference, so the cached model survives only when HudText.get returns the very same
			// instances as last frame.
			boolean same = serverModel != null && serverModelMsg == msg && texts == serverModelTexts && texts[0] == title;
			texts[0] = title;
			for (int i = 0; i < split.length; i++) {

				Component left = HudText.get(split[i][0]);
				Component right = split[i][1] == null ? null : HudText.get(split[i][1]);
				if (texts[1 + 2 * i] != left || texts[2 + 2 * i] != right) same = false;
				texts[1 + 2 * i] = left;
				texts[2 + 2 * i] = right;
			}
			// A new look for the same message also forces a rebuild.
			if (same && serverModel.look() == serverLook) return serverModel;

			List<Component[]> lines = new ArrayList<>(split.length);
			for (int i = 0; i < split.length; i++) lines.add(new Component[]{texts[1 + 2 * i], texts[2 + 2 * i]});
			Model model = new Model(title, lines, serverLook);

			serverModel = model;
			serverModelMsg = msg;
			serverModelTexts = texts;
			return model;
		}

		if (cfg().restyleVanilla && mc.f_91073_ != null && mc.f_91074_ != null) {

			Objective objective = vanillaObjective();
			if (objective == null) return null;

			Scoreboard scoreboard = objective.m_83313_();
			// Entries starting with '#' are hidden; only the last 15 are shown, newest at the top.
			List<Score> scores = new ArrayList<>();
			for (Score score : scoreboard.m_83498_(objective)) {
				if (score.m_83405_() != null && !score.m_83405_().startsWith("#")) scores.add(score);
			}
			if (scores.size() > 15) scores = scores.subList(scores.size() - 15, scores.size());

			List<Component[]> lines = new ArrayList<>(scores.size());
			for (int i = scores.size() - 1; i >= 0; i--) {

				Score score = scores.get(i);
				PlayerTeam team = scoreboard.m_83500_(score.m_83405_());
				Component name = PlayerTeam.m_83348_(team, Component.m_237113_(score.m_83405_()));
				Component value = cfg().vanillaScores
						? Component.m_237113_(String.valueOf(score.m_83400_())).m_130940_(ChatFormatting.RED) : null;
				lines.add(new Component[]{name, value});
			}
			return new Model(objective.m_83322_(), lines, vanillaLook());
		}
		return null;
	}

	/** The default visual style in which the vanilla sidebar is restyled. */
	private static PanelRenderer.Look vanillaLook;

	private static PanelRenderer.Look vanillaLook() {

		if (vanillaLook == null) {

			DisplayConfig.PanelStyle style = new DisplayConfig.PanelStyle();
			style.frame = "rounded";
			style.background = "#A00C0C16";
			style.border = "#60FFFFFF";
			style.border2 = "#20FFFFFF";
			style.titleBackground = "#30FFFFFF";
			style.titleBackground2 = "#08FFFFFF";
			style.minWidth = 60;
			vanillaLook = PanelRenderer.look(style);
		}
		return vanillaLook;
	}

	/**
	 * The objective the vanilla sidebar would draw: the slot of the player's team colour first,
	 * then the general sidebar slot.
	 */
	@Nullable
	static Objective vanillaObjective() {

		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
		Scoreboard scoreboard = mc.f_91073_.m_6188_();
		Objective objective = null;
		PlayerTeam team = scoreboard.m_83500_(mc.f_91074_.m_6302_());
		if (team != null) {

			// A negative colour id has no team slot, so only the general sidebar slot is tried.
			int id = team.m_7414_().m_126656_();
			if (id >= 0) objective = scoreboard.m_83416_(3 + id);
		}
		return objective != null ? objective : scoreboard.m_83416_(1);
	}

	// Drawing

	/** Key and result of the last measurement. */
	@Nullable
	private static Model sizedModel;
	@Nullable
	private static Font sizedFont;
	private static boolean sizedUnicode;
	private static int[] sizedValue;

	static int[] size(Model model, Font font) {

		// The unicode font option changes text widths, so it is part of the key.
		boolean unicode = Minecraft.m_91087_().f_91066_.m_231819_().m_231551_();
		// The cache is keyed by identity. An unchanged server board keeps its Model instance and
		// is measured once. The restyled vanilla board is a new Model every call, so it is
		// measured every frame.
		if (model == sizedModel && font == sizedFont && unicode == sizedUnicode && sizedValue != null) return sizedValue;

		int[] size = measure(model, font);
		sizedModel = model;
		sizedFont = font;
		sizedUnicode = unicode;
		sizedValue = size;
		return size;
	}

	private static int[] measure(Model model, Font font) {

		PanelRenderer.Look look = model.look();
		int pad = look.padding;
		// Extra room next to the title for the minimize button.
		int w = Math.max(look.minWidth, font.m_92852_(model.title()) + 2 * pad + 22);
		for (Component[] line : model.lines()) {

			// A gap of 10 separates a name from its right-hand value.
			int lw = font.m_92852_(line[0]) + (line[1] != null ? 10 + font.m_92852_(line[1]) : 0);
			w = Math.max(w, lw + 2 * pad);
		}
		int lineH = 9 + look.lineSpacing;
		// For example, 4 lines with lineSpacing 1, padding 4 and a separator give 15 + 2 + 3 + 4 *
		// 10 + 4 - 1 = 63. The spacing after the last line is dropped.
		int h = TITLE_H + (look.separator ? 2 : 0) + 3 + model.lines().size() * lineH + pad - look.lineSpacing;
		// Width is capped at 420 and height never goes below the title bar.
		return new int[]{Math.min(w, 420), Math.max(h, TITLE_H)};
	}

	/** The position fractions apply to the screen minus the whole, unminimized overlay. */
	static Placed place(Model model, Font font, int screenW, int screenH, ClientConfig.Board cfg) {

		int[] size = size(model, font);
		float scale = Mth.m_14036_(cfg.scale, 0.5F, 2F);
		int fullH = size[1];
		int h = cfg.minimized ? TITLE_H : fullH;
		float sw = size[0] * scale, sh = fullH * scale;
		// The free space uses the full height even when minimized, so toggling keeps the top-left
		// corner in place. For example, screen width 400, scaled width 100 and x 0.5 give 2 + 0.5
		// * (400 - 4 - 100) = 150.
		int x = Math.round(MARGIN + Mth.m_14036_(cfg.x, 0F, 1F) * Math.max(0F, screenW - 2 * MARGIN - sw));
		int y = Math.round(MARGIN + Mth.m_14036_(cfg.y, 0F, 1F) * Math.max(0F, screenH - 2 * MARGIN - sh));
		// The button sits 4 in from the right edge and the top, in unscaled board units.
		return new Placed(x, y, size[0], h, fullH, scale,
				size[0] - BUTTON - 4, 4);
	}

	static void draw(GuiGraphics g, Model model, Placed placed, boolean minimized, boolean editing, float opacity) {

		PanelRenderer.batch(g, () -> drawNow(g, model, placed, minimized, editing, opacity));
	}

	private static void drawNow(GuiGraphics g, Model model, Placed placed, boolean minimized, boolean editing, float opacity) {

		Minecraft mc = Minecraft.m_91087_();
		Font font = mc.f_91062_;
		PanelRenderer.Look look = model.look();
		// Font draws colours whose alpha is below 4 as fully opaque, so the floor keeps a faded
		// board faint instead of solid.
		int alphaByte = Mth.m_14045_((int) (opacity * 255), 4, 255);

		// Every push here must be matched by the pop at the end of the method.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(placed.x(), placed.y(), 0);
		g.m_280168_().m_85841_(placed.scale(), placed.scale(), 1);
		int w = placed.w(), h = minimized ? TITLE_H : placed.fullH();

		PanelRenderer.draw(g, 0, 0, w, h, look, TITLE_H, opacity);

		int tw = font.m_92852_(model.title());
		int titleX = switch (look.titleAlign) {
			case "left" -> look.padding + 1;
			// Room for the button is kept only while editing, since that is the only time it is
			// drawn.
			case "right" -> w - look.padding - tw - (editing ? BUTTON + 4 : 0);
			default -> (w - tw) / 2;
		};
		int tx = titleX, titleY = 3;
		g.m_280614_(font, model.title(), tx, titleY, alphaByte << 24 | 0xFFFFFF, look.shadow);

		if (editing) {

			int bx = placed.buttonX(), by = placed.buttonY();
			// The button background stays translucent, at no more than 0x78 alpha.
			g.m_280509_(bx, by, bx + BUTTON, by + BUTTON, Math.min(alphaByte, 0x78) << 24);
			// "-", with the vertical bar added it becomes "+"
			g.m_280509_(bx + 1, by + 3, bx + BUTTON - 1, by + 4, alphaByte << 24 | 0xFFFFFF);
			if (minimized) {
				g.m_280509_(bx + BUTTON / 2, by + 1, bx + BUTTON / 2 + 1, by + BUTTON - 1, alphaByte << 24 | 0xFFFFFF);
			}
		}

		if (!minimized) {

			int y = TITLE_H;
			if (look.separator) {
				PanelRenderer.separator(g, look.padding, w - look.padding, y, look, opacity);
				y += 2;
			}
			y += 3;
			int lineH = 9 + look.lineSpacing;
			for (Component[] line : model.lines()) {

				g.m_280614_(font, line[0], look.padding, y, alphaByte << 24 | 0xFFFFFF, look.shadow);
				if (line[1] != null)
					g.m_280614_(font, line[1], w - look.padding - font.m_92852_(line[1]), y,
							alphaByte << 24 | 0xFFFFFF, look.shadow);
				y += lineH;
			}
		}

		g.m_280168_().m_85849_();
	}

	// Rendering

	private static void render(GuiGraphics g, int width, int height) {

		Minecraft mc = Minecraft.m_91087_();
		// In every early return, placed is cleared so the mouse handlers see no board and don't
		// react to a stale box.
		if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91080_ instanceof BoardEditScreen) {
			placed = null;
			return;
		}

		Model model = model();
		if (model == null) {
			placed = null;
			return;
		}

		ClientConfig.Board cfg = cfg();
		boolean chat = mc.f_91080_ instanceof ChatScreen;
		// A hidden board only shows, faded, while the chat is open.
		if (cfg.hidden && !chat) {
			placed = null;
			return;
		}

		Placed place = place(model, mc.f_91062_, width, height, cfg);
		placed = place;
		drawnMs = System.currentTimeMillis();
		// Being in the chat counts as editing, which draws the button. A hidden board is drawn at
		// 0.35 opacity.
		draw(g, model, place, cfg.minimized, chat, cfg.hidden ? 0.35F : 1);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {

		if (!event.getOverlay().id().equals(VanillaGuiOverlay.SCOREBOARD.id())) return;
		// The vanilla sidebar is cancelled only when this class draws a board in its place,
		// mirroring the conditions in model().
		if (server != null || (cfg().restyleVanilla && vanillaObjective() != null)) {
			event.setCanceled(true);
		}
	}

	// Interaction with the chat

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {

		if (!(event.getScreen() instanceof ChatScreen)) return;
		// A left click on the button toggles minimized, anywhere else on the board it starts a drag.
		if (event.getButton() != 0 || placed == null || !placed.contains(event.getMouseX(), event.getMouseY())) return;

		ClientConfig.Board cfg = cfg();

		if (placed.onButton(event.getMouseX(), event.getMouseY())) {

			cfg.minimized = !cfg.minimized;
			// Pressing the button also brings a hidden board back.
			if (cfg.hidden) cfg.hidden = false;
			GalaxyConfig.saveClient();
		} else {

			dragging = true;
			// The grab offset is kept so the board does not jump to put its corner under the
			// cursor.
			dragDX = event.getMouseX() - placed.x();
			dragDY = event.getMouseY() - placed.y();
		}
		event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {

		if (!dragging) return;

		if (!(event.getScreen() instanceof ChatScreen)) {
			dragging = false;
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (placed != null)
			moveTo(placed, event.getMouseX() - dragDX, event.getMouseY() - dragDY, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
		event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {

		if (!dragging) return;
		dragging = false;
		GalaxyConfig.saveClient();
		// The release is consumed only in the chat, but the drag ends and is saved on any screen.
		if (event.getScreen() instanceof ChatScreen) event.setCanceled(true);
	}

	/** Closing the chat mid-drag would otherwise leave {@link #dragging} set and the position unsaved. */
	@SubscribeEvent
	public static void onScreenClosing(ScreenEvent.Closing event) {

		if (!dragging) return;
		dragging = false;
		GalaxyConfig.saveClient();
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {

		if (!(event.getScreen() instanceof ChatScreen)) return;
		if (placed == null || !placed.contains(event.getMouseX(), event.getMouseY())) return;

		ClientConfig.Board cfg = cfg();
		// Each wheel notch changes scale by 0.1, within the same 0.5..2 range that place() clamps
		// to.
		cfg.scale = Mth.m_14036_(cfg.scale + (event.getScrollDelta() > 0 ? 0.1f : -0.1f), 0.5f, 2f);
		GalaxyConfig.saveClient();
		event.setCanceled(true);
	}

	/** Shows the hint while the mouse is over the board in the chat. */
	@SubscribeEvent
	public static void onScreenRender(ScreenEvent.Render.Post event) {

		if (!(event.getScreen() instanceof ChatScreen) || dragging) return;
		if (placed == null || !placed.contains(event.getMouseX(), event.getMouseY())) return;

		Minecraft mc = Minecraft.m_91087_();
		event.getGuiGraphics().m_280557_(mc.f_91062_, Component.m_237115_("evsatec.board.hint"), event.getMouseX(), event.getMouseY());
	}

	static void moveTo(Placed placed, double x, double y, int screenW, int screenH) {

		ClientConfig.Board cfg = cfg();
		float sw = placed.w() * placed.scale(), sh = placed.fullH() * placed.scale();
		// This is the inverse of place(). The floor of 1 avoids dividing by zero when the board
		// fills the screen.
		float freeW = Math.max(1, screenW - 2 * MARGIN - sw), freeH = Math.max(1, screenH - 2 * MARGIN - sh);
		cfg.x = Mth.m_14036_((float) ((x - MARGIN) / freeW), 0, 1);
		cfg.y = Mth.m_14036_((float) ((y - MARGIN) / freeH), 0, 1);
	}

	/** Screen box of the board as last drawn (x, y, w, h), or null if not drawn within 500 ms; for the HUD edit mode. */
	public static float[] editBounds() {

		Placed p = placed;
		return p == null || System.currentTimeMillis() - drawnMs >= 500 ? null
				: new float[] {p.x(), p.y(), p.w() * p.scale(), p.h() * p.scale()};
	}

	// Ticking

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event) {

		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();

		// ticks stops while the game is paused, which freezes the title animation.
		if (!mc.m_91104_()) ticks++;

		// Only works without an open screen; a hidden board is shown expanded again.
		while (KEY.m_90859_()) {
			if (mc.f_91080_ == null) {
				ClientConfig.Board cfg = cfg();
				if (cfg.hidden) {
					cfg.hidden = false;
					cfg.minimized = false;
				} else {
					cfg.minimized = !cfg.minimized;
				}
				GalaxyConfig.saveClient();
			}
		}

		/* The command runs from the chat screen, so the editor is opened a few ticks later. */
		if (openEditorIn > 0 && --openEditorIn == 0 && mc.f_91074_ != null) {
			mc.m_91152_(new BoardEditScreen());
		}
	}

	// Client commands

	@SubscribeEvent
	public static void onCommands(RegisterClientCommandsEvent event) {

		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		dispatcher.register(command("board"));
	}

	private static LiteralArgumentBuilder<CommandSourceStack> command(String name) {

		return Commands.m_82127_(name)
				.executes(ctx -> {
					// Two ticks give the chat screen time to close before the editor replaces it.
					openEditorIn = 2;
					return 1;
				});
	}

	// Disconnect

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {

		// Every server-derived cache and the measurement key are reset, so a later connection
		// never reuses a board or size from this one.
		server = null;
		serverLook = null;
		serverParts = null;
		serverPartsFor = null;
		serverModel = null;
		serverModelMsg = null;
		serverModelTexts = new Component[0];
		sizedModel = null;
		sizedValue = null;
		placed = null;
		dragging = false;
		HudText.clear();
	}
}
