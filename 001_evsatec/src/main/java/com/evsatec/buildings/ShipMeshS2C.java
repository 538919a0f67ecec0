/*
 * Sends a ship's exterior to the client as a string palette plus a byte array of cells, with w, h,
 * d dimensions and an enemy flag; encode and the buffer constructor use the same field order, and
 * handle checks the dimensions before passing the record to ShipExterior on the client.
 */
package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipExterior;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The palette-encoded exterior cells of a ship (server → client).
 */
public record ShipMeshS2C(boolean enemy, int w, int h, int d,
                          String[] palette, byte[] cells) {

    public ShipMeshS2C(FriendlyByteBuf buf) {
        // The cell array read is limited to 1 << 19 bytes, that is 524288.
        this(buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                readPalette(buf), buf.m_130101_(1 << 19));
    }

    private static String[] readPalette(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // Palette size must be 1..4096; any other count aborts decoding with an exception before
        // the array is allocated.
        if (n < 1 || n > 4096) throw new IllegalArgumentException("ship palette");
        String[] out = new String[n];
        for (int i = 0; i < n; i++) out[i] = buf.m_130136_(256);
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enemy);
        buf.m_130130_(w);
        buf.m_130130_(h);
        buf.m_130130_(d);
        buf.m_130130_(palette.length);
        for (String s : palette) buf.m_130072_(s, 256);
        buf.m_130087_(cells);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Dimensions are checked here rather than while decoding: a width or depth outside 1..160
        // or a height outside 1..96 throws before the client sees the record.
        if (w < 1 || h < 1 || d < 1 || w > 160 || h > 96 || d > 160) throw new IllegalArgumentException("ship dimensions");
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipExterior.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
