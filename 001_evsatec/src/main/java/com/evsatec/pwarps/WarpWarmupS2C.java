/*
 * Carries the server's warmup state for a warp teleport to the client: one of the four state
 * bytes, a tick count, the warp name, a foreign flag and a status-line key. The reading
 * constructor must take the fields in exactly the order encode writes them. handle passes the
 * packet to WarpClient.handleWarmup only when running on the client.
 */
package com.evsatec.pwarps;

import com.evsatec.client.pwarps.WarpClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Warmup-Zustand des Teleports, vom Server an den Client.
 */
public class WarpWarmupS2C {

    /** Warmup gestartet. */
    public static final byte START = 0;
    /** Ziel wird geladen. */
    public static final byte LOADING = 1;
    /** Abgebrochen. */
    public static final byte CANCEL = 2;
    /** Teleport wurde ausgefuehrt. */
    public static final byte DONE = 3;

    public final byte state;
    public final int ticks;
    public final String warpName;
    public final boolean foreign;
    /** Sprachschluessel fuer die Statuszeile (oder "" = Standard). */
    public final String reasonKey;

    public WarpWarmupS2C(byte state, int ticks, String warpName, boolean foreign,
                         String reasonKey) {
        this.state = state;
        this.ticks = ticks;
        // Null name and key become "", so encode always has a string to clip and write.
        this.warpName = warpName == null ? "" : warpName;
        this.foreign = foreign;
        this.reasonKey = reasonKey == null ? "" : reasonKey;
    }

    public WarpWarmupS2C(FriendlyByteBuf buf) {
        this.state = buf.readByte();
        this.ticks = buf.m_130242_();
        // The limits 32 and 128 here match the limits encode uses for the same fields, so a
        // clipped string written by encode is read back within its limit.
        this.warpName = buf.m_130136_(32);
        this.foreign = buf.readBoolean();
        this.reasonKey = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(state);
        // Negative ticks are written as 0, but the local constructor does not clamp them; a packet
        // built with -5 arrives as 0.
        buf.m_130130_(Math.max(0, ticks));
        buf.m_130072_(WarpView.clip(warpName, 32), 32);
        buf.writeBoolean(foreign);
        buf.m_130072_(WarpView.clip(reasonKey, 128), 128);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WarpClient.handleWarmup(this));
        // The packet is marked handled on either side, so on a server it is consumed without any
        // action.
        supplier.get().setPacketHandled(true);
    }
}
