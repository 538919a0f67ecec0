/*
 * Sends the Guild Planet screen state from server to client: the rules in force (war hours, notice
 * and lead times, windows, attacker minimum, delay, tax), the viewer's guild, rank, level and
 * count, one Planet entry per planet, and a notice with a success flag. The byte-buffer
 * constructor reads fields in the exact order encode writes them, and Planet.read mirrors
 * Planet.write the same way. A field added on one side must therefore be added at the same spot on
 * the other. handle passes the decoded message to GpClient.handleView, only on the client side.
 */
package com.evsatec.guildplanet;

import com.evsatec.client.guildplanet.GpClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 서버 → 클라 — Guild Planet 정책 + 행성별 현재 상태. */
public class GpViewS2C {

    /**
     * These are feature bits combined into flags, each a distinct power of two. For example, 1|2|8
     * = 11 sets ENABLED, WAR and INCOME, and has(F_DELAY) on 11 is false because 11 & 4 = 0.
     */
    public static final int F_ENABLED = 1;
    public static final int F_WAR = 2;
    public static final int F_DELAY = 4;
    public static final int F_INCOME = 8;

    /**
     * These are the values for Planet.warState. Any value other than WAR_NONE counts as a war in
     * hasWar.
     */
    public static final byte WAR_NONE = 0;
    public static final byte WAR_SCHEDULED = 1;
    public static final byte WAR_OPEN = 2;

    /** 행성 한 칸. */
    public record Planet(String id, String name, int tier, int universe, String guildId,
                         String guildName, String tag, int color, long protectedMs,
                         long deposit, long zeniPerHour, long taxTotal, long pending,
                         byte warState, String attackerId, String attackerName,
                         String attackerTag, int attackerColor, long warInMs, String warWhen,
                         boolean delayed) {
        /**
         * The order here must match write field for field, and the string limits 96, 64, 16 and 24
         * must match as well.
         */
        static Planet read(FriendlyByteBuf b) {
            return new Planet(
                    NetUtil.str(b, 96), NetUtil.str(b, 64), b.m_130242_(), b.m_130242_(),
                    NetUtil.str(b, 64), NetUtil.str(b, 64), NetUtil.str(b, 16), b.readInt(),
                    b.m_130258_(), b.m_130258_(), b.m_130258_(), b.m_130258_(), b.m_130258_(),
                    b.readByte(), NetUtil.str(b, 64), NetUtil.str(b, 64), NetUtil.str(b, 16),
                    b.readInt(), b.m_130258_(), NetUtil.str(b, 24), b.readBoolean());
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, id, 96);
            NetUtil.str(b, name, 64);
            b.m_130130_(tier);
            b.m_130130_(universe);
            NetUtil.str(b, guildId, 64);
            NetUtil.str(b, guildName, 64);
            NetUtil.str(b, tag, 16);
            b.writeInt(color);
            // Durations and amounts below zero are sent as zero. color and attackerColor are
            // written as plain ints without clamping.
            b.m_130103_(Math.max(0, protectedMs));
            b.m_130103_(Math.max(0, deposit));
            b.m_130103_(Math.max(0, zeniPerHour));
            b.m_130103_(Math.max(0, taxTotal));
            b.m_130103_(Math.max(0, pending));
            b.writeByte(warState);
            NetUtil.str(b, attackerId, 64);
            NetUtil.str(b, attackerName, 64);
            NetUtil.str(b, attackerTag, 16);
            b.writeInt(attackerColor);
            b.m_130103_(Math.max(0, warInMs));
            NetUtil.str(b, warWhen, 24);
            b.writeBoolean(delayed);
        }

