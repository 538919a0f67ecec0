/*
 * Holds the tunable space rules: star geometry, fast-travel cost and timing, planet destruction,
 * the unstable variant, and one UniverseInfo row per configured universe. The server serializes an
 * instance with write, and the client builds a fresh one with read. The wire format is simply the
 * order of the calls, so write and read must match field for field and type for type. The universe
 * list is sent with a count in front and capped at 32 rows on both sides.
 */
package com.evsatec.space;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * Space settings, synced server -> client.
 */
public final class SpaceSettings {
    // --- Galaxy geometry ---------------------------------------------------
    public double starX, starY, starZ;
    public float starSize = 240F;
    public float landingMargin = 90F;

    // --- Fast travel -------------------------------------------------------
    public boolean fastTravel = true;
    public float travelKiPercent = 0.15F;
    public int travelWarmupSeconds = 3;
    public int travelCooldownSeconds = 30;

    // --- Destruction -------------------------------------------------------
    public boolean destroyEnabled = true;
    public int destroyMinLevel = 1000;
    public float destroyKiPercent = 0.60F;
    public float destroyMaxDistance = 2600F;
    public float aimToleranceDegrees = 4.0F;
    public float chargeSeconds = 6.0F;
    public float edgeRadius = 8000F;
    public int regenMinutes = 45;
    public boolean requirePurge = true;

    // --- Unstable ----------------------------------------------------------
    public int unstableMinLevel = 0;
    public float unstableKiPercent = 0.25F;
    public float unstableChargeSeconds = 6.0F;
    public float unstableMaxDistance = 4000F;

    // --- Universes ---------------------------------------------------------
    public List<UniverseInfo> universes = new ArrayList<>();
    public boolean showPlayers = true;
    public boolean requirePrevious;

    /** @return the row for the given universe number, or null when not configured. */
    public @Nullable UniverseInfo universe(int number) {
        // Linear scan: if two rows share a number, the first one wins; if no row matches, the
        // result is null.
        for (UniverseInfo u : universes) {
            if (u.number == number) return u;
        }
        return null;
    }

    // --- Networking --------------------------------------------------------
    public void write(FriendlyByteBuf buf) {
        // Every later field depends on this fixed order; adding a field means adding it at the
        // same point in read.
        buf.writeDouble(starX);
        buf.writeDouble(starY);
        buf.writeDouble(starZ);
        buf.writeFloat(starSize);
        buf.writeFloat(landingMargin);
        buf.writeBoolean(fastTravel);
        buf.writeFloat(travelKiPercent);
        buf.m_130130_(travelWarmupSeconds);
        buf.m_130130_(travelCooldownSeconds);
        buf.writeBoolean(destroyEnabled);
        buf.m_130130_(destroyMinLevel);
        buf.writeFloat(destroyKiPercent);
        buf.writeFloat(destroyMaxDistance);
        buf.writeFloat(aimToleranceDegrees);
        buf.writeFloat(chargeSeconds);
        buf.writeFloat(edgeRadius);
        buf.m_130130_(regenMinutes);
        buf.writeBoolean(requirePurge);
        buf.m_130130_(unstableMinLevel);
        buf.writeFloat(unstableKiPercent);
        buf.writeFloat(unstableChargeSeconds);
        buf.writeFloat(unstableMaxDistance);
        // At most 32 rows are sent; with 40 configured, only the first 32 are written, and the
        // count says 32.
        int n = Math.min(32, universes.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) universes.get(i).write(buf);
        // These two booleans come after the rows, so the reader must consume exactly the counted
        // rows before reading them.
        buf.writeBoolean(showPlayers);
        buf.writeBoolean(requirePrevious);
    }

    public static SpaceSettings read(FriendlyByteBuf buf) {
        // A fresh instance starts with the field defaults and an empty universe list; every field
        // below is then overwritten from the buffer.
        SpaceSettings s = new SpaceSettings();
        s.starX = buf.readDouble();
        s.starY = buf.readDouble();
        s.starZ = buf.readDouble();
        s.starSize = buf.readFloat();
        s.landingMargin = buf.readFloat();
        s.fastTravel = buf.readBoolean();
        s.travelKiPercent = buf.readFloat();
        s.travelWarmupSeconds = buf.m_130242_();
        s.travelCooldownSeconds = buf.m_130242_();
        s.destroyEnabled = buf.readBoolean();
        s.destroyMinLevel = buf.m_130242_();
        s.destroyKiPercent = buf.readFloat();
        s.destroyMaxDistance = buf.readFloat();
        s.aimToleranceDegrees = buf.readFloat();
        s.chargeSeconds = buf.readFloat();
        s.edgeRadius = buf.readFloat();
        s.regenMinutes = buf.m_130242_();
        s.requirePurge = buf.readBoolean();
        s.unstableMinLevel = buf.m_130242_();
        s.unstableKiPercent = buf.readFloat();
        s.unstableChargeSeconds = buf.readFloat();
        s.unstableMaxDistance = buf.readFloat();
        // The same 32-row cap as write, so a count written by write is read back unchanged.
        int n = Math.min(32, buf.m_130242_());
        for (int i = 0; i < n; i++) s.universes.add(UniverseInfo.read(buf));
        s.showPlayers = buf.readBoolean();
        s.requirePrevious = buf.readBoolean();
        return s;
    }
}
