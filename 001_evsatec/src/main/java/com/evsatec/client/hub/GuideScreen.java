/*
 * Shows a two-pane in-game help screen: a scrolling list of categories and topics on the left, and
 * the selected topic's text, controls, tip and optional Go button on the right. build() fills the
 * categories once at construction and flattens them into rows, which list(), focus() and the
 * scroll maths all walk in the same order. Each render starts and ends a RadarHits pass, and
 * m_6375_ hands left clicks to it, so a click reaches the areas registered in the last frame.
 * Scroll offsets may be pushed out of range by the handlers, because each pane clamps its own
 * offset when it draws.
 */
package com.evsatec.client.hub;

import com.evsatec.client.buildings.BuildingClient;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * How everything works — an in-game wiki.
 *
 * A category list on the left, the selected topic's explanation on the
 * right. Keybindings are shown by their remappable NAME, and their CURRENT
 * key is resolved live from the options — remap a key and the guide follows.
 * {@code [Go]} jumps straight to the screen that does the thing.
 */
public class GuideScreen extends Screen {

    /**
     * Screen restored by m_7379_, which both the close button and the inherited close path reach;
     * the second constructor allows it to be null.
     */
    private final Screen parent;
    /**
     * Started at the top of m_88315_ and ended at its bottom. Buttons and row hits register on it
     * between those calls, and m_6375_ asks it about left clicks.
     */
    private final RadarHits hits = new RadarHits();

    // ------------------------------------------------------------- data
    private record Topic(String id, int color, String[] keys, String command,
                         @Nullable Runnable go, ItemStack icon) {
        /** The action behind the topic's Go button, if any. */
        @Nullable
        public Runnable go() { return go; }
    }
    /**
     * star is only passed to RadarMenuScreen.ball as the badge for the category header;
     * "materials" reuses 4, the same value as "universe".
     */
    private record Category(String id, int star, List<Topic> topics) {}
    /**
     * Insertion order here is display order, and the first entry's first topic is the initial
     * selection.
     */
    private final List<Category> cats = new ArrayList<>();
    /** Everything flattened for the list: category headers and topics. */
    private final List<Object> rows = new ArrayList<>();

    /**
     * Set to a topic in the constructor and only ever replaced by another topic, so content() can
     * read it without a null check.
     */
    private Topic selected;
    private double scroll;
    /** The content panel scrolls too — the long topics never get clipped. */
    private double contentScroll;
    /**
     * Computed at the end of content() and used by the next frame's clamp and by m_6050_. It is 0
     * before the first render, so the wheel then always drives the list.
     */
    private int contentMax;

    /**
     * Compared with selected on every content() pass; a mismatch means the topic changed, and the
     * text scroll returns to the top.
     */
    @Nullable private Topic shown;       // the topic the scroll belongs to
    /**
     * Rectangle of the scrolling text area as last drawn, used by m_6050_ to decide which pane the
     * wheel moves.
     */
    private int cx0, cy0, cx1, cy1;      // content viewport (wheel target)

    /**
     * Panel bounds, computed in m_7856_ and read by every draw call.
     */
    private int px, py, pw, ph;

    public GuideScreen(Screen parent) { this(parent, null); }

    /**
     * @param focusCategory open with this category's first topic (or this
     *                      topic) selected.
     */
    public GuideScreen(@Nullable Screen parent, @Nullable String focusCategory) {
        // build() must run before the selection below, because it fills cats; cats.get(0) is
        // "start", so the default topic is "radar".
        super(Component.m_237115_("evsatec.hub.guide"));
        this.parent = parent;
        build();
        selected = cats.get(0).topics().get(0);
        // An unknown id leaves the default selection untouched.
        if (focusCategory != null) focus(focusCategory);
    }

