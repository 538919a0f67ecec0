/*
 * Encodes one fighter entry for the HUD team lists, with read and write keeping the same field
 * order.
 */
package com.evsatec.arena;

import com.evsatec.work.net.NetUtil;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** One fighter as shown in the arena HUD; {@code hp} is clamped to 0..1 on the wire. */
public record ArenaPlayerInfo(UUID id, String name, int elo, String tier, int tierColor, int tierIndex, float hp, boolean alive) {

    public static ArenaPlayerInfo read(FriendlyByteBuf buf) {
        return new ArenaPlayerInfo(buf.m_130259_(), NetUtil.str(buf, 32), buf.m_130242_(),
                NetUtil.str(buf, 96), buf.readInt(), buf.m_130242_(), buf.readFloat(), buf.readBoolean());
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        NetUtil.str(buf, name, 32);
        buf.m_130130_(Math.max(0, elo));
        NetUtil.str(buf, tier, 96);
        buf.writeInt(tierColor);
        buf.m_130130_(Math.max(0, tierIndex));
        // Values outside 0..1 are clamped, so 1.3 arrives as 1.0 and -0.2 as 0.0; elo and
        // tierIndex are likewise raised to 0 if negative.
        buf.writeFloat(Math.max(0f, Math.min(1f, hp)));
        buf.writeBoolean(alive);
    }
}
