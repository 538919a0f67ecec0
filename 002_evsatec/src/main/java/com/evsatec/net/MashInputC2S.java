package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * One mash press for a session. kind says which minigame it belongs to (0 knockdown, 1 last stand,
 * 2 tournament knock-out, 3 rupture, 4 raid mash, 5 raid QTE); side is the pressed side (0 when
 * the minigame has none) or, for the raid QTE, the chosen key plus one.
 */
public class MashInputC2S {
    public final byte kind;
    public final int sessionId;
    public final byte side;

    public MashInputC2S(byte kind, int sessionId, byte side) {
        this.kind = kind;
        this.sessionId = sessionId;
        this.side = side;
    }

    /** A press with no side. */
    public MashInputC2S(byte kind, int sessionId) {
        this(kind, sessionId, (byte) 0);
    }

    public MashInputC2S(FriendlyByteBuf buf) {
        // Read in the same order encode writes.
        this.kind = buf.readByte();
        this.sessionId = buf.m_130242_();
        this.side = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(sessionId);
        buf.writeByte(side);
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
