/*
 * Carries everything the miner NPC dialog shows from server to client in one packet: header fields
 * (NPC id, name, zeni, a notice), then a Job section, a Pick section, a sell list, and the
 * gem-shop values with their offers. Each nested record owns a write/read pair. encode and the
 * buffer constructor call these in a fixed order that both sides must keep identical, because the
 * stream carries no field tags. Every list passes a cap to NetUtil, with the same cap on both
 * sides, and most counts and money amounts are floored at zero before writing. On arrival, handle
 * passes the decoded packet to MiningClient.handleData on the client.
 */
package com.evsatec.mining.net;

import com.evsatec.client.mining.MiningClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 광부 NPC 대화창 데이터 서버 → 클라 송신.
 * <ul>
 *   <li>[작업] 직업 레벨/XP/등급/누적 채굴/상위 광물/NAV(방향/거리)/동적자원 신호</li>
 *   <li>[곡괭이] 소유 상태 + 레벨/한계/가격 + 속도/행운/마일스톤 레벨 + 강화 비용</li>
 *   <li>[판매] 팔 수 있는 아이템과 단가/오늘 한도</li>
 *   <li>[💎광물가게] 상점 창 값 + 남은 ms + 젬 아이템 + 오퍼</li>
 * </ul>
 * 모든 리스트는 쓰기/읽기 모두 최대 개수로 제한되고, 음수 수량은 0으로 쓴다.
 */
public class MinerDataS2C {

    // ===== [작업] =====
    public record Stack(ResourceLocation item, int count) {
        /**
         * A negative count is floored to 0 before writing. read takes the id first and then the
         * count, matching this order.
         */
        void write(FriendlyByteBuf buf) { NetUtil.id(buf, item); buf.m_130130_(Math.max(0, count)); }
        static Stack read(FriendlyByteBuf buf) { return new Stack(NetUtil.id(buf), buf.m_130242_()); }
    }

    /**
     * One upgrade material: need is how many the next level takes and have is how many the player
     * holds. Both are floored at zero on write.
     */
    public record Cost(ResourceLocation item, int need, int have) {
        void write(FriendlyByteBuf buf) {
            NetUtil.id(buf, item); buf.m_130130_(Math.max(0, need)); buf.m_130130_(Math.max(0, have));
        }
        static Cost read(FriendlyByteBuf buf) { return new Cost(NetUtil.id(buf), buf.m_130242_(), buf.m_130242_()); }
        /**
         * True when the held amount covers the requirement, e.g. have 5, need 5 gives true. A
         * received need of 0 is enough for any received have, since both went through the zero
         * floor.
         */
        public boolean enough() { return have >= need; }
    }

    /** Job.nav 값: 밖(방향/거리) · 현장 안 · 신호 없음. */
    public static final byte NAV_OUTSIDE = 0;
    public static final byte NAV_SITE = 1;
    public static final byte NAV_NONE = 2;

