/*
 * Serializes one active boost as its type (cut to 32 characters), its bonus and its remaining
 * seconds, with a negative time sent as zero.
 */
package com.evsatec.work.net;

import net.minecraft.network.FriendlyByteBuf;

public record BoostView(String type, float bonus, int secondsLeft) {
    public void write(FriendlyByteBuf buf) {
        NetUtil.str(buf, type, 32);
        buf.writeFloat(bonus);
        buf.m_130130_(Math.max(0, secondsLeft));
    }

    public static BoostView read(FriendlyByteBuf buf) {
        return new BoostView(NetUtil.str(buf, 32), buf.readFloat(), buf.m_130242_());
    }
}
