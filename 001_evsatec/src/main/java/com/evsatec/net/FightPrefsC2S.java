package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: this player's preferred fight targets as flag bits
 * (1 = players, 2 = NPCs, 4 = mobs; 7 = all); any other bits are dropped.
 * {@code announce} is passed along with the preference. */
public class FightPrefsC2S {

    public static final byte PLAYERS = 1;
    public static final byte NPCS = 2;
    public static final byte MOBS = 4;
    /**
     * ALL is 1 | 2 | 4 = 7 and doubles as the mask for every flags value.
     */
    public static final byte ALL = PLAYERS | NPCS | MOBS;

    public final byte flags;
    public final boolean announce;

    public FightPrefsC2S(byte flags, boolean announce) {
        // Masking keeps only bits 1, 2 and 4. For example, 15 becomes 7 and 8 becomes 0.
        this.flags = (byte) (flags & ALL);
        this.announce = announce;
    }

    public FightPrefsC2S(FriendlyByteBuf buf) {
        // Received bits are masked again, so flags stays within ALL whatever arrives.
        this.flags = (byte) (buf.readByte() & ALL);
        this.announce = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(flags);
        buf.writeBoolean(announce);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // A null sender skips dispatch; the packet is still marked handled.
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
