/*
 * Carries one NPC's shop to the client: the NPC header, a discount, up to 16 category names and up
 * to 256 offers. encode writes the header, discount, categories and offers in that order, and the
 * buffer constructor reads them back in the same order, so the two must be changed together. Each
 * Offer writes and reads its own eighteen fields in declaration order. On receipt, handle passes
 * the packet to WorkClient.handleShop only on the client side, then marks it handled.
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

/** Categorias y ofertas de la tienda de un NPC. */
public class ShopDataS2C {
    public record Offer(String id, String category, String type, ResourceLocation icon, int count,
                        String name, String desc, long price, long basePrice, int minLevel,
                        int dailyLimit, int bought, long tp, int statPoints,
                        String boostType, float boostBonus, int boostMinutes, String blockedKey) {
        /**
         * Negative counts, prices, levels and minutes are clamped to zero before writing, so a
         * negative price arrives as 0, while boostBonus goes out as a raw float and may stay
         * negative. Text is cut to its limit: id, name and blockedKey to 128 characters, category
         * to 32, type and boostType to 16, desc to 256.
         */
        void write(FriendlyByteBuf buf) {
            NetUtil.str(buf, id, NetUtil.SHORT); NetUtil.str(buf, category, 32);
            NetUtil.str(buf, type, 16); NetUtil.id(buf, icon); buf.m_130130_(Math.max(0, count));
            NetUtil.str(buf, name, NetUtil.SHORT); NetUtil.str(buf, desc, 256);
            buf.m_130103_(Math.max(0, price)); buf.m_130103_(Math.max(0, basePrice));
            buf.m_130130_(Math.max(0, minLevel)); buf.m_130130_(Math.max(0, dailyLimit));
            buf.m_130130_(Math.max(0, bought)); buf.m_130103_(Math.max(0, tp));
            buf.m_130130_(Math.max(0, statPoints)); NetUtil.str(buf, boostType, 16);
            buf.writeFloat(boostBonus); buf.m_130130_(Math.max(0, boostMinutes));
            NetUtil.str(buf, blockedKey, NetUtil.SHORT);
        }
        /**
         * Java evaluates these arguments left to right, so this call reads the fields in exactly
         * the order write emits them; reordering either side shifts every later field.
         */
        static Offer read(FriendlyByteBuf buf) {
            return new Offer(NetUtil.str(buf, NetUtil.SHORT), NetUtil.str(buf, 32), NetUtil.str(buf, 16),
                    NetUtil.id(buf), buf.m_130242_(), NetUtil.str(buf, NetUtil.SHORT),
                    NetUtil.str(buf, 256), buf.m_130258_(), buf.m_130258_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130258_(), buf.m_130242_(),
                    NetUtil.str(buf, 16), buf.readFloat(), buf.m_130242_(), NetUtil.str(buf, NetUtil.SHORT));
        }

        /**
         * An empty blockedKey means the offer can be bought; NetUtil.str sends null as an empty
         * string, so a decoded offer never holds null here.
         */
        public boolean canBuy() { return blockedKey == null || blockedKey.isEmpty(); }
        /**
         * A dailyLimit of zero or less means no limit and yields Integer.MAX_VALUE; otherwise the
         * remainder never drops below zero, e.g. limit 5 with 7 bought gives 0.
         */
        public int remainingToday() { return dailyLimit <= 0 ? Integer.MAX_VALUE : Math.max(0, dailyLimit - bought); }
    }

    public final NpcHeader header;
    public final float discount;
    public final List<String> categories;
    public final List<Offer> offers;

    public ShopDataS2C(NpcHeader header, float discount, List<String> categories, List<Offer> offers) {
        this.header = header; this.discount = discount;
        this.categories = categories; this.offers = offers;
    }

    public ShopDataS2C(FriendlyByteBuf buf) {
        header = NpcHeader.read(buf); discount = buf.readFloat();
        categories = NetUtil.strings(buf, 16);
        offers = NetUtil.list(buf, 256, Offer::read);
    }

    public void encode(FriendlyByteBuf buf) {
        header.write(buf); buf.writeFloat(discount);
        NetUtil.strings(buf, categories, 16);
        NetUtil.list(buf, offers, 256, (b, o) -> o.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> WorkClient.handleShop(this));
        ctx.get().setPacketHandled(true);
    }
}