    /** Select a category's first topic, or a topic by id, and scroll it into view. */
    private void focus(String catId) {
        // y adds up the same row heights that list() uses, 16 per category header and 13 per
        // topic, so the offset lands on the matching row. For "materials", eight categories with
        // 44 topics come first: 8*16 + 44*13 = 700.
        int y = 0;
        for (Object row : rows) {
            // Category rows come before their topics, so an id shared by a category and a topic,
            // such as "materials" or "dungeons", matches the category first and selects its first
            // topic, which here is the same-named topic.
            if (row instanceof Category c && c.id().equals(catId) && !c.topics().isEmpty()) {
                selected = c.topics().get(0);
                scroll = y;   // the list clamps as it renders
                return;
            }
            if (row instanceof Topic t && t.id().equals(catId)) {
                selected = t;
                // Leaving 16 px above the topic exposes the header only when the topic is first in
                // its category; otherwise the previous topic shows there.
                scroll = Math.max(0, y - 16);   // show the category header too
                return;
            }
            y += row instanceof Category ? 16 : 13;
        }
    }

    private Topic t(String id, int color, String command, @Nullable Runnable go,
                    String... keys) {
        // Topics built here carry an empty icon, so title() falls back to their translation key
        // and no item is drawn.
        return new Topic(id, color, keys, command, go, ItemStack.f_41583_);
    }

    /**
     * A topic about one MATERIAL — shown with the item and named with its
     * real, translated item name.
     */
    private Topic mat(String id, int color, String itemId, String command,
                      @Nullable Runnable go) {
        // If the lookup yields null, the topic gets an empty icon and behaves like a plain t()
        // topic.
        Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
        return new Topic(id, color, new String[0], command, go,
                it == null ? ItemStack.f_41583_
                        : new ItemStack(it));
    }

    /** The topic's name — the item's own translated name, else its translated title. */
    private static Component title(Topic t) {
        // Any non-empty icon replaces the "evsatec.guide.<id>.title" key with the item's own
        // name.
        if (!t.icon().m_41619_()) return t.icon().m_41786_();
        // The same id also forms the ".body" and ".tip" keys in content(), so one id names all
        // three texts.
        return Component.m_237115_("evsatec.guide." + t.id() + ".title");
    }

