/*
 * Carries the end of a clash from server to client as a clash id and a one-byte result code. The
 * buffer constructor reads the fields in the same order encode writes them, and handle passes the
 * decoded message to ClashClient.end on the client side only.
 */
package com.evsatec.net;

import com.evsatec.client.ClashClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the clash is over. result tells how it ended. */
public class ClashEndS2C {

    // result: 0 = lose, 1 = win, 2 = draw, 3 = cancelled
    public static final byte LOSE = 0;
    public static final byte WIN = 1;
    public static final byte DRAW = 2;
    public static final byte CANCELLED = 3;

    public final int clashId;
    public final byte result;

    public ClashEndS2C(int clashId, byte result) {
        this.clashId = clashId;
        this.result = result;
    }

    public ClashEndS2C(FriendlyByteBuf buf) {
        this.clashId = buf.m_130242_();
        this.result = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(clashId);
        buf.writeByte(result);
    }

    @SuppressWarnings("Convert2MethodRef")
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means ClashClient is only reached when running on the client
        // distribution, so a dedicated server never touches it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClashClient.end(this));
        ctx.get().setPacketHandled(true);
    }
}
