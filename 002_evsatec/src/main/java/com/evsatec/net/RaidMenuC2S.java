package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * An action from the raid mission screen: 0 refresh, 1 leader selection (arg = id, value = tier),
 * 2 start mission, 3 invite a name, 4 accept and 5 decline an invite from a name, 6 leave the
 * party.
 */
public class RaidMenuC2S {
    private static final int MAX = 64;

    public final byte action;
    public final String arg;
    public final int value;

    public RaidMenuC2S(byte action, String arg, int value) {
        this.action = action;
        // A null argument becomes "", so encode always has a string to write.
        this.arg = arg == null ? "" : arg;
        this.value = value;
    }

    public RaidMenuC2S(FriendlyByteBuf buf) {
        // Read in the same order encode writes.
        this.action = buf.readByte();
        this.arg = buf.m_130136_(MAX);
        this.value = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(arg, MAX);
        buf.m_130130_(value);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Messages without a sending player are dropped but still marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
