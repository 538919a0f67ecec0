/*
 * Server-to-client snapshot of shops across dimensions, split over several messages of at most
 * PART entries each. Each message carries its part index, the number of parts and the overall
 * total, then a list of Entry records that pair a dimension string with a ShopView. On the client
 * the message goes to ShopClient.handleBrowser.
 */
package com.evsatec.shops;

import com.evsatec.client.shops.ShopClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Split all-shops browser snapshot (chunked). */
public class ShopBrowserS2C {
    /**
     * Per-message entry cap, used as the list limit on both encode and decode, so a sender must
     * split larger sets across parts.
     */
    public static final int PART = 250;

    public final int part;
    public final int parts;
    public final int total;
    public final List<Entry> entries;

    /**
     * Dimension names are limited to 128 characters on both sides of the wire.
     */
    public record Entry(String dimension, ShopView view) {
        static Entry read(FriendlyByteBuf buf) {
            return new Entry(NetUtil.str(buf, 128), new ShopView(buf));
        }

        void write(FriendlyByteBuf buf) {
            NetUtil.str(buf, dimension, 128);
            view.write(buf);
        }
    }

    public ShopBrowserS2C(int part, int parts, int total, List<Entry> entries) {
        this.part = part;
        this.parts = parts;
        this.total = total;
        this.entries = entries;
    }

    public ShopBrowserS2C(FriendlyByteBuf buf) {
        this.part = buf.m_130242_();
        this.parts = buf.m_130242_();
        this.total = buf.m_130242_();
        this.entries = NetUtil.<Entry>list(buf, PART, Entry::read);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(part);
        buf.m_130130_(parts);
        buf.m_130130_(total);
        NetUtil.<Entry>list(buf, entries, PART, (b, e) -> e.write(b));
    }

    /**
     * DistExecutor runs the handler only on the client dist, so the client shop class is not
     * touched on a dedicated server.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShopClient.handleBrowser(this));
        ctx.get().setPacketHandled(true);
    }
}