    private void build() {
        // Each category passes one ARGB colour to all its topics; content() uses it for the top
        // stripe, title, scrollbar and Go button, and list() uses it for the selection tint.
        int o = 0xFFFF9F43;
        cats.add(new Category("start", 1, List.of(
                t("radar", o, "", null),
                t("academy", o, "/tutorial", () -> HubActions.academy(this),
                        "key.evsatec.tutorial"),
                t("character", o, "", HubActions::character),
                t("combat", o, "", () -> HubActions.combos(this),
                        "key.evsatec.combos", "key.evsatec.rush",
                        "key.evsatec.vanish", "key.evsatec.grab"),
                t("sparking_limit", o, "", null, "key.dragonminez.ki_charge"),
                t("training", o, "/train", null, "key.evsatec.endurance"))));

        int pg = 0xFF9DFF6A;
        cats.add(new Category("progress", 2, List.of(
                t("unlock", pg, "/tutorial", () -> HubActions.academy(this),
                        "key.evsatec.tutorial"),
                t("crafting", pg, "", null),
                t("workshop", pg, "/base", HubActions::base),
                t("recipes", pg, "/materials", () -> focus("materials")),
                t("base_level", pg, "/base", HubActions::base),
                t("armor_basics", pg, "/armors", HubActions::armors),
                t("armor_steps", pg, "/armor", HubActions::armorUpgrade),
                t("blueprints", pg, "/dungeon", () -> HubActions.command("dungeon")))));

        int b = 0xFFFFD54A;
        cats.add(new Category("base", 2, List.of(
                t("base", b, "/base", HubActions::base),
                t("buildings", b, "/base buildings",
                        BuildingClient::openList),
                t("masters", b, "/base masters",
                        () -> HubActions.command("base masters")),
                t("raids", b, "/base", HubActions::base),
                t("armor_upgrade", b, "/armor", HubActions::armorUpgrade),
                t("claims", b, "/claim", HubActions::claims, "key.evsatec.claim_map"))));

        int gc = 0xFF7FE0FF;
        cats.add(new Category("guild", 3, List.of(
                t("guild_join", gc, "/guilds", () -> HubActions.guilds("")),
                t("guild", gc, "/guild", HubActions::guildOps),
                t("ship", gc, "/ship guide", () -> HubActions.command("ship guide")),
                t("banner", gc, "/base banner", () -> HubActions.command("base banner")),
                t("guild_events", gc, "", HubActions::events),
                t("messages", gc, "/msg", null))));

        int u = 0xFFC77DFF;   // ranks 4 — between guilds (3) and missions (5)
        cats.add(new Category("universe", 4, List.of(
                t("space", u, "", HubActions::galaxyMap, "key.evsatec.galaxy_map", "key.evsatec.land"),
                t("multiverse", u, "", HubActions::galaxyMap),
                t("invasions", u, "", null, "key.evsatec.invade", "key.evsatec.destroy_planet"),
                t("diplomacy", u, "/planet", HubActions::diplomacy, "key.evsatec.diplomacy"),
                t("heist", u, "/heist", null),
                t("merchants", u, "", null))));

        int m = 0xFF7CFC72;
        cats.add(new Category("missions", 5, List.of(
                t("events", m, "", HubActions::events),
                t("work", m, "/work", HubActions::work, "key.evsatec.work"),
                t("mining", m, "",null),
                t("dragonballs", m, "/dragonballs", null),
                t("sagas", m, "", HubActions::sagas),
                t("economy", m, "/shops", HubActions::shops, "key.evsatec.pwarps"))));

        int r = 0xFFFF6A5A;
        cats.add(new Category("pvp", 6, List.of(
                t("arena", r, "/arena", HubActions::arena),
                t("tournament", r, "/tournament", null),
                t("fight", r, "/fight", HubActions::fight, "key.evsatec.fight"))));

        int d = 0xFF4FA3FF;
        cats.add(new Category("dungeons", 7, List.of(
                t("dungeons", d, "/dungeon", () -> HubActions.command("dungeon")),
                t("dungeon_phases", d, "",null),
                t("dungeon_rewards", d, "/dungeon", null))));

        // ---- Materials: one topic per item, shown with the item itself.
        int ma = 0xFF5BE6FF;   // the warp / alien materials
        int sp = 0xFFC68CFF;     // space materials & debris
        int ar = 0xFFFFB84D;     // armour / base / capsule parts

        // Materials found out in space jump to the galaxy map.
        Runnable map = HubActions::galaxyMap;

        cats.add(new Category("materials", 4, List.of(
                // --- warp-world drops -----------------------------------
                t("materials", ma, "/materials", null),
                mat("mat_katchin", ma, "evsatec:katchin_shard", "", map),
                mat("mat_energy_crystal", ma, "evsatec:energy_crystal", "", null),
                mat("mat_alien_alloy", ma, "evsatec:alien_alloy", "", map),
                mat("mat_scrap", ma, "evsatec:scrap_metal", "/base", HubActions::base),
                mat("mat_copper_coil", ma, "evsatec:copper_coil", "", null),
                mat("mat_circuit_board", ma, "evsatec:circuit_board", "", null),
                mat("mat_capsule_battery", ma, "evsatec:capsule_battery", "", null),
                mat("mat_scouter_lens", ma, "evsatec:scouter_lens", "", null),
                mat("mat_ship_fuel", ma, "evsatec:ship_fuel", "", null),
                // --- space: veins and debris ----------------------------
                mat("mat_meteoric_iron", sp, "evsatec:raw_meteoric_iron", "/mining", map),
                mat("mat_stardust", sp, "evsatec:stardust", "/mining", map),
                mat("mat_star_crystal", sp, "evsatec:star_crystal", "/mining", map),
                mat("mat_cosmic_ice", sp, "evsatec:cosmic_ice_shard", "/mining", map),
                mat("mat_void_gem", sp, "evsatec:void_gem", "/mining", map),
                mat("mat_star_alloy", sp, "evsatec:star_alloy", "/mining", null),
                mat("mat_planet_core", sp, "evsatec:planet_core", "/heist", null),
                // --- armour / base / capsule ----------------------------
                mat("mat_conquest_medal", ar, "evsatec:conquest_medal", "/planet", HubActions::diplomacy),
                mat("mat_capsule_blueprint", ar, "evsatec:capsule_blueprint", "", null),
                mat("mat_armor_blueprint", ar, "evsatec:armor_blueprint", "/base", HubActions::base),
                mat("mat_level_orb", ar, "evsatec:armor_level_orb", "/base", HubActions::base),
                mat("mat_prestige_orb", ar, "evsatec:armor_prestige_orb", "/base", HubActions::base),
                mat("mat_tune_kit", ar, "evsatec:armor_tune_alpha", "/base", HubActions::base))));

        // Flattening keeps each header immediately before its topics, which the row-height
        // arithmetic in focus() and list() relies on.
        for (Category c : cats) {
            rows.add(c);
            rows.addAll(c.topics());
        }
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 520 by 300 and keeps at least 10 px of margin. On a 400 by 250
        // screen: pw=380, ph=230, px=10, py=10; on 600 by 400: pw=520, ph=300, px=40, py=50.
        pw = Math.min(f_96543_ - 20, 520);
        ph = Math.min(f_96544_ - 20, 300);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override public boolean m_7043_() { return true; }
    /**
     * Switches back to the stored parent screen.
     */
    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Must run before anything registers hits, and hits.end must stay last so it sees every
        // area from this frame.
        hits.begin();
        m_280273_(g);
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xA0040810, 0xD0040810);
        Font font = f_96547_;

