/*
 * Warp browser for the client. It reads the menu snapshot from WarpClient, builds an Entry view
 * model per warp, filters and sorts the entries by tab, category and search text, and paints a
 * page of cards with header, tabs, chips, footer and toasts. Each frame, the render method calls
 * refilter, which rebuilds entries when WarpClient.version() moves and refilters only when an
 * input changes. Painting collects clickable rectangles in frameHits, which are copied into hits
 * when the frame ends, so clicks act on what was drawn. A confirmation modal or the category
 * dropdown takes input through modalHits instead.
 */
package com.evsatec.client.pwarps;

import com.evsatec.client.translate.PlayerText;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.pwarps.WarpActionC2S;
import com.evsatec.pwarps.WarpCategory;
import com.evsatec.pwarps.WarpMenuS2C;
import com.evsatec.pwarps.WarpView;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Warp browser. Single screen, in three moods:
 *
 * <ul>
 * <li><b>Browsing</b> - header, tabs, category filters and a paged grid of
 * cards, paged rather than scrolled.</li>
 * <li><b>Your warps</b> - on the Mine tab the player's own cards show a row
 * of edit/move/delete buttons.</li>
 * <li><b>Confirm</b> - delete / move / paid teleport / admin delete pop a
 * centered modal in the same Galaxy panel styling.</li>
 * </ul>
 *
 * Hit regions are collected per frame into {@link #hits} while rendering and
 * dispatched on click, so the painted geometry and the clickable geometry
 * stay in step.
 */
public class WarpMenuScreen extends Screen implements WarpClient.NoticeTarget {
	// ------------------------------------------------------------------
	// Layout constants
	// ------------------------------------------------------------------

	private static final int GAP = 3;
	/**
	 * Lifetime of a toast in milliseconds. renderToasts drops a toast after this, fading it in
	 * over the first 120 ms and out over the last 600 ms.
	 */
	private static final long TOAST_MS = 4500L;

	// ------------------------------------------------------------------
	// Tabs and sticky view state
	// ------------------------------------------------------------------

	enum Tab {
		/**
		 * Each key becomes part of the translation key "evsatec.pwarps.tab." + key.
		 */
		ALL("all"), POPULAR("popular"), NEW("new"), MINE("mine"), FAVORITES("favorites");

		/**
		 * Declaration order matters: renderTabs lays the tabs out left to right in ordinal order,
		 * and the number keys pick Tab.values()[keyCode - 49]. Reordering the constants changes
		 * both.
		 */
		final String key;

		Tab(String key) {
			this.key = key;
		}
	}

	/** A notice shown above the footer; its lines are rewrapped only when the text changes. */
	private static final class Toast {
		/**
		 * Kept as a supplier so the message is read again each frame; renderToasts compares its
		 * string with shown to notice a change.
		 */
		final Supplier<Component> text;
		final boolean ok;
		/**
		 * Creation time on the same millisecond clock that renderToasts reads, used for both
		 * expiry and fade.
		 */
		final long at;
		@Nullable
		String shown;
		List<FormattedCharSequence> lines = List.of();
		/**
		 * Widest wrapped line plus 12 px of padding, computed together with lines.
		 */
		int width;

		Toast(Supplier<Component> text, boolean ok, long at) {
			this.text = text;
			this.ok = ok;
			this.at = at;
		}
	}

	/** View model of one warp with the pieces a card paints every frame. */
	private static final class Entry {
		final WarpView v;
		final ItemStack icon;
		final Component owner;
		final Component place;
		final Component noDesc;
		final Component category;
		final Component price;
		/**
		 * Folded haystack built once from name, owner, description, category and place. refilter
		 * tests the folded query against it with contains.
		 */
		final String search;
		final Component coords;
		/**
		 * Compact visit count; visitsW adds 9 px for the eye icon. card() uses that width to
		 * right-align the pair and to cap the owner name's width.
		 */
		final String visits;
		final int visitsW;
		final long cost;
		@Nullable
		List<FormattedCharSequence> tip;
		boolean tipFav;
		@Nullable
		Tab tipTab;
		@Nullable
		String tipName;
		@Nullable
		String tipDesc;
		@Nullable
		private String nameSrc;
		private MutableComponent nameShown = Component.m_237119_();
		@Nullable
		private String descSrc;
		private Component descShown = Component.m_237119_();

		Entry(WarpView v, WarpMenuS2C m) {
			this.v = v;
			icon = WarpUi.icon(v.iconOrDefault());
			owner = Component.m_237113_(v.ownerName());
			place = WarpUi.place(v.dimension(), v.planet());
			noDesc = Component.m_237115_("evsatec.pwarps.ui.no_desc").m_130940_(ChatFormatting.ITALIC);
			category = WarpUi.category(v.category());
			// The owner's price counts towards the cost only when menu flag 8 is set.
			long warpPrice = m.has(8) ? v.price() : 0L;
			// Own warps always cost 0. For other warps a negative server fee counts as 0. Example:
			// fee 50 and price 200 with flag 8 set give 250; without the flag the cost is 50.
			cost = v.mine() ? 0L : Math.max(0L, m.serverFee) + warpPrice;
			// The card label shows the owner's own price, not cost, so the server fee never
			// appears on the card face; the tooltip shows the full cost.
			this.price = v.price() > 0L ? Component.m_237113_(Numbers.compact(v.price()))
					: Component.m_237115_("evsatec.pwarps.ui.free");
			search = WarpUi.fold(v.name() + " " + v.ownerName() + " " + v.desc() + " " + category.getString() + " "
					+ place.getString());
			coords = Component.m_237113_(v.x() + " " + v.y() + " " + v.z());
			visits = Numbers.compact(v.visits());
			visitsW = 9 + GalaxyUi.font().m_92895_(visits);
		}

		boolean fav() {
			// Passes the warp id and the snapshot's favorite flag to WarpClient, so a local toggle
			// can differ from the snapshot. The result is not stored in the entry.
			return WarpClient.favorite(v.id(), v.favorite());
		}

		String displayName() {
			// Own warps show their raw text; others go through PlayerText.of. name() and desc()
			// compare the returned string with the last one before building a component.
			return v.mine() ? v.name() : PlayerText.of(v.name());
		}

		String displayDesc() {
			return v.mine() ? v.desc() : PlayerText.of(v.desc());
		}

		MutableComponent name() {
			String s = displayName();
			if (!s.equals(nameSrc)) {
				nameSrc = s;
				nameShown = GalaxyUi.bold(Component.m_237113_(s));
			}
			return nameShown;
		}

		Component desc() {
			// An empty raw description shows the italic placeholder, whatever the translation step
			// would return.
			if (v.desc().isEmpty()) {
				return noDesc;
			}
			String s = displayDesc();
			if (!s.equals(descSrc)) {
				descSrc = s;
				descShown = Component.m_237113_(s);
			}
			return descShown;
		}

		/** Folded translations of name and description; own warps are not translated. */
		String translatedSearch() {
			// Own warps contribute nothing here, so refilter matches them only against their
			// untranslated search field.
			if (v.mine()) {
				return "";
			}
			// Translations come from WarpUi's cache. refilter calls this on each pass, so a query
			// is tested again against the cached text whenever the filter reruns.
			return WarpUi.fold(WarpUi.cachedTranslation(v.name()) + " " + WarpUi.cachedTranslation(v.desc()));
		}
	}

	/** The last opened tab, category and query, so the menu reopens where the player left it. */
	private static Tab lastTab = Tab.ALL;
	private static @Nullable WarpCategory lastCategory = null;
	private static String lastQuery = "";

	/**
	 * Each new screen starts from the remembered statics. The instance fields are written back in
	 * the removal hook.
	 */
	private Tab tab = lastTab;
	private @Nullable WarpCategory category = lastCategory;
	private String query = lastQuery;
	/**
	 * Zero-based page index. setTab, setCategory and the search responder reset it to 0, and
	 * refilter clamps it into 0..pages()-1.
	 */
	private int page;
	/**
	 * Null until the setup method creates the search box.
	 */
	private @Nullable EditBox search;

	// ------------------------------------------------------------------
	// Geometry, recomputed on init and resize
	// ------------------------------------------------------------------

	private int px, py, pw, ph;
	/**
	 * True when the roomy layout left fewer than 3 rows or 2 columns. It shrinks cards and hides
	 * the place, description and coordinate lines.
	 */
	private boolean compact;
	private int headerH, tabsY, tabsH, chipsY, chipsH, gridX, gridY, gridW, gridH, footerY, footerH;
	private int cols, rows, cardW, cardH;
	private int searchX, searchW;

	// Strings and constants that are pointless to refetch every frame.
	private final Component[] tabLabels = new Component[Tab.values().length];
	/**
	 * Plain label plus a dark-gray count for MINE and FAVORITES, null when that count is 0.
	 * refilter refreshes them; other tabs stay null.
	 */
	private final Component[] tabLabelsCount = new Component[Tab.values().length];
	/**
	 * Index 0 is the All chip and index c.ordinal() + 1 is category c, so there is one more slot
	 * than there are categories.
	 */
	private final Component[] chipLabels = new Component[WarpCategory.count() + 1];
	private final int[] chipWidths = new int[chipLabels.length];
	/**
	 * Width of the whole inline strip, chips plus gaps. renderChips compares it with the room left
	 * beside the result count.
	 */
	private int chipsTotal;
	/** Closed category dropdown pill label, rebuilt only when its inputs change. */
	private @Nullable Component dropdownLabel;
	private @Nullable WarpCategory dropdownCategory;
	private Component titleFull = Component.m_237119_(), titleShort = Component.m_237119_();
	private Component createLabel = Component.m_237119_(), unavailableLabel = Component.m_237119_();
	private Component editLabel = Component.m_237119_(), moveLabel = Component.m_237119_(),
			deleteLabel = Component.m_237119_();
	private Component tokensLabel = Component.m_237119_(), zeniLabel = Component.m_237119_(),
			waitLabel = Component.m_237119_();
	/**
	 * Seconds the cooldown label was last built for. The value -1 forces a build the first time a
	 * cooldown shows.
	 */
	private int waitLabelSeconds = -1;
	private Component countLabel = Component.m_237119_();
	private Component pageLabel = Component.m_237119_();
	/**
	 * Page and page count the pager label was built for, -1 until the first footer paint.
	 */
	private int pageLabelPage = -1, pageLabelPages = -1;

	// ------------------------------------------------------------------
	// Data
	// ------------------------------------------------------------------

	/** Cached views, rebuilt only when {@link WarpClient#version()} changes. */
	private int builtVersion = -1;
	private final List<Entry> entries = new ArrayList<>();
	/** Entries for the current {@link #shownTab}/{@link #category}/{@link #query}. */
	private List<Entry> shown = List.of();
	private @Nullable Tab shownTab;
	private @Nullable WarpCategory shownCategory;
	private @Nullable String shownQuery;
	/**
	 * A mismatch between these recorded inputs and the current values makes refilter run again;
	 * setting shownVersion to -1 forces a run.
	 */
	private int shownVersion = -1;
	private int shownFav = -1;
	/**
	 * Time of the last refilter pass, used to rerun the filter once a second while a query is set.
	 */
	private long shownAtMs;
	/**
	 * Whether dropdownLabel was built with no category. renderChips checks it together with
	 * dropdownCategory.
	 */
	private boolean shownCategoryAll;
	/** Bumped on every local favorite toggle so the filter runs again. */
	private int favChanges;
	/**
	 * Counted over all entries, not just filtered ones, so tab counts stay the same while another
	 * tab or filter is active.
	 */
	private int mineCount, favCount;

	/**
	 * Half-open rectangle: the right and bottom edges fall outside. left and right are the actions
	 * for those mouse buttons. Either may be null, and a null one lets the click scan on to
	 * earlier regions.
	 */
	private record Hit(int x, int y, int w, int h, @Nullable Runnable left, @Nullable Runnable right) {
		boolean contains(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	/** Hit regions collected during the most recent painted frame. */
	private final List<Hit> hits = new ArrayList<>();
	/** Hit regions for the modal and the dropdown, kept apart from the grid's. */
	private final List<Hit> modalHits = new ArrayList<>();
	/**
	 * Regions gathered while the current frame paints. They are copied into hits only at the end
	 * of the render method, so a click never sees a half-built list.
	 */
	private final List<Hit> frameHits = new ArrayList<>();
	/** The tooltip the cursor earned this frame, rendered after everything else. */
	private @Nullable List<FormattedCharSequence> tooltip;

	private record Modal(Component title, Supplier<List<Component>> lines, Component confirm, int color, Runnable action) {
	}

	/**
	 * Open confirmation prompt, or null. While it is set, clicks, scrolls, keys and typed
	 * characters all stop at it.
	 */
	private @Nullable Modal modal;
	/** Category pill dropdown, open under the chip strip on a narrow panel. */
	private boolean dropdown;
	/**
	 * Anchor of the dropdown, captured when the pill is clicked.
	 */
	private int dropdownX, dropdownY;

	private final List<Toast> toasts = new ArrayList<>();
	/** Screen-space rect of every visible toast, so clicks on them do not fall through. */
	private final List<int[]> toastRects = new ArrayList<>();

	public WarpMenuScreen() {
		// The title key is the full brand name; the setup method bolds it into titleFull.
		super(Component.m_237115_("evsatec.pwarps.ui.title"));
	}

	// ==================================================================
	// Lifecycle
	// ==================================================================

	@Override
	protected void m_7856_() {
		// The panel is the window less a 6 px margin on each side, capped at 640 by 360 and
		// centred. Example: a 480 by 300 window gives a 468 by 288 panel at (6, 6), so gridW is
		// 452.
		pw = Math.min(f_96543_ - 12, 640);
		ph = Math.min(f_96544_ - 12, 360);
		px = (f_96543_ - pw) / 2;
		py = (f_96544_ - ph) / 2;
		gridX = px + 8;
		gridW = pw - 16;

		// The roomy layout is tried first. With the 480 by 300 example it gives 2 columns of 224
		// px and 3 rows of 60 px cards, so compact stays off.
		layout(false);
		if (rows < 3 || cols < 2) {
			layout(true); // compact layout for small windows
		}
		for (Tab t : Tab.values()) {
			tabLabels[t.ordinal()] = Component.m_237115_("evsatec.pwarps.tab." + t.key);
		}
		chipLabels[0] = Component.m_237115_("evsatec.pwarps.cat.all");
		for (WarpCategory c : WarpCategory.values()) {
			chipLabels[c.ordinal() + 1] = WarpUi.category(c);
		}
		// The last chip has no trailing gap, so the extent is total - GAP.
		chipsTotal = -GAP;
		// Example: chips of 40, 50 and 60 px give -3 + 43 + 53 + 63 = 156, which equals 40 + 3 +
		// 50 + 3 + 60.
		for (int i = 0; i < chipLabels.length; i++) {
			chipWidths[i] = chipWidth(chipLabels[i]);
			chipsTotal += chipWidths[i] + GAP;
		}
		titleFull = GalaxyUi.bold(f_96539_);
		titleShort = GalaxyUi.bold(Component.m_237115_("evsatec.pwarps.ui.title_short"));
		createLabel = Component.m_237115_("evsatec.pwarps.ui.create");
		unavailableLabel = Component.m_237115_("evsatec.pwarps.ui.unavailable");
		editLabel = Component.m_237115_("evsatec.pwarps.ui.edit");
		moveLabel = Component.m_237115_("evsatec.pwarps.ui.move");
		deleteLabel = Component.m_237115_("evsatec.pwarps.ui.delete");
		shownVersion = -1; // force refilter

		// Runs before the token pill is measured below. When the data version changed, rebuild()
		// inside it refreshes tokensLabel first.
		refilter();

		// The search box takes 28% of the panel width, clamped to 70..150; for pw 468 that is 131
		// px.
		searchW = Mth.m_14045_((int) (pw * 0.28F), 70, 150);
		// Token pill eats a fixed slice at the right of the header.
		Component tokens = tokensLabel;
		int tokensW = f_96547_.m_92852_(tokens) + 8;
		// Uses the same right-to-left stacking as renderHeader: close button, 5 px, token pill, 6
		// px, search box. renderHeader recomputes it every frame as the token label changes.
		searchX = px + pw - 15 - 5 - tokensW - 6 - searchW;
		int boxY = py + (headerH - 14) / 2;
		EditBox box = new EditBox(f_96547_, searchX + 5, boxY + 3, searchW - 10, 10,
				Component.m_237115_("evsatec.pwarps.ui.search"));
		box.m_94182_(false);
		box.m_94199_(32);
		box.m_94202_(0xFFFFFF);
		box.m_257771_(Component.m_237115_("evsatec.pwarps.ui.search").m_130938_(s -> s.m_178520_(0x6A6A80)));
		box.m_94144_(query);
		// Edits only store the query and reset the page. The next frame's refilter sees the
		// changed query and filters.
		box.m_94151_(s -> {
			query = s;
			page = 0;
		});
		search = m_142416_(box);
	}

	/**
	 * Stacks header, tabs, chips and grid down from the panel top with a gap g, anchors the footer
	 * to the panel bottom, and gives the grid what lies between, at least 20 px.
	 */
	private void layout(boolean small) {
		compact = small;
		headerH = small ? 20 : 22;
		tabsH = small ? 14 : 15;
		chipsH = small ? 12 : 13;
		footerH = small ? 14 : 16;
		int g = small ? 3 : 4;
		tabsY = py + headerH + g;
		chipsY = tabsY + tabsH + g;
		gridY = chipsY + chipsH + g + 1;
		footerY = py + ph - footerH - (small ? 5 : 6);
		gridH = Math.max(20, footerY - g - gridY);

		cardH = small ? 42 : 60;
		int minW = small ? 140 : 170;
		// Columns are as many minimum-width cards as fit with a GAP after each, at least 1. The
		// leftover width is then shared out so the cards fill gridW, up to integer rounding.
		cols = Math.max(1, (gridW + GAP) / (minW + GAP));
		cardW = (gridW - (cols - 1) * GAP) / cols;
		// Rows use the same formula with cardH. A short grid still gets one row even if that row
		// overflows.
		rows = Math.max(1, (gridH + GAP) / (cardH + GAP));
	}

	private int perPage() {
		return Math.max(1, cols * rows);
	}

	// ------------------------------------------------------------------
	// Data plumbing
	// ------------------------------------------------------------------

	private @Nullable WarpMenuS2C data() {
		return WarpClient.menu();
	}

	/**
	 * Reads menu flag 2 of the current snapshot; returns false while no snapshot has arrived.
	 */
	private boolean admin() {
		WarpMenuS2C m = data();
		return m != null && m.has(2);
	}

	/** Rebuild view models from the latest menu data. */
	private void rebuild() {
		// Every Entry is recreated, so per-entry caches such as tooltips and shown names start
		// over with each new snapshot.
		entries.clear();
		WarpMenuS2C m = data();
		if (m != null) {
			for (WarpView v : m.warps) {
				entries.add(new Entry(v, m));
			}
		}
		builtVersion = WarpClient.version();
		shownVersion = -1; // force refilter
		// With no snapshot the token label shows 0 of 0 and the wallet shows 0.
		tokensLabel = Component.m_237110_("evsatec.pwarps.ui.tokens", m == null ? 0 : m.used, m == null ? 0 : m.tokens);
		zeniLabel = Component.m_237113_(Numbers.compact(m == null ? 0.0 : m.zeni));
	}

	/** Apply tab + category + search to {@link #entries}. */
	private void refilter() {
		// Data is rebuilt first so the comparison below sees the new builtVersion.
		if (builtVersion != WarpClient.version()) {
			rebuild();
		}
		// With a query set, filter again at least once a second.
		boolean stale = !query.isEmpty() && Util.m_137550_() - shownAtMs > 1000L;
		if (!stale && tab == shownTab && category == shownCategory && query.equals(shownQuery)
				&& builtVersion == shownVersion && favChanges == shownFav) {
			return;
		}
		// All six inputs are recorded before filtering, so later frames skip the work unless one
		// of them changes.
		shownAtMs = Util.m_137550_();
		shownTab = tab;
		shownCategory = category;
		shownQuery = query;
		shownVersion = builtVersion;
		shownFav = favChanges;

		// The query is folded with the same WarpUi.fold as the haystacks, so both sides are
		// compared in the same form.
		String q = WarpUi.fold(query.trim());
		mineCount = 0;
		favCount = 0;
		for (Entry e : entries) {
			if (e.v.mine())
				mineCount++;
			if (e.fav())
				favCount++;
		}

		List<Entry> out = new ArrayList<>();
		for (Entry e : entries) {
			// POPULAR and NEW show only public warps, MINE only the player's own, and FAVORITES
			// only those fav() reports. The category and query filters then apply on every tab.
			boolean pass = switch (tab) {
				case ALL -> true;
				case POPULAR, NEW -> e.v.isPublic();
				case MINE -> e.v.mine();
				case FAVORITES -> e.fav();
			};
			if (!pass)
				continue;
			if (category != null && e.v.category() != category)
				continue;
			if (!q.isEmpty() && !e.search.contains(q) && !e.translatedSearch().contains(q))
				continue;
			out.add(e);
		}

		// POPULAR breaks ties in visit count by lower-cased name. NEW has no tie-breaker, so equal
		// creation times keep snapshot order, since List.sort is stable. Every other tab sorts by
		// name alone.
		Comparator<Entry> byName = Comparator.comparing((Entry e) -> e.v.name().toLowerCase(Locale.ROOT));
		switch (tab) {
			case POPULAR ->
				out.sort(Comparator.<Entry>comparingLong(e -> e.v.visits()).reversed().thenComparing(byName));
			case NEW -> out.sort(Comparator.<Entry>comparingLong(e -> e.v.created()).reversed());
			default -> out.sort(byName);
		}
		shown = out;
		countLabel = Component.m_237110_("evsatec.pwarps.ui.count", out.size());
		// Tab labels with a count; renderTabs uses them only when they fit.
		for (Tab t : new Tab[] { Tab.MINE, Tab.FAVORITES }) {
			int n = t == Tab.MINE ? mineCount : favCount;
			tabLabelsCount[t.ordinal()] = n <= 0 ? null
					: tabLabels[t.ordinal()].m_6881_()
							.m_7220_(Component.m_237113_(" " + n).m_130940_(ChatFormatting.DARK_GRAY));
		}
		// Example: 13 results at 6 per page give 3 pages; a player on page index 3 drops to 2. An
		// empty list still counts as one page, so page ends at 0.
		int pages = pages();
		if (page >= pages) {
			page = pages - 1;
		}
		if (page < 0) {
			page = 0;
		}
	}

	private int pages() {
		// Ceiling division of results by page size, never below 1.
		return Math.max(1, (shown.size() + perPage() - 1) / perPage());
	}

	private int freeTokens() {
		WarpMenuS2C m = data();
		// Can be negative when used exceeds tokens. The header colours that case red, and display
		// callers clamp it.
		return m == null ? 0 : m.tokens - m.used;
	}

	// ==================================================================
	// Rendering
	// ==================================================================

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Refilter runs first so the grid, count and pager all paint from the same filtered list.
		refilter();
		frameHits.clear();
		tooltip = null;

		// Overlays own the cursor. While one is up the grid neither hovers
		// nor registers hits: no phantom tooltips behind a modal.
		boolean blocked = modal != null || dropdown;
		// A far-off cursor makes every over() test fail. Grid buttons still register their hits,
		// but clicks never reach them while an overlay is up, because the click handler returns
		// earlier.
		int mx = blocked ? -10000 : mouseX;
		int my = blocked ? -10000 : mouseY;

		GalaxyUi.dim(g, f_96543_, f_96544_);
		GalaxyUi.panel(g, px, py, pw, ph, headerH);
		renderHeader(g, mx, my);
		renderTabs(g, mx, my);
		renderChips(g, mx, my);
		renderGrid(g, mx, my);
		renderFooter(g, mx, my);
		renderToasts(g);
		// Parent rendering draws the added widgets, here only the search box, on top of the field
		// background renderHeader painted.
		super.m_88315_(g, mouseX, mouseY, partialTick); // search EditBox
		// Overlays draw last with raised depth, so they sit above the grid and the toasts.
		if (dropdown) {
			renderDropdown(g, mouseX, mouseY);
		}
		if (modal != null) {
			renderModal(g, mouseX, mouseY);
		}

		// Commit geometry only now: clicks between frames hit what was painted.
		hits.clear();
		hits.addAll(frameHits);

		if (tooltip != null && !blocked) {
			g.m_280245_(f_96547_, tooltip, mouseX, mouseY);
		}
	}

	private void hit(int x, int y, int w, int h, @Nullable Runnable left, @Nullable Runnable right) {
		frameHits.add(new Hit(x, y, w, h, left, right));
	}

	private static boolean over(int mx, int my, int x, int y, int w, int h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/**
	 * Wraps each line to 220 px and replaces any earlier tooltip set this frame, so the last
	 * caller wins.
	 */
	private void tip(Component... lines) {
		List<FormattedCharSequence> out = new ArrayList<>();
		for (Component c : lines) {
			out.addAll(f_96547_.m_92923_(c, 220));
		}
		tooltip = out;
	}

	/** Themed button. Returns hover state so callers can show their tooltip. */
	private boolean button(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
			boolean enabled, int mx, int my, @Nullable Runnable action) {
		// Hover is reported even for disabled buttons, so callers can explain why they are
		// disabled; only enabled, hovered buttons light up.
		boolean hover = over(mx, my, x, y, w, h);
		boolean lit = enabled && hover;
		int c = enabled ? color : 0xFF5A5A70;
		// The lit background blends 28% of the button colour, at the base's alpha, into the dark
		// base.
		int bg = lit ? GalaxyColors.lerpArgb(0xE0141420, (c & 0xFFFFFF) | 0xE0000000, 0.28F) : 0xE0141420;
		GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, lit ? 1.0F : 0.7F));
		if (lit) {
			GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(c, 0.0F), GalaxyColors.fade(c, 0.9F));
		}
		int textColor = enabled ? (lit ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
		int tw = f_96547_.m_92852_(label);
		if (tw > w - 4) {
			GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
		} else {
			g.m_280614_(f_96547_, label, x + (w - tw) / 2, y + (h - 8) / 2 + 1, textColor, true);
		}
		// A disabled button still registers its action: openCreate refuses on its own and turn
		// clamps. A null action registers nothing, which the modal uses to keep its buttons out of
		// frameHits.
		if (action != null) {
			hit(x, y, w, h, action, null);
		}
		return hover;
	}

	// ------------------------------------------------------------------
	// Header: brand, search, token pill, close
	// ------------------------------------------------------------------

	private void renderHeader(GuiGraphics g, int mx, int my) {
		WarpMenuS2C m = data();
		int closeX = px + pw - 15;
		int midY = py + headerH / 2;
		// The close button sits 15 px in from the panel's right edge; everything else in the
		// header is placed leftwards from it.
		button(g, closeX, midY - 6, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0, true, mx, my, this::m_7379_);

		// Slot informational token pill between search and close.
		Component tokens = tokensLabel;
		int tokensW = f_96547_.m_92852_(tokens) + 8;
		int tokX = closeX - 5 - tokensW;
		int free = freeTokens();
		// Green with tokens to spare, yellow at exactly none, red when usage exceeds the
		// allowance, gray before data arrives.
		int tokColor = m == null ? 0xFF8A8AA0 : free > 0 ? 0xFF7CFC72 : free == 0 ? 0xFFFFD54A : 0xFFFF5A5A;
		GalaxyUi.pill(g, tokens, tokX, midY - 5, 0xC0000000, tokColor);
		// The tooltip needs data because it prints used, total and free tokens; free is clamped to
		// 0 for display.
		if (over(mx, my, tokX, midY - 5, tokensW, 11) && m != null) {
			tip(GalaxyUi.bold(Component.m_237115_("evsatec.pwarps.ui.tokens_title")).m_130940_(ChatFormatting.GOLD),
					Component.m_237110_("evsatec.pwarps.ui.tokens_tip", m.used, m.tokens, Math.max(0, free))
							.m_130940_(ChatFormatting.GRAY),
					Component.m_237115_("evsatec.pwarps.ui.tokens_more")
							.m_130940_(ChatFormatting.DARK_GRAY));
		}

		// Search box.
		searchX = tokX - 6 - searchW;
		// searchX is recomputed from the current token pill width each frame and the edit box is
		// moved to match.
		if (search != null) {
			search.m_252865_(searchX + 5);
		}
		boolean focused = search != null && search.m_93696_();
		int boxY = py + (headerH - 14) / 2;
		GalaxyUi.card(g, searchX, boxY, searchW, 14, 0xE0080810, GalaxyColors.fade(0xFFFFB84D, focused ? 0.9F : 0.35F));

		// Brand, ellipsized so it never collides with the search box.
		int tx = px + 8;
		int maxTitle = searchX - 8 - tx;
		g.m_280056_(f_96547_, "✦", tx, midY - 4, 0xFFFFB84D, true);
		// Switches to the short title when the full one would not fit before the search box. The
		// short title is still clipped if needed.
		Component title = f_96547_.m_92852_(titleFull) > maxTitle - 11 ? titleShort : titleFull;
		GalaxyUi.clipped(g, title, tx + 11, midY - 4, maxTitle - 11, 0xFFF2F2F7);
	}

	// ------------------------------------------------------------------
	// Tabs
	// ------------------------------------------------------------------

	private void renderTabs(GuiGraphics g, int mx, int my) {
		Tab[] tabs = Tab.values();
		// Five equal-width tabs span the grid width with GAP between them; integer division can
		// leave a few pixels unused on the right.
		int tw = (gridW - (tabs.length - 1) * GAP) / tabs.length;
		int x = gridX;
		for (Tab t : tabs) {
			Component label = tabLabels[t.ordinal()];
			Component withCount = tabLabelsCount[t.ordinal()];
			// The counted label needs 4 px of slack on each side. Otherwise the plain label is
			// used, and clipped if even that is too wide.
			if (withCount != null && f_96547_.m_92852_(withCount) <= tw - 8) {
				label = withCount;
			}
			boolean selected = t == tab;
			boolean hover = over(mx, my, x, tabsY, tw, tabsH);
			int bg = selected ? 0xE02A2238 : (hover ? 0xD0202030 : 0xC0141420);
			int border = selected ? 0xFFFFB84D : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9F : 0.45F);
			GalaxyUi.card(g, x, tabsY, tw, tabsH, bg, border);
			if (selected) {
				GalaxyUi.hGradient(g, x + 1, tabsY + tabsH - 2, x + tw - 1, tabsY + tabsH - 1, 0xFFFFB84D, 0xFFFF5A3D);
			}
			int lw = f_96547_.m_92852_(label);
			int color = selected ? 0xFFF2F2F7 : (hover ? 0xFFDADAE6 : 0xFF8A8AA0);
			if (lw > tw - 6) {
				GalaxyUi.clipped(g, label, x + 3, tabsY + (tabsH - 8) / 2, tw - 6, color);
			} else {
				g.m_280614_(f_96547_, label, x + (tw - lw) / 2, tabsY + (tabsH - 8) / 2, color, false);
			}
			Tab target = t;
			// The selected tab registers no hit, so clicking it again does nothing.
			if (!selected) {
				hit(x, tabsY, tw, tabsH, () -> setTab(target), null);
			}
			x += tw + GAP;
		}
	}

	private void setTab(Tab t) {
		tab = t;
		page = 0;
	}

	// ------------------------------------------------------------------
	// Category chips
	// ------------------------------------------------------------------

	private void setCategory(@Nullable WarpCategory c) {
		// Also closes the dropdown, because the dropdown rows call this method.
		category = c;
		page = 0;
		dropdown = false;
	}

	/** Sizing shared by init's chipsTotal pass and by chip(). */
	private int chipWidth(Component label) {
		// The extra 15 px covers the 11 px lead where the dot sits and 4 px after the text.
		return f_96547_.m_92852_(label) + 15;
	}

	private void renderChips(GuiGraphics g, int mx, int my) {
		// Inline strip if it fits with room for the result count, else a
		// single dropdown pill that opens under the chip row on click.
		Component countText = countLabel;
		int countW = f_96547_.m_92852_(countText);
		int room = gridW - countW - 8;
		// Example: gridW 452 and a 40 px count leave room for 404 px. A 156 px strip is drawn
		// inline; a strip wider than 404 px switches to the pill.
		boolean inline = chipsTotal <= room;
		if (inline) {
			int x = gridX;
			x += chip(g, x, chipLabels[0], 0xFFFFB84D, category == null, mx, my, () -> setCategory(null)) + GAP;
			for (WarpCategory c : WarpCategory.values()) {
				WarpCategory cat = c;
				x += chip(g, x, chipLabels[c.ordinal() + 1], c.color(), category == c, mx, my,
						() -> setCategory(cat)) + GAP;
			}
		} else {
			// Rebuilt only when the category changes; shownCategoryAll catches a move to or from
			// All.
			if (dropdownLabel == null || shownCategoryAll != (category == null)
					|| dropdownCategory != category) {
				Component current = chipLabels[category == null ? 0 : category.ordinal() + 1];
				dropdownLabel = Component.m_237110_("evsatec.pwarps.ui.category", current)
						.m_130946_(" ▾");
				dropdownCategory = category;
				shownCategoryAll = category == null;
			}
			Component label = dropdownLabel;
			int color = category == null ? 0xFFFFB84D : category.color();
			int w = chipWidth(label);
			// The pill counts as selected only while a category is active. Clicking toggles the
			// dropdown and anchors it 1 px below the chip row.
			chip(g, gridX, label, color, category != null, mx, my, () -> {
				dropdown = !dropdown;
				dropdownX = gridX;
				dropdownY = chipsY + chipsH + 1;
			});
			if (w > room) {
				countW = 0; // no room left for the count
			}
		}
		// The count also needs data, so nothing shows while the menu is loading.
		if (countW > 0 && data() != null) {
			g.m_280614_(f_96547_, countText, gridX + gridW - countW, chipsY + (chipsH - 8) / 2 + 1, 0xFF5A5A70,
					false);
		}
	}

	private int chip(GuiGraphics g, int x, Component label, int color, boolean selected,
			int mx, int my, Runnable action) {
		int w = chipWidth(label);
		int h = chipsH;
		boolean hover = over(mx, my, x, chipsY, w, h);
		int bg = selected ? GalaxyColors.lerpArgb(0xE0141420, (color & 0xFFFFFF) | 0xE0000000, 0.25F)
				: (hover ? 0xD0202030 : 0xC0141420);
		GalaxyUi.card(g, x, chipsY, w, h, bg, GalaxyColors.fade(color, selected ? 1.0F : (hover ? 0.8F : 0.4F)));
		// The dot is a 4 px square centred vertically from x + 5 to x + 9, inside the 11 px lead.
		int dotY = chipsY + h / 2 - 2;
		g.m_280509_(x + 5, dotY, x + 9, dotY + 4, color);
		g.m_280614_(f_96547_, label, x + 11, chipsY + (h - 8) / 2 + 1,
				selected ? 0xFFFFFFFF : (hover ? 0xFFF2F2F7 : 0xFF8A8AA0), false);
		hit(x, chipsY, w, h, action, null);
		// Returns the width so the strip can advance x by it plus GAP.
		return w;
	}

	/** Category dropdown. Hits register separately so the grid stays inert. */
	private void renderDropdown(GuiGraphics g, int mouseX, int mouseY) {
		// modalHits is rebuilt from scratch on every frame the dropdown shows.
		modalHits.clear();
		Component[] labels = chipLabels;
		int w = 0;
		for (int wi : chipWidths) {
			w = Math.max(w, wi);
		}
		// The widest chip plus 10 px, so every label fits. Rows are 12 px with 2 px padding at top
		// and bottom.
		w += 10;
		int rowH = 12;
		int h = labels.length * rowH + 4;
		int x = dropdownX;
		// Shifted up when it would run past the bottom of the screen, keeping 2 px clear.
		int y = Math.min(dropdownY, f_96544_ - h - 2);
		var pose = g.m_280168_();
		pose.m_85836_();
		try {
			pose.m_252880_(0.0F, 0.0F, 300.0F); // above the cards
			GalaxyUi.card(g, x, y, w, h, 0xF8101018, GalaxyColors.fade(0xFFFFB84D, 0.7F));
			for (int i = 0; i < labels.length; i++) {
				int ry = y + 2 + i * rowH;
				// Row 0 is All, a null category; row i maps to WarpCategory.byId(i - 1), matching
				// the chipLabels indexing.
				WarpCategory c = i == 0 ? null : WarpCategory.byId(i - 1);
				int color = c == null ? 0xFFFFB84D : c.color();
				boolean hover = over(mouseX, mouseY, x, ry, w, rowH);
				boolean selected = c == category;
				if (hover || selected) {
					g.m_280509_(x + 1, ry, x + w - 1, ry + rowH, hover ? 0x40FFB84D : 0x28FFFFFF);
				}
				g.m_280509_(x + 6, ry + 4, x + 10, ry + 8, color);
				g.m_280614_(f_96547_, labels[i], x + 14, ry + 2, hover || selected ? 0xFFFFFFFF : 0xFFF2F2F7, false);
				final WarpCategory target = c;
				modalHits.add(new Hit(x, ry, w, rowH, () -> setCategory(target), null));
			}
		} finally {
			pose.m_85849_();
		}
	}

	// ------------------------------------------------------------------
	// Grid and cards
	// ------------------------------------------------------------------

	private void renderGrid(GuiGraphics g, int mx, int my) {
		WarpMenuS2C m = data();
		if (m == null) {
			// Cycles through 0 to 3 dots, one step every 350 ms; 1050 ms into a cycle, three dots
			// show.
			int dots = (int) ((Util.m_137550_() / 350L) % 4L);
			GalaxyUi.centered(g, Component.m_237115_("evsatec.pwarps.ui.loading").m_130946_(".".repeat(dots)),
					gridX + gridW / 2, gridY + gridH / 2 - 4, 0xFF8A8AA0);
			return;
		}
		if (m.has(4)) { // warps disabled
			renderDisabled(g, mx, my);
			return;
		}
		if (shown.isEmpty()) {
			renderEmpty(g, m, mx, my);
			return;
		}
		int per = perPage();
		// Example: with 2 columns and 3 rows, page 1 starts at index 6, and item i lands in column
		// i % 2, row i / 2. The last page stops at the list's end.
		int start = page * per;
		for (int i = 0; i < per && start + i < shown.size(); i++) {
			int col = i % cols;
			int row = i / cols;
			int x = gridX + col * (cardW + GAP);
			int y = gridY + row * (cardH + GAP);
			card(g, shown.get(start + i), m, x, y, cardW, cardH, mx, my);
		}
	}

	private void card(GuiGraphics g, Entry e, WarpMenuS2C m, int x, int y, int w, int h, int mx, int my) {
		WarpView v = e.v;
		// Unavailable warps get a faint red border, a dimmer stripe and icon frame and a gray
		// name, but still take clicks; travel() reports their state in a toast.
		boolean available = v.available();
		boolean hover = over(mx, my, x, y, w, h);
		int cat = v.category().color();
		int bg = hover ? 0xD0242438 : 0xC0181826;
		int border = !available ? 0x50FF5A5A : (hover ? GalaxyColors.fade(cat, 0.95F) : 0x30FFFFFF);
		GalaxyUi.card(g, x, y, w, h, bg, border);

		// Category stripe and hover glow.
		g.m_280509_(x + 1, y + 3, x + 3, y + h - 3, GalaxyColors.fade(cat, available ? (hover ? 1.0F : 0.75F) : 0.3F));
		if (hover) {
			GalaxyUi.hGradient(g, x + 3, y + 1, x + w - 1, y + 2, GalaxyColors.fade(cat, 0.9F),
					GalaxyColors.fade(cat, 0.0F));
		}

		// Edit buttons appear only on the Mine tab, and only for the player's own warps.
		boolean mineTab = tab == Tab.MINE && v.mine();
		int tile = compact ? 20 : 24;
		int ix = x + 6;
		int iy = y + 5;
		GalaxyUi.card(g, ix, iy, tile, tile, 0xC0000000, GalaxyColors.fade(cat, available ? 0.55F : 0.2F));
		g.m_280480_(e.icon, ix + (tile - 16) / 2, iy + (tile - 16) / 2);

		// Right side: favorite star, then delete for admins.
		int tx = ix + tile + 5;
		boolean fav = e.fav();
		int starX = x + w - 12;
		boolean overStar = over(mx, my, starX - 2, y + 2, 12, 12);
		WarpUi.star(g, starX, y + 4, fav, overStar);
		// Both mouse buttons on the star toggle the favorite.
		hit(starX - 2, y + 2, 12, 12, () -> toggleFavorite(e), () -> toggleFavorite(e));
		int rightEdge = starX - 3;
		// Admins see this mark only on other players' warps, and only while the modifier key
		// checked here is held at paint time.
		if (admin() && !v.mine() && Screen.m_96638_()) {
			// Delete, never a stray click away: it hides until the modifier key is held.
			int ax = starX - 12;
			boolean overX = over(mx, my, ax - 1, y + 2, 10, 12);
			g.m_280056_(f_96547_, "✖", ax, y + 4, overX ? 0xFFFF8080 : 0xFFFF5A5A, true);
			hit(ax - 1, y + 2, 10, 12, () -> askAdminDelete(e), null);
			rightEdge = ax - 3;
		}

		// Name.
		int nameColor = available ? 0xFFF2F2F7 : 0xFF8A8AA0;
		// The name is clipped at rightEdge, left of the star and of the delete mark when that
		// shows.
		GalaxyUi.clipped(g, e.name(), tx, y + 5, rightEdge - tx, nameColor);
		int rowY = y + (compact ? 16 : 17);
		int visW = e.visitsW;
		PlayerFaceRenderer.m_280354_(g, WarpUi.skin(v.owner()), tx, rowY, 8);
		// The owner name stops 6 px before the visit count block, which is right-aligned 6 px from
		// the card edge.
		GalaxyUi.clipped(g, e.owner, tx + 11, rowY, x + w - 8 - visW - 6 - (tx + 11), v.mine() ? 0xFFFFB84D : 0xFF8A8AA0);
		// Visit count, right-aligned on the owner row.
		WarpUi.eye(g, x + w - 6 - visW, rowY + 1, 0xFF5A5A70);
		g.m_280056_(f_96547_, e.visits, x + w - 6 - visW + 9, rowY, 0xFF5A5A70, false);

		// Desc / category pill / edit buttons depending on tab.
		boolean overButton = false;
		if (mineTab) {
			overButton = mineRow(g, e, x, y, w, h, tx, mx, my);
		} else {
			int pillY = y + (compact ? 28 : 29);
			int priceW = priceWidth(e, v);
			int priceX = x + w - 6 - priceW;
			// The pill leaves 4 px before the price and, on private warps, 9 px for the lock drawn
			// after it.
			int pillW = pill(g, e.category, tx, pillY, priceX - 4 - tx - (v.isPublic() ? 0 : 9), cat);
			if (!v.isPublic()) {
				WarpUi.lock(g, tx + pillW + 4, pillY + 2, 0xFFC68CFF);
				pillW += 9;
			}
			if (!compact) {
				GalaxyUi.clipped(g, e.place, tx + pillW + 5, pillY + 2, priceX - 6 - (tx + pillW + 5), 0xFF5A5A70);
			}
			drawPrice(g, e, v, priceX, pillY + 2);
			if (!compact) {
				GalaxyUi.clipped(g, e.desc(), x + 7, y + h - 13, w - 14, v.desc().isEmpty() ? 0xFF4A4A5E : 0xFFA8A8BC);
			}
		}

		// Whole card: left click travels, right click toggles the favorite.
		// Inserted first so the star and buttons take precedence.
		frameHits.add(0, new Hit(x, y, w, h, () -> travel(e), () -> toggleFavorite(e)));
		// The card tooltip shows only when the cursor is on neither the star nor a row button,
		// which set their own.
		if (hover && !overStar && !overButton) {
			tooltip = cardTooltip(e, m);
		}
	}

	/** Pill with its width capped by maxW. */
	private int pill(GuiGraphics g, Component text, int x, int y, int maxW, int color) {
		// Width is the text plus 8 px, but never more than maxW and never under 14 px, even when
		// maxW is smaller.
		int w = Math.min(f_96547_.m_92852_(text) + 8, Math.max(14, maxW));
		GalaxyUi.card(g, x, y, w, 11, 0xC0000000, GalaxyColors.fade(color, 0.6F));
		GalaxyUi.clipped(g, text, x + 4, y + 2, w - 8, color);
		return w;
	}

	/** Price extent, coin included: what drawPrice actually paints. */
	private int priceWidth(Entry e, WarpView v) {
		// Must mirror drawPrice: the unavailable label, the coin plus a 10 px offset for paid
		// warps, or the plain label for free ones. card() right-aligns the price with this width.
		if (!v.available())
			return f_96547_.m_92852_(unavailableLabel);
		return v.price() > 0 ? 10 + f_96547_.m_92852_(e.price) : f_96547_.m_92852_(e.price);
	}

	/** Column-aligned price: coin + amount for paid, plain text for free. */
	private void drawPrice(GuiGraphics g, Entry e, WarpView v, int x, int y) {
		if (!v.available()) {
			g.m_280614_(f_96547_, unavailableLabel, x, y, 0xFFFF5A5A, false);
		} else if (v.price() > 0) {
			GalaxyUi.coin(g, x, y);
			g.m_280614_(f_96547_, e.price, x + 10, y, 0xFFFFD54A, false);
		} else {
			g.m_280614_(f_96547_, e.price, x, y, 0xFF7CFC72, false);
		}
	}

	/**
	 * Edit / move / delete row for the player's own warps; the full layout
	 * also shows the pill, price and coordinates.
	 * Returns true when the cursor is over one of the buttons.
	 */
	private boolean mineRow(GuiGraphics g, Entry e, int x, int y, int w, int h, int tx, int mx, int my) {
		WarpView v = e.v;
		int bh = compact ? 11 : 12;
		int by = y + h - bh - (compact ? 3 : 4);
		int left = compact ? (x + 6) : tx;
		// Each button gets a third of the span from left to the right margin, less two 3 px gaps,
		// capped at 56 px. Example: a 224 px card at x 0 with tx 35 gives (218 - 35 - 6) / 3 = 59,
		// capped to 56.
		int bw = Math.min(56, ((x + w - 6) - left - 6) / 3);
		// The full layout right-aligns the trio: 224 - 6 - 168 - 6 = 44, so buttons start at 44,
		// 103 and 162, and the last ends at 218.
		int bx = x + w - 6 - bw * 3 - 6;

		if (!compact) {
			int pillY = y + 29;
			int priceW = priceWidth(e, v);
			int priceX = x + w - 6 - priceW;
			int pillW = pill(g, e.category, tx, pillY, priceX - 4 - tx - (v.isPublic() ? 0 : 9),
					v.category().color());
			if (!v.isPublic()) {
				WarpUi.lock(g, tx + pillW + 4, pillY + 2, 0xFFC68CFF);
			}
			drawPrice(g, e, v, priceX, pillY + 2);
			// Coordinates fill the bottom row left of the buttons, stopping 4 px short of them.
			GalaxyUi.clipped(g, e.coords, x + 7, by + 2, bx - 4 - (x + 7), 0xFF5A5A70);
		} else {
			// The compact layout centres the three buttons and their two 3 px gaps within the span
			// from left to the right margin.
			bx = left + ((x + w - 6) - left - (bw * 3 + 6)) / 2;
		}

		boolean overEdit = button(g, bx, by, bw, bh, editLabel, 0xFF7FE0FF, true, mx, my,
				() -> f_96541_.m_91152_(new WarpEditScreen(this, v)));
		boolean overMove = button(g, bx + bw + 3, by, bw, bh, moveLabel, 0xFFFFB84D, true, mx, my, () -> askMove(e));
		boolean overDelete = button(g, bx + 2 * (bw + 3), by, bw, bh, deleteLabel, 0xFFFF5A5A, true, mx, my,
				() -> askDelete(e));
		if (overEdit) {
			tip(Component.m_237115_("evsatec.pwarps.ui.edit_tip"));
		} else if (overMove) {
			tip(Component.m_237115_("evsatec.pwarps.ui.move_tip"));
		} else if (overDelete) {
			tip(Component.m_237115_("evsatec.pwarps.ui.delete_tip"));
		}
		return overEdit || overMove || overDelete;
	}

	// ------------------------------------------------------------------
	// Tooltip
	// ------------------------------------------------------------------

	private List<FormattedCharSequence> cardTooltip(Entry e, WarpMenuS2C m) {
		boolean fav = e.fav();
		String shownName = e.displayName();
		String shownDesc = e.displayDesc();
		// Reuse the cached tooltip while nothing it shows has changed.
		if (e.tip != null && e.tipFav == fav && e.tipTab == tab
				&& shownName.equals(e.tipName) && shownDesc.equals(e.tipDesc)) {
			return e.tip;
		}
		WarpView v = e.v;
		// Lines are wrapped to 220 px one at a time, in order: name, owner, category and place,
		// description, visits and age, cost, own-warp details, privacy, state, click hint, then a
		// tab or admin hint.
		List<FormattedCharSequence> out = new ArrayList<>();
		int maxW = 220;
		add(out, e.name().m_6881_().m_130940_(ChatFormatting.GOLD), maxW);
		MutableComponent by = Component.m_237110_("evsatec.pwarps.ui.by", v.ownerName())
				.m_130940_(ChatFormatting.GRAY);
		if (WarpUi.online(v.owner())) {
			by.m_7220_(Component.m_237113_(" ●").m_130940_(ChatFormatting.GREEN));
		}
		add(out, by, maxW);
		add(out, e.category.m_6881_().m_130938_(s -> s.m_178520_(v.category().color() & 0xFFFFFF))
				.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
				.m_7220_(e.place.m_6881_().m_130940_(ChatFormatting.AQUA)), maxW);
		if (!v.desc().isEmpty()) {
			add(out, Component.m_237113_(shownDesc).m_130940_(ChatFormatting.WHITE), maxW);
		}
		add(out, Component.m_237110_("evsatec.pwarps.ui.tip.visits", Numbers.full(v.visits()),
				WarpUi.ago(v.created())).m_130940_(ChatFormatting.GRAY), maxW);
		// One cost line: the breakdown only appears when a server fee applies
		if (e.cost <= 0) {
			add(out, Component.m_237115_("evsatec.pwarps.ui.tip.free").m_130940_(ChatFormatting.GREEN), maxW);
		} else {
			MutableComponent cost = Component.m_237110_("evsatec.pwarps.ui.tip.cost",
					Numbers.full(e.cost)).m_130940_(ChatFormatting.YELLOW);
			// The breakdown needs a positive fee and a cost above it. Example: cost 250 with fee
			// 50 shows 200 plus 50; a cost equal to the fee shows only the total.
			if (m.serverFee > 0 && e.cost > m.serverFee) {
				cost.m_7220_(Component.m_237110_("evsatec.pwarps.ui.tip.breakdown",
						Numbers.full(e.cost - m.serverFee), Numbers.full(m.serverFee)).m_130940_(ChatFormatting.GOLD));
			}
			add(out, cost, maxW);
		}
		if (v.mine()) {
			add(out, Component.m_237110_("evsatec.pwarps.ui.tip.coords", v.x(), v.y(), v.z())
					.m_130940_(ChatFormatting.DARK_GRAY), maxW);
			if (v.price() > 0) {
				// Owner's share after tax, rounded down. Example: price 200 at 10% tax gives 200 *
				// 90 / 100 = 180.
				long share = v.price() * (100L - m.taxPercent) / 100L;
				add(out, Component.m_237110_("evsatec.pwarps.ui.tip.earn", Numbers.full(share), m.taxPercent)
						.m_130940_(ChatFormatting.GOLD), maxW);
			}
		}
		if (!v.isPublic()) {
			add(out, Component.m_237115_("evsatec.pwarps.ui.tip.private")
					.m_130940_(ChatFormatting.LIGHT_PURPLE), maxW);
		}
		if (!v.available()) {
			// The state key is the warp's state appended to the same prefix that travel() uses for
			// its toast.
			add(out, Component.m_237115_("evsatec.pwarps.state." + v.state()).m_130940_(ChatFormatting.RED), maxW);
		}
		add(out, Component.m_237115_(
				v.available() ? "evsatec.pwarps.ui.tip.click" : "evsatec.pwarps.ui.tip.click_fav")
				.m_130940_(ChatFormatting.DARK_GRAY), maxW);
		if (tab == Tab.MINE && v.mine()) {
			add(out, Component.m_237115_("evsatec.pwarps.ui.tip.mine")
					.m_130940_(ChatFormatting.DARK_GRAY), maxW);
		} else if (admin() && !v.mine()) {
			add(out, Component.m_237115_("evsatec.pwarps.ui.tip.admin").m_130940_(ChatFormatting.DARK_RED),
					maxW);
		}
		e.tip = out;
		e.tipFav = fav;
		e.tipTab = tab;
		e.tipName = shownName;
		e.tipDesc = shownDesc;
		return out;
	}

	private void add(List<FormattedCharSequence> out, Component line, int maxW) {
		out.addAll(f_96547_.m_92923_(line, maxW));
	}

	// ------------------------------------------------------------------
	// Empty states (onboarding)
	// ------------------------------------------------------------------

	private record EmptyState(String key, ItemStack icon, Component title,
			List<FormattedCharSequence> lines, boolean button, Component buttonLabel) {}

	private @Nullable EmptyState emptyState;

	/** State-specific empty page. Built only when its inputs change. */
	private void renderEmpty(GuiGraphics g, WarpMenuS2C m, int mx, int my) {
		// Free tokens, clamped to 0 for the text and the create button.
		int free = Math.max(0, m.tokens - m.used);
		String q = query.trim();
		// The cache key covers every input the page depends on, including gridW, which sets the
		// wrap width; any change rebuilds the state.
		String key = (q.isEmpty() ? "" : "q:" + q) + "|" + tab + "|" + category + "|" + free
				+ "|" + m.tokens + "|" + gridW;
		EmptyState st = emptyState;
		if (st == null || !st.key().equals(key)) {
			boolean button = false;
			ItemStack icon;
			Component title;
			Component text;
			// Cases are checked in order: a query wins over the tab, Mine and Favorites win over a
			// category, and the plain page comes last. Only Mine, category and All offer the
			// create button, and only with a free token.
			if (!q.isEmpty()) {
				icon = new ItemStack(Items.f_151059_);
				title = Component.m_237115_("evsatec.pwarps.empty.search_title");
				text = Component.m_237110_("evsatec.pwarps.empty.search", q);
			} else if (tab == Tab.MINE) {
				icon = new ItemStack(Items.f_42584_);
				title = Component.m_237115_("evsatec.pwarps.empty.mine_title");
				text = Component.m_237110_("evsatec.pwarps.empty.mine", free, m.tokens);
				button = free > 0;
			} else if (tab == Tab.FAVORITES) {
				icon = new ItemStack(Items.f_42686_);
				title = Component.m_237115_("evsatec.pwarps.empty.favorites_title");
				text = Component.m_237115_("evsatec.pwarps.empty.favorites");
			} else if (category != null) {
				icon = WarpUi.icon(category.defaultIcon());
				title = Component.m_237110_("evsatec.pwarps.empty.category_title", WarpUi.category(category));
				text = Component.m_237110_("evsatec.pwarps.empty.category", free);
				button = free > 0;
			} else {
				icon = new ItemStack(Items.f_42522_);
				title = Component.m_237115_("evsatec.pwarps.empty.all_title");
				text = Component.m_237110_("evsatec.pwarps.empty.all", free, m.tokens);
				button = free > 0;
			}
			// Text wraps at 300 px at most, and never wider than the grid less 20 px.
			int textW = Math.min(gridW - 20, 300);
			st = new EmptyState(key, icon, GalaxyUi.bold(title),
					f_96547_.m_92923_(text, textW), button,
					Component.m_237115_("evsatec.pwarps.ui.create_here"));
			emptyState = st;
		}
		empty(g, st, mx, my);
	}

	private void renderDisabled(GuiGraphics g, int mx, int my) {
		EmptyState st = emptyState;
		// Shares emptyState with renderEmpty under its own key, so switching between the two pages
		// rebuilds the state each time.
		if (st == null || !st.key().equals("disabled")) {
			st = new EmptyState("disabled",
					new ItemStack(Items.f_42127_),
					GalaxyUi.bold(Component.m_237115_("evsatec.pwarps.empty.disabled_title")),
					f_96547_.m_92923_(Component.m_237115_("evsatec.pwarps.empty.disabled"),
							Math.min(gridW - 20, 300)),
					false, Component.m_237119_());
			emptyState = st;
		}
		empty(g, st, mx, my);
	}

	private void empty(GuiGraphics g, EmptyState st, int mx, int my) {
		ItemStack icon = st.icon();
		boolean createButton = st.button();
		int cx = gridX + gridW / 2;
		int textH = st.lines().size() * 10;
		// Grids at least 90 px tall get a double-size icon in a 34 px band; smaller grids draw it
		// at normal size in 18 px.
		boolean big = gridH >= 90;
		int iconH = big ? 34 : 18;
		int total = iconH + 12 + textH + (createButton ? 20 : 0);
		// The block is centred vertically with at least 2 px above it; a taller block overflows
		// downward.
		int y = gridY + Math.max(2, (gridH - total) / 2);

		// Soft halo under the hero icon.
		int haloR = big ? 22 : 12;
		g.m_280024_(cx - haloR, y - 2, cx + haloR, y + iconH - 2, 0x00FFB84D, 0x30FFB84D);
		var pose = g.m_280168_();
		pose.m_85836_();
		try {
			if (big) {
				// Translating to cx - 16 and scaling by 2 centres the 16 px item, now 32 px wide,
				// on cx.
				pose.m_252880_(cx - 16, y, 0.0F);
				pose.m_85841_(2.0F, 2.0F, 1.0F);
				g.m_280480_(icon, 0, 0);
			} else {
				g.m_280480_(icon, cx - 8, y);
			}
		} finally {
			pose.m_85849_();
		}
		y += iconH;

		GalaxyUi.centered(g, st.title(), cx, y, 0xFFF2F2F7);
		y += 12;
		for (FormattedCharSequence line : st.lines()) {
			// Each wrapped line is centred on cx by its own pixel width.
			g.m_280649_(f_96547_, line, cx - f_96547_.m_92724_(line) / 2, y, 0xFF8A8AA0, false);
			y += 10;
		}
		if (createButton) {
			Component label = st.buttonLabel();
			int bw = f_96547_.m_92852_(label) + 20;
			// Runs the same guarded openCreate as the footer button.
			button(g, cx - bw / 2, y + 4, bw, 14, label, 0xFFFFB84D, true, mx, my, this::openCreate);
		}
	}

	// ------------------------------------------------------------------
	// Footer: pager, zeni, create
	// ------------------------------------------------------------------

	private void renderFooter(GuiGraphics g, int mx, int my) {
		WarpMenuS2C m = data();
		int y = footerY;
		int h = footerH;
		GalaxyUi.separator(g, px + 8, px + pw - 8, y - 3, 0x30FFFFFF);

		// Create button (left). Disabled while warps are off or no token is left.
		Component create = createLabel;
		int cw = f_96547_.m_92852_(create) + 14;
		// Create is enabled only with data, warps not disabled by flag 4, and a free token. The
		// disabled button's tooltip shows used and total tokens in red.
		boolean can = m != null && !m.has(4) && freeTokens() > 0;
		boolean hoverCreate = button(g, gridX, y, cw, h, create, 0xFFFFB84D, can, mx, my, this::openCreate);
		if (hoverCreate && m != null) {
			tip(can
					? Component.m_237110_("evsatec.pwarps.ui.create_tip", Math.max(0, freeTokens()))
					: Component.m_237110_("evsatec.pwarps.ui.create_no_tokens", m.used, m.tokens)
							.m_130940_(ChatFormatting.RED));
		}

		// Pager (center).
		int pages = pages();
		// The label is rebuilt only when the page or the page count changes.
		if (pageLabelPage != page || pageLabelPages != pages) {
			pageLabel = Component.m_237110_("evsatec.pwarps.ui.page", page + 1, pages);
			pageLabelPage = page;
			pageLabelPages = pages;
		}
		Component pageText = pageLabel;
		int ptw = f_96547_.m_92852_(pageText);
		// The pager group is a 14 px back button, 6 px, the label, 6 px and a 14 px forward
		// button, centred in the panel.
		int groupW = 20 + ptw + 6 + 14;
		int gx = px + (pw - groupW) / 2;
		// Back is enabled only past the first page and forward only before the last; turn() clamps
		// either way.
		button(g, gx, y + (h - 14) / 2, 14, 14, Component.m_237113_("‹"), 0xFF8A8AA0, page > 0, mx, my,
				() -> turn(-1));
		g.m_280614_(f_96547_, pageText, gx + 20, y + (h - 8) / 2 + 1, pages > 1 ? 0xFFF2F2F7 : 0xFF5A5A70, false);
		button(g, gx + 20 + ptw + 6, y + (h - 14) / 2, 14, 14, Component.m_237113_("›"), 0xFF8A8AA0,
				page < pages - 1, mx, my, () -> turn(1));

		// Wallet and cooldown (right).
		if (m != null) {
			Component zeni = zeniLabel;
			int zw = 10 + f_96547_.m_92852_(zeni);
			// The wallet is right-aligned 8 px in from the panel edge.
			int zx = px + pw - 8 - zw;
			int ty = y + (h - 8) / 2 + 1;
			GalaxyUi.coin(g, zx, ty);
			g.m_280614_(f_96547_, zeni, zx + 10, ty, 0xFFFFD54A, true);
			if (over(mx, my, zx, y, zw, h)) {
				tip(Component.m_237110_("evsatec.pwarps.ui.zeni_tip", Numbers.full(m.zeni))
						.m_130940_(ChatFormatting.YELLOW));
			}
			int cd = WarpClient.cooldownLeft();
			if (cd > 0) {
				if (cd != waitLabelSeconds) {
					waitLabel = Component.m_237110_("evsatec.pwarps.ui.cooldown", cd);
					waitLabelSeconds = cd;
				}
				Component wait = waitLabel;
				int ww = f_96547_.m_92852_(wait);
				int wx = zx - 8 - ww;
				// Cooldown text is drawn only when it clears the pager group by more than 4 px; on
				// a narrow panel it is hidden rather than overlapping.
				if (wx > gx + groupW + 4) {
					g.m_280614_(f_96547_, wait, wx, ty, 0xFFFFD54A, false);
				}
			}
		}
	}

	private void turn(int dir) {
		// Clamps into 0..pages()-1, so turning past either end does nothing.
		page = Mth.m_14045_(page + dir, 0, pages() - 1);
	}

	// ------------------------------------------------------------------
	// Toasts
	// ------------------------------------------------------------------

	private void renderToasts(GuiGraphics g) {
		long now = Util.m_137550_();
		// Expired toasts are pruned here at paint time; the only other removal is the cap in
		// toast().
		toasts.removeIf(t -> now - t.at > TOAST_MS);
		toastRects.clear();
		int y = footerY - 6;
		// Walks from newest to oldest, stacking upward from 6 px above the footer, so the newest
		// toast sits lowest, with 3 px between toasts.
		for (int i = toasts.size() - 1; i >= 0; i--) {
			Toast t = toasts.get(i);
			long age = now - t.at;
			// Example: at 60 ms the factor is 60 / 120 = 0.5, and at 4200 ms it is (4500 - 4200) /
			// 600 = 0.5.
			float a = age > TOAST_MS - 600L ? (TOAST_MS - age) / 600.0F
					: Math.min(1.0F, age / 120.0F);
			// Rewrap only when the text changes.
			Component text = t.text.get();
			String shown = text.getString();
			if (!shown.equals(t.shown)) {
				t.shown = shown;
				// Wrap width is the grid width less 20 px, kept within 60..320, with 6 px of
				// padding on each side of the text.
				int maxW = Math.max(60, Math.min(gridW - 20, 320));
				t.lines = f_96547_.m_92923_(text, maxW - 12);
				int lw = 0;
				for (FormattedCharSequence l : t.lines) {
					lw = Math.max(lw, f_96547_.m_92724_(l));
				}
				t.width = lw + 12;
			}
			List<FormattedCharSequence> lines = t.lines;
			int h = lines.size() * 10 + 6;
			int w = t.width;
			y -= h;
			int x = px + (pw - w) / 2;
			// Rects are recorded so the click handler can swallow clicks on a toast.
			toastRects.add(new int[] { x, y, w, h });
			int color = t.ok ? 0xFF7CFC72 : 0xFFFF5A5A;
			var pose = g.m_280168_();
			pose.m_85836_();
			try {
				pose.m_252880_(0.0F, 0.0F, 250.0F); // above the cards, below modal/dropdown
				GalaxyUi.card(g, x, y, w, h, GalaxyColors.fade(0xF0101018, a), GalaxyColors.fade(color, a));
				g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, GalaxyColors.fade(color, a));
				int ly = y + 4;
				// The text fade factor never drops below 0.1.
				int textColor = GalaxyColors.fade(0xFFFFFFFF, Math.max(0.1F, a));
				for (FormattedCharSequence l : lines) {
					g.m_280649_(f_96547_, l, x + 7, ly, textColor, false);
					ly += 10;
				}
			} finally {
				pose.m_85849_();
			}
			y -= 3;
		}
	}

	/**
	 * Confirmation modal for teleporting, moving and deleting. Its button
	 * hits register into {@link #modalHits} so the grid underneath cannot be
	 * clicked, and while it is open it consumes every key.
	 */
	private void renderModal(GuiGraphics g, int mouseX, int mouseY) {
		Modal md = modal;
		if (md == null)
			return;
		var pose = g.m_280168_();
		pose.m_85836_();
		try {
			pose.m_252880_(0.0F, 0.0F, 400.0F); // above grid, cards, and dropdown
			// A translucent full-screen shade covers everything under the modal.
			g.m_280509_(0, 0, f_96543_, f_96544_, 0x90000000);
			// The modal is at most 270 px wide and 30 px narrower than the panel. Height is an 18
			// px title bar, 8 px, the wrapped body with 2 px after each item, 6 px, a 16 px button
			// row and an 8 px bottom margin.
			int w = Math.min(pw - 30, 270);
			int textW = w - 20;
			// Body lines come from the supplier every frame, so withName's first line stays
			// current.
			List<Component> body = md.lines().get();
			int bodyH = 0;
			for (Component c : body) {
				bodyH += GalaxyUi.wrappedHeight(c, textW) + 2;
			}
			int h = 26 + bodyH + 6 + 16 + 8;
			int x = (f_96543_ - w) / 2;
			int y = (f_96544_ - h) / 2;
			GalaxyUi.panel(g, x, y, w, h, 18, md.color(), 0xFFFF5A3D, 1.0F);
			GalaxyUi.centered(g, GalaxyUi.bold(md.title()), x + w / 2, y + 5, 0xFFFFFFFF);
			int ty = y + 18 + 8;
			for (Component c : body) {
				ty += GalaxyUi.wrapped(g, c, x + 10, ty, textW, 0xFFF2F2F7) + 2;
			}
			int bw = Math.min(110, (w - 30) / 2);
			int by = y + h - 8 - 16;
			// Confirm and Cancel share the centre, each bw wide with 10 px between them.
			frameHitsModal(g, md, x + w / 2 - bw - 5, by, bw, mouseX, mouseY);
		} finally {
			pose.m_85849_();
		}
	}

	private void frameHitsModal(GuiGraphics g, Modal md, int x, int y, int bw, int mouseX, int mouseY) {
		modalHits.clear();
		// Buttons paint with no action, so they add nothing to frameHits. Their hits go to
		// modalHits, which the click handler checks instead while the modal is open.
		button(g, x, y, bw, 16, md.confirm(), md.color(), true, mouseX, mouseY, null);
		modalHits.add(new Hit(x, y, bw, 16, this::confirmModal, null));
		button(g, x + bw + 10, y, bw, 16, Component.m_237115_("evsatec.pwarps.ui.cancel"), 0xFF8A8AA0, true,
				mouseX, mouseY, null);
		modalHits.add(new Hit(x + bw + 10, y, bw, 16, () -> modal = null, null));
	}

	private void openModal(Modal md) {
		modal = md;
		// Opening a modal closes the dropdown and takes focus away from the search box, so keys
		// reach the modal's key handling.
		dropdown = false;
		modalHits.clear();
		if (search != null) {
			search.m_93692_(false);
		}
		m_7522_(null);
	}

	private void confirmModal() {
		Modal md = modal;
		// The modal is cleared before the action runs, so an action that closes the screen or
		// opens another prompt is not undone afterwards.
		modal = null;
		if (md != null) {
			md.action().run();
		}
	}

	// ==================================================================
	// Actions
	// ==================================================================

	private void toggleFavorite(Entry e) {
		// The new state comes from fav(), which reads WarpClient, so repeated toggles alternate.
		boolean now = !e.fav();
		WarpClient.setFavorite(e.v.id(), now);
		favChanges++; // forces a refilter next frame
		String key = now ? "evsatec.pwarps.ui.fav_added" : "evsatec.pwarps.ui.fav_removed";
		// The toast reads the display name lazily through the supplier.
		toast(true, () -> Component.m_237110_(key, e.displayName()));
	}

	/**
	 * Teleport with an informed prompt: exact cost, your balance and the
	 * post-payment balance. Free warps skip the modal.
	 */
	private void travel(Entry e) {
		WarpMenuS2C m = data();
		if (m == null)
			return;
		WarpView v = e.v;
		// Checks run in order: unavailable warps toast their state, a cooldown blocks non-admins,
		// and the cost must not exceed the wallet. Only then do free warps go at once, while paid
		// ones ask first.
		if (!v.available()) {
			toast(false, Component.m_237115_("evsatec.pwarps.state." + v.state()));
			return;
		}
		int cd = WarpClient.cooldownLeft();
		if (cd > 0 && !admin()) {
			toast(false, Component.m_237110_("evsatec.pwarps.err.cooldown", cd));
			return;
		}
		if (e.cost > m.zeni) {
			toast(false,
					Component.m_237110_("evsatec.pwarps.err.no_zeni", Numbers.full(e.cost), Numbers.full(m.zeni)));
			return;
		}
		if (e.cost <= 0) {
			go(e);
			return;
		}
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237119_()); // first line rewritten live by the supplier
		MutableComponent cost = Component.m_237110_("evsatec.pwarps.modal.travel_cost",
				Numbers.full(e.cost)).m_130940_(ChatFormatting.YELLOW);
		if (m.serverFee > 0 && e.cost > m.serverFee) {
			cost.m_7220_(Component.m_237110_("evsatec.pwarps.ui.tip.breakdown",
					Numbers.full(e.cost - m.serverFee), Numbers.full(m.serverFee)).m_130940_(ChatFormatting.GOLD));
		}
		lines.add(cost);
		lines.add(Component.m_237110_("evsatec.pwarps.modal.travel_have",
				Numbers.full(m.zeni), Numbers.full(m.zeni - e.cost)).m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237110_("evsatec.pwarps.modal.travel_note", m.warmupSeconds)
				.m_130940_(ChatFormatting.DARK_GRAY));
		openModal(new Modal(Component.m_237115_("evsatec.pwarps.modal.travel_title"), withName(lines,
				() -> Component.m_237110_("evsatec.pwarps.modal.travel", e.displayName(), e.v.ownerName())),
				Component.m_237110_("evsatec.pwarps.modal.travel_confirm", Numbers.compact(e.cost)),
				0xFFFFD54A, () -> go(e)));
	}

	/**
	 * Modal lines whose first line is rebuilt on every read, so a displayed
	 * name stays current while the prompt is open.
	 */
	private static Supplier<List<Component>> withName(List<Component> lines, Supplier<Component> first) {
		// Copies the fixed lines on each read and overwrites index 0, so the caller's list must
		// hold a placeholder there.
		return () -> {
			List<Component> out = new ArrayList<>(lines);
			out.set(0, first.get());
			return out;
		};
	}

	private void go(Entry e) {
		// The client-side cost is sent with the id, and the screen closes at once without waiting
		// for a reply.
		WarpClient.teleport(e.v.id(), e.cost);
		m_7379_();
	}

	/** Move a warp to the player's current position, after confirmation. */
	private void askMove(Entry e) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237110_("evsatec.pwarps.modal.move", e.v.name()));
		// Player position is read once, when the prompt opens; the line is left out when no client
		// or player is present.
		if (f_96541_ != null && f_96541_.f_91074_ != null) {
			LocalPlayer p = f_96541_.f_91074_;
			lines.add(Component.m_237110_("evsatec.pwarps.modal.move_here",
					p.m_146903_(), p.m_146904_(), p.m_146907_()).m_130940_(ChatFormatting.GRAY));
		}
		lines.add(Component.m_237115_("evsatec.pwarps.modal.move_rules").m_130940_(ChatFormatting.DARK_GRAY));
		openModal(new Modal(Component.m_237115_("evsatec.pwarps.modal.move_title"),
				() -> lines,
				Component.m_237115_("evsatec.pwarps.ui.move"), 0xFFFFB84D,
				() -> WarpClient.send(WarpActionC2S.simple((byte) 4, e.v.id(), 0L))));
	}

	/** Delete one of the player's own warps, after confirmation. */
	private void askDelete(Entry e) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237110_("evsatec.pwarps.modal.delete", e.v.name()));
		lines.add(Component.m_237115_("evsatec.pwarps.modal.delete_token").m_130940_(ChatFormatting.GRAY));
		openModal(new Modal(Component.m_237115_("evsatec.pwarps.modal.delete_title"),
				() -> lines,
				Component.m_237115_("evsatec.pwarps.ui.delete"), 0xFFFF5A5A,
				() -> WarpClient.send(WarpActionC2S.simple((byte) 3, e.v.id(), 0L))));
	}

	/** Admin removal of another player's warp, after confirmation. */
	private void askAdminDelete(Entry e) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237119_());
		lines.add(Component.m_237115_("evsatec.pwarps.modal.admin_delete_note").m_130940_(ChatFormatting.GRAY));
		openModal(new Modal(Component.m_237115_("evsatec.pwarps.modal.admin_delete_title"),
				withName(lines,
						() -> Component.m_237110_("evsatec.pwarps.modal.admin_delete",
								e.displayName(), e.v.ownerName())),
				Component.m_237115_("evsatec.pwarps.ui.delete"), 0xFFFF5A5A,
				() -> WarpClient.send(WarpActionC2S.simple((byte) 3, e.v.id(), 0L))));
	}

	private void openCreate() {
		WarpMenuS2C m = data();
		// Same guards as the footer's create button, repeated because the empty-page button and
		// disabled buttons also reach this method. A failed guard toasts the reason.
		if (m == null || f_96541_ == null) {
			return;
		}
		if (m.has(4)) {
			toast(false, Component.m_237115_("evsatec.pwarps.err.disabled"));
			return;
		}
		if (freeTokens() <= 0) {
			toast(false, Component.m_237110_("evsatec.pwarps.ui.create_no_tokens", m.used, m.tokens));
			return;
		}
		// Passes a null warp, where the edit button passes the warp to change.
		f_96541_.m_91152_(new WarpEditScreen(this, null));
	}

	/** Short notice above the footer; at most three are kept. */
	void toast(boolean ok, Component text) {
		toast(ok, () -> text);
	}

	void toast(boolean ok, Supplier<Component> text) {
		toasts.add(new Toast(text, ok, Util.m_137550_()));
		// Keeps only the three newest toasts, dropping from the front, where the oldest are.
		while (toasts.size() > 3) {
			toasts.remove(0);
		}
	}

	@Override
	public void onNotice(boolean ok, Supplier<Component> text) {
		// Notices pushed from WarpClient land in the same toast stack.
		toast(ok, text);
	}

	// ==================================================================
	// Input
	// ==================================================================

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// With a modal open, only left clicks on its two buttons act; every other click, with any
		// button, is consumed.
		if (modal != null) {
			if (button == 0) {
				for (Hit h : List.copyOf(modalHits)) {
					if (h.contains(mouseX, mouseY) && h.left() != null) {
						WarpUi.click();
						h.left().run();
						return true;
					}
				}
				// Clicks outside the modal are swallowed, not leaked through.
			}
			return true;
		}
		if (dropdown) {
			// A dropdown row runs setCategory, which also closes the dropdown; a click anywhere
			// else only closes it.
			for (Hit h : List.copyOf(modalHits)) {
				if (h.contains(mouseX, mouseY) && h.left() != null) {
					WarpUi.click();
					h.left().run();
					modalHits.clear();
					return true;
				}
			}
			dropdown = false; // clicking elsewhere dismisses, like any popup
			modalHits.clear();
			return true;
		}
		// Toasts sit over the grid, so their rects are checked before the grid's hits.
		for (int[] r : toastRects) {
			if (GalaxyUi.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
				return true; // consumed; toasts age out on their own
			}
		}
		// Parent handling goes first, so a click on the search box focuses it.
		if (super.m_6375_(mouseX, mouseY, button)) {
			return true; // search box focus
		}
		// A click elsewhere drops search focus, then still goes on to the hit regions below.
		if (search != null && search.m_93696_() && !search.m_5953_(mouseX, mouseY)) {
			search.m_93692_(false);
			m_7522_(null);
		}
		// Only the left and right buttons map to Hit actions.
		if (button != 0 && button != 1) {
			return false;
		}
		// Last registered region wins (buttons and stars over their card).
		for (int i = hits.size() - 1; i >= 0; i--) {
			Hit h = hits.get(i);
			if (h.contains(mouseX, mouseY)) {
				// A region with no action for this button lets the scan continue, so a right click
				// on a tab does nothing, while one on the star or the card toggles the favorite.
				Runnable action = button == 0 ? h.left() : h.right();
				if (action != null) {
					WarpUi.click();
					action.run();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Overlays swallow scrolling.
		if (modal != null || dropdown) {
			return true;
		}
		// The scroll area covers the grid and the footer band. Scrolling up goes back a page;
		// scrolling down goes forward.
		if (GalaxyUi.inside(mouseX, mouseY, gridX, gridY, gridW, gridH + footerH + 6)) {
			turn((delta > 0) ? -1 : 1);
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (modal != null) {
			if (keyCode == 256) {
				modal = null; // Escape cancels, as Cancel does
				return true;
			}
			// Keys 257 and 335 confirm, the same as the confirm button.
			if (keyCode == 257 || keyCode == 335) {
				confirmModal();
				return true;
			}
			return true; // consume everything else while waiting
		}
		if (dropdown && keyCode == 256) {
			dropdown = false;
			return true;
		}
		boolean typing = search != null && search.m_93696_();
		if (typing) {
			// While typing, keys 257, 335 and 258 end the search by dropping focus; all other keys
			// go to the text box through the parent.
			if (keyCode == 257 || keyCode == 335 || keyCode == 258) {
				search.m_93692_(false);
				m_7522_(null);
				return true;
			}
			return super.m_7933_(keyCode, scanCode, modifiers);
		}
		// Number keys pick tabs while browsing; arrows page.
		if (keyCode >= 49 && keyCode <= 53) { // 1..5
			// Keys 49..53 index Tab.values(), so the enum order is the key order.
			setTab(Tab.values()[keyCode - 49]);
			return true;
		}
		if (keyCode == 263 || keyCode == 266) { // Left / PageUp
			turn(-1);
			return true;
		}
		if (keyCode == 262 || keyCode == 267) { // Right / PageDown
			turn(1);
			return true;
		}
		// Slash, or F with the modifier checked here, focuses the search box; m_5534_ then
		// swallows the slash.
		if (search != null && (keyCode == 47 /* slash */ || keyCode == 70 /* F */ && Screen.m_96637_())) {
			m_7522_(search);
			search.m_93692_(true);
			return true;
		}
		// The inventory key and the warp menu key close the menu.
		if (f_96541_ != null && (f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)
				|| WarpClient.KEY.m_90832_(keyCode, scanCode))) {
			m_7379_();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_5534_(char c, int modifiers) {
		if (modal != null) {
			return true;
		}
		// The slash that focused the search box also arrives as a typed character. It is dropped
		// while the box is empty, so it does not start the query.
		if (c == '/' && search != null && search.m_93696_() && search.m_94155_().isEmpty()) {
			return true; // swallow the trigger key itself
		}
		return super.m_5534_(c, modifiers);
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		if (search != null) {
			search.m_94120_();
		}
		// Close once there is no local player any more.
		Minecraft mc = Minecraft.m_91087_();
		// Checked every tick; with no local player the screen closes itself.
		if (mc.f_91074_ == null) {
			m_7379_();
		}
	}

	@Override
	public void m_7861_() {
		// Saves the view state into the statics before the parent's removal logic, so the next
		// screen reopens on the same tab, category and query.
		lastTab = tab;
		lastCategory = category;
		lastQuery = query;
		super.m_7861_();
	}

	@Override
	public void m_7379_() {
		if (f_96541_ != null) {
			// Clears the current screen rather than returning to a previous one.
			f_96541_.m_91152_(null);
		}
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
