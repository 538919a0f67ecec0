package com.evsatec.invasion;

import com.evsatec.client.invasion.PurgeCinema;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A beat of the purge cinema. {@code type} selects the variant; the client handles it in
 * {@link PurgeCinema}. Field meaning depends on the type; unused fields are zero/empty.
 *
 * <ul>
 *   <li>{@link #INTRO}: planet position ({@code x,y,z}), ring radius ({@code size}); labels planet/type/tier, wave count in {@code waves}; {@code ticks} = sequence length.</li>
 *   <li>{@link #BOSS}: {@code text} = profile id; {@code text2} = fallback; {@code ticks} = banner length.</li>
 *   <li>{@link #FINAL}: shooter at ({@code x,y,z}) → the target ({@code tx,ty,tz}); {@code ticks} = flight length, {@code ticks2} = impact length; {@code text} = shooter's name.</li>
 *   <li>{@link #ENDING}: planet position {@code tx,ty,tz} + {@code size}; same labels as intro.</li>
 * </ul>
 */
public class PurgeCinemaS2C {

    /**
     * These are the wire values of type; the client picks the variant from them, so both sides
     * must use the same numbers.
     */
    public static final byte INTRO = 0;
    public static final byte BOSS = 1;
    public static final byte FINAL = 2;
    public static final byte ENDING = 3;

    public final byte type;
    public final int entityId;        // the entity involved, or -1 if none (intro/ending have no entity)
    public final String planetId;
    public final String planetName;
    public final String typeKey;
    public final int tier;
    public final int waves;
    public final String text;
    public final String text2;
    public final double x, y, z;
    public final double tx, ty, tz;
    public final float size;
    public final int ticks, ticks2;

    /**
     * Null strings become "" here so encode can call length() on every field without a null check.
     */
    public PurgeCinemaS2C(byte type, int entityId, String planetId, String planetName, String typeKey, int tier,
                          int waves, String text, String text2, double x, double y, double z,
                          double tx, double ty, double tz, float size, int ticks, int ticks2) {
        this.type = type;
        this.entityId = entityId;
        this.planetId = planetId == null ? "" : planetId;
        this.planetName = planetName == null ? "" : planetName;
        this.typeKey = typeKey == null ? "" : typeKey;
        this.tier = tier;
        this.waves = waves;
        this.text = text == null ? "" : text;
        this.text2 = text2 == null ? "" : text2;
        this.x = x; this.y = y; this.z = z;
        this.tx = tx; this.ty = ty; this.tz = tz;
        this.size = size;
        this.ticks = ticks; this.ticks2 = ticks2;
    }

    public static PurgeCinemaS2C intro(String planetId, String planetName, String typeKey, int tier, int waves,
                                       double cx, double cy, double cz, float ringRadius, int ticks) {
        // The intro has no entity, so -1 is sent; the target position and ticks2 stay zero.
        return new PurgeCinemaS2C(INTRO, -1, planetId, planetName, typeKey, tier, waves,
                "", "", cx, cy, cz, 0, 0, 0, ringRadius, ticks, 0);
    }

    public static PurgeCinemaS2C boss(int entityId, String profileId, String fallback, String planetId,
                                      String planetName, String typeKey, int tier, int ticks) {
        return new PurgeCinemaS2C(BOSS, entityId, planetId, planetName, typeKey, tier, 0,
                profileId, fallback, 0, 0, 0, 0, 0, 0, 0, ticks, 0);
    }

    public static PurgeCinemaS2C finalBlow(int shooterId, String shooterName, String planetId, String planetName,
                                           String typeKey, int tier, double fx, double fy, double fz,
                                           double px, double py, double pz, float size, int flightTicks, int impactTicks) {
        return new PurgeCinemaS2C(FINAL, shooterId, planetId, planetName, typeKey, tier, 0,
                shooterName, "", fx, fy, fz, px, py, pz, size, flightTicks, impactTicks);
    }

    public static PurgeCinemaS2C ending(String planetId, String planetName, String typeKey, int tier,
                                        double px, double py, double pz, float size) {
        return new PurgeCinemaS2C(ENDING, -1, planetId, planetName, typeKey, tier, 0,
                "", "", 0, 0, 0, px, py, pz, size, 0, 0);
    }

    /**
     * Reads fields in exactly the order encode writes them. Adding or moving a field means
     * changing both, or every later field is read from the wrong bytes. Each string cap here must
     * equal the one in encode.
     */
    public PurgeCinemaS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.entityId = buf.m_130242_();
        this.planetId = buf.m_130136_(64);
        this.planetName = buf.m_130136_(256);
        this.typeKey = buf.m_130136_(32);
        // tier and waves travel as one signed byte, so only -128..127 survive the trip; 200
        // arrives as -56.
        this.tier = buf.readByte();
        this.waves = buf.readByte();
        this.text = buf.m_130136_(64);
        this.text2 = buf.m_130136_(128);
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.tx = buf.readDouble();
        this.ty = buf.readDouble();
        this.tz = buf.readDouble();
        this.size = buf.readFloat();
        this.ticks = buf.m_130242_();
        this.ticks2 = buf.m_130242_();
    }

    /**
     * Trims to the cap passed alongside it in encode, so the written string is never longer than
     * the cap the reader is given.
     */
    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        // The -1 meaning "no entity" is written as is; only the tick counts are clamped.
        buf.m_130130_(entityId);
        buf.m_130072_(cut(planetId, 64), 64);
        buf.m_130072_(cut(planetName, 256), 256);
        buf.m_130072_(cut(typeKey, 32), 32);
        buf.writeByte(tier);
        buf.writeByte(waves);
        buf.m_130072_(cut(text, 64), 64);
        buf.m_130072_(cut(text2, 128), 128);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(tx);
        buf.writeDouble(ty);
        buf.writeDouble(tz);
        buf.writeFloat(size);
        // Negative durations are sent as 0, so a tick count of -5 arrives as 0.
        buf.m_130130_(Math.max(0, ticks));
        buf.m_130130_(Math.max(0, ticks2));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The inner lambda keeps PurgeCinema from being loaded on a dedicated server; the packet
        // is still marked handled on both sides.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PurgeCinema.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
