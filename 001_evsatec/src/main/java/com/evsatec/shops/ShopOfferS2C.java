/*
 * Server-to-client description of one shop's offer: id, position, trade mode, item, lot size and
 * price, owner name, shop-side lot count, balance, the player's units, the lot cap and tax
 * settings. Encode and the buffer constructor walk the same field order. Counts are clamped on
 * write, and several values are clamped again on read. handle passes the result to
 * ShopClient.handleOffer on the client.
 */
package com.evsatec.shops;

import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A shop's current offer: what it trades, where, for how much, and who owns it. */
public class ShopOfferS2C {
    public final int shopId;
    public final BlockPos pos;
    public final byte mode;
    public final ItemStack item;
    public final int amount;
    public final long price;
    public final String owner;
    public final int shopLots;
    public final long balance;
    public final int playerUnits;
    public final int maxLots;
    public final float taxPercent;
    public final boolean taxOnPayout;

    public ShopOfferS2C(int shopId, BlockPos pos, byte mode, ItemStack item, int amount, long price,
                        String owner, int shopLots, long balance, int playerUnits, int maxLots,
                        float taxPercent, boolean taxOnPayout) {
        this.shopId = shopId;
        this.pos = pos;
        this.mode = mode;
        this.item = item;
        this.amount = amount;
        this.price = price;
        // A null owner becomes an empty string; encode limits it to 32 characters.
        this.owner = owner == null ? "" : owner;
        this.shopLots = shopLots;
        this.balance = balance;
        this.playerUnits = playerUnits;
        this.maxLots = maxLots;
        this.taxPercent = taxPercent;
        this.taxOnPayout = taxOnPayout;
    }

    public ShopOfferS2C(FriendlyByteBuf buf) {
        this.shopId = buf.m_130242_();
        this.pos = buf.m_130135_();
        // Any mode byte other than 1 is read as SELL.
        this.mode = ShopMode.of(buf.readByte());
        this.item = buf.m_130267_();
        // Read-side floors: amount is at least 1, and price and the three counts are at least 0.
        // Balance and the tax fields are taken as sent.
        this.amount = Math.max(1, buf.m_130242_());
        this.price = Math.max(0L, buf.m_130258_());
        this.owner = NetUtil.str(buf, 32);
        this.shopLots = Math.max(0, buf.m_130242_());
        this.balance = buf.m_130258_();
        this.playerUnits = Math.max(0, buf.m_130242_());
        this.maxLots = Math.max(0, buf.m_130242_());
        this.taxPercent = buf.readFloat();
        this.taxOnPayout = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(shopId);
        buf.m_130064_(pos);
        buf.writeByte(mode);
        buf.m_130055_(item);
        buf.m_130130_(amount);
        buf.m_130103_(price);
        NetUtil.str(buf, owner, 32);
        // Only the three counts are clamped on write; for example, a shopLots of -3 goes out as 0.
        // Amount and price rely on the read-side floors.
        buf.m_130130_(Math.max(0, shopLots));
        buf.m_130103_(balance);
        buf.m_130130_(Math.max(0, playerUnits));
        buf.m_130130_(Math.max(0, maxLots));
        buf.writeFloat(taxPercent);
        buf.writeBoolean(taxOnPayout);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> com.evsatec.client.shops.ShopClient.handleOffer(this));
        ctx.get().setPacketHandled(true);
    }
}
