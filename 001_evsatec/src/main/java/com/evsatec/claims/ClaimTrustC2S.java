package com.evsatec.claims;

import com.evsatec.net.ServerBridge;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: manage trusted players. {@link #LIST} asks for the trust list, {@link #ADD}
 * trusts a player by name, {@link #REMOVE} drops an entry by UUID.
 */
public class ClaimTrustC2S {

    public static final byte LIST = 0;
    public static final byte ADD = 1;
    public static final byte REMOVE = 2;

    /**
     * Stands in for "no id" so encode never has to write a null UUID.
     */
    private static final UUID NONE = new UUID(0L, 0L);

    public final byte action;
    /** The name to resolve for {@link #ADD}; empty otherwise. */
    public final String name;
    /** The entry to drop for {@link #REMOVE}; nil-UUID (00..) otherwise. */
    public final UUID id;

    /**
     * Null name or id is replaced with "" or NONE, so every field is non-null when encoded.
     */
    public ClaimTrustC2S(byte action, String name, UUID id) {
        this.action = action;
        this.name = name == null ? "" : name;
        this.id = id == null ? NONE : id;
    }

    /** Request for the trust list. */
    public static ClaimTrustC2S list() {
        return new ClaimTrustC2S(LIST, "", NONE);
    }

    public ClaimTrustC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        // Name is capped at 32 characters on read. Encode truncates to the same 32 before writing.
        this.name = buf.m_130136_(32);
        this.id = buf.m_130259_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        // Truncation here keeps a longer name from exceeding the 32 limit used on both ends.
        buf.m_130072_(name.length() > 32 ? name.substring(0, 32) : name, 32);
        buf.m_130077_(id);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // Requests without a sending player are ignored but still marked handled.
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
