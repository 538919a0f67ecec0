package com.evsatec.worldmap;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server map requests; tile requests carry explicit keys. */
public class MapActionC2S {

    /**
     * Action codes are part of the wire format; the server reads them as raw bytes, so changing a
     * value breaks older peers.
     */
    public static final byte INFO = 0;     // (re)send the map header
    public static final byte TILES = 1;    // send these tile keys
    public static final byte TELEPORT = 2; // teleport to {@link #arg}
    public static final byte CANCEL = 3;   // cancel a teleport in progress

    public final byte action;
    public final String arg;
    /** Keys are (tx << 32) | (tz & 0xFFFFFFFF). */
    public final long[] keys;

    public MapActionC2S(byte action, String arg, long[] keys) {
        this.action = action;
        // A null arg becomes "" and a longer one is cut to 96 chars here, so encode's 96 limit
        // never fails on a long arg.
        this.arg = arg == null ? "" : (arg.length() > 96 ? arg.substring(0, 96) : arg);
        this.keys = keys == null ? new long[0] : keys;
    }

    public MapActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.arg = buf.m_130136_(96);
        // The count is capped at 64 when read, so a larger claimed count never allocates more than
        // 64 keys.
        int n = Math.min(64, buf.m_130242_()); // hard cap on requested keys
        this.keys = new long[n];
        for (int i = 0; i < n; i++) keys[i] = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(arg, 96);
        // Keys past the 64th are dropped silently, so callers needing more tiles must split them
        // across several requests.
        int n = Math.min(64, keys.length);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.writeLong(keys[i]);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // A packet with no sender is ignored but still marked handled.
        if (sender != null) ServerBridge.dispatch(this, sender);
        ctx.get().setPacketHandled(true);
    }

    // ---- key packing -------------------------

    public static long key(int tx, int tz) { return ((long) tx << 32) | (tz & 0xFFFFFFFFL); }
    /**
     * The arithmetic shift restores a negative tx. tz is masked in key() so its sign bits do not
     * overwrite tx. For example, key(1, -1) = 0x00000001FFFFFFFF, which gives tx 1 and tz -1.
     */
    public static int tx(long key) { return (int) (key >> 32); }
    public static int tz(long key) { return (int) key; }
}