        /**
         * Returns true for both WAR_SCHEDULED and WAR_OPEN.
         */
        public boolean hasWar() {
            return warState != WAR_NONE;
        }
    }

    public final int flags;
    public final String myGuild;
    public final int myRank;
    public final int myLevel;
    public final int myCount;
    public final int maxPerGuild;     // 길드당 최대 행성 수
    public final int warMinLevel;
    public final int firstHour;
    public final int lastHour;
    public final int minNoticeHours;
    public final int maxAheadHours;
    public final int windowMinutes;
    public final int showUpMinutes;
    public final int minAttackers;
    public final int delayHours;
    public final int clockMinutes;
    public final float taxPercent;
    public final List<Planet> planets;
    public final Component notice;
    public final boolean good;

    public GpViewS2C(int flags, String myGuild, int myRank, int myLevel, int myCount,
                     int maxPerGuild, int warMinLevel, int firstHour, int lastHour,
                     int minNoticeHours, int maxAheadHours, int windowMinutes,
                     int showUpMinutes, int minAttackers, int delayHours, int clockMinutes,
                     float taxPercent, List<Planet> planets, Component notice, boolean good) {
        this.flags = flags;
        this.myGuild = myGuild;
        this.myRank = myRank;
        this.myLevel = myLevel;
        this.myCount = myCount;
        this.maxPerGuild = maxPerGuild;
        this.warMinLevel = warMinLevel;
        this.firstHour = firstHour;
        this.lastHour = lastHour;
        this.minNoticeHours = minNoticeHours;
        this.maxAheadHours = maxAheadHours;
        this.windowMinutes = windowMinutes;
        this.showUpMinutes = showUpMinutes;
        this.minAttackers = minAttackers;
        this.delayHours = delayHours;
        this.clockMinutes = clockMinutes;
        this.taxPercent = taxPercent;
        this.planets = planets;
        this.notice = notice;
        this.good = good;
    }

    public GpViewS2C(FriendlyByteBuf b) {
        this.flags = b.m_130242_();
        this.myGuild = NetUtil.str(b, 64);
        // myRank, firstHour and lastHour each travel as one signed byte, so they round-trip only
        // within -128 to 127. A value of 200 would come back as -56.
        this.myRank = b.readByte();
        this.myLevel = b.m_130242_();
        this.myCount = b.m_130242_();
        this.maxPerGuild = b.m_130242_();
        this.warMinLevel = b.m_130242_();
        this.firstHour = b.readByte();
        this.lastHour = b.readByte();
        this.minNoticeHours = b.m_130242_();
        this.maxAheadHours = b.m_130242_();
        this.windowMinutes = b.m_130242_();
        this.showUpMinutes = b.m_130242_();
        this.minAttackers = b.m_130242_();
        this.delayHours = b.m_130242_();
        this.clockMinutes = b.m_130242_();
        this.taxPercent = b.readFloat();
        // The list limit 256 must match the one passed in encode.
        this.planets = NetUtil.list(b, 256, Planet::read);
        this.notice = b.m_130238_();
        this.good = b.readBoolean();
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(flags);
        NetUtil.str(b, myGuild, 64);
        b.writeByte(myRank);
        // Every int except flags, myRank and the two hour fields is clamped at zero, so a negative
        // myLevel arrives as 0.
        b.m_130130_(Math.max(0, myLevel));
        b.m_130130_(Math.max(0, myCount));
        b.m_130130_(Math.max(0, maxPerGuild));
        b.m_130130_(Math.max(0, warMinLevel));
        b.writeByte(firstHour);
        b.writeByte(lastHour);
        b.m_130130_(Math.max(0, minNoticeHours));
        b.m_130130_(Math.max(0, maxAheadHours));
        b.m_130130_(Math.max(0, windowMinutes));
        b.m_130130_(Math.max(0, showUpMinutes));
        b.m_130130_(Math.max(0, minAttackers));
        b.m_130130_(Math.max(0, delayHours));
        b.m_130130_(Math.max(0, clockMinutes));
        // taxPercent is sent as a float without any clamping.
        b.writeFloat(taxPercent);
        NetUtil.list(b, planets, 256, (bb, pp) -> pp.write(bb));
        b.m_130083_(notice);
        b.writeBoolean(good);
    }

    /**
     * Returns true if any bit of f is set in flags.
     */
    public boolean has(int f) {
        return (flags & f) != 0;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client, so a dedicated server never loads GpClient. The packet is
        // marked handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GpClient.handleView(this));
        ctx.get().setPacketHandled(true);
    }
}
