/*
 * Client screen for browsing guilds and handling join applications: a ranked guild list, a guild
 * detail page with a member grid and an application form, an officers' queue of incoming requests,
 * the player's own pending applications, and a leader form for recruiting requirements. Server
 * snapshots arrive through onList, onDetail and onJoin, which overwrite the cached list, detail
 * and join fields that every frame reads. Each frame the render method picks one page painter by
 * the tab string, then draws the tab strip and the timed notice, and the SocialUi instance
 * collects buttons, hit areas and tooltips between begin and end. Text boxes exist only for the
 * current scene and are rebuilt by syncWidgets, with keepBoxes copying their text into plain
 * fields first so drafts survive rebuilds. Actions go out through sendAction, which remembers the
 * last action code so the next join echo can both lift the debounce and recognise a successful
 * application or requirements save.
 */
package com.evsatec.client.social;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.social.GuildDetailS2C;
import com.evsatec.social.GuildListS2C;
import com.evsatec.social.GuildMember;
import com.evsatec.social.GuildRow;
import com.evsatec.social.JoinActionC2S;
import com.evsatec.social.JoinNetwork;
import com.evsatec.social.JoinStateS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;

import org.jetbrains.annotations.Nullable;

/** La browser social: classifica, banner, membri della gilda e la schermata di domanda. */
public class GuildBrowserScreen extends Screen {

    /**
     * Tab keys stored in the tab field, checked by tabAllowed and fallbackTab, and matched against
     * focus strings from the server; TAB_GUILDS is the only tab allowed without join state.
     */
    private static final String TAB_GUILDS = "guilds";
    private static final String TAB_REQUESTS = "requests";
    private static final String TAB_MINE = "mine";
    private static final String TAB_REQUIREMENTS = "requirements";

    /**
     * Per-frame widget helper: render calls begin first and end last, and the page painters
     * register buttons, hit areas, clip bands and tooltips on it in between; mouse presses are
     * offered to it before the widgets.
     */
    private final SocialUi ui = new SocialUi();
    /**
     * Independent scroll states: listScroll for the ranking, gridScroll for the member grid (reset
     * only when a different guild's detail arrives), and reqScroll for the officers' queue (reset
     * on every tab switch).
     */
    private final SocialUi.Scroll listScroll = new SocialUi.Scroll();
    private final SocialUi.Scroll gridScroll = new SocialUi.Scroll();
    /**
     * Latest snapshots from the server; a null list shows the loading text, and a non-null detail
     * replaces the ranking on the guilds tab.
     */
    private @Nullable GuildListS2C list;
    private @Nullable GuildDetailS2C detail;
    /**
     * True from a refresh or open click until the next onList or onDetail; it disables the refresh
     * and own-guild buttons so repeated clicks do not pile up requests.
     */
    private boolean waiting;

    /* Per i membri non presenti nel mondo si disegna in GUI un giocatore di anteprima con lo
       stesso aspetto. */
    private final Map<UUID, PreviewPlayer> previews = new HashMap<>();
    /**
     * Member ids whose preview construction or model draw threw; their cards draw only the face.
     * The set is cleared when a different guild's detail arrives.
     */
    private final Set<UUID> brokenModels = new HashSet<>();
    /**
     * Static and package-visible; card sets it only around the InventoryScreen model draw, and the
     * finally block lowers it even when that draw throws.
     */
    static boolean renderingModel;

    /**
     * Top-left corner of the PW by PH panel, recomputed on each setup; every page lays out
     * relative to it, and it is part of the widget scene key.
     */
    private int px;
    private int py;

    /**
     * Panel and card sizes; the painters mostly repeat these numbers as literals (24-pixel rows on
     * a 26-pixel pitch, 60 by 86 member cards on a 62 by 88 pitch), so changing a constant alone
     * does not move the layout.
     */
    private static final int REQ_CARD_H = 52;
    private static final int PW = 400;
    private static final int PH = 262;
    private static final int ROW_H = 24;
    private static final int CARD_W = 60;
    private static final int CARD_H = 86;
    /**
     * Day/month/year pattern used by date(), applied in the system time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    // ───────────────────────── persone ─────────────────────────

    private @Nullable JoinStateS2C join;
    /**
     * Current tab key; it changes only through switchTab, which also resets the scene.
     */
    private String tab = TAB_GUILDS;

    private final SocialUi.Scroll reqScroll = new SocialUi.Scroll();

    /**
     * Whether the application form replaces the member grid on the detail page; applyText holds
     * its draft while no applyBox exists.
     */
    private boolean applying;
    private String applyText = "";

    // Modulo requisiti: i valori vengono caricati dall'eco del server per la propria gilda.
    private String reqLoadedFor = "";
    /**
     * Working copies of the requirements form, loaded from the player's own guild in applyJoin and
     * copied back from the boxes by keepBoxes; reqLoadedFor names the guild they were loaded for.
     */
    private boolean reqRecruiting = true;
    private String reqLevelText = "";
    private String reqPowerText = "";
    private String reqTestText = "";

    /**
     * Boxes for the current scene only; syncWidgets nulls all four before building the ones the
     * scene needs, so each non-null box is live on screen.
     */
    private @Nullable EditBox applyBox;
    private @Nullable EditBox levelBox;
    private @Nullable EditBox powerBox;
    private @Nullable EditBox testBox;

    /**
     * Scene key of the last rebuild, shaped tab|applying|hasDetail|px,py; the empty initial value
     * never matches a built key, so the first sync always builds.
     */
    private String widgetsFor = "";

    /**
     * Status line shown by renderNotice until noticeUntil passes; noticeOk picks green or red.
     * Server echoes keep it 7 seconds, local errors from say 6 seconds.
     */
    private Component notice = Component.m_237119_();
    private boolean noticeOk = true;
    private long noticeUntil;
    /** Ultima azione inviata e quando: serve al debounce e a riconoscerne l'eco dal server. */
    private byte lastAction = -1;
    /**
     * Together with lastAction this drives the 1.5-second debounce in sendAction.
     */
    private long lastActionAt;
    /**
     * Tab requested through focus; applyJoin honours it only while the current time is at most
     * wantTabUntil.
     */
    private String wantTab = "";
    private long wantTabUntil;

    /**
     * A null list shows the loading text until onList delivers one.
     */
    public GuildBrowserScreen(@Nullable GuildListS2C list) {
        super(Component.m_237115_("evsatec.social.browser.title"));
        this.list = list;
    }

    /** Porta la schermata su una tab (richiesta dal server). */
    void focus(String tab) {
        // Null or empty requests are ignored. The wish is stored for 5 seconds so an applyJoin
        // arriving in that window can apply it; with join state already present the switch happens
        // at once, through fallbackTab.
        if (tab == null || tab.isEmpty()) return;
        wantTab = tab;
        wantTabUntil = System.currentTimeMillis() + 5000L;
        if (this.join != null) switchTab(fallbackTab(tab));
    }

    /** Tab richiesta non disponibile: ripiega su una tab consentita, mai una tab morta visibile. */
    private String fallbackTab(String tab) {
        // Worked cases: a rank-1 officer asking for requirements gets requests; a player without a
        // guild asking for requests gets mine, since mine is allowed only with an empty myBase; a
        // rank-0 member asking for either gets guilds, because neither requests nor mine is
        // allowed.
        if (tabAllowed(tab)) return tab;
        if (TAB_REQUESTS.equals(tab) || TAB_REQUIREMENTS.equals(tab)) {
            if (tabAllowed(TAB_REQUESTS)) return TAB_REQUESTS;
            if (tabAllowed(TAB_MINE)) return TAB_MINE;
        }
        return TAB_GUILDS;
    }

    /** Eco vero dal server ({@code fresh}); il re-sync all'apertura passa da applyJoin con fresh = false. */
    void onJoin(JoinStateS2C msg) {
        // Every message arriving here counts as fresh, so its notice and focus are applied; setup
        // instead replays the cached state with fresh set to false.
        applyJoin(msg, true);
    }

