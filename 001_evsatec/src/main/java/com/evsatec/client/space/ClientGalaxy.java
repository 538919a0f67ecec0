package com.evsatec.client.space;

import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.GalaxySyncS2C;
import com.evsatec.space.PlanetInfo;
import com.evsatec.space.PresenceS2C;
import com.evsatec.space.SpaceDims;
import com.evsatec.space.SpaceSelfS2C;
import com.evsatec.space.SpaceSettings;
import com.evsatec.space.Universe;
import com.evsatec.space.UniverseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Copia en el cliente de los planetas y ajustes del espacio, más las marcas de
 * tiempo propias del jugador (viaje, destrucción, apertura de puerta).
 *
 * <p>Los tiempos de viaje y destrucción llegan como instantes absolutos del reloj
 * del <b>servidor</b>; se guarda el desfase respecto al reloj local y las consultas
 * devuelven cuánto falta.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ClientGalaxy {

    private static volatile List<GalaxyPlanet> planets = List.of();
    private static SpaceSettings settings = new SpaceSettings();
    /** serverTime - System.currentTimeMillis() al recibir el último sync. */
    private static long clockOffset;
    private static long travelReadyAt;
    private static long destroyReadyAt;
    private static boolean hasData;
    /** Contador de cambios: sirve para invalidar cachés. */
    private static int version;
    /** Máscara de universos desbloqueados (bit = número de universo). */
    private static int unlockedMask = Universe.HOME.bit();
    /** Instante en el que vuelve a estar lista la apertura de puerta. */
    private static long jumpReadyAt;
    /** Universo actual del jugador según el servidor (1..12, 0 sin dato). */
    private static int currentUniverse;
    /** Presencia de las flotas aliadas (vacía fuera de flota). */
    private static volatile List<PresenceS2C.Entry> presence = List.of();
    private static long presenceAt;

    private ClientGalaxy() {}

    /**
     * Replaces the whole catalogue at once. The copy detaches it from the message's list, and
     * bumping version makes every by-version cache rebuild on its next use.
     */
    public static void handleSync(GalaxySyncS2C msg) {
        planets = List.copyOf(msg.planets);
        settings = msg.settings;
        // The offset is sampled when the message is handled. If the server clock is 5000 ms ahead,
        // serverNow() returns local time + 5000.
        clockOffset = msg.serverTime - System.currentTimeMillis();
        hasData = true;
        version++;
        // This must run after planets is swapped, because planet() searches the new list. A course
        // pointing at a planet that is no longer sent is dropped.
        if (course != null && planet(course) == null) course = null;
    }

    /**
     * This is player-only state. The version is not bumped because none of it feeds the cached
     * universe info or the planet lists.
     */
    public static void handleSelf(SpaceSelfS2C msg) {
        travelReadyAt = msg.travelReadyAt;
        destroyReadyAt = msg.destroyReadyAt;
        unlockedMask = msg.unlockedMask;
        jumpReadyAt = msg.jumpReadyAt;
        currentUniverse = msg.currentUniverse;
        // The instanceof test keeps a repeated openMap message from replacing an already held
        // GalaxyMapScreen with a new one.
        if (msg.openMap && Minecraft.m_91087_().f_91074_ != null
                && !(Minecraft.m_91087_().f_91080_ instanceof GalaxyMapScreen)) {
            Minecraft.m_91087_().m_91152_(new GalaxyMapScreen());
        }
    }

    public static void handlePresence(PresenceS2C msg) {
        presence = List.copyOf(msg.players);
        // This is local wall-clock time, not server time, so compare it with
        // System.currentTimeMillis().
        presenceAt = System.currentTimeMillis();
    }

    /** ¿El universo está desbloqueado para el jugador? El hogar, siempre. */
    public static boolean unlocked(int universe) {
        // The 1..12 check keeps the shift meaningful, since Java masks int shift counts (1 << 33
        // equals 2). For example, mask 0b1010 unlocks universes 1 and 3.
        return universe == Universe.HOME.number()
                || (universe >= 1 && universe <= 12 && (unlockedMask & (1 << universe)) != 0);
    }

    public static int unlockedMask() { return unlockedMask; }

    /** Instante en el que estará lista la apertura de puerta. */
    public static long jumpReadyAt() { return jumpReadyAt; }

    public static int currentUniverse() { return currentUniverse; }

    public static List<PresenceS2C.Entry> presence() { return presence; }

    public static long presenceAt() { return presenceAt; }

    /** Valores por defecto de cada universo, cacheados por versión. */
    private static final UniverseInfo[] FALLBACK = new UniverseInfo[13];
    private static int fallbackVersion = -1;

    /**
     * Server values win, except for home, which is always rebuilt from the global settings. Cached
     * fallbacks are dropped whenever version changes.
     */
    public static UniverseInfo universeInfo(int number) {
        int n = Universe.of(number).number();
        UniverseInfo sent = settings.universe(n);
        // El hogar siempre usa los valores derivados de los ajustes globales.
        if (sent != null && n != Universe.HOME.number()) return sent;
        if (fallbackVersion != version) { Arrays.fill(FALLBACK, null); fallbackVersion = version; }
        UniverseInfo u = FALLBACK[n];
        if (u == null) { u = defaults(n, sent); FALLBACK[n] = u; }
        return u;
    }

    /**
     * Fills in each value by rank r. For r = 2: level multiplier 1.6, mob power 1.9, invasion
     * bonus (2+1)/2 = 1, fragments 3+2 = 5. Rank 0 needs no fragments.
     */
    private static UniverseInfo defaults(int n, @Nullable UniverseInfo sent) {
        Universe uni = Universe.of(n);
        int r = uni.rank();
        UniverseInfo u = new UniverseInfo();
        u.number = n;
        // Without server data, only home counts as enabled.
        u.enabled = sent != null ? sent.enabled : n == Universe.HOME.number();
        // Stars are spaced 60000 blocks apart along X from home's star. A universe two numbers
        // above home sits 120000 blocks further out.
        u.starX = n == Universe.HOME.number() ? settings.starX
                : settings.starX + (n - Universe.HOME.number()) * 60000.0;
        u.starY = settings.starY;
        u.starZ = settings.starZ;
        u.starSize = n == Universe.HOME.number() ? settings.starSize
                : sent != null ? sent.starSize : settings.starSize;
        u.edgeRadius = n == Universe.HOME.number() ? settings.edgeRadius : 6000.0F;
        u.levelMultiplier = sent != null ? sent.levelMultiplier : 1.0f + 0.30f * r;
        u.mobPower = sent != null ? sent.mobPower : 1.0f + 0.45f * r;
        u.invasionTierBonus = sent != null ? sent.invasionTierBonus : (r + 1) / 2;
        u.fragmentsToUnlock = sent != null ? sent.fragmentsToUnlock : (r == 0 ? 0 : 3 + r);
        // Without server data, the jump fields keep UniverseInfo's own defaults.
        if (sent != null) {
            u.jumpKiPercent = sent.jumpKiPercent;
            u.jumpWarmupSeconds = sent.jumpWarmupSeconds;
            u.jumpCooldownSeconds = sent.jumpCooldownSeconds;
        }
        return u;
    }

    /** ¿El universo está habilitado? El hogar, siempre. */
    public static boolean universeEnabled(int number) {
        return number == Universe.HOME.number()
                || (Universe.byNumber(number) != null && universeInfo(number).enabled);
    }

    /** Planetas por universo, cacheados por versión. */
    private static final List<GalaxyPlanet>[] BY_UNIVERSE = new List[13];
    private static int byUniverseVersion = -1;

    /** Sistemas del universo dado (1..12). */
    @SuppressWarnings("unchecked")
    public static List<GalaxyPlanet> planetsOf(int number) {
        // Rebuilds all twelve lists in one pass when version changes. The field is read once, so
        // every list comes from the same catalogue. Planets with a universe outside 1..12 land in
        // no list.
        if (byUniverseVersion != version) {
            byUniverseVersion = version;
            Arrays.fill(BY_UNIVERSE, null);
            List<GalaxyPlanet> all = planets;
            for (int n = 1; n <= 12; n++) {
                List<GalaxyPlanet> list = new ArrayList<>();
                for (GalaxyPlanet p : all) if (p.info.universe == n) list.add(p);
                BY_UNIVERSE[n] = List.copyOf(list);
            }
        }
        if (number >= 1 && number <= 12) {
            List<GalaxyPlanet> list = BY_UNIVERSE[number];
            return list != null ? list : List.of();
        }
        return List.of();
    }

    /**
     * Universo habilitado cuya estrella está más cerca de una posición en el
     * plano XZ (hogar incluido).
     */
    public static int nearestUniverse(double x, double z) {
        // Starts at home, so home is returned when nothing enabled is strictly closer. It compares
        // squared distances, since a square root would not change the order. Y is ignored, and
        // ties keep the earlier entry of Universe.values().
        int best = Universe.HOME.number();
        double bestD = Double.MAX_VALUE;
        for (Universe u : Universe.values()) {
            // Los universos no habilitados no cuentan.
            if (!universeEnabled(u.number())) continue;
            UniverseInfo i = universeInfo(u.number());
            double dx = i.starX - x;
            double dz = i.starZ - z;
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = u.number();
            }
        }
        return best;
    }

    /** Universo fijado por el propio cliente en el espacio (0 = sin fijar). */
    private static int spaceUniverse;

    public static int spaceUniverse() { return spaceUniverse; }

    static void setSpaceUniverse(int number) { spaceUniverse = number; }

    /**
     * Universo en el que está el jugador: en el espacio, el fijado por el cliente
     * o, si no hay, el más cercano a su posición; si no, el que informó el
     * servidor; y por último el del planeta actual (0 si no hay ninguno).
     */
    public static int myUniverse() {
        Minecraft mc = Minecraft.m_91087_();
        // The hasData guard exists because, before the first sync, star positions would come from
        // default settings.
        if (inSpace() && hasData) {
            if (spaceUniverse > 0) return spaceUniverse;
            if (mc.f_91074_ != null) return nearestUniverse(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_());
        }
        if (currentUniverse >= 1 && currentUniverse <= 12) return currentUniverse;
        GalaxyPlanet here = currentPlanet();
        return here != null ? here.info.universe : 0;
    }

    /**
     * Planeta del catálogo en el que está el jugador ahora, o {@code null} si no
     * está en ninguno.
     */
    @Nullable
    public static GalaxyPlanet currentPlanet() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        for (GalaxyPlanet p : planets) {
            PlanetInfo i = p.info;
            if (!i.dimension.equals(dim)) continue;
            // A fixed planet covers its whole dimension; otherwise the XZ distance must be within
            // the radius. The first match in catalogue order wins.
            if (i.fixed) return p;
            double dx = mc.f_91074_.m_20185_() - i.centerX;
            double dz = mc.f_91074_.m_20189_() - i.centerZ;
            // Casting to double before squaring avoids int overflow if radius is an integer.
            if (dx * dx + dz * dz <= (double) i.radius * i.radius) return p;
        }
        return null;
    }

    public static List<GalaxyPlanet> planets() { return planets; }

    /** Ajustes del último sync (los por defecto si aún no llegó ninguno). */
    public static SpaceSettings settings() { return settings; }

    /** ¿Ya llegó al menos un sync del servidor en esta sesión? */
    public static boolean hasData() { return hasData; }

    /** Se incrementa en cada actualización; para invalidar cachés. */
    public static int version() { return version; }

    @Nullable
    public static GalaxyPlanet planet(@Nullable String id) {
        if (id == null) return null;
        for (GalaxyPlanet p : planets) if (p.id().equals(id)) return p;
        return null;
    }

    /** "Ahora" en escala del servidor (reloj local + desfase del último sync). */
    public static long serverNow() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Milisegundos de restricción que le quedan al planeta, por su reloj (0 = libre). */
    public static long remaining(PlanetInfo info) {
        // A statusUntil of 0 or less means no restriction, whatever the clock offset. A deadline
        // already passed clamps to 0.
        return info.statusUntil <= 0L ? 0L : Math.max(0L, info.statusUntil - serverNow());
    }

    /** Espera que le queda al jugador para volver a viajar en el espacio (ms). */
    public static long travelWait() {
        return Math.max(0L, travelReadyAt - serverNow());
    }

    /** Espera que le queda para volver a destruir un planeta, según este cliente (ms). */
    public static long destroyWait() {
        return Math.max(0L, destroyReadyAt - serverNow());
    }

    /** ¿El jugador está en el espacio exterior (dimensión especial)? */
    public static boolean inSpace() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && SpaceDims.isSpace(mc.f_91073_);
    }

    /* --- Estado de la nave (vive mientras el cliente está en la sesión) ---- */

    /** Id del planeta elegido como rumbo; {@code null} sin rumbo fijado. */
    @Nullable static String course;

    @Nullable public static String course() { return course; }

    public static void setCourse(@Nullable String id) { course = id; }

    /** Id del planeta apuntado; {@code null} si ninguno. */
    @Nullable static String aimed;
    /** Id del planeta en el que se puede aterrizar; {@code null} si ninguno. */
    @Nullable static String landable;

    @Nullable public static String aimed() { return aimed; }
    @Nullable public static String landable() { return landable; }

    /* --- Formato compartido (HUD y mapas) ---------------------------------- */

    /** {@code m:ss} (o {@code h:mm:ss}) a partir de milisegundos, con techo al segundo. */
    public static String formatTime(long ms) {
        // Rounds up to the second: 1 ms shows "0:01", 61000 ms shows "1:01", 3600000 ms shows
        // "1:00:00", and negative input shows "0:00".
        long s = Math.max(0L, (ms + 999L) / 1000L);
        long h = s / 3600L;
        long m = (s % 3600L) / 60L;
        long sec = s % 60L;
        return h > 0L
                ? String.format("%d:%02d:%02d", h, m, sec)
                : String.format("%d:%02d", m, sec);
    }

    /** Distancia corta para el HUD: metros hasta 1 km, kilómetros (1 decimal) por encima. */
    public static String formatDistance(double blocks) {
        // Truncates below 1 km, so 999.9 gives "999 m" and negatives give "0 m". Locale.ROOT keeps
        // the dot in "1.5 km" under any system locale.
        if (blocks < 1000.0) return Math.max(0, (int) blocks) + " m";
        return String.format(Locale.ROOT, "%.1f km", blocks / 1000.0);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Puts every field back to its initializer value. The version++ at the end makes caches
        // refill from the empty state.
        planets = List.of();
        settings = new SpaceSettings();
        hasData = false;
        course = null;
        aimed = null;
        landable = null;
        travelReadyAt = 0L;
        destroyReadyAt = 0L;
        unlockedMask = Universe.HOME.bit();
        jumpReadyAt = 0L;
        currentUniverse = 0;
        presence = List.of();
        presenceAt = 0L;
        spaceUniverse = 0;
        version++;
    }
}
