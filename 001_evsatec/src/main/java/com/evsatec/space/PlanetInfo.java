package com.evsatec.space;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A planet: identity, name, type, location ({@link #dimension} + centre + radius) and
 * status ({@link PlanetStatus}). Immutable; serialized over the wire for the S2C sync.
 */
public final class PlanetInfo {

    /** Planet id. */
    public final String id;
    /**
     * Name; for {@link #fixed} planets it is a translation key, otherwise the literal text.
     */
    public final String name;
    /** Surface type; {@code null} for the home world. */
    @Nullable
    public final PlanetType type;
    /** Tier 1..5 (clamped). */
    public final int tier;
    /** Landing dimension. */
    public final ResourceLocation dimension;
    public final int centerX;
    public final int centerZ;
    /** Radius in blocks. */
    public final int radius;
    public final PlanetStatus status;
    /** When the current status ends. */
    public final long statusUntil;
    /** Name of the conqueror (for {@link PlanetStatus#CONQUERED}); never null. */
    public final String conqueredBy;
    /** Whether an invasion is in progress. */
    public final boolean invading;
    /** True for fixed worlds: the client translates the name locally. */
    public final boolean fixed;
    /**
     * End of the instability window; {@code 0} = not unstable. Only kept for
     * {@link PlanetStatus#ALIVE} planets.
     */
    public final long unstableUntil;
    /** {@link Universe} number, normalized through {@link Universe#of}. */
    public final int universe;
    /**
     * Id of a pre-designed planet — display prefers its
     * {@code evsatec.multiverse.planet.<id>} translation; {@code ""} = none.
     */
    public final String preset;

    /** Constructor for a planet without instability. */
    public PlanetInfo(String id, String name, @Nullable PlanetType type, int tier,
                      ResourceLocation dimension, int centerX, int centerZ, int radius,
                      PlanetStatus status, long statusUntil, String conqueredBy,
                      boolean invading, boolean fixed) {
        // Delegates with unstableUntil 0, so the planet is never unstable.
        this(id, name, type, tier, dimension, centerX, centerZ, radius, status, statusUntil,
                conqueredBy, invading, fixed, 0L);
    }

    /** Constructor without universe (home universe, no preset). */
    public PlanetInfo(String id, String name, @Nullable PlanetType type, int tier,
                      ResourceLocation dimension, int centerX, int centerZ, int radius,
                      PlanetStatus status, long statusUntil, String conqueredBy,
                      boolean invading, boolean fixed, long unstableUntil) {
        // Defaults to the home universe and an empty preset.
        this(id, name, type, tier, dimension, centerX, centerZ, radius, status, statusUntil,
                conqueredBy, invading, fixed, unstableUntil, Universe.HOME.number(), "");
    }

    public PlanetInfo(String id, String name, @Nullable PlanetType type, int tier,
                      ResourceLocation dimension, int centerX, int centerZ, int radius,
                      PlanetStatus status, long statusUntil, String conqueredBy,
                      boolean invading, boolean fixed, long unstableUntil,
                      int universe, String preset) {
        this.id = id;
        this.name = name;
        this.type = type;
        // Clamped to 1..5, so 0 becomes 1 and 9 becomes 5; this also keeps tier within the single
        // byte used by write.
        this.tier = Math.max(1, Math.min(5, tier));
        this.dimension = dimension;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.status = status;
        this.statusUntil = statusUntil;
        // null becomes "", so write never receives a null string.
        this.conqueredBy = conqueredBy == null ? "" : conqueredBy;
        this.invading = invading;
        this.fixed = fixed;
        // Kept only for ALIVE planets, and negative values become 0, so a value above 0 always
        // means an ALIVE planet was marked unstable.
        this.unstableUntil = status == PlanetStatus.ALIVE ? Math.max(0L, unstableUntil) : 0L;
        // Stored after passing through Universe.of, and isHome compares against this stored
        // number.
        this.universe = Universe.of(universe).number();
        this.preset = preset == null ? "" : preset;
    }

    /** Translated name for fixed worlds, preset-formatted name, or the literal name. */
    public MutableComponent displayName() {
        // fixed takes precedence: a fixed planet that also has a preset still shows its translated
        // name.
        if (fixed) return Component.m_237115_(name);
        // The preset branch is used only for non-fixed planets whose preset is not "".
        if (!preset.isEmpty()) {
            return Component.m_264568_("evsatec.multiverse.planet." + preset, name);
        }
        return Component.m_237113_(name);
    }

    public Universe universeEnum() {
        return Universe.of(universe);
    }

    public boolean isHome() {
        return universe == Universe.HOME.number();
    }

    /** Localized type name; "Home" when {@link #type} is {@code null}. */
    public MutableComponent typeName() {
        return type != null
                ? Component.m_237115_(type.translationKey())
                : Component.m_237115_("evsatec.space.type.home");
    }

    public boolean isAlive() {
        return status == PlanetStatus.ALIVE;
    }

    public boolean isDestroyed() {
        return status == PlanetStatus.DESTROYED;
    }

    /** Unstable and the window hasn't ended yet ({@code serverNow < unstableUntil}). */
    public boolean isUnstable(long serverNow) {
        // serverNow equal to unstableUntil already counts as over. A non-ALIVE status is never
        // unstable, whatever the stored window.
        return unstableUntil > 0L && serverNow < unstableUntil && status == PlanetStatus.ALIVE;
    }

    /** Marked unstable, regardless of whether the window is over. */
    public boolean isUnstable() {
        // Stays true after the window has passed; use the overload with serverNow to get the
        // current state.
        return unstableUntil > 0L && status == PlanetStatus.ALIVE;
    }

    // ─────────── Codec ───────────

    public void write(FriendlyByteBuf buf) {
        // This order is the wire format; read must match it exactly, including the length limit
        // passed with each string.
        buf.m_130072_(id, 64);
        buf.m_130072_(name, 128);
        // A null type is sent as -1; read turns any out-of-range value, including -1, back into
        // null. Ordinals are sent, so PlanetType's declaration order must be the same on both
        // sides.
        buf.writeByte(type == null ? -1 : type.ordinal());
        buf.writeByte(tier);
        buf.m_130085_(dimension);
        buf.m_130130_(centerX);
        buf.m_130130_(centerZ);
        buf.m_130130_(radius);
        // Sent as an ordinal; read falls back to ALIVE for any unknown value.
        buf.writeByte(status.ordinal());
        buf.writeLong(statusUntil);
        buf.m_130072_(conqueredBy, 512);
        buf.writeBoolean(invading);
        buf.writeBoolean(fixed);
        buf.writeLong(unstableUntil);
        // universe goes out as a single byte.
        buf.writeByte(universe);
        buf.m_130072_(preset, 64);
    }

    public static PlanetInfo read(FriendlyByteBuf buf) {
        String id = buf.m_130136_(64);
        String name = buf.m_130136_(128);
        int t = buf.readByte();
        PlanetType type = (t >= 0 && t < PlanetType.values().length) ? PlanetType.values()[t] : null;
        int tier = buf.readByte();
        ResourceLocation dimension = buf.m_130281_();
        int cx = buf.m_130242_();
        int cz = buf.m_130242_();
        int radius = buf.m_130242_();
        int s = buf.readByte();
        PlanetStatus status = (s >= 0 && s < PlanetStatus.values().length)
                ? PlanetStatus.values()[s] : PlanetStatus.ALIVE;
        long until = buf.readLong();
        String by = buf.m_130136_(512);
        boolean invading = buf.readBoolean();
        boolean fixed = buf.readBoolean();
        long unstable = buf.readLong();
        int universe = buf.readByte();
        String preset = buf.m_130136_(64);
        // Goes through the full constructor, so tier clamping, the unstable rule and universe
        // normalization also apply to received data.
        return new PlanetInfo(id, name, type, tier, dimension, cx, cz, radius, status, until,
                by, invading, fixed, unstable, universe, preset);
    }

    @Override
    public String toString() {
        return "PlanetInfo[" + id + " '" + name + "' U" + universe + " " + status
                + (unstableUntil > 0L ? " UNSTABLE" : "") + "]";
    }
}
