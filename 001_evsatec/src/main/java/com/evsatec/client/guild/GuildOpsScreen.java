/*
 * Draws the guild operations panel on the client and turns its buttons into actions sent to the
 * server. Each frame the render method reads the latest view from GuildOpsClient and rebuilds the
 * cached text objects only when that view object changes. It then draws a header, the tab strip,
 * the selected tab's scrollable body and a footer; without view flag 4 it draws a single
 * explanatory card in place of the tabs. Actions sent through act lock the action buttons for 700
 * ms, or until a server reply arrives through onView or notice. Each tab keeps its own scroll, and
 * the last chosen tab is kept in a static field shared by all instances.
 */
package com.evsatec.client.guild;

import com.evsatec.client.base.BaseClient;
import com.evsatec.client.events.MainMenu;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guild.GuildEventInfo;
import com.evsatec.guild.GuildOpsActionC2S;
import com.evsatec.guild.GuildOpsViewS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Ventana grande con diseño unificado: cabecera con marca, pestañas,
 * cuerpo desplazable y barra inferior — igual en todas las pestañas.
 *
 * <p>Aquí solo se pinta y se hace cumplir un anti-spam de un click
 * cada {@value #LOCK_MS} ms, para que no se puedan mandar acciones dobles.
 */
public class GuildOpsScreen extends Screen {

    /**
     * How long a server notice stays in the footer. footer fades it out during the last 600 ms of
     * this window, and after that the tab hint shows again in the same place.
     */
    private static final long NOTICE_MS = 4_500L;
    /**
     * After act sends an action, act ignores further calls for this long and buttons drawn with
     * locked() appear disabled. A server reply through onView or notice clears the lock early.
     */
    private static final long LOCK_MS = 700L;

    /**
     * Tab indices are also positions in TAB_KEYS, scrolls, tabLabels and hints. They also set the
     * keyboard order: the key handler selects tab keyCode - 49.
     */
    static final int TAB_CONTRACTS = 0;
    static final int TAB_EVENTS = 1;
    static final int TAB_ARSENAL = 2;
    static final int TAB_RANKING = 3;
    static final int TAB_REWARDS = 4;
    /**
     * Key suffixes for the tab labels and footer hints. Its length, 5, is the bound for every tab
     * range check, and hints holds one extra slot after these for the no-guild view.
     */
    private static final String[] TAB_KEYS =
            {"contracts", "events", "arsenal", "ranking", "rewards"};

    /** Color de tipo de contrato: diario celeste, semanal violeta, élite rojo. */
    private static final int[] KIND_COLORS = {0xFF7FE0FF, 0xFFC68CFF, 0xFFFF5A3D};
    /** Aportes rápidos de zenis (se recortan a lo que falta). */
    private static final long[] DONATE_STEPS = {1_000L, 10_000L, 100_000L};

    /**
     * Static, so it outlives the screen. The constructor falls back to it for an out-of-range tab
     * and switchTab updates it, so a new panel opened with tab -1 shows the tab used last.
     */
    private static int lastTab = TAB_CONTRACTS;

    /**
     * Frame helper. render calls begin before drawing and end after everything else. Buttons,
     * tooltips, hover tests, item slots and clip bands all go through it, and left clicks are
     * passed to its click method.
     */
    private final GuildUi ui = new GuildUi();
    /** Un scroll independiente por pestaña: cambiar no "salta" la lista. */
    private final GuildUi.Scroll[] scrolls = new GuildUi.Scroll[5];
    /**
     * Tab being shown. The constructor and switchTab only ever store values from 0 to 4, so it can
     * index scrolls and hints directly.
     */
    private int tab;

    // Geometría del panel (recalculada en init, que puede repetirse).
    private int px, py, pw, ph, cx, cy, cw, ch;

    /** Pie: último aviso (en el mismo lugar donde va el consejo). */
    @Nullable private Component notice;
    /**
     * Chooses green (true) or red (false) for the notice text in footer.
     */
    private boolean noticeGood;
    /**
     * Time the notice arrived. footer measures its age from this to decide between notice, fade
     * and hint.
     */
    private long noticeAt;
    /** Anti-spam: ningún botón se pulsa hasta pasado este instante. */
    private long lockUntil;

    // ----- textos cacheados --------------------------------------------

    @Nullable private GuildOpsViewS2C cached;

    /** Un tramo de recompensa pintado, ya sea del contrato o de la propia. */
    private record Chip(int kind, @Nullable Component text, int color,
                        long amount, String item, int width) {
        /**
         * The kind picks how chips draws an entry. MEDALS and ZENI draw an icon plus the compact
         * amount, ITEM draws the stack with its count, and any other kind draws the text in its
         * color.
         */
        static final int TEXT = 0;
        static final int MEDALS = 1;
        static final int ZENI = 2;
        static final int ITEM = 3;
    }

    /**
     * Prebuilt texts for one contract card, stored in contractTexts under the contract uid. donate
     * and donateAmounts are parallel arrays with one entry per DONATE_STEPS value. prog is the
     * 0..1 fill of the progress bar. guild and personal are the two chip rows.
     */
    private record CText(Component title, Component kind, Component desc, @Nullable Component only,
                         Component progress, float prog, Component mine, boolean earned,
                         Component mineTip, Component share, java.util.List<Chip> guild,
                         java.util.List<Chip> personal, Component deliver,
                         Component[] donate, long[] donateAmounts, Component reroll,
                         Component rerollTip) {}

    /**
     * Prebuilt texts for one event card. whenKey is stored as a key, not as a component, because
     * eventCard only knows the remaining seconds at draw time and formats the countdown into it
     * then.
     */
    private record EText(Component name, Component desc, Component state, int stateColor,
                         String whenKey, Component info, @Nullable Component pill, int pillColor,
                         Component join, Component leave, Component cantTip, Component view) {}

    private record BText(Component name, java.util.List<Component> tip) {}

    private record OText(Component name, Component label, java.util.List<Component> tip) {}

    private record RText(Component name, Component effect, Component label, java.util.List<Component> tip) {}

    private record IText(Component name, Component limit, Component label) {}

    /**
     * One ranking row. rankText builds it, and both this week's table and last week's table use
     * it.
     */
    private record KText(Component place, Component name, Component level, Component medals) {}

    private record WText(Component reason, java.util.List<Chip> chips) {}

    /**
     * Filled by ensureCache from the current view. Except for contractTexts, each list runs in the
     * same order as its view list, and the draw loops stop at the shorter of the pair.
     * contractTexts is looked up by uid, and contracts skips cards that have no entry.
     */
    private final Map<String, CText> contractTexts = new HashMap<>();
    private final java.util.List<EText> eventTexts = new ArrayList<>();
    private final java.util.List<BText> buffTexts = new ArrayList<>();
    private final java.util.List<OText> offerTexts = new ArrayList<>();
    private final java.util.List<RText> relicTexts = new ArrayList<>();
    private final java.util.List<IText> itemTexts = new ArrayList<>();
    private final java.util.List<KText> rankTexts = new ArrayList<>();
    private final java.util.List<KText> lastTexts = new ArrayList<>();
    /**
     * One line per weekly prize. The index gives the place shown, so index 0 is place 1 and is
     * drawn in gold by ranking.
     */
    private final java.util.List<Component> prizeTexts = new ArrayList<>();
    private final java.util.List<WText> rewardTexts = new ArrayList<>();

    private final Component[] tabLabels = new Component[TAB_KEYS.length];
    /**
     * One footer hint per tab, plus a last slot at index TAB_KEYS.length that footer uses when the
     * view lacks flag 4.
     */
    private final Component[] hints = new Component[TAB_KEYS.length + 1];
    /**
     * Section headings for the three contract kinds, indexed by the contract's kind value 0..2 in
     * contracts.
     */
    private final Component[] sections = new Component[3];
    /**
     * These start empty and only get their real values in ensureCache, so nothing reads them
     * before the first view has been cached.
     */
    private Component zeniText = Component.m_237119_();
    private Component medalText = Component.m_237119_();
    private Component tagText = Component.m_237119_();
    private Component nameText = Component.m_237119_();
    private Component levelText = Component.m_237119_();
    private Component rankMine = Component.m_237119_();
    private Component arsenalHead = Component.m_237119_();
    private Component contractsHelp = Component.m_237119_();
    private Component claimAll = Component.m_237119_();

    /**
     * A tab outside 0..4, for example -1, opens the remembered lastTab instead. The chosen tab is
     * written back to lastTab right away. Each tab gets a fresh scroll, so scroll positions are
     * not kept across instances.
     */
    public GuildOpsScreen(int tab) {
        super(Component.m_237115_("evsatec.guildops.ui.title"));
        for (int i = 0; i < scrolls.length; i++) scrolls[i] = new GuildUi.Scroll();
        this.tab = tab >= 0 && tab < TAB_KEYS.length ? tab : lastTab;
        lastTab = this.tab;
    }

    // ----- controlador --------------------------------------------------

    @Nullable
    private static GuildOpsViewS2C currentView() {
        // Null until the first view arrives. render then draws only a loading line, and the scroll
        // and key handlers ignore input.
        return GuildOpsClient.view();
    }

    /**
     * Called when a new view arrives. It clears the action lock so buttons work again. When the
     * view sets flag 1 and carries a tab in 0..4, it also switches to that tab. Texts are not
     * rebuilt here; render does that lazily through ensureCache once it sees the new object.
     */
    void onView(GuildOpsViewS2C view) {
        lockUntil = 0L;
        if (view.has(1) && view.tab >= 0 && view.tab < TAB_KEYS.length) {
            switchTab(view.tab);
        }
    }

    /**
     * Stores a server message for the footer and starts its 4.5 s display window from now.
     */
    void notice(Component text, boolean good) {
        this.notice = text;
        this.noticeGood = good;
        this.noticeAt = System.currentTimeMillis();
        this.lockUntil = 0L; // una respuesta del servidor reactiva el panel
    }

    /**
     * True while an action sent by act is waiting for a reply and the 700 ms window has not run
     * out.
     */
    private boolean locked() {
        return System.currentTimeMillis() < lockUntil;
    }

    /**
     * While locked the call is dropped entirely, so a double click sends only one action.
     * Otherwise the lock runs 700 ms ahead and the action is sent. Example: a click at t=1000
     * sends and locks until 1700; a second click at 1300 does nothing; a click at 1700 sends
     * again.
     */
    private void act(byte action, String key, int value, long amount) {
        if (locked()) return;
        lockUntil = System.currentTimeMillis() + LOCK_MS;
        GuildOpsClient.send(action, key, value, amount);
    }

    // ----- ciclo del panel ----------------------------------------------

    @Override
    protected void m_7856_() {
        // The panel is centered, at most 480 by 320, and keeps at least 6 pixels of margin on each
        // side: on a 400-wide screen pw is 388 and px is 6. The content band starts 43 below the
        // panel top, past the 24-pixel header and the tab row drawn at py+24. It ends 17 above the
        // panel bottom to leave room for the footer at py+ph-13.
        pw = Math.min(this.f_96543_ - 12, 480);
        ph = Math.min(this.f_96544_ - 12, 320);
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        cx = px + 8;
        cy = py + 24 + 19;
        cw = pw - 16;
        ch = py + ph - 17 - cy;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // begin and end bracket everything drawn this frame. The loading path calls end before its
        // early return, so the pair stays balanced on both paths.
        ui.begin();
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 0x14);

        GuildOpsViewS2C view = currentView();
        if (view == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.guildops.ui.loading"),
                    px + pw / 2, py + ph / 2, 0xFF8A8AA0);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            ui.end(g, mouseX, mouseY);
            return;
        }
        // Must run before any draw method below, since they all read the cached texts rather than
        // building them per frame.
        ensureCache(view);

        header(g, view, mouseX, mouseY);
        // Flag 4 chooses the tabbed layout. Without it only the header, the none card and the last
        // footer hint are drawn. The scroll and key handlers check the same flag.
        if (view.has(4)) {
            tabs(g, view, mouseX, mouseY);
            switch (tab) {
                case TAB_EVENTS -> events(g, view, mouseX, mouseY);
                case TAB_ARSENAL -> arsenal(g, view, mouseX, mouseY);
                case TAB_RANKING -> ranking(g, view, mouseX, mouseY);
                case TAB_REWARDS -> rewards(g, view, mouseX, mouseY);
                // tab is always in range, so default in practice means TAB_CONTRACTS.
                default -> contracts(g, view, mouseX, mouseY);
            }
        } else {
            none(g, view, mouseX, mouseY);
        }
        footer(g, view);

        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    // ----- textos cacheados ---------------------------------------------

    private void ensureCache(GuildOpsViewS2C view) {
        // Identity check: texts are rebuilt only when GuildOpsClient hands back a different view
        // object. Fields changed inside the same object are not picked up. Countdowns stay live
        // anyway, because the draw methods compute them at draw time through left.
        if (cached == view) return;
        cached = view;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            tabLabels[i] = Component.m_237115_("evsatec.guildops.ui.tab." + TAB_KEYS[i]);
            hints[i] = Component.m_237115_("evsatec.guildops.ui.hint." + TAB_KEYS[i]);
        }
        hints[TAB_KEYS.length] = Component.m_237115_("evsatec.guildops.ui.hint.none");
        for (int i = 0; i < 3; i++) {
            sections[i] = GalaxyUi.medium(Component.m_237115_("evsatec.guildops.ui.section." + i));
        }
        zeniText = Component.m_237113_(Numbers.compact(view.myZeni));
        medalText = Component.m_237113_(Numbers.compact(view.medals));
        tagText = Component.m_237113_(view.tag);
        nameText = Component.m_237113_(view.name);
        levelText = Component.m_237110_("evsatec.guildops.ui.level_short", view.level);
        // minShare and mvpBonus are fractions that are shown rounded to whole percents, so 0.25
        // appears as 25.
        contractsHelp = Component.m_237110_("evsatec.guildops.ui.contracts.help",
                Math.round(view.minShare * 100), Math.round(view.mvpBonus * 100));
        arsenalHead = Component.m_237115_(view.has(8)
                ? "evsatec.guildops.ui.arsenal.head_officer"
                : "evsatec.guildops.ui.arsenal.head_member");
        claimAll = Component.m_237110_("evsatec.guildops.ui.rewards.claim_all", view.rewards.size());
        // The place-aware text is used only when myPlace is positive. A place of 0 or less means
        // the guild has no place, and only this week's medals are shown.
        rankMine = view.myPlace > 0
                ? Component.m_237110_("evsatec.guildops.ui.ranking.mine",
                Numbers.compact(view.weekMedals), view.myPlace)
                : Component.m_237110_("evsatec.guildops.ui.ranking.mine_none",
                Numbers.compact(view.weekMedals));

        contractTexts.clear();
        // Keyed by uid, so if two contracts share a uid the later one's texts replace the earlier
        // one's, and both cards draw the same texts.
        for (GuildOpsViewS2C.Contract c : view.contracts) contractTexts.put(c.uid(), contractText(view, c));
        eventTexts.clear();
        for (GuildEventInfo e : view.events) eventTexts.add(eventText(view, e));
        buffTexts.clear();
        for (GuildOpsViewS2C.Buff b : view.buffs) {
            Component buffName = Component.m_237115_("evsatec.guildops.buff." + b.buff());
            // Champion buffs use their own line with only the bonus. Other buffs name the buff.
            // Both keep the name in bold as the first tooltip line, followed by the buff's
            // description key with the same percent.
            Component name = b.champion()
                    ? Component.m_237110_("evsatec.guildops.ui.arsenal.champion", pct(b.bonus()))
                    : Component.m_237110_("evsatec.guildops.ui.arsenal.buff_line", buffName, pct(b.bonus()));
            buffTexts.add(new BText(name, java.util.List.of(GalaxyUi.medium(name.m_6881_()),
                    Component.m_237110_("evsatec.guildops.buff." + b.buff() + ".desc", pct(b.bonus())))));
        }
        offerTexts.clear();
        for (GuildOpsViewS2C.BuffOffer o : view.buffOffers) {
            Component buffName = Component.m_237115_("evsatec.guildops.buff." + o.buff());
            Component name = Component.m_237110_("evsatec.guildops.ui.arsenal.offer",
                    buffName, pct(o.bonus()), time(o.minutes() * 60_000L));
            // The buy label shows the price only when the guild level reaches minLevel. Otherwise
            // it shows the level required, and buffOffers also greys the name and disables the
            // button.
            Component label = view.level >= o.minLevel()
                    ? Component.m_237110_("evsatec.guildops.ui.arsenal.buy_price", Numbers.compact(o.price()))
                    : Component.m_237110_("evsatec.guildops.ui.level_req", o.minLevel());
            offerTexts.add(new OText(name, label, java.util.List.of(GalaxyUi.medium(name.m_6881_()),
                    Component.m_237110_("evsatec.guildops.buff." + o.buff() + ".desc", pct(o.bonus())),
                    Component.m_237110_("evsatec.guildops.ui.arsenal.offer_tip",
                            time(o.minutes() * 60_000L), Numbers.compact(o.price()), o.minLevel()))));
        }
        relicTexts.clear();
        for (GuildOpsViewS2C.Relic r : view.relics) {
            // Same test as relics uses. A maxed relic shows the max label and the maxed tooltip
            // line, and its button stays disabled.
            boolean maxed = r.rank() >= r.maxRank();
            Component name = GalaxyUi.medium(Component.m_237115_("evsatec.guildops.relic." + r.id()));
            Component perkName = Component.m_237115_("evsatec.base.perk." + r.perk());
            // Shows the per-rank amount and the current total, perRank times rank. For a tp_bonus
            // relic with perRank 0.05 at rank 3 this gives +5% and +15%; for other perks 0.5 at
            // rank 3 gives +0.5 and +1.5.
            Component effect = Component.m_237110_("evsatec.guildops.ui.relic.effect",
                    perkValue(r.perk(), r.perRank()), perkName, perkValue(r.perk(), r.perRank() * r.rank()));
            Component label = maxed ? Component.m_237115_("evsatec.guildops.ui.relic.max")
                    : view.level >= r.nextLevel()
                    ? Component.m_237110_("evsatec.guildops.ui.relic.buy",
                    r.rank() + 1, Numbers.compact(r.nextPrice()))
                    : Component.m_237110_("evsatec.guildops.ui.level_req", r.nextLevel());
            Component next = maxed ? Component.m_237115_("evsatec.guildops.ui.relic.maxed")
                    : Component.m_237110_("evsatec.guildops.ui.relic.next",
                    r.rank() + 1, r.maxRank(), r.nextLevel(), Numbers.compact(r.nextPrice()));
            relicTexts.add(new RText(name, effect, label, java.util.List.of(name, effect, next)));
        }
        itemTexts.clear();
        for (GuildOpsViewS2C.ItemOffer o : view.items) {
            Component label = view.level >= o.minLevel()
                    ? Component.m_237110_("evsatec.guildops.ui.arsenal.buy_price", Numbers.compact(o.price()))
                    : Component.m_237110_("evsatec.guildops.ui.level_req", o.minLevel());
            // A limit of 0 or less means unlimited and leaves the text empty. itemOffers sees its
            // zero width and skips drawing it.
            Component limit = o.limit() > 0
                    ? Component.m_237110_("evsatec.guildops.ui.arsenal.limit", o.bought(), o.limit())
                    : Component.m_237119_();
            itemTexts.add(new IText(Component.m_237110_("evsatec.guildops.ui.arsenal.item_line",
                    o.count(), GuildOpsClient.itemName(o.item())), limit, label));
        }
        rankTexts.clear();
        for (GuildOpsViewS2C.RankRow r : view.ranking) rankTexts.add(rankText(r));
        lastTexts.clear();
        for (GuildOpsViewS2C.RankRow r : view.lastWeek) lastTexts.add(rankText(r));
        prizeTexts.clear();
        for (int i = 0; i < view.prizes.size(); i++) {
            GuildOpsViewS2C.RankPrize p = view.prizes.get(i);
            // Bonus and duration are shown only when both are positive. Otherwise the line lists
            // just the place and the medals.
            prizeTexts.add(p.bonus() > 0 && p.days() > 0
                    ? Component.m_237110_("evsatec.guildops.ui.ranking.prize",
                    i + 1, Numbers.compact(p.medals()), pct(p.bonus()), p.days())
                    : Component.m_237110_("evsatec.guildops.ui.ranking.prize_medals",
                    i + 1, Numbers.compact(p.medals())));
        }
        rewardTexts.clear();
        for (GuildOpsViewS2C.Reward r : view.rewards) {
            // Each argument starting with $ is resolved as a text key with the $ removed. Any
            // other argument is passed through as plain text, so "$x.y" shows the text for key
            // x.y, while "12" shows 12.
            Object[] args = new Object[r.args().size()];
            for (int i = 0; i < args.length; i++) {
                String arg = (String) r.args().get(i);
                args[i] = arg.startsWith("$") ? Component.m_237115_(arg.substring(1)) : arg;
            }
            rewardTexts.add(new WText(GalaxyUi.medium(Component.m_237110_(r.reason(), args)),
                    personalChips(r.zeni(), r.tp(), r.statPoints(), r.fragments(), r.items())));
        }
    }

    /**
     * The place is prefixed with #, and the name is drawn as [tag] name in the row color. The
     * color is masked to its low 24 bits, so any alpha byte in it is dropped.
     */
    private static KText rankText(GuildOpsViewS2C.RankRow r) {
        return new KText(
                Component.m_237113_("#" + r.place()),
                Component.m_237113_("[" + r.tag() + "] " + r.name())
                        .m_130938_(s -> s.m_178520_(r.color() & 0xFFFFFF)),
                Component.m_237110_("evsatec.guildops.ui.level_short", r.level()),
                Component.m_237113_(Numbers.compact(r.medals())));
    }

    /** Textos ya armados de la tarjeta de un contrato. */
    private CText contractText(GuildOpsViewS2C view, GuildOpsViewS2C.Contract c) {
        // An empty nameKey falls back to the objective's own key, so contracts without a custom
        // name still get a title.
        Component title = GalaxyUi.medium(Component.m_237115_(c.nameKey().isEmpty()
                ? "evsatec.guildops.obj." + c.objective() : c.nameKey()));
        Component subject = subjectName(c.objective(), c.subject());
        Component desc = Component.m_237110_("evsatec.guildops.obj." + c.objective() + ".desc",
                Numbers.compact(c.goal()), subject);
        // The "only" line appears only when the contract names a subject and the objective is not
        // deliver. For deliver the description already names the item.
        Component only = c.subject().isEmpty() || "deliver".equals(c.objective()) ? null
                : Component.m_237110_("evsatec.guildops.ui.only", subject);
        // A goal of 0 or less counts as full. Otherwise the fill is progress over goal, capped at
        // 1: 750 of 1000 gives 0.75 and "75" in the text, and 1200 of 1000 shows 100.
        float prog = c.goal() <= 0 ? 1f : Math.min(1f, (float) c.progress() / c.goal());
        Component progress = Component.m_237110_("evsatec.guildops.ui.progress",
                Numbers.compact(c.progress()), Numbers.compact(c.goal()), Math.round(prog * 100));

        // Guild-wide contracts count as earned for every member. Otherwise the player's own
        // contribution must reach minShare, and earned colors their contribution green on the
        // card.
        boolean earned = c.guildWide() || c.mine() >= c.minShare();
        Component mine;
        Component mineTip;
        Component share;
        if (c.guildWide()) {
            mine = Component.m_237115_("evsatec.guildops.ui.guild_wide");
            mineTip = Component.m_237115_("evsatec.guildops.ui.guild_wide_tip");
            share = Component.m_237115_("evsatec.guildops.ui.guild_wide_share");
        } else {
            mine = Component.m_237110_("evsatec.guildops.ui.mine", Numbers.compact(c.mine()));
            mineTip = Component.m_237110_(earned ? "evsatec.guildops.ui.mine_ok"
                            : "evsatec.guildops.ui.mine_need",
                    Numbers.compact(c.minShare()));
            MutableComponent top = Component.m_237119_();
            // The top contributors are joined with " · " between entries, each written as name
            // followed by the compact amount.
            for (int i = 0; i < c.top().size(); i++) {
                if (i > 0) top.m_7220_(Component.m_237113_(" · "));
                top.m_7220_(Component.m_237113_(c.top().get(i).name() + " "
                        + Numbers.compact(c.top().get(i).amount())));
            }
            share = c.top().isEmpty()
                    ? Component.m_237110_("evsatec.guildops.ui.share_none",
                    Numbers.compact(c.minShare()))
                    : Component.m_237110_("evsatec.guildops.ui.share_line",
                    Numbers.compact(c.minShare()), top);
        }

        java.util.List<Chip> personal = personalChips(
                c.prize().zeni(), c.prize().tp(), c.prize().statPoints(),
                c.prize().fragments(), c.prize().items());
        // The MVP note is added only when mvpBonus is positive, the player has at least one
        // personal chip and the contract is not guild-wide. This appends to the mutable list that
        // personalChips returns.
        if (view.mvpBonus > 0 && !personal.isEmpty() && !c.guildWide()) {
            personal.add(textChip(Component.m_237110_("evsatec.guildops.ui.mvp",
                    Math.round(view.mvpBonus * 100)), 0xFFC68CFF));
        }

        // Each quick donation is capped at what is still missing. With goal 25,000 and progress
        // 20,000 the remainder is 5,000, so the amounts are 1,000, 5,000 and 5,000. contractCard
        // stops after the first button that covers the rest. When the goal is met, every amount is
        // 0 and the buttons show +0 disabled.
        long remaining = Math.max(0, c.goal() - c.progress());
        Component[] donate = new Component[DONATE_STEPS.length];
        long[] amounts = new long[DONATE_STEPS.length];
        for (int i = 0; i < DONATE_STEPS.length; i++) {
            amounts[i] = Math.min(DONATE_STEPS[i], remaining);
            donate[i] = Component.m_237113_("+" + Numbers.compact(amounts[i]));
        }

        // The zeni cost is mentioned only when a zeni price is set. The medal price always
        // appears, both here and in the reroll label.
        Component rerollTip = view.rerollZeni > 0
                ? Component.m_237110_("evsatec.guildops.ui.reroll_tip_zeni",
                Numbers.compact(view.rerollMedals), Numbers.compact(view.rerollZeni))
                : Component.m_237110_("evsatec.guildops.ui.reroll_tip",
                Numbers.compact(view.rerollMedals));

        return new CText(title, Component.m_237115_("evsatec.guildops.ui.kind." + c.kind()),
                desc, only, progress, prog, mine, earned, mineTip, share,
                guildChips(c.prize()), personal,
                Component.m_237110_("evsatec.guildops.ui.deliver", c.have()),
                donate, amounts,
                Component.m_237110_("evsatec.guildops.ui.reroll", Numbers.compact(view.rerollMedals)),
                rerollTip);
    }

    private EText eventText(GuildOpsViewS2C view, GuildEventInfo e) {
        // State codes 1, 2 and 3 pick a key and a color. Any other code uses the idle key and
        // grey.
        String stateKey = switch (e.state()) {
            case 1 -> "scheduled";
            case 2 -> "enroll";
            case 3 -> "active";
            default -> "idle";
        };
        int stateColor = switch (e.state()) {
            case 1 -> 0xFF7FE0FF;
            case 2 -> 0xFFFFD54A;
            case 3 -> 0xFF7CFC72;
            default -> 0xFF8A8AA0;
        };
        // In state 2, an event that needs no enrollment is labelled as announced. Its countdown
        // still uses the enroll key, because whenKey is built from stateKey.
        String stateLabel = e.state() == 2 && !e.needsEnroll() ? "announced" : stateKey;

        Component pill = null;
        int pillColor = 0xFF7CFC72;
        // A green pill marks an event the player is enrolled in. A blue open pill marks one
        // without enrollment that is in state 2 or 3 and whose minimum level the guild meets.
        // Otherwise there is no pill.
        if (e.needsEnroll() && e.enrolled()) {
            pill = Component.m_237115_("evsatec.guildops.ui.events.enrolled");
        } else if (!e.needsEnroll() && (e.state() == 2 || e.state() == 3) && view.level >= e.minLevel()) {
            pill = Component.m_237115_("evsatec.guildops.ui.events.open");
            pillColor = 0xFF7FE0FF;
        }
        return new EText(
                GalaxyUi.medium(Component.m_237115_(e.nameKey())),
                Component.m_237115_(e.descKey()),
                Component.m_237115_("evsatec.guildops.ui.events.state." + stateLabel),
                stateColor,
                "evsatec.guildops.ui.events.when." + stateKey,
                Component.m_237110_("evsatec.guildops.ui.events.info", e.minLevel(), e.guilds()),
                pill, pillColor,
                Component.m_237115_("evsatec.guildops.ui.events.join"),
                Component.m_237115_("evsatec.guildops.ui.events.leave"),
                Component.m_237110_("evsatec.guildops.ui.events.cant_enroll", e.minLevel()),
                Component.m_237115_("evsatec.guildops.ui.events.view"));
    }

    /**
     * Lays out the top row from right to left, starting at the close button: the base button, then
     * the zeni amount, then medals for members. Each element moves rx further left. The space left
     * of rx becomes maxW for the tag, name and level pills, or for the title.
     */
    private void header(GuiGraphics g, GuildOpsViewS2C view, int mouseX, int mouseY) {
        Font f = f_96547_;
        int x = px + 8;
        int y = py + 6;

        int closeX = px + pw - 14;
        ui.button(g, closeX, py + 4, 11, 11, Component.m_237113_("×"),
                0xFF8A8AA0, true, mouseX, mouseY, s -> m_7379_());
        Component baseLabel = Component.m_237115_("evsatec.guildops.ui.base");
        // Width from GuildUi.buttonWidth, kept between 30 and 70.
        int bw = GuildUi.buttonWidth(baseLabel, 30, 70);
        int rx = closeX - 4 - bw;
        ui.button(g, rx, py + 4, bw, 11, baseLabel, 0xFF7FE0FF, true, mouseX, mouseY,
                s -> BaseClient.requestOpen());
        if (ui.hover(mouseX, mouseY, rx, py + 4, bw, 11)) {
            ui.tooltip(Component.m_237115_("evsatec.guildops.ui.base_hint"));
        }

        // Adds 12 to the text width to make room for the coin icon, since the text is drawn at rx
        // + 11.
        int zw = f.m_92852_(zeniText) + 12;
        rx -= 6 + zw;
        GalaxyUi.coin(g, rx, y);
        g.m_280614_(f, zeniText, rx + 11, y, 0xFFFFD54A, true);
        if (ui.hover(mouseX, mouseY, rx, y - 1, zw, 10)) {
            ui.tooltip(Component.m_237115_("evsatec.guildops.ui.my_zeni"));
        }

        boolean member = view.has(4);
        if (member) {
            int mw = f.m_92852_(medalText) + 13;
            rx -= 6 + mw;
            GuildUi.medals(g, view.medals, rx, y, 0xFFFFD54A);
            if (ui.hover(mouseX, mouseY, rx, y - 1, mw, 10)) {
                ui.tooltip(java.util.List.of(
                        Component.m_237110_("evsatec.guildops.ui.medals_tip",
                                Numbers.full(view.medals)),
                        Component.m_237110_("evsatec.guildops.ui.medals_week",
                                Numbers.full(view.weekMedals))));
            }
        }
        // Everything between the left margin and 8 pixels before the leftmost right-hand element.
        int maxW = rx - 8 - x;

        if (member) {
            int tw = GalaxyUi.pill(g, tagText, x, y - 1, 0xC0101018, 0xFF000000 | view.color);
            int lw = f.m_92852_(levelText) + 8;
            // The name gets what is left after the tag pill, the gaps and the level pill, but
            // never less than 10 pixels. The level pill then follows the actual name width when
            // the name is shorter than its slot, so it does not float at the slot end.
            int nameW = Math.max(10, maxW - tw - 8 - lw);
            GalaxyUi.clipped(g, nameText, x + tw + 4, y, nameW, 0xFFF2F2F7);
            GalaxyUi.pill(g, levelText, x + tw + 8 + Math.min(nameW, f.m_92852_(nameText)), y - 1,
                    0xC0101018, 0xFFFFB84D);
        } else {
            Component title = GalaxyUi.bold(Component.m_237115_("evsatec.guildops.ui.title"));
            // Falls back to the short title when the full one is wider than the space left.
            // clipped still trims the short title if even that does not fit.
            if (f.m_92852_(title) > maxW) {
                title = GalaxyUi.bold(Component.m_237115_("evsatec.guildops.ui.title_short"));
            }
            GalaxyUi.clipped(g, title, x, y, maxW, 0xFFF2F2F7);
        }
    }

    private void tabs(GuiGraphics g, GuildOpsViewS2C view, int mouseX, int mouseY) {
        int n = TAB_KEYS.length;
        // Five equal tabs with 3-pixel gaps. A cw of 464 gives (464 - 12) / 5 = 90 each, and
        // integer division can leave a few pixels unused at the right.
        int tw = (cw - (n - 1) * 3) / n;
        int x = cx;
        int y = py + 24;
        for (int i = 0; i < n; i++) {
            int idx = i;
            // Only the rewards tab shows a badge, with the number of pending rewards. A badge of 0
            // is passed for the others.
            int badge = i == TAB_REWARDS ? view.rewards.size() : 0;
            ui.tab(g, x, y, tw, 15, tabLabels[i], badge, i == tab,
                    mouseX, mouseY, () -> switchTab(idx));
            x += tw + 3;
        }
    }

    private void switchTab(int t) {
        // Ignores the current tab and out-of-range values. The target tab's own scroll keeps its
        // previous offset.
        if (t == tab || t < 0 || t >= TAB_KEYS.length) return;
        tab = t;
        lastTab = t;
    }

    private void footer(GuiGraphics g, GuildOpsViewS2C view) {
        int fy = py + ph - 13;
        GalaxyUi.separator(g, px + 8, px + pw - 8, fy - 3, 0x40FFFFFF);
        // During the last 600 ms the alpha drops linearly. At an age of 4,200 ms the alpha is 300
        // / 600 = 0.5. It is floored at 0.1, so the text stays faintly visible until it is
        // replaced by the hint at 4,500 ms.
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            float alpha = since > NOTICE_MS - 600 ? (NOTICE_MS - since) / 600f : 1f;
            int color = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A, Math.max(0.1f, alpha));
            GalaxyUi.clipped(g, notice, px + 8, fy, pw - 16, color);
        } else {
            // Uses the current tab's hint for members and the extra last slot otherwise, matching
            // the layout that render chose.
            Component hint = hints[view.has(4) ? tab : TAB_KEYS.length];
            GalaxyUi.clipped(g, hint, px + 8, fy, pw - 16, 0xFF5A5A70);
        }
    }

    /**
     * Activa el recorte de una pestaña y devuelve la y inicial del contenido,
     * ya desplazada por el scroll.
     */
    private int beginScroll(GuiGraphics g, GuildUi.Scroll scroll, int top, int bottom) {
        // Clips drawing and ui hit tests to the band between top and bottom. The returned start y
        // is moved up by the scroll offset, so content below the band is cut off rather than drawn
        // over the footer.
        g.m_280588_(cx, top, cx + cw, bottom);
        ui.clip(top, bottom);
        return top - scroll.offset();
    }

    private void endScroll(GuiGraphics g, GuildUi.Scroll scroll, int top, int bottom, int contentBottom) {
        // Closes the clip in the reverse order it was opened. The content height is measured from
        // the unscrolled start (top - offset) to contentBottom: content running from 100 to 700 in
        // a 250-pixel band gives a height of 600 and a view of 250.
        g.m_280618_();
        ui.unclip();
        scroll.setContent(contentBottom - (top - scroll.offset()), bottom - top);
        scroll.drawBar(g, cx + cw - 2, top, bottom - top);
    }

    /** Cabecera estándar de tarjeta: título sobre degradado; devuelve la y del cuerpo. */
    private int cardTitle(GuiGraphics g, int x, int y, int w, int h, Component title, int accent) {
        // Draws the frame with a 45% accent border and a 12-pixel gradient band behind the title.
        // The body therefore starts 15 below the card top.
        GalaxyUi.card(g, x, y, w, h, 0xC0181826, GalaxyColors.fade(accent, 0.45f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 12,
                GalaxyColors.fade(accent, 0.28f), GalaxyColors.fade(accent, 0.02f));
        GalaxyUi.clipped(g, GalaxyUi.medium(title), x + 5, y + 3, w - 10, 0xFFF2F2F7);
        return y + 15;
    }

    // ----- helpers de render --------------------------------------------

    static MutableComponent time(long ms) {
        // Shows the two largest units: 90,061 s reads as 1 day 1 h, 3,725 s as 1 h 2 min, and 59 s
        // as seconds only. Negative input is clamped to 0 s.
        long s = Math.max(0, ms / 1000);
        if (s >= 86400) return Component.m_237110_("evsatec.guildops.time.dh", s / 86400, (s % 86400) / 3600);
        if (s >= 3600) return Component.m_237110_("evsatec.guildops.time.hm", s / 3600, (s % 3600) / 60);
        if (s >= 60) return Component.m_237110_("evsatec.guildops.time.m", s / 60);
        return Component.m_237110_("evsatec.guildops.time.s", s);
    }

    /**
     * Tiempo restante según la vista, descontando lo que ha envejecido el dato
     * desde que llegó.
     */
    private static long left(long msAtView) {
        // Subtracts how long ago the view arrived from a duration that was given when the view was
        // sent. 60,000 ms in a view that is 15 s old gives 45,000. The result goes negative after
        // expiry; time clamps it to 0, and activeBuffs clamps it as well.
        return msAtView - (System.currentTimeMillis() - GuildOpsClient.viewAt());
    }

    private static String pct(double value) {
        // Fraction to rounded whole percent text: 0.15 gives "15" and 0.125 gives "13".
        return Long.toString(Math.round(value * 100));
    }

    /** 0.15 se lee "+15%" en las ventajas porcentuales; el resto se lee como número ("+2", "+1.5"). */
    private static String perkValue(String perk, double value) {
        return switch (perk) {
            // Only these three perks read as percentages. For all others, whole values print
            // without decimals and the rest with one decimal. The ROOT locale makes the decimal
            // separator always a dot: 2.0 gives +2 and 1.5 gives +1.5.
            case "tp_bonus", "extractor_rate", "turret_damage" -> "+" + Math.round(value * 100) + "%";
            default -> {
                String n = value == Math.rint(value)
                        ? Long.toString(Math.round(value))
                        : String.format(Locale.ROOT, "%.1f", value);
                yield "+" + n;
            }
        };
    }

    /** Nombre legible del objetivo; si no se reconoce por id, se muestra el id. */
    private static Component subjectName(String objective, String subject) {
        // A trailing * is stripped only for the lookup; the literal fallback still shows the
        // subject exactly as given.
        if (subject == null || subject.isEmpty()) return Component.m_237119_();
        String raw = subject.endsWith("*") ? subject.substring(0, subject.length() - 1) : subject;
        // A null result from the parse skips all registry lookups and goes straight to the literal
        // fallback.
        ResourceLocation rl = ResourceLocation.m_135820_(raw);
        if (rl != null) {
            switch (objective) {
                // Arrow cases do not fall through, so a lookup miss here falls to the literal
                // subject text at the end of the method.
                case "kill_hostile", "kill_elite" -> {
                    if (ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                        EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                        if (t != null) return t.m_20676_();
                    }
                }
                case "mine" -> {
                    if (ForgeRegistries.BLOCKS.containsKey(rl)) {
                        Block b = ForgeRegistries.BLOCKS.getValue(rl);
                        if (b != null) return b.m_49954_();
                    }
                }
                case "deliver" -> {
                    // Delivery subjects always resolve through GuildOpsClient.itemName, even when
                    // no registry has that id.
                    return GuildOpsClient.itemName(raw);
                }
                default -> {
                }
            }
        }
        return Component.m_237113_(subject);
    }

    /** Tramo de texto con su color y su ancho. */
    private Chip textChip(Component t, int color) {
        // Measures the text once here so chips can test fit and advance without measuring each
        // frame.
        return new Chip(Chip.TEXT, t, color, 0, "", f_96547_.m_92852_(t));
    }

    /** Tramo de medallas (dibuja el icono además del número). */
    private Chip medalChip(long n) {
        // The width is the 11-pixel icon plus the compact number's width, which matches the space
        // that chips gives the entry.
        return new Chip(Chip.MEDALS, null, 0xFFFFD54A, n, "", 11 + f_96547_.m_92895_(Numbers.compact(n)));
    }

    /** Tramo de zenis (icono de moneda además del número). */
    private Chip zeniChip(long n) {
        return new Chip(Chip.ZENI, null, 0xFFFFD54A, n, "", 11 + f_96547_.m_92895_(Numbers.compact(n)));
    }

    /** Tramo de un objeto con su cantidad. */
    private static Chip itemChip(String id, long n) {
        // Items use a fixed 17-pixel slot, whatever their count.
        return new Chip(Chip.ITEM, null, 0xFFF2F2F7, n, id, 17);
    }

    /** Recompensas de la hermandad, listas para pintarse. */
    private java.util.List<Chip> guildChips(GuildOpsViewS2C.Prize p) {
        // Order: guild XP, medals, treasury zeni, then each stored stack. Zero or negative amounts
        // add no chip, so an empty prize gives an empty list and chips draws a dash.
        java.util.List<Chip> out = new ArrayList<>();
        if (p.xp() > 0) out.add(textChip(Component.m_237110_("evsatec.guildops.ui.xp",
                Numbers.compact(p.xp())), 0xFF7FE0FF));
        if (p.medals() > 0) out.add(medalChip(p.medals()));
        if (p.treasury() > 0) out.add(zeniChip(p.treasury()));
        for (GuildOpsViewS2C.Stack s : p.store()) out.add(itemChip(s.item(), s.count()));
        return out;
    }

    /** Recompensas personales, listas para pintarse. */
    private java.util.List<Chip> personalChips(long zeni, long tp, int statPoints,
                                               int fragments,
                                               java.util.List<GuildOpsViewS2C.Stack> items) {
        // Order: zeni, stat points, TP, universe fragments as an item stack, then item stacks. The
        // list is mutable so contractText can append the MVP note.
        java.util.List<Chip> out = new ArrayList<>();
        if (zeni > 0) out.add(zeniChip(zeni));
        if (statPoints > 0) out.add(textChip(Component.m_237110_("evsatec.guildops.ui.stat_points",
                statPoints), 0xFF7CFC72));
        if (tp > 0) out.add(textChip(Component.m_237110_("evsatec.guildops.ui.tp",
                Numbers.compact(tp)), 0xFF7CFC72));
        if (fragments > 0) out.add(itemChip("evsatec:universe_fragment", fragments));
        for (GuildOpsViewS2C.Stack s : items) out.add(itemChip(s.item(), s.count()));
        return out;
    }

    /** Pinta una fila de recompensas; lo que no cabe se cuenta. */
    private void chips(GuiGraphics g, int x, int y, int w, @Nullable Component label,
                       java.util.List<Chip> chips, int mouseX, int mouseY) {
        // Draws from left to right with a 6-pixel gap. When the next chip would pass the right
        // edge, it writes "+N" for the chips not drawn, if that fits within 4 pixels past the
        // edge, and stops. With 5 chips of which 3 fit, it shows +2. An empty list draws a dash
        // after the label.
        Font f = f_96547_;
        int end = x + w;
        int xx = x;
        if (label != null) {
            g.m_280614_(f, label, xx, y + 4, 0xFF8A8AA0, false);
            xx += f.m_92852_(label) + 5;
        }
        if (chips.isEmpty()) {
            g.m_280056_(f, "-", xx, y + 4, 0xFF5A5A70, false);
            return;
        }
        for (int i = 0; i < chips.size(); i++) {
            Chip c = chips.get(i);
            if (xx + c.width() > end) {
                String more = "+" + (chips.size() - i);
                if (xx + f.m_92895_(more) <= end + 4) g.m_280056_(f, more, xx, y + 4, 0xFF8A8AA0, false);
                return;
            }
            switch (c.kind()) {
                case Chip.MEDALS -> GuildUi.medals(g, c.amount(), xx, y + 4, c.color());
                case Chip.ZENI -> {
                    GalaxyUi.coin(g, xx, y + 4);
                    g.m_280056_(f, Numbers.compact(c.amount()), xx + 10, y + 4, c.color(), true);
                }
                case Chip.ITEM -> ui.item(g, GuildOpsClient.stack(c.item()), xx, y, c.amount(),
                        mouseX, mouseY);
                default -> g.m_280614_(f, c.text(), xx, y + 4, c.color(), true);
            }
            xx += c.width() + 6;
        }
    }

    // ============================================================== Tab: nada

    private void none(GuiGraphics g, GuildOpsViewS2C view, int mouseX, int mouseY) {
        // The card is at most 320 wide and centered in the panel. Its height is summed from the
        // wrapped reason and help texts before drawing, so the card frame matches what is then
        // written inside it.
        int w = Math.min(cw, 320);
        int x = px + (pw - w) / 2;
        Component reason = Component.m_237115_(view.reason.isEmpty()
                ? "evsatec.guildops.err.no_guild" : view.reason);
        Component help = Component.m_237115_("evsatec.guildops.ui.none_help");
        int h = 15 + GalaxyUi.wrappedHeight(reason, w - 12) + 4
                + GalaxyUi.wrappedHeight(help, w - 12) + 26;
        // Centered vertically, but at least 30 below the panel top so it never covers the header.
        int y = py + Math.max(30, (ph - h) / 2);
        int iy = cardTitle(g, x, y, w, h,
                Component.m_237115_("evsatec.guildops.ui.title"), 0xFFFFB84D);
        iy += GalaxyUi.wrapped(g, reason, x + 6, iy, w - 12, 0xFFFF5A5A) + 4;
        iy += GalaxyUi.wrapped(g, help, x + 6, iy, w - 12, 0xFF8A8AA0) + 4;
        ui.button(g, x + 6, iy, w - 12, 15,
                Component.m_237115_("evsatec.guildops.ui.open_base"), 0xFF7FE0FF,
                true, mouseX, mouseY, s -> BaseClient.requestOpen());
    }

    // ============================================================== Tab: contratos

    private void contracts(GuiGraphics g, GuildOpsViewS2C view, int mouseX, int mouseY) {
        // Groups contracts into the three kind sections, in the order contracts arrive. Each
        // section has a heading, and its reset countdown when that fits. The cards follow, then a
        // help line at the end that is counted into the scroll height.
        GuildUi.Scroll scroll = scrolls[TAB_CONTRACTS];
        int top = cy;
        int bottom = cy + ch;
        int y = beginScroll(g, scroll, top, bottom);

        int w = cw - 4;
        // Two columns need at least 500 pixels of width, and each column is then (w - 6) / 2 wide.
        // Otherwise one full-width column is used.
        boolean two = w >= 500;
        int colW = two ? (w - 6) / 2 : w;
        Font f = f_96547_;
        boolean eliteEnabled = view.has(256);

        // kind is a byte so it compares directly with each contract's kind value. Sections with no
        // contracts are skipped, except the locked elite case below.
        for (byte kind = 0; kind <= 2; kind++) {
            java.util.List<GuildOpsViewS2C.Contract> list = new ArrayList<>();
            for (GuildOpsViewS2C.Contract c : view.contracts) {
                if (c.kind() == kind) list.add(c);
            }
            // Sección de élite siempre visible, aunque esté bloqueada por nivel.
            boolean eliteLocked = kind == 2 && eliteEnabled && !view.has(16);
            if (list.isEmpty() && !eliteLocked) continue;

            Component title = sections[kind];
            g.m_280614_(f, title, cx + 2, y + 1, KIND_COLORS[kind], true);
            // Cada sección muestra su propio reinicio: diario para la primera, semanal para el resto.
            Component reset = kind == 0 && view.has(128)
                    ? Component.m_237110_("evsatec.guildops.ui.resets_rerolls",
                    time(left(view.dayResetIn)), view.rerollsLeft)
                    : Component.m_237110_("evsatec.guildops.ui.resets",
                    time(left(kind == 0 ? view.dayResetIn : view.weekResetIn)));
            int rw = f.m_92852_(reset);
            // El aviso se apaga si no cabe antes que invadir el título.
            if (cx + 2 + f.m_92852_(title) + 8 + rw <= cx + w) {
                g.m_280614_(f, reset, cx + w - rw, y + 1, 0xFF8A8AA0, false);
            }
            y += 13;

            if (eliteLocked) {
                Component lock = Component.m_237110_("evsatec.guildops.ui.elite_locked", view.eliteMinLevel);
                int lh = GalaxyUi.wrappedHeight(lock, w - 12) + 8;
                GalaxyUi.card(g, cx, y, w, lh, 0xC0181826, GalaxyColors.fade(0xFFFF5A3D, 0.35f));
                GalaxyUi.wrapped(g, lock, cx + 6, y + 4, w - 12, 0xFF8A8AA0);
                y += lh + 6;
                continue;
            }

            // Masonry layout: each card goes into the shorter column, and ties go left. With
            // columns at 300 and 260, the next card goes right. With one column, col is always 0
            // and the second entry stays at the section start.
            int[] colY = {y, y};
            for (GuildOpsViewS2C.Contract c : list) {
                CText t = contractTexts.get(c.uid());
                if (t == null) continue;
                int col = two && colY[1] < colY[0] ? 1 : 0;
                int x = cx + col * (colW + 6);
                colY[col] = contractCard(g, view, c, t, x, colY[col], colW, mouseX, mouseY) + 5;
            }
            // The next section starts below the taller column plus 2 pixels.
            y = Math.max(colY[0], colY[1]) + 2;
        }

        if (view.contracts.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.guildops.ui.contracts.empty"),
                    cx + 4, y + 4, w - 8, 0xFF5A5A70) + 8;
        }
        y += GalaxyUi.wrapped(g, contractsHelp, cx + 2, y + 2, w - 4, 0xFF5A5A70) + 6;
        endScroll(g, scroll, top, bottom, y);
    }

    /** Qué botones muestra la tarjeta según el tipo de objetivo del contrato. */
    private static int buttons(GuildOpsViewS2C.Contract c) {
        // Bits: 1 for deliver, 2 for donate, 4 for reroll. Only contracts in state 0 get any bits.
        // contractHeight adds a 17-pixel button row whenever the mask is non-zero, so the two
        // methods must stay in step.
        if (c.state() != 0) return 0;
        int b = 0;
        if ("deliver".equals(c.objective())) b |= 1;
        if ("donate".equals(c.objective())) b |= 2;
        if (c.rerollable()) b |= 4;
        return b;
    }

    private int contractHeight(GuildOpsViewS2C.Contract c, CText t, int w) {
        // Must match the vertical steps in contractCard: the 14-pixel title row plus the 4-pixel
        // top band, then the description, the optional only line, the bar, progress, share, both
        // chip rows and the button row.
        int h = 18; // banda de color + fila de título/estado
        h += GalaxyUi.wrappedHeight(t.desc(), w - 10) + 2;
        if (t.only() != null) h += 10;
        h += 9 + 11 + 11 + 17 + 17; // barra, progreso, reparto, dos filas de recompensas
        if (buttons(c) != 0) h += 17;
        return h + 3;
    }

    private int contractCard(GuiGraphics g, GuildOpsViewS2C view, GuildOpsViewS2C.Contract c,
                             CText t, int x, int y, int w, int mouseX, int mouseY) {
        Font f = f_96547_;
        int h = contractHeight(c, t, w);
        // Clamps the kind into 0..2 before indexing KIND_COLORS, so an unknown kind cannot overrun
        // the array.
        int kindColor = KIND_COLORS[Math.max(0, Math.min(2, c.kind()))];
        boolean paid = c.state() == 2;
        boolean completing = c.state() == 1;

        GalaxyUi.card(g, x, y, w, h, 0xC0181826,
                GalaxyColors.fade(paid ? 0xFF7CFC72 : kindColor, paid ? 0.55f : 0.45f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 3,
                GalaxyColors.fade(kindColor, 0.6f), GalaxyColors.fade(kindColor, 0f));

        int yy = y + 4;
        int kw = GalaxyUi.pill(g, t.kind(), x + 5, yy, 0xC0101018, kindColor);
        Component state;
        int stateColor;
        if (paid) {
            state = Component.m_237115_("evsatec.guildops.ui.state.paid");
            stateColor = 0xFF7CFC72;
        } else if (completing) {
            state = Component.m_237115_("evsatec.guildops.ui.state.completing");
            stateColor = 0xFFFFD54A;
        } else {
            // An open contract shows its remaining time, in red when under one hour (3,600,000
            // ms). Paid and completing contracts show a pill.
            long left = left(c.expiresIn());
            state = time(left);
            stateColor = left < 3_600_000 ? 0xFFFF5A5A : 0xFF8A8AA0;
        }
        int sw = f.m_92852_(state) + 8;
        if (paid || completing) {
            GalaxyUi.pill(g, state, x + w - sw - 5, yy, 0xC0101018, stateColor);
        } else {
            g.m_280614_(f, state, x + w - sw + 3, yy + 2, stateColor, false);
        }
        GalaxyUi.clipped(g, t.title(), x + 9 + kw, yy + 2, w - kw - sw - 18, 0xFFF2F2F7);
        yy += 14;

        yy += GalaxyUi.wrapped(g, t.desc(), x + 5, yy, w - 10, 0xFF8A8AA0) + 2;
        if (t.only() != null) {
            GalaxyUi.clipped(g, t.only(), x + 5, yy, w - 10, 0xFF5A5A70);
            yy += 10;
        }

        GalaxyUi.bar(g, x + 5, yy, w - 10, 7, t.prog(),
                paid ? 0xFF7CFC72 : kindColor, paid ? 0xFF2E7D32 : 0xFFFFB84D);
        yy += 9;
        int mw = f.m_92852_(t.mine());
        GalaxyUi.clipped(g, t.progress(), x + 5, yy, w - mw - 16, 0xFFF2F2F7);
        // Un vistazo a lo mío: verde si alcancé mi parte, gris si me falta.
        g.m_280614_(f, t.mine(), x + w - 5 - mw, yy,
                t.earned() ? 0xFF7CFC72 : 0xFF8A8AA0, true);
        if (ui.hover(mouseX, mouseY, x + w - 5 - mw, yy - 1, mw, 10)) ui.tooltip(t.mineTip());
        yy += 11;
        GalaxyUi.clipped(g, t.share(), x + 5, yy, w - 10, 0xFF5A5A70);
        yy += 11;

        chips(g, x + 5, yy, w - 10,
                Component.m_237115_("evsatec.guildops.ui.reward.guild"), t.guild(), mouseX, mouseY);
        yy += 17;
        chips(g, x + 5, yy, w - 10,
                Component.m_237115_("evsatec.guildops.ui.reward.you"), t.personal(), mouseX, mouseY);
        yy += 17;

        // Botones de aporte.
        int b = buttons(c);
        if (b != 0) {
            boolean locked = locked();
            int bx = x + 5;
            String uid = c.uid();
            // The progress the player saw, clamped to the int range, is sent with deliver and
            // donate actions as the value argument.
            int seen = (int) Math.min(Integer.MAX_VALUE, c.progress());
            if ((b & 1) != 0) {
                int bw = GuildUi.buttonWidth(t.deliver(), 50, w / 2);
                ui.button(g, bx, yy, bw, 14, t.deliver(), 0xFF7CFC72,
                        c.have() > 0 && !locked, mouseX, mouseY,
                        s -> act((byte) 2, uid, seen, 0));
                if (ui.hover(mouseX, mouseY, bx, yy, bw, 14)) {
                    ui.tooltip(Component.m_237115_("evsatec.guildops.ui.deliver_tip"));
                }
                bx += bw + 4;
            }
            if ((b & 2) != 0) {
                long remaining = Math.max(0, c.goal() - c.progress());
                // Buttons stop when the next one would not fit. They also stop after the first
                // amount that covers the remainder, so with 5,000 left the 100,000 button is not
                // drawn. A button needs the player's zeni to cover its amount, and it sends action
                // 3 with that amount.
                for (int i = 0; i < t.donate().length; i++) {
                    long amt = t.donateAmounts()[i];
                    Component label = t.donate()[i];
                    int bw = GuildUi.buttonWidth(label, 30, 60);
                    if (bx + bw > x + w - 5) break;
                    ui.button(g, bx, yy, bw, 14, label, 0xFFFFD54A,
                            amt > 0 && view.myZeni >= amt && !locked, mouseX, mouseY,
                            s -> act((byte) 3, uid, seen, amt));
                    bx += bw + 3;
                    if (amt >= remaining) break;
                }
            }
            if ((b & 4) != 0) {
                int bw = GuildUi.buttonWidth(t.reroll(), 50, w / 2);
                int rx = x + w - 5 - bw;
                // The reroll button sits at the right edge and is drawn only if it does not
                // overlap the buttons already placed at its left.
                if (rx >= bx) {
                    // Rerolling needs medals and guild treasury zeni at or above the reroll
                    // prices, and at least one reroll left this period. It sends action 4.
                    boolean can = view.medals >= view.rerollMedals
                            && view.treasury >= view.rerollZeni
                            && view.rerollsLeft > 0 && !locked;
                    ui.button(g, rx, yy, bw, 14, t.reroll(), 0xFFC68CFF,
                            can, mouseX, mouseY, s -> act((byte) 4, uid, 0, 0));
                    if (ui.hover(mouseX, mouseY, rx, yy, bw, 14)) {
                        ui.tooltip(t.rerollTip());
                    }
                }
            }
        }
        return y + h;
    }

    // ============================================================== Tab: eventos

    private void events(GuiGraphics g, GuildOpsViewS2C view, int mouseX, int mouseY) {
        // Intro line, an empty-state card when there are no events, then one card per event. Event
        // order follows the view, with eventTexts read at the same index.
        GuildUi.Scroll scroll = scrolls[TAB_EVENTS];
        int top = cy;
        int bottom = cy + ch;
        int y = beginScroll(g, scroll, top, bottom);

        int w = cw - 4;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.guildops.ui.events.intro"),
                cx + 2, y + 1, w - 4, 0xFF8A8AA0) + 5;

        if (view.events.isEmpty()) {
            Component empty = Component.m_237115_("evsatec.guildops.ui.events.empty");
            int eh = GalaxyUi.wrappedHeight(empty, w - 12) + 8;
            GalaxyUi.card(g, cx, y, w, eh, 0xC0181826, 0x40FFFFFF);
            GalaxyUi.wrapped(g, empty, cx + 6, y + 4, w - 12, 0xFF5A5A70);
            y += eh + 4;
        }
        // Stops at the shorter of the view list and the cached list, in case they differ in
        // length.
        for (int i = 0; i < view.events.size() && i < eventTexts.size(); i++) {
            y = eventCard(g, view.events.get(i), eventTexts.get(i), cx, y, w, mouseX, mouseY) + 5;
        }
        endScroll(g, scroll, top, bottom, y);
    }

    private int eventCard(GuiGraphics g, GuildEventInfo e, EText t, int x, int y, int w,
                          int mouseX, int mouseY) {
        Font f = f_96547_;
        boolean enrollBtn = e.needsEnroll() && e.state() == 2;
        boolean viewBtn = !e.eventId().isEmpty();
        // The height is computed before drawing: title row, wrapped description, info row, and a
        // 17-pixel button row only when there is a join, leave or view button.
        int h = 17 + GalaxyUi.wrappedHeight(t.desc(), w - 30) + 2
                + 11 + (enrollBtn || viewBtn ? 17 : 0) + 3;
        // Forces full alpha on the event color so the tint always shows, whatever the top byte
        // holds.
        int color = 0xFF000000 | (e.color() & 0xFFFFFF);

        GalaxyUi.card(g, x, y, w, h, 0xC0181826, GalaxyColors.fade(color, 0.5f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 3,
                GalaxyColors.fade(color, 0.7f), GalaxyColors.fade(color, 0f));

        GuildUi.icon(g, GuildOpsClient.stack(e.icon().isEmpty() ? "minecraft:nether_star" : e.icon()),
                x + 4, y + 5);

        // A negative seconds value means there is no countdown; secs stays -1 and the time text
        // stays empty. Otherwise the view's age is subtracted in whole seconds and floored at 0.
        long secs = e.seconds() < 0 ? -1
                : Math.max(0, e.seconds() - (System.currentTimeMillis() - GuildOpsClient.viewAt()) / 1000);
        int sw = f.m_92852_(t.state()) + 8;
        GalaxyUi.pill(g, t.state(), x + w - sw - 5, y + 4, 0xC0101018, t.stateColor());
        GalaxyUi.clipped(g, t.name(), x + 24, y + 6, w - 24 - sw - 12, color);

        int yy = y + 17;
        yy += GalaxyUi.wrapped(g, t.desc(), x + 24, yy, w - 30, 0xFF8A8AA0) + 2;

        Component when = secs < 0 ? Component.m_237119_()
                : Component.m_237110_(t.whenKey(), time(secs * 1000L));
        int ww = f.m_92852_(when);
        int infoW = w - 30 - ww - 8;
        int ix = x + 24;
        if (t.pill() != null) {
            int pw2 = GalaxyUi.pill(g, t.pill(), ix, yy - 1, 0xC0101018, t.pillColor());
            ix += pw2 + 4;
            infoW -= pw2 + 4;
        }
        // Reads the view again here; if none is loaded, the level counts as met and the info text
        // stays white.
        GuildOpsViewS2C view = currentView();
        boolean levelOk = view == null || view.level >= e.minLevel();
        GalaxyUi.clipped(g, t.info(), ix, yy, Math.max(10, infoW), levelOk ? 0xFFF2F2F7 : 0xFFFF5A5A);
        if (secs >= 0) g.m_280614_(f, when, x + w - 6 - ww, yy, t.stateColor(), true);
        yy += 11;

        int bx = x + 24;
        if (enrollBtn) {
            // Enrolled players see a red leave button. Either button sends action 10 with the
            // event type, value 1 to join and 0 to leave, while canEnroll holds and no action is
            // pending.
            boolean join = !e.enrolled();
            Component label = join ? t.join() : t.leave();
            int bw = GuildUi.buttonWidth(label, 60, 130);
            String type = e.type();
            ui.button(g, bx, yy, bw, 14, label,
                    join ? 0xFF7CFC72 : 0xFFFF5A5A, e.canEnroll() && !locked(), mouseX, mouseY,
                    s -> act((byte) 10, type, join ? 1 : 0, 0));
            if (!e.canEnroll() && ui.hover(mouseX, mouseY, bx, yy, bw, 14)) {
                ui.tooltip(t.cantTip());
            }
            bx += bw + 4;
        }
        if (viewBtn) {
            int bw = GuildUi.buttonWidth(t.view(), 60, 140);
            String id = e.eventId();
            // Opens the event screen directly rather than through act, so the action lock does not
            // affect it.
            ui.button(g, bx, yy, bw, 14, t.view(), 0xFF7FE0FF, true,
                    mouseX, mouseY, s -> MainMenu.openEvents(id));
        }
        return y + h;
    }

    // ============================================================== Tab: arsenal

    private void arsenal(GuiGraphics g, GuildOpsViewS2C view, int mouseX, int mouseY) {
        // Medal balance and a role-dependent heading come first, then an optional PvP note. The
        // left column holds the active buffs and buff offers; the right column holds relics and
        // item offers. A help line follows after both columns.
        GuildUi.Scroll scroll = scrolls[TAB_ARSENAL];
        int top = cy;
        int bottom = cy + ch;
        int y0 = beginScroll(g, scroll, top, bottom);
        int w = cw - 4;
        boolean officer = view.has(8);

        // Saldo de medallas visible arriba de todo.
        int hw = GuildUi.medals(g, view.medals, cx + 2, y0 + 2, 0xFFFFD54A);
        GalaxyUi.clipped(g, arsenalHead, cx + hw + 10, y0 + 2, w - hw - 12,
                officer ? 0xFF8A8AA0 : 0xFFFFD54A);
        int y = y0 + 15;

        if (view.has(32)) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.guildops.ui.arsenal.pvp_on"),
                    cx + 2, y, w - 4, 0xFFFFD54A) + 3;
        }

        boolean two = w >= 600;
        int colW = two ? (w - 6) / 2 : w;

        // --- Izquierda: buffs activos y sus ofertas ---
        int left = activeBuffs(g, view, cx, y, colW, mouseX, mouseY) + 5;
        left = buffOffers(g, view, cx, left, colW, officer, mouseX, mouseY) + 5;

        // --- Derecha: reliquias e ítems ---
        int rx = two ? cx + colW + 6 : cx;
        // With two columns, the right column starts level with the left one. With one column,
        // relics start below the buff offers.
        int right = relics(g, view, rx, two ? y : left, colW, officer, mouseX, mouseY) + 5;
        right = itemOffers(g, view, rx, right, colW, officer, mouseX, mouseY) + 5;

        int end = two ? Math.max(left, right) : right;
        end += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.guildops.ui.arsenal.help",
                view.maxBuffHours), cx + 2, end, w - 4, 0xFF5A5A70) + 4;
        endScroll(g, scroll, top, bottom, end);
    }

    /**
     * Unknown buff ids fall back to the experience bottle icon.
     */
    private static String buffIcon(String buff) {
        return switch (buff) {
            case "power" -> "minecraft:blaze_powder";
            case "guard" -> "minecraft:shield";
            case "loot" -> "evsatec:scrap_metal";
            default -> "minecraft:experience_bottle";
        };
    }

    private int activeBuffs(GuiGraphics g, GuildOpsViewS2C view, int x, int y, int w,
                            int mouseX, int mouseY) {
        // At least one row, so the empty message has room inside the card.
        int rows = Math.max(1, view.buffs.size());
        int h = 15 + rows * 20 + 2;
        int iy = cardTitle(g, x, y, w, h,
                Component.m_237115_("evsatec.guildops.ui.arsenal.active"), 0xFF7CFC72);
        if (view.buffs.isEmpty()) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.guildops.ui.arsenal.none_active"),
                    x + 6, iy + 5, w - 12, 0xFF5A5A70);
            return y + h;
        }
        // The bar is measured against the maximum buff duration, floored at 1 ms to avoid dividing
        // by zero: 2 hours left of a 6-hour maximum fills a third.
        long maxMs = Math.max(1L, view.maxBuffHours * 3_600_000L);
        for (int i = 0; i < view.buffs.size() && i < buffTexts.size(); i++) {
            GuildOpsViewS2C.Buff b = view.buffs.get(i);
            BText bt = buffTexts.get(i);
            GuildUi.icon(g, GuildOpsClient.stack(b.champion() ? "minecraft:nether_star" : buffIcon(b.buff())),
                    x + 4, iy + 1);
            long leftMs = Math.max(0, left(b.leftMs()));
            Component tm = time(leftMs);
            int tw = f_96547_.m_92852_(tm);
            GalaxyUi.clipped(g, bt.name(), x + 23, iy + 1, w - 30 - tw,
                    b.champion() ? 0xFFFFD54A : 0xFFF2F2F7);
            g.m_280614_(f_96547_, tm, x + w - 6 - tw, iy + 1, 0xFF8A8AA0, false);
            // Champion buffs always show a full bar, whatever time they have left.
            float frac = b.champion() ? 1f : Math.min(1f, (float) leftMs / maxMs);
            GalaxyUi.bar(g, x + 23, iy + 11, w - 29, 4, frac, 0xFF7CFC72, 0xFF7FE0FF);
            if (ui.hover(mouseX, mouseY, x + 2, iy, w - 4, 18)) {
                java.util.List<Component> tip = new ArrayList<>(bt.tip());
                tip.add(Component.m_237110_("evsatec.guildops.ui.arsenal.buff_tip", tm));
                ui.tooltip(tip);
            }
            iy += 20;
        }
        return y + h;
    }

    private int buffOffers(GuiGraphics g, GuildOpsViewS2C view, int x, int y, int w,
                           boolean officer, int mouseX, int mouseY) {
        // Empty sections return y - 5, so the caller's + 5 leaves y unchanged: nothing is drawn
        // and no gap is added.
        if (view.buffOffers.isEmpty()) return y - 5;
        int h = 15 + view.buffOffers.size() * 20 + 2;
        int iy = cardTitle(g, x, y, w, h,
                Component.m_237115_("evsatec.guildops.ui.arsenal.buffs"), 0xFF7FE0FF);
        boolean locked = locked();
        for (int i = 0; i < view.buffOffers.size() && i < offerTexts.size(); i++) {
            GuildOpsViewS2C.BuffOffer o = view.buffOffers.get(i);
            OText ot = offerTexts.get(i);
            GuildUi.icon(g, GuildOpsClient.stack(buffIcon(o.buff())), x + 4, iy + 1);
            boolean levelOk = view.level >= o.minLevel();
            int bw = GuildUi.buttonWidth(ot.label(), 44, 90);
            String id = o.id();
            // The buy token from this view is captured and sent with action 5. The click carries
            // the token of the view that was drawn.
            int token = view.buyToken;
            boolean can = officer && levelOk && view.medals >= o.price() && !locked;
            ui.button(g, x + w - 5 - bw, iy + 1, bw, 14, ot.label(),
                    0xFFFFB84D, can, mouseX, mouseY,
                    s -> act((byte) 5, id, token, 0));
            GalaxyUi.clipped(g, ot.name(), x + 23, iy + 4, w - 34 - bw,
                    levelOk ? 0xFFF2F2F7 : 0xFF8A8AA0);
            if (ui.hover(mouseX, mouseY, x + 2, iy, w - 12 - bw, 16)) ui.tooltip(ot.tip());
            iy += 20;
        }
        return y + h;
    }

    private int relics(GuiGraphics g, GuildOpsViewS2C view, int x, int y, int w,
                       boolean officer, int mouseX, int mouseY) {
        if (view.relics.isEmpty()) return y - 5;
        int h = 15 + view.relics.size() * 34 + 2;
        int iy = cardTitle(g, x, y, w, h,
                Component.m_237115_("evsatec.guildops.ui.arsenal.relics"), 0xFFC68CFF);
        boolean locked = locked();
        for (int i = 0; i < view.relics.size() && i < relicTexts.size(); i++) {
            GuildOpsViewS2C.Relic r = view.relics.get(i);
            RText rt = relicTexts.get(i);
            GuildUi.icon(g, GuildOpsClient.stack(r.icon()), x + 4, iy + 2);
            boolean maxed = r.rank() >= r.maxRank();

            // Pips de rango arriba; el botón de compra abajo.
            int pipsW = r.maxRank() * 7;
            GalaxyUi.clipped(g, rt.name(), x + 23, iy + 2, w - 34 - pipsW, 0xFFF2F2F7);
            for (int k = 0; k < r.maxRank(); k++) {
                int pxx = x + w - 6 - pipsW + k * 7;
                g.m_280509_(pxx, iy + 4, pxx + 5, iy + 9, k < r.rank() ? 0xFFC68CFF : 0x50FFFFFF);
            }
            int bw = GuildUi.buttonWidth(rt.label(), 50, 110);
            GalaxyUi.clipped(g, rt.effect(), x + 23, iy + 13, w - 34 - bw, 0xFF7FE0FF);
            // Buying needs officer flag 8, a relic that is not maxed, the guild level for the next
            // rank and enough medals, with no action pending.
            boolean can = officer && !maxed && view.level >= r.nextLevel()
                    && view.medals >= r.nextPrice() && !locked;
            String id = r.id();
            // The rank being bought, current plus one, is sent with action 6.
            int next = r.rank() + 1;
            ui.button(g, x + w - 5 - bw, iy + 13, bw, 14, rt.label(),
                    maxed ? 0xFF7CFC72 : 0xFFC68CFF, can, mouseX, mouseY,
                    s -> act((byte) 6, id, next, 0));
            if (ui.hover(mouseX, mouseY, x + 2, iy, w - 12 - bw, 30)) ui.tooltip(rt.tip());
            iy += 34;
        }
        return y + h;
    }

    private int itemOffers(GuiGraphics g, GuildOpsViewS2C view, int x, int y, int w,
                           boolean officer, int mouseX, int mouseY) {
        if (view.items.isEmpty()) return y - 5;
        int h = 15 + view.items.size() * 20 + 2;
        int iy = cardTitle(g, x, y, w, h,
                Component.m_237115_("evsatec.guildops.ui.arsenal.items"), 0xFFFFB84D);
        boolean locked = locked();
        for (int i = 0; i < view.items.size() && i < itemTexts.size(); i++) {
            GuildOpsViewS2C.ItemOffer o = view.items.get(i);
            IText it = itemTexts.get(i);
            ui.item(g, GuildOpsClient.stack(o.item()), x + 4, iy + 1, o.count(), mouseX, mouseY);
            boolean levelOk = view.level >= o.minLevel();
            // A limit of 0 or less never blocks buying. Otherwise bought must be below the limit,
            // and the limit text turns red once it is reached.
            boolean limitOk = o.limit() <= 0 || o.bought() < o.limit();
            int bw = GuildUi.buttonWidth(it.label(), 44, 90);
            String id = o.id();
            int token = view.buyToken;
            boolean can = officer && levelOk && limitOk && view.medals >= o.price() && !locked;
            ui.button(g, x + w - 5 - bw, iy + 1, bw, 14, it.label(),
                    0xFFFFB84D, can, mouseX, mouseY,
                    s -> act((byte) 7, id, token, 0));
            int lw = f_96547_.m_92852_(it.limit());
            // The name gets the row width minus the button and the limit text, but never less than
            // 10 pixels.
            int nameW = w - 34 - bw - lw - 4;
            GalaxyUi.clipped(g, it.name(), x + 23, iy + 4, Math.max(10, nameW),
                    levelOk ? 0xFFF2F2F7 : 0xFF8A8AA0);
            if (lw > 0) {
                g.m_280614_(f_96547_, it.limit(), x + w - 9 - bw - lw, iy + 4,
                        limitOk ? 0xFF8A8AA0 : 0xFFFF5A5A, false);
            }
            iy += 20;
        }
        return y + h;
    }

    // ============================================================== Tab: ranking

    private void ranking(GuiGraphics g, GuildOpsViewS2C view, int mouseX, int mouseY) {
        GuildUi.Scroll scroll = scrolls[TAB_RANKING];
        int top = cy;
        int bottom = cy + ch;
        int y = beginScroll(g, scroll, top, bottom);
        int w = cw - 4;

        // Without flag 64 only an off message is shown, with a fixed 20-pixel content height for
        // the scroll.
        if (!view.has(64)) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.guildops.ui.ranking.off"),
                    cx + 4, y + 4, w - 8, 0xFF5A5A70);
            endScroll(g, scroll, top, bottom, y + 20);
            return;
        }

        // Premios de la semana.
        int sh = 37 + prizeTexts.size() * 11 + 4;
        int iy = cardTitle(g, cx, y, w, sh,
                Component.m_237115_("evsatec.guildops.ui.ranking.week"), 0xFFFFB84D);
        GalaxyUi.clipped(g, Component.m_237110_("evsatec.guildops.ui.ranking.ends",
                time(left(view.weekResetIn))), cx + 6, iy, w - 12, 0xFF8A8AA0);
        iy += 11;
        GalaxyUi.clipped(g, rankMine, cx + 6, iy, w - 12, 0xFFF2F2F7);
        iy += 11;
        for (int i = 0; i < prizeTexts.size(); i++) {
            GalaxyUi.clipped(g, prizeTexts.get(i), cx + 6, iy,
                    w - 12, i == 0 ? 0xFFFFD54A : 0xFF8A8AA0);
            iy += 11;
        }
        y += sh + 5;

        y = rankTable(g, view.ranking, rankTexts, cx, y, w,
                Component.m_237115_("evsatec.guildops.ui.ranking.table"),
                "evsatec.guildops.ui.ranking.empty", 0xFF7FE0FF) + 5;
        y = rankTable(g, view.lastWeek, lastTexts, cx, y, w,
                Component.m_237115_("evsatec.guildops.ui.ranking.last"),
                "evsatec.guildops.ui.ranking.last_empty", 0xFFC68CFF) + 5;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.guildops.ui.ranking.help"),
                cx + 2, y, w - 4, 0xFF5A5A70) + 4;
        endScroll(g, scroll, top, bottom, y);
    }

    private int rankTable(GuiGraphics g, java.util.List<GuildOpsViewS2C.RankRow> rows,
                          java.util.List<KText> texts, int x, int y, int w,
                          Component title, String emptyKey, int accent) {
        Font f = f_96547_;
        // 13 pixels per row with at least one row, so an empty table still has room for its
        // message.
        int h = 15 + Math.max(1, rows.size()) * 13 + 3;
        int iy = cardTitle(g, x, y, w, h, title, accent);
        if (rows.isEmpty()) {
            GalaxyUi.clipped(g, Component.m_237115_(emptyKey), x + 6, iy + 2, w - 12, 0xFF5A5A70);
            return y + h;
        }
        for (int i = 0; i < rows.size() && i < texts.size(); i++) {
            GuildOpsViewS2C.RankRow r = rows.get(i);
            KText t = texts.get(i);
            // The player's own guild row gets a faint orange band behind it.
            if (r.mine()) g.m_280509_(x + 2, iy - 2, x + w - 2, iy + 10, 0x30FFB84D);
            // Places 1, 2 and 3 get gold, silver and bronze-like colors; all others get grey.
            int placeColor = r.place() == 1 ? 0xFFFFD54A
                    : r.place() == 2 ? 0xFFD8D8E0
                    : r.place() == 3 ? 0xFFE0A070 : 0xFF8A8AA0;
            g.m_280614_(f, t.place(), x + 6, iy, placeColor, true);
            int mw = f.m_92852_(t.medals()) + 13;
            int lw = f.m_92852_(t.level());
            GuildUi.medals(g, r.medals(), x + w - 6 - mw, iy, 0xFFFFD54A);
            g.m_280614_(f, t.level(), x + w - 14 - mw - lw, iy, 0xFF8A8AA0, false);
            GalaxyUi.clipped(g, t.name(), x + 30, iy, w - 50 - mw - lw, 0xFFFFFFFF);
            iy += 13;
        }
        return y + h;
    }

    // ============================================================== Tab: recompensas

    private void rewards(GuiGraphics g, GuildOpsViewS2C view, int mouseX, int mouseY) {
        // Cabecera con el botón de reclamar todo, fuera del scroll.
        Font f = f_96547_;
        // The claim-all button and heading sit above the scroll band and stay put while the list
        // scrolls. The button is enabled only with pending rewards and sends action 9.
        int aw = GuildUi.buttonWidth(claimAll, 80, 180);
        boolean locked = locked();
        ui.button(g, cx + cw - aw, cy, aw, 15, claimAll, 0xFF7CFC72,
                !view.rewards.isEmpty() && !locked, mouseX, mouseY,
                s -> act((byte) 9, "", 0, 0));
        GalaxyUi.clipped(g, Component.m_237115_("evsatec.guildops.ui.rewards.head"),
                cx, cy + 4, cw - aw - 8, 0xFF8A8AA0);

        GuildUi.Scroll scroll = scrolls[TAB_REWARDS];
        int top = cy + 19;
        int bottom = cy + ch;
        int y = beginScroll(g, scroll, top, bottom);
        int w = cw - 4;

        if (view.rewards.isEmpty()) {
            Component empty = Component.m_237115_("evsatec.guildops.ui.rewards.empty");
            int eh = GalaxyUi.wrappedHeight(empty, w - 12) + 8;
            GalaxyUi.card(g, cx, y, w, eh, 0xC0181826, 0x40FFFFFF);
            GalaxyUi.wrapped(g, empty, cx + 6, y + 4, w - 12, 0xFF5A5A70);
            y += eh + 4;
        }
        Component claim = Component.m_237115_("evsatec.guildops.ui.rewards.claim");
        int cwid = GuildUi.buttonWidth(claim, 60, 110);
        for (int i = 0; i < view.rewards.size() && i < rewardTexts.size(); i++) {
            GuildOpsViewS2C.Reward r = view.rewards.get(i);
            WText wt = rewardTexts.get(i);
            int h = 36;
            GalaxyUi.card(g, cx, y, w, h, 0xC0181826, GalaxyColors.fade(0xFFFFD54A, 0.4f));
            // Expiry turns red when less than one day (86,400,000 ms) remains.
            long leftMs = left(r.expiresIn());
            Component exp = Component.m_237110_("evsatec.guildops.ui.rewards.expires", time(leftMs));
            int ew = f.m_92852_(exp);
            GalaxyUi.clipped(g, wt.reason(), cx + 6, y + 4, w - ew - 18, 0xFFF2F2F7);
            g.m_280614_(f, exp, cx + w - 6 - ew, y + 4,
                    leftMs < 86_400_000 ? 0xFFFF5A5A : 0xFF8A8AA0, false);

            String id = r.id();
            // Each card's claim button sends action 8 with that reward's id. Its chips are clipped
            // short of the button.
            ui.button(g, cx + w - 6 - cwid, y + 17, cwid, 14, claim,
                    0xFF7CFC72, !locked, mouseX, mouseY,
                    s -> act((byte) 8, id, 0, 0));
            chips(g, cx + 6, y + 15, w - 18 - cwid, null, wt.chips(), mouseX, mouseY);
            y += h + 4;
        }
        endScroll(g, scroll, top, bottom, y);
    }

    // ----- entrada ------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks go to ui.click, which takes the result of m_96638_ as an extra
        // argument. Anything it does not consume is passed on to the base screen.
        if (button == 0 && ui.click(mouseX, mouseY, m_96638_())) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuildOpsViewS2C view = currentView();
        if (view != null && view.has(4)) {
            // Scrolls only the current tab, by the wheel delta with a step of 22. Without a view
            // or flag 4, the event is reported as not handled.
            scrolls[tab].scroll(delta, 22);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        GuildOpsViewS2C view = currentView();
        // Teclas 1 a 5: cambio directo de pestaña.
        if (view != null && view.has(4)
                && keyCode >= 49 && keyCode <= 53) {
            // Key codes 49 to 53 map to tabs 0 to 4; switchTab ignores the current tab.
            switchTab(keyCode - 49);
            return true;
        }
        // Cerrar también con la tecla de inventario.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        // The close message is sent directly rather than through act, so a pending action lock
        // cannot suppress it.
        super.m_7861_();
        // Avisa al servidor de que el panel se cerró.
        GuildOpsClient.send(GuildOpsActionC2S.simple((byte) 1));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
