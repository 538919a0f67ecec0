package com.evsatec.client.multiverse;

import com.evsatec.client.space.ClientGalaxy;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.space.Universe;
import com.evsatec.space.UniverseInfo;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * The single place a universe's strings and tooltip get built.
 *
 * <p>The pieces are memoised per universe. Stats and jump costs are dropped when
 * the server version changes; tooltips whenever anything they show changes: the
 * server version, the unlocked universes, fragments, who is on the server, or
 * which universe we are in.
 */
public final class UniverseText {

    private UniverseText() {}

    /**
     * Every cache is indexed by Universe.number(), so that number must lie in 0..12.
     */
    private static final Component[] NAME = new Component[13];
    private static final Component[] NAME_BOLD = new Component[13];
    private static final Component[] NAME_COLORED = new Component[13];
    private static final Component[] SHORT = new Component[13];
    private static final Component[] GOD = new Component[13];
    private static final Component[] ANGEL = new Component[13];
    private static final Component[] GODS = new Component[13];
    private static final Component[] DOMAIN = new Component[13];
    private static final String[] STARS = new String[13];

    private static final List<Component>[] TOOLTIP = new List[13];
    private static final Component[] STATS = new Component[13];
    private static long tooltipKey = Long.MIN_VALUE;
    private static int statsVersion = -1;

    private static int idx(Universe u) { return u.number(); }

    // ---------------- short, stable fragments ----------------

    public static Component name(Universe u) {
        int i = idx(u);
        // These name and title pieces depend only on the Universe itself, so they are never
        // cleared.
        if (NAME[i] == null) NAME[i] = u.displayName();
        return NAME[i];
    }

    public static Component nameBold(Universe u) {
        int i = idx(u);
        if (NAME_BOLD[i] == null) NAME_BOLD[i] = GalaxyUi.bold(name(u));
        return NAME_BOLD[i];
    }

    /** The bold name in a lifted copy of the universe's own colour. */
    public static Component nameColored(Universe u) {
        int i = idx(u);
        if (NAME_COLORED[i] == null)
            NAME_COLORED[i] = colored(nameBold(u), lighten(u.color(), 0.3f));
        return NAME_COLORED[i];
    }

    public static Component shortName(Universe u) {
        int i = idx(u);
        if (SHORT[i] == null)
            SHORT[i] = Component.m_237110_("evsatec.multiverse.map.short", u.number());
        return SHORT[i];
    }

    public static Component god(Universe u) {
        int i = idx(u);
        if (GOD[i] == null) GOD[i] = Component.m_237115_("evsatec.multiverse.god." + u.god());
        return GOD[i];
    }

    public static Component angel(Universe u) {
        int i = idx(u);
        if (ANGEL[i] == null) ANGEL[i] = Component.m_237115_("evsatec.multiverse.angel." + u.angel());
        return ANGEL[i];
    }

    public static Component gods(Universe u) {
        int i = idx(u);
        if (GODS[i] == null)
            GODS[i] = Component.m_237110_("evsatec.multiverse.map.gods", god(u), angel(u));
        return GODS[i];
    }

    public static Component domain(Universe u) {
        int i = idx(u);
        if (DOMAIN[i] == null) DOMAIN[i] = Component.m_237110_("evsatec.multiverse.map.domain", god(u));
        return DOMAIN[i];
    }

    /** Difficulty in stars: none at rank 0, then one star per two ranks, rounded up. */
    public static int difficulty(Universe u) {
        // For example, rank 1 gives 1 star, rank 2 gives 1, rank 3 gives 2, and rank 10 gives 5.
        return u.rank() == 0 ? 0 : (u.rank() + 1) / 2;
    }

    public static String stars(Universe u) {
        int i = idx(u);
        if (STARS[i] == null) STARS[i] = "★".repeat(difficulty(u));
        return STARS[i];
    }

    /** Stars warm from gold toward red as the universe grows meaner. */
    public static int starsColor(Universe u) {
        // Rank 1 or lower is pure gold, and rank 11 reaches the red end. The square keeps low
        // ranks gold for longer: rank 6 gives t 0.5 and k 0.25.
        float t = Math.max(0, u.rank() - 1) / 10.0f;
        float k = t * t;
        // Alpha is forced opaque here, and callers that style text mask it off again.
        return 0xFF000000 | GalaxyColors.lerp(0xFFD54A, 0xFF5A3D, k);
    }

