/*
 * Carries a shop screen's data from server to client: an NPC header, a discount factor, category
 * names and a list of offers. The server builds it with the field constructor, and encode writes
 * the header, discount, categories and then offers. The buffer constructor reads them back in that
 * same order, with each offer going through Offer.write and Offer.read. handle passes the decoded
 * packet to WorkClient.handleShop only on the client dist, and marks the packet handled either
 * way.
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

/**
 * 服务端 -&gt; 客户端 : 商场数据(表头 + 分类 + 商品列表)。
 */
public class ShopDataS2C {

    public final NpcHeader header;
    public final float discount;
    public final List<String> categories;
    public final List<Offer> offers;

    /**
     * @param count    单次购买给予的物品数
     * @param name     显示名
     * @param desc     介绍 / 描述
     * @param price    价格
     * @param basePrice 基础价
     * @param minLevel 购买最低等级要求
     * @param dailyLimit 今日限额(0 = 无上限)
     * @param bought     今日已购数
     * @param tp       TP 数值
     * @param statPoints 给予的属性点数
     * @param boostType   buff 类型
     * @param boostBonus  buff 加成系数
     * @param boostMinutes buff 时长(分钟)
     * @param blockedKey 购买被阻止的提示文案(空 = 可购买)
     * @param surchargePct 加价百分比
     */
    public record Offer(String id, String category, String type, ResourceLocation icon,
                        int count, String name, String desc, long price, long basePrice,
                        int minLevel, int dailyLimit, int bought,
                        long tp, int statPoints,
                        String boostType, float boostBonus, int boostMinutes,
                        String blockedKey, int surchargePct) {

        /**
         * Writes the fields in record order. Every numeric field except boostBonus is clamped to
         * zero or more first, so a price of -5 arrives as 0. The field order and each string limit
         * must match read exactly, or every later field is misread.
         */
        void write(FriendlyByteBuf buf) {
            NetUtil.str(buf, id, 128);
            NetUtil.str(buf, category, 32);
            NetUtil.str(buf, type, 16);
            NetUtil.id(buf, icon);
            buf.m_130130_(Math.max(0, count));
            NetUtil.str(buf, name, 128);
            NetUtil.str(buf, desc, 256);
            buf.m_130103_(Math.max(0L, price));
            buf.m_130103_(Math.max(0L, basePrice));
            buf.m_130130_(Math.max(0, minLevel));
            buf.m_130130_(Math.max(0, dailyLimit));
            buf.m_130130_(Math.max(0, bought));
            buf.m_130103_(Math.max(0L, tp));
            buf.m_130130_(Math.max(0, statPoints));
            NetUtil.str(buf, boostType, 16);
            buf.writeFloat(boostBonus);
            buf.m_130130_(Math.max(0, boostMinutes));
            NetUtil.str(buf, blockedKey, 128);
            buf.m_130130_(Math.max(0, surchargePct));
        }

        /**
         * Java evaluates constructor arguments left to right, which is what keeps this read order
         * aligned with write. Reordering the record components means changing both methods
         * together.
         */
        static Offer read(FriendlyByteBuf buf) {
            return new Offer(NetUtil.str(buf, 128), NetUtil.str(buf, 32), NetUtil.str(buf, 16),
                    NetUtil.id(buf), buf.m_130242_(), NetUtil.str(buf, 128), NetUtil.str(buf, 256),
                    buf.m_130258_(), buf.m_130258_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130258_(), buf.m_130242_(), NetUtil.str(buf, 16), buf.readFloat(),
                    buf.m_130242_(), NetUtil.str(buf, 128), buf.m_130242_());
        }

        /** 是否可购买(无阻止提示) */
        public boolean canBuy() {
            // Null and empty both mean no blocking message, so an offer whose blockedKey is "" can
            // be bought.
            return blockedKey == null || blockedKey.isEmpty();
        }

        /** 今日剩余可购件数(无上限时返回 Integer.MAX_VALUE) */
        public int remainingToday() {
            // A limit of 0 or less means no cap. Example: dailyLimit 5 and bought 3 give 2, while
            // bought 7 gives 0 rather than -2.
            return dailyLimit <= 0 ? Integer.MAX_VALUE : Math.max(0, dailyLimit - bought);
        }
    }

    public ShopDataS2C(NpcHeader header, float discount, List<String> categories, List<Offer> offers) {
        this.header = header;
        this.discount = discount;
        this.categories = categories;
        this.offers = offers;
    }

    /**
     * Must read in the order encode writes: header, discount, categories with limit 16, then
     * offers with limit 256.
     */
    public ShopDataS2C(FriendlyByteBuf buf) {
        this.header = NpcHeader.read(buf);
        this.discount = buf.readFloat();
        this.categories = NetUtil.strings(buf, 16);
        this.offers = NetUtil.list(buf, 256, Offer::read);
    }

    public void encode(FriendlyByteBuf buf) {
        header.write(buf);
        buf.writeFloat(discount);
        NetUtil.strings(buf, categories, 16);
        NetUtil.list(buf, offers, 256, (b, o) -> o.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means WorkClient is only resolved when running on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorkClient.handleShop(this));
        ctx.get().setPacketHandled(true);
    }
}
