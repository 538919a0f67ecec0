package com.evsatec.machines.net;

import com.evsatec.net.ServerBridge;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player's request about a machine: open its window, or act on it.
 * The server side handles it through {@link ServerBridge#dispatch}.
 *
 * <p>{@code action} is one of {@link #OPEN}, {@link #TOGGLE}, {@link #SET},
 * {@link #SELECT}, {@link #SUMMON}, {@link #DISMISS}, {@link #COLLECT} or {@link #CRAFT};
 * {@code value} and {@code id} carry its argument.
 */
public class MachineActionC2S
{
    /**
     * Action codes travel as a single byte, so these values are the wire format. Client and server
     * must agree on them, and a renumbered code would reach the server as a different action.
     */
    public static final byte OPEN      = 0;
    public static final byte TOGGLE    = 1;
    public static final byte SET       = 2;
    public static final byte SELECT    = 3;
    public static final byte SUMMON    = 4;
    public static final byte DISMISS   = 5;
    public static final byte COLLECT   = 6;
    public static final byte CRAFT     = 7;

    /** A {@code value} for {@link #CRAFT}: use the universal stockpile. */
    public static final int CRAFT_USE_STORAGE = 1000;

    public final BlockPos pos;
    public final byte action;
    public final int value;
    public final String id;

    public MachineActionC2S(BlockPos pos, byte action, int value, String id)
    {
        this.pos = pos.m_7949_();
        this.action = action;
        this.value = value;
        // A null id becomes "", so encode always has a string to write.
        this.id = id == null ? "" : id;
    }

    /**
     * Fields are read in exactly the order encode writes them: pos, action, value, id. The id
     * limit of 128 is the same on both sides.
     */
    public MachineActionC2S(FriendlyByteBuf b)
    {
        pos = b.m_130135_();
        action = b.readByte();
        value = b.m_130242_();
        id = NetUtil.str(b, 128);
    }

    public void encode(FriendlyByteBuf b)
    {
        b.m_130064_(pos);
        b.writeByte(action);
        b.m_130130_(value);
        NetUtil.str(b, id, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx)
    {
        ServerPlayer sp = ctx.get().getSender();
        // A packet with no sending player is dropped but still marked handled.
        if (sp != null) ServerBridge.dispatch(this, sp);
        ctx.get().setPacketHandled(true);
    }
}