        GalaxyUi.card(g, px, py, pw, ph, 0xE00C1016, 0x40FFFFFF);
        RadarArt.brackets(g, px - 2, py - 2, pw + 4, ph + 4, 8, 0xFFFFB84D);

        RadarMenuScreen.icon(g, 3, px + 8, py + 6, 14);
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.hub.guide")),
                px + 26, py + 9, 0xFFFFB84D, true);
        // The subtitle starts 8 px after the measured width of the bold title, so it follows the
        // title's translated length.
        RadarMenuScreen.small(g, Component.m_237115_("evsatec.guide.subtitle"),
                px + 26 + font.m_92852_(GalaxyUi.bold(Component.m_237115_("evsatec.hub.guide"))) + 8,
                py + 11, 0.75f, 0xFF8FA0B8);

        // Close button pinned 22 px in from the panel's right edge; clicking it runs m_7379_.
        hits.button(g, px + pw - 22, py + 5, 16, 14, Component.m_237113_("✕"),
                0xFFFF5A5A, false, -1, true, mouseX, mouseY, this::m_7379_);

        // At pw=520 this gives listW = min(170, 173) = 170; the content pane then starts 12+170 px
        // in and is 520-170-18 = 332 px wide.
        int listW = Math.min(170, pw / 3);
        int ly = py + 26, lh = ph - 32;
        list(g, px + 6, ly, listW, lh, mouseX, mouseY);
        content(g, px + 12 + listW, ly, pw - listW - 18, lh, mouseX, mouseY);

        hits.end(g, mouseX, mouseY);
    }

    private void list(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        Font font = f_96547_;
        GalaxyUi.card(g, x, y, w, h, 0x80101418, 0x20FFFFFF);

        int content = 0;
        // Total list height is recounted every frame. With 9 headers and 67 topics it is 9*16 +
        // 67*13 = 1015, and with h=268 the largest offset is 1015-268+4 = 751, so
        // focus("materials") at 700 stays unclamped.
        for (Object row : rows) content += row instanceof Category ? 16 : 13;
        scroll = Mth.m_14008_(scroll, 0, Math.max(0, content - h + 4));

        g.m_280588_(x, y + 1, x + w, y + h - 1);
        // cy starts 3 px below the box top, shifted up by the scroll. Rows outside the box are not
        // drawn but still advance cy, so every later row keeps its position.
        int cy = y + 3 - (int) scroll;
        for (Object row : rows) {
            if (row instanceof Category c) {
                if (cy + 16 > y && cy < y + h) {
                    RadarMenuScreen.ball(g, c.star(), x + 4, cy + 2, 11, 1f);
                    RadarMenuScreen.small(g, Component.m_237115_("evsatec.guide.cat." + c.id()),
                            x + 18, cy + 4, 0.8f, 0xFFFFB84D);
                }
                cy += 16;
            } else if (row instanceof Topic t) {
                boolean sel = t == selected;
                // Hover also requires the pointer to be vertically inside the box, so a row
                // scrolled past the edge never lights up.
                boolean hover = RadarHits.inside(mouseX, mouseY, x + 2, cy, w - 4, 12)
                        && mouseY >= y && mouseY < y + h;
                if (cy + 13 > y && cy < y + h) {
                    if (sel) g.m_280509_(x + 2, cy, x + w - 2, cy + 12, GalaxyColors.fade(t.color(), 0.25f));
                    else if (hover) g.m_280509_(x + 2, cy, x + w - 2, cy + 12, 0x20FFFFFF);
                    if (sel) g.m_280509_(x + 2, cy, x + 4, cy + 12, t.color());

                    int tx = x + 10;
                    // The item is drawn at 10/16 scale at x+8, and the title text moves from x+10
                    // to x+20 to clear it.
                    if (!t.icon().m_41619_()) {
                        g.m_280168_().m_85836_();
                        g.m_280168_().m_252880_(x + 8, cy + 1, 0);
                        g.m_280168_().m_85841_(10 / 16f, 10 / 16f, 1);
                        g.m_280480_(t.icon(), 0, 0);
                        g.m_280168_().m_85849_();
                        tx = x + 20;
                    }
                    // The clip width is what remains of the row after the text start and a 4 px
                    // right margin.
                    GalaxyUi.clipped(g, title(t), tx, cy + 2, w - (tx - x) - 4,
                            sel ? 0xFFFFFFFF : 0xFFC8D0E0);
                    // Hits are registered only while the pointer is inside the list box, and each
                    // lambda captures its own topic t.
                    if (mouseY >= y && mouseY < y + h) hits.hit(x + 2, cy, w - 4, 12, () -> selected = t);
                }
                cy += 13;
            }
        }
        g.m_280618_();
    }

    private void content(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        Font font = f_96547_;
        Topic t = selected;
        GalaxyUi.card(g, x, y, w, h, 0x80101418, 0x20FFFFFF);

        // A gradient from the topic colour to its fully faded form marks the top of the content
        // card.
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 3, t.color(),
                GalaxyColors.fade(t.color(), 0));

        // The topic's material, to the left of its name.
        int titleX = x + 8;
        // With an item icon, the title shifts right from x+8 to x+27 to leave room for the 16 px
        // item.
        if (!t.icon().m_41619_()) {
            g.m_280480_(t.icon(), x + 7, y + 6);
            titleX = x + 27;
        }

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(titleX, y + 9, 0);
        g.m_280168_().m_85841_(1.3f, 1.3f, 1);
        g.m_280614_(font, GalaxyUi.bold(title(t)), 0, 0, t.color(), true);
        g.m_280168_().m_85849_();

        // ------- the scrolling content viewport
        if (t != shown) { shown = t; contentScroll = 0; }
        // When a Go action exists, 26 px at the bottom are kept out of the text viewport for the
        // button; otherwise only 4 px.
        int top = y + 25, bottom = y + h - (t.go() != null ? 26 : 4);
        // Records the viewport for m_6050_ before drawing, so the wheel test matches what was
        // drawn this frame.
        cx0 = x; cy0 = top; cx1 = x + w; cy1 = bottom;

        // This uses the previous frame's contentMax, because this frame's total height is known
        // only after the text is laid out below.
        contentScroll = Mth.m_14008_(contentScroll, 0, contentMax);
        g.m_280588_(x + 1, top, x + w - 1, bottom);
        // start is the scroll-adjusted top of the text; the final height is measured from it.
        int start = top + 3 - (int) contentScroll, cy = start;
        int textW = w - 20;

        int textColor = 0xFFE0E6F0;
        // The value returned by wrapped is added to cy, plus 6 px before the next section.
        cy += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.guide." + t.id() + ".body"),
                x + 8, cy, textW, textColor) + 6;

        // ---- how: shown by its REMAPPABLE NAME, with the CURRENT key.
        MutableComponent how = Component.m_237119_();
        // A command is shown first, in yellow; each key binding adds its translated name in grey
        // and its current key in brackets in cyan.
        if (!t.command().isEmpty()) {
            how.m_7220_(Component.m_237113_(t.command())
                    .m_130938_(s -> s.m_178520_(0xFFD54A)));
        }
        for (String key : t.keys()) {
            KeyMapping k = find(key);
            // Names with no matching key mapping are skipped silently, so a topic listing only
            // such keys and no command shows no "how" section.
            if (k == null) continue;
            // Three spaces separate entries, and only after something is already present, so the
            // line never starts with a gap.
            if (!how.getString().isEmpty()) how.m_7220_(Component.m_237113_("   "));
            how.m_7220_(Component.m_237115_(key).m_130938_(s -> s.m_178520_(0x9AA4B8)))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(Component.m_237113_("[").m_7220_(k.m_90863_()).m_130946_("]")
                            .m_130938_(s -> s.m_178520_(0x7FE0FF)));
        }
        if (!how.getString().isEmpty()) {
            RadarMenuScreen.small(g, Component.m_237115_("evsatec.guide.how"),
                    x + 8, cy, 0.75f, 0xFF8FA0B8);
            cy += 9;
            cy += GalaxyUi.wrapped(g, how, x + 8, cy, textW, 0xFFFFFFFF) + 4;
        }

        // ---- tip: shown only when the translation exists.
        Component tip = Component.m_237115_("evsatec.guide." + t.id() + ".tip");
        // The tip is drawn only when its translated string differs from its own key and is not
        // empty.
        if (!tip.getString().equals("evsatec.guide." + t.id() + ".tip") && !tip.getString().isEmpty()) {
            // The tip text wraps 16 px narrower than the body to leave room for the icon at x+9,
            // and 8 px of padding go into the card height.
            int tipH = GalaxyUi.wrappedHeight(tip, textW - 16) + 8;
            GalaxyUi.card(g, x + 6, cy, textW + 2, tipH, 0x60FFB84D, 0x60FFB84D);
            RadarMenuScreen.icon(g, 4, x + 9, cy + 3, 10);
            GalaxyUi.wrapped(g, tip, x + 22, cy + 4, textW - 16, 0xFFFFE6B0);
            cy += tipH + 4;
        }

        g.m_280618_();

        // How far there is to scroll.
        int total = cy - start, view = bottom - top - 4;
        contentMax = Math.max(0, total - view);
        if (contentMax > 0) {
            int barX = x + w - 6;
            g.m_280509_(barX, top + 2, barX + 3, bottom - 2, 0x40FFFFFF);
            int track = bottom - top - 4;
            // The thumb is proportional to view/total with a 14 px minimum. For total=500 and
            // view=200, contentMax=300 and the thumb is 80 px; at contentScroll=150, ty = top+2 +
            // round(120*0.5) = top+62.
            int thumb = Math.max(14, Math.round(track * ((float) view / Math.max(1, total))));
            int ty = top + 2 + Math.round((track - thumb) * (float) (contentScroll / contentMax));
            g.m_280509_(barX, ty, barX + 3, ty + thumb, GalaxyColors.fade(t.color(), 0.9f));
            // The down arrow stays visible until the text is within 1 px of its end.
            if (contentScroll < contentMax - 1)
                RadarMenuScreen.small(g, Component.m_237113_("▼"),
                        x + w - 16, bottom - 9, 0.75f, 0xFF8FA0B8);
        }

        // The button sits in the 26 px strip kept free below the viewport and runs the topic's go
        // action when clicked.
        if (t.go() != null)
            hits.button(g, x + w - 96, y + h - 22, 88, 16,
                    Component.m_237115_("evsatec.guide.go"), t.color(), true, 1,
                    true, mouseX, mouseY, t.go());
    }

    @Nullable
    private static KeyMapping find(String name) {
        // Searches the client's key mappings by name, once per listed key on every frame, so a
        // remapped key shows up on the next render; null when no mapping has that name.
        for (KeyMapping k : Minecraft.m_91087_().f_91066_.f_92059_)
            if (k.m_90860_().equals(name)) return k;
        return null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is offered to the hit areas; other buttons, and left clicks that
        // hit nothing, go to the superclass.
        if (button == 0 && hits.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Over the content → scroll the text; elsewhere, the list.
        if (mouseX >= cx0 && mouseX < cx1 && mouseY >= cy0 && mouseY < cy1 && contentMax > 0) {
            contentScroll = Mth.m_14008_(contentScroll - delta * 18, 0, contentMax);
            return true;
        }
        // The list moves 14 px per notch without a clamp here; list() clamps it on the next
        // render, and the event is always reported as handled.
        scroll -= delta * 14;
        return true;
    }
}
