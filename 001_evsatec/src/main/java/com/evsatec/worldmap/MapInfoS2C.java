/*
 * Sends the map header for one dimension to a client: its name, scale, tile size, the list of
 * tiles that have terrain with a content version for each, the zones to show, and the teleport
 * settings. The client compares each version against its cached copy to decide which tiles to
 * request. encode and the buffer constructor use the same order and the same caps, 4096 tiles and
 * 512 zones, and handle forwards the packet to WorldMapClient.onInfo only on the client.
 */
package com.evsatec.worldmap;

import com.evsatec.client.worldmap.WorldMapClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client header: dimension identity, the terrain index, zones and teleport settings. */
public class MapInfoS2C {

    public final String dimension;
    public final int blocksPerPixel;
    public final int tileSize;
    /** Packed tile keys this world has terrain for. */
    public final long[] tiles;
    /** Parallel to {@link #tiles} — content versions; a cache mismatch means "request this tile". */
    public final int[] versions;
    /** Map zones shown to the player. */
    public final List<Zone> zones;

    public record Zone(String id, String name, int x, int z, int radius, int color, byte kind, boolean known) {}

    // ---- teleport settings ----
    public final boolean teleport;
    public final int cooldownSeconds;
    public final boolean sameDimension;

    public MapInfoS2C(String dimension, int blocksPerPixel, int tileSize, long[] tiles, int[] versions,
                      List<Zone> zones, boolean teleport, int cooldownSeconds, boolean sameDimension) {
        this.dimension = dimension;
        this.blocksPerPixel = blocksPerPixel;
        this.tileSize = tileSize;
        this.tiles = tiles;
        this.versions = versions;
        this.zones = zones;
        this.teleport = teleport;
        this.cooldownSeconds = cooldownSeconds;
        this.sameDimension = sameDimension;
    }

    public MapInfoS2C(FriendlyByteBuf buf) {
        this.dimension = buf.m_130136_(128);
        this.blocksPerPixel = buf.m_130242_();
        this.tileSize = buf.m_130242_();
        // At most 4096 tiles are read, matching the cap in encode; a header built with 5000 tiles
        // sends only its first 4096.
        int n = Math.min(4096, buf.m_130242_());
        this.tiles = new long[n];
        this.versions = new int[n];
        for (int i = 0; i < n; i++) {
            tiles[i] = buf.readLong();
            // Each version is read right after its own tile key, because encode interleaves them
            // rather than writing two separate arrays.
            versions[i] = buf.m_130242_();
        }
        // At most 512 zones are read, the same cap encode applies to zones.size().
        int z = Math.min(512, buf.m_130242_());
        List<Zone> list = new ArrayList<>(z);
        for (int i = 0; i < z; i++) {
            // Java evaluates constructor arguments left to right, so these reads run in the order
            // encode writes them: id, name, x, z, radius, color, kind, known.
            list.add(new Zone(buf.m_130136_(96), buf.m_130136_(96), buf.readInt(), buf.readInt(),
                    buf.m_130242_(), buf.readInt(), buf.readByte(), buf.readBoolean()));
        }
        this.zones = list;
        this.teleport = buf.readBoolean();
        this.cooldownSeconds = buf.m_130242_();
        this.sameDimension = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(dimension, 128);
        buf.m_130130_(blocksPerPixel);
        buf.m_130130_(tileSize);
        int n = Math.min(4096, tiles.length);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.writeLong(tiles[i]);
            buf.m_130130_(versions[i]);
        }
        int z = Math.min(512, zones.size());
        buf.m_130130_(z);
        for (int i = 0; i < z; i++) {
            Zone zo = zones.get(i);
            buf.m_130072_(zo.id(), 96);
            buf.m_130072_(zo.name(), 96);
            buf.writeInt(zo.x());
            buf.writeInt(zo.z());
            // A negative radius is sent as 0.
            buf.m_130130_(Math.max(0, zo.radius()));
            buf.writeInt(zo.color());
            buf.writeByte(zo.kind());
            buf.writeBoolean(zo.known());
        }
        buf.writeBoolean(teleport);
        // A negative cooldown is sent as 0, so the client never receives a value below zero.
        buf.m_130130_(Math.max(0, cooldownSeconds));
        buf.writeBoolean(sameDimension);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorldMapClient.onInfo(this));
        ctx.get().setPacketHandled(true);
    }
}
