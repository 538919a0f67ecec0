/*
 * Sends a player's request to the server as an action byte, two short strings and one integer. The
 * sending side uses the first constructor, which clips the strings. encode writes the four fields,
 * and the buffer constructor reads them back in the same order with the same 64-character limit.
 * On the server, handle passes the request with the sending player to ServerBridge.dispatch.
 */
package com.evsatec.masters;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A player action routed to the server: open, learn, equip, rebirth, trial and the like. */
public class MasterActionC2S 
{
    public static final byte OPEN = 0;
    public static final byte LEARN = 1;
    public static final byte ACCEPT = 2;
    public static final byte ABANDON = 3;
    public static final byte DELIVER = 4;
    public static final byte TRIAL = 5;
    public static final byte EQUIP_ABILITY = 6;
    public static final byte EQUIP_COMBO = 7;
    public static final byte REBIRTH = 8;
    public static final byte PERK = 9;
    public static final byte TRACK = 10;
    public static final byte CYCLE_COMBO = 11;
    public static final byte SELECT_COMBO = 12;

    public static final byte REMOVE_COMBO = 13;

    public static final byte BUY_EXTRA = 14;

    public static final byte BUY_OFFERS = 15;

    public static final byte REBIRTH_DISCOUNT = 16;

    public final byte action;
    public final String a;
    public final String b;
    public final int n;
    /**
     * Shared by clip, encode and the reader, so the three limits stay equal.
     */
    private static final int MAX_TEXT = 64;

    public MasterActionC2S(byte action, String first, String second, int amount) 
    {
        this.action = action;
        this.a = clip(first);
        this.b = clip(second);
        this.n = amount;
    }

    public MasterActionC2S(FriendlyByteBuf b) 
    {
        this.action = b.readByte();
        this.a = b.m_130136_(MAX_TEXT);
        this.b = b.m_130136_(MAX_TEXT);
        this.n = b.m_130242_();
    }

    public void encode(FriendlyByteBuf b) 
    {
        b.writeByte(this.action);
        b.m_130072_(this.a, MAX_TEXT);
        b.m_130072_(this.b, MAX_TEXT);
        b.m_130130_(this.n);
    }

    private static String clip(String value) 
    {
        if (value == null) 
        {
            return "";
        }
        
        // Null becomes "", and a 70-character string keeps its first 64, so both strings are
        // within MAX_TEXT before encode writes them with that limit.
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    public static final String FROM_UI = "ui";

    public void handle(Supplier<NetworkEvent.Context> ctx) 
    {
        final ServerPlayer sp = ctx.get().getSender();

        // getSender gives null when the packet did not come from a player; then nothing is
        // dispatched, but the packet is still marked handled.
        if (sp != null) 
        {
            ServerBridge.dispatch(this, sp);
        }
        
        ctx.get().setPacketHandled(true);
    }
}
