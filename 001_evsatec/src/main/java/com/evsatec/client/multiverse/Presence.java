package com.evsatec.client.multiverse;

import com.evsatec.client.space.ClientGalaxy;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.PresenceS2C;
import com.evsatec.space.SpaceActionC2S;
import com.evsatec.space.SpaceNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The live, global player presence map (see {@link PresenceS2C}) plus the cache
 * the multiverse and world maps read against.
 *
 * <p>It is gated off entirely when the {@code showPlayers} setting is off:
 * {@link #count}, {@link #onPlanet} and {@link #rows} all return empty, and
 * {@link #heartbeat} stops sending.
 *
 * <p>The grouped lookups are rebuilt lazily whenever the server version, the
 * unlocked universes, or the presence batch itself changes, so the per-frame
 * callers stay cheap.
 */
public final class Presence {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private Presence() {}

    /** One displayable row for the Players page — everything a row paints, precomputed. */
    public record Row(PresenceS2C.Entry entry, Component name, Component where, boolean self) {}

    /** Live opt-out. When off the map shows no players and no icons. */
    public static boolean enabled() {
        return ClientGalaxy.settings().showPlayers;
    }

    // ---- heartbeat ----

    /** Refresh interval while the map is open. */
    private static final long INTERVAL_MS = 3_000L;
    private static long lastSent;

    /**
     * Ask the server for a fresh batch, throttled to the refresh interval. Does
     * nothing while presence is turned off.
     *
     * @param force use a much shorter throttle instead, for the first frame the map is shown.
     */
    public static void heartbeat(boolean force) {
        if (!enabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a connection or local player nothing is sent and lastSent stays unchanged, so
        // the next call can send straight away.
        if (mc.m_91403_() == null || mc.f_91074_ == null) return;

        long now = System.currentTimeMillis();
        // The normal interval, or a short one for the forced first-open refresh.
        if (!force && now - lastSent < INTERVAL_MS) return;
        // Even a forced refresh sends at most once per 600 ms, and it also restarts the 3 s
        // interval.
        if (force && now - lastSent < 600L) return;
        lastSent = now;

        SpaceNetwork.sendToServer(new SpaceActionC2S(8, ""));
    }

    /**
     * Whether we have a batch recent enough to trust, so a zero count can be told
     * apart from "still loading".
     */
    public static boolean fresh() {
        long at = ClientGalaxy.presenceAt();
        // A timestamp of zero or less counts as no batch yet. Any batch counts as fresh for five
        // intervals, which is 15,000 ms.
        return at > 0L && System.currentTimeMillis() - at < INTERVAL_MS * 5;
    }

    // ---- grouped cache ----

    private static final int[] COUNT = new int[13];
    /**
     * Indexed directly by universe number 1..12; slot 0 is never filled.
     */
    private static final List<PresenceS2C.Entry>[] IN_SPACE = new List[13];
    private static Map<String, List<PresenceS2C.Entry>> onPlanet = Map.of();
    private static List<Row> rows = List.of();

    /**
     * Set to -1 so the first ensure() rebuilds, as long as the sources never report -1 themselves.
     */
    private static long builtAt = -1;
    private static int builtVersion = -1;
    private static int builtMask = -1;
    /** Bumped on every rebuild so page adapters can cheaply notice a change. */
    private static int stamp;

    private static void ensure() {
        long at = ClientGalaxy.presenceAt();
        int version = ClientGalaxy.version();
        int mask = ClientGalaxy.unlockedMask();
        // Rebuild only when the batch time, server version or unlocked mask differs from what the
        // cache was built from.
        if (at == builtAt && version == builtVersion && mask == builtMask) return;
        builtAt = at;
        builtVersion = version;
        builtMask = mask;
        // The stamp is bumped on every rebuild, even if the grouped result comes out the same.
        stamp++;

        Arrays.fill(COUNT, 0);
        // A null slot means nobody is in space there; the queries turn it into an empty list.
        Arrays.fill(IN_SPACE, null);
        Map<String, List<PresenceS2C.Entry>> planets = new HashMap<>();
        // The list is copied because sorting would otherwise reorder the list ClientGalaxy holds.
        List<PresenceS2C.Entry> all = new ArrayList<>(ClientGalaxy.presence());

        // Ourselves first, then by universe (players outside any universe last),
        // then alphabetically — the order the Players page lists them in.
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, self is null, equals() is false for every entry, and nobody sorts
        // first.
        UUID self = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : null;
        all.sort((a, b) -> {
            boolean sa = a.id().equals(self), sb = b.id().equals(self);
            if (sa != sb) return sa ? -1 : 1;
            // Universe 0 or below is treated as 99, which puts those players after universes
            // 1..12.
            int ua = a.universe() <= 0 ? 99 : a.universe(), ub = b.universe() <= 0 ? 99 : b.universe();
            if (ua != ub) return Integer.compare(ua, ub);
            // Names are lowercased with Locale.ROOT so the order does not depend on the default
            // locale.
            return a.name().toLowerCase(Locale.ROOT).compareTo(b.name().toLowerCase(Locale.ROOT));
        });

        List<Row> list = new ArrayList<>(all.size());
        for (PresenceS2C.Entry e : all) {
            int u = e.universe();
            // Only universes 1..12 are counted. Players outside them still get a row and a planet
            // grouping.
            if (u >= 1 && u <= 12) {
                COUNT[u]++;
                if (e.inSpace()) {
                    if (IN_SPACE[u] == null) IN_SPACE[u] = new ArrayList<>();
                    IN_SPACE[u].add(e);
                }
            }
            // An empty planet id means the player is not on a planet.
            if (!e.planetId().isEmpty()) {
                planets.computeIfAbsent(e.planetId(), k -> new ArrayList<>()).add(e);
            }
            boolean me = e.id().equals(self);
            list.add(new Row(e,
                    me ? Component.m_237110_("evsatec.multiverse.map.you_row", e.name())
                            : Component.m_237113_(e.name()),
                    where(e),
                    me));
        }

        for (int u = 1; u <= 12; u++) {
            // The lists are frozen so callers cannot change the cache. Each rebuild replaces them,
            // so a list a caller already holds is left as it was.
            if (IN_SPACE[u] != null) IN_SPACE[u] = List.copyOf(IN_SPACE[u]);
        }
        Map<String, List<PresenceS2C.Entry>> frozen = new HashMap<>();
        for (Map.Entry<String, List<PresenceS2C.Entry>> e : planets.entrySet()) frozen.put(e.getKey(), List.copyOf(e.getValue()));
        onPlanet = Collections.unmodifiableMap(frozen);
        rows = List.copyOf(list);
    }

    /** Where a player is, as shown on their row. */
    private static Component where(PresenceS2C.Entry e) {
        // Checks run in priority order: outside any universe, then a known planet, then in space,
        // and finally the bare dimension.
        if (e.universe() <= 0) return Component.m_237110_("evsatec.multiverse.map.where_elsewhere", dimension(e.dimension()));
        if (!e.planetId().isEmpty()) {
            GalaxyPlanet planet = ClientGalaxy.planet(e.planetId());
            if (planet != null) {
                // A planet in a universe we have not unlocked shows as unknown instead of by name.
                return ClientGalaxy.unlocked(planet.info.universe)
                        ? planet.info.displayName()
                        : Component.m_237115_("evsatec.multiverse.map.unknown");
            }
            // A planet id the client cannot resolve falls back to the dimension name.
            return dimension(e.dimension());
        }
        if (e.inSpace()) return Component.m_237115_("evsatec.multiverse.map.where_space");
        return dimension(e.dimension());
    }

    /** A translated dimension name via the shared Player-Warps lang keys, with a readable fallback for mod dimensions. */
    public static Component dimension(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id == null ? "" : id);
        // When the id does not parse, the raw id is shown, or "?" for null.
        if (rl == null) return Component.m_237113_(id == null ? "?" : id);
        // For example, minecraft:the_nether looks up evsatec.pwarps.dim.minecraft.the_nether and
        // falls back to "The Nether".
        return Component.m_264568_("evsatec.pwarps.dim." + rl.m_135827_() + "." + rl.m_135815_(), pretty(rl.m_135815_()));
    }

    /** {@code overworld} → {@code Overworld}, for dimensions a mod added without lang keys. */
    private static String pretty(String path) {
        StringBuilder sb = new StringBuilder();
        // Splits on underscores and slashes and skips empty parts, so "a__b" becomes "A B". Only
        // the first letter of each part is changed.
        for (String part : path.split("[_/]")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    // ---- queries ----

    /** Players currently inside a universe. */
    public static int count(int universe) {
        if (!enabled()) return 0;
        ensure();
        // Numbers outside 1..12 report zero.
        return universe >= 1 && universe <= 12 ? COUNT[universe] : 0;
    }

    /** Who is on a planet right now. */
    public static List<PresenceS2C.Entry> onPlanet(String planetId) {
        if (!enabled()) return List.of();
        ensure();
        List<PresenceS2C.Entry> list = onPlanet.get(planetId);
        return list != null ? list : List.of();
    }

    /** Who is reported in space in a universe right now. */
    public static List<PresenceS2C.Entry> inSpace(int universe) {
        // Out-of-range numbers return before ensure(), so they never trigger a rebuild.
        if (!enabled() || universe < 1 || universe > 12) return List.of();
        ensure();
        List<PresenceS2C.Entry> list = IN_SPACE[universe];
        return list != null ? list : List.of();
    }

    /** Every reported player as a display row, for the Players page. */
    public static List<Row> rows() {
        if (!enabled()) return List.of();
        ensure();
        return rows;
    }

    /** Bumped whenever the batch or anything it depends on is rebuilt — for adapters to dirty their rows. */
    public static int stamp() {
        // While presence is off no rebuild runs, so the last stamp is returned unchanged.
        if (enabled()) ensure();
        return stamp;
    }

    /** Whether a presence id is ourselves, so the UI can call out "You". */
    public static boolean isSelf(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false when there is no local player.
        return mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(id);
    }

    /**
     * The player's skin — from the connection's player list first, then a
     * deterministic default so an entry still shows a face.
     */
    public static ResourceLocation skin(UUID id) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = conn != null ? conn.m_104949_(id) : null;
        // A player missing from the tab list gets a default skin chosen from the UUID, so the same
        // id always shows the same face.
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
    }
}
