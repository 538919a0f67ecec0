/*
 * Carries one guild's catalogue entry across the network as an immutable record. write serialises
 * all fourteen components in declaration order, and read rebuilds a record by consuming them in
 * exactly that order, so the two methods must always change together. Each string has its own cap
 * on the wire: 64 for id and name, 16 for tag, 32 for leader and 200 for banner.
 */
package com.evsatec.social;

import com.evsatec.work.net.NetUtil;

import net.minecraft.network.FriendlyByteBuf;

/** Лаконичное описание гильдии для каталога. */
public record GuildRow(String id, String name, String tag, int color, int level, long totalXp,
                       int members, int online, String leader, String banner,
                       int raidsWon, int raidsLost, long created, int position) {

    /**
     * Java evaluates constructor arguments left to right, which keeps this single expression
     * reading in the same order write emits.
     */
    public static GuildRow read(final FriendlyByteBuf buf) {
        return new GuildRow(NetUtil.str(buf, 64), NetUtil.str(buf, 64), NetUtil.str(buf, 16),
                buf.readInt(), buf.m_130242_(), buf.m_130258_(), buf.m_130242_(), buf.m_130242_(),
                NetUtil.str(buf, 32), NetUtil.str(buf, 200),
                buf.m_130242_(), buf.m_130242_(), buf.readLong(), buf.m_130242_());
    }

    public void write(final FriendlyByteBuf buf) {
        NetUtil.str(buf, id, 64);
        NetUtil.str(buf, name, 64);
        NetUtil.str(buf, tag, 16);
        buf.writeInt(color);
        // Negative counts are clamped to zero before writing, so a level of -3 arrives as 0. color
        // and created go through writeInt and writeLong unclamped, so they keep their sign.
        buf.m_130130_(Math.max(0, level));
        buf.m_130103_(Math.max(0L, totalXp));
        buf.m_130130_(Math.max(0, members));
        buf.m_130130_(Math.max(0, online));
        NetUtil.str(buf, leader, 32);
        NetUtil.str(buf, banner, 200);
        buf.m_130130_(Math.max(0, raidsWon));
        buf.m_130130_(Math.max(0, raidsLost));
        buf.writeLong(created);
        buf.m_130130_(Math.max(0, position));
    }
}
