/*
 * Client-to-server request carrying an action byte, a planet id and a conquest or purge mode. The
 * client encodes it, the server rebuilds it with the buffer constructor, and handle passes it with
 * the sending player to ServerBridge.dispatch.
 */
package com.evsatec.invasion;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: an invasion preview or start request for a planet.
 */
public class InvasionRequestC2S {

    public static final byte PREVIEW = 0;
    public static final byte START = 1;

    /** Invasion mode: conquest or purge. Any other value is treated as conquest. */
    public static final byte CONQUEST = 0;
    public static final byte PURGE = 1;

    public final byte action;
    /** The planet the request refers to; null becomes "". */
    public final String planetId;
    public final byte mode;

    /** Conquest request. */
    public InvasionRequestC2S(byte action, String planetId) {
        this(action, planetId, CONQUEST);
    }

    public InvasionRequestC2S(byte action, String planetId, byte mode) {
        this.action = action;
        this.planetId = planetId == null ? "" : planetId;
        // Mode is normalized so it is always PURGE or CONQUEST; a mode of 7, for example, becomes
        // CONQUEST. The action is stored without any check.
        this.mode = mode == PURGE ? PURGE : CONQUEST;
    }

    public InvasionRequestC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.planetId = buf.m_130136_(128);
        byte m = buf.readByte();
        // The same normalization is applied to the received byte, so the server sees only the two
        // valid modes whatever the client sent.
        this.mode = m == PURGE ? PURGE : CONQUEST;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        // The id is cut to 128 characters before writing, so the string passed never exceeds the
        // 128 limit given alongside it.
        buf.m_130072_(planetId.length() > 128 ? planetId.substring(0, 128) : planetId, 128);
        buf.writeByte(mode);
    }

    /**
     * Dispatch happens only when the context has a sending player; the packet is marked handled
     * either way.
     */
    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        ServerPlayer player = ctxSupplier.get().getSender();
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctxSupplier.get().setPacketHandled(true);
    }
}
