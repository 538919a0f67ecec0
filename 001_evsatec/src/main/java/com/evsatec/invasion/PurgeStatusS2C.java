/*
 * Tells the client the purge state of one planet. The field constructor or removed() builds it.
 * encode writes the fields in order, and the buffer constructor reads them back in that same
 * order. handle forwards the packet to InvasionClient.onPurgeStatus, on the client only. removed()
 * sets remove and leaves every field except planetId blank or zero.
 */
package com.evsatec.invasion;

import com.evsatec.client.invasion.InvasionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The purge status of a planet, sent to the client. {@code remove} clears it.
 */
public class PurgeStatusS2C {

    public final boolean remove;
    public final String planetId;
    public final String planetName;
    public final String typeKey;
    public final int tier;
    public final int secondsLeft;
    public final int totalSeconds;
    public final int squad;

    public PurgeStatusS2C(boolean remove, String planetId, String planetName, String typeKey,
                          int tier, int secondsLeft, int totalSeconds, int squad) {
        this.remove = remove;
        // Null strings become empty, so encode's length() calls always have a value to work on.
        this.planetId = planetId == null ? "" : planetId;
        this.planetName = planetName == null ? "" : planetName;
        this.typeKey = typeKey == null ? "" : typeKey;
        this.tier = tier;
        this.secondsLeft = secondsLeft;
        this.totalSeconds = totalSeconds;
        this.squad = squad;
    }

    /** A "clear this planet" request. */
    public static PurgeStatusS2C removed(String planetId) {
        return new PurgeStatusS2C(true, planetId, "", "", 0, 0, 0, 0);
    }

    public PurgeStatusS2C(FriendlyByteBuf buf) {
        this.remove = buf.readBoolean();
        this.planetId = buf.m_130136_(64);
        this.planetName = buf.m_130136_(256);
        this.typeKey = buf.m_130136_(32);
        // Carried as one signed byte, so tier must fit in -128..127.
        this.tier = buf.readByte();
        this.secondsLeft = buf.m_130242_();
        this.totalSeconds = buf.m_130242_();
        this.squad = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(remove);
        // Truncates to the same limit that is passed to the write; for example, a 70-character id
        // is sent as its first 64.
        buf.m_130072_(planetId.length() > 64 ? planetId.substring(0, 64) : planetId, 64);
        buf.m_130072_(planetName.length() > 256 ? planetName.substring(0, 256) : planetName, 256);
        buf.m_130072_(typeKey.length() > 32 ? typeKey.substring(0, 32) : typeKey, 32);
        buf.writeByte(tier);
        // Negative counts are sent as zero; for example, a secondsLeft of -3 arrives as 0.
        buf.m_130130_(Math.max(0, secondsLeft));
        buf.m_130130_(Math.max(0, totalSeconds));
        buf.m_130130_(Math.max(0, squad));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        //client-only classes stay behind the Dist guard (safe on the server too — the block just
        //never runs there)
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                InvasionClient.onPurgeStatus(this));
        // Set on both sides, whether or not the client block ran.
        ctx.get().setPacketHandled(true);
    }
}
