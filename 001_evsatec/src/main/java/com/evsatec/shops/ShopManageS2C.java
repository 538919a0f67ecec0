/*
 * Server-to-client snapshot behind a shop's management view: location, mode, item and price
 * settings, stock and balance, running totals, owner details, a capped trade history and the
 * configured limits. The buffer constructor must read fields in exactly the order encode writes
 * them, and it normalizes a few values as it reads. handle passes the result to
 * ShopClient.handleManage on the client.
 */
package com.evsatec.shops;

import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Shop management snapshot: settings, stock, totals, limits and trade history. */
public class ShopManageS2C {
    /**
     * Cap on history entries, applied as the list limit in both encode and decode.
     */
    public static final int MAX_HISTORY = 64;

    public final int shopId;
    public final BlockPos pos;
    public final String dimension;
    public final byte mode;
    public final ItemStack item;
    public final int amount;
    public final long price;
    public final long fund;
    public final int stock;
    public final int capacity;
    public final long balance;
    public final int trades;
    public final long units;
    public final long gross;
    public final long tax;
    public final long created;
    public final boolean owner;
    public final String ownerName;
    public final List<Entry> history;
    public final long minPrice, maxPrice, maxFund;
    public final int maxAmount;
    public final float taxPercent;

    /**
     * One trade record; the name is limited to 32 characters on the wire.
     */
    public record Entry(long time, String name, byte dir, int units, long zeni) {
        static Entry read(FriendlyByteBuf buf) {
            return new Entry(buf.readLong(), NetUtil.str(buf, 32), buf.readByte(),
                    buf.m_130242_(), buf.m_130258_());
        }

        void write(FriendlyByteBuf buf) {
            buf.writeLong(time);
            NetUtil.str(buf, name, 32);
            buf.writeByte(dir);
            buf.m_130130_(units);
            buf.m_130103_(zeni);
        }
    }

    /**
     * A null dimension or ownerName becomes an empty string, so encode never writes null text.
     * history and item are stored as given.
     */
    public ShopManageS2C(int shopId, BlockPos pos, String dimension, byte mode,
                         ItemStack item, int amount, long price, long fund, int stock, int capacity,
                         long balance, int trades, long units, long gross, long tax, long created,
                         boolean owner, String ownerName, List<Entry> history,
                         long minPrice, long maxPrice, int maxAmount, long maxFund, float taxPercent) {
        this.shopId = shopId;
        this.pos = pos;
        this.dimension = dimension == null ? "" : dimension;
        this.mode = mode;
        this.item = item;
        this.amount = amount;
        this.price = price;
        this.fund = fund;
        this.stock = stock;
        this.capacity = capacity;
        this.balance = balance;
        this.trades = trades;
        this.units = units;
        this.gross = gross;
        this.tax = tax;
        this.created = created;
        this.owner = owner;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.history = history;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.maxAmount = maxAmount;
        this.maxFund = maxFund;
        this.taxPercent = taxPercent;
    }

    public ShopManageS2C(FriendlyByteBuf buf) {
        this.shopId = buf.m_130242_();
        this.pos = buf.m_130135_();
        this.dimension = NetUtil.str(buf, 128);
        // ShopMode.of turns any byte other than 1 into SELL, so an unknown mode reads as SELL.
        this.mode = ShopMode.of(buf.readByte());
        this.item = buf.m_130267_();
        // An amount below 1 reads as 1.
        this.amount = Math.max(1, buf.m_130242_());
        this.price = buf.m_130258_();
        this.fund = buf.m_130258_();
        // Undoes the +1 offset written by encode. For example, a stock of -1 is written as 0 and
        // read back as -1, and 10 is written as 11 and read back as 10.
        this.stock = buf.m_130242_() - 1;
        this.capacity = buf.m_130242_();
        this.balance = buf.m_130258_();
        this.trades = buf.m_130242_();
        this.units = buf.m_130258_();
        this.gross = buf.m_130258_();
        this.tax = buf.m_130258_();
        this.created = buf.readLong();
        this.owner = buf.readBoolean();
        // The owner name is limited to 32 characters; the dimension is limited to 128.
        this.ownerName = NetUtil.str(buf, 32);
        this.history = NetUtil.<Entry>list(buf, MAX_HISTORY, Entry::read);
        this.minPrice = buf.m_130258_();
        this.maxPrice = buf.m_130258_();
        this.maxAmount = buf.m_130242_();
        this.maxFund = buf.m_130258_();
        this.taxPercent = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(shopId);
        buf.m_130064_(pos);
        NetUtil.str(buf, dimension, 128);
        buf.writeByte(mode);
        buf.m_130055_(item);
        buf.m_130130_(amount);
        buf.m_130103_(price);
        buf.m_130103_(fund);
        // Stock is floored at -1 and shifted up by one, so the written value is never negative.
        // Any stock below -1, such as -5, arrives as -1.
        buf.m_130130_(Math.max(-1, stock) + 1);
        // A negative capacity is written as 0; decode applies no further clamp.
        buf.m_130130_(Math.max(0, capacity));
        buf.m_130103_(balance);
        buf.m_130130_(trades);
        buf.m_130103_(units);
        buf.m_130103_(gross);
        buf.m_130103_(tax);
        buf.writeLong(created);
        buf.writeBoolean(owner);
        NetUtil.str(buf, ownerName, 32);
        // list takes MAX_HISTORY as the cap here as well as on read.
        NetUtil.<Entry>list(buf, history, MAX_HISTORY, (b, e) -> e.write(b));
        // The limit fields follow the history list. A new field must be added at the same spot in
        // both encode and the buffer constructor.
        buf.m_130103_(minPrice);
        buf.m_130103_(maxPrice);
        buf.m_130130_(maxAmount);
        buf.m_130103_(maxFund);
        buf.writeFloat(taxPercent);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> com.evsatec.client.shops.ShopClient.handleManage(this));
        ctx.get().setPacketHandled(true);
    }
}