    private void applyJoin(JoinStateS2C msg, boolean fresh) {
        this.join = msg;
        // Only fresh echoes with a non-empty notice update the status line, so replaying a cached
        // state never re-shows an old notice.
        if (fresh && !msg.notice.getString().isEmpty()) {
            notice = msg.notice;
            noticeOk = msg.noticeOk;
            noticeUntil = System.currentTimeMillis() + 7000L;
            // Domanda inviata con successo: il modulo si chiude.
            if (msg.noticeOk && lastAction == 1) {
                applying = false;
                applyText = "";
                if (applyBox != null) applyBox.m_94144_("");
            }
        }
        // The pending action is read before being cleared; clearing it on every state message
        // lifts the sendAction debounce as soon as the server answers.
        byte last = lastAction;
        lastAction = -1;
        // Prima apertura: il form carica i valori della gilda. Nei re-aggiornamenti no, per non
        // cancellare la digitazione; l'unica eccezione è l'eco del proprio salvataggio riuscito.
        boolean refill = false;
        // Requirements of the player's own guild, or null when the player has no guild.
        JoinStateS2C.Req own = msg.myBase.isEmpty() ? null : msg.req(msg.myBase);
        // Action code 5 is the requirements save; saved is true only for a fresh, successful,
        // non-empty echo right after a save, the one case that overwrites boxes the user may be
        // typing in.
        boolean saved = fresh && msg.noticeOk && last == 5
                && !msg.notice.getString().isEmpty();
        // Values reload the first time data for this guild appears, including after changing
        // guild, or after a successful save; a level or power of 0 becomes an empty box.
        if (own != null && (!msg.myBase.equals(reqLoadedFor) || saved)) {
            reqLoadedFor = msg.myBase;
            reqRecruiting = own.recruiting();
            reqLevelText = own.level() > 0 ? String.valueOf(own.level()) : "";
            // Forma compatta e digitabile ("80B").
            reqPowerText = own.power() > 0 ? plainPower(own.power()) : "";
            reqTestText = own.test();
            refill = true;
            // Live boxes are updated directly so the form shows the new values at once, ahead of
            // the forced rebuild below.
            if (levelBox != null) levelBox.m_94144_(reqLevelText);
            if (powerBox != null) powerBox.m_94144_(reqPowerText);
            if (testBox != null) testBox.m_94144_(reqTestText);
        }
        // A focus wish older than 5 seconds is dropped.
        String want = System.currentTimeMillis() <= wantTabUntil ? wantTab : "";
        // Il focus del server vince su quello locale, che viene azzerato a ogni eco; una tab non
        // disponibile ripiega su una consentita.
        String focus = fresh && !msg.focus.isEmpty() ? msg.focus : want;
        // Any fresh echo consumes the local wish, whether or not it was used.
        if (fresh) wantTab = "";
        if (!focus.isEmpty()) focus = fallbackTab(focus);
        // After a state change the current tab may no longer be allowed, for example mine after
        // joining a guild; it then falls back to guilds.
        if (!focus.isEmpty() && tabAllowed(focus)) switchTab(focus);
        else if (!tabAllowed(this.tab)) switchTab(TAB_GUILDS);
        // The rebuild is forced only when form values were reloaded; otherwise the scene key
        // decides, so text being typed is kept.
        syncWidgets(refill);
    }

    /** "80000000000" → "80B": forma digitabile che parsePower rilegge allo stesso valore. */
    private static String plainPower(long power) {
        // Picks the largest unit that divides exactly, with millions allowed a decimal part:
        // 80000000000 gives 80B, 2500000 gives 2.5M, 3500000000 gives 3500M, and 1500 stays 1500
        // because k needs a whole number of thousands.
        if (power >= 1_000_000_000_000L && power % 1_000_000_000_000L == 0L) return power / 1_000_000_000_000L + "T";
        if (power >= 1_000_000_000L && power % 1_000_000_000L == 0L) return power / 1_000_000_000L + "B";
        if (power >= 1_000_000L && power % 1_000L == 0L) {
            // BigDecimal division keeps the decimal text exact, so 1234000 prints as 1.234 and
            // parsePower rounds it back to the same value.
            String s = BigDecimal.valueOf(power).divide(BigDecimal.valueOf(1_000_000L))
                    .stripTrailingZeros().toPlainString();
            return s + "M";
        }
        if (power >= 1_000L && power % 1_000L == 0L) return power / 1_000L + "k";
        return String.valueOf(power);
    }

    /**
     * Replaces the ranking and re-enables the refresh buttons; the scroll position is kept.
     */
    void onList(GuildListS2C msg) {
        this.list = msg;
        this.waiting = false;
    }

    void onDetail(GuildDetailS2C msg) {
        // A refresh of the same guild keeps grid scroll and cached previews; a different guild
        // starts at the top with new previews and gives models marked broken another try.
        boolean same = detail != null && detail.guild.id().equals(msg.guild.id());
        this.detail = msg;
        this.waiting = false;
        if (!same) {
            gridScroll.reset();
            previews.clear();
            brokenModels.clear();
        }
    }

    /**
     * Centres the panel from the screen size fields, replays the cached join state once per screen
     * object, and forces a widget rebuild because px and py may have changed.
     */
    @Override
    protected void m_7856_() {
        this.px = (this.f_96543_ - PW) / 2;
        this.py = (this.f_96544_ - PH) / 2;
        // Re-sync dall'ultimo stato ricevuto; senza lista si chiede lo stato al server.
        if (this.join == null) {
            JoinStateS2C last = SocialClient.joinState();
            if (last != null) applyJoin(last, false);
            if (this.list == null) SocialClient.requestJoinState("");
        }
        syncWidgets(true);
    }

    // ───────────────────────── drawing ─────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // ui.begin comes first so this frame's buttons replace the last frame's;
        // syncWidgets(false) costs little when the scene key is unchanged and catches changes made
        // outside switchTab, such as the Back button clearing detail.
        ui.begin();
        syncWidgets(false);
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(g, px, py, PW, PH, 20);

        // Page content is painted before the tabs and notice, which therefore stay on top; the
        // superclass call then draws the text boxes, and ui.end runs last.
        switch (tab) {
            case TAB_REQUESTS -> renderRequests(g, mouseX, mouseY);
            case TAB_MINE -> renderMine(g, mouseX, mouseY);
            case TAB_REQUIREMENTS -> renderRequirements(g, mouseX, mouseY);
            default -> {
                // The guilds tab doubles as the detail page: a loaded detail hides the ranking
                // until Back or Backspace clears it.
                if (detail != null) renderDetail(g, detail, mouseX, mouseY);
                else renderList(g, mouseX, mouseY);
            }
        }

        renderTabs(g, mouseX, mouseY);
        renderNotice(g);

        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    // ───────────────────────── tabs & feedback ─────────────────────────

    private boolean joinOn() {
        // Join features (tabs, badges, the join button) appear only when the server reported them
        // enabled.
        return this.join != null && this.join.enabled;
    }

    private boolean tabAllowed(String t) {
        // Rules: guilds is always allowed; mine only for players without a guild; requests from
        // rank 1; requirements from rank 2; any other key, missing state or a disabled feature
        // refuses.
        if (TAB_GUILDS.equals(t)) return true;
        JoinStateS2C j = this.join;
        if (j == null || !j.enabled) return false;
        return switch (t) {
            case TAB_MINE -> j.myBase.isEmpty();
            case TAB_REQUESTS -> j.myRank >= 1;
            case TAB_REQUIREMENTS -> j.myRank >= 2;
            default -> false;
        };
    }

    private void switchTab(String t) {
        // Re-selecting the current tab does nothing, so its scroll and form survive. Leaving
        // guilds drops the detail, and any switch closes the application form and forces a rebuild
        // for the new scene.
        if (t == null || t.equals(tab)) return;
        tab = t;
        applying = false;
        if (!TAB_GUILDS.equals(t)) detail = null;
        reqScroll.reset();
        syncWidgets(true);
    }

