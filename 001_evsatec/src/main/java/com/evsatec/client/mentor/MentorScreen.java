/*
 * Renders a three-page mentoring console from a server-sent NBT snapshot and sends numbered action
 * packets back. The snapshot, notice and chosen tab live in static fields, so they outlast any one
 * screen instance. receive stores each snapshot and either rebuilds the open console or opens a
 * new one. requestOpen asks the server for that first snapshot. Each page is a list of Row objects
 * from studentRows, mentorRows or reqRows, stacked by rows(). Widget setup (m_7856_) and rendering
 * (m_88315_) each rebuild that list from the same snapshot and scroll offset, so buttons land on
 * their drawn rows. A tick poll asks for a refresh every five seconds.
 */
package com.evsatec.client.mentor;

import com.evsatec.mentor.MentorActionC2S;
import com.evsatec.mentor.MentorNetwork;
import com.evsatec.mentor.MentorStateS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

// Mentor Programme console. The server pushes a compound snapshot (MentorStateS2C); the three pages just render it and send actions back. A snapshot with open=true opens the console.
public class MentorScreen extends Screen
{
	/**
	 * ARGB colours: BOX is the translucent panel fill, EDGE the default one-pixel border, GOLD the
	 * accent for titles and highlights.
	 */
	private static final int GOLD = 0xFFFFD34D, BOX = 0xE0141826, EDGE = 0xFF2E3550;

	private static final int TAB_STUDENT = 0, TAB_MENTOR = 1, TAB_REQS = 2;
	/**
	 * Null until the first receive; while null, render shows loading text and setup adds only the
	 * tabs and close button.
	 */
	private static @Nullable CompoundTag view;
	/**
	 * Replaced only when an incoming notice has text, so a snapshot without one keeps the previous
	 * toast and its timestamp.
	 */
	private static Component notice = Component.m_237119_();
	private static boolean noticeGood = true;
	private static long noticeMs;

	/**
	 * -1 means no tab chosen yet; rows() treats it like the requirements page.
	 */
	private static int tab = -1;
	/**
	 * Pixel offset into the page, kept per instance so a newly opened console starts at the top;
	 * clamped by the scroll handler.
	 */
	private int scroll;
	/**
	 * Set at construction, so the first poll happens five seconds after the console opens.
	 */
	private long lastRefresh = System.currentTimeMillis();

	public MentorScreen()
	{
		super(Component.m_237115_("evsatec.mentor.title"));
	}

