package com.evsatec.base;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Una acción del jugador sobre su base pública. Un único mensaje con códigos de acción cubre todo
 * el tráfico cliente → servidor.
 *
 * <ul>
 *   <li>{@link #a} / {@link #b}: los dos campos de texto de la acción (como mucho 96 caracteres).</li>
 *   <li>{@link #n}: un número entero que acompaña a la acción.</li>
 *   <li>{@link #pos}: un valor {@code long}, como un {@link net.minecraft.core.BlockPos} comprimido.</li>
 * </ul>
 */
public class BaseActionC2S {

    // --- códigos de acción ----------------------------------------------------------------------
    public static final byte OPEN            = 0;
    public static final byte CLOSE           = 1;
    public static final byte FOUND           = 2;
    public static final byte MOVE_CORE       = 3;
    public static final byte INVITE          = 4;
    public static final byte ACCEPT          = 5;
    public static final byte DECLINE         = 6;
    public static final byte KICK            = 7;
    public static final byte PROMOTE         = 8;
    public static final byte DEMOTE          = 9;
    public static final byte TRANSFER        = 10;
    public static final byte LEAVE           = 11;
    public static final byte DISBAND         = 12;
    public static final byte DEPOSIT_USEFUL  = 13;
    public static final byte DEPOSIT_ITEM    = 14;
    public static final byte WITHDRAW        = 15;
    public static final byte DONATE          = 16;
    public static final byte PAY_TRIBUTE     = 17;
    public static final byte UPGRADE         = 18;
    public static final byte TELEPORT        = 19;
    public static final byte SETTINGS        = 20;
    public static final byte COLOR           = 21;
    public static final byte FORGET_MACHINE  = 22;

    // --- bits de configuración (conmutadores de SETTINGS) ---------------------------------------
    public static final int SET_AUTO_PAY        = 1;
    /**
     * Each setting is its own bit, so several toggles fit in one int. For example, SET_AUTO_PAY |
     * SET_FRIENDLY_FIRE = 5. The next setting needs 16.
     */
    public static final int SET_MEMBER_WITHDRAW = 2;
    public static final int SET_FRIENDLY_FIRE   = 4;
    public static final int SET_HAS_FF          = 8;

    /**
     * Used as the limit for both reading and writing a and b, so the two sides stay in step. A
     * change here changes what the other side accepts.
     */
    private static final int MAX_STR = 96;

    public final byte action;
    public final String a, b;
    public final int n;
    public final long pos;

    public BaseActionC2S(byte action, String a, String b, int n, long pos) {
        this.action = action;
        // Null becomes "", so cut in encode never meets null.
        this.a = a == null ? "" : a;
        this.b = b == null ? "" : b;
        this.n = n;
        this.pos = pos;
    }

    /** Una acción sin argumentos. */
    public static BaseActionC2S simple(byte action) {
        return new BaseActionC2S(action, "", "", 0, 0L);
    }

    /**
     * Fields must be read in the same order encode writes them: byte, a, b, int, long.
     */
    public BaseActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.a = buf.m_130136_(MAX_STR);
        this.b = buf.m_130136_(MAX_STR);
        this.n = buf.readInt();
        this.pos = buf.readLong();
    }

    /**
     * This write order is the layout the decode constructor expects.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(cut(a), MAX_STR);
        buf.m_130072_(cut(b), MAX_STR);
        buf.writeInt(n);
        buf.writeLong(pos);
    }

    /**
     * Keeps only the first MAX_STR characters. A 100-character text is sent as its first 96.
     */
    private static String cut(String s) {
        return s.length() > MAX_STR ? s.substring(0, MAX_STR) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // With no sender there is no player to act for, so nothing is dispatched.
        ServerPlayer sender = ctx.get().getSender();
        if (sender != null) {
            ServerBridge.dispatch(this, sender);
        }
        // The message is marked handled even when nothing was dispatched.
        ctx.get().setPacketHandled(true);
    }
}
