/*
 * Carries the asteroid radar's state from server to client. The server builds it from parallel
 * arrays. encode writes the scalar fields, then a count, then one record per asteroid, and the
 * buffer constructor reads them back in exactly that order. On the client, handle passes the
 * decoded packet to AsteroidRadarClient.handle; on any other side it only marks the packet
 * handled.
 */
package com.evsatec.mining.net;

import com.evsatec.client.mining.AsteroidRadarClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the radar's full state (mode, belt, shower, marks) plus the
 * asteroids it shows. At most 16 asteroids cross the wire.
 */
public class AsteroidRadarS2C {

    /**
     * Values meant for mode; nothing in this class checks that mode holds one of them.
     */
    public static final byte TRACK = 0;
    public static final byte PING = 1;

    public final byte mode;
    public final boolean inSpace;
    public final int beltInner;
    public final int beltOuter;
    public final boolean shower;
    public final int markSeconds;

    /**
     * Parallel arrays: entry i of x, y, z, radius and rich together describe one asteroid, so the
     * other four must be at least as long as x.
     */
    public final int[] x;
    public final int[] y;
    public final int[] z;
    public final byte[] radius;
    public final boolean[] rich;

    public AsteroidRadarS2C(byte mode, boolean inSpace, int beltInner, int beltOuter, boolean shower,
                            int markSeconds, int[] x, int[] y, int[] z, byte[] radius, boolean[] rich) {
        this.mode = mode;
        this.inSpace = inSpace;
        this.beltInner = beltInner;
        this.beltOuter = beltOuter;
        this.shower = shower;
        this.markSeconds = markSeconds;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.rich = rich;
    }

    public AsteroidRadarS2C(FriendlyByteBuf buf) {
        this.mode = buf.readByte();
        this.inSpace = buf.readBoolean();
        this.beltInner = buf.m_130242_();
        this.beltOuter = buf.m_130242_();
        this.shower = buf.readBoolean();
        this.markSeconds = buf.m_130242_();
        // The count is capped at 16 to match encode, which never writes more; a count of 0 gives
        // empty arrays and reads no records.
        int n = Math.min(16, buf.m_130242_());
        this.x = new int[n];
        this.y = new int[n];
        this.z = new int[n];
        this.radius = new byte[n];
        this.rich = new boolean[n];
        for (int i = 0; i < n; i++) {
            this.x[i] = buf.readInt();
            this.y[i] = buf.readInt();
            this.z[i] = buf.readInt();
            this.radius[i] = buf.readByte();
            this.rich[i] = buf.readBoolean();
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(mode);
        buf.writeBoolean(inSpace);
        // Negative values are sent as 0, so a beltInner of -5 arrives on the client as 0; the same
        // holds for beltOuter and markSeconds.
        buf.m_130130_(Math.max(0, beltInner));
        buf.m_130130_(Math.max(0, beltOuter));
        buf.writeBoolean(shower);
        buf.m_130130_(Math.max(0, markSeconds));
        // Only the first 16 asteroids are written; with 20 entries in x, entries 16 to 19 are
        // dropped.
        int n = Math.min(16, x.length);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.writeInt(x[i]);
            buf.writeInt(y[i]);
            buf.writeInt(z[i]);
            buf.writeByte(radius[i]);
            buf.writeBoolean(rich[i]);
        }
    }

    /**
     * Returns the array length, not the sent count: a server-built packet holding 20 entries
     * reports 20, though only 16 go over the wire.
     */
    public int count() {
        return x.length;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AsteroidRadarClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
