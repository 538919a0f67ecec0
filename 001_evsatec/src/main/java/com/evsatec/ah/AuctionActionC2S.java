package com.evsatec.ah;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Una acción de la Casa de Subastas desde el panel del jugador. Un solo mensaje con
 * un discriminador: abrir, filtrar, pedir una sección, comprar/cancelar/reclamar, o
 * poner un objeto/ki/combo a la venta.
 */
public class AuctionActionC2S {

    // === Acción ===
    public static final byte OPEN = 0;
    public static final byte BROWSE = 1;
    public static final byte MINE = 2;
    public static final byte CLAIMS = 3;
    public static final byte SELL_INFO = 4;

    /**
     * Actions travel as a single byte. The gaps group the views (0-4), operations on one listing
     * (10-13) and sell actions (20-22).
     */
    public static final byte BUY = 10;
    public static final byte CANCEL = 11;
    public static final byte CLAIM = 12;
    public static final byte CLAIM_ALL = 13;

    public static final byte SELL_ITEM = 20;
    public static final byte SELL_KI = 21;
    public static final byte SELL_COMBO = 22;

    // === Orden del listado ===
    public static final int SORT_NEWEST = 0;
    /**
     * Sort codes are packed into four bits by filters(), so they must stay within 0-15.
     */
    public static final int SORT_PRICE_UP = 1;
    public static final int SORT_PRICE_DOWN = 2;
    public static final int SORT_ENDING = 3;

    /** Tope de longitud de text. */
    public static final int MAX_TEXT = 128;

    public final byte action;

    // === Argumentos numéricos; su sentido depende de action ===
    public final int a;
    public final int b;
    public final int c;

    // === Operación ===
    public final long price;
    public final String text;

    public AuctionActionC2S(byte action, int a, int b, int c, long price, String text) {
        this.action = action;
        this.a = a;
        this.b = b;
        this.c = c;
        this.price = price;
        // Null becomes an empty string, and longer text is cut to MAX_TEXT so encode() never
        // writes past the limit the decoder reads with.
        this.text = AuctionNetwork.clip(text, MAX_TEXT);
    }

    public static AuctionActionC2S of(byte action) {
        return new AuctionActionC2S(action, 0, 0, 0, 0L, "");
    }

    // === Filtros empaquetados en un int ===
    // kind en los bits 0-3, currency en los bits 4-7, sort en los bits 8-11.

    public static int filters(int kind, int currency, int sort) {
        // Worked example: filters(2, 1, 3) = 2 | 16 | 768 = 786. Each part is masked to four bits,
        // so kind 17 is stored as 1.
        return (kind & 0xF) | ((currency & 0xF) << 4) | ((sort & 0xF) << 8);
    }

    public static int kindFilter(int filters) {
        return filters & 0xF;
    }

    public static int currencyFilter(int filters) {
        return (filters >> 4) & 0xF;
    }

    public static int sortOf(int filters) {
        return (filters >> 8) & 0xF;
    }

    /**
     * Field order must match encode() exactly, and text is read with the same MAX_TEXT bound it
     * was written with.
     */
    public AuctionActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.a = buf.m_130242_();
        this.b = buf.m_130242_();
        this.c = buf.m_130242_();
        this.price = buf.m_130258_();
        this.text = buf.m_130136_(MAX_TEXT);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(a);
        buf.m_130130_(b);
        buf.m_130130_(c);
        buf.m_130103_(price);
        buf.m_130072_(text, MAX_TEXT);
    }

    /**
     * Dispatched only when there is a sending player. The packet is marked handled either way.
     * Going through ServerBridge keeps server-side logic out of this class.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        context.get().setPacketHandled(true);
    }
}
