package com.evsatec.space;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A planet in the galaxy as seen on the space HUD: identity + position + look + presence.
 */
public final class GalaxyPlanet {

    /** Planet identity + status. */
    public final PlanetInfo info;
    /** Position in space. */
    public final double x;
    public final double y;
    public final double z;
    /** Rendered size. */
    public final float size;
    /** Sprite texture path. */
    public final String texture;
    /** Cloud overlay index. */
    public final int clouds;
    /** Surface tilt. */
    public final float tilt;
    /** Surface spin. */
    public final float spin;
    /** Whether the planet has rings. */
    public final boolean ring;
    /** Recommended progression level for this planet. */
    public final int recommendedLevel;
    /** Number of players on this planet. */
    public final int players;
    /** Surface tint as a packed RGB int. */
    public final int color;
    /** Rim halo ("atmosphere") as a packed RGB int. */
    public final int atmosphere;

    /**
     * Stores every argument as given, with no clamping or null checks, unlike PlanetInfo.
     */
    public GalaxyPlanet(PlanetInfo info, double x, double y, double z, float size,
                        String texture, int clouds, float tilt, float spin, boolean ring,
                        int recommendedLevel, int players, int color, int atmosphere) {
        this.info = info;
        this.x = x;
        this.y = y;
        this.z = z;
        this.size = size;
        this.texture = texture;
        this.clouds = clouds;
        this.tilt = tilt;
        this.spin = spin;
        this.ring = ring;
        this.recommendedLevel = recommendedLevel;
        this.players = players;
        this.color = color;
        this.atmosphere = atmosphere;
    }

    /**
     * Delegates to info, so info must be non-null.
     */
    public String id() {
        return info.id;
    }

    /** Squared distance from the given point. */
    public double distanceSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * This order is the wire format: PlanetInfo first, then the fields below. read must consume
     * exactly the same fields in the same order, or every later field is misread.
     */
    public void write(FriendlyByteBuf buf) {
        info.write(buf);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(size);
        buf.m_130072_(texture, 64);
        // clouds goes out as one byte and comes back as a signed byte, so it round-trips unchanged
        // only within -128..127.
        buf.writeByte(clouds);
        buf.writeFloat(tilt);
        buf.writeFloat(spin);
        buf.writeBoolean(ring);
        buf.m_130130_(recommendedLevel);
        buf.m_130130_(players);
        buf.writeInt(color);
        buf.writeInt(atmosphere);
    }

    /**
     * Mirrors write field for field; the string limit here must match the one used in write.
     */
    public static GalaxyPlanet read(FriendlyByteBuf buf) {
        PlanetInfo info = PlanetInfo.read(buf);
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float size = buf.readFloat();
        String texture = buf.m_130136_(64);
        int clouds = buf.readByte();
        float tilt = buf.readFloat();
        float spin = buf.readFloat();
        boolean ring = buf.readBoolean();
        int level = buf.m_130242_();
        int players = buf.m_130242_();
        int color = buf.readInt();
        int atmosphere = buf.readInt();
        return new GalaxyPlanet(info, x, y, z, size,
                texture, clouds, tilt, spin, ring,
                level, players, color, atmosphere);
    }
}
