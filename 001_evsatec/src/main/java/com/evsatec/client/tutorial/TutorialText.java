package com.evsatec.client.tutorial;

import com.evsatec.client.FightPrefsClient;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.tutorial.TutorialCatalog;
import com.evsatec.tutorial.TutorialStateS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Cache of the tutorial HUD's localised Components, rebuilt lazily after {@link #invalidate()}.
 * The {@link #version} counter lets the HUD re-wrap its lines when the text was rebuilt.
 */
public final class TutorialText {

    /** Races with their own tip for the racial step; any other race reads the generic one. */
    private static final Set<String> RACES =
            Set.of("saiyan", "human", "namekian", "frostdemon", "majin", "bioandroid",
                    "jiren", "glind");

    /**
     * Starts dirty so the first read builds the text before anything has called invalidate().
     */
    private static boolean dirty = true;
    private static int version;

    /** The step these Components were built for, or -1 when there is none. */
    static int chapter = -1;
    static int step = -1;

    static int color = 0xFFB84D;
    static Component chapterLine = Component.m_237119_();
    static Component title = Component.m_237119_();
    static Component goal = Component.m_237119_();
    static Component tip = Component.m_237119_();
    @Nullable
    static Component warning;
    static Component footer = Component.m_237119_();
    static Component footerAck = Component.m_237119_();
    static Component warnHint = Component.m_237119_();

    static Component signTitle = Component.m_237119_();

    static Component signHint = Component.m_237119_();

    static Component roleHint = Component.m_237119_();

    static boolean roleHintShown;

    static Component flyLabel = Component.m_237119_();

    static boolean ack;

    private TutorialText() {
    }

    /** Flags the text for a rebuild on the next read. */
    public static void invalidate() {
        dirty = true;
    }

    /** The HUD re-wraps when this ticks up. */
    static int version() {
        ensure();
        return version;
    }

    /**
     * Callers read the cached fields only after this, so a pending invalidate() is applied first.
     */
    static void ensure() {
        if (!dirty) {
            return;
        }
        // The flag is cleared before rebuilding, and every rebuild bumps version once, so the HUD
        // re-wraps exactly once per rebuild.
        dirty = false;
        version++;
        rebuild();
    }

    /* ----- Building ---- */

    /**
     * Resolves the footer and sign lines, then the current step's chapter line, title, goal,
     * tip, warning and NPC role hint; without a state or step the step text is cleared.
     */
    private static void rebuild() {
        TutorialStateS2C s = TutorialClient.state();
        TutorialCatalog.Step st = TutorialClient.currentStep();
        // These lines depend only on key bindings, not on the step, so they are rebuilt even when
        // there is no state or step.
        footer = Component.m_237110_("evsatec.tutorial.hud.menu",
                new Object[]{TutorialKeys.key("tutorial")});
        footerAck = Component.m_237110_("evsatec.tutorial.hud.ack",
                new Object[]{TutorialKeys.key("tutorial")});
        warnHint = Component.m_237110_("evsatec.tutorial.hud.warn_hint",
                new Object[]{TutorialKeys.key("block"), TutorialKeys.key("vanish")});
        signTitle = Component.m_237115_("evsatec.tutorial.sign.title");
        signHint = Component.m_237110_("evsatec.tutorial.sign.hint",
                new Object[]{TutorialKeys.key("tutorial")});
        flyLabel = Component.m_237115_("evsatec.tutorial.sign.fly");
        // Only the step fields are reset here; chapterLine and color keep their last values.
        if (s == null || st == null) {
            // No state or no current step: clear the step text.
            chapter = -1;
            step = -1;
            title = goal = tip = Component.m_237119_();
            warning = null;
            ack = false;
            roleHint = Component.m_237119_();
            roleHintShown = false;
            return;
        }
        TutorialCatalog.Chapter c = TutorialCatalog.CHAPTERS.get(st.chapter);
        chapter = st.chapter;
        step = st.index;
        color = c.color;
        ack = st.ack;
        // Chapters are zero-based but shown one-based: chapter index 0 of 5 chapters reads as 1 of
        // 5.
        chapterLine = Component.m_237110_("evsatec.tutorial.hud.chapter",
                st.chapter + 1, TutorialCatalog.size(), Component.m_237115_(c.nameKey()));
        // The target amount is looked up once and the same argument array feeds both goal and tip.
        int amount = TutorialClient.target(st.chapter, st.index);
        Object[] args = TutorialKeys.args(st, amount);
        title = Component.m_237115_(st.titleKey());
        goal = Component.m_237110_(st.goalKey(), args);
        tip = tipFor(st, args);
        warning = warningFor(st);
        // npc 0 means the step has no NPC. 1, 2 and 3 pick the dummy, sparring and rival hints,
        // and any other value leaves the hint empty.
        roleHintShown = st.npc != 0;
        roleHint = switch (st.npc) {
            case 1 -> Component.m_237115_("evsatec.tutorial.sign.dummy");
            case 2 -> Component.m_237115_("evsatec.tutorial.sign.sparring");
            case 3 -> Component.m_237115_("evsatec.tutorial.sign.rival");
            default -> Component.m_237119_();
        };
    }

    /**
     * Warning for a step whose client toggle is off, or for an NPC server step while all
     * fight prefs are off; null when nothing blocks the step.
     */
    @Nullable
    static Component warningFor(TutorialCatalog.Step st) {
        ClientConfig cfg = GalaxyConfig.client();
        // Null means either the option is enabled or the step has no client toggle.
        String toggle = switch (st.id) {
            case "charged" -> cfg.chargedAttack ? null : "evsatec.combos.toggle.charged";
            case "vanish", "escape" -> cfg.vanishKey ? null : "evsatec.combos.toggle.vanish";
            case "kick_front", "kick_rising" -> cfg.kickKey ? null : "evsatec.combos.toggle.kick";
            case "barrier" -> cfg.kiBarrier ? null : "evsatec.combos.toggle.barrier";
            case "sparking" -> cfg.sparkingKey ? null : "evsatec.combos.toggle.sparking";
            default -> null;
        };
        // A disabled client toggle takes precedence over the fight-prefs warning, so only one
        // warning shows.
        if (toggle != null) {
            return Component.m_237110_("evsatec.tutorial.hud.toggle_off",
                    Component.m_237115_(toggle), TutorialKeys.key("combos"));
        }
        // NPC fight steps can't progress while every fight pref is off.
        if (st.kind == TutorialCatalog.Kind.SERVER && st.npc != 0 && FightPrefsClient.allOff()) {
            return Component.m_237115_("evsatec.tutorial.hud.combat_off");
        }
        return null;
    }

    /* ----- Accessors; each builds a fresh Component per call ---- */

    /** The objective line's Component, with the step's arguments filled in. */

    static Component goalOf(TutorialCatalog.Step st) {
        // Built fresh and independent of the cache, so it works for steps other than the current
        // one.
        int amount = TutorialClient.target(st.chapter, st.index);
        return Component.m_237110_(st.goalKey(), TutorialKeys.args(st, amount));
    }

    /** Picks the generic tip or, for the racial step, the per-race tip where one exists. */

    static Component tipOf(TutorialCatalog.Step st) {
        int amount = TutorialClient.target(st.chapter, st.index);
        return tipFor(st, TutorialKeys.args(st, amount));
    }

    static Component tipFor(TutorialCatalog.Step st, Object[] args) {
        // The per-race tip applies only to the racial step and only for races listed in RACES.
        // Every other case falls back to the step's own tip key.
        if ("racial".equals(st.id)) {
            String race = race();
            if (race != null && RACES.contains(race)) {
                return Component.m_237110_("evsatec.tutorial.race." + race, args);
            }
        }
        return Component.m_237110_(st.tipKey(), args);
    }

    /**
     * Reads the local player's lowercase race name, or null when there is no player,
     * no stats or no race.
     */

    @Nullable
    private static String race() {
        // Returns null before any stats lookup when no local player exists, such as on the title
        // screen.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
            String r = data == null ? null : data.getCharacter().getRaceName();
            // ROOT locale keeps the lowercasing independent of the user's language, so names still
            // match the lowercase RACES entries.
            return r == null ? null : r.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            // A StatsData read glitch costs the per-race flavour and nothing else.
            return null;
        }
    }
}