    // ---------------- per-game state: rebuilds when the server version changes ----------------

    /** "×1.5" / "×0.8", with insignificant zeros dropped. */
    public static String multiplier(float value) {
        // Locale.ROOT guarantees a '.' separator, which the trimming below relies on.
        String s = String.format(Locale.ROOT, "%.2f", value);
        // Trimming stops at the point, so 1.50 gives "×1.5", 2.00 gives "×2" and 10.00 gives
        // "×10".
        if (s.contains(".")) {
            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return "×" + s;
    }

    /** Enemy stats read against home's Normal baseline. */
    public static Component stats(Universe u) {
        if (statsVersion != ClientGalaxy.version()) {
            // A new server version drops every cached stats line at once.
            Arrays.fill(STATS, null);
            statsVersion = ClientGalaxy.version();
        }
        int i = idx(u);
        if (STATS[i] == null) {
            UniverseInfo info = ClientGalaxy.universeInfo(u.number());
            // Home always shows the Normal label, whatever its multipliers.
            STATS[i] = u.isHome()
                    ? Component.m_237115_("evsatec.multiverse.map.normal")
                    : Component.m_237110_("evsatec.multiverse.map.stats",
                            multiplier(info.levelMultiplier), multiplier(info.mobPower));
        }
        return STATS[i];
    }

    // ---------------- fragment source and jump cost ----------------

    private static final Component[] WHERE = new Component[13];
    private static final Component[] JUMP_COST = new Component[13];
    /** The last version {@link #JUMP_COST} was built at. */
    private static int jumpVersion = -1;

    /**
     * Where this universe's fragments are found — the previous universe, or the
     * rift when there is none.
     */
    public static Component whereFragments(Universe u) {
        int i = idx(u);
        if (WHERE[i] == null) {
            // Never invalidated, because the previous universe does not depend on server state.
            var prev = u.previous();
            WHERE[i] = prev == null
                    ? Component.m_237115_("evsatec.multiverse.map.where_rift")
                    : Component.m_237110_("evsatec.multiverse.map.where", colored(name(prev), prev.color()));
        }
        return WHERE[i];
    }

    public static Component jumpCost(Universe u) {
        // Like the stats, jump costs are dropped when the server version changes.
        if (jumpVersion != ClientGalaxy.version()) {
            Arrays.fill(JUMP_COST, null);
            jumpVersion = ClientGalaxy.version();
        }
        int i = idx(u);
        if (JUMP_COST[i] == null) {
            UniverseInfo info = ClientGalaxy.universeInfo(u.number());
            JUMP_COST[i] = Component.m_237110_("evsatec.multiverse.map.jump_cost",
                    Math.round(info.jumpKiPercent * 100f), info.jumpWarmupSeconds,
                    ClientGalaxy.formatTime((long) info.jumpCooldownSeconds * 1000));
        }
        return JUMP_COST[i];
    }

    // ---------------- tooltip ----------------

    /**
     * The full tooltip of a universe, cached until anything it shows changes.
     */
    public static List<Component> tooltip(Universe u) {
        // A signature of everything the lines depend on; the lines rebuild only
        // when it changes.
        long key = (ClientGalaxy.version() * 31L + ClientGalaxy.unlockedMask()) * 31L + Fragments.stamp();
        // Presence.stamp() runs ensure() itself, so a newly arrived batch is noticed before the
        // key is compared.
        key = key * 31L + Presence.stamp();
        key = key * 31L + ClientGalaxy.myUniverse();
        if (key != tooltipKey) {
            tooltipKey = key;
            // Any change drops all thirteen tooltips together.
            Arrays.fill(TOOLTIP, null);
        }
        int i = idx(u);
        List<Component> lines = TOOLTIP[i];
        if (lines != null) return lines;

        lines = new ArrayList<>();
        int color = u.color();
        // Cached components are copied before styling so the memoised ones keep their plain style.
        lines.add(nameBold(u).m_6881_().m_130938_(s -> s.m_178520_(color)));
        lines.add(gods(u).m_6881_().m_130938_(s -> s.m_178520_(0xB8C4D8)));

        // Home has no scaled enemies: its own line replaces difficulty and stats.
        if (u.isHome()) {
            lines.add(Component.m_237115_("evsatec.multiverse.map.home_line")
                    .m_130938_(s -> s.m_178520_(0x7FE0FF)));
        } else {
            lines.add(Component.m_237110_("evsatec.multiverse.map.difficulty",
                    Component.m_237113_(stars(u)).m_130938_(s -> s.m_178520_(starsColor(u) & 0xFFFFFF)))
                    .m_130938_(s -> s.m_178520_(0xE0E6F0)));
            lines.add(stats(u).m_6881_().m_130938_(s -> s.m_178520_(0x9AA4B8)));
        }

        int n = u.number();
        boolean enabled = ClientGalaxy.universeEnabled(n);
        // A closed universe shows only this line, whatever its fragments or unlock state.
        if (!enabled) {
            // Not openable at all, whatever the fragments say.
            lines.add(Component.m_237115_("evsatec.multiverse.map.closed").m_130938_(s -> s.m_178520_(0xFF6A5A)));
        } else if (!ClientGalaxy.unlocked(n)) {
            int need = ClientGalaxy.universeInfo(n).fragmentsToUnlock;
            // When no fragments are required, the plain locked line is shown instead of a count.
            lines.add(need > 0
                    ? Component.m_237110_("evsatec.multiverse.map.locked_fragments", Fragments.count(n), need)
                            .m_130938_(s -> s.m_178520_(0xFF9A7A))
                    : Component.m_237115_("evsatec.multiverse.map.locked").m_130938_(s -> s.m_178520_(0xFF9A7A)));
            // Also name a still-locked previous universe when one is required first.
            Universe prev = u.previous();
            // Home is never named as a required previous universe.
            if (ClientGalaxy.settings().requirePrevious && prev != null && !prev.isHome() && !ClientGalaxy.unlocked(prev.number())) {
                lines.add(Component.m_237110_("evsatec.multiverse.map.need_previous", colored(name(prev), prev.color()))
                        .m_130938_(s -> s.m_178520_(0xFF9A7A)));
            }
        } else if (ClientGalaxy.myUniverse() == n) {
            lines.add(Component.m_237115_("evsatec.multiverse.map.here").m_130938_(s -> s.m_178520_(0x7FE0FF)));
        } else {
            lines.add(Component.m_237115_("evsatec.multiverse.map.unlocked").m_130938_(s -> s.m_178520_(0x7CFC72)));
        }
        // Planet and player counts follow the state line.
        if (enabled) {
            int planets = ClientGalaxy.planetsOf(n).size();
            lines.add(Component.m_237110_("evsatec.multiverse.map.planets_count", planets)
                    .m_130938_(s -> s.m_178520_(0xB8C4D8)));
        }
        if (Presence.enabled()) {
            int players = Presence.count(n);
            // A zero player count adds no line.
            if (players > 0) {
                lines.add(Component.m_237110_("evsatec.multiverse.map.players_count", players)
                        .m_130938_(s -> s.m_178520_(0xB8C4D8)));
            }
        }

        lines.add(Component.m_237115_(
                enabled ? "evsatec.multiverse.map.click" : "evsatec.multiverse.map.click_closed")
                .m_130948_(Style.f_131099_.m_178520_(0x6A6A80).m_131155_(true)));
        // The list is made immutable because the same cached list is handed to every caller.
        lines = List.copyOf(lines);
        TOOLTIP[i] = lines;
        return lines;
    }

    // ---------------- helpers ----------------

    /**
     * Blends a universe colour toward white so it stays legible on the panel's fill.
     */
    public static int lighten(int rgb, float amount) {
        // Alpha is dropped. An amount of 0 keeps the colour and 1 gives white.
        return GalaxyColors.lerp(rgb & 0xFFFFFF, 0xFFFFFF, amount);
    }

    public static MutableComponent colored(Component text, int rgb) {
        // Alpha bits are masked off before the colour is applied to the style.
        return text.m_6881_().m_130938_(s -> s.m_178520_(rgb & 0xFFFFFF));
    }
}
