package com.evsatec.pwarps;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Accion del jugador (cliente -> server). Los textos se recortan a los limites de
 * {@link WarpView}.
 */
public class WarpActionC2S {

    /**
     * The action code is sent as a single byte. Sender and receiver must agree on these numbers,
     * so new actions go at the end and existing values never change.
     */
    public static final byte OPEN = 0;       // pide el menu
    public static final byte TELEPORT = 1;   // viajar al warp
    public static final byte FAVORITE = 2;   // alternar favorito
    public static final byte DELETE = 3;     // borrar
    public static final byte MOVE = 4;
    public static final byte EDIT = 5;
    public static final byte CREATE = 6;     // crear warp nuevo
    public static final byte CANCEL = 7;     // cancelar el warmup de teleport en curso

    /** Bits de {@link #flags}. */
    public static final int FLAG_PUBLIC = 1;
    public static final int FLAG_ICON_HAND = 2;
    public static final int FLAG_ICON_RESET = 4;

    public final byte action;
    public final int warpId;
    public final long amount;    // tributo / precio segun la accion
    public final String name;
    public final String desc;
    public final int category;
    public final int flags;      // bitmask FLAG_*

    /**
     * Text is clipped here so that encode never writes more than the limits the decoder reads
     * with.
     */
    public WarpActionC2S(byte action, int warpId, long amount, String name, String desc, int category, int flags) {
        this.action = action;
        this.warpId = warpId;
        this.amount = amount;
        this.name = WarpView.clip(name, WarpView.MAX_NAME);
        this.desc = WarpView.clip(desc, WarpView.MAX_DESC);
        this.category = category;
        this.flags = flags;
    }

    /** Accion sin payload de texto. */
    public static WarpActionC2S simple(byte action, int warpId, long amount) {
        // Empty strings and a zero category and flags keep the wire layout the same as for a full
        // action.
        return new WarpActionC2S(action, warpId, amount, "", "", 0, 0);
    }

    public WarpActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        // Fields are read in exactly the order encode writes them. Changing one side means
        // changing the other.
        this.warpId = buf.m_130242_();
        this.amount = buf.m_130258_();
        this.name = buf.m_130136_(WarpView.MAX_NAME);
        this.desc = buf.m_130136_(WarpView.MAX_DESC);
        // Category and flags travel as single signed bytes. A value above 127 comes back negative.
        this.category = buf.readByte();
        this.flags = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(warpId);
        buf.m_130103_(amount);
        buf.m_130072_(name, WarpView.MAX_NAME);
        buf.m_130072_(desc, WarpView.MAX_DESC);
        buf.writeByte(category);
        buf.writeByte(flags);
    }

    public boolean flag(int f) {
        return (flags & f) != 0;
    }

    /** Server: despacha al servicio. */
    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // A null sender means the packet did not come from a player. The action is skipped, but
        // the packet is still marked as handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        context.get().setPacketHandled(true);
    }
}
