/*
 * A guild member record that travels over the network, holding rank and presence plus a view of
 * the active character and its skin data. read and write walk the same fields in the same order.
 */
package com.evsatec.social;

import com.evsatec.work.net.NetUtil;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Un miembro de un gremio: rango, presencia + vista del personaje activo. */
public record GuildMember(
        UUID id, String name, int rank, boolean online, long lastSeen, long joined,
        int level, String race, String cls, long bp,
        String skin, String skinSignature, boolean slim) {

    /** Lo lee del buffer. */
    public static GuildMember read(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so these reads follow the write order
        // below.
        return new GuildMember(
                buf.m_130259_(), NetUtil.str(buf, 32), buf.readByte(),
                buf.readBoolean(), buf.readLong(), buf.readLong(),
                buf.m_130242_(), NetUtil.str(buf, 32),
                NetUtil.str(buf, 32), buf.m_130258_(), NetUtil.str(buf, 8192),
                NetUtil.str(buf, 2048), buf.readBoolean());
    }

    /** Lo escribe al buffer, en el mismo orden. */
    public void write(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        NetUtil.str(buf, name, 32);
        // Written as one byte and read back signed, so rank only round-trips within -128..127.
        buf.writeByte(rank);
        buf.writeBoolean(online);
        buf.writeLong(lastSeen);
        buf.writeLong(joined);
        // Negative levels go out as 0, and bp below is clamped the same way.
        buf.m_130130_(Math.max(0, level));
        NetUtil.str(buf, race, 32);
        NetUtil.str(buf, cls, 32);
        buf.m_130103_(Math.max(0L, bp));
        NetUtil.str(buf, skin, 8192);
        NetUtil.str(buf, skinSignature, 2048);
        buf.writeBoolean(slim);
    }
}