    /**
     * @param nav {@link #NAV_OUTSIDE} · {@link #NAV_SITE} · {@link #NAV_NONE}
     * @param navDistance 밖일 때 거리(블록). dx/dy/dz = 플레이어→목표 델타(정수).
     * @param richDistance 풍요별까지의 거리(블록).
     */
    public record Job(int level, int maxLevel, long xp, long need,
                      String rankKey, int rankColor, String nextRankKey, int nextRankLevel, int nextRankColor,
                      long ores, int asteroids, float sellBonus,
                      List<Stack> topOres,
                      byte nav, int navDistance, int navDx, int navDy, int navDz,
                      // ===== 이 별 동적자원(belt) 신호 =====
                      int beltInner, int beltOuter, int eventSeconds,
                      /** 풍요별 거리(블록). */
                      int richDistance) {
        /**
         * The field order here is the wire format. read must consume the same fields in this exact
         * sequence, so a new field has to go at the same position in both methods.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(level); buf.m_130130_(maxLevel);
            buf.m_130103_(Math.max(0L, xp)); buf.m_130103_(Math.max(0L, need));
            // Rank keys are capped at 128 characters on both sides. Colors go through writeInt, so
            // packed values with the high bit set survive intact.
            NetUtil.str(buf, rankKey, 128); buf.writeInt(rankColor);
            NetUtil.str(buf, nextRankKey, 128); buf.m_130130_(nextRankLevel); buf.writeInt(nextRankColor);
            buf.m_130103_(Math.max(0L, ores)); buf.m_130130_(Math.max(0, asteroids)); buf.writeFloat(sellBonus);
            // At most 8 top ores are sent, the same cap that read uses.
            NetUtil.list(buf, topOres, 8, (b, s) -> s.write(b));
            buf.writeByte(nav); buf.m_130130_(Math.max(0, navDistance));
            // The player-to-target deltas keep their sign: they go through writeInt without the
            // zero floor used for the other numbers.
            buf.writeInt(navDx); buf.writeInt(navDy); buf.writeInt(navDz);
            buf.m_130130_(Math.max(0, beltInner)); buf.m_130130_(Math.max(0, beltOuter)); buf.m_130130_(Math.max(0, eventSeconds));
            // richDistance is also written with writeInt and is not floored.
            buf.writeInt(richDistance);
        }
        /**
         * Java evaluates constructor arguments left to right, so this single expression consumes
         * the buffer in exactly the order write produced.
         */
        static Job read(FriendlyByteBuf buf) {
            return new Job(
                    buf.m_130242_(), buf.m_130242_(), buf.m_130258_(), buf.m_130258_(),
                    NetUtil.str(buf, 128), buf.readInt(), NetUtil.str(buf, 128),
                    buf.m_130242_(), buf.readInt(),
                    buf.m_130258_(), buf.m_130242_(), buf.readFloat(),
                    NetUtil.list(buf, 8, Stack::read),
                    buf.readByte(), buf.m_130242_(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readInt());
        }
    }

    // ===== [곡괭이] =====

    /** Pick.state 값: 곡괭이 없음 · 정상 · 남의 것 · 폐기됨. */
    public static final byte PICK_NONE = 0, PICK_OK = 1, PICK_NOT_OWNER = 2, PICK_OBSOLETE = 3;

    /**
     * @param state {@link #PICK_NONE} · {@link #PICK_OK} · {@link #PICK_NOT_OWNER} · {@link #PICK_OBSOLETE}
     * @param buyPrice 구입 가격 · reclaimPrice 재구매 가격
     * @param speedNow/Next 채광속도(현재/다음 레벨) · fortuneNow/Next 행운(0~1)
     * @param autoLevel/areaLevel 자동줍기·범위채굴 해금 레벨 · diamondLevel 다이아 티어 레벨
     * @param costZeni/cost 다음 레벨 강화 비용 = zeni + 재료({@code have} = 보유량).
     */
    public record Pick(byte state, int level, int maxLevel, int bestLevel,
                       long buyPrice, long reclaimPrice,
                       float speedNow, float speedNext, float fortuneNow, float fortuneNext,
                       int autoLevel, int areaLevel, int diamondLevel,
                       long costZeni, List<Cost> cost,
                       // ===== 대상 블록 채광 판정 =====
                       int needMiningLevel, String blockKey,
                       // 소유자 표시 / 내구도 소진 여부
                       String ownerName, boolean worn) {
        /**
         * The same ordering rule as Job applies: write and read must list the fields identically.
         * The material list is capped at 16 entries.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeByte(state); buf.m_130130_(level); buf.m_130130_(maxLevel); buf.m_130130_(bestLevel);
            buf.m_130103_(Math.max(0L, buyPrice)); buf.m_130103_(Math.max(0L, reclaimPrice));
            buf.writeFloat(speedNow); buf.writeFloat(speedNext);
            buf.writeFloat(fortuneNow); buf.writeFloat(fortuneNext);
            buf.m_130130_(autoLevel); buf.m_130130_(areaLevel); buf.m_130130_(diamondLevel);
            buf.m_130103_(Math.max(0L, costZeni));
            NetUtil.list(buf, cost, 16, (b, c) -> c.write(b));
            // needMiningLevel is written without the zero floor.
            buf.m_130130_(needMiningLevel);
            NetUtil.str(buf, blockKey, 128); NetUtil.str(buf, ownerName, 128);
            buf.writeBoolean(worn);
        }
        static Pick read(FriendlyByteBuf buf) {
            return new Pick(
                    buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130258_(), buf.m_130258_(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130258_(),
                    NetUtil.list(buf, 16, Cost::read),
                    buf.m_130242_(), NetUtil.str(buf, 128), NetUtil.str(buf, 128),
                    buf.readBoolean());
        }

        /**
         * True once the level has reached or passed the cap, e.g. level 10 with maxLevel 10.
         */
        public boolean maxed() { return level >= maxLevel; }
    }

    /** 강화 비용 목록(아이템·필요량)의 해시 — 비용 변화 감지용. 빈 목록은 17. */
    public static int costHash(List<Cost> cost) {
        // Folds each cost's item id string and need into a 31-multiplier hash. have is left out,
        // so gathering more material does not change the hash. Example: one entry with need 3
        // gives (17*31 + idHash)*31 + 3, with int overflow wrapping silently. A null item adds 0,
        // and an empty list leaves 17.
        int h = 17;
        for (Cost c : cost) {
            h = h * 31 + (c.item() == null ? 0 : c.item().toString().hashCode());
            h = h * 31 + c.need();
        }
        return h;
    }

    // ===== [판매] =====
    public record Sell(ResourceLocation item, long unitPrice, long basePrice, int have, int soldToday, int dailyLimit) {
        /**
         * Prices, held amount, sold count and limit are all floored at zero. A negative dailyLimit
         * therefore arrives as 0, which remainingToday treats as unlimited.
         */
        void write(FriendlyByteBuf buf) {
            NetUtil.id(buf, item); buf.m_130103_(Math.max(0L, unitPrice)); buf.m_130103_(Math.max(0L, basePrice));
            buf.m_130130_(Math.max(0, have)); buf.m_130130_(Math.max(0, soldToday)); buf.m_130130_(Math.max(0, dailyLimit));
        }
        static Sell read(FriendlyByteBuf buf) {
            return new Sell(NetUtil.id(buf), buf.m_130258_(), buf.m_130258_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
        /** 오늘 남은 판매 한도. 무제한(≤0)은 MAX. */
        public int remainingToday() { return dailyLimit <= 0 ? Integer.MAX_VALUE : Math.max(0, dailyLimit - soldToday); }
    }

    // ===== [💎 광물가게] =====

    public record Offer(String id, String kind, ResourceLocation icon, String nameKey,
                        List<Stack> contents, long zeni, int gems,
                        int stock, int bought, int minLevel, int tier, boolean featured, boolean rare) {
        /**
         * kind is capped at 16 characters and the other strings at 128. contents carry at most 8
         * stacks.
         */
        void write(FriendlyByteBuf buf) {
            NetUtil.str(buf, id, 128); NetUtil.str(buf, kind, 16); NetUtil.id(buf, icon);
            NetUtil.str(buf, nameKey, 128); NetUtil.list(buf, contents, 8, (b, s) -> s.write(b));
            buf.m_130103_(Math.max(0L, zeni)); buf.m_130130_(Math.max(0, gems));
            buf.m_130130_(Math.max(0, stock)); buf.m_130130_(Math.max(0, bought));
            buf.m_130130_(Math.max(0, minLevel)); buf.m_130130_(Math.max(0, tier));
            buf.writeBoolean(featured); buf.writeBoolean(rare);
        }
        static Offer read(FriendlyByteBuf buf) {
            return new Offer(
                    NetUtil.str(buf, 128), NetUtil.str(buf, 16), NetUtil.id(buf),
                    NetUtil.str(buf, 128), NetUtil.list(buf, 8, Stack::read),
                    buf.m_130258_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readBoolean(), buf.readBoolean());
        }
        /**
         * Stock left to buy, never below zero: stock 5 with 7 bought gives 0.
         */
        public int left() { return Math.max(0, stock - bought); }
    }

    // ===== 응답 데이터 =====
    public final int npcId;
    public final Component npcName;
    public final long zeni;

    /** 알림 번역 키. 없으면 빈 문자열. */
    public final String noticeKey;
    /**
     * Arguments for the noticeKey translation; at most 8 strings are written and read.
     */
    public final List<String> noticeArgs;
    /** 알림이 긍정(true)인지 부정(false)인지. */
    public final boolean noticeGood;

    /** 작업 현황. */
    public final Job job;
    /** 곡괭이 상태(소유/레벨/가격/빌드). */
    public final Pick pick;

    /** 판매 목록. */
    public final List<Sell> sell;

    /** 💎광물가게: 상점 창 값 · 남은 ms · 젬 아이템 · 오퍼. */
    public final long shopWindow;
    /**
     * shopMsLeft is the remaining time in milliseconds. Unlike shopWindow, it is floored at zero
     * on encode.
     */
    public final long shopMsLeft;
    public final ResourceLocation gemItem;
    public final List<Offer> offers;

    /**
     * A null npcName, noticeKey or noticeArgs is replaced by an empty component, empty string or
     * empty list, so encode has something to write. The other references are stored as given.
     */
    public MinerDataS2C(int npcId, Component npcName, long zeni,
                        String noticeKey, List<String> noticeArgs, boolean noticeGood,
                        Job job, Pick pick,
                        List<Sell> sell,
                        long shopWindow, long shopMsLeft, ResourceLocation gemItem, List<Offer> offers) {
        this.npcId = npcId;
        this.npcName = npcName == null ? Component.m_237119_() : npcName;
        this.zeni = zeni;
        this.noticeKey = noticeKey == null ? "" : noticeKey;
        this.noticeArgs = noticeArgs == null ? List.of() : noticeArgs;
        this.noticeGood = noticeGood;
        this.job = job;
        this.pick = pick;
        this.sell = sell;
        this.shopWindow = shopWindow; this.shopMsLeft = shopMsLeft; this.gemItem = gemItem; this.offers = offers;
    }

    /**
     * Decodes in exactly the order encode writes: header, notice, Job, Pick, up to 64 sell rows,
     * shop values, then up to 32 offers.
     */
    public MinerDataS2C(FriendlyByteBuf buf) {
        npcId = buf.m_130242_();
        npcName = buf.m_130238_();
        zeni = buf.m_130258_();
        noticeKey = NetUtil.str(buf, 128);
        noticeArgs = NetUtil.strings(buf, 8);
        noticeGood = buf.readBoolean();
        job = Job.read(buf);
        pick = Pick.read(buf);
        sell = NetUtil.list(buf, 64, Sell::read);
        shopWindow = buf.m_130258_(); shopMsLeft = buf.m_130258_(); gemItem = NetUtil.id(buf);
        offers = NetUtil.list(buf, 32, Offer::read);
    }

    /**
     * zeni and shopMsLeft are floored at zero here, while shopWindow is written as is.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(npcId);
        buf.m_130083_(npcName);
        buf.m_130103_(Math.max(0L, zeni));
        NetUtil.str(buf, noticeKey, 128);
        NetUtil.strings(buf, noticeArgs, 8);
        buf.writeBoolean(noticeGood);
        job.write(buf);
        pick.write(buf);
        NetUtil.list(buf, sell, 64, (b, s) -> s.write(b));
        buf.m_130103_(shopWindow); buf.m_130103_(Math.max(0L, shopMsLeft)); NetUtil.id(buf, gemItem);
        NetUtil.list(buf, offers, 32, (b, o) -> o.write(b));
    }

    /**
     * DistExecutor runs the nested supplier only on the client distribution, so MiningClient is
     * never loaded on a dedicated server. The packet is marked handled on either side.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MiningClient.handleData(this));
        ctx.get().setPacketHandled(true);
    }
}