    /** Y di partenza del contenuto: sotto le tab quando il feed è acceso. */
    private int contentTop() {
        // The extra 10 pixels make room for the tab strip that renderTabs draws at py + 19.
        return py + (joinOn() ? 36 : 26);
    }

    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        JoinStateS2C j = this.join;
        if (j == null || !j.enabled) return;
        int x = px + 8;
        int y = py + 19;
        // Tabs are listed in a fixed order and only when allowed, each width clamped to 50–130
        // pixels with 3 pixels between them.
        List<String> tabs = new ArrayList<>();
        tabs.add(TAB_GUILDS);
        if (tabAllowed(TAB_MINE)) tabs.add(TAB_MINE);
        if (tabAllowed(TAB_REQUESTS)) tabs.add(TAB_REQUESTS);
        if (tabAllowed(TAB_REQUIREMENTS)) tabs.add(TAB_REQUIREMENTS);
        for (String t : tabs) {
            Component label = switch (t) {
                case TAB_MINE -> Component.m_237110_("evsatec.social.join.tab.mine", j.mine.size());
                case TAB_REQUESTS -> Component.m_237110_("evsatec.social.join.tab.requests", j.incoming.size());
                case TAB_REQUIREMENTS -> Component.m_237115_("evsatec.social.join.tab.requirements");
                default -> Component.m_237115_("evsatec.social.join.tab.guilds");
            };
            int w = SocialUi.buttonWidth(label, 50, 130);
            boolean on = t.equals(tab);
            // Requests turns yellow whenever requests are waiting, even while selected; otherwise
            // orange marks the active tab and cyan the rest. The active tab is disabled and
            // underlined.
            int color = TAB_REQUESTS.equals(t) && !j.incoming.isEmpty()
                    ? 0xFFFFD54A : on ? 0xFFFFB84D : 0xFF7FE0FF;
            ui.button(g, x, y, w, 13, label, color, !on, mouseX, mouseY, () -> switchTab(t));
            if (on) g.m_280509_(x + 2, y + 13, x + w - 2, y + 14, 0xFFFFB84D);
            x += w + 3;
        }
    }

    private void renderNotice(GuiGraphics g) {
        // Hidden after its deadline or when empty. The card is the text width plus 16 pixels,
        // capped at PW - 24, while centeredClip clips text wider than PW - 30.
        if (System.currentTimeMillis() > noticeUntil || notice.getString().isEmpty()) return;
        int y = py + PH - 33;
        int color = noticeOk ? 0xFF7CFC72 : 0xFFFF5A5A;
        int w = Math.min(PW - 24, GalaxyUi.font().m_92852_(notice) + 16);
        GalaxyUi.card(g, px + PW / 2 - w / 2, y - 3, w, 15, 0xF0101018, GalaxyColors.fade(color, 0.7F));
        centeredClip(g, notice, px + PW / 2, y, PW - 30, color);
    }

    private void say(Component text, boolean ok) {
        // Local-only feedback, used for input errors that never reach the server.
        notice = text;
        noticeOk = ok;
        noticeUntil = System.currentTimeMillis() + 6000L;
    }

    private void send(byte action, String target, String text) {
        // Carries only action, target and text; the requirements save builds its own message with
        // level, power and the recruiting flag.
        sendAction(JoinActionC2S.of(action, target, text));
    }

    /** Debounce: scarta un'azione se la precedente è ancora senza eco e ha meno di 1,5 s. */
    private void sendAction(JoinActionC2S msg) {
        // Example: a click at t = 0 sends; a second at t = 1000 ms is dropped while no echo has
        // come; one at t = 1600 ms goes through. Once applyJoin resets lastAction to -1, the next
        // click is sent at once.
        long now = System.currentTimeMillis();
        if (lastAction != -1 && now - lastActionAt < 1500L) return;
        lastAction = msg.action;
        lastActionAt = now;
        JoinNetwork.sendToServer(msg);
    }

    /** Ricrea i box solo quando cambia la scena (tab/modulo/detail/posizione) o se forzato:
     * digitare non tocca la struttura della scena, quindi niente rebuild a metà digitazione. */
    private void syncWidgets(boolean force) {
        // Example key: requirements|false|false|120,80. Typing changes none of these parts, so
        // per-frame calls do not rebuild; forced calls rebuild regardless.
        String key = tab + "|" + applying + "|" + (detail != null) + "|" + px + "," + py;
        if (!force && key.equals(widgetsFor)) return;
        if (this.f_96541_ == null || this.f_96547_ == null) return; // init non ancora avvenuto
        // Recorded only after the guard, so an early return leaves the next call free to build.
        this.widgetsFor = key;
        // Box text is saved before the widgets are cleared, otherwise every rebuild would lose
        // typed text; focus is dropped first so no removed box keeps it.
        keepBoxes();
        m_7522_(null);
        m_169413_();
        applyBox = null;
        levelBox = null;
        powerBox = null;
        testBox = null;

        JoinStateS2C j = this.join;
        // Message length limit from the server, floored at 20; 160 when no state has arrived.
        int max = j == null ? 160 : Math.max(20, j.messageMax);

        // The application box exists only on the guilds tab with the form open and a detail
        // loaded, and it takes focus at once.
        if (TAB_GUILDS.equals(tab) && applying && detail != null) {
            applyBox = box(px + 12, py + PH - 62, PW - 24, max, "evsatec.social.join.apply.hint", applyText, null);
            m_7522_(applyBox);
        } else if (TAB_REQUIREMENTS.equals(tab)) {
            int x = px + 80 + 40;
            int y = contentTop() + 26;
            // Level takes up to 7 digits; power up to 20 characters of digits, dots, commas and
            // one trailing k/m/b/t, with parsePower still checking the shape on save; the test box
            // gets the server message limit.
            levelBox = box(x, y, 90, 7, "evsatec.social.join.req.level_hint", reqLevelText,
                    v -> v.matches("[0-9]*"));
            powerBox = box(x, y + 22, 120, 20, "evsatec.social.join.req.power_hint", reqPowerText,
                    v -> v.matches("[0-9.,]*[kKmMbBtT]?"));
            testBox = box(px + 12, y + 66, PW - 24, max, "evsatec.social.join.req.test_hint", reqTestText, null);
        }
    }

    /** Cattura il testo corrente dei box vivi prima di scartarli (rebuild o close). */
    private void keepBoxes() {
        // Called before every rebuild, on Back or Backspace from the form, before sending, and on
        // close; drafts then live in the plain fields that refill the next boxes.
        if (applyBox != null) applyText = applyBox.m_94155_();
        if (levelBox != null) reqLevelText = levelBox.m_94155_();
        if (powerBox != null) reqPowerText = powerBox.m_94155_();
        if (testBox != null) reqTestText = testBox.m_94155_();
    }

    private EditBox box(int x, int y, int w, int max, String hintKey, String value, @Nullable Predicate<String> filter) {
        // The box is inset 4 pixels on each side of the given area, and boxFrame draws its frame
        // those same 4 pixels outside, 18 pixels tall around the 10-pixel box.
        EditBox box = new EditBox(this.f_96547_, x + 4, y + 4, w - 8, 10, Component.m_237115_(hintKey));
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94202_(0xFFFFFF);
        // A null filter leaves any text allowed, used for the free-text boxes.
        if (filter != null) box.m_94153_(filter);
        box.m_257771_(Component.m_237115_(hintKey).m_130938_(st -> st.m_178520_(0x6A6A80)));
        box.m_94144_(value == null ? "" : value);
        return m_142416_(box);
    }

    /** Riquadro scuro con bordo attorno a un box. */
    private static void boxFrame(GuiGraphics g, @Nullable EditBox box, boolean focused) {
        // Nothing is drawn for a box not built in this scene; the border is orange when focused
        // and grey otherwise.
        if (box == null) return;
        GalaxyUi.card(g, box.m_252754_() - 4, box.m_252907_() - 4, box.m_5711_() + 8, 18,
                0xE0101018, focused ? 0xFFFFB84D : 0xFF3A3A50);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Forwards to each box that exists in the current scene; boxes not built for this scene
        // are null and skipped.
        if (applyBox != null) applyBox.m_94120_();
        if (levelBox != null) levelBox.m_94120_();
        if (powerBox != null) powerBox.m_94120_();
        if (testBox != null) testBox.m_94120_();
    }

    // ───────────────────────── list ─────────────────────────

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        // Ranking page: header and count, a clipped scrolling column of guild rows, then Refresh
        // and, for players in a guild, a jump to their own guild's detail.
        Font font = GalaxyUi.font();
        int x = px;
        int y = py;
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.social.browser.title")), x + 8, y + 6, 0xFFF2F2F7, true);

        GuildListS2C l = this.list;
        if (l == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.social.browser.loading"), x + PW / 2, y + PH / 2, 0xFF8A8AA0);
            return;
        }
        Component count = Component.m_237110_("evsatec.social.browser.count", l.rows.size());
        g.m_280614_(font, count, x + PW - 8 - font.m_92852_(count), y + 6, 0xFF8A8AA0, true);

        int top = contentTop();
        int bottom = y + PH - 26;
        if (l.rows.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.social.browser.empty"), x + PW / 2, y + PH / 2, 0xFF8A8AA0);
        } else {
            // Each row takes 26 pixels (24 card plus a 2-pixel gap), so 12 guilds give 312 pixels
            // of scroll content.
            listScroll.setContent(l.rows.size() * 26, bottom - top);
            g.m_280588_(x + 4, top, x + PW - 4, bottom);
            ui.clip(top, bottom);
            int ry = top - listScroll.offset();
            for (GuildRow r : l.rows) {
                // Rows with no part between top and bottom are skipped; the player's own guild,
                // matched against l.mine, gets the highlighted style.
                if (ry + 24 >= top && ry <= bottom) row(g, r, x + 8, ry, PW - 22, r.id().equals(l.mine), mouseX, mouseY);
                ry += 26;
            }
            ui.unclip();
            g.m_280618_();
            listScroll.drawBar(g, x + PW - 9, top, bottom - top);
        }

        int by = y + PH - 20;
        Component refresh = Component.m_237115_("evsatec.social.browser.refresh");
        int rw = SocialUi.buttonWidth(refresh, 60, 110);
        // Refresh sets waiting, which keeps both bottom buttons disabled until onList or onDetail
        // answers.
        ui.button(g, x + 8, by, rw, 14, refresh, 0xFF7FE0FF, !waiting, mouseX, mouseY, () -> {
            waiting = true;
            SocialClient.send((byte) 2, "");
        });
        // The own-guild button appears only when the list names the player's guild, and opens that
        // guild's detail.
        if (!l.mine.isEmpty()) {
            Component mine = Component.m_237115_("evsatec.social.browser.mine");
            int mw = SocialUi.buttonWidth(mine, 60, 110);
            ui.button(g, x + PW - 8 - mw, by, mw, 14, mine, 0xFFFFB84D, !waiting, mouseX, mouseY, () -> open(l.mine));
        }
    }

    /**
     * Row layout left to right: colored stripe, rank number, banner, tag and name with the leader
     * below, then a right column of level, members online/total and compact XP. The whole card
     * opens the guild's detail.
     */
    private void row(GuiGraphics g, GuildRow r, int x, int y, int w, boolean mine, int mouseX, int mouseY) {
        Font font = GalaxyUi.font();
        boolean hover = ui.hover(mouseX, mouseY, x, y, w, 24);
        // The guild color's alpha is forced to opaque for drawing; the name tag uses only its RGB
        // part.
        int accent = 0xFF000000 | (r.color() & 0xFFFFFF);
        GalaxyUi.card(g, x, y, w, 24,
                hover ? 0xD0242438 : mine ? 0xD0262032 : 0xC0181826,
                mine ? 0xFFFFB84D : GalaxyColors.fade(accent, 0.45F));
        g.m_280509_(x + 1, y + 1, x + 3, y + 24 - 1, accent);

        int pos = r.position();
        // The first three places get their own colors; every later place shares grey.
        int posColor = pos == 1 ? 0xFFFFD54A : pos == 2 ? 0xFFD8D8E8 : pos == 3 ? 0xFFE09A5A : 0xFF8A8AA0;
        String p = "#" + pos;
        g.m_280614_(font, GalaxyUi.bold(p), x + 8, y + 8, posColor, true);

        List<Pair<Holder<BannerPattern>, DyeColor>> banner = BannerRender.patterns(r.banner());
        int bx = x + 34;
        // Without banner patterns a faint placeholder bar fills the banner slot.
        if (banner != null) BannerRender.gui(g, banner, bx, y + 2, 20);
        else g.m_280509_(bx + 1, y + 4, bx + 10 - 1, y + 24 - 4, 0x40FFFFFF);

        int tx = bx + 16;
        MutableComponent name = Component.m_237113_("[" + r.tag() + "] ")
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(r.color() & 0xFFFFFF)))
                .m_7220_(Component.m_237113_(r.name()).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xF2F2F7))));
        // The name is clipped to leave 120 pixels for the right column.
        GalaxyUi.clipped(g, GalaxyUi.medium(name), tx, y + 3, w - (tx - x) - 120, 0xFFFFFFFF);
        Component sub = Component.m_237110_("evsatec.social.browser.leader", r.leader());
        // Badge inviata/aperta/chiusa; il controllo vero resta al server.
        JoinStateS2C.Req req = (join != null && join.enabled) ? join.req(r.id()) : null;
        int subW = w - (tx - x) - 120;
        if (req != null) {
            // A sent application takes precedence over the open or closed state in the badge.
            boolean sent = join.mine.contains(r.id());
            Component tag = sent ? Component.m_237115_("evsatec.social.join.badge.sent")
                    : req.recruiting() ? Component.m_237115_("evsatec.social.join.badge.open")
                    : Component.m_237115_("evsatec.social.join.badge.closed");
            int tagColor = sent ? 0xFFFFD54A : req.recruiting() ? 0xFF7CFC72 : 0xFF5A5A70;
            int tw = font.m_92852_(tag);
            g.m_280614_(font, tag, tx + subW - tw, y + 13, tagColor, true);
            // The leader line is narrowed by the badge width plus 6 pixels so the two never
            // overlap.
            subW -= tw + 6;
        }
        GalaxyUi.clipped(g, sub, tx, y + 13, subW, 0xFF8A8AA0);

        Component lvl = Component.m_237110_("evsatec.social.browser.level", r.level());
        g.m_280614_(font, GalaxyUi.bold(lvl), x + w - 112, y + 3, 0xFFFFD54A, true);
        Component mem = Component.m_237110_("evsatec.social.browser.members_short", r.online(), r.members());
        g.m_280614_(font, mem, x + w - 112, y + 13, r.online() > 0 ? 0xFF7CFC72 : 0xFF8A8AA0, true);
        Component xp = Component.m_237113_(Numbers.compact(r.totalXp()) + " XP");
        g.m_280614_(font, xp, x + w - 6 - font.m_92852_(xp), y + 3, 0xFFB0B0C8, true);
        // The small green dot appears only when at least one member is online.
        if (r.online() > 0) g.m_280509_(x + w - 10, y + 15, x + w - 6, y + 19, 0xFF7CFC72);

        // Tooltip: name, raid record, requirement lines when join is on, and a click hint.
        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(name);
            tip.add(Component.m_237110_("evsatec.social.browser.raids", r.raidsWon(), r.raidsLost())
                    .m_130938_(s -> s.m_178520_(0xB0B0C8)));
            if (req != null) tip.addAll(reqLines(req));
            tip.add(Component.m_237115_("evsatec.social.browser.click_detail").m_130938_(s -> s.m_178520_(0xFFB84D)));
            ui.tooltip(tip);
        }
        ui.hit(x, y, w, 24, () -> open(r.id()));
    }

    private void open(String id) {
        // Requests one guild's detail (code 3 with the guild id) and closes any open application
        // form; waiting holds until onDetail arrives.
        waiting = true;
        applying = false;
        SocialClient.send((byte) 3, id);
    }

    /** Righe dei requisiti, ciascuna confrontata con i tuoi valori attuali. */
    private List<Component> reqLines(JoinStateS2C.Req req) {
        // Empty without join state. A closed guild yields one grey line and no checks; an open
        // guild with no level, power or test yields one green line. Otherwise each set requirement
        // adds a line, level and power green when met and red when not, compared with myLevel and
        // myPower.
        List<Component> out = new ArrayList<>();
        JoinStateS2C j = this.join;
        if (j == null) return out;
        if (!req.recruiting()) {
            out.add(Component.m_237115_("evsatec.social.join.req.closed").m_130938_(s -> s.m_178520_(0x8A8AA0)));
            return out;
        }
        if (req.level() <= 0 && req.power() <= 0 && req.test().isEmpty()) {
            out.add(Component.m_237115_("evsatec.social.join.req.none").m_130938_(s -> s.m_178520_(0x7CFC72)));
            return out;
        }
        if (req.level() > 0) {
            boolean ok = j.myLevel >= req.level();
            out.add(Component.m_237110_("evsatec.social.join.req.level", req.level(), j.myLevel)
                    .m_130938_(s -> s.m_178520_(ok ? 0x7CFC72 : 0xFF5A5A)));
        }
        if (req.power() > 0) {
            boolean ok = j.myPower >= req.power();
            out.add(Component.m_237110_("evsatec.social.join.req.power",
                    Numbers.compact(req.power()), Numbers.compact(j.myPower))
                    .m_130938_(s -> s.m_178520_(ok ? 0x7CFC72 : 0xFF5A5A)));
        }
        // The test text is not checked locally and always shows in yellow.
        if (!req.test().isEmpty()) {
            out.add(Component.m_237110_("evsatec.social.join.req.test", req.test())
                    .m_130938_(s -> s.m_178520_(0xFFD54A)));
        }
        return out;
    }

    /** Soddisfi già i requisiti di livello e potenza? */
    private boolean meets(JoinStateS2C.Req req) {
        // A value of 0 or less means no requirement, and the test is not considered. Example:
        // level 30 and power 0 against myLevel 35 is met, level 40 is not. Without join state the
        // answer is false.
        JoinStateS2C j = this.join;
        return j != null
                && (req.level() <= 0 || j.myLevel >= req.level())
                && (req.power() <= 0 || j.myPower >= req.power());
    }

    /** Testo a capo fino a {@code maxY}, con "…" sull'ultima riga che ci sta se ne restano altre.
     * Torna l'altezza usata (10px per riga). */
    private int wrappedUpTo(GuiGraphics g, Component text, int x, int y, int w, int maxY) {
        Font font = GalaxyUi.font();
        List<FormattedCharSequence> lines = font.m_92923_(text, w);
        int cy = y;
        for (int i = 0; i < lines.size() && cy + 9 <= maxY; i++, cy += 10) {
            boolean last = i < lines.size() - 1 && cy + 19 > maxY;
            g.m_280649_(font, lines.get(i), x, cy, 0xFFFFFFFF, true);
            // The ellipsis sits one pixel after the line's width, but never past w - 6.
            if (last) g.m_280056_(font, "…", x + Math.min(w - 6,
                    font.m_92724_(lines.get(i)) + 1), cy, 0xFFB0B0C8, true);
        }
        return cy - y;
    }


    /** Testo centrato; se supera {@code maxW} viene disegnato ritagliato. */
    private static void centeredClip(GuiGraphics g, Component text, int cx, int y, int maxW, int color) {
        // Text within maxW is centred exactly; wider text starts at cx - maxW / 2 and is clipped
        // to maxW.
        Font f = GalaxyUi.font();
        int w = f.m_92852_(text);
        if (w <= maxW) g.m_280614_(f, text, cx - w / 2, y, color, true);
        else GalaxyUi.clipped(g, text, cx - maxW / 2, y, maxW, color);
    }

    // ───────────────────────── detail ─────────────────────────

    private void renderDetail(GuiGraphics g, GuildDetailS2C d, int mouseX, int mouseY) {
        // Detail page: title and rank position, a header card, then either the application form or
        // a scrolling member grid, with Back, Refresh and the join control along the bottom.
        Font font = GalaxyUi.font();
        int x = px;
        int y = py;
        GuildRow r = d.guild;
        int accent = 0xFF000000 | (r.color() & 0xFFFFFF);

        MutableComponent title = Component.m_237113_("[" + r.tag() + "] ")
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(r.color() & 0xFFFFFF)))
                .m_7220_(Component.m_237113_(r.name()).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xF2F2F7))));
        g.m_280614_(font, GalaxyUi.bold(title), x + 8, y + 6, 0xFFFFFFFF, true);

        Component pos = Component.m_237110_("evsatec.social.browser.position", r.position());
        g.m_280614_(font, pos, x + PW - 8 - font.m_92852_(pos), y + 6, r.position() <= 3 ? 0xFFFFD54A : 0xFF8A8AA0, true);

        // header card (scende sotto la riga delle tab quando il feed è acceso — niente overlap)
        int hy = contentTop() - 2;
        GalaxyUi.card(g, x + 8, hy, PW - 16, 40, 0xC0101018, GalaxyColors.fade(accent, 0.6F));
        List<Pair<Holder<BannerPattern>, DyeColor>> banner = BannerRender.patterns(r.banner());
        if (banner != null) BannerRender.gui(g, banner, x + 14, hy + 3, 34);
        int tx = x + 38;
        g.m_280614_(font, GalaxyUi.bold(Component.m_237110_("evsatec.social.browser.level", r.level())), tx, hy + 5, 0xFFFFD54A, true);
        g.m_280614_(font, Component.m_237110_("evsatec.social.browser.xp", Numbers.compact(r.totalXp())), tx + 46, hy + 5, 0xFFB0B0C8, true);
        g.m_280614_(font, Component.m_237110_("evsatec.social.browser.leader", r.leader()), tx, hy + 16, 0xFFD8D8E4, true);
        g.m_280614_(font, Component.m_237110_("evsatec.social.browser.members", r.members(), r.online()), tx, hy + 27, r.online() > 0 ? 0xFF7CFC72 : 0xFF8A8AA0, true);
        int rx = x + PW / 2 + 30;
        g.m_280614_(font, Component.m_237110_("evsatec.social.browser.raids", r.raidsWon(), r.raidsLost()), rx, hy + 16, 0xFFB0B0C8, true);
        // The founding date shows only for a positive timestamp.
        if (r.created() > 0L) g.m_280614_(font, Component.m_237110_("evsatec.social.browser.founded", date(r.created())), rx, hy + 27, 0xFFB0B0C8, true);

        // The form takes the whole area under the header, so neither grid nor these bottom buttons
        // are drawn while it is open; renderApply draws its own.
        if (applying) {
            renderApply(g, r, hy + 46, mouseX, mouseY);
            return;
        }

        // grid of the members
        int top = hy + 46;
        int bottom = y + PH - 26;
        // Six columns at a 62-pixel pitch, rows at 88 pixels: 13 members give 3 rows and 264
        // pixels of scroll content. gx centres the grid: (378 - 372) / 2 = 3 pixels of indent
        // after x + 8.
        int cols = Math.max(1, 6);
        int rows = (d.members.size() + cols - 1) / cols;
        gridScroll.setContent(rows * 88, bottom - top);
        int gx = x + 8 + ((PW - 22) - cols * 62) / 2;

        g.m_280588_(x + 4, top, x + PW - 4, bottom);
        ui.clip(top, bottom);
        for (int i = 0; i < d.members.size(); i++) {
            int cx = gx + (i % cols) * 62;
            int cy = top + (i / cols) * 88 - gridScroll.offset();
            // Cards outside the band are skipped; card gets the band so hovers on clipped parts
            // raise no tooltip.
            if (cy + 86 >= top && cy <= bottom) card(g, d.members.get(i), cx, cy, mouseX, mouseY, top, bottom);
        }
        ui.unclip();
        g.m_280618_();
        gridScroll.drawBar(g, x + PW - 9, top, bottom - top);

        int by = y + PH - 20;
        Component back = Component.m_237115_("evsatec.social.browser.back");
        int bw = SocialUi.buttonWidth(back, 60, 110);
        // Back only clears detail, which the next frame's syncWidgets notices; a missing list is
        // requested again so the page does not stay on loading.
        ui.button(g, x + 8, by, bw, 14, back, 0xFF8A8AA0, true, mouseX, mouseY, () -> {
            detail = null;
            if (list == null) {
                waiting = true;
                SocialClient.send((byte) 2, "");
            }
        });
        Component refresh = Component.m_237115_("evsatec.social.browser.refresh");
        int rw = SocialUi.buttonWidth(refresh, 60, 110);
        // Refresh asks for the same guild again, so onDetail keeps the scroll and previews.
        ui.button(g, x + PW - 8 - rw, by, rw, 14, refresh, 0xFF7FE0FF, !waiting, mouseX, mouseY, () -> open(r.id()));
        // The join control sits between Back and Refresh, 6 pixels clear of each.
        joinButton(g, r, x + 8 + bw + 6, x + PW - 8 - rw - 6, by, mouseX, mouseY);
    }

    /** Bottone di adesione al centro della riga in basso: mai sovrapposto a back/refresh. */
    private void joinButton(GuiGraphics g, GuildRow r, int x0, int x1, int y,
                            int mouseX, int mouseY) {
        // Decision order: own guild shows a requests shortcut for rank 1 and up; players in
        // another guild see nothing; guilds without requirement data show nothing; a pending
        // application shows cancel; a closed guild shows a grey notice; otherwise an apply button.
        // room never drops below 60 pixels.
        JoinStateS2C j = this.join;
        if (j == null || !j.enabled) return;
        int cx = (x0 + x1) / 2;
        int room = Math.max(60, x1 - x0);

        // La tua gilda: niente domanda, ma accesso alle richieste per ufficiali e capo.
        if (r.id().equals(j.myBase)) {
            if (j.myRank < 1) return;
            Component label = Component.m_237110_("evsatec.social.join.btn.requests", j.incoming.size());
            int w = SocialUi.buttonWidth(label, 80, room);
            ui.button(g, cx - w / 2, y, w, 14, label, j.incoming.isEmpty() ? 0xFF7FE0FF : 0xFFFFD54A,
                    true, mouseX, mouseY, () -> switchTab(TAB_REQUESTS));
            return;
        }
        if (!j.myBase.isEmpty()) return; // gilda altrui + già in una gilda: nessuna domanda

        JoinStateS2C.Req req = j.req(r.id());
        if (req == null) return;
        if (j.mine.contains(r.id())) {
            Component label = Component.m_237115_("evsatec.social.join.btn.cancel");
            int w = SocialUi.buttonWidth(label, 80, room);
            ui.button(g, cx - w / 2, y, w, 14, label, 0xFFFF5A5A, true, mouseX, mouseY,
                    () -> send((byte) 2, r.id(), ""));
            return;
        }
        if (!req.recruiting()) {
            // Reclutamento chiuso: al posto del bottone solo l'avviso.
            centeredClip(g, Component.m_237115_("evsatec.social.join.req.closed"), cx, y + 3, room, 0xFF8A8AA0);
            return;
        }
        Component label = Component.m_237115_("evsatec.social.join.btn.apply");
        int w = SocialUi.buttonWidth(label, 90, room);
        // With as many pending applications as maxRequests, apply is disabled and a hover tooltip
        // names the limit.
        boolean full = j.mine.size() >= j.maxRequests;
        ui.button(g, cx - w / 2, y, w, 14, label, 0xFF7CFC72, !full, mouseX, mouseY, () -> {
            // Opening the form forces a rebuild, which creates and focuses applyBox filled with
            // the kept draft.
            applying = true;
            syncWidgets(true);
        });
        if (full && ui.hover(mouseX, mouseY, cx - w / 2, y, w, 14)) {
            ui.tooltip(Component.m_237110_("evsatec.social.join.err_many", j.maxRequests));
        }
    }

    /**
     * Application form: title, requirement lines and a proofs hint above the message box, with
     * Back and Send along the bottom. Text stops at limit, 4 pixels above the message label.
     */
    private void renderApply(GuiGraphics g, GuildRow r, int top, int mouseX, int mouseY) {
        Font font = GalaxyUi.font();
        int x = px;
        int y = py;
        JoinStateS2C j = this.join;
        JoinStateS2C.Req req = j == null ? null : j.req(r.id());

        int cy = top;
        int limit = y + PH - 78;
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.social.join.apply.title")), x + 12, cy, 0xFFFFB84D, true);
        cy += 13;
        // Requisiti uno per riga col suo colore, fermandosi prima del riquadro del messaggio.
        if (req != null) {
            for (Component line : reqLines(req)) {
                // A line that would start below limit - 9 ends the list; each drawn line adds its
                // wrapped height plus 1 pixel.
                if (cy + 9 > limit) break;
                cy += wrappedUpTo(g, line, x + 16, cy, PW - 32, limit) + 1;
            }
        }
        cy += 3;
        if (cy + 9 <= limit) wrappedUpTo(g, Component.m_237115_("evsatec.social.join.apply.proofs")
                .m_130938_(st -> st.m_178520_(0x8A8AA0)), x + 12, cy, PW - 24, limit);

        // A set test turns the label into an answer prompt and makes the reply mandatory.
        boolean needMsg = req != null && !req.test().isEmpty();
        g.m_280614_(font, Component.m_237115_(needMsg ? "evsatec.social.join.apply.answer"
                : "evsatec.social.join.apply.message"), x + 12, y + PH - 74, 0xFFF2F2F7, true);
        boxFrame(g, applyBox, applyBox != null && applyBox.m_93696_());

        int by = y + PH - 20;
        Component back = Component.m_237115_("evsatec.social.join.btn.back");
        int bw = SocialUi.buttonWidth(back, 60, 110);
        ui.button(g, x + 8, by, bw, 14, back, 0xFF8A8AA0, true, mouseX, mouseY, () -> {
            keepBoxes(); // conserva la bozza del messaggio
            applying = false;
            syncWidgets(true);
        });
        Component sendLabel = Component.m_237115_("evsatec.social.join.btn.send");
        int sw = SocialUi.buttonWidth(sendLabel, 90, 160);
        // The live box is read each frame so Send enables as soon as the answer is long enough.
        String msg = applyBox == null ? applyText : applyBox.m_94155_();
        // Send needs requirement data, an open guild, met level and power, and, when a test is
        // set, a trimmed answer of at least 3 characters. Example: a test is set and the answer "
        // ok " trims to 2 characters, so Send stays disabled.
        boolean ok = req != null && req.recruiting() && meets(req)
                && (!needMsg || msg.trim().length() >= 3);
        ui.button(g, x + PW - 8 - sw, by, sw, 14, sendLabel, 0xFF7CFC72, ok, mouseX, mouseY, () -> {
            // keepBoxes copies the box into applyText before the trimmed text goes out as action
            // 1; the form closes only when a successful echo arrives in applyJoin.
            keepBoxes();
            send((byte) 1, r.id(), applyText.trim());
        });
        if (!ok && req != null && ui.hover(mouseX, mouseY, x + PW - 8 - sw, by, sw, 14)) {
            // The tooltip names unmet level or power first, otherwise the missing answer.
            ui.tooltip(Component.m_237115_(!meets(req)
                    ? "evsatec.social.join.apply.cant" : "evsatec.social.join.apply.need_answer"));
        }
    }

    // ───────────────────────── requests (officers) ─────────────────────────

    private void renderRequests(GuiGraphics g, int mouseX, int mouseY) {
        // Officers' queue: clipped scrolling cards at a 55-pixel pitch (52 card plus 3 gap), or an
        // empty message with an extra hint for rank 2 and up; a Guilds button sits at the bottom.
        Font font = GalaxyUi.font();
        int x = px;
        int y = py;
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.social.join.requests.title")), x + 8, y + 6, 0xFFF2F2F7, true);

        JoinStateS2C j = this.join;
        if (j == null) return;

        int top = contentTop();
        int bottom = y + PH - 36;
        if (j.incoming.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.social.join.requests.empty"), x + PW / 2, top + 30, 0xFF8A8AA0);
            if (j.myRank >= 2) {
                GalaxyUi.centered(g, Component.m_237115_("evsatec.social.join.requests.empty_hint"),
                        x + PW / 2, top + 44, 0xFF5A5A70);
            }
        } else {
            // Example: 4 requests give 220 pixels of scroll content.
            reqScroll.setContent(j.incoming.size() * 55, bottom - top);
            g.m_280588_(x + 4, top, x + PW - 4, bottom);
            ui.clip(top, bottom);
            int cy = top - reqScroll.offset();
            for (JoinStateS2C.Request q : j.incoming) {
                if (cy + 52 >= top && cy <= bottom) requestCard(g, q, x + 8, cy, PW - 22, mouseX, mouseY);
                cy += 55;
            }
            ui.unclip();
            g.m_280618_();
            reqScroll.drawBar(g, x + PW - 9, top, bottom - top);
        }
        bottomBack(g, mouseX, mouseY);
    }

    /**
     * Card: online stripe, name and age, a proof line, up to two message lines, and Accept and
     * Reject on the right. The right 140 pixels are kept for the age text and buttons.
     */
    private void requestCard(GuiGraphics g, JoinStateS2C.Request q, int x, int y, int w, int mouseX, int mouseY) {
        Font font = GalaxyUi.font();
        boolean hover = ui.hover(mouseX, mouseY, x, y, w, 52);
        GalaxyUi.card(g, x, y, w, 52, hover ? 0xD0242438 : 0xC0181826, GalaxyColors.fade(0xFF7FE0FF, 0.45F));
        g.m_280509_(x + 1, y + 1, x + 3, y + 52 - 1, q.online() ? 0xFF7CFC72 : 0xFF5A5A70);

        g.m_280614_(font, GalaxyUi.bold(Component.m_237113_(q.name())), x + 8, y + 4, 0xFFF2F2F7, true);
        Component when = ago(q.at());
        g.m_280614_(font, when, x + w - 132 - font.m_92852_(when), y + 4, 0xFF8A8AA0, true);

        // Dati del richiedente: livello, razza, classe, potenza, prove ed elo.
        MutableComponent proofs = Component.m_237110_("evsatec.social.join.proof.level", q.level());
        // Race and class appear only when known, looked up under race.dragonminez and
        // class.dragonminez keys; elo only when positive.
        if (!q.race().isEmpty()) proofs.m_130946_(" · ").m_7220_(Component.m_237115_("race.dragonminez." + q.race()));
        if (!q.cls().isEmpty()) proofs.m_130946_(" · ").m_7220_(Component.m_237115_("class.dragonminez." + q.cls()));
        proofs.m_130946_(" · ").m_7220_(Component.m_237110_("evsatec.social.join.proof.power", Numbers.compact(q.power())));
        proofs.m_130946_(" · ").m_7220_(Component.m_237110_("evsatec.social.join.proof.trials", q.trials()));
        if (q.elo() > 0) proofs.m_130946_(" · ").m_7220_(Component.m_237110_("evsatec.social.join.proof.elo", q.elo()));
        GalaxyUi.clipped(g, proofs, x + 8, y + 15, w - 140, 0xFFFFD54A);

        // Messaggio: al massimo 2 righe, il testo intero sta nel tooltip.
        Component msg = q.message().isEmpty()
                ? Component.m_237115_("evsatec.social.join.requests.no_message").m_130938_(s -> s.m_131155_(true))
                : Component.m_237113_("“" + q.message() + "”");
        int msgColor = q.message().isEmpty() ? 0xFF5A5A70 : 0xFFD8D8E4;
        List<FormattedCharSequence> lines = font.m_92923_(msg, w - 140);
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            g.m_280649_(font, lines.get(i), x + 8, y + 27 + i * 10, msgColor, true);
        // More than two wrapped lines adds an ellipsis after the second, at the column edge.
        if (lines.size() > 2) g.m_280056_(font, "…", x + w - 140, y + 37, msgColor, true);

        Component accept = Component.m_237115_("evsatec.social.join.btn.accept");
        Component reject = Component.m_237115_("evsatec.social.join.btn.reject");
        // Accept and Reject send action codes 3 and 4 with the request id as target.
        ui.button(g, x + w - 126, y + 8, 60, 14, accept, 0xFF7CFC72, true, mouseX, mouseY,
                () -> send((byte) 3, q.id().toString(), ""));
        ui.button(g, x + w - 63, y + 8, 58, 14, reject, 0xFFFF5A5A, true, mouseX, mouseY,
                () -> send((byte) 4, q.id().toString(), ""));

        // The tooltip is offered only left of the buttons, so it never covers them while they are
        // hovered.
        if (hover && mouseX < x + w - 130) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_(q.name()).m_130938_(s -> s.m_131136_(true).m_178520_(0xF2F2F7)));
            tip.add(proofs.m_6881_().m_130938_(s -> s.m_178520_(0xFFD54A)));
            if (!q.message().isEmpty()) {
                // The message is rewrapped at 260 pixels and each line rebuilt as a plain string
                // by appending every code point the lambda is given, so each tooltip entry holds
                // one line.
                for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(q.message()), 260)) {
                    MutableComponent part = Component.m_237119_();
                    StringBuilder sb = new StringBuilder();
                    line.m_13731_((i, st, c) -> { sb.appendCodePoint(c); return true; });
                    part.m_130946_(sb.toString());
                    tip.add(part.m_130938_(s -> s.m_178520_(0xD8D8E4)));
                }
            }
            tip.add(Component.m_237115_(q.online() ? "evsatec.social.browser.online" : "evsatec.social.browser.offline")
                    .m_130938_(s -> s.m_178520_(q.online() ? 0x7CFC72 : 0x8A8AA0)));
            ui.tooltip(tip);
        }
    }

    // ───────────────────────── mine ─────────────────────────

    private void renderMine(GuiGraphics g, int mouseX, int mouseY) {
        // Own pending applications, one 22-pixel card per guild at a 25-pixel pitch, with the
        // limit hint and a Guilds button below. With the tab strip shown, at most 7 cards fit:
        // they start at py + 36, 61, 86, 111, 136, 161 and 186, and the next position 211 passes
        // py + 202.
        Font font = GalaxyUi.font();
        int x = px;
        int y = py;
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.social.join.mine.title")), x + 8, y + 6, 0xFFF2F2F7, true);

        JoinStateS2C j = this.join;
        if (j == null) return;

        int top = contentTop();
        if (j.mine.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.social.join.mine.empty"), x + PW / 2, top + 30, 0xFF8A8AA0);
        } else {
            int cy = top;
            for (String id : j.mine) {
                GuildRow row = rowOf(id);
                // Guilds missing from the cached list show their raw id instead of tag and name.
                Component name = row == null ? Component.m_237113_(id)
                        : Component.m_237113_("[" + row.tag() + "] ")
                        .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(row.color() & 0xFFFFFF)))
                        .m_7220_(Component.m_237113_(row.name()).m_130938_(st -> st.m_178520_(0xF2F2F7)));
                GalaxyUi.card(g, x + 8, cy, PW - 16, 22, 0xC0181826, GalaxyColors.fade(0xFFFFD54A, 0.4F));
                GalaxyUi.clipped(g, name, x + 14, cy + 7, 250, 0xFFFFFFFF);
                g.m_280614_(font, Component.m_237115_("evsatec.social.join.mine.pending"), x + PW - 150, cy + 7, 0xFFFFD54A, true);
                Component cancel = Component.m_237115_("evsatec.social.join.btn.cancel_short");
                int cw = SocialUi.buttonWidth(cancel, 54, 90);
                ui.button(g, x + PW - 12 - cw, cy + 4, cw, 14, cancel, 0xFFFF5A5A, true, mouseX, mouseY,
                        () -> send((byte) 2, id, ""));
                cy += 25;
                if (cy > y + PH - 60) break;
            }
        }
        GalaxyUi.centered(g, Component.m_237110_("evsatec.social.join.mine.hint", j.maxRequests), x + PW / 2, y + PH - 46, 0xFF5A5A70);
        bottomBack(g, mouseX, mouseY);
    }

    private @Nullable GuildRow rowOf(String id) {
        // Linear search of the cached ranking; null without a list or for an id not in it.
        if (list == null) return null;
        for (GuildRow r : list.rows) if (r.id().equals(id)) return r;
        return null;
    }

    // ───────────────────────── requirements (leader) ─────────────────────────

    /** Legge il requisito di potenza: numero grezzo (anche con separatori delle migliaia) o con
     * suffisso k/m/b/t. Vuoto vale 0, un valore non valido -1. */
    static long parsePower(String s) {
        // Examples: "80B" gives 80000000000; "1.000.000" and "1,000,000" give 1000000; "3,5T"
        // gives 3500000000000; "" and null give 0; "1.5" without suffix, "1,5" and "k" alone give
        // -1. Spaces are removed first, so "1 000 000" is accepted.
        if (s == null) return 0L;
        String t = s.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (t.isEmpty()) return 0L;
        double mul = 1d;
        char last = t.charAt(t.length() - 1);
        if (last == 'k') mul = 1e3;
        else if (last == 'm') mul = 1e6;
        else if (last == 'b') mul = 1e9;
        else if (last == 't') mul = 1e12;
        if (mul > 1d) t = t.substring(0, t.length() - 1);
        if (t.isEmpty()) return -1L;
        if (mul == 1d) {
            // Grezzo: solo separatori delle migliaia ("1.000.000" o "1,000,000"), niente decimali.
            if (!t.matches("[0-9]+|[0-9]{1,3}(\\.[0-9]{3})+|[0-9]{1,3}(,[0-9]{3})+")) return -1L;
            t = t.replace(".", "").replace(",", "");
        } else {
            // Con suffisso i decimali sono ammessi ("3,5T"): la virgola vale come punto decimale.
            t = t.replace(',', '.');
            if (!t.matches("[0-9]+(\\.[0-9]+)?")) return -1L;
        }
        try {
            double v = Double.parseDouble(t) * mul;
            if (!Double.isFinite(v) || v < 0d) return -1L;
            // Results are capped at Long.MAX_VALUE / 4, about 2.3e18, and rounded to the nearest
            // whole number.
            return Math.round(Math.min((double) Long.MAX_VALUE / 4d, v));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Null, blank or unparsable text gives 0 and negatives clamp to 0; the level box's 7-digit
     * limit keeps input within int range.
     */
    private static int parseInt(String s) {
        try {
            return s == null || s.isBlank() ? 0 : Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Leader form: recruiting toggle, level, power and test boxes built by syncWidgets, help text,
     * and Save. The toggle changes only the local copy until Save.
     */
    private void renderRequirements(GuiGraphics g, int mouseX, int mouseY) {
        Font font = GalaxyUi.font();
        int x = px;
        int y = py;
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.social.join.req.title")), x + 8, y + 6, 0xFFF2F2F7, true);

        int top = contentTop();
        g.m_280614_(font, Component.m_237115_("evsatec.social.join.req.recruiting"), x + 12, top + 6, 0xFFF2F2F7, true);
        Component toggle = Component.m_237115_(reqRecruiting ? "evsatec.social.join.req.yes" : "evsatec.social.join.req.no");
        ui.button(g, x + 120, top + 2, 70, 14, toggle, reqRecruiting ? 0xFF7CFC72 : 0xFFFF5A5A,
                true, mouseX, mouseY, () -> reqRecruiting = !reqRecruiting);

        // Etichette a sinistra, riquadri dei box creati in syncWidgets.
        int by = top + 26;
        g.m_280614_(font, Component.m_237115_("evsatec.social.join.req.level_label"), x + 12, by + 4, 0xFFF2F2F7, true);
        boxFrame(g, levelBox, levelBox != null && levelBox.m_93696_());
        g.m_280614_(font, Component.m_237115_("evsatec.social.join.req.power_label"), x + 12, by + 26, 0xFFF2F2F7, true);
        boxFrame(g, powerBox, powerBox != null && powerBox.m_93696_());
        g.m_280614_(font, Component.m_237115_("evsatec.social.join.req.test_label"), x + 12, by + 54, 0xFFF2F2F7, true);
        boxFrame(g, testBox, testBox != null && testBox.m_93696_());
        GalaxyUi.wrapped(g, Component.m_237115_("evsatec.social.join.req.help"), x + 12, by + 90, PW - 24, 0xFF8A8AA0);

        int bottomY = y + PH - 20;
        Component save = Component.m_237115_("evsatec.social.join.btn.save");
        int sw = SocialUi.buttonWidth(save, 80, 140);
        // Salvabile solo quando i valori caricati sono quelli della propria gilda.
        boolean known = join != null && !join.myBase.isEmpty() && join.myBase.equals(reqLoadedFor);
        ui.button(g, x + PW - 8 - sw, bottomY, sw, 14, save, 0xFF7CFC72, known, mouseX, mouseY, () -> {
            // keepBoxes pulls the typed text first; an invalid power shows a local error and sends
            // nothing. A valid save is action 5 carrying test, level, power and the toggle, and
            // its successful echo reloads the form in applyJoin.
            keepBoxes();
            int level = parseInt(reqLevelText);
            long power = parsePower(reqPowerText);
            if (power < 0) {
                say(Component.m_237115_("evsatec.social.join.req.bad_power"), false);
                return;
            }
            sendAction(new JoinActionC2S((byte) 5, "", reqTestText.trim(),
                    level, power, reqRecruiting));
        });
        bottomBack(g, mouseX, mouseY);
    }

    /**
     * Shared Guilds button at the bottom left of the non-guild tabs.
     */
    private void bottomBack(GuiGraphics g, int mouseX, int mouseY) {
        Component back = Component.m_237115_("evsatec.social.join.tab.guilds");
        int bw = SocialUi.buttonWidth(back, 60, 110);
        ui.button(g, px + 8, py + PH - 20, bw, 14, back, 0xFF8A8AA0, true, mouseX, mouseY, () -> switchTab(TAB_GUILDS));
    }

    // ───────────────────────── member card ─────────────────────────

    private void card(GuiGraphics g, GuildMember m, int x, int y, int mouseX, int mouseY, int clipTop, int clipBottom) {
        // Member card: rank-colored frame and top gradient, a 3D model or face, offline dimming,
        // presence dot, rank icon, name, and level or rank. The local player's card gets an orange
        // border and name.
        Font font = GalaxyUi.font();
        Minecraft mc = Minecraft.m_91087_();
        boolean me = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(m.id());

        boolean hover = ui.hover(mouseX, mouseY, x, y, 60, 86);
        // Rank 2 and up counts as leader, 1 as officer, lower as member, matching rankKey.
        int rankColor = m.rank() >= 2 ? 0xFFFFD54A : m.rank() == 1 ? 0xFF7FE0FF : 0xFFB0B0C8;
        GalaxyUi.card(g, x, y, 60, 86,
                hover ? 0xD0202034 : 0xC0141420,
                me ? 0xFFFFB84D : GalaxyColors.fade(rankColor, hover ? 0.9F : 0.45F));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + 60 - 1, y + 3, rankColor, GalaxyColors.fade(rankColor, 0.1F));

        // Modello 3D che guarda il cursore; se manca o si rompe, ripiega sulla testa.
        int feetX = x + 30, feetY = y + 64;
        boolean drawn = false;
        if (!brokenModels.contains(m.id())) {
            LivingEntity entity = entityFor(m);
            if (entity != null) {
                renderingModel = true;
                try {
                    // Scale 27 with feet at y + 64; the look offsets are measured from the feet
                    // column and from a point 45 pixels above the feet.
                    InventoryScreen.m_274545_(g, feetX, feetY, 27,
                            (float) feetX - mouseX, (float) (feetY - 45) - mouseY, entity);
                    drawn = true;
                } catch (Throwable t) {
                    brokenModels.add(m.id()); // rompe una volta → testa per sempre
                } finally {
                    renderingModel = false;
                }
            }
        }
        // Face fallback: 24 pixels wide, centred on the feet column, 40 pixels above the feet.
        if (!drawn) {
            ResourceLocation skin = skinFor(m);
            PlayerFaceRenderer.m_280354_(g, skin, feetX - 12, feetY - 40, 24);
        }
        if (!m.online()) {
            g.m_280509_(x + 1, y + 4, x + 60 - 1, y + 66, 0x50000000); // scurisce gli offline
        }

        // presence dot (prima del nome: niente overlap)
        g.m_280509_(x + 60 - 8, y + 6, x + 60 - 4, y + 10, m.online() ? 0xFF7CFC72 : 0xFF5A5A70);
        String icon = m.rank() >= 2 ? "♛" : m.rank() == 1 ? "★" : "";
        if (!icon.isEmpty()) g.m_280056_(font, icon, x + 4, y + 5, rankColor, true);

        Component name = Component.m_237113_(m.name());
        GalaxyUi.clipped(g, name, x + 3, y + 67, 54, me ? 0xFFFFB84D : 0xFFF2F2F7);

        // Level shows when known; otherwise the rank name.
        Component sub = m.level() > 0
                ? Component.m_237110_("evsatec.social.browser.level", m.level())
                : Component.m_237115_(rankKey(m.rank()));
        GalaxyUi.clipped(g, sub, x + 3, y + 76, 54, m.level() > 0 ? 0xFFFFD54A : rankColor);

        // Tooltips only while the cursor is inside the visible band, so a card cut off by
        // scrolling raises none outside the grid.
        if (hover && mouseY >= clipTop && mouseY < clipBottom) {
            ui.tooltip(tooltip(m));
        }
    }

    private List<Component> tooltip(GuildMember m) {
        List<Component> out = new ArrayList<>();
        // Same rank colors as the card, without the alpha byte, for text styling.
        int rankColor = m.rank() >= 2 ? 0xFFD54A : m.rank() == 1 ? 0x7FE0FF : 0xB0B0C8;
        out.add(Component.m_237113_(m.name()).m_130938_(s -> s.m_131136_(true).m_178520_(0xF2F2F7)));
        out.add(Component.m_237115_(rankKey(m.rank())).m_130938_(s -> s.m_178520_(rankColor)));
        // Presence: offline = quando s'è visto per l'ultima volta (o semplicemente offline).
        out.add(m.online()
                ? Component.m_237115_("evsatec.social.browser.online").m_130938_(s -> s.m_178520_(0x7CFC72))
                : m.lastSeen() > 0L
                ? Component.m_237110_("evsatec.social.browser.seen", ago(m.lastSeen())).m_130938_(s -> s.m_178520_(0x8A8AA0))
                : Component.m_237115_("evsatec.social.browser.offline").m_130938_(s -> s.m_178520_(0x8A8AA0)));
        // Level, race, class and power lines need a positive level; the power line also needs a
        // positive bp.
        if (m.level() > 0) {
            Component race = m.race().isEmpty() ? Component.m_237113_("-")
                    : Component.m_237115_("race.dragonminez." + m.race());
            out.add(Component.m_237110_("evsatec.social.browser.level_race", m.level(), race).m_130938_(s -> s.m_178520_(0xFFD54A)));
            if (!m.cls().isEmpty()) {
                out.add(Component.m_237110_("evsatec.social.browser.class",
                        Component.m_237115_("class.dragonminez." + m.cls())).m_130938_(s -> s.m_178520_(0xB0B0C8)));
            }
            if (m.bp() > 0L) out.add(Component.m_237110_("evsatec.social.browser.power", Numbers.compact(m.bp())).m_130938_(s -> s.m_178520_(0xFF8A1E)));
        }
        if (m.joined() > 0L) out.add(Component.m_237110_("evsatec.social.browser.joined", date(m.joined())).m_130938_(s -> s.m_178520_(0x8A8AA0)));
        return out;
    }

    /**
     * Ranks above 2 also map to leader; negative ranks map to member.
     */
    private static String rankKey(int rank) {
        return rank >= 2 ? "evsatec.base.rank.leader" : rank == 1 ? "evsatec.base.rank.officer" : "evsatec.base.rank.member";
    }

    /**
     * Resolves the entity to render for this member. A real, alive client player in the level wins;
     * everyone else gets a cached {@link PreviewPlayer}.
     */
    private @Nullable LivingEntity entityFor(GuildMember m) {
        // Returns null without a level. A living client player with this id is used as is;
        // otherwise one preview per member is built once and reused until the cache clears.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        Player real = mc.f_91073_.m_46003_(m.id());
        if (real instanceof AbstractClientPlayer && real.m_6084_()) return real;

        PreviewPlayer p = previews.get(m.id());
        if (p == null) {
            // A failed preview marks the member broken so construction is not retried every frame.
            try {
                p = new PreviewPlayer(mc.f_91073_, m.id(), m.name(),
                        m.skin(), m.skinSignature(), m.slim());
            } catch (Throwable t) {
                brokenModels.add(m.id());
                return null;
            }
            previews.put(m.id(), p);
        }
        p.f_19797_ = mc.f_91074_ != null ? mc.f_91074_.f_19797_ : 0; // tick count del giocatore locale
        return p;
    }

    /** The skin resource to paint — live player skin when one is tracked, otherwise ours. */
    private ResourceLocation skinFor(GuildMember m) {
        // Order: the PlayerInfo found for this id, then a cached preview's skin, then the default
        // skin derived from the UUID.
        Minecraft mc = Minecraft.m_91087_();
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(m.id());
        if (info != null) return info.m_105337_();
        PreviewPlayer p = previews.get(m.id());
        if (p != null) return p.m_108560_();
        return DefaultPlayerSkin.m_118627_(m.id());
    }

    private static String date(long ms) {
        // Uses the client's system time zone, so players in different zones can see different
        // dates.
        return DATE.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    private static Component ago(long ms) {
        // Minutes since ms, clamped at 0 for future times. Under 1 minute is now, under 60 in
        // minutes, under 2880 (48 hours) in hours, else whole days: 90 minutes gives 1 hour, 2879
        // gives 47 hours, 2880 gives 2 days.
        long diff = Math.max(0L, System.currentTimeMillis() - ms) / 60000L;
        if (diff < 1L) return Component.m_237115_("evsatec.social.browser.ago.now");
        if (diff < 60L) return Component.m_237110_("evsatec.social.browser.ago.minutes", diff);
        if (diff < 2880L) return Component.m_237110_("evsatec.social.browser.ago.hours", diff / 60L);
        return Component.m_237110_("evsatec.social.browser.ago.days", diff / 1440L);
    }

    // ───────────────────────── input ─────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks go to the SocialUi buttons first, then to the widgets; a click hitting
        // neither drops focus from any text box.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (this.m_7222_() instanceof EditBox) this.m_7522_(null); // click outside → defocus
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Wheel steps: 55 pixels per notch on requests, 30 on the member grid (frozen while the
        // form is open), 26 on the ranking. The event is always reported handled, even on tabs
        // without scrolling.
        if (TAB_REQUESTS.equals(tab)) reqScroll.scroll(delta, 55);
        else if (TAB_GUILDS.equals(tab) && detail != null) { if (!applying) gridScroll.scroll(delta, 30); }
        else if (TAB_GUILDS.equals(tab)) listScroll.scroll(delta, 26);
        return true;
    }

    /** Una casella di testo ha il focus ed è modificabile. */
    private boolean typing() {
        // Both focused and editable; a focused box that cannot be edited lets shortcuts through.
        return this.m_7222_() instanceof EditBox box && box.m_93696_() && box.m_94213_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While typing, only Enter (GLFW 257 and keypad 335) is intercepted, so Backspace and the
        // inventory key edit the text instead of navigating or closing.
        if (typing()) {
            // Invio toglie il focus dalla casella; gli altri tasti vanno alla casella.
            if (keyCode == 257 || keyCode == 335) { this.m_7522_(null); return true; }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // Backspace fuori dalle caselle torna indietro di un livello: modulo, dettaglio, tab.
        if (keyCode == 259) {
            // Each press backs out one level: closes the form keeping its draft, else clears
            // detail, else returns to guilds; on the plain ranking it falls through to the checks
            // below.
            if (applying) {
                keepBoxes(); // la bozza torna nel modulo
                applying = false;
                syncWidgets(true);
                return true;
            }
            if (detail != null) { detail = null; return true; }
            if (!TAB_GUILDS.equals(tab)) { switchTab(TAB_GUILDS); return true; }
        }
        // Il tasto dell'inventario chiude la schermata.
        if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        keepBoxes(); // chiusa a metà digitazione → la bozza del messaggio sopravvive
        // Previews are dropped with the screen, while drafts kept by keepBoxes stay in this screen
        // object's fields.
        previews.clear();
    }

    @Override
    public boolean m_7043_() {
        return false; // non mette in pausa il gioco
    }

}
