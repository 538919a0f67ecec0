/*
 * Carries the items an NPC buys to the client: the NPC header, a sell bonus and up to 512 entries.
 * Each Entry holds an item id, its unit and base price and the have, soldToday and dailyLimit
 * counts. The entry writes and reads these fields in that order and sends negatives as zero.
 * handle passes the packet to WorkClient.handleMarket only on the client side.
 */
package com.evsatec.work.net;

import com.evsatec.client.work.WorkClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Objetos que un NPC compra, con su precio y limite diario. */
public class MarketDataS2C {
    public record Entry(ResourceLocation item, long unitPrice, long basePrice,
                        int have, int soldToday, int dailyLimit) {
        void write(FriendlyByteBuf buf) {
            NetUtil.id(buf, item); buf.m_130103_(Math.max(0, unitPrice));
            buf.m_130103_(Math.max(0, basePrice)); buf.m_130130_(Math.max(0, have));
            buf.m_130130_(Math.max(0, soldToday)); buf.m_130130_(Math.max(0, dailyLimit));
        }
        static Entry read(FriendlyByteBuf buf) {
            return new Entry(NetUtil.id(buf), buf.m_130258_(), buf.m_130258_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
        /**
         * A dailyLimit of zero or less means no limit (Integer.MAX_VALUE); otherwise, e.g., limit
         * 20 with 12 sold leaves 8, and selling past the limit gives 0 instead of a negative.
         */
        public int remainingToday() { return dailyLimit <= 0 ? Integer.MAX_VALUE : Math.max(0, dailyLimit - soldToday); }
    }

    public final NpcHeader header;
    public final float sellBonus;
    public final List<Entry> entries;

    public MarketDataS2C(NpcHeader header, float sellBonus, List<Entry> entries) {
        this.header = header; this.sellBonus = sellBonus; this.entries = entries;
    }

    public MarketDataS2C(FriendlyByteBuf buf) {
        header = NpcHeader.read(buf);
        sellBonus = buf.readFloat();
        entries = NetUtil.list(buf, 512, Entry::read);
    }

    public void encode(FriendlyByteBuf buf) {
        header.write(buf); buf.writeFloat(sellBonus);
        NetUtil.list(buf, entries, 512, (b, e) -> e.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> WorkClient.handleMarket(this));
        ctx.get().setPacketHandled(true);
    }
}
