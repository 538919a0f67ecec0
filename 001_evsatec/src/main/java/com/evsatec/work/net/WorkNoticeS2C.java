/*
 * Sends the client a message key with up to 8 string arguments of at most 128 characters each,
 * plus a good flag, written and read in that order. handle passes it to WorkClient.handleNotice
 * only on the client side.
 */
package com.evsatec.work.net;

import com.evsatec.client.work.WorkClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class WorkNoticeS2C {
    public final String key;
    public final List<String> args;
    public final boolean good;

    public WorkNoticeS2C(String key, List<String> args, boolean good) {
        this.key = key; this.args = args; this.good = good;
    }

    public WorkNoticeS2C(FriendlyByteBuf buf) {
        key = NetUtil.str(buf, NetUtil.SHORT); args = NetUtil.strings(buf, 8); good = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        NetUtil.str(buf, key, NetUtil.SHORT); NetUtil.strings(buf, args, 8); buf.writeBoolean(good);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested lambda means WorkClient is referenced only when running on the client
        // distribution.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> WorkClient.handleNotice(this));
        ctx.get().setPacketHandled(true);
    }
}
