/*
 * Sends one teleport visual cue to clients: a phase, the traveler's entity id, a world position
 * and the total cast length in ticks. encode and the buffer constructor move the same six fields
 * in the same order, and handle passes the packet to WorldMapClient.onFx only on the client.
 */
package com.evsatec.worldmap;

import com.evsatec.client.worldmap.WorldMapClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → clients: a teleport effect cue at a position. */
public class MapFxS2C {

    /**
     * Phase codes travel as a single byte; any other value is still decoded and handed to the
     * client unchanged.
     */
    public static final byte CAST = 0;     // charge begun
    public static final byte VANISH = 1;   // traveler left
    public static final byte APPEAR = 2;   // traveler arrived
    public static final byte CANCEL = 3;   // charge interrupted

    public final byte phase;
    /** Traveler entity id. */
    public final int entity;
    public final double x;
    public final double y;
    public final double z;
    /** Total cast ticks. */
    public final int ticks;

    public MapFxS2C(byte phase, int entity, double x, double y, double z, int ticks) {
        this.phase = phase;
        this.entity = entity;
        this.x = x;
        this.y = y;
        this.z = z;
        this.ticks = ticks;
    }

    /**
     * Read order mirrors encode: phase, entity, x, y, z, ticks.
     */
    public MapFxS2C(FriendlyByteBuf buf) {
        this.phase = buf.readByte();
        this.entity = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.ticks = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(phase);
        buf.m_130130_(entity);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorldMapClient.onFx(this));
        ctx.get().setPacketHandled(true);
    }
}
