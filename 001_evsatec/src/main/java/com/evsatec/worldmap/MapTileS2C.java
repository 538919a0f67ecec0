/*
 * Sends the content of one map tile to a client, identified by its tile coordinates, together with
 * the version the client caches it under. The raw bytes are passed through as they are, with a
 * size ceiling applied when they are read. handle gives the packet to WorldMapClient.onTile only
 * on the client.
 */
package com.evsatec.worldmap;

import com.evsatec.client.worldmap.WorldMapClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: one tile's content. */
public class MapTileS2C {

    /**
     * Tile coordinates travel as two separate ints, not as the packed key that MapActionC2S.key
     * builds from them.
     */
    public final int tx;
    public final int tz;
    public final int version;
    public final byte[] data;

    public MapTileS2C(int tx, int tz, int version, byte[] data) {
        this.tx = tx;
        this.tz = tz;
        this.version = version;
        this.data = data;
    }

    /**
     * Read order mirrors encode: tx, tz, version, then the byte payload.
     */
    public MapTileS2C(FriendlyByteBuf buf) {
        tx = buf.readInt();
        tz = buf.readInt();
        version = buf.m_130242_();
        data = buf.m_130101_(1 << 22); // hard ceiling on tile payload (4 MiB)
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(tx);
        buf.writeInt(tz);
        buf.m_130130_(version);
        buf.m_130087_(data);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorldMapClient.onTile(this));
        ctx.get().setPacketHandled(true);
    }
}
