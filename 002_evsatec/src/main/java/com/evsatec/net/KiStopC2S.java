package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client input in a ki-stop duel. type 0 is a judged note (index = note, value = grade 0 miss, 1
 * good, 2 perfect), 1 the final choice (value = choice), 2 a mash tap.
 */
public class KiStopC2S {
    public final byte type;
    public final int session;
    public final int index;
    public final byte value;

    public KiStopC2S(byte type, int session, int index, byte value) {
        this.type = type;
        this.session = session;
        this.index = index;
        this.value = value;
    }

    public KiStopC2S(FriendlyByteBuf buf) {
        // Read in the same order encode writes.
        this.type = buf.readByte();
        this.session = buf.m_130242_();
        this.index = buf.m_130242_();
        this.value = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(session);
        buf.m_130130_(index);
        buf.writeByte(value);
    }

    /**
     * Registered on the network thread: the dispatch is queued onto the main thread.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet that has no sender is ignored.
            if (player != null) {
                ServerBridge.dispatch(this, player);
            }
        });
        context.setPacketHandled(true);
    }
}
