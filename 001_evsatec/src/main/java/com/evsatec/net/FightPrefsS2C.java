/*
 * Tells the client which fight preference flags the server applied and whether it forced them.
 * Both constructors mask the flags with FightPrefsC2S.ALL, so only bits 1, 2 and 4 survive; for
 * example 15 becomes 7. handle passes the message to FightPrefsClient.onServer on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.FightPrefsClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the fight preference the server applied. {@code forced}
 * marks it as imposed by the server. */
public class FightPrefsS2C {

    public final byte flags;
    public final boolean forced;

    public FightPrefsS2C(byte flags, boolean forced) {
        this.flags = (byte) (flags & FightPrefsC2S.ALL);
        this.forced = forced;
    }

    public FightPrefsS2C(FriendlyByteBuf buf) {
        // Masking again on read drops stray bits even if a sender wrote them unmasked.
        this.flags = (byte) (buf.readByte() & FightPrefsC2S.ALL);
        this.forced = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(flags);
        buf.writeBoolean(forced);
    }

    @SuppressWarnings("Convert2MethodRef")
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FightPrefsClient.onServer(this));
        ctx.get().setPacketHandled(true);
    }
}