	// S2C entry: swap the snapshot in and, if requested, open the console.
	public static void receive(MentorStateS2C msg)
	{
		view = msg.view;
		if (!msg.notice.getString().isEmpty())
		{
			notice = msg.notice;
			noticeGood = msg.good;
			MentorScreen.noticeMs = System.currentTimeMillis();
		}
		Minecraft mc = Minecraft.m_91087_();
		// An already open console keeps its tab and scroll and only rebuilds its widgets against
		// the new snapshot; the open flag is then ignored.
		if (mc.f_91080_ instanceof MentorScreen screen)
			screen.m_232761_();
		else if (msg.open)
		{
			if (tab < 0 || msg.open)
				tab = defaultTab(msg.view);
			mc.m_91152_(new MentorScreen());
			mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.0F, 0.9F));
		}
	}

	// The command's request: pull a fresh snapshot, then the state arrives with open.
	public static void requestOpen()
	{
		// Action codes sent from this class: 0 open, 1 refresh, 2 invite, 3 accept, 4 deny, 5
		// leave, 6 dismiss, 7 spend.
		MentorNetwork.sendToServer(new MentorActionC2S((byte) 0, "", 0));
	}

	private static int defaultTab(CompoundTag v)
	{
		// Precedence: having a mentor or a pending invite wins, then having students or being
		// allowed to mentor, else requirements.
		if (v.m_128441_("Student") || v.m_128441_("InviteFrom"))
			return TAB_STUDENT;
		CompoundTag m = v.m_128469_("Mentor");
		// Type 10 asks for compound entries only; a missing Mentor or Students tag reads as empty,
		// so this falls through to CanMentor.
		if (!m.m_128437_("Students", 10).isEmpty() || v.m_128471_("CanMentor"))
			return TAB_MENTOR;
		return TAB_REQS;
	}

	/**
	 * Every row button goes through here, so each click also plays the button sound.
	 */
	private static void send(byte action, String arg, int n)
	{
		MentorNetwork.sendToServer(new MentorActionC2S(action, arg, n));
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.m_203334_(), 1.0F));
	}

	@Override
	public boolean m_7043_()
	{
		// Returning false keeps the game running while the console is open.
		return false;
	}

	private int panelW()
	{
		// Capped at 380 px, with at least 8 px of margin per side on narrow screens; a 300 px
		// screen gives a 284 px panel.
		return Math.min(380, this.f_96543_ - 16);
	}

	private int left()
	{
		// Centres the panel: a 500 px screen with a 380 px panel gives left = 60.
		return (this.f_96543_ - this.panelW()) / 2;
	}

	private int top()
	{
		// Rows start below the title and the tab strip, which sits at y 26–44.
		return 50;
	}

	private int bottom()
	{
		// Leaves 28 px at the bottom for the close button at height-22 and the toast above it.
		return this.f_96544_ - 28;
	}

	@Override
	protected void m_7856_()
	{
		int x = this.left(), w = this.panelW();
		// The three tabs share the width minus two 4 px gaps: w = 380 gives tw = 124, with tabs at
		// x, x+128 and x+256.
		int tw = (w - 8) / 3;
		String[] keys = {"evsatec.mentor.tab.student", "evsatec.mentor.tab.mentor", "evsatec.mentor.tab.reqs"};
		for (int i = 0; i < 3; i++)
		{
			final int t = i;
			Button b = Button.m_253074_(Component.m_237115_(keys[i]).m_130940_(tab == i ? ChatFormatting.GOLD : ChatFormatting.GRAY), pressed ->
			{
				tab = t;
				this.scroll = 0;
				// Rebuilding re-colours the tabs and replaces the row buttons with those of the
				// new page.
				this.m_232761_();
			}).m_252987_(x + i * (tw + 4), 26, tw, 18).m_253136_();
			// The selected tab's button is disabled so it reads as current.
			b.f_93623_ = tab != i;
			this.m_142416_(b);
		}
		this.m_142416_(Button.m_253074_(Component.m_237115_("evsatec.tmenu.close"), pressed -> this.m_7379_())
				.m_252987_(this.f_96543_ / 2 - 40, this.f_96544_ - 22, 80, 18).m_253136_());

		// The current page's row widgets, generated in lockstep with its drawn rows so every button sits exactly on its row.
		CompoundTag v = view;
		if (v == null) return;
		for (Row r : this.rows(v))
		{
			int y = this.top() + r.y - this.scroll;
			// Buttons are drawn after render releases its clip, so a row gets widgets only while
			// its 18 px button band lies wholly inside the window; a half-visible row is drawn
			// clipped but has no buttons.
			if (y < this.top() - 2 || y + 18 > this.bottom()) continue;
			// Button x is measured back from the panel's right edge. Accept (right 136, width 64)
			// spans w-136 to w-72, and deny (right 68) spans w-68 to w-4.
			for (Btn b : r.buttons)
				this.m_142416_(Button.m_253074_(b.label, pressed -> send(b.action, b.arg, b.n))
						.m_252987_(x + w - b.right, y + b.dy, b.width, 16).m_253136_()).f_93623_ = b.active;
		}
	}

	/**
	 * right is the offset of the button's left edge from the panel's right edge, dy its drop
	 * within the row, active whether it can be clicked.
	 */
	private record Btn(Component label, byte action, String arg, int n, int right, int width, int dy, boolean active) {}

	// One scrollable line of the current page: drawn by `draw`, with any row buttons positioned relative to the panel's right edge (see init).
	private static final class Row
	{
		/**
		 * Assigned by rows() as the running total of earlier row heights, before scrolling.
		 */
		int y;
		/**
		 * The slot height including the gap below the drawn box, e.g. a 30 px slot for a 26 px
		 * box.
		 */
		final int h;
		final Drawer draw;
		final List<Btn> buttons = new ArrayList<>();

		Row(int h, Drawer d)
		{
			this.h = h;
			this.draw = d;
		}

		Row btn(Component label, byte action, String arg, int n, int right, int width, int dy, boolean active)
		{
			this.buttons.add(new Btn(label, action, arg, n, right, width, dy, active));
			return this;
		}
	}

	private interface Drawer
	{
		/**
		 * x and y are the row's top-left corner on screen, already shifted by scroll.
		 */
		void draw(GuiGraphics g, Font font, int x, int y, int w);
	}

	private List<Row> rows(CompoundTag v)
	{
		// Any tab value other than 0 or 1, including the initial -1, gives the requirements page.
		List<Row> out = switch (tab)
		{
			case TAB_STUDENT -> this.studentRows(v);
			case TAB_MENTOR -> this.mentorRows(v);
			default -> this.reqRows(v);
		};
		// Stacks the rows: heights 30, 56 give offsets 0 and 30.
		int y = 0;
		for (Row r : out)
		{
			r.y = y;
			y += r.h;
		}
		return out;
	}

	/**
	 * Builds the page's rows again just to total their heights; used for the scroll limit and the
	 * bar.
	 */
	private int contentHeight(CompoundTag v)
	{
		int h = 0;
		for (Row r : this.rows(v))
			h += r.h;
		return h;
	}

	// ---- Page 1: Student ----

	private List<Row> studentRows(CompoundTag v)
	{
		List<Row> out = new ArrayList<>();
		// A pending invite always comes first, with accept (3) and deny (4) buttons.
		if (v.m_128441_("InviteFrom"))
		{
			String from = v.m_128461_("InviteFrom");
			out.add(new Row(30, (g, font, x, y, w) ->
			{
				box(g, x, y, w, 26, GOLD);
				g.m_280614_(font, Component.m_237110_("evsatec.mentor.ui.invite", from).m_130940_(ChatFormatting.YELLOW), x + 6, y + 9, 0xFFFFFF55, false);
			}).btn(Component.m_237115_("evsatec.mentor.btn_accept").m_130940_(ChatFormatting.GREEN), (byte) 3, "", 0, 136, 64, 5, true)
					.btn(Component.m_237115_("evsatec.mentor.btn_deny").m_130940_(ChatFormatting.RED), (byte) 4, "", 0, 68, 64, 5, true));
		}
		// Without a Student entry the page ends after the hint, following any invite row.
		if (!v.m_128441_("Student"))
		{
			int max = v.m_128451_("StudentMaxLevel");
			out.add(new Row(56, (g, font, x, y, w) ->
			{
				g.m_280614_(font, Component.m_237115_("evsatec.mentor.ui.no_mentor").m_130940_(ChatFormatting.WHITE), x + 4, y + 4, 0xFFFFFFFF, false);
				wrap(g, font, Component.m_237110_("evsatec.mentor.ui.no_mentor_hint", max, v.m_128461_("NearMult")), x + 4, y + 18, w - 8, 0xFF9AA3BE);
			}));
			return out;
		}
		CompoundTag s = v.m_128469_("Student");
		out.add(new Row(48, (g, font, x, y, w) ->
		{
			// The border turns green while the mentor is near.
			box(g, x, y, w, 44, s.m_128471_("Near") ? 0xFF4FCF6A : EDGE);
			g.m_280614_(font, Component.m_237115_("evsatec.mentor.ui.your_mentor").m_130940_(ChatFormatting.GRAY), x + 6, y + 5, 0xFF9AA3BE, false);
			g.m_280614_(font, Component.m_237113_(s.m_128461_("Mentor")).m_130940_(ChatFormatting.BOLD), x + 6, y + 17, GOLD, true);
			// Near shows the multiplier; otherwise an online mentor shows the required distance,
			// and an offline one the offline text.
			Component st = s.m_128471_("Near") ? Component.m_237110_("evsatec.mentor.ui.near", v.m_128461_("NearMult"))
					: s.m_128471_("MentorOnline") ? Component.m_237110_("evsatec.mentor.ui.far", v.m_128451_("NearBlocks"))
					: Component.m_237115_("evsatec.mentor.ui.offline");
			g.m_280614_(font, st, x + 6, y + 30, s.m_128471_("Near") ? 0xFF7CFF7C : 0xFFB0B0B0, false);
			Component streak = Component.m_237110_("evsatec.mentor.ui.streak", s.m_128451_("Streak"), s.m_128451_("BestStreak"));
			// Right-aligned by subtracting the text's pixel width.
			g.m_280614_(font, streak, x + w - 6 - font.m_92852_(streak), y + 5, 0xFFFFB13A, false);
		}).btn(Component.m_237115_("evsatec.mentor.btn_leave").m_130940_(ChatFormatting.RED), (byte) 5, "", 0, 76, 70, 24, true));

		// The day_done or today wording, both filled with DailyTp.
		out.add(new Row(14, (g, font, x, y, w) ->
			g.m_280614_(font, Component.m_237110_(s.m_128471_("Done") ? "evsatec.mentor.ui.day_done" : "evsatec.mentor.ui.today", s.m_128454_("DailyTp")).m_130940_(ChatFormatting.BOLD),
					x, y + 2, s.m_128471_("Done") ? 0xFF7CFF7C : GOLD, false)));
		// One 24 px progress row for each goal compound.
		for (Tag t : s.m_128437_("Goals", 10))
		{
			CompoundTag gl = (CompoundTag) t;
			out.add(new Row(24, (g, font, x, y, w) -> goal(g, font, gl, x, y, w)));
		}
		int next = s.m_128451_("NextMilestone");
		int grad = v.m_128451_("Graduation");
		out.add(new Row(30, (g, font, x, y, w) ->
		{
			// A zero or negative value hides its line, but the row keeps its 30 px.
			if (next > 0)
				g.m_280614_(font, Component.m_237110_("evsatec.mentor.ui.next_milestone", next), x, y + 6, 0xFFB8C0D8, false);
			if (grad > 0)
				g.m_280614_(font, Component.m_237110_("evsatec.mentor.ui.graduation", grad, v.m_128451_("Level")), x, y + 18, 0xFFB8C0D8, false);
		}));
		return out;
	}

	private static void goal(GuiGraphics g, Font font, CompoundTag gl, int x, int y, int w)
	{
		// Need is raised to at least 1 so the ratio never divides by zero; Have 3, Need 0 counts
		// as 3/1 and done.
		long have = gl.m_128454_("Have"), need = Math.max(1L, gl.m_128454_("Need"));
		// Fill fraction, clamped to 0–1: Have 5, Need 20 gives 0.25, so the bar fills a quarter of
		// w-4.
		float k = Mth.m_14036_((float) have / need, 0.0F, 1.0F);
		boolean done = have >= need;
		Component label = Component.m_237110_("evsatec.mentor.goal." + gl.m_128461_("Type"), need);
		g.m_280614_(font, label, x + 2, y + 1, done ? 0xFF7CFF7C : 0xFFFFFFFF, false);
		// Overshoot is capped in the text: Have 25, Need 20 shows 20 / 20.
		String num = Math.min(have, need) + " / " + need;
		g.m_280056_(font, num, x + w - 2 - font.m_92895_(num), y + 1, 0xFFB8C0D8, false);
		g.m_280509_(x + 2, y + 12, x + w - 2, y + 18, 0xFF0B0E18);
		g.m_280509_(x + 2, y + 12, x + 2 + (int) ((w - 4) * k), y + 18, done ? 0xFF4FCF6A : 0xFFFFB13A);
	}

	// ---- Page 2: Mentor ----

	private List<Row> mentorRows(CompoundTag v)
	{
		List<Row> out = new ArrayList<>();
		CompoundTag m = v.m_128469_("Mentor");
		boolean can = v.m_128471_("CanMentor");
		ListTag students = m.m_128437_("Students", 10);

		out.add(new Row(30, (g, font, x, y, w) ->
		{
			box(g, x, y, w, 26, GOLD);
			g.m_280614_(font, Component.m_237110_("evsatec.mentor.ui.points", m.m_128451_("Points")).m_130940_(ChatFormatting.BOLD), x + 6, y + 4, GOLD, true);
			g.m_280614_(font, Component.m_237110_("evsatec.mentor.ui.mentor_stats", students.size(), v.m_128451_("MaxStudents"), m.m_128451_("Graduated"), m.m_128451_("Days")),
					x + 6, y + 15, 0xFFB8C0D8, false);
			Component daily = Component.m_237115_(m.m_128471_("DailyClaimed") ? "evsatec.mentor.ui.daily_claimed" : "evsatec.mentor.ui.daily_open");
			g.m_280614_(font, daily, x + w - 6 - font.m_92852_(daily), y + 4, m.m_128471_("DailyClaimed") ? 0xFF7CFF7C : 0xFFFFB13A, false);
		}));

		// The warning appears only when mentoring is not allowed and there are no students;
		// current students are still listed either way.
		if (!can && students.isEmpty())
			out.add(new Row(30, (g, font, x, y, w) ->
				wrap(g, font, Component.m_237115_("evsatec.mentor.ui.cant_mentor"), x + 4, y + 4, w - 8, 0xFFFF8080)));

		if (!students.isEmpty())
			out.add(header("evsatec.mentor.ui.students"));
		for (Tag t : students)
		{
			CompoundTag st = (CompoundTag) t;
			ListTag goals = st.m_128437_("Goals", 10);
			// Height grows 10 px per goal: two goals give a 50 px slot with a 46 px box.
			out.add(new Row(30 + goals.size() * 10, (g, font, x, y, w) ->
			{
				box(g, x, y, w, 26 + goals.size() * 10, st.m_128471_("Done") ? 0xFF4FCF6A : st.m_128471_("Near") ? 0xFF7CD8FF : EDGE);
				// A negative level drops the suffix.
				String lvl = st.m_128451_("Level") >= 0 ? " · Lv " + st.m_128451_("Level") : "";
				g.m_280614_(font, Component.m_237113_(st.m_128461_("Name") + lvl), x + 6, y + 4, st.m_128471_("Online") ? 0xFFFFFFFF : 0xFF888888, true);
				// The near and done texts are appended only when their flags are set.
				Component info = Component.m_237110_("evsatec.mentor.ui.student_line", st.m_128451_("Streak")).m_7220_(st.m_128471_("Near") ? Component.m_237115_("evsatec.mentor.ui.student_near") : Component.m_237119_())
						.m_7220_(st.m_128471_("Done") ? Component.m_237115_("evsatec.mentor.ui.student_done") : Component.m_237119_());
				g.m_280614_(font, info, x + 6, y + 15, 0xFF9AA3BE, false);
				int gy = y + 26;
				for (Tag gt : goals)
				{
					CompoundTag gl = (CompoundTag) gt;
					long need = Math.max(1L, gl.m_128454_("Need"));
					float k = Mth.m_14036_((float) gl.m_128454_("Have") / need, 0.0F, 1.0F);
					Component name = Component.m_237110_("evsatec.mentor.goal." + gl.m_128461_("Type"), need);
					g.m_280614_(font, name, x + 8, gy, 0xFFB8C0D8, false);
					// Each goal bar runs from mid-panel to 8 px before the right edge.
					int bx = x + w / 2;
					g.m_280509_(bx, gy + 2, x + w - 8, gy + 7, 0xFF0B0E18);
					g.m_280509_(bx, gy + 2, bx + (int) ((x + w - 8 - bx) * k), gy + 7, k >= 1.0F ? 0xFF4FCF6A : 0xFFFFB13A);
					gy += 10;
				}
			}).btn(Component.m_237115_("evsatec.mentor.btn_dismiss").m_130940_(ChatFormatting.RED), (byte) 6, st.m_128461_("Id"), 0, 72, 66, 4, true));
		}

		ListTag masters = m.m_128437_("Masters", 10);
		if (!masters.isEmpty())
		{
			out.add(header("evsatec.mentor.ui.spend"));
			// One rate is shown on every spend button. Each spend sends action 7 with the master's
			// Id and n = 1, and is enabled only while Points is above zero.
			int rate = m.m_128451_("Rate");
			for (Tag t : masters)
			{
				CompoundTag mm = (CompoundTag) t;
				out.add(new Row(20, (g, font, x, y, w) ->
					g.m_280614_(font, Component.m_237110_("evsatec.mentor.ui.master_row", mm.m_128461_("Name"), mm.m_128451_("Rank"), mm.m_128451_("Points")),
							x + 4, y + 5, 0xFFFFFFFF, false))
					.btn(Component.m_237110_("evsatec.mentor.btn_spend", rate).m_130940_(ChatFormatting.GOLD), (byte) 7, mm.m_128461_("Id"), 1, 82, 76, 1, m.m_128451_("Points") > 0));
			}
		}

		ListTag cands = v.m_128437_("Candidates", 10);
		// Candidates are listed only when mentoring is allowed; an empty list shows the level and
		// gap rule instead.
		if (can)
		{
			out.add(header("evsatec.mentor.ui.candidates"));
			if (cands.isEmpty())
				out.add(new Row(28, (g, font, x, y, w) -> wrap(g, font,
					Component.m_237110_("evsatec.mentor.ui.no_candidates", v.m_128451_("StudentMaxLevel"), v.m_128451_("Gap")), x + 4, y + 2, w - 8, 0xFF888888)));
			for (Tag t : cands)
			{
				CompoundTag c = (CompoundTag) t;
				out.add(new Row(20, (g, font, x, y, w) ->
					g.m_280614_(font, Component.m_237113_(c.m_128461_("Name") + " · Lv " + c.m_128451_("Level")), x + 4, y + 5, 0xFFFFFFFF, false))
					.btn(Component.m_237115_("evsatec.mentor.btn_invite").m_130940_(ChatFormatting.GREEN), (byte) 2, c.m_128461_("Id"), 0, 82, 76, 1, true));
			}
		}
		return out;
	}

	// ---- Page 3: Requirements ----

	private List<Row> reqRows(CompoundTag v)
	{
		List<Row> out = new ArrayList<>();
		boolean can = v.m_128471_("CanMentor");
		out.add(new Row(18, (g, font, x, y, w) ->
			g.m_280614_(font, Component.m_237115_(can ? "evsatec.mentor.ui.can_mentor" : "evsatec.mentor.ui.reqs_title").m_130940_(ChatFormatting.BOLD),
					x, y + 4, can ? 0xFF7CFF7C : GOLD, false)));
		for (Tag t : v.m_128437_("Reqs", 10))
		{
			CompoundTag r = (CompoundTag) t;
			out.add(new Row(18, (g, font, x, y, w) ->
			{
				boolean ok = r.m_128471_("Ok");
				g.m_280056_(font, ok ? "✔" : "✖", x + 4, y + 4, ok ? 0xFF7CFF7C : 0xFFFF6060, false);
				// Key is itself a translation key, formatted with Need; Have is shown as raw text
				// on the right.
				g.m_280614_(font, Component.m_237110_(r.m_128461_("Key"), r.m_128461_("Need")), x + 18, y + 4, 0xFFFFFFFF, false);
				String have = r.m_128461_("Have");
				g.m_280056_(font, have, x + w - 4 - font.m_92895_(have), y + 4, ok ? 0xFF7CFF7C : 0xFFFFB13A, false);
			}));
		}
		out.add(header("evsatec.mentor.ui.how"));
		// Five fixed explanation paragraphs, how1 to how5, each in a 30 px slot and filled with
		// the multiplier and graduation level.
		for (int i = 1; i <= 5; i++)
		{
			final int k = i;
			out.add(new Row(30, (g, font, x, y, w) -> wrap(g, font, Component.m_237110_("evsatec.mentor.ui.how" + k,
					v.m_128461_("NearMult"), v.m_128451_("Graduation")), x + 4, y + 2, w - 8, 0xFFB8C0D8)));
		}
		return out;
	}

	/**
	 * Section header: bold gold text with a faint underline at y+14, inside a 16 px slot.
	 */
	private static Row header(String key)
	{
		return new Row(16, (g, font, x, y, w) ->
		{
			g.m_280614_(font, Component.m_237115_(key).m_130940_(ChatFormatting.BOLD), x, y + 5, GOLD, false);
			g.m_280509_(x, y + 14, x + w, y + 15, 0x60FFD34D);
		});
	}

	// ---- Frame ----

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta)
	{
		CompoundTag v = view;
		if (v == null) return false;
		// Scroll limit: with content 500 and screen height 300, the window is 222 and the max is
		// 278; content shorter than the window gives 0.
		int max = Math.max(0, this.contentHeight(v) - (this.bottom() - this.top()));
		int before = this.scroll;
		// Each wheel step of 1 moves 16 px, and a positive delta scrolls up.
		this.scroll = Mth.m_14045_(this.scroll - (int) (delta * 16), 0, max);
		// Rebuilds only when the offset changed, so buttons follow their rows.
		if (before != this.scroll)
			this.m_232761_();
		// Claims the scroll even at a limit.
		return true;
	}

	@Override
	public void m_86600_()
	{
		// Poll for a fresh snapshot while open.
		long now = System.currentTimeMillis();
		// Action 1 asks for a refresh; the reply comes back through receive, which rebuilds the
		// open console.
		if (now - this.lastRefresh > 5000L)
		{
			this.lastRefresh = now;
			MentorNetwork.sendToServer(new MentorActionC2S((byte) 1, "", 0));
		}
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick)
	{
		g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xE8080A12, 0xF0100814);
		Font font = this.f_96547_;
		g.m_280168_().m_85836_();
		// Title centred on screen at 1.4x scale; the push and pop keep the transform away from
		// later drawing.
		g.m_280168_().m_252880_(this.f_96543_ / 2.0F, 7.0F, 0.0F);
		g.m_280168_().m_85841_(1.4F, 1.4F, 1.0F);
		Component title = Component.m_237115_("evsatec.mentor.title").m_130940_(ChatFormatting.BOLD);
		g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, GOLD, true);
		g.m_280168_().m_85849_();

		CompoundTag v = view;
		int x = this.left(), w = this.panelW();
		if (v == null)
		{
			Component none = Component.m_237115_("evsatec.tmenu.loading");
			g.m_280614_(font, none, (this.f_96543_ - font.m_92852_(none)) / 2, this.f_96544_ / 2, 0xFFAAAAAA, false);
		}
		else
		{
			// Clips rows to the panel plus a 2 px margin, from top-2 down to bottom.
			g.m_280588_(x - 2, this.top() - 2, x + w + 2, this.bottom());
			for (Row r : this.rows(v))
			{
				int y = this.top() + r.y - this.scroll;
				// Skips rows lying wholly outside the visible band.
				if (y + r.h < this.top() - 2 || y > this.bottom()) continue;
				r.draw.draw(g, font, x, y, w);
			}
			// The clip is released before the widgets draw, so the tabs and close button are not
			// cut off.
			g.m_280618_();

			// Scroll bar.
			int max = this.contentHeight(v) - (this.bottom() - this.top());
			if (max > 0)
			{
				// Bar length follows the visible share of the content: window 222, content 500
				// gives 222*222/500 = 98, never less than 12.
				int bar = Math.max(12, (this.bottom() - this.top()) * (this.bottom() - this.top()) / Math.max(1, this.contentHeight(v)));
				// Bar position follows scroll/max: scroll 139 of 278 puts it at top + (222-98)*0.5
				// = top + 62.
				int by = this.top() + (int) ((this.bottom() - this.top() - bar) * ((float) this.scroll / max));
				g.m_280509_(x + w + 3, by, x + w + 5, by + bar, 0x80FFD34D);
			}
		}
		// Widgets are drawn after the panel, so buttons sit on top of their rows.
		super.m_88315_(g, mouseX, mouseY, partialTick);

		// Notice toast, shown for four seconds after it arrives.
		long age = System.currentTimeMillis() - noticeMs;
		// The initial empty notice never shows, whatever its timestamp.
		if (age < 4000 && !notice.getString().isEmpty())
		{
			int nw = font.m_92852_(notice) + 12;
			g.m_280509_(this.f_96543_ / 2 - nw / 2, this.f_96544_ - 44, this.f_96543_ / 2 + nw / 2, this.f_96544_ - 30, 0xD0101420);
			g.m_280653_(font, notice, this.f_96543_ / 2, this.f_96544_ - 41, noticeGood ? 0xFF7CFF7C : 0xFFFF7070);
		}
	}

	private static void wrap(GuiGraphics g, Font font, Component text, int x, int y, int w, int color)
	{
		int yy = y;
		// Splits the text to width w and steps 10 px per line.
		for (FormattedCharSequence line : font.m_92923_(text, w))
		{
			g.m_280649_(font, line, x, yy, color, false);
			yy += 10;
		}
	}

	private static void box(GuiGraphics g, int x, int y, int w, int h, int edge)
	{
		// Fills the box, then draws four one-pixel edges in the given colour.
		g.m_280509_(x, y, x + w, y + h, BOX);
		g.m_280509_(x, y, x + w, y + 1, edge);
		g.m_280509_(x, y + h - 1, x + w, y + h, edge);
		g.m_280509_(x, y, x + 1, y + h, edge);
		g.m_280509_(x + w - 1, y, x + w, y + h, edge);
	}
}
