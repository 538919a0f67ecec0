/*
 * Server-to-client packet carrying a zenkai phase code, an entity network id and a tick count to
 * the client-side handler. The buffer constructor reads the fields in exactly the order encode
 * writes them: phase byte, entity id, then ticks.
 */
package com.evsatec.net;

import com.evsatec.client.ZenkaiClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ZenkaiS2C {

    /**
     * Codes 0 to 4 travel as the first byte of the packet. A new phase needs a code not already
     * used here.
     */
    public static final byte HIDE = 0;
    public static final byte PROMPT = 1;
    public static final byte AWAKEN = 2;
    public static final byte RAGE = 3;
    public static final byte END = 4;

    public final byte phase;
    public final int entityId;
    public final int ticks;

    public ZenkaiS2C(byte phase, int entityId, int ticks) {
        this.phase = phase;
        this.entityId = entityId;
        this.ticks = ticks;
    }

    public ZenkaiS2C(FriendlyByteBuf buf) {
        this.phase = buf.readByte();
        this.entityId = buf.m_130242_();
        this.ticks = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(phase);
        buf.m_130130_(entityId);
        buf.m_130130_(ticks);
    }

    /**
     * The nested supplier means ZenkaiClient is only loaded on the physical client. The packet is
     * marked handled on either side.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ZenkaiClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
